/*
 * Lists contacts from a cursor with a checkbox on each row, and keeps the _ID strings of checked
 * rows in mArray, which getSelected returns. bindView reads DISPLAY_NAME and _ID from each row and
 * rebinds the recycled checkbox so its state comes from mArray, not from the row the view showed
 * before. The checkbox listener then adds or removes the row's ID as the user toggles it. The
 * cursor must carry both columns.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class ContactPickerCursorAdapter extends CursorAdapter {

	private static final String TAG = "ContactPickerCursorAdapter";

	private Context mCtx;
	private Cursor mCursor;
	private LayoutInflater mInflater;


	private ArrayList<String> mArray;
	
   public ContactPickerCursorAdapter (Context context, Cursor cursor) {
	    super(context, cursor, false);
		mCtx = context;
		mCursor = cursor;
		mInflater = LayoutInflater.from(context);
	    mArray = new ArrayList<>();
	}   	
	  
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		    String sname = (cursor!=null)? cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)):"";
		    
		    String sID = (cursor!=null)? cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts._ID )):"";
	    
		    if (view == null) {
				view = mInflater.inflate(R.layout.contactpicker_capsule, null, false);
			}
		   
			if (view != null) {
				// show name
				TextView name = (TextView)(view.findViewById(R.id.name));
				if (name != null) {
					name.setText(sname);
				}
								
				// setup itemcheckbox  
				CheckBox cb = (CheckBox)(view.findViewById(R.id.checkbox));
				if (cb != null) {
					// The old listener is removed first, because setChecked on a recycled view
					// would otherwise fire it, and it would add or remove the previous row's ID,
					// which the tag still holds at that point.
					cb.setOnCheckedChangeListener(null);
					cb.setChecked(isChecked(sID));		

					cb.setTag(sID);

					// The listener reads the ID from the tag at the time of the change rather than
					// capturing it.
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							String id = "";
							try {
								id = ((String)buttonView.getTag());
							}
							catch (Exception e) {
								if (MyLog.ERROR) MyLog.e(TAG, "Exception getting tag.." + e.toString());
							}
							
							if (!MyUtils.isEmpty(id)) {
			
								if (isChecked) {
									addToList(id);
								}
								else {
									removeFromList(id);
								}
								
							}
						}						
					});
				}

						
				// The row view also carries the contact ID as its tag.
				view.setTag(sID);
			}
	}
	 
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    return (mInflater.inflate(R.layout.contactpicker_capsule, parent, false));
	}

    // just add to the list
    private void addToList(String position) {
    	// The argument is a contact ID string, and the check keeps each ID in the list at most
    	// once.
    	if (!mArray.contains(position)) {
    		mArray.add(position);
    	}
    }
    
    // remove from the list
    private void removeFromList(String position) {
    	if (mArray.contains(position)) {
    		// remove(Object) with a String removes by equality, not by index.
    		mArray.remove(position);
    	}
    }
    
    private boolean isChecked(String position) {
    	return mArray.contains(position);
    }
    
	/**
	 * Returns the adapter's own list, so later checks and unchecks change what a caller already
	 * holds.
	 */
	public ArrayList<String> getSelected() {
		return mArray;
	}
}
