/*
 * Builds a RecyclerView list of upgrade plans read as JSON from preferences, keeping only plans
 * whose id is in the stored list of available offers. Each constructor parses and filters once, so
 * later preference changes are not seen until a new adapter is made. Binding fills a row only for
 * plans that pass the offer and app-version checks. A tap goes to the supplied click listener when
 * there is one; otherwise it opens number selection or the upgrade options screen, depending on
 * whether a stored number exists.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.NumberSelectionActivity;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity;
import com.norrolor.android.bca.ui.screen.UpgradeOptionActivity;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.ViewHolder> {
    private String TAG = "OffersAdapter";
    private Context context;
    /**
     * Null when the single-argument constructor is used; row taps then fall back to starting an
     * activity directly.
     */
    private OffersAdapterItemClickListener offersAdapterClickListener;
    /**
     * Never null once a constructor returns: it holds either the filtered parse result or an empty
     * list after a failure, so getItemCount can call size directly.
     */
    private ArrayList<UpgradeIntroActivity.PlanInfo> plans;
    /**
     * Can remain null, which is why onBindViewHolder checks it before use.
     */
    private ArrayList<String> availoffers;

    public OffersAdapter(Context context) {
        this.context = context;
        Gson gson = new Gson();
        try {
            // Both values are JSON strings from preferences. A parse or filter failure is
            // logged and leaves the list of plans empty.
            plans = gson.fromJson(BCAPreference.getPlanInfo(context), new TypeToken<ArrayList<UpgradeIntroActivity.PlanInfo>>() {}.getType());
            availoffers = gson.fromJson(BCAPreference.getAvailableOffersStr(context), new TypeToken<ArrayList<String>>(){}.getType());

            // drop plans that are not among the available offers
            for (Iterator<UpgradeIntroActivity.PlanInfo> it = plans.iterator(); it.hasNext(); ) {
                UpgradeIntroActivity.PlanInfo plan = it.next();
                // Example: plans with ids A, B and C and available offers [A, C] leave A and C. A
                // null offer list throws here as soon as any plan exists.
                if (!availoffers.contains(plan.id))
                    it.remove();
            }
        }
        catch(Exception e) {
            MyLog.e(TAG + " , Constructor" , e.toString());
            plans = new ArrayList<>();
        }
    }

    /**
     * Parses and filters the same way as the other constructor, and also stores a listener that
     * takes over all row taps.
     */
    public OffersAdapter(Context context, OffersAdapterItemClickListener offersAdapterClickListener) {
        this.context = context;
        this.offersAdapterClickListener = offersAdapterClickListener;
        Gson gson = new Gson();
        try {
            plans = gson.fromJson(BCAPreference.getPlanInfo(context), new TypeToken<ArrayList<UpgradeIntroActivity.PlanInfo>>() {}.getType());
            availoffers = gson.fromJson(BCAPreference.getAvailableOffersStr(context), new TypeToken<ArrayList<String>>(){}.getType());

            // drop plans that are not among the available offers
            for (Iterator<UpgradeIntroActivity.PlanInfo> it = plans.iterator(); it.hasNext(); ) {
                UpgradeIntroActivity.PlanInfo plan = it.next();
                if (!availoffers.contains(plan.id))
                    it.remove();
            }
        }
        catch(Exception e) {
            MyLog.e(TAG + " , Constructor" , e.toString());
            plans = new ArrayList<>();
        }
    }

    /**
     * Lets the host screen decide what a tap does; it receives the plan of the tapped row.
     */
    public interface OffersAdapterItemClickListener {
        public void onClickedOfferItem(UpgradeIntroActivity.PlanInfo planInfo);
    }


    /**
     * Holds the views of one offer_row. rootView is the whole row and serves as the tap target.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView tvPlanPrice;
        public TextView tvPlanDescription;
        public TextView tvPlanDescription2;

        public ViewHolder(View v) {
            super(v);
            rootView = v;
            tvPlanPrice = v.findViewById(R.id.tvPlanPrice);
            tvPlanDescription = v.findViewById(R.id.tvPlanDescription);
            tvPlanDescription2 = v.findViewById(R.id.tvPlanDescription2);
        }
    }

    @Override
    @NonNull
    public OffersAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; passing
        // the parent still applies its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_row, parent, false);

        OffersAdapter.ViewHolder vh = new OffersAdapter.ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final UpgradeIntroActivity.PlanInfo plan = plans.get(position);

        // A row is filled and made clickable only when its plan is still offered and the app
        // version code is at least plan.minver. For example, minver 40 with version code 38 leaves
        // the row blank and without a click action.
        if (availoffers != null && availoffers.contains(plan.id) &&
                AndroidUtils.getAppVersionCode(context) >= plan.minver) {
            holder.tvPlanPrice.setText(plan.title);
            holder.tvPlanDescription.setText(plan.desc);
            holder.tvPlanDescription2.setText(plan.disc);

            // plans changes only in the constructors, so plans.get(position) inside the click
            // handler is the same object as plan.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(offersAdapterClickListener != null)
                        offersAdapterClickListener.onClickedOfferItem(plans.get(position));
                    else {
                        // A stored number decides the route. Without one, the user first picks a
                        // number, and the plan id is passed on with num_select_mode false. With
                        // one, the options screen gets both the plan id and that number.
                        String sAanum = BCAPreference.getAANUM(context);

                        if (MyUtils.isEmpty(sAanum)) {
                            Intent upgradeNumberSelectionIntent = new Intent().setClass(context, NumberSelectionActivity.class);
                            upgradeNumberSelectionIntent.putExtra("num_select_mode", false);
                            upgradeNumberSelectionIntent.putExtra("planid", plans.get(position).id);
                            context.startActivity(upgradeNumberSelectionIntent);
                        } else {
                            Intent upgradeOptionIntent = new Intent().setClass(context, UpgradeOptionActivity.class);

                            upgradeOptionIntent.putExtra("planid", plans.get(position).id);
                            upgradeOptionIntent.putExtra("num_select_number", sAanum);
                            context.startActivity(upgradeOptionIntent);
                        }
                    }
                }
            });
        } else {
            // Rows are recycled, so the text and click listener from a previously bound plan must
            // be cleared here. Otherwise a hidden plan would show old content and stay clickable.
            holder.tvPlanPrice.setText("");
            holder.tvPlanDescription.setText("");
            holder.tvPlanDescription2.setText("");
            holder.rootView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }
}
