/*
 * Names the columns of an SMS table, their positions in a cursor row, and the two values stored in
 * the direction column.
 */
package com.norrolor.android.bca.persistance;

interface SmsColumns
{
 static String SMSDIR = "smsdir";		
 static String SMSID = "smsId";
 static String DATEEPOCH = "dateEpoch";
 static String DIRECTION = "dir";
 /**
  * Values of the DIRECTION column: 1 for messages from the subscriber, 0 for messages to the
  * subscriber.
  */
 static int DIRECTION_FROM_SUBSCRIBER = 1;
 static int DIRECTION_TO_SUBSCRIBER = 0;
 static String TXT = "txt";
 static String NOTEID = "noteId";
 static String SMSTXT = "smstxt";
 static String STATE = "state";
 static String NUMBER = "number";
 static String LOCATION = "location";
 static String LASTMOD = "lastMod";
 static String SYNCPARAMS = "synchparams";		
 
 /**
  * Each index is the previous one plus one, starting from ID at 0, so SYNCPARAMS lands at 10; they
  * match only a projection listing columns in this order, and inserting a column shifts every
  * later index. SMSDIR and SMSTXT have no index.
  */
 static int ID_COLUMN_INDEX = 0;
 static int SMSID_COLUMN_INDEX = ID_COLUMN_INDEX+1;
 static int DATEEPOCH_COLUMN_INDEX = SMSID_COLUMN_INDEX+1;
 static int DIRECTION_COLUMN_INDEX = DATEEPOCH_COLUMN_INDEX+1;
 static int TXT_COLUMN_INDEX = DIRECTION_COLUMN_INDEX+1;
 static int NOTEID_COLUMN_INDEX = TXT_COLUMN_INDEX+1;
 static int STATE_COLUMN_INDEX = NOTEID_COLUMN_INDEX+1;
 static int NUMBER_COLUMN_INDEX = STATE_COLUMN_INDEX+1;
 static int LOCATION_COLUMN_INDEX = NUMBER_COLUMN_INDEX+1;
 static int LASTMOD_COLUMN_INDEX = LOCATION_COLUMN_INDEX+1;
 static int SYNCPARAMS_COLUMN_INDEX = LASTMOD_COLUMN_INDEX+1;
}
