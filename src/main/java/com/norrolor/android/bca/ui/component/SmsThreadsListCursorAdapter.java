/*
 * Lists SMS conversations in a swipeable list, one row per thread, with a contact name or phone
 * number, a message text, a time or date stamp and an unread dot. Each bind finds the row's views,
 * resolves the name through the contact table, and wires a delete button whose confirmation dialog
 * passes the thread id to BcmSyncUtils for deletion. The adapter is built with auto-requery on,
 * and onContentChanged keeps the base requery behaviour.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.MyContact;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.misc.SyncConstants;
import com.norrolor.android.bca.util.DBUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SmsThreadsListCursorAdapter extends CursorSwipeAdapter {
	private static final String TAG = "SmsThLstCurAdapt";

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Tells the swipe library which child of the row layout is the swipe container.
		return R.id.sms_thread_list_item_swipe_layout;
	}

	/* (non-Javadoc)
	 * @see com.daimajia.swipe.adapters.CursorSwipeAdapter#closeAllItems()
	 */
	@Override
	public void closeAllItems() {
		
	}

	/**
	 * Today's threads show only the time; older ones show day and month.
	 */
	private static final SimpleDateFormat timeDisplayFormat = new SimpleDateFormat("hh:mm a");
	private static final SimpleDateFormat dateDisplayFormat = new SimpleDateFormat("d MMM");
	
	static class ViewHolder { //NOTE: a ViewHolder is created for each containing view
		TextView tvName = null;
		TextView tvText = null;
		TextView tvDate = null;

		ImageButton btnDelete;
		ImageView imgUnreadMessageCircle;
	}

	BCMDB m_btDb = null;

	private LayoutInflater m_Inflater;

	Context m_context;
	Cursor m_cursor;
	
	public SmsThreadsListCursorAdapter(Context context, Cursor cursor) {
		super(context,cursor,true); //auto-requery
		m_btDb = BCMDB.getInstance(context);
		m_btDb.open();
		m_context = context;
		m_cursor = cursor;
		m_Inflater = LayoutInflater.from(context);
	}

    /**
     * The default implementation of this method will requery the cursor so that
     * the UI gets updated for new data.
     */  
    @Override
    protected void onContentChanged(){
    	MyLog.d(TAG, "onContentChanged.  default behavior is to requery");
    	super.onContentChanged(); 
    }
 
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		View view;
		// A null cursor returns a null view and inflates nothing.
		if(cursor==null) {
			MyLog.e(TAG,"newView:invalid cursor");
			return view=null;
		}
		
		view = m_Inflater.inflate(R.layout.bt_sms_thread_list_item, parent, false);
		
		return view;
	}

    private void setALLSMSToRead(Cursor c,BCMDB db) {
    	MyLog.d(TAG," setting sms to read now... ");
    	if (c != null && c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String act = DBUtils.getString(c, "smsId");
				if (!MyUtils.isEmpty(act))
			    	setSMSToRead(act,db);
				c.moveToNext();
			}
			c.moveToFirst();
		}
    }
    private void setSMSToRead(String act,BCMDB db) {
    	MyLog.d(TAG," setting sms to read now... ");
    	if (!MyUtils.isEmpty(act)) {
	    	db.setSMSState(act, 1);
    	}
    }


	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		MyLog.d(TAG,"bindView:BEGIN"); 
		
		// A new holder is filled on every bind from findViewById and is never stored on the view.
		ViewHolder holder = new ViewHolder();
		
		if(holder != null) {
					
			holder.tvName = (TextView) view.findViewById(R.id.name);
			holder.tvText = (TextView) view.findViewById(R.id.text);
			holder.tvDate = (TextView) view.findViewById(R.id.date);

			holder.btnDelete = (ImageButton) view.findViewById(R.id.btn_delete);
			holder.imgUnreadMessageCircle = (ImageView) view.findViewById(R.id.imgUnreadMessageCircle);

			// Column 7 is the thread id, used as the phone number for the contact lookup and as
			// the key for delete. Column 6 is the read flag, where 1 means read; if reading it
			// throws, the row stays marked read.
			final String sThreadId = cursor.getString(7);
			boolean read = true;
			try {
				read = cursor.getInt(6)==1;			
			}catch(Exception e) {
				MyLog.e(TAG,"read state not found "+e.toString());
			}

			// The listener captures this row's thread id, and each rebind replaces it with the
			// current row's.
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle(R.string.delete_message_confirmation_dialog_title);
					alertDialog.setMessage(context.getString(R.string.delete_message_confirmation_dialog_text));


					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.confirmation_dialog_positive_button_text), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button starts the delete; the negative button just
							// cancels the dialog.
							BcmSyncUtils.updateSMSThread(m_context,SyncConstants.SyncOperation.DELETE,sThreadId,true);
						}
					});

					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.confirmation_dialog_negative_button_text), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MyLog.v(TAG,"CANCEL button pressed");
							alertDialog.cancel();
						}
					});

					alertDialog.show();
				}
			});

			if(holder.tvName!=null && MyUtils.notEmpty(sThreadId)) {
				String name="";
				if(m_btDb!=null) {
					// Name order: contact display name first, then a formatted number when the id
					// is a valid phone number, then the raw id; any exception during lookup falls
					// back to the raw id.
					m_btDb.open();
					try {
						MyContact cust = m_btDb.fetchContactByNumber(sThreadId);
						if(cust!=null)
							name = cust.getDisplayName();

						if(!MyUtils.isEmpty(name))
							holder.tvName.setText(name);
						else
							holder.tvName.setText(MyUtils.isValidPhoneNumber(sThreadId) ? MyUtils.formatPhoneNumber2(sThreadId,true):sThreadId);
					}catch (Exception e){
						holder.tvName.setText(sThreadId);
					}
				}
				else
					holder.tvName.setText(sThreadId);
			}
			
			if(holder.tvText!=null) {
				
				// INVISIBLE keeps the dot's space, so read and unread rows keep the same layout.
				holder.imgUnreadMessageCircle.setVisibility(read? View.INVISIBLE : View.VISIBLE);
									
				String sText = cursor.getString(4);
				// An empty text hides the text view.
				if(MyUtils.notEmpty(sText)) {
					if(holder.tvText!=null) {
						holder.tvText.setVisibility(View.VISIBLE);
						holder.tvText.setText(sText);
					}
				}	
				else
					if(holder.tvText!=null)
						holder.tvText.setVisibility(View.GONE);

			}
			
			
			if(holder.tvDate!=null) {
				
				// Column 2 is in epoch seconds, so it is multiplied by 1000 for Calendar, while
				// getShortDate receives the raw seconds.
				long lEpochDate = cursor.getLong(2);


				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(lEpochDate * 1000);

				String sDate;
				if (isToday(calendar)) {
					sDate = MyUtils.getShortDate(lEpochDate, false, timeDisplayFormat);
				}
				else {
					sDate = MyUtils.getShortDate(lEpochDate, false, dateDisplayFormat);
				}
				holder.tvDate.setText(sDate);

			}
				
			MyLog.d(TAG,"bindView:END"); 			
		}
			
	}

	/**
	 * True when the date is on the current calendar day in the default time zone, with era, year
	 * and day-of-year all matching now. Example: 23:50 yesterday has a different day-of-year and
	 * so shows as a date.
	 */
	boolean isToday(Calendar cal1) {
		Calendar cal2 = Calendar.getInstance();
		return  cal1.get(Calendar.ERA)==cal2.get(Calendar.ERA) &&
				cal1.get(Calendar.YEAR)==cal2.get(Calendar.YEAR) &&
				cal1.get(Calendar.DAY_OF_YEAR)==cal2.get(Calendar.DAY_OF_YEAR) ;
	}
}
