/*
 * Decides which account-status screen to present over a host Activity, then shows it as a dialog
 * fragment or moves on to another activity. The public display method turns nullable flags into
 * fields and an integer account state, then hands that state to the private display method. A
 * changed CID or PIN takes precedence over the state stored in preferences. The private method
 * first checks the confirm-mobile-number flag, which overrides every state, and otherwise switches
 * on the state to pick a dialog and wire its buttons. Those buttons continue to FlexMainActivity,
 * open WebViewActivity, return to the caller, or send the task to the background and finish the
 * host.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.view.View;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * This class is not an Activity itself: it holds the host Activity and that host's
 * FragmentManager, and every dialog it shows and every finish it triggers acts on that host.
 */
public class AccountWallActivity {

    private static final String TAG = "AccountWallActivity";

    /**
     * Because this field is static, the price read in one call is shared by all instances; when
     * reading it throws, the value from an earlier call (or null) stays in place, and here it is
     * only logged.
     */
    private static String m_sAppPrice = null;

    Activity activity;
    FragmentManager fragmentManager;
    /**
     * Account state code chosen by display; 12 and 13 are forced by the CID and PIN change flags,
     * and every other value comes from the stored preference.
     */
    int accountState;

    /**
     * Plan details passed unchanged to ConfirmMobileNumberDialogFragment and
     * DeviceHasChangedDialogFragment; the one-argument constructor leaves them as empty strings
     * with isFree true.
     */
    String bcmNumber = "";
    String bcmId = "";
    String selectedPlan = "";
    Boolean isFree = true;

    /**
     * Set by display; in state 7 it decides whether Not Now only finishes the host to return to
     * the caller (true) or continues to FlexMainActivity (false).
     */
    boolean m_bServiceEnable = false;
    /**
     * In states 0, 11 and 13 a true value shows the welcome-back dialog instead of moving on, and
     * state 12 passes it to DeviceHasChangedDialogFragment.
     */
    boolean m_bAccountPickup = false;
    /**
     * Set to true in the default state and when the registration in state 13 fails.
     */
    boolean m_bExitApp = false;
    /**
     * When true, the confirm-mobile-number dialog is shown whatever the account state is.
     */
    boolean m_bShowConfirmMobileNumber = false;

    /**
     * Kept in a field because the state 1 Not Now listener dismisses the dialog through this
     * field, reading whichever instance it holds at click time.
     */
    AccountInfoDialogFragment accountInfoDialogFragment;

    /**
     * Reads the FragmentManager from the host once, so the host must be usable at construction;
     * plan fields keep their defaults.
     */
    public AccountWallActivity(Activity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getFragmentManager();
    }

    public AccountWallActivity(Activity activity, String bcmNumber, String bcmId, String selectedPlan, Boolean isFree) {
        this.activity = activity;
        this.fragmentManager = activity.getFragmentManager();
        this.bcmNumber = bcmNumber;
        this.bcmId = bcmId;
        this.selectedPlan = selectedPlan;
        this.isFree = isFree;
    }

    /**
     * Each null flag counts as false. Example: extraCidChanged true with extraPinChanged true
     * gives state 12, because the CID check comes first; with both null or false the state is read
     * from intAccountstate.
     */
    public void display(@Nullable Boolean accountServiceEnable, @Nullable Boolean extraPinChanged, @Nullable Boolean extraCidChanged, @Nullable Boolean accountPickup, @Nullable Boolean extraConfirmMobileNumber) {
        // extract values
        m_bServiceEnable = accountServiceEnable != null ? accountServiceEnable : false;
        if (extraCidChanged != null && extraCidChanged)
            accountState = 12;
        else if(extraPinChanged != null && extraPinChanged)
            accountState = 13;
        else
            accountState = BCAPreference.getIntPref(activity, "intAccountstate");
        m_bAccountPickup = (accountPickup != null) ? accountPickup : false;
        m_bShowConfirmMobileNumber = (extraConfirmMobileNumber != null) ? extraConfirmMobileNumber : false;
        // call the display method
        display(accountState);
    }

