package com.norrolor.android.bca.persistance;

/**
 * Column names and fixed cursor positions for the activity queries. Each index must equal the
 * position of its field in the select list that built the cursor.
 */
@SuppressWarnings("deprecation")
interface ActivityColumns
{
	public final static int	ACTIVITY_TYPE_CALL = 1;
	public final static int	ACTIVITY_TYPE_SMS = 2;

    //new style columns
    public static final String   TYPE            = "type";                 //1 == call, 2==sms
    public static final String   CALLID          = "callId";               // id of call tbl entry
    public static final String   SMSID           = "smsId";                // id of sms tbl entry
    public static final String   SYNCSTATE       = "syncState";
    public static final String   STARTEPOCH      = "startEpoch";
    public static final String   STARTTIME       = "startTime";

    //#######################################
	//These columns are used from Call Logs view
	//NOTE:  Must alter these and add back if adding query fields
    //#######################################
	public static final int TYPE_COLUMN_INDEX           =  1;
	public static final int CALLID_COLUMN_INDEX         =  2;
	public static final int SMSID_COLUMN_INDEX          =  3;
	public static final int STARTEPOCH_COLUMN_INDEX     =  4;
	public static final int STARTTIME_COLUMN_INDEX      =  5;

	/**
	 * _id sits at position 0, so the named columns above start at 1.
	 */
	public static final int ID_COLUMN_INDEX             =  0;

	/**
	 * Positions in the joined cursor. They run without gaps from 0 to 30 across the activity,
	 * call, sms, note and contact groups. Adding or removing a field in one group shifts every
	 * later index, and the query's select list must change in the same order.
	 */
	public static final int JOIN_ACTIVITY_ROW_ID        =  0;
	public static final int JOIN_ACTIVITY_COUNT         =  1;
	
	public static final int JOIN_ACTIVITY_TYPE          =  2;
	public static final int JOIN_ACTIVITY_ID            =  3;
	public static final int JOIN_ACTIVITY_STARTEPOCH    =  4;
	public static final int JOIN_ACTIVITY_STARTTIME     =  5;
	public static final int JOIN_ACTIVITY_DAY_OF_WEEK   =  6;
	public static final int JOIN_ACTIVITY_WEEK_OF_YEAR  =  7;
	
	//################################
	//Fields from CallsTbl
	//NOTE:  Be sure to update queries if adding/subtracting fields
	//################################
	public static final int JOIN_CALL_NUMBER          =  8;                //phone number on call entry
	public static final int JOIN_CALL_DURATION        =  9;
	
	public static final int JOIN_CALL_TYPE            =  10;
	public static final int JOIN_CALL_RESULT          =  11;
	public static final int JOIN_CALL_EXTENSION       =  12;
	public static final int JOIN_CALL_MSGID           =  13;
	public static final int JOIN_CALL_AUDIOURL        =  14;
	public static final int JOIN_CALL_ADDRBKID        =  15;                //the address book id
	public static final int JOIN_CALL_NAME            =  16;                //name from call entry
	
	public static final int JOIN_CALL_LOCATION        =  17;

	public static final int JOIN_CALL_STATE           =  18;
	public static final int JOIN_CALL_SYNCHPARAMS     =  19;
	
	//#################################
	//Fields from SmsTbl
	//NOTE:  Be sure to update queries if adding/subtracting fields
	//#################################
	public static final int JOIN_SMS_ID               =  20;                //smstblid
	public static final int JOIN_SMS_DIR              =  21;                //sms direction
	public static final int JOIN_SMS_TXT              =  22;                //sms text
	public static final int JOIN_SMS_STATE            =  23;                //sms state

	//#################################
	//Fields from NotesTbl
	//NOTE:  Be sure to update queries if adding/subtracting fields
	//#################################
	public static final int JOIN_NOTE_ID               =  24;    //NoteTbl._id
	public static final int JOIN_NOTE_COLOR            =  25;    //NotesTbl.Color
	public static final int JOIN_NOTE_TXT              =  26;    //NotesTbl.TXt
	
	//###############################
	//Fields from GtAddrBkTbl
	//NOTE:  Be sure to update queries if adding/subtracting fields
	//###############################
	public static final int JOIN_CONTACT_DISPLAYNAME   =  27;
	public static final int JOIN_CONTACT_FIRSTNAME_    =  28;
	public static final int JOIN_CONTACT_LASTNAME      =  29;
	public static final int JOIN_CONTACT_FAVORITE      =  30;
}
