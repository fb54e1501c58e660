/*
 * Shows an account-info screen: it fills the layout from stored preferences and sends taps on its
 * rows to other screens or to system intents. onCreate inflates the layout, findViews looks up the
 * views and registers this activity as their click listener, and then the stored values are
 * written into whichever views were found. onClick chooses its action by the tapped view's id, so
 * a row only reacts if findViews gave it this listener. Back and the settings icon both go to
 * TabLayoutActivity and finish this screen, and onStart reports a screen view under the class's
 * simple name.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.ui.component.OptionsMenu;
import com.norrolor.api.ApiConfig;
import com.norrolor.net.NetworkUtils;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * The activity is its own click listener, so one onClick serves every row registered in findViews,
 * keyed on view ids from the info_view layout.
 */
public class InfoActivity extends Activity implements View.OnClickListener
{

    private static final String TAG = "InfoAct";

    private static final Boolean bHideVideos = true;

    TextView m_tvBCANumber = null;

    TextView m_tvBCAPin = null;

    TextView m_mobileNumber = null;

    RelativeLayout m_rlVideosBorder = null;

    RelativeLayout m_rlVideos = null;

    RelativeLayout m_rlCustSrv = null;

    TextView m_tvVersion = null;

    View m_vVersionLayout = null;

    /**
     * Counts taps on the version row for the life of this instance and is never reset, so once it
     * passes 5 every later tap rewrites the detailed version text.
     */
    int m_iVerClickCnt = 0;

    View m_vSendComment = null;

    View m_vDialCustomerService = null;

    View m_vHelp = null;

    View m_vVideos = null;

    ImageView m_ivSettings = null;

    View email_friends = null;

    View verify_mobile = null;

