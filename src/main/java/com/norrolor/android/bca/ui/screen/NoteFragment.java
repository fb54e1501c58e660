/*
 * Shows the notes list in a fragment. A loader with id 6, built with this fragment as its task,
 * gets its cursor from runMyTask, and onLoadFinished swaps that cursor into the list adapter and
 * shows an empty-state or loading message. On each resume the fragment registers for the sync
 * service's REFRESH STARTED and REFRESH ENDED broadcasts and asks SyncService to fetch notes; when
 * a NOTES refresh ends, the loader is forced to reload so the list picks up new rows. The floating
 * button opens NewNoteActivity, or, while the adapter is in edit mode, confirms and deletes the
 * selected notes.
 */
package com.norrolor.android.bca.ui.screen;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.NoteListCursorAdapter;
import com.norrolor.android.bca.util.MyTaskLoader;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.LinkedHashMap;

public class NoteFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, MyTaskLoader.IMyTask {
    final private static String TAG = "ActivityFrag";
    private static final LinkedHashMap<String, String> map = new LinkedHashMap<>();

    private BCMDB m_bcmDb = null;
    private ListView listViewNotes ;
    private NoteListCursorAdapter
        m_ActivityListCursorAdapter = null;
    private SwipeRefreshLayout swipeRefreshNotes;

    private View rootView;
    private FloatingActionButton notesFab;
    /**
     * Passed to the adapter in onCreate before any load has run; loaded data reaches the adapter
     * later through swapCursor, not through this field.
     */
    private Cursor cursor;

    /**
     * The filter starts with REFRESH STARTED and the constructor adds REFRESH ENDED, so one
     * receiver hears both ends of a sync.
     */
    IntentFilter intent_filter = new IntentFilter("REFRESH STARTED");

    static {
        map.put("", "Notes");
    }

    public NoteFragment() {
        intent_filter.addAction("REFRESH ENDED");
    }

    /**
     * Runs when a NOTES refresh starts: shows the pull-to-refresh spinner and hides the status
     * line by passing an empty message.
     */
    protected void startedSync(String subaction) {

        swipeRefreshNotes.setRefreshing(true);
        setStatus("", false);
    }

    /**
     * Only stops the spinner and notifies the adapter; the new data is loaded by the runQTask call
     * that the receiver makes right after this.
     */
    protected void stoppedSync(String subaction) {

        swipeRefreshNotes.setRefreshing(false);
        if(m_ActivityListCursorAdapter != null) {
            m_ActivityListCursorAdapter.notifyDataSetChanged();
        }
    }

