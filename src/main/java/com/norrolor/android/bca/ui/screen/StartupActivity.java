/*
 * Runs the app's startup screen: it checks contact and phone permissions, prepares push, the app's
 * contact and background sync, then posts one delayed timer message that leads on to
 * privacy-policy confirmation or registration. The handler, onActivityResult and RegisterTask
 * carry the flow between screens. A registered user with a stored PIN goes straight to the next
 * activity through ActivitySwitchController. Anyone else is either sent to number verification or
 * has an offers task started. The next activity's result comes back with the set-CID request code
 * and runs RegisterTask, which registers off the main thread and then rebuilds the app's contact.
 * m_bDelayedMessageSent makes sure the timer message is posted at most once per activity instance,
 * and several diagnostic helpers log contacts, the network and a sample caller-id toast.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.CallerIdNotificationService;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.ActivitySwitchController;
import com.norrolor.android.bca.ui.component.CustomToast;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.ui.screen.util.PrivacyPolicyConfirmationActivity;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.android.bca.util.PermissionUtils;
import com.norrolor.api.ApiConfig;
import com.norrolor.misc.SyncConstants.SyncElement;
import com.norrolor.misc.SyncConstants.SyncOperation;
import com.norrolor.net.NetworkUtils;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.ContactManager;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.HashSet;

public class StartupActivity extends Activity {

    /**
     * Value stored under the "type" key of the timer message's Bundle; the handler acts only on
     * this value.
     */
    public final static int MESSAGE_TIMER = 1;
    /**
     * Request code for the next activity; its result makes onActivityResult start RegisterTask.
     */
    public final static int ACTIVITY_RESULT_SET_CID = 1;
    /**
     * Request code whose result carries a "mobilenumber" extra that is saved before the offers
     * task runs.
     */
    public final static int ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER = 2;
    /**
     * Request code for the privacy-policy screen; its result either continues to registration or
     * finishes this activity.
     */
    public final static int ACTIVITY_RESULT_AGREE_PRIVACY_POLICY = 3;

    private static final String TAG = "StartupAct";

    /**
     * Registered number read from preferences in initActivity and compared with the device's
     * current number.
     */
    private String m_sRegNum = null;
    /**
     * Stays -1 until RegisterTask receives a non-negative registration result, which then replaces
     * it.
     */
    int m_nRegResult = -1;

    /**
     * Built in onCreate before the permission check and later used to close the app from the
     * permissions alert.
     */
    private PermissionUtils permissionUtils;

    /**
     * Handles only request code 2018 and ignores any other code. An empty grantResults array
     * leaves allPermissionsAllowed true, so initActivity still runs. A single denied entry is
     * enough to show the alert instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        boolean allPermissionsAllowed = true;

        //Handle permissions result if comes from current Activity.
        if (requestCode == 2018) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsAllowed = false;
                    break;
                }
            }

            if (allPermissionsAllowed) {
                initActivity();
            } else {
                showPermissionsAlert();
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of its two buttons, and both
     * buttons close the app.
     */
    private void showPermissionsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.contacts_and_phone_permissions_warning_text));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.permission_dialog_exit_button_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        permissionUtils.closeApp();
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(getString(R.string.permission_dialog_settings_button_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the system details screen for this app's own package, where the
                        // user can grant the permissions by hand.
                        Intent appSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        appSettings.addCategory(Intent.CATEGORY_DEFAULT);
                        // FLAG_ACTIVITY_NEW_TASK lets the settings screen stay open after closeApp
                        // shuts this app down on the following lines.
                        appSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(appSettings);
                        dialog.cancel();
                        permissionUtils.closeApp();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Continues only when a PIN is stored and the registration flag is set; if either is missing
     * it falls through to register().
     */
    private void handleRegistration() {
        boolean bRegistered = BCAPreference.isRegistered(this);

        String sPIN = BCAPreference.getPIN(this);
        if (!MyUtils.isEmpty(sPIN) && bRegistered) {
            MyLog.d(TAG, "handleMessage: exiting StartupActivity ... starting next activity...");
            String walkthroughString = BCAPreference.getWalkthroughState(StartupActivity.this);

            // DONE is the fallback, so a null or unknown stored walkthrough name leaves the state
            // at DONE.
            WalkThroughActivity.WalkThroughState wstate = WalkThroughActivity.WalkThroughState.DONE;
            try
            {
                // Enum valueOf throws on null or on any name that isn't a constant, and the catch
                // only logs that case.
                wstate = WalkThroughActivity.WalkThroughState.valueOf(walkthroughString);
            }
            catch(Exception e)
            {
                MyLog.i(TAG,"unable to obtain wkthroughstate : "+walkthroughString);
            }

            // Uses ACTIVITY_RESULT_SET_CID as the request code, so this activity's result returns
            // to onActivityResult and runs RegisterTask.
            ActivitySwitchController
                    .startNextActivity(StartupActivity.this,
                            ACTIVITY_RESULT_SET_CID);
        } else {
            MyLog.d(TAG, "need to register!");
            register();
        }
    }

    /**
     * Set by the first fetchAndSend call and never cleared, so any later call only logs.
     */
    private boolean m_bDelayedMessageSent = false;


    /**
     * Created in a field initializer, which runs on the thread that builds the activity, so
     * messages are handled on the main thread. A Bundle without a "type" key yields 0 and falls
     * into the default case.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // process incoming messages here
            Bundle b = msg.getData();

            if (b != null) {
                int nType = b.getInt("type");

                switch (nType) {
                    case MESSAGE_TIMER:
                        boolean isPrivacyPolicyConfirmed = BCAPreference.getPrefPrivacyPolicyAgreement(getApplicationContext());

                        boolean bRegistered = BCAPreference.isRegistered(StartupActivity.this);
                        // Without stored agreement the privacy screen opens for a result. The
                        // registration step then waits for onActivityResult under
                        // ACTIVITY_RESULT_AGREE_PRIVACY_POLICY.
                        if (!isPrivacyPolicyConfirmed) {
                            Intent intent = new Intent(StartupActivity.this, PrivacyPolicyConfirmationActivity.class);
                            startActivityForResult(intent, ACTIVITY_RESULT_AGREE_PRIVACY_POLICY);
                        } else {
                            handleRegistration();
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    };

    /**
     * Posts the timer message with a 1000 ms delay when registered, whatever the network state. An
     * unregistered user goes on only with a network. For example, an unregistered user offline who
     * taps OK on the error dialog gets fetchAndSend(false), which finishes the activity.
     */
    public void fetchAndSend(boolean isNetwork) {
        if (!m_bDelayedMessageSent) {
            m_bDelayedMessageSent = true;
            // The message is built before the branch, so the finish path simply never sends it.
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("type", MESSAGE_TIMER);
            msg.setData(b);

            boolean bRegistered = BCAPreference.isRegistered(StartupActivity.this);
            if (bRegistered)
                mHandler.sendMessageDelayed(msg, 1000);
            else {
                if (isNetwork)
                    mHandler.sendMessageDelayed(msg, 1000);
                else
                    finish();
            }
        } else
            MyLog.i(TAG, "onResume: Already Sent DelayedMessage to transition to next screen");

    }


    /**
     * Diagnostic routine: it rebuilds the app's contact, then logs all contacts, raw contacts,
     * accounts, account settings and the numbers stored under the "Customer" label on that raw
     * contact.
     */
    public void testContacts() {
        MyLog.i(TAG, "Let's logAccounts");

        // The contact is cleaned up and recreated first, so the raw contact id looked up below
        // refers to the new contact.
        BCAUtils.cleanupContacts(this);
        BCAUtils.createContact(this);
        //===== test
        String sNum = "5555550100";
        ContactManager.getRawContactIDByNumber(this, sNum);

        ContactManager.logAllContacts(this);
        ContactManager.logAllRawContacts(this);
        ContactManager.logAccounts(this);

        ContactManager.logAccountSettings(this, "com.norrolor", "user@sample.example");

        long lRawContactID = BCAUtils.getRawContactID(this);
        // Only positive ids are logged, since a non-positive id means no raw contact was found.
        if (lRawContactID > 0)
            ContactManager.logRawContact(this, lRawContactID);

        ContactManager.logAccounts(this);

        lRawContactID = BCAUtils.getRawContactID(this);
        if (lRawContactID > 0)
            ContactManager.logRawContact(this, lRawContactID);

        // The lookup runs even when the id is not positive, and a null set is skipped by the check
        // below.
        HashSet<String> hsNumbers = ContactManager.getNumbers(this, lRawContactID, "Customer");
        int iNumIdx = 0;
        if (hsNumbers != null) {
            for (String sNumber : hsNumbers) {
                iNumIdx++;
                MyLog.w(TAG, "DBG:Startup:getNumbers:Business:" + iNumIdx + ". " + sNumber);
            } // for
        } // if

    }

    /**
     * Shows a caller-id toast filled with fixed sample values; the display mode comes from
     * preferences, with 1 as the default.
     */
    public void showCallerId() {

        String sName = "Jane Sample";
        String sNumber = "555-555-0123";
        String sExtension = "Selected: Job Status";
        String sLocation = null;
        String sNote = "drop off paint samples";
        boolean bFavorite = true;
        int nCIDMode = BCAPreference.getCalleridLocation(this, 1);

        CustomToast ctoast = new CustomToast(this);
        ctoast.init(sName, sNumber, sExtension, sLocation, sNote, bFavorite, nCIDMode);

        ctoast.setDuration(1);
        ctoast.show();

    } // showCallerId


    /**
     * Same logging as testContacts but without rebuilding the contact, and it collects the numbers
     * through getNumbers_local.
     */
    public void testContacts2() {

        //===== test
        ContactManager.logAccounts(this);

        long lRawContactID = BCAUtils.getRawContactID(this);
        if (lRawContactID > 0)
            ContactManager.logRawContact(this, lRawContactID);

        HashSet<String> hsNumbers = getNumbers_local(this, lRawContactID);
        int iNumIdx = 0;
        if (hsNumbers != null) {
            for (String sNumber : hsNumbers) {
                iNumIdx++;
                MyLog.w(TAG, "DBG:Startup:getNumbers:Business:" + iNumIdx + ". " + sNumber);
            } // for
        } // if
    }

    /**
     * Queries the raw contact's entity rows where the type column equals TYPE_CUSTOM. It returns
     * null if the query throws or the cursor is null, and otherwise a set of numbers that may be
     * empty.
     */
    public static HashSet<String> getNumbers_local(Context context, long lRawContactId) {
        HashSet<String> hsNumbers = null;
        Cursor cursor = null;
        MyLog.d(TAG, "getNumbers: rawContactId=" + lRawContactId);

        Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, lRawContactId);
        Uri entityUri = Uri.withAppendedPath(rawContactUri, Entity.CONTENT_DIRECTORY);

        // Phone.TYPE is the shared data2 column, so this selection can also match rows of other
        // data kinds whose data2 equals the custom value. The mimetype check below removes those
        // rows.
        String
                sSelection = Phone.TYPE + "=?";
        String[]
                asSelectionArgs =
                {String.valueOf(Phone.TYPE_CUSTOM)};
        try {
            cursor =
                    context.getContentResolver()
                            .query(
                                    entityUri,
                                    new String[] {
                                            RawContacts.SOURCE_ID,
                                            Entity.DATA_ID,
                                            Entity.MIMETYPE,
                                            Entity.DATA1,
                                            Entity.DATA2,
                                            Entity.DATA3
                                    },
                                    sSelection, asSelectionArgs,
                                    null);
        } catch (Exception e) {
            MyLog.e(TAG, "getNumbers:query failed");
            return null;
        }

        if (cursor == null) {
            MyLog.d(TAG, "getNumbers:couldn't find rawcontact with ID=" + lRawContactId);
        } else {
            hsNumbers = new HashSet<String>();
            try {
                while (cursor.moveToNext()) {
                    // Column 1 is Entity.DATA_ID; rows without a data id carry no data item and
                    // are skipped.
                    if (!cursor.isNull(1)) {

                        long
                                lDataID =
                                cursor
                                        .getLong(1);
                        String sMimeType = MyUtils.STR(cursor.getString(2));
                        String sDBNumber = MyUtils.STR(cursor.getString(3));
                        String sDBType = MyUtils.STR(cursor.getString(4));
                        String sDBLabel = MyUtils.STR(cursor.getString(5));
                        // Starts at -1 so that a data2 value that can't be read as an int never
                        // matches the custom type 0.
                        int iType = -1;
                        try {
                            iType = cursor.getInt(4);
                        } catch (Exception e) {
                        }


                        String sMessage = "";
                        // The message is built only when warning logging is on, so no strings are
                        // built otherwise.
                        if (MyLog.WARNING)
                        {
                            Uri dataUri = ContentUris.withAppendedId(Data.CONTENT_URI, lDataID);
                            sMessage = ("ID=" + lDataID + " mimetype=" + MyUtils.STR(sMimeType) +
                                    " num=" + MyUtils.STR(sDBNumber) + " type=" + MyUtils.STR(sDBType) +
                                    " label=" + MyUtils.STR(sDBLabel) + " dataUri=" +
                                    dataUri
                            );
                            MyLog.lw(TAG, "hasNumber:" + sMessage);
                        }

                        // keep only phone numbers of the custom type
                        if (sMimeType.equals(Phone.CONTENT_ITEM_TYPE) &&
                                iType == 0)
                        {
                            // The HashSet drops a number that appears on more than one row.
                            hsNumbers.add(sDBNumber);

                        }

                    }
                } // while
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return hsNumbers;
    }

    /**
     * Starts the caller-id notification service directly, without any permission or registration
     * check.
     */
    public void testSystemAlertWindow() {
        Intent startIntent = new Intent(this, CallerIdNotificationService.class);
        startService(startIntent);
    }

    /**
     * Runs the host and connection lookups on a separate thread, and only when error logging is
     * enabled; the results are written to the error log.
     */
    public void testNetwork() {
        Thread
                mThread =
                new Thread() {
                    @Override
                    public void run() {

                        String sServer = ApiConfig.getRestServer();
                        int iPort = ApiConfig.getRestServerPort();

                        if (MyLog.ERROR) {
                            String sHostInfo = NetworkUtils.getStringInfoFromHost(sServer);

                            MyLog.e(TAG, "server=" + sServer + " port=" + iPort + " hostinfo:" +
                                    sHostInfo +
                                    " online:" + NetworkUtils.isOnline(StartupActivity.this) +
                                    " mobile:" + NetworkUtils.isOnline(StartupActivity.this) +
                                    " wifi:" + NetworkUtils.isOnline(StartupActivity.this)
                            );

                            String sConInfo = NetworkUtils.getConnectionInfo(StartupActivity.this);

                            MyLog.e(TAG, "testNetwork:conInfo=" + sConInfo);
                        }
                    }
                };
        mThread.start();
    }     // testNetwork

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Device info is logged before super.onCreate, so it is recorded even if setup later
        // fails.
        AndroidUtils.logDeviceInfo(this);
        // Loads the AsyncTask class up front, and a ClassNotFoundException is silently ignored.
        try {
            // check if AsyncTasks are available or not...
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.startup);
        // Called before the permission check, so this activity joins the history stacks whether or
        // not permissions are granted.
        configureClose();

        permissionUtils = new PermissionUtils(this);

        // With permissions already granted, initActivity runs now. Otherwise it runs later from
        // onRequestPermissionsResult.
        if (permissionUtils.isContactAndPhonePermissionsAllowed()) {
            initActivity();
        } else {
            permissionUtils.requestPermissions();
        }
    }

    /**
     * Called once the App has its contact and phone permissions,
     * so that registration and the rest of the startup wait for them.
     */
    private void initActivity() {
        // A registered user with a PIN gets non-forced push setup, contact creation and a full
        // sync. Anyone else only fetches app configs here.
        boolean bRegistered = BCAPreference.isRegistered(this);

        String sPIN = BCAPreference.getPIN(this);
        if (!MyUtils.isEmpty(sPIN) && bRegistered) {
            MyLog.d(TAG, "Initialize C2D Push...");

            boolean bForce = false;
            BCAUtils.initPush(this, bForce);
            BCAUtils.createContact(this); // always trigger contact creation

            MyLog.i(TAG,"onCreate: let's schedule a full refresh");
            SyncService.startSyncService(this, SyncOperation.FETCH, SyncElement.ALL,"StartupAct:onCreate");

            // Any exception while reading or comparing numbers is logged, so it can't stop the
            // network check below.
            try {
                String sMyNumber = BCAUtils.getMyNumber(this);
                MyLog.d(TAG, "onCreate: myNumber=" + sMyNumber);
                m_sRegNum = BCAPreference.getNumber(this);
                // The toast appears only when a stored number exists and differs from the number
                // the device reports; an empty stored number is never compared.
                if (!MyUtils.isEmpty(m_sRegNum) && !m_sRegNum.equals(sMyNumber)) {
                    Toast.makeText(this, "Your number has changed.", Toast.LENGTH_SHORT).show();
                }

                MyLog.d(TAG, "onCreate: myNumber=" + sMyNumber);

                String sAanum = BCAPreference.getAANUM(this);
                if (!MyUtils.isEmpty(sAanum)) {
                    MyLog.d(TAG, "onCreate(): sAanum=" + sAanum);
                }
            } catch (Exception e) {
                MyLog.e(TAG, "onCreate(): Exeption: " + e.toString());
            }
        }
        else
        {
            // get as much as we can for the App while we wait for Registration
            SyncService.startSyncService(this, SyncOperation.FETCH, SyncElement.APP_CONFIGS,"StartupAct:onCreate_nopin");
        }

        // Either branch ends in fetchAndSend. Offline, it waits for the error dialog's OK button
        // and passes false; online, it is called at once with true.
        boolean isNetwork = NetworkUtils.isOnline(this);
        if (!isNetwork) {
            MyLog.e(TAG, "onResume():no network");
            final ErrorDialog
                    errorDialog =
                    ErrorDialog.getInstance(this, 1, null,
                            null);
            errorDialog.setBtnOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fetchAndSend(false);
                    errorDialog.dismiss();
                }
            });
            errorDialog.show(getFragmentManager(), TAG);
        } else {
            fetchAndSend(true);
        }
    }


    ///////////////////////// registration task //////////////////////////////
    private void register() {
        // A valid device number starts the offers task right away. An invalid or missing number
        // opens the number verification screen instead.
        MyLog.d(TAG, "register");

        String mobileNumber = BCAUtils.getMyNumber(this);

        //If a valid mobile phone number is not retrieved from SIM card,
        //then show "Mobile Number Verification" blocking View.
        if (MyUtils.isValidPhoneNumber(mobileNumber)) {
            MyLog.d(TAG, "register ValidPhoneNumber");
            // GetOffersTask is an inner class of BcmSyncUtils, so it needs an instance to be
            // created.
            BcmSyncUtils sy = new BcmSyncUtils();
            BcmSyncUtils.GetOffersTask gtask = sy.new GetOffersTask(this);
            gtask.execute((Void[]) null);
        } else {
            MyLog.d(TAG, "register NotValidPhoneNumber");
            showNumberVerificationBlock(mobileNumber);
        }
    }

    /**
     * Opens the verification screen with "isnumberverifywalled" set to true. It is started without
     * a request code, so it never returns through onActivityResult.
     */
    private void showNumberVerificationBlock(String mobileNumber) {
        Intent intent = new Intent().setClass(StartupActivity.this,NumberVerificationRequestActivity.class);
        intent.putExtra("isnumberverifywalled",true);
        startActivity(intent);
    }

    /**
     * Shows a loading dialog, registers on a worker thread, then on the main thread either
     * finishes setup and moves on or shows the account wall or an error.
     */
    private class RegisterTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // A failure to show the dialog is only logged, so registration still goes ahead.
            try {
                BCAUtils.showLoadingDialog(getFragmentManager(), "Please wait...");
            } catch (Exception e) {
                MyLog.e(TAG, "Couldn't create dialog e:" + e);
            }
        }

        @Override
        protected void onPostExecute(Integer nRegResult) {
            // The dialog is dismissed before the result is checked, so it closes on success and
            // failure alike.
            BCAUtils.dismissLoadingDialog();

            try {


                // A negative result means registration failed; m_nRegResult keeps its old value in
                // that case.
                if (nRegResult >= 0) {
                    m_nRegResult = nRegResult;

                    boolean bForce = true;
                    // Forced push setup, unlike the non-forced call in initActivity, because
                    // registration has just completed.
                    BCAUtils.initPush(StartupActivity.this, bForce);

                    // The current ringtone is read before the contact is deleted and recreated,
                    // and then reapplied if one was found.
                    Uri uriRingtone = BCAUtils.getCurrentRingtone(StartupActivity.this);
                    // Delete previous call number records.
                    BCAUtils.cleanupContacts(StartupActivity.this);
                    // recreate the call-records in this
                    BCAUtils.createContact(StartupActivity.this);

                    if (uriRingtone != null)
                        BCAUtils.setCustomRingtone(StartupActivity.this, uriRingtone);

                    MyLog.d(TAG, "RegisterTask: onPostExecute: nRegResult=" + nRegResult);

                    MyLog.d(TAG, "RegisterTask: Starting next activity...");

                    // Sends the user on with the set-CID request code, so the next activity's
                    // result runs RegisterTask again through onActivityResult.
                    ActivitySwitchController.startNextActivity(StartupActivity.this,
                            ACTIVITY_RESULT_SET_CID);
                } else {
                    String sCIDstate = BCAPreference.getCIDstate(StartupActivity.this);
                    String sVerifyNum = BCAPreference.getVerifyPNum(StartupActivity.this);

                    MyLog.d(TAG, "RegisterTask:onPostExecute: sCIDstate=" + sCIDstate);

                    // A "badcid" state shows the account wall. Any other failure shows an error
                    // dialog whose button sends the task to the back and finishes.
                    if (MyUtils.isEqual(sCIDstate, "badcid")) {
                        AccountWallActivity accountWallActivity = new AccountWallActivity(StartupActivity.this);
                        accountWallActivity.display(null, null, true, null, null);
                    } else {

                        ErrorDialog errorDialog = ErrorDialog.getInstance(StartupActivity.this,
                                                                          1,
                                                                          null,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        moveTaskToBack(true);
                                        finish();
                                    }
                                });

                        errorDialog.show(getFragmentManager(), TAG);
                    } // else not bad cid

                } // else nRegResult >= 0

            } catch (Exception e) {
                MyLog.e(TAG, "onPostEx error e:" + e);
            }
        } // onPostExecute


        @Override
        protected Integer doInBackground(Void... params) {
            // Runs on the worker thread, and the full sync is scheduled from there only after a
            // successful registration.
            int nRegResult = BCAUtils.register(StartupActivity.this);
            if (nRegResult >= 0) {
                MyLog.i(TAG,"doInBackground: let's schedule a full refresh");
                SyncService.startSyncService(StartupActivity.this, SyncOperation.FETCH, SyncElement.ALL,"StartupAct:RegTask:doInBackgrnd");
            }
            return nRegResult;
        }

    }

    //////////////////// Lifecycle //////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();
        MyLog.lw(TAG, "onResume()");
    }

    @Override
    protected void onActivityResult(int requestCode, int iResultCode, Intent data) {
        super.onActivityResult(requestCode, iResultCode, data);

        // The result code is only logged. Each case below acts the same whether or not the result
        // was RESULT_OK.
        if (iResultCode != Activity.RESULT_OK && MyLog.DEBUG) {
            MyLog.d(TAG, "OnActivityResult:result !=RESULT_OK:" + iResultCode);
        }
        MyLog.d(TAG, "OnActivityResult:requestcode=" + requestCode + " resultcode=" + iResultCode);
        String sMobileNumber = "";

        switch (requestCode) {
            case ACTIVITY_RESULT_SET_CID:
                if (MyLog.DEBUG) {
                    MyLog.d(TAG, "onActivityResult: ACTIVITY_RESULT_SET_CID");
                }
                // A new task object is created each time, since an AsyncTask instance can be
                // executed only once.
                new RegisterTask().execute();

                break;
            case ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER:
                // Without a result Intent there is no number to read, so nothing more happens.
                if (data == null) {
                    break;
                }
                sMobileNumber = data.getStringExtra("mobilenumber");
                if (MyLog.DEBUG) {
                    MyLog.d(TAG, "onActivityResult: ACTIVITY_RESULT_CONFIRM_MOBILE_NUMBER: " + sMobileNumber);
                }
                // The confirmed number is saved before the offers task starts, so the task runs
                // after the number is stored.
                BCAPreference.setAlternateMobileNumber(StartupActivity.this,sMobileNumber);
                BcmSyncUtils sy = new BcmSyncUtils();
                BcmSyncUtils.GetOffersTask gtask = sy.new GetOffersTask(this);
                gtask.execute((Void[]) null);
                break;
            // Registration continues only if the agreement flag is set when the privacy screen
            // returns; otherwise the activity finishes.
            case ACTIVITY_RESULT_AGREE_PRIVACY_POLICY:
                if (BCAPreference.getPrefPrivacyPolicyAgreement(getApplicationContext())) {
                    handleRegistration();
                } else {
                    finish();
                }
                break;
        }

    }

    /**
     * Reports a screen view named after this class's simple name to the application's tracker.
     */
    @Override
    public void onStart() {
        super.onStart();

        BcmApp bcmapp = (BcmApp) getApplication();
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();

        GoogleAnalyticsUtils.activityStop(this);
    }


    /**
     * Adds this activity to three named history stacks kept by BCAUtils.
     */
    private void configureClose() {
        BCAUtils.addToHistory("upgWalkThroughHistStack", this);
        BCAUtils.addToHistory("TrialNumberHistStack", this);
        BCAUtils.addToHistory("numberverifyBlockStack", this);
    }

}
