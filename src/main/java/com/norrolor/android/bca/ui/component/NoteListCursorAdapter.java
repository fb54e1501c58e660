/*
 * Binds note rows from a cursor into list items and groups them into sections labelled Today,
 * Tomorrow and Later from each note's color value 0, 1 or 2. buildMap walks the whole cursor once
 * to fill ItemMap (label to row entries) and mContainers (labels in first-seen order), and the
 * SectionIndexer methods, the in-row headers and the floating header all read those two
 * structures. Checking rows fills mNotesSelectedList, which shows or hides the edit button bar and
 * reports edit mode to the EditModeListener. An edit button recolors the selected notes, syncs
 * them through BcmSyncUtils and reloads loader 6.
 */
package com.norrolor.android.bca.ui.component;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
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
import com.norrolor.api.vr.VRNote;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class NoteListCursorAdapter extends CursorAdapter implements SectionIndexer {
	private final static String TAG = "NoteListCurAdapt";

    /**
     * Same object as m_context; setEditOptions casts it to Activity, so the adapter must be built
     * with an Activity context.
     */
    Context c = null;
	private BCMDB m_bcmDb;
    private Context m_context;
    private LayoutInflater m_Inflater;
    private Cursor m_cursor;
    
    private FrameLayout mHeader;
	private TextView mHeaderText;
	private Button mHeaderHolder;
	private AdapterView<NoteListCursorAdapter> mAdapterView;
	
	private EditModeListener editModeListener;
	
	/**
	 * Maps a section label to that section's rows in cursor order; rebuilt by buildMap and read by
	 * the header and SectionIndexer lookups.
	 */
	private HashMap<String, ArrayList<NoteListCursorAdapter.NoteEntry>> ItemMap = new HashMap<String, ArrayList<NoteListCursorAdapter.NoteEntry>>();
	/**
	 * Section labels in the order their first row appears in the cursor; a section's index here is
	 * its SectionIndexer section number.
	 */
	private ArrayList<String> mContainers = new ArrayList<String>();
	private View edit = null;
	
	/**
	 * Notes currently checked; an empty list means edit mode is off.
	 */
	private ArrayList<VRNote> mNotesSelectedList = new ArrayList<VRNote>();
	private boolean isEditing;
	
	public interface EditModeListener {
		void onToggleEditMode(boolean editMode);
		
	}
	
    /**
     * The maps are built here from the initial cursor, so getSections is already usable before any
     * row is bound.
     */
    public NoteListCursorAdapter(Context c, Cursor cursor) {
        super(c, cursor, true);
        m_bcmDb = BCMDB.getInstance(c);
        this.c = c;
        m_context = c;
        m_cursor = cursor;
        m_Inflater = LayoutInflater.from(c);
        setEditOptions();
        buildMap();
        MyLog.e(TAG, "construct BUILD");
    }

    /**
     * Finds the edit bar in the activity layout and wires its three buttons to recolor the
     * selection to 0, 1 or 2, the same values getTextFromColor turns into Today, Tomorrow and
     * Later; if the bar is absent, no buttons are wired.
     */
    private void setEditOptions() {
		edit = ((Activity) c).findViewById(R.id.notes_main_screen_edit_buttons);
		if(edit != null){
			View tod = edit.findViewById(R.id.id_btn_today);
			tod.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyLog.e(TAG,"Today button pressed");
					updateDeleteNotes(SyncConstants.SyncOperation.UPDATE, 0);
				}
			});
			View tom = edit.findViewById(R.id.id_btn_tomorrow);
			tom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyLog.e(TAG,"Tomorrow button pressed");
					updateDeleteNotes(SyncConstants.SyncOperation.UPDATE, 1);
				}
			});
			View lat = edit.findViewById(R.id.id_btn_later);
			lat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyLog.e(TAG,"Later button pressed");
					updateDeleteNotes(SyncConstants.SyncOperation.UPDATE, 2);
				}
			});
		}
    }

	/**
	 * Rebuilds the maps from the current m_cursor, so calling it after swapCursor is what brings
	 * sections in line with new data.
	 */
	public void setMainHeader(FrameLayout header) {
		MyLog.e(TAG, "header BUILD");
		buildMap();
		mHeader = header;
		if(mHeader != null){
			if (mHeaderText == null) {
				mHeaderText = (TextView) mHeader.findViewById(R.id.header_title);
			}
			if (mHeaderHolder == null) {
				mHeaderHolder = (Button) mHeader.findViewById(R.id.main_header_anchor_holder);
			}
		}

		// Retries the edit bar lookup; setOptions also calls withdrawEditOptions, so the edit mode
		// listener must already be set on this path.
		if (edit == null) {
			setOptions();
		}
	}
	public void setOptions(){
		setEditOptions();
		withdrawEditOptions();
	}

    /**
     * Inflates a row and caches its child views in a ViewHolder; the parent list is kept so
     * bindView can ask for the first visible position.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = m_Inflater.inflate(R.layout.note_list_item, parent, false);
        if (parent instanceof AdapterView) {
            mAdapterView = (AdapterView<NoteListCursorAdapter>) parent;
        }

        final ViewHolder holder = new ViewHolder();
    	holder.m_tvNoteTitle = (TextView) view.findViewById(R.id.tv_title);
    	holder.m_tvNumber = (TextView) view.findViewById(R.id.tv_number);
    	holder.m_tvNoteText = (TextView) view.findViewById(R.id.tv_note_text);
    	holder.m_tvTime = (TextView) view.findViewById(R.id.tv_time);
    	holder.m_header = view.findViewById(R.id.note_list_header_anchor);
    	holder.m_editbox = (CheckBox) view.findViewById(R.id.notes_checkbox);
    	holder.listItemView = view.findViewById(R.id.note_list_item_container);

        view.setTag(holder);

        return view;
    }

    /**
     * Fills a possibly recycled row, so every visibility and checked state set here is reset on
     * each bind rather than left from the previous note.
     */
    @Override
    public void bindView(final View view, Context context, Cursor cNote) {
        final VRNote vrNote = Notes.fetchNoteJoinContactCall(cNote);
	    final String sNoteTxt = vrNote.getTxt();
	    final String sActivityId = vrNote.getActivityId();
	    final int iAddrkId = vrNote.getAddrBkId();
	    final int iLastMod = vrNote.getLastMod();
	    final int iColor = vrNote.getColor();
	    final String sContactFullName = vrNote.getContactDisplayName();
	    final String sCallNumber = vrNote.getCallNumber();
	    final String sNumberNumber = vrNote.getNumberNumber();
		MyLog.d(TAG,"Full Name="+sContactFullName+" Call Number="+sCallNumber+" Number Number="+sNumberNumber);
	    final int id = vrNote.getColId();
	    
	    String sNoteType;
	    final ViewHolder holder = (ViewHolder) view.getTag();

	    if(!MyUtils.isEmpty(MyUtils.STR(sActivityId))) {
		    sNoteType = "";
	    } else if(iAddrkId > 0) {
		    sNoteType = "";
	    } else {
		    sNoteType = "";
	    }

	    // Hidden first because recycled rows may still show a header from the note they displayed
	    // before.
	    if(holder.m_header != null) {
            holder.m_header.setVisibility(View.GONE);
	    }
	    if(holder.m_editbox != null) {
	    	// The old listener is detached before setChecked, otherwise restoring the state of a
	    	// recycled row would fire the previous note's listener and change the selection.
	    	holder.m_editbox.setOnCheckedChangeListener(null);
            holder.m_editbox.setChecked(getCheckedState(id));
            holder.m_editbox.setTag(vrNote);
            holder.m_editbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					VRNote tag = null;
					try{
						tag = (VRNote) buttonView.getTag();
					}catch(Exception e){
						MyLog.e(TAG, "Failed to convert tag to VRNote "+e.toString());
					}
					setCheckedState(tag, isChecked);
				}
			});
         }
	    // Tapping anywhere on the row toggles the checkbox, which goes through the same listener
	    // as a direct check.
	    if(holder.listItemView != null){
	    	holder.listItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.m_editbox.toggle();
				}
			});
	    }
	    //This is the header on the list
	    final TextView headertext = (TextView) holder.m_header.findViewById(R.id.header_title);
	    // Shows the in-row header only for rows buildMap marked as the start of a section.
	    if(headertext != null && isHeaderEnabled(id, getTextFromColor(iColor))){
	    	headertext.setText(getTextFromColor(iColor));
	    	holder.m_header.setVisibility(View.VISIBLE);
	    }
	    
	    // The floating header mirrors the section of the first visible row; at position 0 it is
	    // hidden because that row's own header is already on screen.
	    if (mHeader != null && mAdapterView != null) {
			try {
				final int position = mAdapterView.getFirstVisiblePosition();
				 // For example, with sections starting at rows 0, 2 and 3, a first visible
				 // position of 2 shows Tomorrow, while a position that matches no entry gives an
				 // empty label.
				 if (position > 0) {
				        final String label = (String) getSectionLabelForPosition(position);
				        if (mHeaderText != null) {
				            mHeaderText.setText(label);
				        }
				        if (mHeaderHolder != null) mHeaderHolder.setTag(label);

				        if (mHeader.getVisibility() != View.VISIBLE) {
				            if (mHeader.getVisibility() != View.VISIBLE) mHeader.setVisibility(View.VISIBLE);
				        }
				    } else {
				        if (mHeader.getVisibility() != View.GONE) mHeader.setVisibility(View.GONE);
				    }
			} catch (Exception e) {
				MyLog.e(TAG, "Exception getting section header for floating label"+e.toString());
				mHeader.setVisibility(View.GONE);
			}
		}

	    if(holder.m_tvNoteTitle != null) {
        	holder.m_tvNoteTitle.setText(MyUtils.STR(Uri.decode(sNoteTxt)));
        }
	    // Prefers the contact name, then the formatted dialled number, and hides the view when
	    // neither exists.
	    if(holder.m_tvNumber != null) {
            if(!MyUtils.isEmpty(sContactFullName)) {
                holder.m_tvNumber.setText( MyUtils.STR(sContactFullName));
                holder.m_tvNumber.setVisibility(View.VISIBLE);
	    	} else if(!MyUtils.isEmpty(sNumberNumber)) {
                holder.m_tvNumber.setText( MyUtils.formatPhoneNumber2(MyUtils.STR(sNumberNumber), true));
                holder.m_tvNumber.setVisibility(View.VISIBLE);
            } else {
                holder.m_tvNumber.setText(MyUtils.STR(""));
                holder.m_tvNumber.setVisibility(View.GONE);
            }
        }
	    if(holder.m_tvTime != null) {
            holder.m_tvTime.setText(Html.fromHtml(MyUtils.STR(sNoteType + MyUtils.getTimeAsString(iLastMod))));
        }
    }

    /**
     * Only records the new cursor; sections are not recomputed here, so they stay stale until
     * setMainHeader calls buildMap again.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        m_cursor = newCursor;
        return super.swapCursor(newCursor);
    }
    
    /**
     * Matches on getColId, the same id bindView passes in.
     */
    private boolean getCheckedState(int noteid){
    	if(mNotesSelectedList == null || mNotesSelectedList.size() <= 0){
    		return false;
    	}else{
    		for(VRNote n:mNotesSelectedList){
    			if(n.getColId() == noteid){
    				return true;
    			}
    		}
    		return false;
    	}
    }
    /**
     * Opening the bar happens before the add, when the list is still empty, and closing happens
     * after a removal leaves it empty. For example, checking a first note shows the bar, and
     * unchecking the last one hides it.
     */
    private void setCheckedState(VRNote vnote, boolean value){
    	if(mNotesSelectedList != null){
    		if(mNotesSelectedList.isEmpty() && value){
    			displayEditOptions();
    		}
    		int idx = getIndexFromNotesArray(vnote.getNoteId(), mNotesSelectedList);
    		if(value){
    			if(idx == -1){
    				mNotesSelectedList.add(vnote);
    			};
    		}else{
    			if(idx != -1){
    				mNotesSelectedList.remove(idx);
    			};
    		}
    		if(mNotesSelectedList.isEmpty()){
    			withdrawEditOptions();
    		}
    	}
    }

	/**
	 * Matches on getNoteId and returns -1 for an empty list or no match.
	 */
	private int getIndexFromNotesArray(int id, ArrayList<VRNote> list){
		if(list == null || list.size() <=0){
			return -1;
		}
		for(int i=0; i<list.size(); i++){
			if(list.get(i).getNoteId() == id){
				return i;
			}
		}
		return -1;
	}
    
    /**
     * editModeListener must be set before this runs. setEditModeListener has to be
     * called before any selection or back handling.
     */
    private void withdrawEditOptions(){
		// The bar may be missing, but the listener call below runs regardless.
		if(edit != null && edit.getVisibility() != View.GONE){
			edit.setVisibility(View.GONE);
		}
		isEditing = false;
		editModeListener.onToggleEditMode(isEditing);
	}
    
    /**
     * Unlike withdrawEditOptions, this assumes the edit bar was found, and it also needs the
     * listener.
     */
    public void displayEditOptions(){
		if(edit.getVisibility() != View.VISIBLE){
    		edit.setVisibility(View.VISIBLE);
    	}
		isEditing = true;
		editModeListener.onToggleEditMode(isEditing);
	}
    
    /**
     * Caches a row's child views so bindView avoids repeated findViewById calls.
     */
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
     * One row in a section: NoteId is the note's column id, NotePosition the cursor row index, and
     * NoteHdr marks the row that starts a section.
     */
    private class NoteEntry{
        int NoteId = -1;
        int NotePosition = -1;
        boolean NoteHdr = false;
        public NoteEntry(int id, String due, int pos, boolean hdrflag){
            this.NoteId = id;
            this.NotePosition = pos;
            this.NoteHdr = hdrflag;
        }
    }
    
    /**
     * Returns false only when there is no cursor. The cursor's position is saved and restored
     * because the adapter shares the cursor and walks it from the first row.
     */
    private boolean buildMap() {
    	boolean retval = true;
        
    	if(m_cursor != null){
            int pos = m_cursor.getPosition();
            if(!m_cursor.isFirst()){
                m_cursor.moveToFirst();
            }
            
            int count = 0;
            // Starts at -1 so the first row always counts as a header, since any color 0 to 2
            // exceeds it.
            int prevcol = -1;
    		mContainers.removeAll(mContainers);

    		ItemMap.clear();
    		if(m_cursor.getCount()>0){
    			while(!m_cursor.isAfterLast()){
    				VRNote entry = Notes.fetchNoteJoinContactCall(m_cursor);
    				String notecolor = getTextFromColor(entry.getColor());
                    
                    if(!(mContainers.contains(notecolor))){
                        mContainers.add(notecolor);
                    }
                    
    				// A row is a header when its raw color is greater than the previous row's. For
    				// colors 0,0,1,2 this marks rows 0, 2 and 3, so the flags rely on the cursor
    				// being sorted by color ascending.
    				ItemMap.put(notecolor,
    						addReplace(getFromItemMap(notecolor),
    								new NoteEntry(entry.getColId(), notecolor, count, (entry.getColor()>prevcol))));
                    
                    prevcol = entry.getColor();
    				count++;
    				m_cursor.moveToNext();
    			}
    		}
    		m_cursor.moveToPosition(pos);
        }else{
        	retval = false;
        }
        return retval;
    }
    /**
     * NoteEntry does not override equals, so contains compares references and a newly built entry
     * is always appended to the end of the list.
     */
    private ArrayList<NoteListCursorAdapter.NoteEntry> addReplace(ArrayList<NoteListCursorAdapter.NoteEntry> map, NoteListCursorAdapter.NoteEntry item){
    	if(!(map.isEmpty())){
    		if(map.contains(item)){
    			map.remove(item);
    		}
    	} 
    	map.add(item);
    	return map;
    }
    /**
     * Returns the stored list itself, so addReplace appends in place; for an unseen label it
     * returns a new empty list that the caller then stores.
     */
    private ArrayList<NoteListCursorAdapter.NoteEntry> getFromItemMap(String title){
    	ArrayList<NoteEntry> entry = new ArrayList<NoteEntry>();
    	if(!ItemMap.isEmpty()){
    		if(ItemMap.containsKey(title)){
    			entry = ItemMap.get(title);
    		}
    	}
		return entry;
    }
    
    /* This is in which we check the hashmap to see if the current note is a header */
	private boolean isHeaderEnabled(int id, String title){
    	boolean hasHeaderEnabled = false;
    	if(ItemMap.containsKey(title)){
    		ArrayList<NoteEntry> list = ItemMap.get(title);
    		for(int i=0; i< list.size(); i++){
    			NoteEntry curr = (NoteEntry) list.get(i);
    			if(curr.NoteId == id){
    				hasHeaderEnabled = curr.NoteHdr;
                    break;
    			}
    		}
    	}
    	return hasHeaderEnabled;
    }
    
	/* Leave edit mode, clear the selection and reload the note list */
    public void handleBack(){
 	   	// Also reached from updateDeleteNotes after a sync; clearing the selection makes later
 	   	// binds show every checkbox unchecked, and reloading loader 6 brings in the changed notes.
 	   	withdrawEditOptions();
    	if(mNotesSelectedList != null){
    		mNotesSelectedList.clear();
    	}
		Loader loader = ((FragmentActivity) m_context).getSupportLoaderManager().getLoader(6);
		if(loader != null){ 
			loader.forceLoad();
		}
    }
    
    /**
     * Any value outside 0 to 2 is labelled Today, while header detection in buildMap still
     * compares the raw value.
     */
    private String getTextFromColor(int color){
    	switch(color){
    	case 0: return "Today"; 
    	case 1: return "Tomorrow";
    	case 2: return "Later";
    	default: return "Today";
    	}
    }
    
    public boolean isInEdit(){
    	return isEditing;
    }
    /**
     * Gives the cursor row of the section's first entry; an out-of-range or empty section gives 0.
     */
    @Override
    public int getPositionForSection(int section) {
    	int retval = 0;
    	if(mContainers.size()>section){
    		String sectionid = mContainers.get(section);
            if(ItemMap.containsKey(sectionid)){
                ArrayList<NoteListCursorAdapter.NoteEntry> list = ItemMap.get(sectionid);
                if(list != null && !list.isEmpty()){
                    retval = list.get(0).NotePosition;
                }
            }
    	}
        return retval;
    }
    
    /**
     * Linear scan over all entries; a position that matches no entry falls back to section 0.
     */
    @Override
    public int getSectionForPosition(int position) {
    	int retval = 0;
    	if(!(ItemMap.isEmpty())){
    		for(int i=0; i< mContainers.size(); i++){
    			String tag = mContainers.get(i);
    			if(ItemMap.containsKey(tag)){
    				ArrayList<NoteListCursorAdapter.NoteEntry> list = ItemMap.get(tag);
    				for(int j=0; j< list.size(); j++){
    					NoteListCursorAdapter.NoteEntry entry = list.get(j);
    					if(entry.NotePosition == position){
    						return i;
    					}
    				}
    			}
    		}
    	}
        return retval;
    }
    
    /* This is where we check if the position is in a section and get the label for that section so we can populate the floating header */
    private String getSectionLabelForPosition(int position){
    	// Same scan as getSectionForPosition but returns the label, or an empty string when
    	// nothing matches.
    	if(!(ItemMap.isEmpty())){
    		for(int i=0; i< mContainers.size(); i++){
    			String tag = mContainers.get(i);
    			if(ItemMap.containsKey(tag)){
    				ArrayList<NoteListCursorAdapter.NoteEntry> list = ItemMap.get(tag);
    				for(int j=0; j< list.size(); j++){
    					NoteListCursorAdapter.NoteEntry entry = list.get(j);
    					if(entry.NotePosition == position){
    						return mContainers.get(i);
    					}
    				}
    			}
    		}	    
    	}
    	return "";
    }
    
    /**
     * Labels in first-seen order, matching the indexes used by getPositionForSection.
     */
    @Override
    public Object[] getSections() {
        return mContainers.toArray();
    }

  	/**
  	 * Changes each selected note's color in place before the sync call, so the list passed on
  	 * already holds the new values; with no selection it skips syncing but still leaves edit mode
  	 * and reloads.
  	 */
  	public void updateDeleteNotes(SyncConstants.SyncOperation oper, int color){
  		if(mNotesSelectedList != null && !mNotesSelectedList.isEmpty()){
  			for(VRNote n: mNotesSelectedList){
  				n.setColor(color);
  			}
  			BcmSyncUtils.updateNotes(m_context, oper, mNotesSelectedList, true);
  		}
  		withdrawEditOptions();
     	handleBack();
  	}

	/**
	 * Must be called before any check, back press or setMainHeader path that reaches the edit mode
	 * toggles.
	 */
	public void setEditModeListener(EditModeListener hideEdit) {
		this.editModeListener = hideEdit;
		
	}
    
}
