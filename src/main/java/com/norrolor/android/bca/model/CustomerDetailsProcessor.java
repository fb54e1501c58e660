/*
 * Turns up to three database cursors, one for a customer's name and phone rows, one for call and
 * text activity and one for notes, into a CustomerDetails object of plain strings and lists for
 * display. A caller supplies the cursors and optional row limits through a constructor or the
 * setters, calls process, then reads the result from getCustomerDetails. process hands each
 * non-empty cursor to its own private method, which fills the inner ActivityInfo, PhoneNumbers or
 * NotesInfo holders row by row and stores the finished list in the single shared mCustDetails.
 * Most string setters in the holders skip empty values, so fields keep their "" defaults unless a
 * column has content.
 */
package com.norrolor.android.bca.model;

import android.database.Cursor;
import android.net.Uri;

import com.norrolor.android.bca.util.DBUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

/**
 * The processor keeps one CustomerDetails for its whole life and process writes into it, so
 * calling process again with new cursors replaces lists only when the new lists are non-empty, and
 * replaces names only when the new values are non-empty.
 */
public class CustomerDetailsProcessor {
	private static final String TAG = "CustomerDetailsProcessor";
	/**
	 * Lower-case alias of TAG; both are used as the log tag.
	 */
	private static final String tag = TAG;
	/**
	 * The cursors are read but never closed here; process moves each cursor's position, so a
	 * caller that reuses a cursor afterwards must reposition it.
	 */
	private Cursor mDetails = null;
	private Cursor mAct = null;
	private Cursor mNotes = null;
	
	/**
	 * Row limits, where 0 means no limit; a limit of 3 on a five-row activity cursor keeps rows 0
	 * to 2.
	 */
	private int notesLimit = 0;
	private int actLimit = 0;
	
	/**
	 * Written only through CustomerDetails.setIsNum, which can reach this outer field because
	 * CustomerDetails is a non-static inner class.
	 */
	private boolean isNumberDisplay = false;
	private CustomerDetails mCustDetails;
	
	/**
	 * Values that processNotes passes to NotesInfo.setNoteType; a NotesInfo starts at -1, which no
	 * processed note keeps.
	 */
	private static int NOTE_ASSOCIATED_WITH_CALL = 0;
	private static int NOTE_ASSOCIATED_WITH_CUSTOMER = 1;
	private static int NOTE_ASSOCIATED_WITH_SMS = 2;
	
	/**
	 * This constructor sets no cursors. They can be given through the setters before process.
	 */
	public CustomerDetailsProcessor() {
		mCustDetails = new CustomerDetails();
	}
	
	public CustomerDetailsProcessor(Cursor details) {
		mDetails = details;
		mCustDetails = new CustomerDetails();
	}
	
	public CustomerDetailsProcessor(Cursor details, Cursor act, Cursor notes) {
		mDetails = details;
		mAct = act;
		mNotes = notes;
		mCustDetails = new CustomerDetails();
	}
	
	/**
	 * nlimit and alimit bound how many note and activity rows are scanned, with 0 meaning no
	 * limit.
	 */
	public CustomerDetailsProcessor(Cursor details, Cursor act, Cursor notes, int nlimit, int alimit) {
		mDetails = details;
		mAct = act;
		mNotes = notes;
		notesLimit = nlimit;
		actLimit = alimit;
		mCustDetails = new CustomerDetails();
	}
	
	public void setDetailsCursor(Cursor c) {
		mDetails = c;
	}
	
	public void setActivityCursor(Cursor c) {
		mAct = c;
	}
	
	public void setNotesCursor(Cursor c) {
		mNotes = c;
	}
	
	public void setNotesLimit(int limit) {
		notesLimit = limit;
	}
	
	public void setActivitiesLimit(int limit) {
		actLimit = limit;
	}
	
	/**
	 * Each stage runs only when its cursor is set and has rows, so a null or empty cursor leaves
	 * the matching part of getCustomerDetails at its defaults. The three stages read separate
	 * cursors and fill separate parts of the result, so their order does not change the outcome.
	 */
	public void process() {
		// pre process the information and keep ready
		if(mDetails != null) {
			if(mDetails.getCount() > 0) processDetails();
		}
		if(mAct != null) {
			if(mAct.getCount() > 0) processActivities();
		}
		if(mNotes != null) {
			if(mNotes.getCount() > 0) processNotes();
		}
	}
	
