/*
 * Lets the user edit and delete notes, either all notes or only those of one address-book contact
 * chosen by the "editcustomernotes" and "addrbkid" extras. onCreate opens the database, wraps the
 * notes cursor in an edit adapter and asks SyncService to fetch notes. A non-cancellable progress
 * dialog is shown at start, when the adapter reports an update starting, and on a DATASET CHANGING
 * INTENT NOTES broadcast; a DATASET CHANGED INTENT broadcast requeries the cursor, rebuilds the
 * adapter's map and hides the dialog. The receiver is registered only between onResume and
 * onPause, and onResume requeries to cover broadcasts missed meanwhile.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.github.clans.fab.FloatingActionButton;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.android.bca.ui.component.NotesListEditCursorAdapter;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.HashMap;

public class NoteListActivity extends AuthenticatedActivity {
	/**
	 * Result code set, with "updated" true, when the user navigates up.
	 */
	private static final int
			ACTIVITY_RESULT_EDIT_NOTES = 2;
	private static final String TAG = "NoteListAct";
	public headerDisplay header = new headerDisplay();
	public NoteView nv=new NoteView();
	/**
	 * The filter starts with DATASET CHANGED INTENT and the constructor adds DATASET CHANGING
	 * INTENT NOTES.
	 */
	IntentFilter intent_filter = new IntentFilter("DATASET CHANGED INTENT");
	private NotesListEditCursorAdapter
			m_NoteListCursorAdapter = null;
	private BCMDB m_bcmDb = null;
	private Cursor m_cNote = null;
	private Activity m_ParentActivity = null;
	private String m_sAddrbkId = "";
	private boolean m_bEditCustomerNotes = false;
	/**
	 * Set in onPause; onResume checks it to decide whether to hide the progress dialog.
	 */
	private boolean m_bPaused = false;
	private ProgressDialog loadingDialog;
	private FloatingActionButton deleteNoteFAB;
	private ListView notesListView;
    public NoteListActivity(){
        intent_filter.addAction("DATASET CHANGING INTENT NOTES");
    }
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {


			// The action defaults to an empty string so an intent without one matches neither
			// branch.
			String action = "";
			if (!MyUtils.isEmpty(intent.getAction()))
				action = intent.getAction();

			if (action.equals("DATASET CHANGED INTENT")) {
				updateUIData();
			} else if (action.equals("DATASET CHANGING INTENT NOTES")) {
				showProgressBar();
			}
		}
	};
	/**
	 * requery refreshes the same cursor in place, rebuildMap then updates the adapter's state from
	 * it, and the dialog is hidden last. Either object may be null when onCreate found no cursor.
	 */
	private void updateUIData() {


		if (m_cNote != null){
			m_cNote.requery();
		}
		if(m_NoteListCursorAdapter != null){
			m_NoteListCursorAdapter.rebuildMap();
		}

		hideProgressBar();
	}

	public Activity getParentActivity() {
		return m_ParentActivity;
	}

	public void fetchNoteList(){
		MyLog.i(TAG, "fetchNoteList");
		// A failure to start the sync is logged and swallowed, so the screen still opens with
		// local data.
		try {
				SyncService.startSyncService(this, SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.NOTES, TAG + ":fetchNoteList");
		} catch (Exception exception) {
			MyLog.d(TAG, "failed to fetchnote:" + exception);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.notes_edit_screen_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retval = true;
		switch (item.getItemId()) {


			// Up returns result 2 with "updated" true and then goes back; other items return false
			// so they are handled elsewhere.
			case android.R.id.home: {
				Bundle bundle = new Bundle();
				bundle.putBoolean("updated", true);
				setResult(ACTIVITY_RESULT_EDIT_NOTES, new Intent().putExtras(bundle));
				onBackPressed();
				break;
			}
			default: {
				retval = false;
			}
			break;
		}

		return retval;
	}

	private void showDeleteNoteConfirmationDialog() {
            MyLog.v(TAG, "deleteNote:");
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.delete_note_confirmation_dialog_title);
            alertDialog.setMessage(getResources().getString(R.string.delete_note_confirmation_dialog_text));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirmation_dialog_positive_button_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The adapter performs the deletion; this activity passes 2 where the notes
                    // fragment passes 0.
                    m_NoteListCursorAdapter.updateDeleteNotes(SyncConstants.SyncOperation.DELETE, 2);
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
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyLog.d(TAG, "onCreate");
		setContentView(R.layout.bca_note_layout_edit);
		setActionBar();
		// The dialog cannot be cancelled by the user. It closes through hideProgressBar when the
		// DATASET CHANGED broadcast is handled, or on a resume after a pause.
		showProgressBar();
		deleteNoteFAB = (FloatingActionButton) findViewById(R.id.notes_edit_screen_fab);
		deleteNoteFAB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteNoteConfirmationDialog();
			}
		});
		notesListView = (ListView) findViewById(R.id.listViewEditNotes);
		m_bcmDb = BCMDB.getInstance(this);
		m_bcmDb.open();

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				try {
					// A failure reading the extras leaves the screen showing all notes.
					m_bEditCustomerNotes = extras.getBoolean("editcustomernotes");
					if (m_bEditCustomerNotes) {
						m_sAddrbkId = extras.getString("addrbkid");
						MyLog.d(TAG, "onCreate: Editing Customer Notes for addrbkId=" + MyUtils.STR(m_sAddrbkId));
					}
				} catch (Exception ex) {
					MyLog.i(TAG, "onCreate: we are not editing customer notes - show all notes");
				}
			}
		}

			if (m_bEditCustomerNotes) {
				m_cNote = m_bcmDb.fetchNoteCusomerNameCallNumberByContactId(m_sAddrbkId);
			} else {
				m_cNote = m_bcmDb.fetchNoteCusomerNameCallNumber();
			}

			MyLog.d(TAG, "notelist: Activity, fetched notes count: " +
						(m_cNote != null ? m_cNote.getCount() + "" : "null"));
			/**
			 * If we have a non-null Notes cursor having at least on entry, build the list view
			 * right away
			 */
			if (m_cNote != null && m_cNote.getCount() >= 1) {
				// startManagingCursor ties the cursor to the activity's lifecycle. The fetch is
				// requested after the adapter is attached, so a later DATASET CHANGED broadcast
				// refreshes a list that already exists.
				startManagingCursor(m_cNote);
				m_NoteListCursorAdapter = new NotesListEditCursorAdapter(this, m_cNote);
				notesListView.setAdapter(m_NoteListCursorAdapter);
				fetchNoteList();
			} else {  //Request the notes list, then build the list view from the requeried cursor

				// With no rows the fetch is started first and the adapter is built on the
				// requeried cursor anyway, so a later DATASET CHANGED broadcast can fill it. With
				// a null cursor no adapter is made and the list stays empty.
				fetchNoteList();
				if (m_cNote != null) {
					m_cNote.requery();
					startManagingCursor(m_cNote);
					m_NoteListCursorAdapter = new NotesListEditCursorAdapter(this, m_cNote);
					notesListView.setAdapter(m_NoteListCursorAdapter);
				} else {
					MyLog.e(TAG, "onCreate:Failed to load cursor!!!");
				}
			}

			// The header, list view and edit listener are wired only when an adapter exists. The
			// listener shows the delete button only in edit mode and shows the progress dialog
			// when an update starts.
			if (m_NoteListCursorAdapter != null) {
				m_NoteListCursorAdapter.setMainHeader((FrameLayout) findViewById(R.id.main_header_anchor_noteslist));
				m_NoteListCursorAdapter.setAdapterView(notesListView);

				m_NoteListCursorAdapter.setEditModeListener(new NotesListEditCursorAdapter.EditModeListener() {
					@Override
					public void onToggleEditMode(boolean isEditing) {
						if(isEditing){
							deleteNoteFAB.setVisibility(View.VISIBLE);
						}else{
							deleteNoteFAB.setVisibility(View.GONE);
						}
					}

					@Override
					public void updateStarted() {
						showProgressBar();
					}
				});

			}

		}

		private void showProgressBar ()
		{
			// Any dialog still showing is dismissed first, so at most one exists and the field
			// always refers to the newest.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage("Please wait...");
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		private void hideProgressBar ()
		{
			// Does nothing when no dialog is showing.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}

		/**
		 * Stores the parent that setParentResult later casts to TabEditNotesActivity, so it must
		 * be called with such an activity before setParentResult.
		 */
		public void registerParentActivity (Activity parent){
			MyLog.i(TAG, "registerParentActivity");
			m_ParentActivity = parent;
		}

		public boolean isEditCustomerNotes () {
			return m_bEditCustomerNotes;
		}

		@Override
		public void onResume () {
			super.onResume();

			MyLog.i(TAG, "onResume: editing customer:" + m_bEditCustomerNotes);

			// Broadcasts sent while paused are missed because the receiver is unregistered in
			// onPause, so the data is requeried here and, after a pause, the progress dialog that
			// the missed DATASET CHANGED broadcast would have hidden is hidden too.
			if (m_cNote != null) {
				MyLog.i(TAG, "onResume:Calling requery!");
				m_cNote.requery();
			}
			// Only after a pause, since a first resume must keep the dialog shown at creation
			// until data arrives.
			if (m_bPaused)
				hideProgressBar();
			// The header anchor is made visible on every resume.
			View headerView = findViewById(R.id.main_header_anchor_noteslist);
			if (headerView != null)
				headerView.setVisibility(View.VISIBLE);

			if (m_NoteListCursorAdapter != null)
				m_NoteListCursorAdapter.rebuildMap();
			if(broadcastReceiver!=null) {
				registerReceiver(broadcastReceiver, intent_filter);
			}
		}

		@Override
		public void onPause () {

			super.onPause();
			m_bPaused = true;
			if (broadcastReceiver != null)
				unregisterReceiver(broadcastReceiver);
		}

		@Override
		public void onStart () {
			super.onStart();
			BcmApp bcmapp = (BcmApp) getApplication();
			GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
		}

		@Override
		public void onDestroy () {
			// The dialog is dismissed before the activity goes so it is not left attached to a
			// destroyed window.
			hideProgressBar();
			super.onDestroy();
			MyLog.d(TAG, "onDestroy");
		}


		private void setActionBar () {

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			ActionBar actionbar = getSupportActionBar();
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
		}

		public void setParentResult () {
            ((TabEditNotesActivity) m_ParentActivity).setCustDetailResult();
		}

		/**
		 * Holds a last and a current color, both -1 until set, and a last header view, through
		 * plain getters and setters.
		 */
		public class headerDisplay {
			int lastcolor = -1, currcolor = -1;
			RelativeLayout lastview;

			public headerDisplay() {

			}

			public int getlast() {
				return lastcolor;
			}

			public void setlast(int last) {
				lastcolor = last;
			}

			public int getcurr() {
				return currcolor;
			}

			public void setcurr(int curr) {
				currcolor = curr;
			}

			public RelativeLayout getlastview() {
				return lastview;
			}

			public void setlastview(RelativeLayout view) {
				lastview = view;
			}
		}

		/**
		 * Maps an int key to an id; setId replaces any existing value, and getId returns -1 for an
		 * unknown key. Example: after setId(3, 17), getId(3) is 17 and getId(4) is -1.
		 */
		public class NoteView {
			HashMap<Integer, Integer> NIds = new HashMap<Integer, Integer>();

			public NoteView() {

			}

			public void setId(int key, int id) {
				if (NIds.containsKey(key)) {
					NIds.remove(key);
					NIds.put(key, id);
				} else {
					NIds.put(key, id);
				}
			}

			public int getId(int key) {
				if (NIds.containsKey(key)) {
					return NIds.get(key);
				} else {
					return -1;

				}
			}

		}


	public enum NotesOperation {
		UPDATE,
		DELETE
	}
}
