/*
 * Shows the welcome screen for a chosen number, in a free or premium layout picked from an intent
 * extra, and leads the user to confirm their own mobile number. onCreate reads the extras and a
 * feature list, then findViews binds the views and fills "##" placeholders, getResourceStrings
 * fills the trial text and the lowest plan price, and populateViews adds feature rows and the
 * terms text. The Next button either opens AccountWallActivity for a result or, when the stored
 * number is invalid, opens the verification screen. onActivityResult saves the returned number,
 * then either registers the free number in the background or opens WebViewActivity for the premium
 * flow.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

/**
 * Welcome screen shown after a number has been selected; confirms the
 * mobile number before registering the free number or continuing to the
 * premium purchase.
 */
public class NumberSelectWelcomeActivity extends Activity implements
        View.OnClickListener {
    private static final String TAG = "NumberSelectWelcomeActivity";

    /**
     * Request code that onActivityResult matches to the result of the mobile-number confirmation.
     */
    public static final int ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER = 0;

    /**
     * Feature lines from a string array resource, each shown as one table row in the premium
     * layout.
     */
    private String[] featureSet = null;
    /**
     * Stays true when the intent has no "num_select_mode" extra, so the free layout is the
     * default.
     */
    private boolean isFree = true;
    private String bcmNumber = "";
    private String bcmId = "";
    private TextView numberText = null;
    private TableLayout fAnchor = null;
    private TableRow fMore = null;
    private Button next = null;
    private TextView terms = null;
    private String termsTitle = "";
    private String termsUrl = "";
    /**
     * Holds the Spanned value assigned last; findViews sets it to the here-link text,
     * getResourceStrings replaces it with the terms text when a terms URL is stored, and
     * populateViews shows it in the terms view.
     */
    private Spanned encodedString = null;
    private static final int viewlimit = 4;
    private LayoutInflater inflate;

    private UpgradeIntroActivity.PlanInfo plan;

    private String m_sDaysTrial = "";
    private String m_sPrice = "";

    private String m_sMinutesTrial = "";
    private TextView trialDaysView = null;
    private String myNumber = "";
    private TextView mobileconfirm = null;
    private CheckBox termscb = null;
    private TextView herelink = null;
    /**
     * Plan id from the intent, passed on unchanged to WebViewActivity in the premium path.
     */
    private String id = "";

    /**
     * Called when Activity is first created.
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (MyLog.DEBUG) {

            MyLog.d(TAG, "onCreate");
        }

        super.onCreate(savedInstanceState);

        Intent itt = getIntent();
        isFree = itt.getBooleanExtra("num_select_mode", true);
        bcmNumber = itt.getStringExtra("num_select_number");
        bcmId = itt.getStringExtra("num_select_id");

        //set up
        Resources res = getResources();
        if (res != null) {
            featureSet = res
                            .getStringArray(R.array.number_selection_welcome_featureset);
        }
        id = itt.getStringExtra("planid");

        if (isFree) {
            // The two layouts hold different views, which is why the later steps null-check what
            // they look up.
            setContentView(R.layout.number_selection_welcome_free);
        } else {
            setContentView(R.layout.number_selection_welcome_premium);
        }

        inflate = getLayoutInflater();
        // Order matters: findViews sets trialDaysView and terms, which getResourceStrings and
        // populateViews then fill.
        findViews();
        getResourceStrings();
        populateViews();
        configureClose();
    }

    private void findViews() {
        View back = findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        numberText = (TextView) findViewById(R.id.bcmNumber);
        terms = (TextView) findViewById(R.id.terms_link);
        if (terms != null) {
            terms.setOnClickListener(this);
        }

        if (numberText != null) {
            // The "##" placeholder in the layout text is replaced with the formatted selected
            // number.
            String ntext = (String) numberText.getText();
            ntext = ntext.replace("##",
                    MyUtils.formatPhoneNumber2(bcmNumber, true));
            numberText.setText(ntext);
        }

        next = (Button) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // The feature table and the "much more" row are looked up only for the premium layout.
        if (!isFree) {
            fAnchor = (TableLayout) findViewById(R.id.features_anchor);
            fMore = (TableRow) findViewById(R.id.much_more_anchor);
            if (fMore != null) {
                fMore.setOnClickListener(this);
            }
        }

        trialDaysView = (TextView) findViewById(R.id.trialstr);
        mobileconfirm = (TextView) findViewById(R.id.mobile);
        myNumber = BCAUtils.getMyNumber(this);
        if (mobileconfirm != null) {
            herelink = (TextView) findViewById(R.id.here_link);
            Spanned here = Html.fromHtml(getString(R.string.number_selection_welcome_free_here_link));
            encodedString = here;
            // The HTML is rendered into styled text and appended after the view's existing text.
            herelink.append(here);

            String settext = mobileconfirm.getText().toString();
            if (settext != null) {

                // The "##" placeholder in the confirmation text becomes the user's own formatted
                // number.
                settext = settext.replace("##", MyUtils.formatPhoneNumber2(myNumber, true));
            }
            else {
                settext = "";
            }
            if(herelink != null) {
                herelink.setOnClickListener(this);
            }

            mobileconfirm.setText(settext);

        }

    }

    private void getResourceStrings() {
        termsTitle = getString(R.string.number_selection_welcome_free_terms_title);
        termsUrl = BCAPreference.getAppTermsUrl(this);
        // The terms text is used only when a terms URL is stored.
        if (!MyUtils.isEmpty(termsUrl)) {
            encodedString = Html.fromHtml(getString(R.string.number_selection_welcome_free_terms));
        }

        m_sDaysTrial = BCAPreference.getAppTrialDays(this);
        m_sMinutesTrial = BCAPreference.getAppTrialMinutes(this);
        m_sPrice = BCAPreference.getAppPrice(this);

        try {
            Gson gson = new Gson();
            // Plan details are parsed from JSON held in preferences.
            ArrayList<UpgradeIntroActivity.PlanInfo> p = gson.fromJson(BCAPreference.getPlanInfo(this), new TypeToken<ArrayList<UpgradeIntroActivity.PlanInfo>>() {} .getType());

            // The value -1 marks "no price yet", so the first plan always sets it; for example,
            // prices 9.99 and 4.99 leave 4.99, and m_sPrice becomes "4.99".
            double lowprice = -1;
            if (p != null) {
                for (UpgradeIntroActivity.PlanInfo pl : p) {
                    if (pl.price < lowprice || lowprice == -1) {
                        lowprice = pl.price;
                    }
                }
            }

            if (lowprice != -1) {
                m_sPrice = "" + lowprice;
            }
        }
        catch (Exception e) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "Low price too low to mention! exceptioon: " + MyUtils.getStackTrace(e, true));
            }
        }

        if (trialDaysView != null) {
            String sTrialText = trialDaysView.getText().toString();
            // The null values are replaced with empty strings because String.replace throws on a
            // null replacement.
            if (MyUtils.notEmpty(sTrialText)) {
                if (m_sDaysTrial == null)
                    m_sDaysTrial = "";
                if (m_sMinutesTrial == null)
                    m_sMinutesTrial = "";
                if (m_sPrice == null)
                    m_sPrice = "";

                // Each #days#, #minutes# and #price# token in the layout text is replaced with the
                // stored value.
                sTrialText = sTrialText.replace("#days#", m_sDaysTrial);
                sTrialText = sTrialText.replace("#minutes#", m_sMinutesTrial);
                sTrialText = sTrialText.replace("#price#", m_sPrice);
                trialDaysView.setText(sTrialText);
            }
        }
    }

    private void populateViews() {

        if (fMore != null) {
            // The "much more" row starts hidden and is shown only when the table is capped below.
            fMore.setVisibility(View.GONE);
        }

        if (featureSet != null && featureSet.length > 0) {

            if (fAnchor != null) {
                for (int i = 0; i < featureSet.length; i++) {
                    TableRow trow = new TableRow(this);
                    View fcapsule = inflate.inflate(
                            R.layout.feature_plug, null);

                    if (fcapsule != null) {
                        TextView tview = (TextView)fcapsule.findViewById(R.id.text);
                        if (tview != null) {
                            tview.setText(featureSet[i]);
                        }

                        // A width of 0 with weight 1 makes each feature cell fill its row.
                        TableRow.LayoutParams fp = new TableRow.LayoutParams(
                                0,
                                TableRow.LayoutParams.WRAP_CONTENT,
                                1f);

                        fcapsule.setLayoutParams(fp);
                        trow.addView(fcapsule);

                    }

                    fAnchor.addView(trow);
                }

                int height         = fAnchor.getHeight();
                Display display    = getWindowManager().getDefaultDisplay();
                //noinspection deprecation
                int dheight        = display.getHeight();
                // The table is capped at half the display height; with a 1920-pixel display the
                // limit is 960, and the "much more" row is then revealed.
                if (height > dheight/2) {
                    ViewGroup.LayoutParams params = fAnchor.getLayoutParams();
                    params.height = dheight/2;
                    fAnchor.setLayoutParams(params);

                    if (fMore != null) {
                        fMore.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
        if (terms != null && encodedString != null) {
            terms.setText(encodedString);
        }
    }

    private void configureClose() {
        // Records this activity under the "upgWalkThroughHistStack" key, which the here-link
        // handler later passes to BCAUtils.finishActivity.
        BCAUtils.addToHistory("upgWalkThroughHistStack", this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.here_link:
                Intent intent = new Intent().setClass(this,
                        NumberVerificationRequestActivity.class);
                intent.putExtra("isnumberverifywalled", true);
                startActivity(intent);
                // Finishes the activities recorded under this key, including this one.
                BCAUtils.finishActivity("upgWalkThroughHistStack");
                break;

            case R.id.next: {

                // The number is read again at click time instead of reusing myNumber from
                // findViews.
                String mobileNumber = BCAUtils.getMyNumber(this);
                if (MyUtils.isValidPhoneNumber(mobileNumber)) {

                    if (MyLog.DEBUG) {
                        MyLog.d(TAG, "Next button is pressed: phone number is valid, let's verify...");
                    }

                    Bundle bundle = new Bundle();
                    Intent intent1 = new Intent(this, AccountWallActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    bundle.putBoolean("confirmmobilenumber", true);
                    intent1.putExtras(bundle);
                    startActivityForResult(intent1, ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER);
                    // Each branch ends with its own break, so neither falls through into the
                    // terms_link case.
                    break;
                } else {
                    if (MyLog.DEBUG) {
                        MyLog.d(TAG, "register: phone number is NOT valid, show number verification block");
                    }

                    showNumberVerificationBlock(mobileNumber);
                    break;
                }
            }
            case R.id.terms_link:
                // The terms page is loaded with the URL and title read in getResourceStrings.
                new LoadWebViewTask(this, termsUrl, termsTitle).execute();

                break;

            default:
                break;
        }
    }

    private void showNumberVerificationBlock(String mobileNumber) {
        Intent intent = new Intent().setClass(this,
                NumberVerificationRequestActivity.class);
        intent.putExtra("isnumberverifywalled", true);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MyLog.d(TAG, "OnActivityResult:requestcode=" + requestCode + " resultcode=" + resultCode);
        // Any result code is accepted, as long as data is present and the request code matches.
        if (data != null && requestCode == ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER) {
            String sMobileNumber = data.getStringExtra("mobilenumber");
            MyLog.d(TAG, "onActivityResult: ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER: " + sMobileNumber);
            // The confirmed number is stored before either path continues.
            BCAPreference.setAlternateMobileNumber(this, sMobileNumber);

            if (isFree) {
                BcmSyncUtils sy = new BcmSyncUtils();
                // Free path: the selected number is registered through a background task.
                BcmSyncUtils.RegisterTask rtask =  sy.new RegisterTask(this, bcmNumber);
                rtask.execute((Void[]) null);
            } else {
                Intent numberIntent = new Intent().setClass(this,
                        WebViewActivity.class);
                // Premium path: "num_select_number" carries the number's id, and
                // "num_select_extra_num" carries the number itself.
                numberIntent.putExtra("num_select_mode", false);
                numberIntent.putExtra("num_select_number", bcmId);
                numberIntent.putExtra("num_select_extra_num", bcmNumber);
                numberIntent.putExtra("planid", id);

                startActivity(numberIntent);
            }
        } else {
                // Reached when data is null or the request code differs; the case is only logged.
                MyLog.d(TAG, "Confirm mobile number operation can not be done. \n requestCode:"
                                + requestCode + ", iResultCode:" + resultCode + ", data:" + data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        BcmApp bcmapp = (BcmApp) getApplication();
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalyticsUtils.activityStop(this);
    }
}