	private void processDetails() {
		// Names, the favorite flag and the display name come from the first row only; the later
		// rows are used only by processPhoneNumbers.
		if(mDetails.moveToFirst()) {
			String fName = DBUtils.getString(mDetails, "firstName");
			mCustDetails.setFirstName(fName);
			
			String mName = DBUtils.getString(mDetails, "middleName");
			mCustDetails.setMiddleName(mName);
			
			String lName = DBUtils.getString(mDetails, "lastName");
			mCustDetails.setLastName(lName);
			
			String dName = DBUtils.getString(mDetails, "displayName");
			mCustDetails.setDispName(dName);
			
			// Read only to decide whether the generic label applies when no name exists.
			String phNum = DBUtils.getString(mDetails, "number"); 
			
			// now process the details
			String fav = DBUtils.getString(mDetails, "favorite");
			if(MyUtils.isEmpty(fav) == false) {
				// Only the exact string "1" marks a favorite; "0", empty or any other text gives
				// false.
				if(MyUtils.isEqual(fav, "1") == true) mCustDetails.setFav(true);
				else mCustDetails.setFav(false);
			} else mCustDetails.setFav(false);

			// if display name is available then display it. else concatenate last and first names
			// if they are available, otherwise display a generic customer label when a number exists
			mCustDetails.setIsNum(false);
			
			if(MyUtils.isEmpty(dName) == false) { 
				mCustDetails.setCustDisplayName(dName);
			} else {
				// Builds "last, first": last "Smith" and first "Ann" give "Smith, Ann". With only
				// a first name, the getter still returns the initial "", so the result is just
				// "Ann".
				if(MyUtils.isEmpty(lName) == false || MyUtils.isEmpty(fName) == false) {
					if(MyUtils.isEmpty(lName) == false) mCustDetails.setCustDisplayName(lName + ", ");
					if(MyUtils.isEmpty(fName) == false) mCustDetails.setCustDisplayName(mCustDetails.getCustDisplayName() + fName);
				} else {
					if(MyUtils.isEmpty(phNum) == false) {
						// With no name at all, the label is set only when the first row has a
						// number; otherwise custDisplay stays "".
						mCustDetails.setCustDisplayName(MyUtils.STR("Customer Name"));
					}
				}
			}
			
			// now process other details if present
			processPhoneNumbers();
		}	
	}
	
	/**
	 * Must be called while mDetails is already on a row; processDetails leaves it on the first
	 * one, so the first row's number is included. The do-while reads the current row before
	 * advancing and stops once the cursor is past the last row, and rows with an empty number are
	 * skipped.
	 */
	private void processPhoneNumbers() {
		ArrayList<PhoneNumbers> a_phoneNum = new ArrayList<CustomerDetailsProcessor.PhoneNumbers>();
		do {
			String num = DBUtils.getString(mDetails, "number");
			String numType = DBUtils.getString(mDetails, "numberType");
			String loc = DBUtils.getString(mDetails, "location");
			String lastMod = DBUtils.getString(mDetails, "lastMod"); 
			if(MyUtils.isEmpty(num) == false) {
				PhoneNumbers p = new PhoneNumbers();
				// Stores the number as formatted by MyUtils.formatPhoneNumber2, not the raw column
				// value.
				p.setNum(MyUtils.formatPhoneNumber2(num, true));
				p.setNumType(numType);
				p.setLocation(loc);
				p.setLastMod(lastMod);
				a_phoneNum.add(p);
			}
			mDetails.moveToNext();
		} while(mDetails.isAfterLast() == false);
		
		// set the numbers in custdetails
		mCustDetails.setNumbers(a_phoneNum);
	}
	
