/*
 * Free-mode welcome screen shown after a number is picked. It displays the chosen number, trial
 * terms built from stored preferences, a terms link and a link to re-verify the user's own mobile
 * number. On Next it checks the device's own number (not the chosen one): if it is valid, it
 * builds an AccountWallActivity with the chosen number, id, plan and mode and displays it; if not,
 * it opens NumberVerificationRequestActivity. onActivityResult handles request code 0: it stores
 * the returned mobile number, opens WebViewActivity and starts a RegisterTask for the chosen
 * number.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class NumberSelectionWelcomeFreeActivity extends Activity {
    TextView tvWelcomeTitle, tvSubtitle, tvTrialMessage, tvTerms, tvNotSureMobileNumber;
    Button btnNext;
    private static final String TAG = "NumberSelectWelcomeActivity";
    private boolean isFree;
    /**
     * These defaults are overwritten in onCreate by getStringExtra, which yields null when an
     * extra is absent.
     */
    private String bcmNumber = "";
    private String bcmId = "";
    private String selectedPlan = "";

    /**
     * Built directly with this activity as an argument instead of being launched by intent;
     * replaced on every Next tap.
     */
    AccountWallActivity accountWallActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_selection_welcome_free);
        BCAUtils.addToHistory("upgWalkThroughHistStack", this);

        Intent intent = getIntent();
        if (intent==null)
            finish();

        // Turns on the up arrow, whose android.R.id.home event onOptionsItemSelected maps to
        // onBackPressed.
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setDisplayShowHomeEnabled(true);

        // NumberSelectionActivity always sets this extra, to true when it routes here, so the
        // default only matters for other callers.
        isFree = intent.getBooleanExtra("num_select_mode", true);
        bcmNumber = intent.getStringExtra("num_select_number");
        bcmId = intent.getStringExtra("num_select_id");
        selectedPlan = intent.getStringExtra("planid");


        btnNext = (Button)findViewById(R.id.btnNext);
        btnNext.setOnClickListener(btnNextOnClickListener);

        tvTerms = (TextView)findViewById(R.id.tvTerms);
        // Html.fromHtml renders the markup in the string resource, and the whole view is the click
        // target for the terms page.
        tvTerms.setText(Html.fromHtml(getString(R.string.number_selection_welcome_free_terms)));
        tvTerms.setOnClickListener(tvTermsOnClickListener);

        tvNotSureMobileNumber = (TextView)findViewById(R.id.tvNotSureMobileNumber);
        // The prompt shows the user's own mobile number, formatted with the same helper and flag
        // used for the title.
        tvNotSureMobileNumber.setText(Html.fromHtml(getString(R.string.number_verify_in_welcome,MyUtils.formatPhoneNumber2(BCAUtils.getMyNumber(this),true))));
        tvNotSureMobileNumber.setOnClickListener(tvNotSureMobileNumberOnClickListener);

        tvWelcomeTitle = (TextView)findViewById(R.id.tvWelcomeTitle);
        tvWelcomeTitle.setText(getString(R.string.number_selection_welcome_title, MyUtils.formatPhoneNumber2(bcmNumber, true)));

        tvTrialMessage = (TextView)findViewById(R.id.tvTrialMessage);
        // The format string takes, in order, the trial days, the trial minutes and the app price,
        // all read from BCAPreference.
        tvTrialMessage.setText(getString(R.string.number_selection_welcome_free_subtitle,
                BCAPreference.getAppTrialDays(this),
                BCAPreference.getAppTrialMinutes(this),
                BCAPreference.getAppPrice(this)));

        tvSubtitle = (TextView)findViewById(R.id.tvSubtitle);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is consumed here; any other item goes to the superclass.
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    private View.OnClickListener btnNextOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This checks the device owner's number, not bcmNumber, which is the number picked on
            // the previous screen.
            String mobileNumber = BCAUtils.getMyNumber(NumberSelectionWelcomeFreeActivity.this);
            if (MyUtils.isValidPhoneNumber(mobileNumber)) {
                MyLog.d(TAG, "Next button is pressed: phone number is valid, let's verify...");
                Bundle bundle = new Bundle();
                accountWallActivity = new AccountWallActivity(NumberSelectionWelcomeFreeActivity.this,bcmNumber,bcmId,selectedPlan,isFree);
                accountWallActivity.display(null, null, null, null, true);

            }
            else {
                MyLog.d(TAG, "register: phone number is NOT valid, show number verification block");
                showNumberVerificationBlock(mobileNumber);
            }

        }
    };

    /**
     * Opens verification in walled mode; unlike the "not sure" link below, it leaves the
     * walk-through history open.
     */
    private void showNumberVerificationBlock(String mobileNumber) {
        Intent intent;
        {
            intent = new Intent().setClass(this, NumberVerificationRequestActivity.class);
            intent.putExtra("isnumberverifywalled", true);
        }
        startActivity(intent);
    }

    private View.OnClickListener tvTermsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new LoadWebViewTask(NumberSelectionWelcomeFreeActivity.this, BCAPreference.getAppTermsUrl(NumberSelectionWelcomeFreeActivity.this), getString(R.string.number_selection_welcome_free_terms_title)).execute();
        }
    };

    private View.OnClickListener tvNotSureMobileNumberOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent().setClass(NumberSelectionWelcomeFreeActivity.this, NumberVerificationRequestActivity.class);
            intent.putExtra("isnumberverifywalled", true);
            startActivity(intent);
            // Runs after the verification screen has started, and closes the screens registered
            // under the history key from onCreate.
            BCAUtils.finishActivity("upgWalkThroughHistStack");
        }
    };

    /**
     * Request code matched in onActivityResult; it is public so other classes can use the same
     * value.
     */
    public static final int ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("QWEQWEQWEQWE", "OnActivityResult:requestcode=" + requestCode + " resultcode=" + resultCode);
        MyLog.d(TAG, "OnActivityResult:requestcode=" + requestCode + " resultcode=" + resultCode);
        // Proceeds only when data is present and the request code is 0; the result code is only
        // written to the log.
        if (data != null && requestCode == ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER) {
            String sMobileNumber = data.getStringExtra("mobilenumber");
            MyLog.d(TAG, "onActivityResult: ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER: " + sMobileNumber);
            // The confirmed number is stored before the web view opens and before registration
            // starts.
            BCAPreference.setAlternateMobileNumber(this,sMobileNumber);

            Intent numberIntent = new Intent().setClass(this, WebViewActivity.class);
        // Mode is forced to false, and the keys are the reverse of how this screen got them:
        // num_select_number now carries the id and the picked number moves to
        // num_select_extra_num.
        numberIntent.putExtra("num_select_mode", false);
        numberIntent.putExtra("num_select_number", bcmId);
        numberIntent.putExtra("num_select_extra_num", bcmNumber);

        numberIntent.putExtra("planid",selectedPlan);

        startActivity(numberIntent);

            BcmSyncUtils sy = new BcmSyncUtils();
            // RegisterTask is an inner class of BcmSyncUtils, so a fresh outer instance is built
            // first; it gets the picked number and runs with no arguments.
            BcmSyncUtils.RegisterTask rtask = sy.new RegisterTask(NumberSelectionWelcomeFreeActivity.this, bcmNumber);
            rtask.execute((Void[]) null);


        } else {
            MyLog.d(TAG, "Confirm mobile number operation can not be done. \n requestCode:" + requestCode + ", iResultCode:" + resultCode + ", data:" + data);
        }
    }


}
