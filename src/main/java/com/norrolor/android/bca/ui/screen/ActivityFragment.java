/*
 * Shows the recent activity list (calls, texts and voicemails) from the local database in a list
 * that can be filtered, refreshed by swipe and bulk-deleted. A loader with id 1 gets its cursor
 * from runMyTask, which queries BCMDB with the current filter, and onLoadFinished swaps that
 * cursor into the list adapter. Filter buttons, sync-finished broadcasts and the resume path all
 * lead back to reloading that same loader. The broadcast receiver is registered in onResume and
 * unregistered in onPause. A call button can show a warning popup before dialing, and voicemail
 * rows open an actions popup that can start an embedded player, which hides the floating menu
 * while it is visible.
 */
package com.norrolor.android.bca.ui.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.transition.TransitionManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.ActivityListCursorAdapter;
import com.norrolor.android.bca.ui.component.ShowAlertDialog;
import com.norrolor.android.bca.ui.component.VoicemailPlayer;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.android.bca.util.BcmGoogleAnalytics;
import com.norrolor.android.bca.util.MyTaskLoader;
import com.norrolor.api.vr.VRActivity;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.LinkedHashMap;

/**
 * Acts as its own loader callbacks, as the task object handed to MyTaskLoader, and as the listener
 * of the voicemail player it creates.
 */