	private void processActivities() {

		// Numeric values of the type column that select the SMS and call heading rules below;
		// other types get no heading.
		final int ACTIVITY_TYPE_CALL = 1;
		final int ACTIVITY_TYPE_SMS = 2;
		
		if(mAct.moveToFirst()) {
			int i = 0;
			ArrayList<ActivityInfo> a_actinfo = new ArrayList<CustomerDetailsProcessor.ActivityInfo>();
			
			// The limit check runs at the top of each pass, so with actLimit 2 the third row is
			// never read, while the rows already collected are still stored after the loop.
			do {
				// reached the limit
				if(actLimit != 0 && i >= actLimit) break;
				
				ActivityInfo a = new ActivityInfo();
				
				// set activity type
				String sActivityType = DBUtils.getString(mAct, "type");
				// The same type column is read as a string here only for logging, and as an int
				// below for the branching.
				if(MyLog.INFO) MyLog.i(TAG, "processActivities: ACTIVITY TYPE:" + sActivityType);
				
				String heading = "";
				String headingicon = "";
				String subheadingicon = "";
				String subheading = "";
				// set type
				int iActType = DBUtils.getInt(mAct, "type");
				a.setActivityType(iActType);
					
				// set the message type
				String msgType = DBUtils.getString(mAct, "callType");
				// msgType and callType both come from the callType column.
				a.setMsgType(msgType);
					
				// set the url
				String msgUrl = DBUtils.getString(mAct, "audioUrl");
				a.setMsgUrl(msgUrl);
					
				// call type
				String callType = DBUtils.getString(mAct, "callType");
				a.setCallType(callType);
	
				// call location
				String callLoc = DBUtils.getString(mAct, "location");
				a.setCallLoc(callLoc);
					
				// call id
				String actId = DBUtils.getString(mAct, "callId");
				a.setActId(actId);
					
				// phone number
				String num = DBUtils.getString(mAct, "number");
				a.setNum(num);
					
				// start time
				String startTime = DBUtils.getString(mAct, "startEpoch");
				a.setSttTime(startTime);
					
				// call result
				String callResult = DBUtils.getString(mAct, "callResult");
				a.setCallResult(callResult);
					
				// msg state
				int msgState = DBUtils.getInt(mAct, "state");
				a.setMsgState(msgState);
				
				// msg id, only set when present
				String sMsgId = DBUtils.getString(mAct, "msgId");
				// setMsgID has no empty check of its own, so this guard is what keeps the default
				// "" when the column is empty.
				if(!MyUtils.isEmpty(sMsgId)) {
					a.setMsgID(sMsgId);
				}
				
				// call duration
				String sCallDuration = DBUtils.getString(mAct, "duration");
				a.setCallDuration(sCallDuration);
				
				// call extension
				String sExtension = DBUtils.getString(mAct, "extension");
				a.setCallExtension(sExtension);
				
				// note text
				String notetxt = DBUtils.getString(mAct, "txt");
				a.setNoteTxt(notetxt);
					
				// sms text
				String smstxt = DBUtils.getString(mAct, "smstxt");
				if(MyLog.DEBUG) MyLog.d(TAG, "SMSTXT:" + MyUtils.STR(smstxt));
				a.setSmsTxt(smstxt);
					
				// sms direction
				String smsdir = DBUtils.getString(mAct, "smsdir");
				a.setSmsDir(smsdir);
				
				// start time used for the subheading
				long stttime = 0; 
				// A missing or non-numeric startEpoch leaves stttime at 0; the subheading is then
				// built from time 0 rather than skipped.
				try {
					stttime = Long.parseLong(MyUtils.STR(startTime));
				} catch (Exception e) {
					if(MyLog.ERROR) MyLog.e(TAG, "Exception while parsing long: " + e.toString());
				}
				
				// SMS TYPE
				if(iActType == ACTIVITY_TYPE_SMS) {
					// A text activity gets a heading and subheading only when it has text, and its
					// icon is the raw smsdir value.
					if(!MyUtils.isEmpty(smstxt)) {
						heading = MyUtils.STR("Text conversation");
						headingicon = smsdir;
						subheading = MyUtils.getTimeAsString2(stttime) + ", " + MyUtils.getShortTime(stttime);
					}
				}
				
				// For calls, the heading depends on callType and callResult, compared ignoring
				// case; any other combination leaves the heading and icon empty.
				if(iActType == ACTIVITY_TYPE_CALL) {
					if(!MyUtils.isEmpty(callType)) {
						// CALL IN
						if(callType.equalsIgnoreCase("callin")) {
							if(MyLog.DEBUG) MyLog.d(tag, "processActivities(): calltype=" + callType + " | callResult=" + callResult);
							// An inbound call with no callResult is shown with the icon
							// "answered"; a result other than the four listed leaves the heading
							// empty.
							if(!MyUtils.isEmpty(callResult)) {
								if(callResult.equalsIgnoreCase("vmail") && !MyUtils.isEmpty(msgUrl)) {
									heading = "Incoming Call";
									headingicon = "missed-incoming";
								} else if(callResult.equalsIgnoreCase("vmail")) {
									heading = "Incoming Call";
									headingicon = "missed-incoming";
								} else if(callResult.equalsIgnoreCase("missed")) {
									heading = "Incoming call";
									headingicon = "missed-incoming";
								} else if(callResult.equalsIgnoreCase("answered")) {
									heading = "Incoming call";
									headingicon = "answered-incoming";
								}		
							} else {
								heading = "Incoming call";
								headingicon = "answered";
							}
						}
						// CALL OUT
						else if(callType.equalsIgnoreCase("callout")) {
							// Outbound calls get a heading only when some callResult exists,
							// whatever its value.
							if(!MyUtils.isEmpty(callResult)) {
								heading = "Outgoing call";
								headingicon = "answered-outgoing";
							}
						}
						// SMS
						else if(callType.equalsIgnoreCase("sms")) {
							if(!MyUtils.isEmpty(smstxt)) {
								// The SMS text is URI-decoded for display, so "Hi%20there" becomes
								// "Hi there".
								heading = MyUtils.STR(Uri.decode(MyUtils.STR(smstxt)));
								headingicon = smsdir;
							}
						}
						
						// Every call row with a non-empty callType gets the date-and-time
						// subheading, even when no heading matched.
						subheading = MyUtils.getTimeAsString2(stttime) + ", " + MyUtils.getShortTime(stttime);
					}
				}
				
				// heading
				a.setHeading(heading);
				// heading icon
				a.setHeadingIcon(headingicon);
				// subheading
				a.setSubHeading(subheading);
				// subheading icon
				a.setSubHeadingIcon(subheadingicon);
				
				// set in array list
				a_actinfo.add(a);
				
				// increment the counter
				i++;
				
				// Advancing before the isAfterLast test is what ends the loop after the last row.
				mAct.moveToNext();
			} while(mAct.isAfterLast() == false);
			
			// setActivities ignores an empty list, so isActivityInfoPresent stays false when
			// nothing was collected.
			mCustDetails.setActivities(a_actinfo);
		}
	}
	
