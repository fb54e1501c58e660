/*
 * Shows the phone number passed in the launching Intent, along with the title of the plan whose id
 * came with it, and lets the user keep that number or pick another. onCreate reads both extras and
 * looks up the plan in the stored plan list. It then binds the views and makes this activity the
 * click listener for both buttons. Changing the number sends the number and plan id on to
 * area-code selection. Keeping it sends only the plan id to the web view, and only while the
 * device is online.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.ui.screen.UpgradeIntroActivity.PlanInfo;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.net.NetworkUtils;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class UpgradeOptionActivity extends Activity implements View.OnClickListener {

	private static final String TAG="UpgradeOptionActivity";
	TextView tvNumber;
	TextView tvNumberTitle;
	TextView tvNumberChange;
	TextView tvTitle;
	TextView tvSelectedPlan;
	Button btnKeepNumber;
	Button btnChangeNumber;
	private String bcmNumber="";
	private PlanInfo selected=null;
	private String id="";
	private ArrayList<PlanInfo> plan;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either extra may be absent. A null plan id matches no plan, because equalsIgnoreCase
        // returns false for null.
        Intent itt=getIntent();
        bcmNumber=itt.getStringExtra("num_select_number");
        id=itt.getStringExtra("planid");
        setContentView(R.layout.upgrade_option_page);
        // Sets selected, which the null check below reads. It touches no views, so running it
        // before findViews is harmless.
        getResourceStrings();
        findViews();
        tvNumber.setText(MyUtils.formatPhoneNumber2(bcmNumber, true));
        // selected stays null when no stored plan matches or the list could not be read, and then
        // the plan label keeps its layout text.
        if (selected != null) {
            tvSelectedPlan.setText(selected.title);
        }
        btnChangeNumber.setOnClickListener(this);
        btnKeepNumber.setOnClickListener(this);
        configureClose();
    }
	private void findViews(){
		
		tvNumber=(TextView) findViewById(R.id.tvNumber);
		tvNumberTitle=(TextView) findViewById(R.id.tvNumberTitle);
		tvNumberChange=(TextView) findViewById(R.id.tvNumberChange);
		tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvSelectedPlan=(TextView) findViewById(R.id.tvSelectedPlan);
		btnKeepNumber=(Button) findViewById(R.id.btnKeepNumber);
		btnChangeNumber=(Button) findViewById(R.id.btnChangeNumber);
	}
	private void getResourceStrings(){
		final String ftrs = BCAPreference.getOnBoardingTxt(this);
		// The plan list is parsed only when the stored onboarding text is non-empty. Otherwise
		// plan stays null and no plan is selected.
		if (!MyUtils.isEmpty(ftrs)) {
			Gson gson = new Gson();
			try {
				plan = gson.fromJson(BCAPreference.getPlanInfo(this),
						new TypeToken<ArrayList<PlanInfo>>() {}.getType());
			} catch (Exception e) {
				// A parse failure is only logged and leaves plan null, which the check below
				// treats as no selection.
				MyLog.e(TAG, "Exception in parsing ftrs resource json.. " + e.toString());
			}
		}
		if (plan != null) {
			for (PlanInfo p : plan) {
				// The match ignores case and the first matching plan wins, so id "PRO" selects a
				// stored plan with id "pro".
				if (p.id.equalsIgnoreCase(id)) {
					selected = p;
					break;
				}
			}
		}
		
	}
	private void configureClose() {
		// Records this activity in the history that BCAUtils keeps under the upgrade walkthrough
		// key.
		BCAUtils.addToHistory("upgWalkThroughHistStack", this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnChangeNumber:
			Intent intent3 = new Intent().setClass(this, AreaCodeSelectionActivity.class);
			intent3.putExtra("num_select_mode", false);
			intent3.putExtra("num_select_number", bcmNumber);
			intent3.putExtra("planid", id);
			startActivity(intent3);
			break;
		case R.id.btnKeepNumber:
			// Without a connection the web view is not opened. An error dialog is built instead
			// from the last response code VRRequest recorded.
			if (NetworkUtils.isOnline(this)) {
				// Unlike the change-number path, only the plan id is passed here, not the number.
				Intent intent4 = new Intent().setClass(this, WebViewActivity.class);
				intent4.putExtra("num_select_mode",
						false);
				intent4.putExtra("planid", id);
				startActivity(intent4);
			} else {
				final ErrorDialog eDialog = ErrorDialog
						.getInstance(this, AndroidUtils
								.interpretLastResponseCode(VRRequest.getLastResponseCode()),
								null, null);
				eDialog.show(getFragmentManager(), TAG);
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onStart() {
		BcmApp bcmapp = ((BcmApp) getApplication());

		GoogleAnalyticsUtils.sendScreenView(
				bcmapp.getTracker(), getClass().getSimpleName());
		super.onStart();
	}

	@Override
	public void onStop() {

		GoogleAnalyticsUtils.activityStop(this);
		super.onStop();
	}
}