    /**
     * Depends on the flags set by the public display, so it is reached through that method; each
     * branch either shows one dialog on the host's FragmentManager or starts another activity and
     * finishes the host.
     */
    private void display(int iAccntState) {
        // A failure reading the price is only logged at debug level and does not stop the screen
        // from being chosen.
        try{
            m_sAppPrice = BCAPreference.getAppPrice(activity);
        } catch (Exception e) {
            MyLog.d(TAG,"display: Exception getting app price..." + e.toString());
        }
        MyLog.i(TAG, "m_iAccountState = " + iAccntState);
        MyLog.i(TAG,"m_sAppPrice=" + m_sAppPrice);

        // Checked before the switch, so this dialog replaces any state-specific screen, including
        // the forced states 12 and 13.
        if(m_bShowConfirmMobileNumber){
            MyLog.d(TAG,"display: mobile number verification view");
            ConfirmMobileNumberDialogFragment confirmMobileNumberDialogFragment = ConfirmMobileNumberDialogFragment.newInstance(isFree, bcmNumber, bcmId, selectedPlan);
            confirmMobileNumberDialogFragment.show(fragmentManager, "ConfirmMobileNumberDialogFragment");
        } else {
            switch(iAccntState) {
                // States 0 and 11 share the same handling.
                case 0:
                case 11: {
                    if (m_bAccountPickup) {
                        WelcomeBackDialogFragment welcomeBackDialogFragment = WelcomeBackDialogFragment.newInstance();
                        welcomeBackDialogFragment.show(fragmentManager, "NoticeDialogFragment");
                    } else {
                        // send the user to the main screen
                        // the next activity is FlexMainActivity
                        Intent intent = new Intent().setClass(activity, FlexMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // CLEAR_TOP plus finish removes the host from the back stack;
                        // disable_next_activity is set on every route to FlexMainActivity in this
                        // class.
                        intent.putExtra("disable_next_activity", true);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    break;
                }

                case 1: {
                    MyLog.d(TAG, "Displaying m_llBuyInbox. [" + iAccntState + "]");
                    // Only the Not Now button gets a listener here, and it dismisses the dialog
                    // before going to the main screen.
                    accountInfoDialogFragment = AccountInfoDialogFragment.newInstance();
                    accountInfoDialogFragment.setMessage(activity.getString(R.string.buyflow_trial_in_grace));
                    accountInfoDialogFragment.setBtnNotNowOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MyLog.d(TAG, "Go to Inbox button pressed.");
                            // Goto to inbox.
                            accountInfoDialogFragment.dismiss();
                            Intent intent = new Intent().setClass(activity, FlexMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("disable_next_activity", true);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                    accountInfoDialogFragment.show(fragmentManager, "AccountInfoDialogFragment");
                    break;
                }

                case 2: {
                    MyLog.d(TAG, "Displaying m_llBuyExit. [" + iAccntState + "]");
                    accountInfoDialogFragment = AccountInfoDialogFragment.newInstance();
                    accountInfoDialogFragment.setMessage(activity.getString(R.string.buyflow_trial_canceled));
                    accountInfoDialogFragment.setBtnNotNowOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Sends the whole task to the background, then finishes the host;
                            // states 2, 3, 5, 6, 8, 9 and the default all exit this way.
                            activity.moveTaskToBack(true);
                            activity.finish();
                        }
                    });
                    accountInfoDialogFragment.show(fragmentManager, "AccountInfoDialogFragment");
                    break;
                }

                case 3: {
                    MyLog.d(TAG, "Displaying m_llBuyExit. [" + iAccntState + "]");
                    accountInfoDialogFragment = AccountInfoDialogFragment.newInstance();
                    accountInfoDialogFragment.setMessage(activity.getString(R.string.buyflow_trial_expired));
                    accountInfoDialogFragment.setBtnNotNowOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.moveTaskToBack(true);
                            activity.finish();
                        }
                    });
                    accountInfoDialogFragment.show(fragmentManager, "AccountInfoDialogFragment");
                    break;
                }