	/**
	 * Collects notes in row order. Rows without note text are dropped but still count toward
	 * notesLimit: with a limit of 2 and a first row without text, only the second row can become a
	 * note.
	 */
	private void processNotes() {
		if(mNotes.moveToFirst()) {
			ArrayList<NotesInfo> a_notes = new ArrayList<CustomerDetailsProcessor.NotesInfo>();
			int i = 0;
			do {
				if(notesLimit != 0 && i >= notesLimit) break;
				
				NotesInfo n = new NotesInfo();
				
				// check the note type
				String sCallId = DBUtils.getString(mNotes, "callId");
				String sSmsId = DBUtils.getString(mNotes, "smsId");
				// The addrBkId column is read only for this log line; the note type is decided
				// from callId and smsId.
				MyLog.i(TAG, "sCallId=" + MyUtils.STR(sCallId));
				String sAddrbokId = DBUtils.getString(mNotes, "addrBkId");
				MyLog.i(TAG, "sAddrbokId=" + MyUtils.STR(sAddrbokId));
				
				String heading = "";
				String subheading = "";
				String txt = DBUtils.getString(mNotes, "txt");
				n.setNoteTxt(txt);
					
				String color = DBUtils.getString(mNotes, "color");
				n.setColor(color);
				
				String lastmod = DBUtils.getString(mNotes, "lastMod");
				n.setLastMod(lastmod);
				
				long stttime = 0; 
				try {
					// lastMod supplies the subheading time; a parse failure leaves it at 0.
					stttime = Long.parseLong(MyUtils.STR(lastmod));
				} catch (Exception e) {
					MyLog.e(TAG, "Exception while parsing long: " + e.toString());
				}
					
				String acttype = DBUtils.getString(mNotes, "callType");
				n.setCallType(acttype);
					
				String actresult = DBUtils.getString(mNotes, "callResult");
				n.setCallResult(actresult);
					
				String smstxt = DBUtils.getString(mNotes, "smstxt");
				n.setSmsTxt(smstxt);
					
				String smsdir = DBUtils.getString(mNotes, "smsdir");
				n.setSmsDir(smsdir);
					
				if(MyUtils.isEmpty(txt) == false) {
					// The note text is URI-decoded to form the heading, while its raw form stays
					// in noteTxt.
					heading = MyUtils.STR(Uri.decode(MyUtils.STR(txt)));	
				}
					
				// Uses getTimeAsString, not the getTimeAsString2 plus short-time format that
				// activities use.
				subheading = MyUtils.getTimeAsString(stttime);
				
				// A call id wins over an sms id; a note with neither is treated as belonging to
				// the customer.
				if(!MyUtils.isEmpty(sCallId)) {
					MyLog.d(TAG, "Note associated with the CALL!");
					n.setNoteType(NOTE_ASSOCIATED_WITH_CALL);
				} else {
					if(!MyUtils.isEmpty(sSmsId)) {
						MyLog.d(TAG, "Note associated with the SMS!");
						n.setNoteType(NOTE_ASSOCIATED_WITH_SMS);
					} else {
						MyLog.d(TAG, "Note associated with the CUSTOMER!");
						n.setNoteType(NOTE_ASSOCIATED_WITH_CUSTOMER);
					}
				}
				
				// Only notes with a heading are kept, so this check is what filters out rows with
				// empty text.
				if(!MyUtils.isEmpty(heading)) {
					n.setHeading(heading);
					n.setSubHeading(subheading);
						
					// add to the list
					a_notes.add(n);
				}
				i++;
				mNotes.moveToNext();
			} while(mNotes.isAfterLast() == false);
			
			mCustDetails.setNotesInfo(a_notes);
		}
	}	

