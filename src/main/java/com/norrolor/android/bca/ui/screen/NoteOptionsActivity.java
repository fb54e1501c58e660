/*
 * Shows up to three quick notes and a switch, both read from preferences, and keeps the note list
 * in step with the server. getData fills the shared fields, and populateViews pushes the notes
 * into the adapter. Every background task runs runAsync, which uploads the current notes when
 * isSave was set and otherwise calls BCARequest.getPreNotesArray. onResume starts a task with
 * isSave unset, while the save menu action and note removal set it first. done shows an error on
 * failure and then always reloads from preferences, so the screen reflects what is stored.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.ui.component.QuickNoteListener;
import com.norrolor.android.bca.ui.component.QuickNotesAdapter;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class NoteOptionsActivity extends AuthenticatedActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, IRunAsync, QuickNoteListener {

    private static final String TAG = "NoteOptionsActivity";

    SwitchCompat switchNoteAfterCall;
    EditText etNewNote;
    LinearLayout llNewNote;
    Button btnAddNote;
    RecyclerView recyclerViewNotes;
    QuickNotesAdapter notesAdapter;

    /**
     * Cached switch state from preferences, used only to set the switch before its listener is
     * attached.
     */
    private boolean existingSetting = false;
    /**
     * Replaced as a whole by getData and by the adapter's list; runAsync reads it inside the
     * background task to build the upload array.
     */
    private List<String> notes = new LinkedList<String>();

    /**
     * One-shot flag that tells the next runAsync to upload rather than fetch.
     */
    private boolean isSave = false;

    /**
     * Called when Activity is first created.
     * @param savedInstanceState previously saved state, if any
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_options_layout);

        // Must run before the views are bound, because the switch state and the adapter's initial
        // list come from these fields.
        getData();
        setActionBar();

        llNewNote = (LinearLayout) findViewById(R.id.llNewNote);
        etNewNote = (EditText) findViewById(R.id.etNewNote);
        btnAddNote = (Button) findViewById(R.id.btnAddNote);
        btnAddNote.setOnClickListener(this);

        switchNoteAfterCall = (SwitchCompat) findViewById(R.id.switchNoteAfterCall);
        // The state is set before the listener is attached, so this initial value is not written
        // back to preferences through onCheckedChanged.
        switchNoteAfterCall.setChecked(existingSetting);
        switchNoteAfterCall.setOnCheckedChangeListener(this);

        recyclerViewNotes = (RecyclerView) findViewById(R.id.recyclerViewNotes);
        recyclerViewNotes.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerViewNotes.setLayoutManager(new LinearLayoutManager(this));
        notesAdapter = new QuickNotesAdapter(this, notes, this);
        recyclerViewNotes.setAdapter(notesAdapter);
        // Reads preferences again and hands the list to the adapter.
        refreshData();
    }

    private void setActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setSubtitle(null);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);

        actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Hook up any menu items here
        getMenuInflater().inflate(R.menu.quick_notes_action_bar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_bar_edit_quick_notes:
                // The same menu item toggles between entering edit mode and saving, and its title
                // is swapped to match.
                if (notesAdapter.getEditMode()) {
                    item.setTitle(R.string.toolbar_edit_button_text);
                    llNewNote.setVisibility(View.GONE);
                    notesAdapter.enableEditMode(false);
                    // The adapter's list, including any added notes, becomes the list that
                    // runAsync uploads.
                    notes = notesAdapter.getData();
                    saveNotesToServer();
                } else {
                    notesAdapter.enableEditMode(true);
                    llNewNote.setVisibility(View.VISIBLE);
                    etNewNote.requestFocus();
                    item.setTitle(R.string.toolbar_save_button_text);
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Reloads the stored notes and shows them.
     **/
    public void refreshData() {
        getData();
        populateViews();
    }

    /**
     * Reads the toggle state and the notes from the preferences.
     **/
    private void getData() {
        existingSetting = BCAPreference.getNoteToggleState(this);
        // Arrays.asList is fixed-size and backed by the array, so it is copied into a LinkedList
        // to allow later changes; the array from preferences must not be null.
        notes = new LinkedList<String>(Arrays.asList(BCAPreference.getNoteOptions(this)));
    }

    @Override
    public void onResume() {
        super.onResume();

        BcmSyncUtils sy = new BcmSyncUtils();
        // The task receives this activity as its IRunAsync; isSave is unset here, so this run
        // takes the fetch branch.
        BcmSyncUtils.BcmRunAsyncTask rt = sy.new BcmRunAsyncTask(this, true, false);
        rt.execute((Void[]) null);

        // Shows the current notes right away; done refreshes them again when the task finishes.
        populateViews();
    }

    private void populateViews() {
        notesAdapter.setData(notes);
    }

    protected void saveNotesToServer() {
        // isSave stays true until the next task reads it in runAsync, so that task uploads.
        isSave = true;

        BcmSyncUtils sy = new BcmSyncUtils();
        BcmSyncUtils.BcmRunAsyncTask rt = sy.new BcmRunAsyncTask(this, true, false);
        rt.execute((Void[]) null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnAddNote:
            // if notes.length is less than 3
            if (notes.size() < 3) {
                String newNote = etNewNote.getText().toString();
                // Blank input is rejected with a dialog; otherwise the text goes to the adapter
                // and the field is cleared.
                if (!MyUtils.isEmpty(newNote)) {
                    notesAdapter.addNote(etNewNote.getText().toString());
                    etNewNote.setText("");
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.quick_notes_empty_note_error_title).setMessage(R.string.quick_notes_empty_note_error_message)
                    .setNegativeButton(R.string.quick_notes_empty_note_error_btn_text, new DialogInterface.OnClickListener() {
                        // The button only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            // done
                        }
                    }).create().show();
                }
            } else {
                new AlertDialog.Builder(this).setTitle(R.string.quick_notes_max_note_error_title).setMessage(R.string.quick_notes_max_note_error_message)
                .setNegativeButton(R.string.quick_notes_max_note_error_btn_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // done
                    }
                }).create().show();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch is saved locally at once and is not sent to the server.
        BCAPreference.setNoteToggleState(this, isChecked);
    }

    @Override
    public boolean runAsync() {
        boolean success;
        // The flag is read and cleared before any request, so a later task fetches unless
        // saveNotesToServer sets it again.
        boolean save = isSave;
        isSave = false;
        if (save) {
            // Success means the upload call returned a non-null result; the array is sized to the
            // list, so toArray fills it exactly.
            success = (BCARequest.setPreNotesArray(this, notes.toArray(new String[notes.size()])) != null);
        } else {
            // The fetched list is used only to decide success here.
            ArrayList<String> retval = BCARequest.getPreNotesArray(this);
            success = (retval != null);
        }

        return success;
    }

    @Override
    public void done(boolean result) {
        if (!result) {
            // The error message is derived from the last recorded response code of the request
            // layer.
            BCAUtils.showErrorDialog(this, AndroidUtils.interpretLastResponseCode(VRRequest
                    .getLastResponseCode()), "NotesPredef");
        }

        // Runs on both success and failure, so the list always shows what preferences hold after
        // the task.
        refreshData();
    }

    @Override
    public void onStart() {
        super.onStart();

        BcmApp bcmapp = (BcmApp) getApplication();
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalyticsUtils.activityStop(this);
    }


    @Override
    public void removedNote(int index) {
        // A removal through the adapter is uploaded at once, without waiting for the edit-mode
        // save action.
        notes = notesAdapter.getData();
        saveNotesToServer();
    }

}
