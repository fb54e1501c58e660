/*
 * Lets the user record, play back and save one greeting, chosen by the greetingext intent extra.
 * onCreate picks the greeting id and layout, shows a progress dialog, and fetches the greeting
 * list on a background thread. The refresh callback passes that list to compileFileName, which
 * either builds a blank greeting or points a copy of the existing one at a temp copy of its audio,
 * and then creates the GreetingPlayer. The Done item fills in the result extras and then saves or
 * deletes through BcmSyncUtils.SaveGreetingTask. Back discards the recording and reports
 * cancellation. mPlay stays null until the list arrives, so the result and save paths check it
 * first.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.CSFGreetings;
import com.norrolor.android.bca.model.MyGreetings;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.ui.component.GreetingPlayer;
import com.norrolor.android.bca.ui.component.MediaGetter;
import com.norrolor.android.bca.util.PermissionUtils;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the IRunAsync job for the walkthrough re-fetch and as the listener that receives the
 * fetched greeting list.
 */
public class GreetingActivity extends AuthenticatedActivity implements IRunAsync, CSFGreetings.CSFGrettingRefreshListener {
    private static final String TAG = "GreetingActivity";
    /**
     * Greeting id, for example "personal1" or "aaext12". It becomes the file name of a new
     * greeting, the fileId extra and the save task's key.
     */
    private String mId = "";
    private String mVer = "";
    private String mUrl = "";
    /**
     * Raw greetingext extra, -1 when the intent has none.
     */
    private int ext = -1;
    View mView = null;
    private GreetingPlayer mPlay = null;
    private String cleanupKey = "";
    /**
     * Set only by Back, so any result built afterwards reports savemsg as false.
     */
    private boolean isCancelled = false;
    private boolean isWelcomeGreet = false;
    private boolean isPersonal = false;
    private boolean isWalkthroughWelcomeGreet = false;
    private TextView showtext = null;
    private TextView showexample = null;
    private TextView m_tvHeaderTitle = null;
    /**
     * Greeting list delivered by onGrettingRefreshCompleted; null until that callback runs.
     */
    private MyGreetings greetings = null;
    /**
     * Working copy handed to the player. For an existing greeting, its file name gets a temp
     * suffix, so recording goes to the copy and not to the original file.
     */
    private MyGreetings.Greeting greeting = null;
    /**
     * Shown in onCreate and dismissed by every compileFileName branch except the walkthrough
     * re-fetch. onDestroy also clears it.
     */
    ProgressDialog dialog;

    PermissionUtils permissionUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Loads AsyncTask's class here on the main thread, before the background thread below
            // and the tasks started later touch it. A missing class is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }

        super.onCreate(savedInstanceState);

        // A positive ext selects an extension greeting, -6 the personal voicemail greeting, -7
        // the extended welcome greeting and -4 the walkthrough welcome greeting. Any other value
        // leaves mId empty.
        ext = getIntent().getIntExtra("greetingext", -1);
        if (ext > 0) {
            MyLog.e(TAG, "in first: "+ext);
            // For example, ext 12 gives "aaext12".
            mId = "aaext&".replace("&", +ext+"");
            cleanupKey = mId;
        } else if (ext == -6) {
            isPersonal = true;
            MyLog.e(TAG, "in else personal: "+ext);

            mId = "personal1";
            cleanupKey = mId;
        } else if (ext == -7 || ext == -4) {
            MyLog.e(TAG, "in else: "+ext);

            mId = "extended";
            cleanupKey = mId;
            isWelcomeGreet = true;
            if (ext == -4) {
                isWalkthroughWelcomeGreet = true;
            }
        }

        // The walkthrough variant has its own layout and is locked to portrait. Only the personal
        // greeting shows the note on the standard layout.
        if (isWalkthroughWelcomeGreet) {
            setContentView(R.layout.walkthrough_greeting_view);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setContentView(R.layout.greeting_play_record_view);
            if (isPersonal) {
                findViewById(R.id.txtNote).setVisibility(View.VISIBLE);
            }
        }
        // Must run before setActionBar, which fills showtext and showexample.
        findViews();

        // Recorder container that initPlayer passes to GreetingPlayer.
        mView = findViewById(R.id.greeting_recorder);
        setActionBar();

        dialog = ProgressDialog.show(this, null, "Please wait...", true);

