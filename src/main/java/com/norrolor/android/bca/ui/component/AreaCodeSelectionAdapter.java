/*
 * Shows a scrolling list of area codes, each row with its npa code and its cities joined by
 * commas, and reports a tapped row's AreaCodes to the listener. A row counts as a section header
 * when its state differs from the row before it, and header rows also show the long state name.
 * Entries of one state must therefore be adjacent to get one header per state. setAreaCodes swaps
 * the list and redraws every row.
 */
package com.norrolor.android.bca.ui.component;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.api.csf.MyNumberPool;

import java.util.ArrayList;
import java.util.List;

public class AreaCodeSelectionAdapter extends RecyclerView.Adapter<AreaCodeSelectionAdapter.ViewHolder> {
    private static final String TAG = "NumberListAdapter";
    /**
     * Returned by getItemViewType; onCreateViewHolder inflates the same layout for both.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private List<String> header = new ArrayList<>();
    private ArrayList<MyNumberPool.AreaCodes> areaCodes;
    private AreaCodeSelectionListener areaCodeSelectionListener;

    public AreaCodeSelectionAdapter(ArrayList<MyNumberPool.AreaCodes> numbers, AreaCodeSelectionListener areaCodeSelectionListener){
        // The list is kept by reference; after changing it, call setAreaCodes so the view is
        // refreshed.
        this.areaCodes = numbers;
        this.areaCodeSelectionListener = areaCodeSelectionListener;
    }

    public void setAreaCodes(ArrayList<MyNumberPool.AreaCodes> areaCodes){
        this.areaCodes = areaCodes;
        notifyDataSetChanged();
    }

    public interface AreaCodeSelectionListener{
        void onSelectedArea(MyNumberPool.AreaCodes areaCode);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvAreaCode, tvAreaName, tvHeaderTitle;

        public ViewHolder(View view) {
            super(view);

            tvAreaCode = (TextView) view.findViewById(R.id.tvAreaCode);
            tvAreaName = (TextView) view.findViewById(R.id.tvAreaName);
            tvHeaderTitle = (TextView) view.findViewById(R.id.tvHeaderTitle);
        }

        public void fillViewHolder(final MyNumberPool.AreaCodes areaCodes, final AreaCodeSelectionListener areaCodeSelectionListener, boolean isHeader) {
            tvAreaCode.setText(areaCodes.npa);
            tvAreaName.setText(arrayToStr(areaCodes.cities));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener captures this row's entry, so a rebound holder reports its new
                    // entry.
                    areaCodeSelectionListener.onSelectedArea(areaCodes);
                }
            });

            if (isHeader){
                tvHeaderTitle.setVisibility(View.VISIBLE);
                tvHeaderTitle.setText(areaCodes.statelong);
            }
        }
    }

    private static String arrayToStr(ArrayList<String> cities){
        // Null or empty lists give an empty string; ["A", "B"] gives "A, B", with no trailing
        // separator.
        String s = "";
        if (cities == null || cities.isEmpty()) return s;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cities.size(); ++i) {
            sb.append(cities.get(i));
            if (i < cities.size() - 1) {
                sb.append(", ");
            }
        }
        s = sb.toString();
        return s;
    }

    @NonNull
    @Override
    public AreaCodeSelectionAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AreaCodeSelectionAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.area_code_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AreaCodeSelectionAdapter.ViewHolder holder, int position) {
        // Rows whose npa is null are shown blank and do nothing when clicked.
        if (areaCodes.get(position).npa != null) {
            holder.fillViewHolder(areaCodes.get(position), areaCodeSelectionListener, isPositionHeader(position));
        } else {
            holder.tvAreaCode.setText("");
            holder.tvAreaName.setText("");
            holder.tvHeaderTitle.setText("");
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // Rows whose npa is null are counted too and bind as blank rows.
        return areaCodes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    // An item is a section header when it is the first one or its state differs from the previous item's.
    private boolean isPositionHeader(int position) {
        // For states [X, X, Y], positions 0 and 2 are headers and position 1 is not.
        return position == 0 ? true : !areaCodes.get(position).state.equals(areaCodes.get(position-1).state);
    }
}
