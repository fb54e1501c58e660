/*
 * Shows the caller-choice extensions in a list and, above it, a player for the greeting with ID
 * "aamain". onCreate builds the list and calls refreshData, which hands this activity to a
 * BcmRunAsyncTask as its IRunAsync. runAsync shows the player's progress indicator, starts a
 * greeting fetch that reports back through onGrettingRefreshCompleted, and reads the extension
 * settings into vrSettings; done gives that list to the adapter. Adding or editing opens
 * CallerChoiceEditActivity with a timestamp suffix, and a one-shot local broadcast receiver on
 * that suffix calls refreshData when the save arrives. onActivityResult records which request
 * returned RESULT_PROCESSED so that onResume can show a toast once.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.transition.TransitionManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.CSFGreetings;
import com.norrolor.android.bca.model.MyGreetings;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.ui.component.CallerChoicesAdapter;
import com.norrolor.android.bca.ui.component.VoicemailPlayer;
import com.norrolor.api.MySettings;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the player's listener, the greeting-refresh listener and the async task body, so the
 * player, the greeting fetch and BcmRunAsyncTask all call back into this activity.
 */
public class CallerChoiceActivity extends AuthenticatedActivity implements VoicemailPlayer.VoicemailPlayerListener,CSFGreetings.CSFGrettingRefreshListener,IRunAsync {
    private static final String TAG = "CallerChoiceAct";
    /**
     * Holds the request code of the edit screen that last returned RESULT_PROCESSED; 0 means there
     * is nothing to announce, and onResume resets it after showing the toast.
     */
    private int actionchoice=0;
    /**
     * activityForResult is Ok, and processed
     */
    public static final int RESULT_PROCESSED = 3000;
    /**
     * Request codes for startActivityForResult, also stored in actionchoice; 1000 marks an add and
     * 2000 an edit.
     */
    public static final int ADD_CALLERCHOICE=1000;
    public static final int EDIT_CALLERCHOICE=2000;
    boolean state=false;

    LocalBroadcastManager localBroadcastManager;
    /**
     * Extra key that carries the timestamp suffix, so the edit screen can address its save
     * broadcast to the receiver registered here.
     */
    public static final String EDIT_BROADCAST_RECEIVER_TAG = "editBroadcastReceiver";
    LinearLayout llCallerChoicePlayer;
    RecyclerView recyclerViewCallerChoices;
    CallerChoicesAdapter callerChoicesAdapter;
    /**
     * Written in runAsync on the task's background thread and read in done.
     */
    ArrayList<MySettings.Extensions> vrSettings;
    /**
     * URL of the greeting the current player was built for; onGrettingRefreshCompleted compares
     * against it so an unchanged greeting does not rebuild the player.
     */
    private String previousURL="";

    /**
     * Last greeting found under the ID "aamain", or null when the refresh had none.
     */
    MyGreetings.Greeting gwel=null;
    private View voicemailPlayerContainer;
    private VoicemailPlayer voicemailPlayer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // load the AsyncTask class before it is first used
        try{
            Class.forName("android.os.AsyncTask");
        }catch(ClassNotFoundException e){
            MyLog.e(TAG,e.toString());
        }

        super.onCreate(savedInstanceState);
        // Must be set before any click or menu handler registers a save receiver.
        localBroadcastManager=LocalBroadcastManager.getInstance(this);
        setContentView(R.layout.activity_caller_choice);
        setActionBar();
        // use LinearLayoutManager
        recyclerViewCallerChoices = (RecyclerView) findViewById(R.id.recyclerViewCallerChoices);
        recyclerViewCallerChoices.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerViewCallerChoices.setLayoutManager(new LinearLayoutManager(this));