    /**
     * Created in onCreate before any menu callback can run, since both menu callbacks delegate to
     * it.
     */
    private OptionsMenu m_optionsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_view);

        m_optionsMenu = new OptionsMenu(this);

        // setContentView must come first because findViewById only searches the inflated layout;
        // otherwise every lookup returns null and the null checks below leave the screen empty.
        findViews();

        // add BCA number once we have it
        String sAanum = BCAPreference.getAANUM(this);
        String sPIN = BCAPreference.getPIN(this);
        String myNumber = BCAPreference.getNumber(this);

        // The mobile number is shown only if it passes the phone-number check, so an invalid
        // stored value leaves the layout's default text.
        if (MyUtils.isValidPhoneNumber(myNumber) && (m_mobileNumber != null))
        {
            m_mobileNumber.setText(MyUtils.formatPhoneNumber2(myNumber, true));
        }

        // The PIN is written only when an account number exists, so a stored PIN without a number
        // is not displayed.
        if (!MyUtils.isEmpty(sAanum))
        {
            if (m_tvBCANumber != null)
                m_tvBCANumber.setText(MyUtils.formatPhoneNumber2(sAanum, true));
            if (m_tvBCAPin != null)
                m_tvBCAPin.setText(sPIN);
        }

        if (m_tvVersion != null)
        {
            m_tvVersion.setText(MyUtils.STR(AndroidUtils.getAppVersionName(this)));
        }

    }

    /**
     * The first two lookup blocks catch exceptions, such as a failed cast, so the remaining
     * lookups still run; the first logs the error and the second ignores it. A view missing from
     * the layout comes back null and is skipped by the null checks.
     */
    private void findViews()
    {
        try
        {
            m_tvBCANumber = (TextView) findViewById(R.id.bcanum);
            m_tvBCAPin = (TextView) findViewById(R.id.bcapin);
            m_tvVersion = (TextView) findViewById(R.id.appversion);

            m_rlCustSrv = (RelativeLayout) findViewById(R.id.customer_service_layout);
            m_rlVideos = (RelativeLayout) findViewById(R.id.videos_layout);
            m_rlVideosBorder = (RelativeLayout) findViewById(R.id.border_videos);

        }
        catch (Exception e)
        {
            if (MyLog.ERROR) MyLog.e(TAG, "findViews(): Unable to find View:" + e.toString());
        }

        try
        {
            m_vVersionLayout = findViewById(R.id.version_layout);
            if (m_vVersionLayout != null)
                m_vVersionLayout.setOnClickListener(this);

        }
        catch (Exception e)
        {

        }

        m_vSendComment = findViewById(R.id.send_comment_layout);
        if (m_vSendComment != null)
            m_vSendComment.setOnClickListener(this);

        // Same id as m_rlCustSrv above, and this is the reference that gets the click listener.
        m_vDialCustomerService = findViewById(R.id.customer_service_layout);
        if (m_vDialCustomerService != null)
            m_vDialCustomerService.setOnClickListener(this);

        m_ivSettings = (ImageView) findViewById(R.id.act_bar_settings);
        if (m_ivSettings != null)
            m_ivSettings.setOnClickListener(this);

        m_vHelp = findViewById(R.id.help_layout);
        if (m_vHelp != null)
            m_vHelp.setOnClickListener(this);

        // videos_layout is also looked up above for m_rlVideos, and this reference receives the
        // click listener.
        m_vVideos = findViewById(R.id.videos_layout);
        if (m_vVideos != null)
            m_vVideos.setOnClickListener(this);

        email_friends = findViewById(R.id.email_layout);
        if (email_friends != null)
            email_friends.setOnClickListener(this);

        m_mobileNumber = (TextView) findViewById(R.id.mobilenum);

        verify_mobile = findViewById(R.id.mobile_number_layout);
        if (verify_mobile != null)
            verify_mobile.setOnClickListener(this);

    }

    /**
     * An id with no case falls through to the empty default and the tap does nothing.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.version_layout:
                m_iVerClickCnt++;

                // Example: the sixth tap makes the count 6, which is greater than 5, so the label
                // changes from the plain version name to name, build code and REST server; the
                // first five taps only increment.
                if (m_iVerClickCnt > 5)
                {
                    if (m_tvVersion != null)
                    {
                        String sRestServer = MyUtils.STR(ApiConfig.getRestServer());
                        String sVersionName = MyUtils.STR(AndroidUtils.getAppVersionName(this));
                        int iVersionCode = AndroidUtils.getAppVersionCode(this);

                        m_tvVersion.setText(sVersionName + " " + "BLD:" + iVersionCode + " "
                                + "Server:" + sRestServer);
                    }
                }
                break;

            case R.id.act_bar_settings:
                Intent intentSett = new Intent().setClass(this, TabLayoutActivity.class);
                startActivity(intentSett);
                // Finishing after starting the tabs screen removes this activity from the back
                // stack, so Back from there does not return here.
                finish();
                break;

            case R.id.customer_service_layout:
                String sEncodedUri = Uri.encode("1-800-555-0100");
                // The number is URI-encoded for the tel: URI; ACTION_CALL dials at once instead of
                // opening the dialer, and Android requires the CALL_PHONE permission for it.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sEncodedUri));
                startActivity(callIntent);
                break;

            case R.id.send_comment_layout:
                String sPhoneNum = BCAPreference.getNumber(this);
                // The subject ends with the stored number after cleanPhoneNumber, and the body is
                // left empty.
                String sSubject = "BCM: Feedback from " + MyUtils.cleanPhoneNumber(sPhoneNum);
                String sText = "";
                String sTo = "support@bca.example";
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                    sTo
                });
                intent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
                intent.putExtra(Intent.EXTRA_TEXT, sText);
                // Wrapped in a chooser so the user picks the sending app each time.
                startActivity(Intent.createChooser(intent, ""));

                break;

            case R.id.videos_layout:

                // Videos open only when the device is online; otherwise the error dialog is shown
                // and nothing is started.
                if (!NetworkUtils.isOnline(this))
                {
                    showNoNetworkErrorDialog("WebViewVideos");
                }
                else
                {
                    Intent itt = new Intent(this, HelpVideoActivity.class);
                    startActivity(itt);
                }

                break;

            case R.id.mobile_number_layout:
                verifyMobile();
                break;

            case R.id.email_layout:
                sendEmailToFriends();
                break;

            case R.id.help_layout:
                String sUrl = "http://www.bca.example/BusinessCall/android/FAQ.html?device=android";
                String sUrlTitle = "FAQ";
                // When offline the error dialog replaces the FAQ page. When online, the page is
                // loaded by LoadWebViewTask with its URL and title, and any exception thrown while
                // creating or starting the task is only logged.
                if (!NetworkUtils.isOnline(this))
                {
                    showNoNetworkErrorDialog("WebViewFaq");
                }
                else
                {
                    try
                    {

                        new LoadWebViewTask(this, sUrl, sUrlTitle).execute();

                    }
                    catch (Exception e)
                    {
                        if (MyLog.ERROR)
                            MyLog.e(TAG, "Exception dufing load webview: " + e.toString());
                    }
                }
                break;

            default:

        }
    }

    /**
     * Starts number verification with isnumberverifywalled set to false and does not finish, so
     * this screen stays on the back stack.
     */
    private void verifyMobile()
    {
        Intent intent = new Intent().setClass(this, NumberVerificationRequestActivity.class);
        intent.putExtra("isnumberverifywalled", false);
        startActivity(intent);

    }

    /**
     * Builds a share email from string resources and returns without starting anything if either
     * one is empty. The message/rfc822 type aims the chooser at email apps, and if no app can
     * handle it the ActivityNotFoundException becomes a short toast.
     */
    private void sendEmailToFriends()
    {

        String subject = getString(R.string.email_subject);
        String body = getString(R.string.email_text);

        if (MyUtils.isEmpty(subject) || MyUtils.isEmpty(body))
        {
            return;
        }
        Intent semail = new Intent(Intent.ACTION_SEND);

        semail.setType("message/rfc822");

        semail.putExtra(Intent.EXTRA_SUBJECT, subject);

        semail.putExtra(Intent.EXTRA_TEXT, body);

        try
        {
            startActivity(Intent.createChooser(semail, "Send mail..."));
        }
        catch (ActivityNotFoundException ex)
        {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Logs the missing network, then shows the ErrorDialog from getInstance through the activity's
     * fragment manager.
     */
    private void showNoNetworkErrorDialog(String sActionLabel)
    {
        MyLog.e(TAG, "showNoNetworkDialog():no network");
        ErrorDialog errorDialog = ErrorDialog.getInstance(this, 1, null,
                null);
        errorDialog.show(getFragmentManager(), "InfoAct");
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing TabLayoutActivity in the
     * task, and this screen then finishes.
     */
    @Override
    public void onBackPressed()
    {
        Intent i = new Intent(this, TabLayoutActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Passes the "info" key so OptionsMenu knows which screen's menu it is building.
        return m_optionsMenu.onCreateOptionsMenu(menu, "info");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return m_optionsMenu.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        BcmApp bcmapp = (BcmApp) this.getApplication();
        // Runs on every start, including returns from screens opened here, so each visit sends a
        // screen view.
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

}
