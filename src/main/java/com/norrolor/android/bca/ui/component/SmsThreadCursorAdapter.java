/*
 * Binds each message row of one SMS conversation to a bubble view, styled as incoming or outgoing,
 * with a date header when the row starts the list or comes more than fifteen minutes after the row
 * before it. getViewType decides the row type, which newView uses to pick the bubble style and
 * getItemViewType reports to the list. bindView reads the row's text, date and sync state, loads
 * its attachments from the database into the bubble's media slots, and shows a sending, failed or
 * downloading status. Whenever a cursor is set, every row's smsId gets state 1 in the database,
 * and a failed message can be retried from its row.
 */
package com.norrolor.android.bca.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.ui.screen.SmsThreadListActivity;
import com.norrolor.android.bca.ui.screen.util.GenericSlotHandler;
import com.norrolor.android.bca.util.BCAConstants;
import com.norrolor.misc.SyncConstants;
import com.norrolor.android.bca.util.DBUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SmsThreadCursorAdapter extends CursorAdapter {
	 private static final String TAG = "SmsListCurAdapt";

	/**
	 * Kept as the view's tag so bindView reuses the bubble lookup; defaultStateColors holds the
	 * state text colors captured before any bind could turn them red.
	 */
	static class ViewHolder { //NOTE: a ViewHolder is created for each containing view
		SmsBubbleView smsBubbleView;
		ColorStateList defaultStateColors;
	}

	/**
	 * Database handle opened in the constructor and used to mark rows read, fetch attachments and
	 * retry sends.
	 */
	BCMDB m_btDb = null;

	private LayoutInflater m_Inflater;

	SmsThreadListActivity m_smsActivity;

	/**
	 * Shared by every bind for the bubble header and for the delayed-send log lines.
	 */
	private static final SimpleDateFormat m_dateDisplayFmt = new SimpleDateFormat("MMM dd, hh:mm a");

	public SmsThreadCursorAdapter(SmsThreadListActivity context, Cursor cursor) {
		super(context,cursor,false); //no auto-requery
		m_btDb = BCMDB.getInstance(context);
		m_btDb.open();
		m_smsActivity = context;
		m_Inflater = LayoutInflater.from(context);
		// Marks every row of the first cursor read and leaves that cursor on its first row.
		if(cursor!=null)
			setALLSMSToRead(cursor,m_btDb);
	}

	/**
	 * UNDEFINED has the same value 0 as SMS_IN, so a row with an unknown direction is reported and
	 * styled as incoming.
	 */
	private static final int VIEW_TYPE_UNDEFINED = 0;
	private static final int VIEW_TYPE_SMS_IN = 0;
	private static final int VIEW_TYPE_SMS_IN_HEADER = 1;
	private static final int VIEW_TYPE_SMS_OUT = 2;
	private static final int VIEW_TYPE_SMS_OUT_HEADER = 3;
	/**
	 * Types run from 0 to 3, so this count of 4 gives the list a separate recycled-view pool for
	 * each type.
	 */
	private static final int VIEW_TYPE_COUNT = 4;

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// The list can ask for any position, so getViewType moves the cursor there and then back
		// to where it was.
		Cursor cursor = getCursor();
		int iViewType = getViewType(cursor,position);
		MyLog.d(TAG,"getItemViewType type="+iViewType); 
		return iViewType;
	}

    @Override
    public void changeCursor(Cursor cursor) {
    	super.changeCursor(cursor);
    	// Runs on the new cursor after the swap; a null cursor fails the null check inside and
    	// marks nothing.
    	setALLSMSToRead(cursor,m_btDb);
    }	
 	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		if(cursor==null) {
			MyLog.e(TAG,"newView:invalid cursor");
			return null;
		}
		
		int iPosition = cursor.getPosition();
		
		MyLog.d(TAG,"newView:Position="+iPosition); 
		
		// This is the cursor's own position, so getViewType's restore changes nothing here; header
		// and plain rows of one direction share a style.
		int iViewType = getViewType(cursor,iPosition);
		
		View bubbleView = m_Inflater.inflate(R.layout.list_item_messaging, parent, false);

		ViewHolder holder = new ViewHolder(); //create a new ViewHolder for a new View
		
		holder.smsBubbleView = (SmsBubbleView) bubbleView.findViewById(R.id.smsBubbleView);
		
		switch(iViewType) {
		case VIEW_TYPE_SMS_IN:
		case VIEW_TYPE_SMS_IN_HEADER:
			holder.smsBubbleView.setIncomingStyle();
			break;
		case VIEW_TYPE_SMS_OUT:
		case VIEW_TYPE_SMS_OUT_HEADER:
			holder.smsBubbleView.setOutgoingStyle();
			break;
		default:
			holder.smsBubbleView.setIncomingStyle(); //indifferent
			break;
		}
		
		// Taken right after inflation, before any bind sets red, so bindView can restore these
		// colors on a recycled view.
		holder.defaultStateColors = holder.smsBubbleView.getTvState().getTextColors();
		
		bubbleView.setTag(holder); //set the ViewHolder object as tag for the View 
						
		MyLog.d(TAG,"newView:End:Position="+iPosition); 
		
		return bubbleView;
	}
	
	@Override
	public void bindView(View bubbleView, Context context, Cursor cursor) {
		MyLog.d(TAG,"bindView:BEGIN"); 
		
		ViewHolder holder = (ViewHolder) bubbleView.getTag(); //get the View Holder			
		
		// Column 2 is the date in epoch seconds and column 4 the message text.
		int iEpochDate = cursor.getInt(2);
		String sTxt = cursor.getString(4);
	    String smsId = DBUtils.getString(cursor, "smsId");

	    boolean bDownloadingAttachments = false;
	    
        ArrayList<AttachEntry> genericattachments = new ArrayList<AttachEntry>();
        Cursor ca = null;

        if (m_btDb != null) {
        	// Every attachment row becomes an AttachEntry; entries with attachid -1 are not
        	// displayed but still count toward the downloading flag.
        	ca = m_btDb.fetchAttachByAct(smsId);
            if (ca != null && ca.moveToFirst()) {
                while (!ca.isAfterLast()) {
                	AttachEntry le = new AttachEntry(ca);
                	if(le!=null) {
                		// attachment states 10 and 11 mean a download is in progress
	                	if(le.state==10 || le.state==11) {
	                		bDownloadingAttachments = true;
	                	}
                	}
                	if(le!=null && le.attachid != -1) {
                		genericattachments.add(le);
                	}
                    ca.moveToNext();
                }
            }
            // Closed when the loop ends, so the one attachment query per bind leaves no cursor
            // open.
            clscursor(ca);
        }
        
        // Runs on every bind, so a recycled bubble that showed an earlier row's attachments gets
        // its slots refilled or hidden.
        populateMediaGeneric(m_smsActivity, holder.smsBubbleView.getMediaSlotAlt(), genericattachments);		
		
							
		if(holder==null) {
			if(MyLog.WARNING) MyLog.w(TAG,"bindView holder=null!");
		} else {
			int iPosition = cursor.getPosition();
			int iViewType = getViewType(cursor,iPosition);

			MyLog.d(TAG,"bindView:pos="+iPosition+" viewtype="+iViewType); 

			boolean bTimeZone = false;
			String sDate = MyUtils.getShortDate(iEpochDate,bTimeZone, m_dateDisplayFmt);
			
			holder.smsBubbleView.setMessage(sTxt);
			
			// Linkify scans the text already set, so it must follow setMessage; the second call
			// turns phone numbers into links with the makecall scheme, using the shared pattern
			// and filters.
			Linkify.addLinks(holder.smsBubbleView.getTvMessage(), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
			Linkify.addLinks(holder.smsBubbleView.getTvMessage(),MyUtils.PHONE_NUMBER_PATTERN,
					"com.norrolor.android.bca.makecall", 
					MyUtils.PHONE_MATCH_FILTER, BCAConstants.PHONE_TRANSFORM_FILTER);

			holder.smsBubbleView.setHeader(sDate);
		
		// Column 10 holds the sync state text that getSyncState maps to an enum.
		SyncConstants.SyncState syncState = SyncConstants.getSyncState(cursor.getString(10));
		
		MyLog.le(TAG,"bind smsId="+smsId+" text="+sTxt+" state="+syncState+" downloading="+bDownloadingAttachments);
		
		MyLog.d(TAG,"bindView: state="+syncState);
		
		// A recycled view may still have the red text or retry button of a delayed or failed row,
		// so both are reset before the switch.
		if(holder.defaultStateColors != null)
			holder.smsBubbleView.getTvState().setTextColor(holder.defaultStateColors);
		holder.smsBubbleView.findViewById(R.id.btnRetry).setVisibility(View.GONE);
		
		switch(syncState) {
		
			case LOCAL:
				String sMessage = context.getString(R.string.sms_state_sending);
				
				long lCreateEpochDate = iEpochDate;
				
				long lCurrEpochDate = System.currentTimeMillis()/1000L;
				// Both values are in epoch seconds. Example: a message created 150 seconds ago
				// gives lDelay 150, which is over 60, so the label reads 2 minutes (150/60) in
				// red; at 60 seconds or less the plain sending label stays.
				long lDelay = lCurrEpochDate-lCreateEpochDate;
				
				if(lDelay>60L) {
					String sCreateDate = MyUtils.getShortDate(lCreateEpochDate, bTimeZone, m_dateDisplayFmt);
					String sNow = MyUtils.getShortDate(lCurrEpochDate, bTimeZone, m_dateDisplayFmt);
					MyLog.le(TAG,"bindView:Delayed SMS delay="+lDelay+" Created="+sCreateDate+" now="+sNow);
					
					sMessage = context.getString(R.string.sending_minutes,lDelay/60L);
					holder.smsBubbleView.getTvState().setTextColor(Color.RED);
				}
				holder.smsBubbleView.setState(sMessage);
				break;
			case LOCAL_FAILED:
				holder.smsBubbleView.getTvState().setTextColor(Color.RED);
				holder.smsBubbleView.setState(context.getString(R.string.sms_state_not_delivered));
				holder.smsBubbleView.showRetryButton();
				// The listener captures this row's smsId. A later bind of the same view hides the
				// button or sets a new listener.
				holder.smsBubbleView.setRetryButtonClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						retrySms(smsId);			
					}
				});
				
				break;
			case INVALID:
				// INVALID, PARTIAL, SYNCED and the default case all do the same thing: the
				// downloading label while an attachment is in state 10 or 11, otherwise an empty
				// status.
				if(bDownloadingAttachments)
					holder.smsBubbleView.setState(context.getString(R.string.sms_state_downloading_attachmens));
				else
					holder.smsBubbleView.setState("");
				break;
			case PARTIAL:
				if(bDownloadingAttachments)
					holder.smsBubbleView.setState(context.getString(R.string.sms_state_downloading_attachmens));
				else
					holder.smsBubbleView.setState("");
				break;
			case SYNCED:
				if(bDownloadingAttachments)
					holder.smsBubbleView.setState(context.getString(R.string.sms_state_downloading_attachmens));
				else
					holder.smsBubbleView.setState("");
				break;
			default:
				if(bDownloadingAttachments)
					holder.smsBubbleView.setState(context.getString(R.string.sms_state_downloading_attachmens));
				else
					holder.smsBubbleView.setState("");
				break;
			}
			
			
			MyLog.d(TAG,"bindView:END"); 	
		}
	}	    
    
    /**
     * Writes state 1 for each row with a non-empty smsId, then rewinds to the first row; a null or
     * empty cursor is left alone.
     */
    private void setALLSMSToRead(Cursor c,BCMDB db) {
    	if (MyLog.DEBUG)MyLog.d(TAG," setting sms to read now... ");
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
    /**
     * Asks BcmSyncUtils to resend the stored message and calls refresh on the activity only when
     * that succeeds.
     */
    public void retrySms(String sSmsId) {
    	if(m_btDb!=null) {
    		boolean bResult = BcmSyncUtils.retryLocalSms(m_smsActivity,m_btDb,sSmsId);
    		if(bResult) {
    			if(m_smsActivity != null)
    				m_smsActivity.refresh();
    			else
    				MyLog.le(TAG,"retrySms:Not handling Fragment activity case yet... ");
    		}
    	}
    }
	//close the cursor
    private void clscursor(Cursor cr) {
        // Close errors are logged and swallowed, so cleanup never makes a bind fail.
        if (cr != null) {
            try {
                cr.close();
            } catch (Exception e) {
            	MyLog.e(TAG,"Errror while closing cursor: " + e.toString());
            }
        }
    }

	/**
	 * Position 0, or a row more than 900 seconds (15 minutes) from the row before it, gets a
	 * header type; any other row gets a plain type, and direction picks in or out. Example: dates
	 * 1000 and 2200 differ by 1200, over 900, so an outgoing row is SMS_OUT_HEADER; with 1500 the
	 * gap is 500 and it stays SMS_OUT.
	 */
	private int getViewType(Cursor cursor, int iPosition) {

		//save the current position so we can return to it afterwards
		int iCurPos = cursor.getPosition();
		cursor.moveToPosition(iPosition);
		
		int viewType = VIEW_TYPE_UNDEFINED;
		
		// direction: 1 = outgoing, 0 = incoming
		int iDirection = cursor.getInt(3);
		int iEpochDate = cursor.getInt(2);

		int iPrevEpochDate = 0;
		if(iPosition>0) {
			cursor.moveToPosition(iPosition-1);
			iPrevEpochDate = cursor.getInt(2);				
		}
		
		//restore cursor
		cursor.moveToPosition(iCurPos);
		
		if(iPosition==0)
			if(iDirection==1)
				viewType = VIEW_TYPE_SMS_OUT_HEADER;
			else if(iDirection==0)
				viewType = VIEW_TYPE_SMS_IN_HEADER;
			else {
				if(MyLog.ERROR) MyLog.e(TAG,"getItemViewType invalid type pos="+iPosition); 				
				viewType = VIEW_TYPE_UNDEFINED; 
			}
		else {						
			if( StrictMath.abs(iPrevEpochDate-iEpochDate) > 15*60 ) { //more than a quarter (15 minutes)
				if(iDirection==1)
					viewType = VIEW_TYPE_SMS_OUT_HEADER;
				else if(iDirection==0)
					viewType = VIEW_TYPE_SMS_IN_HEADER;
				else {
					viewType = VIEW_TYPE_UNDEFINED; 
				}
			} else {	
				if(iDirection==1)
					viewType = VIEW_TYPE_SMS_OUT;
				else if(iDirection==0)
					viewType = VIEW_TYPE_SMS_IN;
				else {
					if(MyLog.ERROR) MyLog.e(TAG,"getItemViewType invalid type pos="+iPosition); 				
					viewType = VIEW_TYPE_UNDEFINED; 							
				}
			}
		}
		return viewType;
	}    

	/**
	 * Fills the bubble's fixed list of media slots in order, slot i taking attachment i. Slots
	 * past the last attachment are hidden and lose their click listener, and attachments beyond
	 * the slot count are not shown. A null or empty list hides the whole container instead.
	 */
	private void populateMediaGeneric(Activity activity, MediaSlot.MediaSlotAlt ms,ArrayList<AttachEntry> attachentries) {

		long nows = System.currentTimeMillis();
		
		if(attachentries==null || attachentries.isEmpty()) {
			depopulateMediaGeneric(ms);
			return;
		}		
		
		// Visibility is set only when it differs from the current value.
		if(ms.slot.getVisibility() != View.VISIBLE)
			ms.slot.setVisibility(View.VISIBLE);		
		
		int size = ms.contents.size();
		int tot_attachments = attachentries.size();
		
		AttachEntry ae;
		MediaSlot.MediaSlotAlt.MediaGeneric mg;

		for(int i=0;i<size;i++) {
			
			mg = ms.contents.get(i);
			ae = null;
			
			if(tot_attachments > i)
				ae = attachentries.get(i);
			if(ae!=null) {
				if(mg.slot.getVisibility() != View.VISIBLE)
					mg.slot.setVisibility(View.VISIBLE);

				// The handler is constructed against this slot and entry; the adapter keeps no
				// reference to it.
				new GenericSlotHandler(activity,mg,ae);	
						
			} else {
				if(mg.slot.getVisibility() != View.GONE)
					mg.slot.setVisibility(View.GONE);
				
				mg.slot.setOnClickListener(null);				
			}			
		}		
	}
	
	/**
	 * Hides the container and every slot and drops the slots' click listeners, so a recycled
	 * bubble keeps no tap action from an earlier row.
	 */
	private void depopulateMediaGeneric(MediaSlot.MediaSlotAlt medslots) {
		
		if(medslots.slot.getVisibility() != View.GONE)
			medslots.slot.setVisibility(View.GONE);
		
		for(MediaSlot.MediaSlotAlt.MediaGeneric mg: medslots.contents) {
			if(mg.slot.getVisibility() != View.GONE)
				mg.slot.setVisibility(View.GONE);
			mg.slot.setOnClickListener(null);
		}
		
	}

}
