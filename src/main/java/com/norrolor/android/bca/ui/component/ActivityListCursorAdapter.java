/*
 * Binds the rows of a recent-activities list (calls, voicemails and SMS) from a cursor to
 * swipeable list items. For each row, bindView reads a VRActivity from the cursor, and when the
 * row stands for a stack of several activities it reloads the newest one from BCMDB. It then
 * resolves the address-book id, wires the row's buttons, and fills the text, favorite star and
 * type icon in that order. An edit mode, switched by toggleEdit, shows checkboxes, lets rows be
 * swiped open and collects chosen activity ids in a Bundle that callers read back through
 * getSelectedItems. setSkip can freeze binding until the next swapCursor, and a listener set by
 * the host screen handles taps on call and voicemail rows.
 */
package com.norrolor.android.bca.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.MyContact;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.persistance.Activity;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.ui.screen.CustomerDetailActivity;
import com.norrolor.android.bca.ui.screen.NewNoteActivity;
import com.norrolor.android.bca.ui.screen.SmsThreadListActivity;
import com.norrolor.api.vr.Extension;
import com.norrolor.api.vr.VRActivity;
import com.norrolor.api.vr.VRNote;
import com.norrolor.api.vr.VRSms;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.Hashtable;

/**
 * CursorAdapter for the recent activities list.
 */
public class ActivityListCursorAdapter extends CursorSwipeAdapter {

    private static final String TAG = "ActListCurAdapt";

    /**
     * Internal codes for the activity type, which setCallTypeIcon derives from the type string and
     * uses to choose an icon.
     */
    private static final int INCOMING_CALL = 1;
    private static final int OUTGOING_CALL = 2;
    private static final int MISSED_CALL = 3;
    private static final int INCOMING_SMS = 4;
    private static final int OUTGOING_SMS = 5;
    private static final int SMS = 6;
    private static final int VMAIL = 7;
    /**
     * When true, bindView returns at once and rows keep whatever they showed before; swapCursor
     * clears it again.
     */
    private boolean iskip=false;
    private Context m_context;
    private ListView m_listview;
    private LayoutInflater m_Inflater;
    private Cursor m_cursor;
    private Context itemContext;
    /**
     * Activity ids chosen in edit mode; each key is an activity id and its int value is that
     * activity's itype, as needed by the caller that acts on the selection.
     */
    private Bundle selectedItems;
    /**
     * Edit mode: checkboxes are shown, swipe-open is allowed, and the delete, note and info
     * buttons do nothing.
     */
    private boolean isedit = false;
    /**
     * Scratch value that setCallTypeIcon resets to -1 on every call, so nothing carries over
     * between rows.
     */
    private int m_iCallType = -1;
    /**
     * Fallback display name handed from bindView to fillActivityDetails; bindView must set it
     * before fillActivityDetails runs, or a row would show the previous row's name.
     */
    private String m_sContactName = null;
    private ListItemButtonPressedListener listItemButtonPressedListener;

