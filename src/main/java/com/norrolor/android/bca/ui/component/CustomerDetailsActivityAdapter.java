/*
 * Fills one row per customer activity in a RecyclerView. It picks an icon from the activity type
 * and call type, then shows the heading, subheading, an optional duration and an optional
 * caller-choice label. The label's extension name comes from the stored settings, which are read
 * again on every bind. Rows whose call result is "vmail" and that have a message URL get a
 * voicemail button and the shared click listener; getItem lets that listener map a row position
 * back to its record.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.CustomerDetailsProcessor.ActivityInfo;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.api.vr.Extension;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class CustomerDetailsActivityAdapter extends RecyclerView.Adapter<CustomerDetailsActivityAdapter.ViewHolder> {

    private Context context;
    private ArrayList<ActivityInfo> activities;

    private View.OnClickListener clickListener;
    private Boolean isAccountStateOnHold;

    /**
     * Activity type codes compared with ActivityInfo.getActivityType(): 1 means a call and 2 an
     * SMS.
     */
    int ACTIVITY_TYPE_CALL = 1;
    int ACTIVITY_TYPE_SMS = 2;


    public CustomerDetailsActivityAdapter(Context context, ArrayList<ActivityInfo> activities) {
        this.context = context;
        this.activities = activities;
    }

    /**
     * One listener is shared by every voicemail row. Without it, as with the two-argument
     * constructor, no row becomes clickable.
     */
    public CustomerDetailsActivityAdapter(Context context, ArrayList<ActivityInfo> activities, View.OnClickListener itemClickListener) {
        this.context = context;
        this.activities = activities;
        this.clickListener = itemClickListener;
    }

    @NonNull
    @Override
    public CustomerDetailsActivityAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int resView = R.layout.customer_details_activities_row;

        View v = LayoutInflater.from(parent.getContext()).inflate(resView, parent, false);

        return new CustomerDetailsActivityAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomerDetailsActivityAdapter.ViewHolder holder, int position) {
        ActivityInfo activity = activities.get(position);

        int iActivityType = activity.getActivityType();

        String sCallType = activity.getCallType();
        String sCallResult = activity.getCallResult();

        // An incoming call with result "missed" gets the missed icon, and any other incoming
        // result gets the incoming icon. Outgoing, "sms" and any call type containing "vmail" each
        // get their own icon. A call type matching none of these sets no icon here.
        if(iActivityType == ACTIVITY_TYPE_CALL) {
            if(MyUtils.isEqual(sCallType, "callin")) {
                if(MyUtils.isEqual(sCallResult, "missed"))
                    holder.imgActivityType.setImageResource(R.drawable.missed_call_icon);
                else
                    holder.imgActivityType.setImageResource(R.drawable.incoming_call_icon);
            }
            else if(MyUtils.isEqual(sCallType, "callout")) {
                holder.imgActivityType.setImageResource(R.drawable.outgoing_call_icon);
            }
            else if(MyUtils.isEqual(sCallType, "sms")) {
                holder.imgActivityType.setImageResource(R.drawable.message_icon);
            }
            else if(sCallType.indexOf("vmail") >= 0) {
                holder.imgActivityType.setImageResource(R.drawable.voicemail_icon);
            }
        }
        else if(iActivityType == ACTIVITY_TYPE_SMS) {
            holder.imgActivityType.setImageResource(R.drawable.message_icon);
        }

        holder.tvActivityContent.setText(activity.getHeading());
        holder.tvActivityTime.setText(activity.getSubHeading());

        int[] aiExt = activity.getAICallExtension();

        // The label is hidden first so a recycled row never keeps the label of an earlier
        // activity. It is shown again only if every lookup below succeeds.
        holder.tvActivityCallerChoiceLabel.setVisibility(View.GONE);
        if(aiExt != null && aiExt.length > 0) {
            // Only the last extension number counts: for {3, 7}, extension 7 is looked up and 3 is
            // ignored.
            int iExt = aiExt[aiExt.length - 1];
            // A null settings object, a null extension table, or a missing or disabled extension
            // each leave the label hidden.
            VRSettings oVRSettings = BCAPreference.getSettings(this.context);
            if(oVRSettings != null) {
                Hashtable<Integer, Extension> htExts = oVRSettings.getExtensions();
                if(htExts != null) {
                    Extension oExt = htExts.get(iExt);
                    if(oExt != null && oExt.isEnabled()) {
                        holder.tvActivityCallerChoiceLabel.setVisibility(View.VISIBLE);
                        holder.tvActivityCallerChoiceLabel.setText(context.getString(R.string.activity_caller_choice_label_format, oExt.getName()));
                    }
                }
            }
        }

        // An empty duration hides the view rather than showing an empty formatted string.
        if(!MyUtils.isEmpty(activity.getCallDuration())) {
            holder.tvActivityDuration.setText(context.getString(R.string.activity_duration_format, activity.getCallDuration()));
            holder.tvActivityDuration.setVisibility(View.VISIBLE);
        }
        else {
            holder.tvActivityDuration.setVisibility(View.GONE);
        }

        // Unlike the icon choice above, which looks for "vmail" inside the call type, this tests
        // the call result, which must equal "vmail" exactly.
        boolean bIsVoiceLink = (!MyUtils.isEmpty(sCallResult) && sCallResult.equals("vmail") && !MyUtils.isEmpty(activity.getMsgUrl())) ? true : false;
        if(bIsVoiceLink) {
            holder.btnVoiceMail.setImageDrawable(context.getResources().getDrawable(R.drawable.voicemail_icon));

            if(this.clickListener != null)
                holder.itemView.setOnClickListener(this.clickListener);
        }
        else {
            // Clearing both the icon and the listener stops a recycled row from staying tappable
            // or showing a stale voicemail button.
            holder.btnVoiceMail.setImageDrawable(null);
            holder.itemView.setOnClickListener(null);
        }

    }

    @Override
    public int getItemCount() {
        return activities.size();
    }

    /**
     * Returns the record at adapter position i; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public ActivityInfo getItem(int i) {
        return activities.get(i);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgActivityType;
        public TextView tvActivityContent;
        public TextView tvActivityTime;
        public TextView tvActivityCallerChoiceLabel;
        public TextView tvActivityDuration;
        public ImageButton btnVoiceMail;

        public ViewHolder(View itemView) {
            super(itemView);

            imgActivityType =(ImageView) itemView.findViewById(R.id.imgActivityType);
            tvActivityContent = (TextView) itemView.findViewById(R.id.tvActivityContent);
            tvActivityTime = (TextView) itemView.findViewById(R.id.tvActivityTime);
            tvActivityCallerChoiceLabel = (TextView) itemView.findViewById(R.id.tvActivityCallerChoiceLabel);
            tvActivityDuration = (TextView) itemView.findViewById(R.id.tvActivityDuration);
            btnVoiceMail = (ImageButton) itemView.findViewById(R.id.btnVoiceMail);
        }
    }
}
