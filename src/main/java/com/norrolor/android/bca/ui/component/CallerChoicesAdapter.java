/*
 * Shows a list of extension settings in a RecyclerView, one row per extension with its number, its
 * name, a fixed status text and a label for its action. setData replaces the list, refreshes the
 * rows and shows or hides the supplied empty view depending on whether the list has entries. Every
 * row shares one click listener, and the caller finds the clicked item through getData using the
 * row position.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.util.BCAConstants;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.MySettings;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class CallerChoicesAdapter extends RecyclerView.Adapter<CallerChoicesAdapter.ViewHolder> {
    final String TAG = "CallerChoicesAdapter";
    Context context;
    ArrayList<MySettings.Extensions> data;
    View.OnClickListener itemOnClickListener;
    View emptyView;

    /**
     * emptyView must not be null, because the constructor calls setData with an empty list, which
     * sets the empty view visible.
     */
    public CallerChoicesAdapter(Context context, View emptyView, View.OnClickListener itemOnClickListener) {
        this.context = context;
        this.emptyView = emptyView;
        this.itemOnClickListener = itemOnClickListener;
        setData(new ArrayList<MySettings.Extensions>());
    }

    public void setData(ArrayList<MySettings.Extensions> data) {
        this.data = data;
        notifyDataSetChanged();
        // The empty view shows for a size of zero and is hidden otherwise.
        if (data.size() < 1) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.caller_choice_row, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        MySettings.Extensions e = data.get(position);

        // Name
        holder.tvName.setText(context.getString(R.string.caller_choice_name_format, e.getExt()));

        // Type in Choices name and button
        holder.tvTypeInChoiceAndButton.setText(context.getString(R.string.caller_choice_type_in_choice_and_button_format, e.getName(), e.getExt()));

        // Status
        holder.tvStatus.setText(context.getString(R.string.caller_choice_status_action_taken));

        // Action

        holder.tvAction.setText(getCallerChoice(e, context));

        // Item OnClickListener
        holder.itemView.setOnClickListener(itemOnClickListener);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Builds the action label from CALLER_CHOICE_ACTION_MAP. For a dial action whose cleaned
     * target number is non-empty and differs from this device's cleaned number, the label is the
     * "dial#" entry plus the formatted target. When the target is empty or equals the device's own
     * number, the plain entry for the type is returned. Types missing from the map give an empty
     * string, and so does a null extension.
     */
    private String getCallerChoice(MySettings.Extensions s, Context context) {
        MyLog.d(TAG, "getCallerChoice");
        String retval = "";
        if (s != null) {
            String type = s.getAction().getType();
            MyLog.d(TAG, "getCallChoice: type=" + type);
            // The type is compared here without regard to case, but the map lookups below use the
            // type as given, so the map needs that exact spelling for a label to appear.
            if (type.equalsIgnoreCase("dial")) {
                if (BCAConstants.CALLER_CHOICE_ACTION_MAP.containsKey(s.getAction().getType())) {
                    retval = "";
                    if (!MyUtils.isEmpty(MyUtils.cleanPhoneNumber(s.getAction().getParams().getTnum(), true))) {
                        // Both sides are cleaned the same way before comparing, so a target that
                        // differs from the device's number only in formatting counts as the
                        // device's own number.
                        if (!MyUtils.isEqual(MyUtils.cleanPhoneNumber(s.getAction().getParams().getTnum(), true), MyUtils.cleanPhoneNumber(BCAUtils.getMyNumber(context), true))) {
                            retval += BCAConstants.CALLER_CHOICE_ACTION_MAP.get("dial#") + " " + MyUtils.formatPhoneNumber2(MyUtils.STR(s.getAction().getParams().getTnum()), true);
                        } else {
                            return BCAConstants.CALLER_CHOICE_ACTION_MAP.get(s.getAction().getType());
                        }
                    } else {
                        return BCAConstants.CALLER_CHOICE_ACTION_MAP.get(s.getAction().getType());
                    }
                }
            } else {
                if (BCAConstants.CALLER_CHOICE_ACTION_MAP.containsKey(s.getAction().getType())) {
                    return BCAConstants.CALLER_CHOICE_ACTION_MAP.get(s.getAction().getType());
                }
            }

        }
        return retval;
    }

    public MySettings.Extensions getData(int position) {
        return data.get(position);
    }

    public void setItemOnClickListener(View.OnClickListener l) {
        this.itemOnClickListener = l;
    }

    /**
     * Looks up the row's views once per inflated row so that binding does not repeat the
     * findViewById calls; binding never sets imgArrow.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgArrow;
        public TextView tvName;
        public TextView tvTypeInChoiceAndButton;
        public TextView tvStatus;
        public TextView tvAction;

        public ViewHolder(View view) {
            super(view);
            imgArrow = view.findViewById(R.id.imgArrow);
            tvName = view.findViewById(R.id.tvName);
            tvTypeInChoiceAndButton = view.findViewById(R.id.tvTypeInChoiceAndButton);
            tvStatus = view.findViewById(R.id.tvStatus);
            tvAction = view.findViewById(R.id.tvAction);
        }
    }
}