	/**
	 * Holds the merged result. Its lists start empty and its flags start false; the list setters
	 * replace a list and raise its flag only when given a non-empty list, so an empty list never
	 * replaces the current one.
	 */
	public class CustomerDetails {
		private String firstName;
		private String lastName;
		private String middleName;
		private String displayName;
		
		/**
		 * Name shown for the customer, built by processDetails from the display name, from the
		 * last and first names, or from a generic label.
		 */
		private String custDisplay; 
		
		private boolean isFav;
		
	 	private boolean isPhoneNumbers;
	 	private ArrayList<PhoneNumbers> phoneNumbers;
	 	
	 	private boolean isActivityInfo;
	 	private ArrayList<ActivityInfo> activityInfo;
	 	
	 	private boolean isNotesInfo;
	 	private ArrayList<NotesInfo> notesInfo;
	 	
		public CustomerDetails() {
			firstName = "";
			lastName = "";
			middleName = "";
			displayName = "";
			custDisplay = "";
			
			isFav = false;
			
			isPhoneNumbers = false;
			phoneNumbers = new ArrayList<CustomerDetailsProcessor.PhoneNumbers>();
			
			isActivityInfo = false;
			activityInfo = new ArrayList<CustomerDetailsProcessor.ActivityInfo>();
			
			isNotesInfo = false;
			notesInfo = new ArrayList<CustomerDetailsProcessor.NotesInfo>();
		}
		
		public void setPhoneNumberPresent(boolean state) {
			isPhoneNumbers = state;
		}
		
		public void setActivityInfoPresent(boolean state) {
			isActivityInfo = state;
		}
		
		public void setNotesInfoPresent(boolean state) {
			isNotesInfo = state;
		}
		
		public boolean isPhoneNumberPresent() {
			return isPhoneNumbers;
		}
		
		public boolean isActivityInfoPresent() {
			return isActivityInfo;
		}
		
		public boolean isNotesInfoPresent() {
			return isNotesInfo;
		}
		
		/**
		 * As with the other string setters here, empty input is ignored and the old value is kept;
		 * processDetails relies on this when it appends the first name to the existing value.
		 */
		public void setCustDisplayName(String s) {
			if(MyUtils.isEmpty(s) == false) custDisplay = s;
		}
		