public class ActivityFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, MyTaskLoader.IMyTask,
        VoicemailPlayer.VoicemailPlayerListener {

    private static final String TAG = "ActivityFrag";

    /**
     * Filter value passed straight to BCMDB.fetchFilteredActivity when the list is reloaded.
     */
    public enum FILTER {
        ALL,
        VM,
        SMS,
        CALLS
    }

    // region Fields

    private static final LinkedHashMap<String, String> map = new LinkedHashMap<>();

    /**
     * Created in onCreateView and used by the loader callbacks, the menu and the popups, so those
     * paths expect the view to have been created first.
     */
    private ActivityListCursorAdapter m_ActivityListCursorAdapter = null;
    /**
     * Starts with only "REFRESH STARTED"; the constructor adds "REFRESH ENDED", so the receiver
     * hears both ends of a sync.
     */
    IntentFilter intent_filter = new IntentFilter("REFRESH STARTED");
    private View viewContainer;

    private SwipeRefreshLayout swipeRefreshActivities;

    private FloatingActionButton filterTextsFab;
    private FloatingActionButton filterVMsFab;
    private FloatingActionButton filterCallFab;
    private FloatingActionButton filterAllFab;
    private FloatingActionButton multipleDeleteFab;

    private PopupWindow callWarningPopup;
    private PopupWindow voicemailActionsPopup;
    private FloatingActionMenu floatingActionMenu;

    /**
     * Handed to the adapter when it is built; loaded data later replaces it through swapCursor in
     * onLoadFinished.
     */
    private Cursor cursor;
    private BCMDB m_bcmDb;

    private View voicemailPlayerContainer;
    private VoicemailPlayer voicemailPlayer;

    private ListView listViewAcitivities;
    private CheckBox doNotShowMeCallWarningCheckBox;

    /**
     * Read by runMyTask on every reload, so filterActivities must set it before forcing the
     * loader.
     */
    private FILTER query = FILTER.ALL;
    // endregion

    static {
        map.put("All", "All");
        map.put("Texts", "Texts");
        map.put("Voicemail", "Voicemail");
        map.put("Call", "Call");
    }

    /**
     * Handles sync broadcasts that carry an "ELEMENT" extra naming the synced element; broadcasts
     * with no action or no element are ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String subaction = intent.getStringExtra("ELEMENT");
            if (MyUtils.isEmpty(action) || MyUtils.isEmpty(subaction)) return;
            // A started sync only shows the spinner for the CALLS element; starts for other
            // elements are ignored.
            if (action.equalsIgnoreCase("REFRESH STARTED") && subaction.equalsIgnoreCase(SyncConstants.SyncElement.CALLS.name())) {
                startedSync(subaction);
            } else if (action.equalsIgnoreCase("REFRESH ENDED") && subaction.equalsIgnoreCase(SyncConstants.SyncElement.CALLS.name())) {
                stoppedSync(subaction);
                runQTask();
            } else if (action.equalsIgnoreCase("REFRESH ENDED") && subaction.equalsIgnoreCase(SyncConstants.SyncElement.ATTACH.name())) {
                stoppedSync(subaction);
                runQTask();
            } else if (action.equalsIgnoreCase("REFRESH ENDED")) {
                stoppedSync(subaction);
            }
        }
    };

    /**
     * Completes the intent filter so the receiver registered in onResume also gets sync-ended
     * broadcasts.
     */
    public ActivityFragment() {
        intent_filter.addAction("REFRESH ENDED");
    }

    /**
     * Turns on the pull-to-refresh spinner and hides any status message; the element name is not
     * used.
     */
    protected void startedSync(String subaction) {
        swipeRefreshActivities.setRefreshing(true);
        setStatus("", false);
    }

    /**
     * Stops the spinner and redraws the rows already bound to the adapter; this does not query the
     * database again.
     */
    protected void stoppedSync(String subaction) {
        swipeRefreshActivities.setRefreshing(false);
        if (m_ActivityListCursorAdapter != null) {
            m_ActivityListCursorAdapter.notifyDataSetChanged();
        }
    }

    // region initialization
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Blocks dialing while the account is on hold, showing an alert instead, and records which of
     * the two outcomes happened under the "Dial" analytics category.
     */
    private void startCall(String phoneNumber) {
        MyLog.d(TAG, "iv_call pressed!");
        boolean bIsAccntOnHold = BCAUtils.isAccountStateOnHold();
        BcmApp bcmapp = (BcmApp) getActivity().getApplicationContext();
        if (bIsAccntOnHold) {
            new ShowAlertDialog(getContext(), getContext().getResources().getString(R.string.account_state_on_hold_dial));
            BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Dial", "Hold");
        } else {
            BCAUtils.dialNumberWithBCM((Activity) getContext(), phoneNumber);
            BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Dial", "Recent");
        }
    }

    /**
     * Called by the player once it is set up; the delayed transition animates the container
     * appearing while the floating menu is hidden.
     */
    @Override
    public void onVoicemailPlayerCreated() {
        TransitionManager.beginDelayedTransition(((ViewGroup) voicemailPlayerContainer), null);
        voicemailPlayerContainer.setVisibility(View.VISIBLE);
        floatingActionMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Drops the listener and the player reference so that closeVoicemailPlayerBar does nothing
     * until a new player is made, then restores the floating menu.
     */
    @Override
    public void onCloseVoicemailPlayer() {
        voicemailPlayer.setVoicemailPlayerListener(null);
        voicemailPlayer = null;
        TransitionManager.beginDelayedTransition(((ViewGroup) voicemailPlayerContainer), null);
        voicemailPlayerContainer.setVisibility(View.GONE);
        floatingActionMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        viewContainer = inflater.inflate(R.layout.recent_activities_layout, container, false);

        // The adapter must exist before the list, the FAB menu and the loader callbacks use it.
        m_ActivityListCursorAdapter = new ActivityListCursorAdapter(getActivity(), cursor);
        m_ActivityListCursorAdapter.setListItemButtonPressedListener(new ActivityListCursorAdapter.ListItemButtonPressedListener() {
            @Override
            public void callButtonPressed(String phoneNumber) {
                // The preference is stored as true once the user ticks the checkbox in the warning
                // popup; after that, calls skip the warning.
                boolean doNotShowMeButtonPressed = BCAPreference.getPrefShowCallWarningDialog(getContext());

                if (doNotShowMeButtonPressed) {
                    startCall(phoneNumber);
                } else {
                    showCallWarningDialog(phoneNumber);
                }
            }
            @Override
            public void voicemailActivitySelected(VRActivity vrActivity) {
                showVoicemailActionsPopup(vrActivity);
            }
        });

        listViewAcitivities = (ListView) viewContainer.findViewById(R.id.listViewActivities);

        swipeRefreshActivities = (SwipeRefreshLayout) viewContainer.findViewById(R.id.swipeRefreshActivities);
        swipeRefreshActivities.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh requests a CALLS fetch; the spinner is then driven by the sync
                // broadcasts, and the reload happens when the sync-ended broadcast arrives.
                SyncService.startSyncService(getActivity(), SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.CALLS, "SyncUtils:ActivityFrag");
            }
        });

        listViewAcitivities.setAdapter(m_ActivityListCursorAdapter);

        voicemailPlayerContainer = viewContainer.findViewById(R.id.recent_activities_voicemail_player_container);
        // The player area stays hidden until onVoicemailPlayerCreated shows it.
        voicemailPlayerContainer.setVisibility(View.GONE);
        createFABMenu();

        return viewContainer;
    }

    /**
     * Binds the floating menu and its filter and delete buttons; it needs viewContainer to be
     * inflated already.
     */
    private void createFABMenu() {
        floatingActionMenu = (FloatingActionMenu) viewContainer.findViewById(R.id.recent_activities_fab_menu);
        // Opening or closing the menu resets the list: it clears selections, closes swiped-open
        // rows, switches edit mode to match the menu state and stops any voicemail playback.
        floatingActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                m_ActivityListCursorAdapter.clearSelectedItems();
                m_ActivityListCursorAdapter.closeAllItems();
                m_ActivityListCursorAdapter.toggleEdit(opened);
                closeVoicemailPlayerBar();
            }
        });

        filterVMsFab = (FloatingActionButton) viewContainer.findViewById(R.id.recent_activities_filter_voicemails_fab);
        filterVMsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterActivities("Voicemail");
            }
        });

        filterTextsFab = (FloatingActionButton) viewContainer.findViewById(R.id.recent_activities_filter_texts_fab);
        filterTextsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterActivities("Texts");
            }
        });

        filterAllFab = (FloatingActionButton) viewContainer.findViewById(R.id.recent_activities_filter_all_fab);
        filterAllFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterActivities("All");
            }
        });

        filterCallFab = (FloatingActionButton) viewContainer.findViewById(R.id.recent_activities_filter_call_fab);
        filterCallFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterActivities("Call");
            }
        });

        // Bulk delete asks for confirmation first; only the positive button runs
        // deleteMultipleItems.
        multipleDeleteFab = (FloatingActionButton) viewContainer.findViewById(R.id.recent_activities_delete_fab);
        multipleDeleteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle(R.string.delete_activity_confirmation_dialog_title);
                alertDialog.setMessage(getString(R.string.delete_activities_confirmation_dialog_text));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getContext().getString(R.string.confirmation_dialog_positive_button_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteMultipleItems();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getContext().getString(R.string.confirmation_dialog_negative_button_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MyLog.v(TAG, "CANCEL button pressed");
                                alertDialog.cancel();
                            }
                        });
                alertDialog.show();
            }
        });
    }

    /**
     * Filter the activity list
     *
     * @param action is the selected action
     */
    public void filterActivities(String action) {
        // Selections are cleared because the rows they refer to may disappear under the new
        // filter.
        m_ActivityListCursorAdapter.clearSelectedItems();
        // Matching ignores case; an unknown action leaves the filter unchanged but still reloads
        // the list.
        if (action.equalsIgnoreCase("All")) {
            query = FILTER.ALL;
        } else if (action.equalsIgnoreCase("Texts")) {
            query = FILTER.SMS;
        } else if (action.equalsIgnoreCase("Voicemail")) {
            query = FILTER.VM;
        } else if (action.equalsIgnoreCase("Call")) {
            query = FILTER.CALLS;
        }

        runQTask();
    }

    /**
     * The adapter's selection Bundle maps an activity key to an int value, and each pair is sent
     * as one DELETE update. For example, two selected rows give two updateActivity calls.
     */
    private void deleteMultipleItems() {
        Bundle bundle = m_ActivityListCursorAdapter.getSelectedItems();
        for (String key : bundle.keySet()) {
            BcmSyncUtils.updateActivity(getContext(), SyncConstants.SyncOperation.DELETE, key, bundle.getInt(key), true);
        }
        m_ActivityListCursorAdapter.clearSelectedItems();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing before the superclass call removes any menu items already in the menu, so this
        // screen shows none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        buildView();
    }

    private void closeVoicemailPlayerBar() {
        if (voicemailPlayer != null) {
            voicemailPlayer.closeVoicemailPlayerBar();
        }
    }

    /**
     * Starts or restarts loader 1 once the view exists, so the list fills after creation or
     * recreation.
     */
    private void buildView() {
        // init database cursor loader
        initLoader();
    }

    /**
     * Initiate Loader for fetching activity list entries
     */
    private void initLoader() {
        // Id 1 is the only loader id used here; runQTask and onDestroyView refer to the same one.
        Loader<Cursor> loader = getActivity().getSupportLoaderManager().getLoader(1);

        // An existing, non-reset loader is restarted so it binds to this fragment instance again;
        // otherwise a new one is created through onCreateLoader.
        if (loader != null && !loader.isReset()) {
            getActivity().getSupportLoaderManager().restartLoader(1, null, this);
        } else {
            getActivity().getSupportLoaderManager().initLoader(1, null, this);
        }
    }

    // endregion

    // region lifecycle methods

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.recent_activity_fragment_title);

        // Registration is paired with unregistering in onPause, so broadcasts are only handled
        // while the screen is resumed.
        if (broadcastReceiver != null) {
            getActivity().registerReceiver(broadcastReceiver, intent_filter);
        }
        // Every resume requests a fresh CALLS fetch, the same one pull-to-refresh starts.
        SyncService.startSyncService(getActivity(), SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.CALLS, "SyncUtils:ActivityFrag");

        if (m_ActivityListCursorAdapter != null) {
            m_ActivityListCursorAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // if voicemail is being played, stop the playback
        closeVoicemailPlayerBar();
        // if the buttons of a list item are open, close them
        m_ActivityListCursorAdapter.closeAllItems();

        // Must match the registration in onResume, since unregistering a receiver that is not
        // registered throws.
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        // Destroying loader 1 with the view means onLoaderReset releases the adapter's cursor, and
        // the next onViewCreated goes through initLoader again.
        getActivity().getSupportLoaderManager().destroyLoader(1);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        BcmApp bcmapp = (BcmApp) getActivity().getApplication();

        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
    }

    // endregion

    // region CursorLoader callbacks

    /**
     * Reload the activity list entries
     */
    private void runQTask() {
        // Only forces a load if loader 1 already exists; before initLoader has run, the call does
        // nothing.
        Loader<Cursor> loader = getActivity().getSupportLoaderManager().getLoader(1);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    private String getQueryFilter() {
        return (query.equals(FILTER.ALL) ? "All" : query.equals(FILTER.SMS) ? "Texts" : query.equals(FILTER.VM) ? "Voicemail" : "All");
    }

    /**
     * The loader receives this fragment as its IMyTask, so each load gets its cursor from
     * runMyTask.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new MyTaskLoader(getActivity(), this);
    }

    @SuppressLint("NewApi")
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor data) {
        Cursor cr;

        try {
            // An empty result is worded by sync history: if no CALLS sync has been recorded (last
            // sync time 0), the screen shows a loading message with a spinner; otherwise it shows
            // "No activities found." A null cursor or one with rows hides the message.
            if (data != null && data.getCount() == 0) {
                // there are no rows
                if (BCAPreference.getLastSyncCalls(getActivity()) == 0) {
                    setStatus("Loading Recent Activities, please wait...", true);
                } else {
                    setStatus("No activities found.", false);
                }
            } else {
                setStatus("", false);
            }

            // swapCursor returns the cursor that was shown before; a null return means there was
            // nothing to release.
            cr = m_ActivityListCursorAdapter.swapCursor(data);
            if (cr == null) {
                return;
            }
        } catch (Exception ex) {
            MyLog.e(TAG, "Exception noted in LOAD FINISHED: " + MyUtils.getStackTrace(ex, true));
            return;
        }
        // The old cursor is closed after the swap because it is no longer used by the adapter.
        try {
            if (!cr.isClosed()) {
                cr.close();
            }
        } catch (Exception ex) {
            // ignore failures while closing the previous cursor
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the data from the list before the loader drops it, and closes the previous
        // cursor if it is still open.
        Cursor cr = m_ActivityListCursorAdapter.swapCursor(null);
        if (cr != null) {
            try {
                if (!cr.isClosed()) {
                    cr.close();
                }
            } catch (Exception ex) {
                // ignore failures while closing the previous cursor
            }
        }
    }

    /**
     * Runs the query for a load: it opens the shared database instance and returns a new cursor
     * filtered by the current query field, which onLoadFinished then takes over.
     */
    @Override
    public Cursor runMyTask() {
        m_bcmDb = BCMDB.getInstance(getActivity());
        m_bcmDb.open();

        // new query & new cursor for the current filter
        Cursor cr = m_bcmDb.fetchFilteredActivity(query);

        return cr;
    }

    /**
     * An empty status hides the message view; otherwise the text is set and shown, and the
     * progress bar follows the prog flag. Any exception, including a missing message view, is
     * logged rather than thrown.
     */
    private void setStatus(final String status, final boolean prog) {
        try {
            View mv = viewContainer.findViewById(R.id.message);
            if (MyUtils.isEmpty(status)) {
                if (mv != null && mv.getVisibility() != View.GONE) {
                    mv.setVisibility(View.GONE);
                }
            } else {
                TextView tv = (TextView) mv.findViewById(R.id.text);
                if (tv != null) {
                    tv.setText(status);
                    if (mv.getVisibility() != View.VISIBLE) {
                        mv.setVisibility(View.VISIBLE);
                    }
                }
                ProgressBar pg = (ProgressBar) mv.findViewById(R.id.progress);
                if (prog) {
                    if (pg != null && pg.getVisibility() != View.VISIBLE) {
                        pg.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (pg != null && pg.getVisibility() != View.GONE) {
                        pg.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ex) {
            MyLog.e(TAG, "Couldn't set status: " + ex.getMessage());
        }

    }
    // endregion

    private void showVoicemailActionsPopup(final VRActivity vrActivity) {
        // Builds a full-width popup with listen, call-back and dismiss actions for one voicemail
        // row.
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View voicemailActionsDialogView = layoutInflater.inflate(R.layout.voicemail_actions_popup, null);
        voicemailActionsPopup = new PopupWindow(voicemailActionsDialogView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (Build.VERSION.SDK_INT >= 21) {
            voicemailActionsPopup.setElevation(5.0f);
        }

        Button listenButton = (Button) voicemailActionsDialogView.findViewById(R.id.voicemailActionsPopupListenButton);
        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // state 1 marks the message as listened to
                if (vrActivity.getMessageState() != 1) {
                    BcmSyncUtils.updateMessageState(getContext(), vrActivity.getActId(), 1, true);
                }

                // Only one player exists at a time: a running one is closed before a new one is
                // created for the selected voicemail.
                if (voicemailPlayer == null) {
                    voicemailPlayer = new VoicemailPlayer(viewContainer, R.id.recent_activities_voicemail_player_container,
                            vrActivity, ActivityFragment.this, true, VoicemailPlayer.ProgressDialogStyle.STANDART);
                } else {
                    voicemailPlayer.closeVoicemailPlayerBar();
                    voicemailPlayer = null;
                    voicemailPlayer = new VoicemailPlayer(viewContainer, R.id.recent_activities_voicemail_player_container,
                            vrActivity, ActivityFragment.this, true, VoicemailPlayer.ProgressDialogStyle.STANDART);
                }

                voicemailActionsPopup.dismiss();
            }
        });

        Button callBackButton = (Button) voicemailActionsDialogView.findViewById(R.id.voicemailActionsPopupCallBackButton);
        callBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneNumber = vrActivity.getTNum();
                startCall(phoneNumber);
                voicemailActionsPopup.dismiss();
            }
        });

        Button cancelButton = (Button) voicemailActionsDialogView.findViewById(R.id.voicemailActionsPopupDismissButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                voicemailActionsPopup.dismiss();
            }
        });

        // Focusable and not outside-touchable, so the popup takes input until one of its buttons
        // dismisses it; dimBehind needs it to be shown first so its window views exist.
        voicemailActionsPopup.setFocusable(true);
        voicemailActionsPopup.setOutsideTouchable(false);
        voicemailActionsPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        voicemailActionsPopup.showAtLocation(viewContainer, Gravity.CENTER, 0, 0);
        dimBehind(voicemailActionsPopup);
    }

    /**
     * Shows a warning before dialing the formatted number; the only button both stores the "do not
     * show" choice, if ticked, and places the call.
     */
    private void showCallWarningDialog(final String phoneNumber) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View callWarningDialogView = layoutInflater.inflate(R.layout.outgoing_call_warning_popup, null);
        callWarningPopup = new PopupWindow(callWarningDialogView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (Build.VERSION.SDK_INT >= 21) {
            callWarningPopup.setElevation(5.0f);
        }

        TextView descriptionTextView = (TextView) callWarningDialogView.findViewById(R.id.outgoingCallWarningPopupMessageTextView);
        descriptionTextView.setText(String.format(getString(R.string.outgoing_call_warning_popup_message_text),
                MyUtils.formatPhoneNumber2(phoneNumber, true)));

        doNotShowMeCallWarningCheckBox = (CheckBox) callWarningDialogView.findViewById(R.id.outgoingCallWarningPopupDoNotShowMeCheckBox);

        Button dismissCallWarningButton = (Button) callWarningDialogView.findViewById(R.id.outgoingCallWarningPopupDismissButton);
        dismissCallWarningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (doNotShowMeCallWarningCheckBox.isChecked()) {
                    BCAPreference.setPrefShowCallWarningDialog(getContext(), true);
                }
                callWarningPopup.dismiss();
                startCall(phoneNumber);
            }
        });

        callWarningPopup.setFocusable(true);
        callWarningPopup.setOutsideTouchable(false);
        callWarningPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        callWarningPopup.showAtLocation(viewContainer, Gravity.CENTER, 0, 0);
        dimBehind(callWarningPopup);
    }

    /**
     * Dims the screen behind a popup that is already showing by changing the layout params of the
     * popup's top window view. Without a background, that view is the content view's parent on API
     * 23 and above, or the content view itself below it. With a background there is one more
     * wrapper level, so it is the grandparent on API 23 and above, or the parent below it.
     */
    private void dimBehind(PopupWindow popupWindow) {
        View container;
        if (popupWindow.getBackground() == null) {
            if (Build.VERSION.SDK_INT >= 23) {
                container = (View) popupWindow
                        .getContentView()
                        .getParent();
            } else {
                container = popupWindow.getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                container = (View) popupWindow
                        .getContentView()
                        .getParent()
                        .getParent();
            } else {
                container = (View) popupWindow.getContentView().getParent();
            }
        }
        Context context = popupWindow.getContentView().getContext();
        WindowManager wm = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE );
        // The cast holds only because container is the view added to the window manager; the dim
        // flag and 0.7 amount then take effect through updateViewLayout.
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = 0.7f;
        wm.updateViewLayout( container, p );
    }

}
