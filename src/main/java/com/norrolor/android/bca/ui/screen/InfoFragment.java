/*
 * Shows the account-info screen inside a host activity: it inflates info_view, fills it from
 * stored preferences and gives each row its own anonymous click listener. onCreateView stores the
 * inflated root in v before findViews and init run, because both read views through that field.
 * Rows open email, phone, FAQ, video, verification and privacy screens, with a network check
 * before the FAQ and video screens and a permission and number check before dialing. Tapping the
 * version text past set counts shows build details and then queues background tasks that report
 * and clean media storage. onResume sets the host's action bar title, which needs an
 * AppCompatActivity host.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.android.bca.util.MediaManager;
import com.norrolor.android.bca.util.PermissionUtils;
import com.norrolor.api.ApiConfig;
import com.norrolor.net.NetworkUtils;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.LinkedHashMap;

/**
 * Shows account numbers, app version, support and help entries.
 */
public class InfoFragment extends Fragment
{

    private static final String TAG = "InfoFragment";

    private TextView m_tvBCANumber = null;

    private TextView m_tvBCAPin = null;

    private TextView m_mobileNumber = null;

    private TextView m_tvVersion = null;

    private TextView m_tvCustomerSupportNumber = null;

    private View privacyPolicy;

    private View configInfo;

    /**
     * Root view set in onCreateView; findViews and showApplicationConfigurations reach views and
     * context through it, so they must run after inflation.
     */
    private View v;

    private View m_vSendComment = null;

    private View m_vDialCustomerService = null;

    private View m_vHelp = null;

    private View m_vVideos = null;

    private ImageView m_ivSettings = null;

    private View email_friends = null;

    private View verify_mobile = null;

    /**
     * Counts taps on the version text for this fragment instance and is never reset, so its
     * thresholds stay passed once reached.
     */
    private int m_iVersionClickCount = 0;

    private static final LinkedHashMap<String, String> map = new LinkedHashMap<>();

    static
    {
        map.put("", "Info");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        this.v = inflater.inflate(R.layout.info_view, container, false);
        setHasOptionsMenu(true); // Otherwise fragment.onCreateOptionsMenu won't work!
        // findViews must come before init because init writes into the fields findViews sets; in
        // the other order every field would still be null and nothing would be filled.
        findViews();
        init();
        return v;
    }

    /**
     * Options menu not used in this fragment
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clears the whole menu passed in, including items the host added, so no options show
        // while this fragment is displayed.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void init()
    {
        // add BCA number once we have it
        String sAanum = BCAPreference.getAANUM(getActivity());
        String sPIN = BCAPreference.getPIN(getActivity());
        String myNumber = BCAPreference.getNumber(getActivity());

        if (MyUtils.isValidPhoneNumber(myNumber) && (m_mobileNumber != null))
        {
            m_mobileNumber.setText(MyUtils.formatPhoneNumber2(myNumber, true));
        }

        // The PIN is shown only alongside a non-empty account number, so a stored PIN without a
        // number is not displayed.
        if (!MyUtils.isEmpty(sAanum))
        {
            if (m_tvBCANumber != null)
                m_tvBCANumber.setText(MyUtils.formatPhoneNumber2(sAanum, true));
            if (m_tvBCAPin != null)
                m_tvBCAPin.setText(sPIN);
        }

        if (m_tvVersion != null)
        {
            String sVersionName = AndroidUtils.getAppVersionName(this.getActivity());
            // An empty version name leaves the layout's default text instead of writing a blank
            // label.
            if (!MyUtils.isEmpty(sVersionName))
                m_tvVersion.setText(sVersionName);
        }

        if (m_tvCustomerSupportNumber != null)
        {
            String sCustomerSupportNumber = BCAPreference
                    .getCustomerSupportNumber(getActivity());

            // A null or empty stored support number hides the label with GONE, which also frees
            // its space in the layout; otherwise the label shows the number formatted.
            if ((sCustomerSupportNumber == null) || MyUtils.isEmpty(sCustomerSupportNumber))
                m_tvCustomerSupportNumber.setVisibility(View.GONE);
            else
                m_tvCustomerSupportNumber.setText(MyUtils.formatPhoneNumber2(
                        sCustomerSupportNumber, true));
        }

    }

    /**
     * Reads the media usage report on a background thread and toasts it on the main thread. Both
     * callbacks use the application context captured when the task is created.
     */
    public void getUsage()
    {
        // getActivity() is dereferenced here, so the fragment must be attached when this is
        // called; only the application context goes into the task, so the activity is not held by
        // the background work.
        final Context appContext = getActivity().getApplicationContext();

        AsyncTask<Void, Void, String> task1 = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected void onPostExecute(String sToastInfo)
            {
                Toast.makeText(appContext, sToastInfo, Toast.LENGTH_LONG).show();
            }

            @Override
            protected String doInBackground(Void... params)
            {
                String sToastInfo = MediaManager.MediaUsageReport.getUsage(appContext);
                return sToastInfo;
            }

        };