		/**
		 * p must be non-null, since its size is read first.
		 */
		public void setNumbers(ArrayList<PhoneNumbers> p) {
			if(p.size() > 0) {
				phoneNumbers = p;
				isPhoneNumbers = true;
			}
		}
		
		public void setActivities(ArrayList<ActivityInfo> a) {
			if(a.size() > 0) {
				activityInfo = a;
				isActivityInfo = true;
			}
		}
		
		public void setNotesInfo(ArrayList<NotesInfo> n) {
			if(n.size() > 0) {
				notesInfo = n;
				isNotesInfo = true;
			}
		}
		
		public String getCustDisplayName() {
			return custDisplay;
		}
		
		public ArrayList<PhoneNumbers> getNumbers() {
			return phoneNumbers;
		}
		
		public ArrayList<ActivityInfo> getActivities() {
			return activityInfo;
		}
		
		public ArrayList<NotesInfo> getNotesInfo() {
			return notesInfo;
		}
		
		public void setFirstName(String s) {
			if(MyUtils.isEmpty(s) == false) firstName = s;
		}
		
		public void setMiddleName(String s) {
			if(MyUtils.isEmpty(s) == false) middleName = s;
		}
		
		public void setLastName(String s) {
			if(MyUtils.isEmpty(s) == false) lastName = s;
		}
		
		public void setDispName(String s) {
			if(MyUtils.isEmpty(s) == false) displayName = s;
		}
		
		public void setFav(boolean b) {
			isFav = b;
		}
		
		/**
		 * Writes the outer processor's isNumberDisplay, so the value belongs to that processor
		 * rather than to this object.
		 */
		public void setIsNum(boolean b) {
			isNumberDisplay = b;
		}
		
		public String getFirstName() {
			return firstName;
		}
		
		public String getMiddleName() {
			return middleName;
		}
		
		public String getLastName() {
			return lastName;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		public boolean getFav() {
			return isFav;
		}
		
		public boolean getIsNum() {
			return isNumberDisplay;
		}
	}
	
    /**
     * Returns the same object on each call; read it after process, since before that it holds only
     * defaults.
     */
    public CustomerDetails getCustomerDetails() {
    	return mCustDetails;
    }
	
	/**
	 * One row of the activity cursor: the raw column values plus the heading, subheading and icons
	 * that processActivities derives.
	 */
	public class ActivityInfo {
		private String heading;
		private String subHeading;
		private String headingIcon;
		private String subHeadingIcon;
		
		private int iActivityType;
		private String msgType;
		private String msgID;
		private String msgUrl;
		
		private String callType;
		private String callLoc;
		private String actId;
		private String num;
		private String startTime;
		private String callResult;
		
		private String m_sCallDuration;
		
		/**
		 * Not set in the constructor, so it is 0 until setMsgState is called.
		 */
		private int msgState;
		
		private String m_sExtension;
		/**
		 * Parsed form of m_sExtension; null until setCallExtension gets a non-empty value.
		 */
		private int m_aiExtension[];
		
		private String smsTxt;
		private String smsDir;
		
		private String noteTxt;
		
		public ActivityInfo() {
			heading = "";
			subHeading = "";
			headingIcon = "";
			subHeadingIcon = "";
			
			// -1 marks a type not yet set; processActivities always overwrites it.
			iActivityType = -1;
			msgType = "";
			msgID = "";
			msgUrl = "";
			
			callType = "";
			callLoc = "";
			actId = "";
			num = "";
			startTime = "";
			callResult = "";
			
			m_sCallDuration = "";
			
			m_sExtension = "";
			m_aiExtension = null;
			
			smsTxt = "";
			smsDir = "";
			
			noteTxt = "";
		}
		
		public void setHeading(String s) {
			if(MyUtils.isEmpty(s) == false) heading = s;
		}
		
		public String getHeading() {
			return heading;
		}
		
		public void setSubHeading(String s) {
			if(MyUtils.isEmpty(s) == false) subHeading = s;
		}
		
		public String getSubHeading() {
			return subHeading;
		}
		
