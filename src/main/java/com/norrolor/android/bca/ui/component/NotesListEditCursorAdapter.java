/*
 * Shows a cursor of notes grouped into Today, Tomorrow and Later sections by each note's color
 * value, with a checkbox on each row for selecting notes and a button bar that moves the selected
 * notes to another group. buildMap walks the whole cursor once and records, for each section
 * label, every note's row position and whether that row starts a section. bindView, the
 * SectionIndexer methods and the floating header all read that map. Checking the first box shows
 * the button bar and tells the EditModeListener, and unchecking the last box hides it. A bar
 * button recolors and syncs the selected notes, then clears the selection. The listener must be
 * set before anything reaches withdrawEditOptions or displayEditOptions, including setMainHeader
 * or setOptions when the bar was not found at construction.
 */
package com.norrolor.android.bca.ui.component;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.persistance.Notes;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.SyncService;
import com.norrolor.api.vr.VRNote;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class NotesListEditCursorAdapter extends CursorAdapter implements SectionIndexer
{
    private static final String TAG = "NoteListCurAdapt";
    /**
     * Maps each section label to the entries of its notes in cursor order; only buildMap fills it.
     */
    private HashMap<String, ArrayList<NoteEntry>> ItemMap = new HashMap<String, ArrayList<NoteEntry>>();
    /**
     * Distinct section labels in order of first appearance in the cursor; an index into this list
     * is the section number used by SectionIndexer.
     */
    private ArrayList<String> mContainers = new ArrayList<>();
    private FrameLayout mHeader;
    private TextView mHeaderText;
    private Button mHeaderHolder;
    private AdapterView<NotesListEditCursorAdapter> mAdapterView;
    private TextView tv_selectedcount = null;
    private Context c = null;
    /**
     * Edit button bar looked up from the hosting Activity; when the layout has no such view it
     * stays null and no bar buttons are wired.
     */
    private View edit = null;
    /**
     * Cursor that buildMap walks; swapCursor keeps it pointing at the adapter's current cursor.
     */
    private Cursor m_cursor;
    private Context m_context;
    private LayoutInflater m_Inflater;
    private BCMDB m_bcmDb;
    /**
     * Notes checked in edit mode; the three bar buttons act on this list and then empty it.
     */
    private ArrayList<VRNote> mNotesSelectedList = new ArrayList<VRNote>();
    private boolean isEditing;
    private EditModeListener editModeListener;

    public NotesListEditCursorAdapter(Context context, Cursor c)
    {
        // Passing true asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, c, true);
        m_bcmDb = BCMDB.getInstance(context);
        this.c = context;
        m_context = context;
        m_cursor = c;
        m_Inflater = LayoutInflater.from(context);
        // The context is cast to Activity there, so this adapter needs an Activity context.
        setEditOptions();
        // Built now so the first bindView calls can already decide which rows show a section
        // header.
        buildMap();
    }

    private void setEditOptions() {
        edit = ((Activity)c).findViewById(R.id.notes_edit_screen_edit_buttons);
        if (edit != null) {
            View tod = edit.findViewById(R.id.id_btn_today);
            tod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyLog.d(TAG, "Today button pressed");
                    // Each button passes its group's color value (0, 1 or 2), which
                    // getTextFromColor turns into Today, Tomorrow or Later.
                    updateDeleteNotes(SyncConstants.SyncOperation.UPDATE, 0);
                }
            });
            View tom = edit.findViewById(R.id.id_btn_tomorrow);
            tom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyLog.d(TAG, "Today button pressed");
                    updateDeleteNotes(SyncConstants.SyncOperation.UPDATE, 1);
                }
            });
            View lat = edit.findViewById(R.id.id_btn_later);
            lat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyLog.d(TAG, "Today button pressed");
                    updateDeleteNotes(SyncConstants.SyncOperation.UPDATE, 2);
                }
            });
        }
    }

    public void setMainHeader(FrameLayout header) {
        // Hook up to the primary header of the notes list
        buildMap();
        mHeader = header;
        if (mHeader != null) {
            // The views are looked up only while unset, so a later call with a different header
            // keeps the first header's title and anchor.
            if (mHeaderText == null) {
                mHeaderText = (TextView) mHeader.findViewById(R.id.header_title);
            }
            if (mHeaderHolder == null) {
                mHeaderHolder = (Button) mHeader.findViewById(R.id.main_header_anchor_holder);
            }
        }
        // If the bar was missing at construction the lookup is retried; setOptions also hides the
        // bar and notifies the listener, so the listener must already be set.
        if (edit == null) {
            setOptions();
        }
    }

    public void setOptions() {
        setEditOptions();
        // Leaves the screen out of edit mode after the buttons are wired.
        withdrawEditOptions();
    }

    /**
     * The floating header depends on this: bindView reads the view's first visible position.
     */
    public void setAdapterView(AdapterView view) {
        this.mAdapterView = view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The subviews are found once here and cached in a ViewHolder so that bindView, which runs
        // for every row shown, needs no lookups.
        View view = m_Inflater.inflate(R.layout.note_list_item, parent, false);

        // Initialize view holder
        ViewHolder holder = new ViewHolder();
        holder.m_tvNoteTitle = (TextView) view.findViewById(R.id.tv_title);
        holder.m_tvNumber = (TextView) view.findViewById(R.id.tv_number);
        holder.m_tvNoteText = (TextView) view.findViewById(R.id.tv_note_text);
        holder.m_tvTime = (TextView) view.findViewById(R.id.tv_time);
        holder.m_header = view.findViewById(R.id.note_list_header_anchor);
        holder.m_editbox = (CheckBox) view.findViewById(R.id.notes_checkbox);
        holder.listItemView = view.findViewById(R.id.note_list_item_container);

        // Assign to tag
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cNote) {
        // Reads the current cursor row into a VRNote; its colId identifies the row for the
        // checkbox and section header lookups below.
        VRNote vrNote = Notes.fetchNoteJoinContactCall(cNote);
        String sNoteTxt = vrNote.getTxt();
        vrNote.getCallId();
        String sActivityId = vrNote.getActivityId();
        int iAddrkId = vrNote.getAddrBkId();
        int iLastMod = vrNote.getLastMod();
        int iColor = vrNote.getColor();
        String sContactFullName = vrNote.getContactDisplayName();
        String sCallNumber = vrNote.getCallNumber();
        String sNumberNumber = vrNote.getNumberNumber();
        MyLog.d(TAG, "Full Name=" + sContactFullName + " Call Number=" + sCallNumber + " Number Number=" + sNumberNumber);
        int id = vrNote.getColId();

        // Get  row view  Holder
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Set up values
        String sNoteType = "";

        // Note type
        if (!MyUtils.isEmpty(MyUtils.STR(sActivityId))) {
            sNoteType = "";
        } else if (iAddrkId > 0) {
            sNoteType = "";
        } else {
            sNoteType = "";
        }

        // Hide the section header by default
        if (holder.m_header != null) {
            holder.m_header.setVisibility(View.GONE);
        }

        if (holder.m_editbox != null) {
            // The listener is cleared before setChecked because a recycled view still carries the
            // listener bound for its previous note, which would otherwise add or remove that note
            // when the state is restored.
            holder.m_editbox.setOnCheckedChangeListener(null);
            holder.m_editbox.setChecked(getCheckedState(id));
            // The listener reads the note from this tag, so it always acts on the note most
            // recently bound to this view.
            holder.m_editbox.setTag((Object) vrNote);
            holder.m_editbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    VRNote tag = null;
                    try {
                        tag = (VRNote) buttonView.getTag();
                    } catch (Exception e) {
                        MyLog.e(TAG, "Failed to convert tag to VRNote " + e.toString());
                    }
                    setCheckedState((VRNote) tag, isChecked);
                }
            });
        }

        if (holder.listItemView != null) {
            holder.listItemView.setOnClickListener(new View.OnClickListener() {
                // Clicking the row toggles its checkbox
                @Override
                public void onClick(View v) {
                    // toggle fires the checkbox listener, so a row tap selects or deselects the
                    // note exactly as a tap on the box does.
                    holder.m_editbox.toggle();
                }
            });
        }

        TextView headertext = (TextView) holder.m_header.findViewById(R.id.header_title);
        if (headertext != null) {
            // The row shows its own section header only when buildMap marked it as starting a
            // section, for example the first Tomorrow row after the Today rows.
            if (isHeaderEnabled(id, getTextFromColor(iColor))) {
                headertext.setText(getTextFromColor(iColor));
                holder.m_header.setVisibility(View.VISIBLE);
            }
        }

        if (mHeader != null) {
            if (mAdapterView != null) {
                try {
                    // The floating header names the section of the first visible row; at position
                    // 0 it is hidden, because the top row draws its own header.
                    int position = mAdapterView.getFirstVisiblePosition();
                    if (position > 0) {
                        String label = getSectionLabelForPosition(position);
                        if (mHeaderText != null) {
                            mHeaderText.setText(label);
                        }
                        if (mHeaderHolder != null) {
                            mHeaderHolder.setTag(label);
                        }
                        if (mHeader.getVisibility() != View.VISIBLE) {
                            if (mHeader.getVisibility() != View.VISIBLE) {
                                mHeader.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (mHeader.getVisibility() != View.GONE) {
                        mHeader.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    MyLog.e(TAG, "Exception getting section header for floating label" + e.toString());
                    // Any failure hides the floating header rather than leaving a stale label
                    // showing.
                    mHeader.setVisibility(View.GONE);
                }
            }
        }

        // Note 
        if (holder.m_tvNoteTitle != null)
            holder.m_tvNoteTitle.setText(MyUtils.STR(Uri.decode(sNoteTxt)));

        // Number
        if (holder.m_tvNumber != null) {
            // Prefers the contact's name, then the formatted number, and hides the field when both
            // are empty.
            if (!MyUtils.isEmpty(sContactFullName)) {
                holder.m_tvNumber.setText(MyUtils.STR(sContactFullName));
                holder.m_tvNumber.setVisibility(View.VISIBLE);
            } else if (!MyUtils.isEmpty(sNumberNumber)) {
                holder.m_tvNumber.setText(MyUtils.formatPhoneNumber2(MyUtils.STR(sNumberNumber), true));
                holder.m_tvNumber.setVisibility(View.VISIBLE);
            } else {
                holder.m_tvNumber.setText(MyUtils.STR(""));
                holder.m_tvNumber.setVisibility(View.GONE);
            }
        }

        // Time
        if (holder.m_tvTime != null)
            holder.m_tvTime.setText(Html.fromHtml(MyUtils.STR(sNoteType + MyUtils.getTimeAsString(iLastMod))));
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Only the reference changes here; the section map still describes the old cursor until
        // rebuildMap or setMainHeader runs.
        m_cursor = newCursor;
        return super.swapCursor(newCursor);
    }

    /**
     * Matches on colId, the id bindView passes in, whereas setCheckedState finds duplicates by
     * noteId.
     */
    private boolean getCheckedState(int noteid) {
        if (mNotesSelectedList != null && mNotesSelectedList.size() > 0) {
            for (VRNote n : mNotesSelectedList) {
                if (n.getColId() == noteid) {
                    return  true;
                }
            }
        }
        return false;
    }

    /*
    Handling the selection of notes in edit mode
     */
    private void setCheckedState(VRNote noteid, boolean state) {
        int index = -1;
        if (mNotesSelectedList != null) {
            // If we don't have any values and some are toggled,
            // then enable the edit option set
            if (mNotesSelectedList.isEmpty() && state) {
                displayEditOptions();
            }

            // Should first see if the VRNote exists
            // so we don't duplicate
            index = getIndexFromNotesArray(noteid.getNoteId(), mNotesSelectedList);

            if (state) {
                if (index == -1) {
                    mNotesSelectedList.add(noteid);
                }
            } else {
                if (index != -1) {
                    // Removal goes by index, so the int overload of ArrayList.remove is used
                    // rather than an equality match.
                    mNotesSelectedList.remove(index);
                }
            }

            // If we have zero elements, then
            // disable edit option set
            if (mNotesSelectedList.isEmpty()) {
                withdrawEditOptions();
            }
            // The count text is refreshed after every check or uncheck.
            changeSelectionText();
        }
    }

    /**
     * Linear scan that returns the first match, or -1 when the list is null, empty or has no such
     * note.
     */
    private int getIndexFromNotesArray(int id, ArrayList<VRNote> notes) {
        if (notes != null && notes.size() > 0) {
            for (int ndx = 0; ndx < notes.size(); ndx++) {
                if (notes.get(ndx).getNoteId() == id) {
                    return ndx;
                }
            }
        }
        return -1;
    }

    private void changeSelectionText() {
        if (tv_selectedcount != null) {
            tv_selectedcount.setText(mNotesSelectedList.size() + " notes selected");
        }
    }

    /*
    Hides the edit buttons and leaves edit mode
     */
    private void withdrawEditOptions() {
        // Needs editModeListener to be non-null. The listener is notified even if edit
        // mode was already off.
        if (edit != null && edit.getVisibility() != View.GONE) {
            edit.setVisibility(View.GONE);
        }
        isEditing = false;
        editModeListener.onToggleEditMode(isEditing);
    }

    /**
     * Needs both edit and editModeListener to be non-null; setCheckedState calls this when the
     * first note is checked.
     */
    public void displayEditOptions() {
        if (edit.getVisibility() != View.VISIBLE) {
            edit.setVisibility(View.VISIBLE);
        }
        isEditing = true;
        editModeListener.onToggleEditMode(isEditing);
    }

    private String getTextFromColor(int color) {
        // Any value other than 0, 1 or 2 falls back to Today, so such notes join the Today
        // section.
        String retval = "Today";
        switch(color) {
            case 0:
                retval = "Today";
                break;
            case 1:
                retval = "Tomorrow";
                break;
            case 2:
                retval = "Later";
                break;
        }
        return retval;
    }

    private boolean buildMap() {
        boolean retval = false;
        if (m_cursor != null) {
            // The position is saved here and restored at the end, so walking the cursor does not
            // move the row that CursorAdapter is using.
            int position = m_cursor.getPosition();
            if (!m_cursor.isFirst()) {
                m_cursor.moveToFirst();
            }
            int notepos = 0;
            int curcolor = -1;
            mContainers.removeAll(mContainers);
            ItemMap.clear();
            if (m_cursor.getCount() > 0) {
                while (!m_cursor.isAfterLast()) {
                    VRNote vrNote = Notes.fetchNoteJoinContactCall(m_cursor);
                    String notecolor = getTextFromColor(vrNote.getColor());
                    if (!mContainers.contains(notecolor)) {
                        mContainers.add(notecolor);
                    }
                    // A row starts a section when its color is greater than the previous row's;
                    // curcolor starts at -1, so a first row with color 0 or more always does. For
                    // example, colors 0,0,1,2 give positions 0 to 3 with flags true, false, true,
                    // true.
                    ItemMap.put(notecolor, addReplace(getFromItemMap(notecolor), new NoteEntry(vrNote.getColId(), notecolor, notepos, (vrNote.getColor() > curcolor) ? true : false)));
                    curcolor = vrNote.getColor();
                    notepos++;
                    m_cursor.moveToNext();
                }
            }
            // With an empty cursor the loop is skipped, leaving both the label list and the map
            // empty.
            m_cursor.moveToPosition(position);
            retval = true;
        }
        return  retval;
    }

    // manually/externally rebuild map
    public void rebuildMap() {
        buildMap();
    }

    private ArrayList<NoteEntry> addReplace(ArrayList<NoteEntry> list, NoteEntry entry) {
        // Appends the entry to the given list and returns it; when the list came from ItemMap, the
        // put stores that same list again.
        if (!list.isEmpty() && list.contains(entry)) {
            list.remove(entry);
        }
        list.add(entry);
        return list;
    }

    private ArrayList<NoteEntry> getFromItemMap(String color) {
        // A label not seen yet gets a fresh empty list.
        ArrayList<NoteEntry> entry = new ArrayList();
        if (!ItemMap.isEmpty() && ItemMap.containsKey(color)) {
            entry = ItemMap.get(color);
        }
        return entry;
    }

    /**
     * Finds the note by colId within its label's list and returns the flag buildMap set; gives
     * false when the label or the id is absent.
     */
    private boolean isHeaderEnabled(int id, String color) {
        boolean retval = false;
        if (ItemMap.containsKey(color)) {
            ArrayList<NoteEntry> list = ItemMap.get(color);
            for (int position = 0; position < list.size(); position++) {
                NoteEntry note = list.get(position);
                if (note.NoteId == id) {
                    retval = note.NoteHdr;
                    break;
                }
            }
        }
        return retval;
    }

    private void handleBack() {
        withdrawEditOptions();
        // Hides the bar and reports that edit mode is off, then empties the selection so the next
        // check shows the bar again.
        if (mNotesSelectedList != null)
            mNotesSelectedList.clear();
    }

    private void fetchNoteList() {
        MyLog.i(TAG, "fetchNoteList");
        try {
            // Asks SyncService to fetch notes; a failure is only logged.
            SyncService.startSyncService(m_context, SyncConstants.SyncOperation.FETCH, SyncConstants.SyncElement.NOTES, "NoteListAct:fetchNoteList");
        } catch (Exception e) {
            MyLog.d(TAG, "failed to fetchnote:" + e);
        }
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns the row position of the section's first entry, or 0 when the section is out of
        // range. With colors 0,0,1 the sections are Today and Tomorrow, and section 1 gives
        // position 2.
        int retval = 0;
        if (mContainers.size() > section) {
            String sectionid = mContainers.get(section);
            if (ItemMap.containsKey(sectionid)) {
                ArrayList<NoteEntry> list = ItemMap.get(sectionid);
                if (list != null && !list.isEmpty()) {
                    retval = list.get(0).NotePosition;
                }
            }
        }
        return retval;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Scans every section's entries for the position; a position with no entry gives section
        // 0. With colors 0,0,1, position 1 gives section 0.
        int retval = 0;
        if (!ItemMap.isEmpty()) {
            for (int section = 0; section < mContainers.size(); section++) {
                if (ItemMap.containsKey(mContainers.get(section))) {
                    ArrayList<NoteEntry> list = ItemMap.get(mContainers.get(section));
                    for (int ndx = 0; ndx < list.size(); ndx++) {
                        NoteEntry note = list.get(ndx);
                        if (note.NotePosition == position) {
                            return section;
                        }
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Same scan as getSectionForPosition, but it returns the section's label, or an empty string
     * when no entry matches.
     */
    private String getSectionLabelForPosition(int position) {
        String retval = "";
        int section = 0;
        if (!ItemMap.isEmpty()) {
            for (section=0; section < mContainers.size(); section++) {
                if (ItemMap.containsKey(mContainers.get(section))) {
                    ArrayList<NoteEntry> list = ItemMap.get(mContainers.get(section));
                    for (int ndx=0; ndx < list.size(); ndx++) {
                        NoteEntry note = list.get(ndx);
                        if (note.NotePosition == position) {
                            return mContainers.get(section);
                        }
                    }
                }
            }
        }
        return retval;
    }

    @Override
    public Object[] getSections() {
        // The labels in section order, as the indexes above expect.
        return (Object[]) mContainers.toArray();
    }

    // move the selected notes to the given color group and sync them
    public void updateDeleteNotes(SyncConstants.SyncOperation sync, int color) {
        // Every selected note gets the chosen color before the list goes to BcmSyncUtils, so the
        // sync carries the new group; with nothing selected, only the reset below runs.
        if (mNotesSelectedList != null && !mNotesSelectedList.isEmpty()) {
            for (VRNote n : mNotesSelectedList) {
                n.setColor(color);
            }
            BcmSyncUtils.updateNotes(m_context, sync, mNotesSelectedList, true);
            editModeListener.updateStarted();
        }
        // In both cases the selection is cleared and the bar is hidden.
        handleBack();
    }

    public void setEditModeListener(EditModeListener editModeListener) {
        this.editModeListener = editModeListener;
    }

    /**
     * Per-row record built by buildMap: the note's colId, its position in the cursor and whether
     * it starts a section.
     */
    private class NoteEntry {
        int NoteId = -1;
        int NotePosition = -1;
        boolean NoteHdr = false;

        public NoteEntry(int id, String due, int position, boolean header) {
            NoteId = id;
            NotePosition = position;
            NoteHdr = header;
        }
    }

    static class ViewHolder {
        TextView m_tvNoteTitle = null;
        TextView m_tvNumber = null;
        TextView m_tvNoteText = null;
        TextView m_tvTime = null;
        View m_header = null;
        CheckBox m_editbox = null;
        View listItemView = null;
    }

    /**
     * onToggleEditMode is called each time the bar is shown or hidden, even when the mode is
     * unchanged; updateStarted is called after the selected notes are sent for update.
     */
    public interface EditModeListener {
        void onToggleEditMode(boolean editMode);
        void updateStarted();
    }
}
