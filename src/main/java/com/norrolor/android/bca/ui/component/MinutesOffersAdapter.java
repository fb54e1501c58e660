/*
 * Lists minute plans in a RecyclerView and lets the user buy one. The plan list and the allowed
 * offer ids are parsed from JSON kept in preferences. A row shows text and takes clicks only when
 * its plan id is allowed and the app is new enough. A click remembers the plan and opens a
 * confirmation dialog. Confirm runs a BcmRunAsyncTask with this adapter as its IRunAsync: runAsync
 * sends the purchase and queues offer syncs, and done reports the outcome.
 */
package com.norrolor.android.bca.ui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.screen.AddMinutesActivity;
import com.norrolor.api.vr.VRAcceptOfferResponse;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;

import java.util.ArrayList;

public class MinutesOffersAdapter extends RecyclerView.Adapter<MinutesOffersAdapter.ViewHolder> implements IRunAsync {
    private ArrayList<AddMinutesActivity.MinInfo> plans;
    private ArrayList<String> alacartes;
    private Context context;
    /**
     * Plan from the last clicked row; runAsync reads it, so a click must set it before a purchase
     * runs.
     */
    private AddMinutesActivity.MinInfo selected;
    private String TAG = "MinutesOffersAdapter";

    public MinutesOffersAdapter(Context context) {
        this.context = context;
        Gson gson = new Gson();
        // Parsing stops at the first failure and leaves the remaining list null. A null plans
        // makes getItemCount return 0, and a null alacartes leaves every row blank.
        try {
            plans = gson.fromJson(BCAPreference.getMinInfo(context), new TypeToken<ArrayList<AddMinutesActivity.MinInfo>>() {
            }.getType());
            alacartes = gson.fromJson(BCAPreference.getAlacarteOffers(context), new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            MyLog.e(TAG + " , Constructor", e.toString());
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.offer_row, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // A recycled holder keeps the previous row's text and listener, so both are cleared first;
        // each early return then leaves a blank, unclickable row.
        AddMinutesActivity.MinInfo minInfo = plans.get(position);
        holder.tvPlanPrice.setText("");
        holder.tvPlanDescription.setText("");
        holder.tvPlanDescription2.setText("");
        holder.rootView.setOnClickListener(null);
        if (alacartes == null) {
            return;
        }
        if (!alacartes.contains(minInfo.id)) {
            return;
        }
        // Hides plans whose minver is above the installed app's version code.
        if (AndroidUtils.getAppVersionCode(context) < minInfo.minver) {

            return;
        }
        holder.tvPlanPrice.setText(minInfo.title);
        holder.tvPlanDescription.setText(minInfo.desc);
        holder.tvPlanDescription2.setText(minInfo.disc);
        // position is captured by the listener; the dialog text reads desc and pricestring from
        // that same plan.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selected = plans.get(position);
                LayoutInflater customTitleInflater = LayoutInflater.from(context);
                View titleView = customTitleInflater.inflate(R.layout.whatsnew_title, null);
                TextView heading = (TextView) titleView.findViewById(R.id.text);
                heading.setText("Confirm Purchase");

                LayoutInflater customBannerInflater = LayoutInflater.from(context);
                View banner = customBannerInflater.inflate(R.layout.alert_content, null);
                TextView t1 = (TextView) banner.findViewById(R.id.t1);

                t1.setText("Add " + plans.get(position).desc + " to your plan? These rollover as long as your monthly plan is in effect.");
                TextView t2 = (TextView) banner.findViewById(R.id.t2);
                t2.setText("We'll charge your credit card on file " + plans.get(position).pricestring + " for the minutes.");

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.BCDialog);

                builder.setView(banner);
                builder.setTitle("Confirm Purchase");
                builder.setCancelable(true)
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                                BcmSyncUtils sy = new BcmSyncUtils();
                                // BcmRunAsyncTask is an inner class of BcmSyncUtils, so it is
                                // created through an instance.
                                BcmSyncUtils.BcmRunAsyncTask rt = sy.new BcmRunAsyncTask(context, MinutesOffersAdapter.this);
                                rt.execute((Void [])null);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                Dialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return plans == null ? 0 : plans.size();
    }

    @Override
    public boolean runAsync() {
        boolean started = false;
        // Succeeds only when a response arrives and its getSuccess is true; otherwise nothing is
        // synced and false is returned.
        VRAcceptOfferResponse rs = BCARequest.acceptOfferLite(context, selected.id);

        if (rs != null && rs.getSuccess()) {
            started = true;

            if (MyLog.DEBUG) {
                MyLog.d(TAG, "acceptOffer(): setting adding minutes " + selected.id);
            }
            // Queues two offer fetches: one now and one 8000 ms later.
            SyncService.startSyncService(context, SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.OFFERS, "SyncUtils:" + TAG);
            int iDelayInMilliSeconds = 8000;
            SyncService.startSyncServiceDelayed(context, SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.OFFERS, "SyncUtils:" + TAG, iDelayInMilliSeconds);

        }
        return started;
    }

    @Override
    public void done(boolean result) {
        // context is cast to Activity, so the adapter must be built with an Activity. On success
        // the screen is finished after the toast; on failure a dialog is shown and the screen
        // stays.
        if (result) {
            AndroidUtils.showToastMsg(context, "Purchase successful. The minutes will be added to your account momentarily.");
            ((Activity) context).finish();
        } else {
            AndroidUtils.showGenericDialog((Activity) context, "Purchase Minutes", "Could not complete the purchase, please try again later.", true);
        }
    }

    /**
     * Looks up the three text views once per inflated row and keeps the root view for the click
     * listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvPlanPrice, tvPlanDescription, tvPlanDescription2;
        public View rootView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            tvPlanPrice = (TextView) view.findViewById(R.id.tvPlanPrice);
            tvPlanDescription = (TextView) view.findViewById(R.id.tvPlanDescription);
            tvPlanDescription2 = (TextView) view.findViewById(R.id.tvPlanDescription2);
        }
    }


}