		public void setHeadingIcon(String s) {
			if(MyUtils.isEmpty(s) == false) headingIcon = s;
		}
		
		public String getHeadingIcon() {
			return headingIcon;
		}
		
		public void setSubHeadingIcon(String s) {
			if(MyUtils.isEmpty(s) == false) subHeadingIcon = s;
		}
		
		public String getSubHeadingIcon() {
			return subHeadingIcon;
		}
		
		public void setActivityType(int iActType) {
			if(MyLog.DEBUG) MyLog.d(TAG, "ActivityInfo: setActivityType:" + iActType);
			iActivityType = iActType;
		}
		
		public int getActivityType() {
			return iActivityType;
		}
		
		public void setMsgType(String s) {
			if(MyUtils.isEmpty(s) == false) msgType = s;
		}
		
		public String getMsgType() {
			return msgType;
		}
		
		public void setMsgUrl(String s) {
			if(MyUtils.isEmpty(s) == false) msgUrl = s;
		}
		
		public String getMsgUrl() {
			return msgUrl;
		}
		
		public void setCallType(String s) {
			if(MyLog.INFO) MyLog.i(TAG, "setCallType: s=" + MyUtils.STR(s));
			if(MyUtils.isEmpty(s) == false) callType = s;
		}
		
		public String getCallType() {
			return callType;
		}
		
		public void setCallLoc(String s) {
			if(MyUtils.isEmpty(s) == false) callLoc = s;
		}
		
		public String getCallLoc() {
			return callLoc;
		}
		
		public void setActId(String s) {
			if(MyUtils.isEmpty(s) == false) actId = s;
		}
		
		public String getActId() {
			return actId;
		}
		
		public void setNum(String s) {
			if(MyUtils.isEmpty(s) == false) num = s;
		}
		
		public String getNum() {
			return num;
		}
		
		public void setSttTime(String s) {
			if(MyUtils.isEmpty(s) == false) startTime = s;
		}
		
		public String getSttTime() {
			return startTime;
		}
		
		public void setCallResult(String s) {
			if(MyUtils.isEmpty(s) == false) callResult = s;
		}
		
		public String getCallResult() {
			return callResult;
		}
		
		public void setCallDuration(String sDuration) {
			if(!MyUtils.isEmpty(sDuration)) m_sCallDuration = sDuration;
		}
		
		public String getCallDuration() {
			return m_sCallDuration;
		}
		
		/**
		 * Splits the comma list and converts each part with MyUtils.getLong, truncated to int:
		 * "101,205" gives [101, 205]. The raw string is kept alongside in m_sExtension.
		 */
		public void setCallExtension(String sExt) {
			if(!MyUtils.isEmpty(sExt)) {
				String asExt[] = sExt.split(",");
				if(asExt != null) {
					m_aiExtension = new int[asExt.length];
					for(int i = 0; i < asExt.length; i++) {
						m_aiExtension[i] = (int) MyUtils.getLong(asExt[i]);
					}
				}
				
				m_sExtension = sExt;
			}
		}
		
		public String getCallExtension() {
			return m_sExtension;
		}
		
		public int[] getAICallExtension() {
			return m_aiExtension;
		}
		
		public void setSmsTxt(String s) {
			if(MyUtils.isEmpty(s) == false) smsTxt = s;
		}
		
		public String getSmsTxt() {
			return smsTxt;
		}
		
		public void setSmsDir(String s) {
			if(MyUtils.isEmpty(s) == false) smsDir = s;
		}
		
		public String getSmsDir() {
			return smsDir;
		}
		
		public void setNoteTxt(String s) {
			if(MyUtils.isEmpty(s) == false) noteTxt = s;
		}
		
		public String getNoteTxt() {
			return noteTxt;
		}

		public int getMsgState() {
			return msgState;
		}

		public void setMsgState(int msgState) {
			this.msgState = msgState;
		}

		public String getMsgID() {
			return msgID;
		}

		/**
		 * Unlike the other setters, stores its argument without an empty check.
		 */
		public void setMsgID(String msgID) {
			this.msgID = msgID;
		}
	}
	
	/**
	 * One phone row; the number arrives already formatted, and the type code is turned into a
	 * label.
	 */
	public class PhoneNumbers {
		private String numberType;
		private String number;
		private String location;
		private String lastMod;
		
