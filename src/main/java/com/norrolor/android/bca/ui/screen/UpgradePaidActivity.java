/*
 * Shows the user's current paid plan with its renewal date and lets them switch to another offer
 * after confirming in a dialog. onCreate connects an OffersAdapter to the list, with this activity
 * as its click listener. getData then works out the long renewal date, getResourceStrings parses
 * the stored plan list and offer id lists into current and pending, and populateViews fills in the
 * current-plan labels. Picking an offer stores it in selected and opens a confirmation dialog.
 * Confirming runs a BcmRunAsyncTask over this activity: runAsync accepts the offer on the server
 * and done reports the outcome. Only onClickedOfferItem sets selected, which runAsync needs.
 */
package com.norrolor.android.bca.ui.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.OffersAdapter;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity.PlanInfo;
import com.norrolor.api.vr.VRAcceptOfferResponse;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class UpgradePaidActivity extends Activity implements IRunAsync,OffersAdapter.OffersAdapterItemClickListener {

	private static final String TAG="UpgradePaidActivity";
	/**
	 * Stored plan catalogue; current and pending are both picked from this list.
	 */
	private ArrayList<PlanInfo> plan;
	private PlanInfo current;
	private PlanInfo pending;
	private PlanInfo selected;
	/**
	 * Offer ids read from preferences: hasoffers decides current and pendingoffers decides
	 * pending.
	 */
	private ArrayList<String> hasoffers;
	private ArrayList<String> pendingoffers;
    OffersAdapter offersAdapter;
	TextView tvCurrentPlanPrice;
    TextView tvCurrentPlanDescription;
    TextView tvCurrentPlanDescription2;
    RecyclerView recylerViewAvailableSubscriptions;
    /**
     * Renewal date including the year, used in the confirmation text. It stays empty when the
     * stored day count is negative.
     */
    private String datestr="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					setContentView(R.layout.upgrade_paid);
					tvCurrentPlanPrice = (TextView) findViewById(R.id.tvCurrentPlanPrice);
					tvCurrentPlanDescription = (TextView) findViewById(R.id.tvCurrentPlanDescription);
                    tvCurrentPlanDescription2 = (TextView) findViewById(R.id.tvCurrentPlanDescription2);
                    offersAdapter= new OffersAdapter(this,this);
                    recylerViewAvailableSubscriptions = (RecyclerView) findViewById(R.id.recylerViewAvailableSubscriptions);
                    recylerViewAvailableSubscriptions.addItemDecoration(new DividerItemDecoration(this,LinearLayoutManager.VERTICAL));
                    recylerViewAvailableSubscriptions.setLayoutManager(new LinearLayoutManager(this));
                    recylerViewAvailableSubscriptions.setAdapter(offersAdapter);
					// Order matters: populateViews reads current and pending, which
					// getResourceStrings sets.
					getData();
					getResourceStrings();
					populateViews();
	}
	@SuppressLint("SimpleDateFormat")
	private void getData(){

		int days = BCAPreference.getDaysLeft(this);
		// A negative count leaves datestr empty. Otherwise the date is today plus the count (0
		// gives today), formatted as "MMM dd yyyy" in US English.
		if (days > -1) {
			Calendar c = GregorianCalendar.getInstance();

			SimpleDateFormat fr = new SimpleDateFormat("MMM dd yyyy", Locale.US);

			c.add(Calendar.DAY_OF_YEAR, days);
			datestr = fr.format(c.getTime());
		}
	}

	private void getResourceStrings() {
		Gson gson = new Gson();
		// All three parses share one try, so a failure in an earlier one leaves the later lists
		// null.
		try {
			plan = gson.fromJson(BCAPreference.getPlanInfo(this),
					new TypeToken<ArrayList<PlanInfo>>() {
					}.getType());

			hasoffers = gson.fromJson(BCAPreference.getHasOffersStr(this),
					new TypeToken<ArrayList<String>>() {
					}.getType());

			pendingoffers = gson.fromJson(BCAPreference.getPendingOffersStr(this),
					new TypeToken<ArrayList<String>>() {
					}.getType());
		} catch (Exception e) {
			if (MyLog.ERROR) {
				MyLog.e(TAG,
						"Exception in parsing ftrs resource json.. "
								+ e.toString());
			}
		}
		if (plan != null && hasoffers != null) {
			// current is the first plan, in catalogue order, whose id appears in hasoffers.
			for (PlanInfo p : plan) {
				if (hasoffers.contains(p.id)) {
					current = p;
					break;
				}
			}
		}
		if (pendingoffers != null && !pendingoffers.isEmpty() && plan != null) {
			// There is no break here, so when several plans are pending, the last one in catalogue
			// order becomes pending.
			for (PlanInfo p : plan) {
				if (pendingoffers.contains(p.id)) {
					pending = p;
				}
			}
		}
	}
	
	private void populateViews() {

		try {
			String renewdate="";
			// Uses the same day count as getData, but formats it without the year for the short
			// label.
			int days = BCAPreference.getDaysLeft(this);
			
			if(days>-1) {
				Calendar c = GregorianCalendar.getInstance();
				
				SimpleDateFormat fr = new SimpleDateFormat("MMM dd", Locale.US);
    		
				c.add(Calendar.DAY_OF_YEAR, days);
				renewdate = fr.format(c.getTime());
			}
			// With no current plan this line throws. The catch below logs it, and both labels keep
			// their layout text.
			tvCurrentPlanPrice.setText(current.type.equalsIgnoreCase("unlimited")?"Unlimited minutes/texts":current.title);
			// The "(at price)" suffix appears when nothing is pending or the pending plan is the
			// current one. Otherwise only a space follows the date and the current price is left
			// out.
			tvCurrentPlanDescription.setText("Renews on "+renewdate+(pending==null||pending.id.equalsIgnoreCase(current.id)?" (at "+current.pricestring+")":" "));
		} catch (Exception e) {
			MyLog.e(TAG, "Exception in populate : " + e.toString());
		}
	}

	@Override
	public boolean runAsync() {
		boolean ret = false;
		// Reads selected, which onClickedOfferItem sets before the task starts. A null or
		// unsuccessful response leaves ret false.
		VRAcceptOfferResponse rs = BCARequest.acceptOfferLite(this, selected.id);
		if (rs != null && rs.getSuccess()) {
			MyLog.d(TAG,"acceptOffer(): setting plan " + selected.id);
			// On success, starts SyncService to fetch offers, tagged with this class's name.
			SyncService.startSyncService(this,
					SyncConstants.SyncOperation.FETCH,
					SyncConstants.SyncElement.OFFERS, "SyncUtils:"+TAG);
			ret = true;
		}
		return ret;
	}

	@Override
	public void done(boolean result) {
		if (result) {
			AndroidUtils.showToastMsg(this, "Your subscription will be upgraded shortly.");
			// Result code 100 goes back to the launching activity. On failure this screen stays
			// open and only a dialog is shown.
			setResult(100);
			finish();
		} else {
			AndroidUtils.showGenericDialog(this,
					"Change Subscription",
					"Could not complete the transaction, please try again later.",
					true);
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		final BcmApp bcmapp = ((BcmApp) getApplication());
		GoogleAnalyticsUtils.sendScreenView(
				bcmapp.getTracker(), getClass().getSimpleName());
	}

	@Override
	public void onClickedOfferItem(PlanInfo plan) {
		selected = plan;
		final View dlay = getLayoutInflater().inflate(R.layout.alert_content, null);
		TextView t1 = (TextView)dlay.findViewById(R.id.t1);
		t1.setText("Change your subscription to " + selected.desc + "?");
		TextView t2 = (TextView)dlay.findViewById(R.id.t2);
		// The charge starts immediately only when moving from a limited current plan to an
		// unlimited one. In every other case, including when there is no current plan, the text
		// names datestr, which is empty if the day count was negative.
		t2.setText("We'll charge your credit card on file "+selected.pricestring+" "+
				(selected.type.equalsIgnoreCase("unlimited")&&current!=null&&current.type.equalsIgnoreCase("limited")?"starting immediately." :"when selected subscription begins" +" on "+datestr));

		AlertDialog.Builder builder = new AlertDialog.Builder(UpgradePaidActivity.this,
				R.style.BCDialog);
		builder.setView(dlay);
		builder.setTitle("Confirm Subscription Change");

		builder.setCancelable(true)
				.setPositiveButton("Confirm",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
                                // The task is built with this activity as its IRunAsync, which
                                // supplies runAsync and done.
                                BcmSyncUtils sy = new BcmSyncUtils();
                                BcmSyncUtils.BcmRunAsyncTask rt = sy
										.new BcmRunAsyncTask(
                                        UpgradePaidActivity.this,
												true, false);
								// Confirm starts the task. Cancel only dismisses, and selected
								// stays set until the next pick overwrites it.
								rt.execute((Void[]) null);
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});
		final Dialog dialog = builder.create();
		dialog.show();
	}
}