        // The fetch runs off the main thread. Its result comes back through
        // onGrettingRefreshCompleted, which drives compileFileName.
        new Thread(new Runnable() {

            @Override
            public void run() {
                CSFGreetings.getGreetings(GreetingActivity.this, true,
                        GreetingActivity.this);
            }
        }).start();

        // Asks for the microphone if it is not yet allowed. A denial comes back through
        // onRequestPermissionsResult.
        permissionUtils = new PermissionUtils(GreetingActivity.this);
        if (!permissionUtils.isMicrophonePermissionAllowed()) {
            permissionUtils.requestPermissions();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        BcmApp bcmapp = (BcmApp) getApplication();
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this
                .getClass().getSimpleName());
    }

    private void setActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);

        toolbar.setTitleTextColor(getResources().getColor(R.color.navigationBarTitleColor));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.navigationBarTitleColor));

        // Title and texts are set only when the layout has first_text. Checks run from the most
        // specific kind to the least: walkthrough, welcome, personal, then extension.
        if (showtext != null) {
            if (isWelcomeGreet && isWalkthroughWelcomeGreet) {
                setTitle(R.string.greeting_activity_screen_walkthrough_greeting_title);
                showtext.setText(R.string.walkthrough_greeting_record_text);
            } else if (isWelcomeGreet) {
                setTitle(R.string.greeting_activity_screen_welcome_greeting_title);
                showtext.setText(R.string.welcome_greeting_record_text);
                showexample.setText(R.string.welcome_greeting_example_text);
            } else if (isPersonal) {
                setTitle(R.string.greeting_activity_screen_voicemail_greeting_title);
                showtext.setText(R.string.voicemail_greeting_text);
                showexample.setText(R.string.voicemail_greeting_example_text);
                findViewById(R.id.txtNote).setVisibility(View.VISIBLE);
            } else {
                setTitle(MyUtils.STR("Caller Choice Message"));
                showtext.setText(R.string.extension_record_text);
            }
        }
        // Decides the final example text for walkthrough, welcome and extension screens, replacing
        // any set above. Only the personal screen keeps the text set in the previous block.
        if (showexample != null) {
            if (isWelcomeGreet && isWalkthroughWelcomeGreet) {
                showexample.setText(R.string.walkthrough_greeting_record_example);
            } else if (isWelcomeGreet) {
                showexample.setText(R.string.greeting_record_example);
            } else if (!isPersonal) {
                showexample.setText(R.string.extension_record_example);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.greeting_activity_action_bar_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_bar_greeting_activity_done:
                // The result is built before saveMedia, which may close the player. savemsg and
                // emptymsg therefore reflect whether a recording exists at the moment Done is
                // tapped.
                setActivityResult(RESULT_OK);
                saveMedia();
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    protected void onStop() {
        if (mPlay != null) {
            mPlay.stopPlaying();
        }
        super.onStop();
    }

    private void compileFileName() {
        // There are three outcomes. A walkthrough screen with no list starts BcmRunAsyncTask,
        // whose runAsync re-fetches and whose done re-runs onResume, and the dialog stays up. A
        // list present leads to building the player. No list otherwise shows the error and
        // finishes.
        if (greetings == null && isWalkthroughWelcomeGreet) {
            if (MyLog.DEBUG) MyLog.e(TAG, "in greetings firing: ");
            BcmSyncUtils sy = new BcmSyncUtils();
            if (sy != null) {
                BcmSyncUtils.BcmRunAsyncTask rt = sy.new BcmRunAsyncTask(this,
                        true, false);
                rt.execute((Void[]) null);
            }
            if (MyLog.DEBUG) MyLog.e(TAG, "ended the wait: ");
        } else if (greetings != null) {
            MyGreetings.Greeting gr = greetings.getGreetingForID(mId);
            MyLog.e(TAG, "in greetings is not null: " + (gr == null));
            // No stored greeting for mId: a blank one gets mId as its file name and ext, and the
            // player starts at once.
            if (gr == null) {
                greeting = greetings.getBlankGreetingObj();
                greeting.greetingFileName = mId;
                greeting.ext = ext;
                initPlayer();
                dialog.dismiss();
            } else {
                greeting = greetings.copyGreeting(gr);

                // Works out the original and temp paths in the background; the copy itself happens
                // in onPostExecute.
                new AsyncTask<Void, Void, Void>() {

                    File dupe, original;
                    MediaGetter mgett;

                    @Override
                    protected Void doInBackground(Void... voids) {
                        mgett = new MediaGetter(GreetingActivity.this,
                                "", greeting.greetingFileName,
                                "greetingfolder");

                        original = new File(
                                mgett.getCompleteFilePath());
                        dupe = new File(mgett.getFolderPath()
                                + "/" + greeting.greetingFileName
                                + "temp");
                        // For example, "aaext12" becomes "aaext12temp", so the player opens and
                        // records into the duplicate.
                        greeting.greetingFileName = greeting.greetingFileName
                                + "temp";
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        try {
                            // The file copy runs on the main thread after the paths are worked out
                            // in the background. A greeting without audio has no file to copy, so
                            // the player starts in record mode. On IOException, no player is
                            // created and an error dialog finishes the screen.
                            if (original.exists()) mgett.copyFile(original, dupe);
                            // The player is created only once, even if the refresh callback fires
                            // again.
                            if (mPlay == null) {
                                initPlayer();
                            }
                            dialog.dismiss();
                        } catch (IOException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                            if (MyLog.ERROR) {
                                MyLog.e(TAG,
                                        "Error while in greeting activity: "
                                                + e.toString());
                            }
                            showErrorAndFinish();
                        }
                    }
                }.execute();
            }
        } else {
            // No list and not a walkthrough screen, so there is nothing to edit.
            MyLog.e(TAG, "in error: "+ext);
            dialog.dismiss();
            showErrorAndFinish();
        }
    }

    /** The error dialog whose OK closes this screen. */
    private void showErrorAndFinish() {
        ErrorDialog.getInstance(this,
                AndroidUtils
                        .interpretLastResponseCode(2),
                null, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        GreetingActivity.this.finish();
                    }
                }).show(getFragmentManager(), TAG);
    }

    /**
     * Needs greeting to be set. It uses the folder name "greetingfolder", the same one MediaGetter
     * used, so the player finds the temp copy made in compileFileName.
     */
    private void initPlayer() {
        MyLog.e(TAG, "swap null check: mview: "+(mView == null)+"gree: "+(greeting == null));
        MyLog.e(TAG, "swap null check: greeurl: "+(greeting.url == null)+" gree flname: "+(greeting.greetingFileName == null)+" gree ver: "+(greeting.version));
        mPlay = new GreetingPlayer(GreetingActivity.this,
                mView, GreetingPlayer.BUTTON_TYPE.BUTTONPLAYPAUSE, greeting.url,
                greeting.greetingFileName, "" + greeting.version,
                "greetingfolder", null);
    }

    private void findViews() {
        showtext = (TextView) findViewById(R.id.first_text);
        showexample = (TextView) findViewById(R.id.sub_text);
        m_tvHeaderTitle = (TextView) findViewById(R.id.header_title);
    }

    /**
     * Example: a recording exists and Done is tapped, giving savemsg true and emptymsg false. Back
     * sets savemsg to false. With no player, no result is set and the caller gets the default
     * cancelled result with no data.
     */
    private void setActivityResult(int code) {
        Intent result = new Intent();
        Bundle b = new Bundle();

        if (mPlay == null) {
            MyLog.e(TAG, "setActRes:no greeting player");
            return;
        }
        b.putBoolean("savemsg", !isCancelled && mPlay.doesFileExist());
        b.putString("filepath", mPlay.getFullMediaPath());
        b.putBoolean("emptymsg", !mPlay.doesFileExist());
        b.putString("fileId", mId);
        result.putExtras(b);
        // When this screen is embedded in a parent activity, the result goes to the parent
        // instead.
        if (getParent() == null) {
            setResult(code, result);
        } else {
            getParent().setResult(code, result);
        }
    }

    @Override
    public void onBackPressed() {
        // Set before setActivityResult so the result built below carries savemsg false.
        isCancelled = true;
        if (mPlay != null) {
            // Throws away the recorded temp copy and releases the player before finishing.
            mPlay.discardMedia();
            mPlay.close();
        }
        setActivityResult(RESULT_CANCELED);
        finish();
    }

    /**
     * A recording is uploaded with an anticipated version. Without a recording, a welcome screen
     * asks for confirmation first, and every other kind is saved as deleted straight away.
     */
    private void saveMedia() {
        if (mPlay != null) {
            if (mPlay.doesFileExist()) {
                mPlay.saveMedia();

                // Example: an extension greeting keeps -1 and is sent as version 0. A welcome
                // greeting stored at version 3 is sent as 4. A welcome greeting with no stored
                // entry starts from 0 and is sent as 1.
                int greetingversion = -1;
                if (isWelcomeGreet) {
                    // its an extended welcome greeting, perhaps already saved
                    MyGreetings mygreetings = CSFGreetings
                            .getGreetings(this);
                    if (mygreetings != null) {
                        MyGreetings.Greeting g = mygreetings
                                .getGreetingForID("extended");
                        if (g != null) {
                            greetingversion = g.version;
                        } else {
                            // new file
                            greetingversion = 0;
                        }
                    }
                }
                // Uploads the player's current file under mId; the player is closed only after the
                // task has been started.
                BcmSyncUtils.SaveGreetingTask gtask = (new BcmSyncUtils()).new SaveGreetingTask(
                        GreetingActivity.this, true, new File(mPlay.getFullMediaPath()), mId);
                gtask.setAnticipatedVersion(++greetingversion);
                gtask.execute((Void[])null);

                mPlay.close();
            } else if (isWelcomeGreet && !isWalkthroughWelcomeGreet) {
                deleteWelcomeGreeting();
            } else {
                saveDeletedGreeting();
            }
        }
    }

    /**
     * Reached when no recording exists. It sends the player's media path under mId with
     * anticipated version 0.
     */
    private void saveDeletedGreeting() {
        if (mPlay != null) {
            mPlay.saveMedia();
        }
        BcmSyncUtils.SaveGreetingTask gtask = (new BcmSyncUtils()).new SaveGreetingTask(
                GreetingActivity.this, true, new File(mPlay.getFullMediaPath()), mId);
        gtask.setAnticipatedVersion(0);
        gtask.execute((Void[])null);
        if (mPlay != null) {
            mPlay.close();
        }
    }

    /**
     * Asks the user to confirm discarding the welcome greeting.
     */
    private void deleteWelcomeGreeting() {
        if (MyLog.DEBUG) MyLog.d(TAG, "deleteCustomer:");
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Discard Greeting");
        alertDialog.setMessage(getResources().getString(
                R.string.delete_welcome_confirm));
        // OK goes ahead with the deletion save. CANCEL only closes the dialog and leaves the
        // screen open.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveDeletedGreeting();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (MyLog.DEBUG) MyLog.d(TAG, "CANCEL button pressed");
                        alertDialog.cancel();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onGrettingRefreshCompleted(MyGreetings grettings) {
        greetings = grettings;
        compileFileName();
    }

    @Override
    public boolean runAsync() {
        return BcmSyncUtils.fetchGreetings_NO_UI(this, true);
    }

    @Override
    public void done(boolean result) {
        onResume();
    }

    /**
     * Not cancelable: the user must either leave the screen or open this app's system settings.
     * Settings is started with request code 2018, so onActivityResult checks the permission again
     * on return.
     */
    private void showPermissionsAlert() {
        AlertDialog.Builder permissionAlert = new AlertDialog.Builder(this);
        permissionAlert.setMessage(getString(R.string.record_audio_permissions_warning_text));
        permissionAlert.setCancelable(false);
        permissionAlert.setPositiveButton(getString(R.string.permission_dialog_exit_button_text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                GreetingActivity.this.finish();
            }
        });

        permissionAlert.setNegativeButton(getString(R.string.permission_dialog_settings_button_text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                Intent myAppSettings = new Intent(Settings
                        .ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                dialog.cancel();

                startActivityForResult(myAppSettings, 2018);
            }
        });
        AlertDialog alert = permissionAlert.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2018 is handled. Any denied entry shows the alert, while an empty
        // grantResults array counts as granted.
        if (requestCode == 2018) {
            boolean granted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (!granted) {
                showPermissionsAlert();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a dialog still shown at destruction from outliving the window.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Back from the settings screen: asks again if the microphone is still not allowed, which
        // can lead back to the alert.
        if (requestCode == 2018) {
            if (!permissionUtils.isMicrophonePermissionAllowed()) {
                permissionUtils.requestPermissions();
            }
        }
    }
}