    private BroadcastReceiver
    broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String subaction = intent.getStringExtra("ELEMENT");
            if(!MyUtils.isEmpty(action) && !MyUtils.isEmpty(subaction)){
                if(action.equalsIgnoreCase("REFRESH STARTED") &&
                        subaction.equalsIgnoreCase(SyncConstants.SyncElement.NOTES.name())) {
                    startedSync(subaction);
                } else if(action.equalsIgnoreCase("REFRESH ENDED") &&
                        subaction.equalsIgnoreCase(SyncConstants.SyncElement.NOTES.name())){
                    stoppedSync(subaction);
                    runQTask();
                }
            }
        }

    };

    /**
     * The last argument tags the request as coming from "SyncUtils:ActivityFrag". Called from
     * pull-to-refresh and from every onResume.
     */
    private void dispatchFetchRequest() {

        SyncService.startSyncService(getActivity(), SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.NOTES, "SyncUtils:" + TAG);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        m_ActivityListCursorAdapter = new NoteListCursorAdapter(getActivity(), cursor);
        m_ActivityListCursorAdapter.setEditModeListener(new NoteListCursorAdapter.EditModeListener() {
            @Override
            public void onToggleEditMode(boolean isEditing) {

                setFABStyle(isEditing);
            }
        });
    }

    /**
     * Edit mode shows a trash icon on the delete color; otherwise the add icon on the normal tint.
     */
    private void setFABStyle(boolean isEditing){
        if(isEditing){
            notesFab.setImageResource(R.drawable.trash_icon);
            notesFab.setColorNormalResId(R.color.deleteButtonBackgroundColor);
        }else{
            notesFab.setImageResource(R.drawable.add_action_icon);
            notesFab.setColorNormalResId(R.color.floatingActionButtonTintColor);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Setup the view
        rootView = inflater.inflate(R.layout.bca_note_layout, container, false);

        listViewNotes = (ListView) rootView.findViewById(R.id.listViewNotes);
        swipeRefreshNotes = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshNotes);
        listViewNotes.setAdapter(m_ActivityListCursorAdapter);
        swipeRefreshNotes.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                dispatchFetchRequest();
            }
        });
        notesFab = (FloatingActionButton) rootView.findViewById(R.id.notes_main_screen_fab);
        notesFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The one button has two jobs, chosen by the adapter's edit state at click time.
                if(m_ActivityListCursorAdapter.isInEdit()){
                    showDeleteNoteConfirmationDialog();
                }else{
                    MyLog.d(TAG, "Create New Note...");
                    Intent i = new Intent(getActivity(), NewNoteActivity.class);
                    i.putExtra("autoclosetimer", false);
                    i.putExtra("createnewnote",true);
                    getActivity().startActivity(i);
                }
            }
        });
        setHasOptionsMenu(true);


        return rootView;
    }

    /**
     * The positive button passes DELETE and 0 to the adapter, which does the deletion; the
     * negative button only cancels the dialog.
     */
    private void showDeleteNoteConfirmationDialog() {
        MyLog.v(TAG, "deleteNote:");
        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle(R.string.delete_note_confirmation_dialog_title);
        alertDialog.setMessage(getResources().getString(R.string.delete_note_confirmation_dialog_text));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirmation_dialog_positive_button_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                m_ActivityListCursorAdapter.updateDeleteNotes(SyncConstants.SyncOperation.DELETE, 0);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirmation_dialog_negative_button_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MyLog.v(TAG, "CANCEL button pressed");
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // The loader is started only once the view exists, because onLoadFinished and setStatus
        // read rootView and listViewNotes.
        buildView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Any items already in the menu are cleared before the superclass call, so this screen
        // adds none of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }


    private void buildView() {

        this.initLoader();
        runQTask();
    }

    /**
     * Loader 6 lives in the activity's LoaderManager. An existing, not-reset one is restarted with
     * this fragment as its callbacks so its results reach this instance; otherwise a new one is
     * created through onCreateLoader.
     */
    private void initLoader() {

        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(6);

        // Restart an existing loader, otherwise create a new one
        if(loader != null && !loader.isReset())
            getActivity().getSupportLoaderManager().
                    restartLoader(6, null, this);
        else
            getActivity().getSupportLoaderManager().initLoader(6, null, this);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Set the title for the activity
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.note_fragment_title);
        // Registered in onResume and unregistered in onPause, so only a resumed fragment reacts to
        // sync broadcasts; broadcasts sent while paused are not received, and each resume starts a
        // fresh fetch.
        if (broadcastReceiver!=null) {
            getActivity().registerReceiver(broadcastReceiver, intent_filter);
        }
        dispatchFetchRequest();
    }

    @Override
    public void onPause() {

        super.onPause();
        if (broadcastReceiver!=null)
            getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onStart() {

        super.onStart();
        BcmApp bcmapp = (BcmApp) getActivity().getApplication();
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(),getClass().getSimpleName());
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroyView() {

        // The loader is destroyed with the view because its callbacks touch this view's widgets;
        // the next onViewCreated creates it again through initLoader.
        getActivity().getSupportLoaderManager().destroyLoader(6);
        super.onDestroyView();
    }

    /**
     * forceLoad makes the loader run the query again even after it has delivered data; nothing
     * happens if loader 6 does not exist yet.
     */
    private void runQTask() {

        Loader<Object> loader = getActivity().getSupportLoaderManager().getLoader(6);
        if(loader != null)
            loader.forceLoad();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new MyTaskLoader(getActivity(), this);
    }

    @SuppressLint("NewApi")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        try {
            // An empty cursor shows "Loading Notes" with a progress bar when notes were never
            // synced (last sync time 0), otherwise "No Notes."; a null cursor or one with rows
            // hides the message.
            if(data!=null && data.getCount()==0) {
                if (BCAPreference.getLastSyncNotes(getActivity())==0L)
                    setStatus("Loading Notes. Please wait...", true);
                else
                    setStatus("No Notes. ", false);
            } else
                setStatus("", false);
            // swapCursor hands back the previous cursor, which is closed here unless already
            // closed; a failure while closing is ignored so the rest of the update still runs.
            Cursor oldCursor = m_ActivityListCursorAdapter.swapCursor(data);
            if(oldCursor != null) {
                try
                {
                    if (!oldCursor.isClosed()) oldCursor.close();
                }
                catch(Exception e)
                {
                    // Failures closing the old cursor are ignored
                }
            }

            // The header anchor is looked up in the current view, and null is passed when there is
            // no view yet.
            m_ActivityListCursorAdapter
                .setMainHeader((FrameLayout)
                    (rootView != null? rootView.findViewById(R.id.main_header_anchor_noteslist)
                            : null));

            // The adapter is reattached only if the list view is not already showing it.
            if(listViewNotes.getAdapter() != m_ActivityListCursorAdapter)
                listViewNotes.setAdapter(m_ActivityListCursorAdapter);

        } catch (Exception e) {
            // Any failure during the update is caught and logged only when MyLog.ERROR is set, so
            // a bad load never crashes the screen.
            if(MyLog.ERROR)
                MyLog.e(TAG, "Exception noted in LOAD FINISHED: " + MyUtils.getStackTrace(e, true));
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // On reset the adapter is left with no cursor and the old cursor is closed, so the list no
        // longer reads from it.
        Cursor oldCursor = m_ActivityListCursorAdapter.swapCursor(null);
        if(oldCursor != null) {
            try
            {
                if (!oldCursor.isClosed()) oldCursor.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Cursor runMyTask() {

        Cursor cursor = null;
        long  start_time = System.currentTimeMillis();
        m_bcmDb = BCMDB.getInstance(getActivity());
        m_bcmDb.open();
        cursor = m_bcmDb.fetchNoteCusomerNameCallNumber();
        Log.e(TAG, "TIME TAKEN: "+(System.currentTimeMillis()-start_time));

        return cursor;
    }

    /**
     * An empty status hides the whole message view; otherwise the text is set, the view shown, and
     * the progress bar shown only when prog is true. Visibility is changed only when it differs.
     * Any failure, such as rootView still being null, is logged instead of thrown.
     */
    private void setStatus(String status, boolean prog) {

        try{
            View messageView = rootView.findViewById(R.id.message);

            if(MyUtils.isEmpty(status)){
                if(messageView != null && messageView.getVisibility() != View.GONE)
                    messageView.setVisibility(View.GONE);
            }
            else{

                TextView textView = (TextView)messageView.findViewById(R.id.text);
                if(textView != null) {
                    textView.setText(status);
                    if(messageView.getVisibility() != View.VISIBLE )
                        messageView.setVisibility(View.VISIBLE);
                }
                ProgressBar progressBar = (ProgressBar)messageView.findViewById(R.id.progress);
                if(prog) {
                    if(progressBar != null)
                        if(progressBar.getVisibility() != View.VISIBLE)
                            progressBar.setVisibility(View.VISIBLE);
                } else {
                    if(progressBar != null)
                        if(progressBar.getVisibility() != View.GONE)
                            progressBar.setVisibility(View.GONE);
                }
            }
        }
        catch(Exception e){
            MyLog.e(TAG, "Couldn't set status: "+e.getMessage());
        }

    }


}