        // specify an adapter
        final View.OnClickListener recyclerViewCallerChoiceItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped row's layout position doubles as the index into the adapter's data.
                int pos = recyclerViewCallerChoices.getChildLayoutPosition(v);
                // The current time in milliseconds makes the action name unique per launch, so a
                // receiver hears only the save from the screen it opened; for example, 12345
                // yields "filter_caller_choice_save12345".
                final String sUnique = String.valueOf(Calendar.getInstance().getTimeInMillis());
                localBroadcastManager.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        refreshData();
                        // Unregistering inside onReceive makes each receiver fire at most once.
                        localBroadcastManager.unregisterReceiver(this);
                    }
                }, new IntentFilter("filter_caller_choice_save" + sUnique ));
                // add extra

                Intent intent = new Intent().setClass(CallerChoiceActivity.this, CallerChoiceEditActivity.class);
                // Passes the extension number of the tapped row; the add path passes -1 here
                // instead.
                intent.putExtra("callerextension", callerChoicesAdapter.getData(pos).getExt());
                intent.putExtra(EDIT_BROADCAST_RECEIVER_TAG, sUnique);
                startActivityForResult(intent,EDIT_CALLERCHOICE);
            }
        };


        // The adapter also gets the empty-list note view.
        callerChoicesAdapter = new CallerChoicesAdapter(this,findViewById(R.id.tvEmptyCallerChoiceNote), recyclerViewCallerChoiceItemClickListener);
        recyclerViewCallerChoices.setAdapter(callerChoicesAdapter);
        voicemailPlayerContainer=findViewById(R.id.voicemailPlayerContainer);
        llCallerChoicePlayer=(LinearLayout)findViewById(R.id.llCallerChoicePlayer);

        // First load of the list and the greeting; later loads come from the save broadcasts and
        // from outstanding greeting updates.
        refreshData();

    }
    void  retriveCallerChoicePlayList()
    {
        new Thread(new Runnable(){

            @Override
            public void run() {
                // Because this activity is the listener, the fetched greetings arrive in
                // onGrettingRefreshCompleted rather than being returned here.
                CSFGreetings.getGreetings(CallerChoiceActivity.this, true,CallerChoiceActivity.this);

            }
        }).start();
    }

    private void setActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setSubtitle(null);
        setSupportActionBar(toolbar);
        final ActionBar actionbar = getSupportActionBar();

        // Shows the arrow_left icon as home; onOptionsItemSelected maps home to onBackPressed.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.caller_choice_action_bar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return result;
            case R.id.action_bar_caller_choice_add_button:

                    // Without settings the add request is logged and consumed, and no edit screen
                    // opens.
                    MySettings vrSettings = VRSettings.getSettings(this);
                    ArrayList<MySettings.Extensions> vrexdList = null;
                    if (vrSettings != null){
                        vrexdList = vrSettings.getExt();
                    }else {
                        MyLog.e(TAG, "onClick:VRSettings is missing.");
                        return result;
                    }

                    // A missing list is replaced by an empty one stored back into the settings, so
                    // the size check below counts zero.
                    if (vrexdList == null){
                        vrexdList = new ArrayList<>();
                        vrSettings.setExt(vrexdList);
                    }
                // With exactly nine extensions already present, adding is refused with a toast.
                if (vrexdList.size()==9) {

                    AndroidUtils.showToastMsg(this, getString(R.string.no_free_caller_choices_available));
                }else {
                    final String sUnique = String.valueOf(Calendar.getInstance().getTimeInMillis());


                    localBroadcastManager.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            refreshData();
                            localBroadcastManager.unregisterReceiver(this);
                        }
                    }, new IntentFilter("filter_caller_choice_save" + sUnique));

                    Intent intent = new Intent(this, CallerChoiceEditActivity.class);
                    // -1 is sent in place of an existing extension number, and the request code
                    // ADD_CALLERCHOICE tells onActivityResult which toast applies.
                    intent.putExtra("callerextension", -1);
                    intent.putExtra(EDIT_BROADCAST_RECEIVER_TAG, sUnique);
                    startActivityForResult(intent, ADD_CALLERCHOICE);
                }
                return result;
            default:
                // Returning false leaves unknown menu items to other handlers.
                return false;
        }
    }



    public void refreshData() {
        BcmSyncUtils bcmSyncUtils = new BcmSyncUtils();
        BcmSyncUtils.BcmRunAsyncTask bcmRunAsyncTask = bcmSyncUtils.new BcmRunAsyncTask(this,false,false);
        // Starts the task whose work runs in runAsync, with done below as the other callback this
        // activity supplies.
        bcmRunAsyncTask.execute((Void[])null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both request codes show the same toast; resetting to 0 keeps a later resume from
        // repeating it.
        if(actionchoice==ADD_CALLERCHOICE)
        {
            actionchoice=0;
            AndroidUtils.showToastMsg(this, getString(R.string.edit_add_callerchoice_toast));
        }
        else if(actionchoice==EDIT_CALLERCHOICE)
        {
            actionchoice=0;
            AndroidUtils.showToastMsg(this, getString(R.string.edit_add_callerchoice_toast));
        }
    }




    @Override
    protected void onStop() {
        if (voicemailPlayer != null){
            // Pauses playback when the screen is no longer visible.
            voicemailPlayer.pauseMedia();
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean bHasFocus) {
        super.onWindowFocusChanged(bHasFocus);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_PROCESSED records the request and shows the player's progress indicator
        // while the refreshed greeting is awaited; any other result clears the pending toast.
        if(resultCode==RESULT_PROCESSED)
        {
            actionchoice=requestCode;
            if (voicemailPlayer != null){
                if (!voicemailPlayer.isRunningInsideProgressDialog()){
                    voicemailPlayer.showInsideProgressDialog();
                }
            }
        }else
        {
            actionchoice=0;
        }
    }


    @Override
    public void onVoicemailPlayerCreated() {
        // Animates the container as the new player's views appear.
        TransitionManager.beginDelayedTransition((ViewGroup) voicemailPlayerContainer, null);

    }

    @Override
    public void onCloseVoicemailPlayer() {
        // Clearing the listener and the reference makes later null checks skip the closed player.
        voicemailPlayer.setVoicemailPlayerListener(null);
        voicemailPlayer = null;
        TransitionManager.beginDelayedTransition((ViewGroup) voicemailPlayerContainer, null);

    }


    @Override
    public void onGrettingRefreshCompleted(MyGreetings greetings) {
        // A null result leaves the list row and the player untouched.
        if(greetings!=null )
        {
          gwel =greetings.getGreetingForID("aamain");
            if(gwel!=null)
            {
                // Only a changed greeting URL builds a new player and shows the player row. An
                // unchanged URL triggers another data refresh only while a save's new greeting is
                // still outstanding; otherwise the progress indicator stops.
                if (previousURL.equals(gwel.url)) {
                    if (greetings.isOutstandingUpdate())
                        refreshData();
                    else if (voicemailPlayer != null)
                        voicemailPlayer.stopInsideProgressDialog();
                }else
                {
                    previousURL=gwel.url;
                    initVoiceMailPLayer(gwel.url,gwel.greetingId);
                    llCallerChoicePlayer.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Without a main greeting the player row is hidden and any running progress
                // indicator is stopped.
                llCallerChoicePlayer.setVisibility(View.GONE);
                if(voicemailPlayer!=null)
                    voicemailPlayer.stopInsideProgressDialog();

            }

        }
    }
    @Override
    public void onStart() {
        super.onStart();

        BcmApp application = (BcmApp)getApplication();
        // Reports the screen view under the class's simple name, "CallerChoiceActivity".
        GoogleAnalyticsUtils.sendScreenView(application.getTracker(), this.getClass().getSimpleName());
    }
    void  initVoiceMailPLayer(String greetingwellURL,String greetingID)
    {
         // Builds the player inside voicemailPlayerContainer, with its progress indicator shown
         // only in the player and this activity as its listener.
         voicemailPlayer = new VoicemailPlayer(findViewById(android.R.id.content),R.id.voicemailPlayerContainer, greetingwellURL,greetingID,CallerChoiceActivity.this,false,VoicemailPlayer.ProgressDialogStyle.ONLY_IN_PLAYER);
    }

    @Override
    public boolean runAsync() {
        boolean result=true;
        // runAsync runs on the task's background thread, and the player's views change only on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (voicemailPlayer != null){
                    if (!voicemailPlayer.isRunningInsideProgressDialog()){
                        voicemailPlayer.showInsideProgressDialog();
                    }
                }
            }
        });
      // The fetch runs on its own thread, so runAsync returns without waiting for greetings.
      retriveCallerChoicePlayList();
        // The extension list read here reaches the adapter only through done.
        vrSettings =VRSettings.getSettings(this).getExt();

        // Always reports success; failures in the fetch surface only through the greeting
        // callback.
        return  result;
    }

    @Override
    public void done(boolean b) {
        // A null list leaves the adapter's current rows in place.
        if(vrSettings!=null)
            callerChoicesAdapter.setData(vrSettings);
    }

    @Override
    protected void onDestroy() {
        if (voicemailPlayer != null) {
            // Closes the player bar before the activity's views are released.
            voicemailPlayer.closeVoicemailPlayerBar();
        }
        super.onDestroy();
    }


}