    /**
     * The empty selection Bundle is created here so checkbox and getSelectedItems never see null.
     */
    public ActivityListCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);
        m_context = context;
        iskip = false;
        m_cursor = cursor;
        m_Inflater = LayoutInflater.from(context);
        selectedItems = new Bundle();
    }

    /**
     * Every row uses the same swipe layout id, whatever its position.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.recent_activity_list_item;
    }
    
    /**
     * Passing null excludes no row, so every open swipe row closes.
     */
    public void closeAllItems() {
    	super.closeAllExcept(null);
    }
    
    /**
     * Rows can be swiped open only while edit mode is on; otherwise the request is ignored.
     */
    @Override
    public void openItem(int position) {
    	if(isedit){
    		super.openItem(position);
    	}
    }

    public void setListView(ListView listView){
        m_listview = listView;
    }

    /**
     * A new cursor always re-enables binding, so a skip set for the old data cannot leave the new
     * rows blank.
     */
    @SuppressLint ("NewApi")
    public Cursor swapCursor (Cursor cursor) {
    	iskip = false;
        return super.swapCursor(cursor);
    }

    /**
     * The context is kept in itemContext because initiateViews, called later from bindView, reads
     * it for the holder and for the extension settings.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        itemContext = context;
        View view = m_Inflater.inflate(R.layout.recent_activities_list_item, parent, false);

        return view;
    }


    /**
     * Builds a fresh ViewHolder and stores it as the view's tag; bindView calls this on every
     * bind, so the holder always matches the current settings and drops listeners kept on the old
     * holder.
     */
    private void initiateViews(View view){
        ViewHolder holder = new ViewHolder(); 
        
        //container
        holder.rl_RecentListItem = view.findViewById(R.id.recent_activity_item_container);

        //textViews
        holder.tv_title = (TextView) view.findViewById(R.id.recent_activity_customer_name_tv);
        holder.tv_number = (TextView) view.findViewById(R.id.recent_activity_customer_number_tv);
        holder.tv_note = (TextView) view.findViewById(R.id.recent_activity_note_tv);
        holder.tv_location = (TextView) view.findViewById(R.id.recent_activity_number_location_tv);
        holder.tv_date = (TextView) view.findViewById(R.id.recent_activity_date_tv);
        holder.tv_extension = (TextView) view.findViewById(R.id.recent_activity_selected_extention_tv);

        //multi selection
        holder.multipleSelectionCheckBox = (CheckBox)view.findViewById(R.id.recent_activity_checkbox);

        // swipeable buttons
        holder.addNoteButton = (ImageView) view.findViewById(R.id.recent_activity_add_note_button);
        holder.deleteActivityButton = (ImageView) view.findViewById(R.id.recent_activity_delete_button);
        holder.iv_info_button = (ImageView) view.findViewById(R.id.recent_activity_customer_detail_button);

        holder.iv_unlistened_vm = (ImageView)view.findViewById(R.id.recent_activity_new_voicemail_imageview);
        holder.iv_call_type_icon = (ImageView) view.findViewById(R.id.recent_activity_type_imageview);
        holder.iv_star = (ImageView) view.findViewById(R.id.recent_activity_list_favorite_imageview);

        // mCtx is what setCallTypeIcon uses to look up text colors.
        holder.mCtx = itemContext;

        // Without settings htExts stays null, and fillActivityDetails then shows the raw extension
        // number instead of its name.
        VRSettings vrSettings = BCAPreference.getSettings(itemContext);
        if(vrSettings!=null)
        	holder.htExts = vrSettings.getExtensions();
        
        view.setTag(holder);

    }

    /**
     * Fills the title, number, date, note, location and extension views of one row; each block
     * first checks that its view exists.
     */
    private void fillActivityDetails(Context context, VRActivity vrActivity,  ViewHolder holder, int iAggregateCount)
    {

        String sName = vrActivity.getCustomerName();
		String sNumber = vrActivity.getTNum();
        // The name on the activity wins; the contact name bindView found by number is used only
        // when it is empty.
        if(MyUtils.isEmpty(sName))
            sName= m_sContactName;


        long lStartTime = vrActivity.getStart();
        int iDaysAgo = vrActivity.getDaysAgo();
        String sLoc = vrActivity.getCallerLocation();
        String sNote = vrActivity.getNote();
        String sActivityID = vrActivity.getActId();
        
        // Holds the extension numbers of the activity; only the last entry is shown.
        int[] aiExtension = vrActivity.getExtension();
        // With a name, the title shows the name and the number line shows the number; without one,
        // the number moves into the title and the number line is hidden. Numbers that pass
        // isValidPhoneNumber are formatted first.
        if(holder.tv_title!=null) {
            if(!MyUtils.isEmpty(sName)) {
                holder.tv_title.setText(MyUtils.STR(sName));
                if(holder.tv_number != null) {
                    if(MyUtils.isValidPhoneNumber(sNumber))
                        holder.tv_number.setText(MyUtils.formatPhoneNumber2(MyUtils.STR(sNumber),true));
                    else
                    	holder.tv_number.setText(MyUtils.STR(sNumber));
                    holder.tv_number.setVisibility(View.VISIBLE);
                }
            }
            else{
                if(MyUtils.isValidPhoneNumber(sNumber))
                    holder.tv_title.setText(MyUtils.formatPhoneNumber2(MyUtils.STR(sNumber),true));
                else
                	holder.tv_title.setText(MyUtils.STR(sNumber));
                holder.tv_number.setVisibility(View.GONE);
            }
        }

        if(holder.tv_date != null) {
        	MyLog.d(TAG, "Activity was created ["+iDaysAgo+"] days ago starttime="+lStartTime);

            // The start time is converted to text and rendered as HTML, so the string from
            // getTimeAsString may carry markup.
            holder.tv_date.setText(Html.fromHtml(MyUtils.STR(MyUtils.getTimeAsString(lStartTime))));
        }

        if(holder.tv_note != null) {
            MyLog.d(TAG, "Bind:Searching for note number="+MyUtils.STR(sNumber)+
                    " cnt="+iAggregateCount + " actId="+MyUtils.STR(sActivityID));
            
            //Fetch latest note from DB
        	if(iAggregateCount > 1) {
        		// A stacked row drops the note stored on the activity and uses the newest note for
        		// its activity id, taken from BCMDB ordered by lastMod descending. If the id is
        		// empty or no note is found, the note line is hidden.
        		sNote = null;
        		if(MyUtils.notEmpty(sActivityID)){
        			BCMDB db = BCMDB.getInstance(context);
        			db.open();
        			VRNote note = db.fetchNoteByActivityId(sActivityID, "lastMod DESC");
        			db.close();
        			if(note!=null) {
        				if(MyLog.DEBUG)
                            MyLog.d(TAG, "Bind:Searching for note num="+MyUtils.STR(sNumber)+" current="+MyUtils.STR(sNote));

        				sNote = note.getTxt();
        				if(MyLog.DEBUG)
                            MyLog.d(TAG, "Bind:Searching for note new="+MyUtils.STR(sNote));
        			}
        		}
        	}

            if(MyUtils.notEmpty(sNote)){
                MyLog.d(TAG, "Bind:Searching Note !empty show note="+sNote);
                holder.tv_note.setVisibility(View.VISIBLE);
                // Note text is stored URI-encoded and decoded here just before display.
                holder.tv_note.setText(MyUtils.STR(Uri.decode(sNote)));
            }
            else{
                MyLog.d(TAG, "Bind:Searching Note empty View.GONE");
                holder.tv_note.setVisibility(View.GONE);
            }
        }

        if(holder.tv_location!=null){
            // Caller location appears only for unnamed rows, where the title already shows just
            // the number.
            if(MyUtils.isEmpty(sLoc)==false && MyUtils.isEmpty(sName)){
                holder.tv_location.setText(MyUtils.STR(sLoc));
                holder.tv_location.setVisibility(View.VISIBLE);
            }
            else
                holder.tv_location.setVisibility(View.GONE);
        }

        if(holder.tv_extension!=null){
            String sExtension = null;
            if(aiExtension!=null && aiExtension.length>0){
            	// Example: an extension array {101, 205} gives iExt 205. With settings loaded,
            	// "Selected " plus the name of extension 205 appears only if that extension exists
            	// and is enabled. Without settings it shows "Selected Extension:205".
            	int iExt = aiExtension[aiExtension.length-1];
            	if(holder.htExts!=null){
            		Extension oExt = holder.htExts.get(iExt);
            		if(oExt!=null && oExt.isEnabled()==true)
            			sExtension = "Selected "+oExt.getName();
            	}
            	else
            		sExtension = "Selected Extension:"+iExt;
            }
            if(MyUtils.notEmpty(sExtension)){
                holder.tv_extension.setText(sExtension);
                holder.tv_extension.setVisibility(View.VISIBLE);
            }
            else
                holder.tv_extension.setVisibility(View.GONE);
        }
    }


    /**
     * The star is visible for favorites and invisible otherwise; INVISIBLE keeps its space so row
     * layouts line up.
     */
    private void setFavoriteIcon(ViewHolder holder, boolean isFavorite){
        if(holder.iv_star!=null){
            holder.iv_star.setVisibility(View.INVISIBLE);
            if(isFavorite)
                holder.iv_star.setVisibility(View.VISIBLE);
            else
                holder.iv_star.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Prepares the proper icon according to activity type
     */
    private void setCallTypeIcon(ViewHolder holder, VRActivity vrActivity)
    {
        String callType = vrActivity.getType();
        String sResult = vrActivity.getResult();
        String sActivityID = vrActivity.getActId();
        String sAudUrl = vrActivity.getAudioURL();
        vrActivity.getMsgId();
        // Maps the type string to a code. "missed" shares INCOMING_CALL with "callin", and the
        // result string later picks the missed icon. Any type containing "vmail" counts as
        // voicemail, and an unknown or empty type leaves -1, which falls to the default icon.
        m_iCallType = -1;
        
        if(MyUtils.notEmpty(callType)){
            if(MyUtils.isEqual(callType,"callin")){
            	m_iCallType =  INCOMING_CALL;
            }
            else if(MyUtils.isEqual(callType,"missed")){
            	m_iCallType =  INCOMING_CALL;
            }
            else if(MyUtils.isEqual(callType,"callout")){
            	m_iCallType =  OUTGOING_CALL;
            }
            else if(MyUtils.isEqual(callType,"smsin")){
            	m_iCallType =  INCOMING_SMS;
            }
            else if(MyUtils.isEqual(callType,"smsout")){
            	m_iCallType =  OUTGOING_SMS;
            }
            else if(MyUtils.isEqual(callType,"sms")){
            	m_iCallType =  SMS;
            }
            else if(callType.indexOf("vmail")>=0){
            	m_iCallType =  VMAIL;
            }
        }
        
        MyLog.d(TAG, "Activity type is:" + m_iCallType);
        
        // Title color and the unlistened marker are reset first because row views are reused, and
        // only the voicemail and SMS branches below turn them back on.
        holder.tv_title.setTextColor(holder.mCtx.getResources().getColor(R.color.textViewTextColor));
        holder.iv_unlistened_vm.setVisibility(View.INVISIBLE);


        switch (m_iCallType){
            case INCOMING_CALL:
                // For incoming calls the result, not the type, decides between the missed and
                // incoming icons.
                if(MyUtils.isEqual(sResult,"missed")) {

                    holder.iv_call_type_icon.setImageResource(R.drawable.missed_call_icon);
                }
                else{
                    holder.iv_call_type_icon.setImageResource(R.drawable.incoming_call_icon);
                }
                break;
            case OUTGOING_CALL:
                holder.iv_call_type_icon.setImageResource(R.drawable.outgoing_call_icon);
                break;
            case VMAIL:
                holder.iv_call_type_icon.setImageResource(R.drawable.voicemail_icon);
                
                // A voicemail gets the unlistened marker and highlighted title only when it has an
                // audio URL and its message state is 3.
                if(MyUtils.isEmpty(sAudUrl) == false ||
                		(MyUtils.isEqual(callType,"callin") && MyUtils.isEqual(sResult,"vmail") && MyUtils.isEmpty(sAudUrl) == false)){
                	
                	// state 3: message not yet listened to
                	if(vrActivity.getMessageState() == 3){
                		holder.iv_unlistened_vm.setVisibility(View.VISIBLE);
                		holder.tv_title.setTextColor(holder.mCtx.getResources().getColor(R.color.highlightedTextColor));
                	}
                }
               
                break;
            case INCOMING_SMS:
            case OUTGOING_SMS:
            case SMS:
                holder.iv_call_type_icon.setImageResource(R.drawable.message_icon);
                // SMS rows look up the message by activity id to read its state; the title is
                // highlighted only when the text is non-empty and the state is 3.
                BCMDB db = BCMDB.getInstance(m_context);
                db.open();
                VRSms oSms = db.fetchSms(sActivityID);
                if(oSms!=null){
                	String sTxt = oSms.getTxt();
                	if(MyLog.DEBUG)
                        MyLog.d(TAG, "Bind: Sms text="+MyUtils.STR(sTxt));
                	
            		
                    if(MyUtils.notEmpty(sTxt)){
                        if(MyLog.DEBUG)
                            MyLog.d(TAG, "Bind: sms !empty show txt="+sTxt);
                        
                        // state 3: unread sms is highlighted
                        holder.tv_title.setTextColor(oSms.getState()==3?holder.mCtx.getResources().getColor(R.color.highlightedTextColor):holder.mCtx.getResources().getColor(R.color.textViewTextColor));
                    }
                        
                }
                db.close();
                break;
            // Unknown types show the incoming call icon.
            default:
                holder.iv_call_type_icon.setImageResource(R.drawable.incoming_call_icon);
                break;
        }
    }

    /**
     * Binds one cursor row. It rebuilds the holder, swaps in the newest activity of a stack,
     * resolves the contact, wires the listeners and finally fills the views, unless binding is
     * skipped.
     */
    @Override
    public void bindView(View view, final Context context, Cursor cActivity) {
    	if(iskip == false){
	        initiateViews(view);
	
	        // Get current result line based on cursor position
	        VRActivity vrAct = Activity.fetchActivity(cActivity);
	
	        // Fixed cursor columns: 1 holds how many activities the row stacks, 2 is the type code
	        // used for the lookup, and 6 and 7 are the day of week and week of year that bound the
	        // stack.
	        int iAggregateCount = cActivity.getInt(1);
	        String sCallType = vrAct.getType();
	        String sNumber = vrAct.getTNum();
            // itype and sName are taken from the cursor row before any swap below, so the checkbox
            // and delete actions use this row's itype while the activity id comes from the
            // activity finally shown.
            int itype = vrAct.itype;
	        int iType = cActivity.getInt(2);
	        int iDayOfWeek = cActivity.getInt(6);
	        int iWeekOfYear = cActivity.getInt(7);
	        String sName = vrAct.getCustomerName();
            // For a stack, the first row of the query for the same type, call type, number, week
            // and day replaces the cursor row. Any failure is only logged, and the cursor row is
            // kept.
            if(iAggregateCount > 1) {
                try {
                    BCMDB db = BCMDB.getInstance(context);
                    if(db!=null){
                        db.open();
                        Cursor myCursor = db.fetchActivity(iType,sCallType, sNumber, iWeekOfYear, iDayOfWeek);
                        if(myCursor!=null){
                            myCursor.moveToFirst();
                            vrAct = Activity.fetchActivity(myCursor);
                            iAggregateCount = cActivity.getInt(1);
                            myCursor.close();
                        }
                        db.close();
                    }
                }
                catch(Exception e){
                    MyLog.e(TAG, "bindView:Failed to find latest activity for stack:num="+MyUtils.STR(sNumber)+" callType="+
                            MyUtils.STR(sCallType)+" week="+iWeekOfYear+" day="+iDayOfWeek);
                }
            }

	        // With no address-book id on the activity, the contact is looked up by number. Its id
	        // enables the info button, and its display name fills sName only when the activity had
	        // none.
	        String sActivityID = vrAct.getActId();
	        int iTmpAddrbkId = vrAct.getAddrBkId();
	        if(iTmpAddrbkId<1) {
                BCMDB db = BCMDB.getInstance(context);
                db.open();
                MyContact oCont = db.fetchContactByNumber(sNumber);
                db.close();
                if(oCont!=null) {
                    iTmpAddrbkId = oCont.getAddrBkId();
                    if(MyUtils.isEmpty(sName)){
                        sName = oCont.getDisplayName();
                    }
                }
                else
                    MyLog.i(TAG, "bindView:Failed to find addressbkId for num=" + sNumber);
            }
            // Copied into a final local so the info click listener can capture it.
            final int iAddrbkId = iTmpAddrbkId;
	        final boolean bFavorite = vrAct.getFavorite();
	
	        final ViewHolder holder = (ViewHolder) view.getTag();
	        
	        
	        // Checkbox state is rebuilt from selectedItems on each bind, so the checks survive
	        // scrolling and view reuse.
	        if(isedit){
	        	holder.multipleSelectionCheckBox.setVisibility(View.VISIBLE);
	        	holder.multipleSelectionCheckBox.setChecked(selectedItems.containsKey(sActivityID));
	        } else {
	            holder.multipleSelectionCheckBox.setChecked(false);
	            holder.multipleSelectionCheckBox.setVisibility(View.GONE);
	        }

	        // The row click passes this activity, the newest one of a stack when a swap happened.
	        final VRActivity finalVrAct = vrAct;
	        holder.multipleSelectionCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View checkboxView) {
					if (((CheckBox)checkboxView).isChecked()){
						checkbox(true, sActivityID, itype);
					} else {	
						checkbox(false, sActivityID, itype);
					}	
				}
			});
	
	        // Deleting asks for confirmation and is ignored in edit mode.
	        holder.deleteActivityButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	if(isedit == false){
	                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	                    alertDialog.setTitle(R.string.delete_activity_confirmation_dialog_title);
	                    alertDialog.setMessage(context.getString(R.string.delete_activity_confirmation_dialog_text));
	                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.confirmation_dialog_positive_button_text),
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                    // The delete goes through the sync layer with the activity
	                                    // id and itype, not through a direct database call.
	                                    BcmSyncUtils.updateActivity(m_context, SyncConstants.SyncOperation.DELETE, sActivityID, itype, true);
	                                }
	                            });
	                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.confirmation_dialog_negative_button_text),
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                	MyLog.v(TAG, "CANCEL button pressed");
	                                    alertDialog.cancel();
	                                }
	                            });
	                    alertDialog.show();
	            	}
	            }
	        });
	
	        // Opens the note screen for this activity. The extras mark it as opened from the
	        // recent list, with the auto-close timer off.
	        holder.addNoteButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	if(isedit == false){
		                MyLog.d(TAG,"iv_note pressed! actId="+sActivityID);
		                Intent i = new Intent(context, NewNoteActivity.class);
		                i.putExtra("autoclosetimer", false);
		                i.putExtra("recent", true);
		                i.putExtra("activityID", sActivityID);
		                context.startActivity(i);
	            	}
	            }
	        });

	
	        // info button
	        holder.iv_info_button.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	if(isedit == false){
		                MyLog.d(TAG, "onClick: list item pressed: addrkbId=" + iAddrbkId);
		
		                //show contect details
		                if(iAddrbkId>0){
		                    // The customer screen opens only for a known address-book id above 0;
		                    // otherwise a toast says the customer was not found.
		                    Intent i = new Intent(context, CustomerDetailActivity.class);
		                    i.putExtra("addrbkid", iAddrbkId);
		                    i.putExtra("number", sNumber);
		                    context.startActivity(i);
		                }
		                else {
		                    Toast.makeText(context, "Customer not found.", Toast.LENGTH_SHORT).show();
		                }
	            	}
	            }
	        });
	
	        // Must come before fillActivityDetails, which reads it as the fallback name.
	        m_sContactName = sName;
	        fillActivityDetails(context, vrAct, holder, iAggregateCount);
	        setFavoriteIcon(holder, bFavorite);
	        // Runs after fillActivityDetails, because it may recolor the title that method just
	        // set.
	        setCallTypeIcon(holder, vrAct);
	        
	        // list item 
	        if(holder.rl_RecentListItem != null){
	        	// Outside edit mode a tap runs the type's action; in edit mode it toggles the
	        	// checkbox and updates the selection just as a direct checkbox click does.
	        	holder.rl_RecentListItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// if edit is not active do what normal list item was doing
						if(isedit == false){
							listItemSelectedAction(context, finalVrAct);
						} else { // if edit is on toggle checkbox and add / remove selected item
							holder.multipleSelectionCheckBox.toggle();
							if (holder.multipleSelectionCheckBox.isChecked()){
								checkbox(true,sActivityID, itype);
							} else {	
								checkbox(false,sActivityID, itype);
							}		
						} 
					}
				});
	        }
    	}
    }
    
       
    /**
     * Adds or removes one activity id in the selection. Adding an id already present keeps its
     * first itype, and removing an absent id does nothing.
     */
    private void checkbox(boolean isChecked, String sActivityID, int itype) {
    	if(isChecked == true){
    		if(selectedItems.containsKey(sActivityID) == false){
    			selectedItems.putInt(sActivityID, itype);
    		}
    	} else {
    		if(selectedItems.containsKey(sActivityID)){
    			selectedItems.remove(sActivityID);
    		}
    	}	
	}
    
    
    /**
     * Acts on a tapped row by its type, with digits removed first.
     */
    private void listItemSelectedAction(Context context, VRActivity vrActivity){
    	String sActivityType = vrActivity.getType();
    	// Example: a type of "callin2" becomes "callin". Types that match no case after this do
    	// nothing.
    	sActivityType = sActivityType.replaceAll("[0-9]","");
    	String sNumber = vrActivity.getTNum();
    	
		switch(sActivityType){
    		case("callin"):
    		case("callout"):
    		case("missed"):
    		{
    			// Only a screen that sets the listener acts on a call or voicemail row; without
    			// one (the recent tab) the tap does nothing.
    			if(listItemButtonPressedListener != null)
    				listItemButtonPressedListener.callButtonPressed(sNumber);
    		}
    		break;
    		case("vmail"):
    		{
    			if(listItemButtonPressedListener != null)
    				listItemButtonPressedListener.voicemailActivitySelected(vrActivity);
    		}
    		break;					
    		case("sms"):
    		case("smsin"):
    		case("smsout"):
    		{
    			MyLog.d(TAG,"iv_sms pressed! num="+sNumber);
                Intent i = new Intent(context, SmsThreadListActivity.class);
                i.putExtra("number", sNumber);
                // The number also serves as the thread id for the SMS thread screen.
                String threadId = sNumber;
                i.putExtra("threadid", threadId);
                context.startActivity(i);
    		}
    		break;
    	}
    }
    /**
     * While true, bindView leaves every row untouched; swapCursor turns it off.
     */
    public void setSkip(boolean skip){
        MyLog.i(TAG, "SKIP is set to : "+skip);
    	iskip=skip;
    }

    public boolean getEdit(){
    	return isedit;
    }

    
    /**
     * Closing open swipes and rebinding every row makes the checkboxes appear or disappear at
     * once; the selection itself is kept.
     */
    public void toggleEdit(boolean edit){
    	isedit = edit;
    	closeAllItems();
    	notifyDataSetChanged();
    }



    
    /**
     * Rebinding after clearing unchecks every visible checkbox.
     */
    public void clearSelectedItems(){
    	selectedItems.clear();
    	notifyDataSetChanged();
    }
    
 
    /**
     * Returns the adapter's own Bundle, so changes made by the caller change the selection too.
     */
    public Bundle getSelectedItems(){
    	return selectedItems;
    }
    
    /**
     * Set by the host screen; if it stays null, taps on call and voicemail rows do nothing.
     */
    public void setListItemButtonPressedListener (ListItemButtonPressedListener listener) {
    	this.listItemButtonPressedListener = listener;
    }




    /**
     * Callbacks for row taps that the host screen handles: voicemail rows pass the whole activity,
     * call rows just the number.
     */
    public interface ListItemButtonPressedListener {
        void voicemailActivitySelected(VRActivity vrActivity);
        void callButtonPressed(String sNumber);
    }


    /**
     * View references for one row, stored as the view's tag by initiateViews.
     */
    static class ViewHolder {
        // container
        View rl_RecentListItem = null;
        
        // text auxiliary
        TextView tv_title;
        TextView tv_number;
        TextView tv_note;
        TextView tv_location;
        TextView tv_date;
        TextView tv_extension;
        
        // checkbox
        CheckBox multipleSelectionCheckBox;
        
        // image auxiliary
        ImageView addNoteButton;
        ImageView deleteActivityButton;
        ImageView iv_info_button;
        ImageView iv_unlistened_vm;
        ImageView iv_call_type_icon;
        ImageView iv_star;
       
        /**
         * Extensions from the settings keyed by number; null when the settings could not be
         * loaded.
         */
        Hashtable<Integer, Extension> htExts = null;
        
        /**
         * Context the row was inflated with, used to look up colors.
         */
        Context mCtx;
    }

}
