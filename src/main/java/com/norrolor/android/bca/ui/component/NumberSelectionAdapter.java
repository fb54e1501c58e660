/*
 * Lists available phone numbers in a RecyclerView, one row per entry showing the number and its
 * location, and passes the tapped row's entry to a NumberSelectionListener. The list given to the
 * constructor or to setAvailableNumbers is held by reference and read at bind time. Each bind sets
 * the row's click handler afresh, so a recycled row reports the entry it currently shows.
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

public class NumberSelectionAdapter extends RecyclerView.Adapter<NumberSelectionAdapter.ViewHolder> {

    private final static String TAG = "NumberListAdapter";
    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    private static final int TYPE_ITEM = 1;

    /**
     * Listener handed to each row as it is bound.
     */
    private NumberSelectionListener NumberSelectionListener;
    private List<String> header = new ArrayList<>();

    /**
     * Entries shown, one row each; getItemCount reads its size, so it must not be null.
     */
    private ArrayList<MyNumberPool.AvailableNumbers> mNumbers;

    public NumberSelectionAdapter(ArrayList<MyNumberPool.AvailableNumbers> list, NumberSelectionListener listener) {
        mNumbers = list;
        NumberSelectionListener = listener;
    }

    public void setAvailableNumbers(ArrayList<MyNumberPool.AvailableNumbers> list) {
        mNumbers = list;
        // The whole list is refreshed, since the old and new contents are not compared.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NumberSelectionAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout whatever the viewType.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.number_row, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Rows with a null number are not bound; their text and click target are cleared.
        if (mNumbers.get(position).number != null) {
            holder.fillViewHolder(mNumbers.get(position), NumberSelectionListener);
        } else {
            holder.tvNumber.setText(null);
            holder.tvCity.setText(null);
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // The count includes rows whose number is null; those rows are shown blank.
        return mNumbers.size();
    }

    public interface NumberSelectionListener {
        void onSelectedNumber(MyNumberPool.AvailableNumbers AvailableNumbers);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvNumber;
        public TextView tvCity;

        public ViewHolder(View v) {
            super(v);
            tvNumber = (TextView) v.findViewById(R.id.tvNumber);
            tvCity = (TextView) v.findViewById(R.id.tvCity);
        }

        /**
         * Sets both texts and the click handler on each bind, replacing whatever a recycled row
         * held.
         */
        public void fillViewHolder(final MyNumberPool.AvailableNumbers availableNumbers, final NumberSelectionListener numberSelectionListener) {

            tvNumber.setText(availableNumbers.number);
            tvCity.setText(availableNumbers.loc);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the bound entry object itself to the listener.
                    numberSelectionListener.onSelectedNumber(availableNumbers);
                }
            });
        }
    }
}