        task1.execute();

    }

    /**
     * Cleans media on a background thread and toasts the usage report read after cleanup, so the
     * toast shows the state after cleaning. Like getUsage, it needs the fragment to be attached
     * when called.
     */
    public void runCleanup()
    {
        final Context appContext = getActivity().getApplicationContext();
        AsyncTask<Void, Void, String> task1 = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected void onPostExecute(String sToastInfo)
            {
                Toast.makeText(appContext, sToastInfo, Toast.LENGTH_LONG).show();

            }

            @Override
            protected String doInBackground(Void... params)
            {
                MediaManager.runCleanup(appContext);
                String sToastInfo = MediaManager.MediaUsageReport.getUsage(appContext);
                return sToastInfo;

            }

        };

        task1.execute();

    }

    /**
     * Only the first block is guarded, so an exception there is logged and the lookups below still
     * run; each later row gets its listener only if its view was found, except the privacy row.
     */
    private void findViews()
    {

        try
        {
            m_tvBCANumber = (TextView) v.findViewById(R.id.bcanum);
            m_tvBCAPin = (TextView) v.findViewById(R.id.bcapin);
            m_tvVersion = (TextView) v.findViewById(R.id.appversion);

            if (m_tvVersion != null)
            {
                // Made clickable and enabled explicitly so the plain label accepts taps.
                m_tvVersion.setClickable(true);
                m_tvVersion.setEnabled(true);
                m_tvVersion.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        m_iVersionClickCount++;

                        // Example: on the sixth tap the count is 6, so the label becomes the build
                        // code with the tap count in brackets, the version name, the REST server,
                        // and the first-install and last-update times formatted by getISO8601Date.
                        // Each later tap rebuilds it, so the bracketed count climbs.
                        if (m_iVersionClickCount > 5)
                        {
                            String sVersionCode = "Build: "
                                    + AndroidUtils.getAppVersionCode(getActivity())
                                    + "       ["
                                    + m_iVersionClickCount
                                    + "]";
                            String sVersionName = "\nVersion: "
                                    + AndroidUtils.getAppVersionName(getActivity());

                            String sFirstInstallDate = "\nInstall on: "
                                    + MyUtils.getISO8601Date(
                                    AndroidUtils.getAppFirstInstallTime(getActivity()), false);
                            String sLastUpdateDate = "\nUpdated on: "
                                    + MyUtils.getISO8601Date(
                                    AndroidUtils.getAppLastUpdateTime(getActivity()), false);

                            String sRestServer = ("\nServer: " + MyUtils.STR(ApiConfig
                                    .getRestServer()));

                            String sVersionText = sVersionCode + " " + sVersionName + " "
                                    + sRestServer + " " + sFirstInstallDate + " "
                                    + sLastUpdateDate;

                            m_tvVersion.setText(sVersionText);
                        }

                        // From the 21st tap on, both this block and the one above run on every
                        // tap.
                        if (m_iVersionClickCount > 20)
                        {
                            // AsyncTask.execute queues tasks on one serial executor on API 11 and
                            // later, so these run in call order: a usage report, cleanup with its
                            // own report, then another report, giving three toasts per tap.
                            getUsage();
                            runCleanup();
                            getUsage();
                        }

                    }

                });

            }

            m_tvCustomerSupportNumber = (TextView) v.findViewById(R.id.customer_support_txt_desc);

        }
        catch (Exception e)
        {
            MyLog.e(TAG, "findViews(): Unable to find View:" + e.toString());
        }

        m_vSendComment = v.findViewById(R.id.send_comment_layout);
        if (m_vSendComment != null)
            m_vSendComment.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The cleaned stored number is appended to the subject taken from resources.
                    String sPhoneNum = MyUtils.cleanPhoneNumber(BCAPreference.getNumber(getActivity()));

                    // Create the email...
                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto",
                                    getString(R.string.info_send_comment_email_address), null));

                    // ACTION_SENDTO with a mailto URI limits handlers to email apps, and the
                    // address comes from a string resource.
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            getString(R.string.info_send_comment_email_subject) + sPhoneNum);
                    intent.putExtra(Intent.EXTRA_TEXT, "");

                    // Shows the chooser that lets you select the email app.
                    startActivity(Intent.createChooser(intent, "Send e-mail"));
                }
            });

        m_vDialCustomerService = v.findViewById(R.id.customer_service_layout);
        if (m_vDialCustomerService != null)
            m_vDialCustomerService.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Call the customer service number only if the permissions are granted
                    PermissionUtils permissionUtils = new PermissionUtils((getActivity()));
                    // The permission check comes first; if it fails the user gets a toast and no
                    // number is read or dialed.
                    boolean isPermissionAllowed = permissionUtils
                            .isContactAndPhonePermissionsAllowed();
                    if (isPermissionAllowed)
                    {
                        // The emptiness check and the phone-number check run on the cleaned stored
                        // number, which is URI-encoded only for the dial URI. If either check fails,
                        // a generic dialog is shown and nothing is dialed.
                        String sSupportNumber = MyUtils.cleanPhoneNumber(BCAPreference.getCustomerSupportNumber(
                                getActivity()));
                        String sEncodedUri = Uri.encode(sSupportNumber);
                        //If number is empty or it's not valid phone number, display a dialog
                        if (MyUtils.notEmpty(sSupportNumber) && MyUtils.isValidPhoneNumber(
                                sSupportNumber))
                        {
                            // ACTION_CALL dials at once rather than opening the dialer.
                            Intent callIntent = new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:" + sEncodedUri));
                            startActivity(callIntent);
                        }
                        else
                        {
                            AndroidUtils.showGenericDialog(getActivity(),
                                    getString(R.string.invalid_customer_support_number_title),
                                    getString(R.string.invalid_customer_support_number_message), false);
                        }

                    }
                    else
                    {
                        Toast.makeText(getActivity(),
                                getString(R.string.contacts_and_phone_permissions_warning_text),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

        m_vHelp = v.findViewById(R.id.help_layout);
        if (m_vHelp != null)
            m_vHelp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // When offline the error dialog is shown instead of opening FAQsActivity.
                    if (!NetworkUtils.isOnline(getActivity()))
                    {
                        showNoNetworkErrorDialog("WebViewFaq");
                    }
                    else
                    {

                        Intent faqIntent = new Intent(getActivity(), FAQsActivity.class);
                        startActivity(faqIntent);

                    }

                }

            });

        m_vVideos = v.findViewById(R.id.videos_layout);
        if (m_vVideos != null)
            m_vVideos.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!NetworkUtils.isOnline(getActivity()))
                    {
                        showNoNetworkErrorDialog("WebViewVideos");
                    }
                    else
                    {
                        Intent itt = new Intent(getActivity(), HelpVideoActivity.class);
                        startActivity(itt);
                    }

                }

            });

        email_friends = v.findViewById(R.id.email_layout);
        if (email_friends != null)
            email_friends.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sendEmailToFriends();
                }
            });

        m_mobileNumber = (TextView) v.findViewById(R.id.mobilenum);

        verify_mobile = v.findViewById(R.id.mobile_number_layout);
        if (verify_mobile != null)
            verify_mobile.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    verifyMobile();
                }
            });

        configInfo = v.findViewById(R.id.application_configs_layout);
        if (configInfo != null)
        {
            // Made visible in code whatever visibility the layout gives it.
            configInfo.setVisibility(View.VISIBLE);
            configInfo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showApplicationConfigurations();
                }
            });
        }

        privacyPolicy = v.findViewById(R.id.privacy_policy_layout);
        // Used without a null check, so the layout must contain privacy_policy_layout or findViews
        // throws here.
        privacyPolicy.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                // If a PrivacyPolicyActivity is already in the task, the activities above it are
                // removed instead of a second copy being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }

        });

    }

    /**
     * Builds fixed text from literals, not from ApiConfig, and shows it in a plain AlertDialog
     * built with the root view's context.
     */
    private void showApplicationConfigurations()
    {
        String configsText = "";

        configsText = configsText + "Web Server: www.bca.example";
        configsText = configsText + "\nWeb Port: 443";
        configsText = configsText + "\nWeb uses ssl: true";

        configsText = configsText + "\nRest Server: api.bca.example";
        configsText = configsText + "\nRest Port: 443";
        configsText = configsText + "\nRest uses ssl: true";

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(v.getContext());
        builder.setMessage(configsText).setTitle("Application Configurations");
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Starts number verification with isnumberverifywalled set to false; the host stays on the
     * back stack.
     */
    private void verifyMobile()
    {
        Intent intent = new Intent().setClass(getActivity(), NumberVerificationRequestActivity.class);
        intent.putExtra("isnumberverifywalled", false);
        startActivity(intent);

    }

    /**
     * Returns without starting anything if either resource string is empty. The mailto URI carries
     * no address, so the user picks recipients, and ACTION_SENDTO limits the chooser to email
     * apps. If no app can handle it, the ActivityNotFoundException becomes a short toast.
     */
    private void sendEmailToFriends()
    {

        String subject = getString(R.string.info_suggest_friends_email_title);
        String body = getString(R.string.info_suggest_friends_email_text);

        if (MyUtils.isEmpty(subject) || MyUtils.isEmpty(body))
        {
            return;
        }
        Intent semail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));

        semail.putExtra(Intent.EXTRA_SUBJECT, subject);

        semail.putExtra(Intent.EXTRA_TEXT, body);

        try
        {
            startActivity(Intent.createChooser(semail, "Send e-mail"));
        }
        catch (ActivityNotFoundException ex)
        {
            Toast.makeText(getActivity(), "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds the dialog through BCAUtils with the given label and sets an OK positive button that
     * cancels it. The button is set before show() so it exists when the dialog is first built.
     */
    private void showNoNetworkErrorDialog(String sActionLabel)
    {
        MyLog.e(TAG, "showNoNetworkDialog():no network");
        final AlertDialog alertDialog = BCAUtils.getErrorDialog(getActivity(),
                1, sActionLabel);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                alertDialog.cancel();
            }
        });

        alertDialog.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Sets the title on each resume so it is restored whenever this fragment returns to the
     * foreground; the cast needs an AppCompatActivity host with a support action bar.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.info_fragment_title);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The application object is cast to BcmApp to get its tracker, so BcmApp must be the app's
        // Application class.
        BcmApp bcmapp = (BcmApp) getActivity().getApplication();
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MyLog.e(TAG, "DESTROY");
    }

}
