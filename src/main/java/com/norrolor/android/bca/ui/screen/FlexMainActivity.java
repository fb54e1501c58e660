/*
 * Hosts the main signed-in screen, a navigation drawer whose menu items and two header buttons
 * swap fragments into one content frame, with each swap pushed on the fragment back stack. Each
 * back stack entry is named after the menu item id, so a back stack listener re-checks the
 * matching drawer item and finishes the activity once the stack is empty. On create it may start a
 * one-time email screen and asks for contact and phone permissions, showing an exit-or-settings
 * alert if any is refused. While resumed it listens for a local LOGIN_ERROR broadcast that leads
 * to a restart, and activity results are forwarded to registered listeners.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.util.PermissionUtils;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class FlexMainActivity extends AuthenticatedActivity implements NavigationView.OnNavigationItemSelectedListener {

    final String tag = "FlexMainActivity";

    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private Button actionCall;
    private Button actionSms;

    /**
     * Listeners that receive every onActivityResult call, in list order; created lazily by
     * setListener and null until then.
     */
    private ArrayList<IFinishResultListener> mFinishListener;

    /**
     * Set once the re-login dialog has been shown and never reset, so a later LOGIN_ERROR on this
     * instance falls through to the unhandled-action log.
     */
    private boolean isLogoutshown = false;
    /**
     * Holds the collectemail extra read on create; set back to false as soon as the email screen
     * is started.
     */
    private boolean isEmailAlert = false;
    private PermissionUtils permissionUtils;

    /**
     * Id of the drawer item last passed to onNavigationItemSelected; 0 until the first selection,
     * and used by the header buttons to uncheck that item.
     */
    private int navigationViewSelectedItemId = 0;

    /**
     * Reacts only to LOGIN_ERROR, matched ignoring case; a null or empty action is logged and
     * ignored, as is any other action.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context arg0, Intent arg1) {
            String sAction = arg1.getAction();
            if (MyUtils.isEmpty(sAction)) {
                MyLog.e(tag, "onReceive:Missing action");
            } else {
                if (sAction.equalsIgnoreCase("LOGIN_ERROR") && !isLogoutshown) {
                    MyLog.e(tag, "Login ERROR detected for account: " + BCAPreference.getAANUM(FlexMainActivity.this));
                    AlertDialog.Builder builder = new AlertDialog.Builder(FlexMainActivity.this);
                    builder.setTitle("Re-login");
                    builder.setIcon(R.drawable.custom_popup_icon);
                    builder.setMessage("Your login credentials may have changed. Please re-login.");
                    builder.setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    // Runs only when the user presses OK: it calls
                                    // AndroidUtils.clearApplicationData_DONT_USE_ANYMORE and then
                                    // restarts the app at StartupActivity.
                                    AndroidUtils.clearApplicationData_DONT_USE_ANYMORE(FlexMainActivity.this);
                                    MyUtils.restart(FlexMainActivity.this, StartupActivity.class);
                                }
                            });

                    builder.show();
                    // Setting the flag right after showing keeps repeated broadcasts from stacking
                    // more dialogs on top.
                    isLogoutshown = true;
                } else {
                    MyLog.e(tag, "onReceive:unhandled action:" + sAction);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.outer);

        setActionBar();

        MyLog.d(tag, "onCreate... android os build version=" + Build.VERSION.SDK_INT);
        // Turns on hardware acceleration for the window and keeps the soft keyboard hidden when
        // the screen opens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Runs before the drawer is set up; any email screen it starts opens on top of this
        // activity.
        showEmailInputDialogForOffers();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);
        // On a fresh start, selecting the first item here loads its fragment and makes it the
        // bottom entry of the back stack.
        if (savedInstanceState == null) {
            navigationView.getMenu().getItem(0).setChecked(true);
            onNavigationItemSelected(navigationView.getMenu().getItem(0));
        }

        // Both buttons live in the drawer's first header view and open screens whose back stack
        // name is -1, which matches no menu item.
        actionCall = (Button) navigationView.getHeaderView(0).findViewById(R.id.action_call);
        actionCall.setOnClickListener(actionCallOnClickListener);

        actionSms = (Button) navigationView.getHeaderView(0).findViewById(R.id.action_sms);
        actionSms.setOnClickListener(actionSmsOnClickListener);

        // Example: after Customers then Notes, pressing back pops Notes, the top name is the
        // Customers id, and that item is checked again; popping the first fragment leaves zero
        // entries and the activity finishes. A name of -1 finds no item, so the checked state
        // stays as it is.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() - 1 >= 0) {
                    String id = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
                    MenuItem item = navigationView.getMenu().findItem(Integer.parseInt(id));
                    if (item != null) item.setChecked(true);
                } else {
                    finish();
                }
            }

        });

        // Permissions are requested only when the contact and phone ones are not already allowed;
        // the outcome arrives in onRequestPermissionsResult.
        permissionUtils = new PermissionUtils(this);
        if (!permissionUtils.isContactAndPhonePermissionsAllowed()) {
            permissionUtils.requestPermissions();
        }
    }

    /**
     * Opens the dialer and unchecks the current drawer item, since the dialer has no menu entry of
     * its own.
     */
    View.OnClickListener actionCallOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Fragment oDialerFragment = new DialerFragment();
            attachFragmentToContentFrame(oDialerFragment, -1);
            uncheckNavigationViewSelectedItem();
        }
    };

    View.OnClickListener actionSmsOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Fragment oSmsThreadsListFragment = new SmsThreadsListFragment();
            attachFragmentToContentFrame(oSmsThreadsListFragment, -1);
            uncheckNavigationViewSelectedItem();
        }
    };


    /**
     * Starts EmailInputActivity at most once, as recorded by a stored preference. Example: extra
     * true with the preference false sets the preference, resets isEmailAlert and starts the
     * screen; on a later launch the preference is true and nothing opens. A missing intent, extras
     * or key returns early, and any exception is logged and swallowed.
     */
    void showEmailInputDialogForOffers() {
        Intent intent = getIntent();
        try {
            if (null == intent)
                return;

            Bundle extras = intent.getExtras();
            if (null == extras)
                return;

            if (!extras.containsKey("collectemail"))
                return;

            isEmailAlert = extras.getBoolean("collectemail");

            try {
                // The extra is taken off the intent so a later call on the same intent finds no
                // key and returns early; a failure here is only logged.
                getIntent().removeExtra("collectemail");
                extras.remove("collectemail");
            } catch (Exception e) {
                if (MyLog.ERROR) {
                    MyLog.e(tag, "Failed to remove extra email boolean: " + e.toString());
                }
            }

            boolean isemailhandled = BCAPreference.isEmailAlertShown(this);
            if (!isemailhandled && isEmailAlert) {
                BCAPreference.setisEmailAlertShown(this, true);
                isEmailAlert = false;
                MyLog.d(tag, "Email collection screen to be shown");
                Intent itt = new Intent(this, EmailInputActivity.class);
                startActivity(itt);
            }
        } catch (Exception e) {
            MyLog.e(tag, "showEmailInputDialogForOffers : " + e.toString());
        }
    }


    /**
     * findItem returns null when no item has the stored id, such as the initial 0, so nothing is
     * unchecked then.
     */
    void uncheckNavigationViewSelectedItem() {
        MenuItem item = navigationView.getMenu().findItem(navigationViewSelectedItemId);
        if (item != null)
            navigationView.getMenu().findItem(navigationViewSelectedItemId).setChecked(false);
    }

    /**
     * Removing an existing entry before adding keeps each listener in the list once and moves a
     * re-registered one to the end, so it is called last.
     */
    public void setListener(IFinishResultListener mc) {
        if (mFinishListener == null) {
            mFinishListener = new ArrayList<IFinishResultListener>();
        }
        if (mFinishListener.contains(mc)) {
            mFinishListener.remove(mc);
        }
        mFinishListener.add(mc);
    }

    public void removeListener(IFinishResultListener mc) {
        if (null != mFinishListener && mFinishListener.contains(mc)) {
            mFinishListener.remove(mc);
        }
    }

    private void clearListeners() {
        if (null != mFinishListener) {
            mFinishListener.clear();
        }
    }

    /**
     * Replaces whatever is in content_frame with the given fragment and pushes the transaction
     * under the name String.valueOf(index), which the back stack listener parses back to a menu
     * item id. commitAllowingStateLoss lets the commit go through even if state was saved during
     * the delay; any other exception is logged and the swap is dropped.
     */
    private void attachFragmentToContentFrame(final Fragment fragment, final int index) {
        // The drawer closes at once and the fragment swap runs 500 ms later, also when a screen
        // started on create (the email prompt) covers this one by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(String.valueOf(index)).commitAllowingStateLoss();
                } catch (Exception e) {
                    MyLog.e(tag, e.toString());
                }
            }
        }, 500);
        mDrawerLayout.closeDrawers();
    }

    private void setActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        // Shows the menu icon in the home slot; taps on it reach onOptionsItemSelected as
        // android.R.id.home.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.bt_menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled, opening the drawer from the start edge; any other item
        // returns false.
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                result = true;
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (null != broadcastReceiver) {
                // Paired with the registration in onResume.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            if (MyLog.ERROR) {
                MyLog.e(tag, "onPause unregister failed:" + MyUtils.getStackTrace(e, true));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Errors thrown by the framework while saving state are logged and swallowed instead of
        // ending the activity; restoring is handled the same way.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            MyLog.e(tag, "ON save instance error: " + MyUtils.getStackTrace(e, true));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            MyLog.e(tag, "ON restore instance error: " + MyUtils.getStackTrace(e, true));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (null != broadcastReceiver) {
                // The receiver is registered in onResume and unregistered in onPause, so
                // LOGIN_ERROR is only handled while this activity is in the foreground, and only
                // when the app itself sends it through its LocalBroadcastManager.
                LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("LOGIN_ERROR"));
            }
        } catch (Exception e) {
            MyLog.e(tag, "onResume unregister failed:" + MyUtils.getStackTrace(e, true));
        }

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The id is stored before the switch so the header buttons can later uncheck this item; an
        // id matching no case loads nothing but is still stored and checked.
        navigationViewSelectedItemId = item.getItemId();
        switch (navigationViewSelectedItemId) {
            case R.id.nav_account:
                attachFragmentToContentFrame(new AccountFragment(), navigationViewSelectedItemId);
                break;
            case R.id.nav_business_settings:
                attachFragmentToContentFrame(new AssistantFragment(), navigationViewSelectedItemId);
                break;
            case R.id.nav_customers:
                attachFragmentToContentFrame(new CustomerFragment(), navigationViewSelectedItemId);
                break;
            case R.id.nav_info:
                attachFragmentToContentFrame(new InfoFragment(), navigationViewSelectedItemId);
                break;
            case R.id.nav_notes:
                attachFragmentToContentFrame(new NoteFragment(), navigationViewSelectedItemId);
                break;
            case R.id.nav_preferences:
                attachFragmentToContentFrame(new SettingsFragment(), navigationViewSelectedItemId);
                break;
            case R.id.nav_recent_activities:
                attachFragmentToContentFrame(new ActivityFragment(), navigationViewSelectedItemId);
                break;
        }
        item.setChecked(true);
        // Returning false keeps the view from marking the item itself; the setChecked call above
        // does that instead.
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each non-null listener gets the same request code, result code and data; with no
        // listeners the result is dropped.
        if (null != mFinishListener && !mFinishListener.isEmpty()) {
            for (IFinishResultListener i : mFinishListener) {
                if (null != i) {
                    i.onFinishResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Checks the item with this menu id and loads its fragment the same way a drawer tap would;
     * the id is expected to exist in the drawer menu.
     */
    public void loadFragmentById(int id) {
        navigationView.getMenu().findItem(id).setChecked(true);
        onNavigationItemSelected(navigationView.getMenu().findItem(id));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only results for request code 2018 are inspected; a single denial among the grant
        // results shows the alert, while an empty result array counts as all allowed.
        if (requestCode == 2018) {
            boolean allPermissionsAllowed = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsAllowed = false;
                    break;
                }
            }

            if (!allPermissionsAllowed) {
                showPermissionsAlert();
            }
        }
    }

    /**
     * The alert cannot be cancelled, so the user must pick one of its two buttons, and both end
     * with closeApp; the settings button first opens this app's details page in a new task.
     */
    private void showPermissionsAlert() {
        AlertDialog.Builder permissionAlert = new AlertDialog.Builder(this);
        permissionAlert.setMessage(getString(R.string.contacts_and_phone_permissions_warning_text));
        permissionAlert.setCancelable(false);
        permissionAlert.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                permissionUtils.closeApp(); // close the app if permission is not allowed
                dialog.cancel();
            }
        });
        permissionAlert.setNegativeButton("Go to Settings",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The package URI built from getPackageName points the system settings screen at
                // this app's own entry.
                Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myAppSettings);
                dialog.cancel();
                permissionUtils.closeApp();
            }
        });
        AlertDialog alert = permissionAlert.create();
        alert.show();
    }
}
