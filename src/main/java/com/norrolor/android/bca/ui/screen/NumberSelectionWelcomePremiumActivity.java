/*
 * Premium-mode welcome screen shown after a number is picked. It displays the chosen number and a
 * feature list taken from a string-array resource. Next follows the same rule as the free screen:
 * a valid device number leads to an AccountWallActivity built with the chosen number, id, plan and
 * mode, and an invalid one opens NumberVerificationRequestActivity. onActivityResult, for request
 * code 0, stores the returned mobile number and opens WebViewActivity, without the registration
 * task the free screen starts.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.FeaturesAdapter;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class NumberSelectionWelcomePremiumActivity extends Activity {
    TextView tvWelcomeTitle;
    RecyclerView recyclerViewFeatures;
    Button btnNext;


    /**
     * Fed once in onCreate with the number_selection_welcome_featureset array; the list is fixed
     * for the screen's lifetime.
     */
    FeaturesAdapter featuresAdapter;

    private static final String TAG = "NumberSelectionWelcomePremiumActivity";
    private boolean isFree;
    private String bcmNumber = "";
    private String bcmId = "";
    private String selectedPlan = "";
    AccountWallActivity accountWallActivity;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_selection_welcome_premium);
        BCAUtils.addToHistory("upgWalkThroughHistStack", this);

        Intent intent = getIntent();
        if (intent==null)
            finish();

        // NumberSelectionActivity routes here only with mode false, so this default of true
        // applies only when some other caller launches the screen.
        isFree = intent.getBooleanExtra("num_select_mode", true);
        bcmNumber = intent.getStringExtra("num_select_number");
        bcmId = intent.getStringExtra("num_select_id");
        selectedPlan = intent.getStringExtra("planid");



        btnNext = (Button)findViewById(R.id.btnNext);
        btnNext.setOnClickListener(btnNextOnClickListener);

        tvWelcomeTitle = (TextView)findViewById(R.id.tvWelcomeTitle);
        tvWelcomeTitle.setText(getString(R.string.number_selection_welcome_title, MyUtils.formatPhoneNumber2(bcmNumber, true)));

        // The view id is spelled recylerViewFeatures in the layout, and the lookup must match it
        // exactly.
        recyclerViewFeatures = (RecyclerView)findViewById(R.id.recylerViewFeatures);
        recyclerViewFeatures.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerViewFeatures.setLayoutManager(new LinearLayoutManager(this));
        featuresAdapter = new FeaturesAdapter(getResources().getStringArray(R.array.number_selection_welcome_featureset));
        recyclerViewFeatures.setAdapter(featuresAdapter);

        // This one-argument instance is replaced by the five-argument one whenever Next is tapped
        // with a valid number.
        accountWallActivity = new AccountWallActivity(this);



    }

    private View.OnClickListener btnNextOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        // The device owner's number decides the branch; the picked number only goes into the
        // AccountWallActivity.
        String mobileNumber = BCAUtils.getMyNumber(NumberSelectionWelcomePremiumActivity.this);
            if (MyUtils.isValidPhoneNumber(mobileNumber)) {
                MyLog.d(TAG, "Next button is pressed: phone number is valid, let's verify...");

                accountWallActivity = new AccountWallActivity(NumberSelectionWelcomePremiumActivity.this,bcmNumber,bcmId,selectedPlan,isFree);
                accountWallActivity.display(null, null, null, null, true);

            }
            else {
                MyLog.d(TAG, "register: phone number is NOT valid, show number verification block");
                showNumberVerificationBlock(mobileNumber);
            }
        }
    };

    /**
     * Same walled verification launch as the free screen; the argument is not read.
     */
    private void showNumberVerificationBlock(String mobileNumber) {
        Intent intent;
        {
            intent = new Intent().setClass(this, NumberVerificationRequestActivity.class);
            intent.putExtra("isnumberverifywalled", true);
        }
        startActivity(intent);
    }

    /**
     * Private here, while the free screen makes the same value public.
     */
    private static final int ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.d(TAG, "OnActivityResult:requestcode=" + requestCode + " resultcode=" + resultCode);
        // As in the free screen, data must be present and the request code must be 0; the result
        // code is not checked.
        if (data != null && requestCode == ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER) {
            String sMobileNumber = data.getStringExtra("mobilenumber");
            MyLog.d(TAG, "onActivityResult: ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER: " + sMobileNumber);
            BCAPreference.setAlternateMobileNumber(this,sMobileNumber);

            Intent numberIntent = new Intent().setClass(this, WebViewActivity.class);
            numberIntent.putExtra("num_select_mode", false);
            // As in the free screen, the id goes under num_select_number and the picked number
            // under num_select_extra_num.
            numberIntent.putExtra("num_select_number", bcmId);
            numberIntent.putExtra("num_select_extra_num", bcmNumber);

            numberIntent.putExtra("planid",selectedPlan);

            // Unlike the free screen, no RegisterTask is started after the web view opens.
            startActivity(numberIntent);


        } else {
            MyLog.d(TAG, "Confirm mobile number operation can not be done. \n requestCode:" + requestCode + ", iResultCode:" + resultCode + ", data:" + data);
        }
    }

}