		public PhoneNumbers() {
			numberType = "";
			number = "";
			location = "";
			lastMod = "";
		}
		
		public void setNumType(String s) {
			// Maps the code through getNumberType: "2" becomes "Mobile", and an unlisted code such
			// as "9" becomes "Unknown".
			if(MyUtils.isEmpty(s) == false) numberType = getNumberType(s);
		}
		
		public String getNumType() {
			return numberType;
		}
		
		public void setNum(String s) {
			if(MyUtils.isEmpty(s) == false) number = s;
		}
		
		public String getNum() {
			return number;
		}
		
		public void setLocation(String s) {
			if(MyUtils.isEmpty(s) == false) location = s;
		}
		
		public String getLocation() {
			return location;
		}
		
		public void setLastMod(String s) {
			if(MyUtils.isEmpty(s) == false) lastMod = s;
		}
		
		public String getLastMod() {
			return lastMod;
		}
	}
	
	/**
	 * One kept note; iNoteType holds one of the NOTE_ASSOCIATED constants, or -1 before
	 * setNoteType is called.
	 */
	public class NotesInfo {
		private String heading;
		private String subHeading;
		private String color;
		private String lastMod;
		
		private String callType;
		private String callResult;
		
		private String noteTxt;
		
		private String smsTxt;	
		private String smsDir;
		
		private int iNoteType;
		
		public NotesInfo() {
			heading = "";
			subHeading = "";
			color = "";
			lastMod = "";
			
			callType = "";
			callResult = "";
			
			noteTxt = "";
			
			smsTxt = "";
			smsDir = "";
			
			iNoteType = -1;
		}
		
		public void setHeading(String s) {
			if(MyUtils.isEmpty(s) == false) heading = s;
		}
		
		public String getHeading() {
			return heading;
		}
		
		public void setSubHeading(String s) {
			if(MyUtils.isEmpty(s) == false) subHeading = s;
		}
		
		public String getSubHeading() {
			return subHeading;
		}
		
		public void setColor(String s) {
			// Stores a label, not the raw code: "1" becomes "Tomorrow".
			if(MyUtils.isEmpty(s) == false) color = getTextFromColor(s);
		}
		
		public String getColor() {
			return color;
		}
		
		public void setLastMod(String s) {
			if(MyUtils.isEmpty(s) == false) lastMod = s;
		}
		
		public String getLastMod() {
			return lastMod;
		}
		
		public void setCallType(String s) {
			if(MyUtils.isEmpty(s) == false) callType = s;
		}
		
		public String getCallType() {
			return callType;
		}
		
		public void setCallResult(String s) {
			if(MyUtils.isEmpty(s) == false) callResult = s;
		}
		
		public String getCallResult() {
			return callResult;
		}
		
		public void setNoteTxt(String s) {
			if(MyUtils.isEmpty(s) == false) noteTxt = s;
		}
		
		public String getNoteTxt() {
			return noteTxt;
		}
		
		public void setSmsTxt(String s) {
			if(MyUtils.isEmpty(s) == false) smsTxt = s;
		}
		
		public String getSmsTxt() {
			return smsTxt;
		}
		
		public void setSmsDir(String s) {
			if(MyUtils.isEmpty(s) == false) smsDir = s;
		}
		
		public String getSmsDir() {
			return smsDir;
		}
		
		public void setNoteType(int iNtType) {
			iNoteType = iNtType;
		}
		
		public int getNoteType() {
			return iNoteType;
		}
	}
	
    /**
     * Any value other than "1" or "2" maps to "Today", the same label as "0"; color must be
     * non-null.
     */
    private String getTextFromColor(String color) {
    	return (color.equals("0") ? "Today" : (color.equals("1") ? "Tomorrow" : (color.equals("2") ? "Later" : "Today")));
    }
	
	/**
	 * Both "0" and any unlisted code give "Unknown".
	 */
	private String getNumberType(String code) {
		return (code.equals("0") ? "Unknown" : (code.equals("1") ? "Home" : 
			(code.equals("2") ? "Mobile" : (code.equals("3") ? "Work" : 
				(code.equals("4") ? "Custom" : "Unknown")))));
	}
}