                case 5: {
                    MyLog.d(TAG, "Displaying m_llBuyExit. [" + iAccntState + "]");
                    accountInfoDialogFragment = AccountInfoDialogFragment.newInstance();
                    accountInfoDialogFragment.setMessage(activity.getString(R.string.buyflow_subscription_canceled));
                    accountInfoDialogFragment.setBtnNotNowOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.moveTaskToBack(true);
                            activity.finish();
                        }
                    });
                    accountInfoDialogFragment.show(fragmentManager, "AccountInfoDialogFragment");
                    break;
                }

                case 6: {
                    MyLog.d(TAG, "Displaying m_llExitApp. [" + iAccntState + "]");
                    // Unlike states 2, 3 and 5, this uses ErrorDialog with the attention title and
                    // an Exit label; every ErrorDialog in this class is shown with the tag
                    // AccountWallActivity.
                    ErrorDialog.getInstance(activity, activity.getString(R.string.attention), activity.getString(R.string.buyflow_subscription_suspended), activity.getString(R.string.service_textview_button_exit), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.moveTaskToBack(true);
                            activity.finish();
                        }
                    }).show(fragmentManager, "AccountWallActivity");
                    break;
                }

                case 7: {
                    MyLog.d(TAG, "Displaying m_llAccountInfoInbox. [" + iAccntState + "]");
                    accountInfoDialogFragment = AccountInfoDialogFragment.newInstance();
                    accountInfoDialogFragment.setMessage(activity.getString(R.string.buyflow_subscription_injeopardy_reminder));
                    // State 7 is the only case that configures a second button, which leads to
                    // WebViewActivity.
                    accountInfoDialogFragment.setAccountInfoButtonText(activity.getString(R.string.buyflow_subscription_injeopardy_reminder_button));
                    accountInfoDialogFragment.setBtnAccountInfoOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MyLog.d(TAG, "Account Info button pressed.");
                            Intent intent = new Intent().setClass(activity, WebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                    accountInfoDialogFragment.setBtnNotNowOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The flag is read when the button is pressed, so it reflects the most
                            // recent display call on this instance.
                            if (m_bServiceEnable) {
                                // return to calling activity
                                activity.finish();
                            } else {
                                // the next activity is FlexMainActivity
                                Intent intent = new Intent().setClass(activity, FlexMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("disable_next_activity", true);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        }
                    });
                    accountInfoDialogFragment.show(fragmentManager, "AccountInfoDialogFragment");
                    break;
                }

                case 8: {
                    MyLog.d(TAG, "Displaying m_llAccountInfoExit. [" + iAccntState + "]");
                    accountInfoDialogFragment = AccountInfoDialogFragment.newInstance();
                    accountInfoDialogFragment.setMessage(activity.getString(R.string.buyflow_subscription_injeopardy_suspended));
                    accountInfoDialogFragment.setBtnNotNowOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.moveTaskToBack(true);
                            activity.finish();
                        }
                    });
                    accountInfoDialogFragment.show(fragmentManager, "AccountInfoDialogFragment");

                    break;
                }

                case 9: {
                    // Logging in this case is guarded by MyLog.DEBUG, unlike the other cases.
                    if (MyLog.DEBUG)
                        MyLog.d(TAG, "Displaying m_llAccountExit. [" + iAccntState + "]");
                    ErrorDialog.getInstance(activity, activity.getString(R.string.attention), activity.getString(R.string.buyflow_service_not_available), activity.getString(R.string.service_textview_button_exit), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.moveTaskToBack(true);
                            activity.finish();
                        }
                    }).show(fragmentManager, "AccountWallActivity");
                    break;
                }

                case 13: {
                    if (m_bAccountPickup) {
                        // Account Pickup: welcome back with the account number
                        BCAPreference.removePref(activity, "pin_changed");
                        String sAanum = BCAPreference.getAANUM(activity);
                        WelcomeBackDialogFragment welcomeBackDialogFragment = WelcomeBackDialogFragment.newInstance();
                        // The message is the pickup string followed by the stored number as
                        // formatted by MyUtils.formatPhoneNumber2.
                        welcomeBackDialogFragment.setMessage(activity.getResources().getString(R.string.buyflow_account_pickup) + MyUtils.formatPhoneNumber2(sAanum, true));
                        welcomeBackDialogFragment.show(fragmentManager, "NoticeDialogFragment");
                    } else {
                        // Registration runs off the main thread in doInBackground; onPostExecute
                        // runs back on the main thread, where it can start activities and show
                        // dialogs.
                        new AsyncTask<Void,Void,Integer>(){
                            @Override
                            protected Integer doInBackground(Void... voids) {
                                MyLog.e(TAG, "ACCOUNT_PIN_HAS_CHANGED!!! else case - about to make a register call...");
                                int iRegResult = BCAUtils.register(activity);
                                return iRegResult;
                            }
                            @Override
                            protected void onPostExecute(Integer iRegResult) {
                                // Zero or more counts as success: for example 1 goes to the main
                                // screen with pickup set true, 0 goes there without it, and -1
                                // shows the communication error dialog.
                                if(iRegResult >= 0) {
                                    BCAPreference.removePref(activity, "pin_changed");

                                    // go to the main screen
                                    Intent intent = new Intent().setClass(activity, FlexMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("disable_next_activity", true);
                                    if (iRegResult > 0) {
                                        // Account Pickup
                                        intent.putExtra("pickup", true);
                                    }
                                    activity.startActivity(intent);
                                    activity.finish();
                                }else{
                                    MyLog.d(TAG,"Pin Change:register call failed");
                                    // The button text passed here is null, unlike the other
                                    // ErrorDialog calls; the listener still exits by backgrounding
                                    // the task and finishing the host.
                                    ErrorDialog.getInstance(activity, activity.getString(R.string.attention), activity.getString(R.string.buyflow_communication_error), null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            activity.moveTaskToBack(true);
                                            activity.finish();
                                        }
                                    }).show(fragmentManager, "AccountWallActivity");

                                    // Set after the dialog is shown, whereas the default case sets
                                    // it before showing its dialog.
                                    m_bExitApp = true;
                                }
                            }
                        }.execute();
                    }
                    break;
                }

                case 12: {
                    // The pickup flag is passed between the fixed FALSE and TRUE arguments, in the
                    // order of the factory's parameters.
                    DeviceHasChangedDialogFragment deviceHasChangedDialogFragment = DeviceHasChangedDialogFragment.newInstance(isFree, bcmNumber, bcmId, selectedPlan, Boolean.FALSE, m_bAccountPickup, Boolean.TRUE);
                    deviceHasChangedDialogFragment.show(fragmentManager, "DeviceHasChangedDialogFragment");
                    break;
                }

                // Any state without its own case, such as 4 or 10, lands here and shows the
                // suspended-subscription error with an Exit button.
                default: {
                    MyLog.d(TAG, "Default Case. [" + iAccntState + "]");
                    m_bExitApp = true;
                    ErrorDialog.getInstance(activity, activity.getString(R.string.attention), activity.getString(R.string.buyflow_subscription_suspended), activity.getString(R.string.service_textview_button_exit), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.moveTaskToBack(true);
                            activity.finish();
                        }
                    }).show(fragmentManager, "AccountWallActivity");
                    break;
                }
            }
        }
    }
}
