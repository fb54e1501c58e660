/*
 * Names the calls table's columns and fixes three sets of cursor positions: one for a plain calls
 * projection and two for joined queries. The positions are hard-coded, so any projection or join
 * select used with them must list its columns in exactly this order, or reads land on the wrong
 * column.
 */
package com.norrolor.android.bca.persistance;

interface CallsColumns {
    static final String CALLID = "callId";
    static final String NUMBER = "number";
    static final String NUMBERTYPE = "numberType";
    static final String STARTEPOCH = "startEpoch";
    static final String STARTTIME = "startTime";
    static final String DURATION = "duration";
    static final String CALLTYPE = "callType";
    static final String CALLRESULT = "callResult";
    static final String EXTENSION = "extension";
    static final String MSGID = "msgId";
    //Audio File location
    static final String AUDIOURL = "audioUrl";
    static final String LOCATION = "location";
    static final String NAME = "name";

    //TODO: Should this be here
    static final String NOTEID = "noteId";

    //AddressBookID
    static final String ADDRBKID = "abId";
    //Last Modification in Epoch
    static final String LASTMOD = "lastMod";
    //Synchronization parameters to manage updates, inserts and deletes
    static final String SYNCPARAMS = "syncParams";
    /**
     * The sync columns are the last two entries of the plain projection, at positions 17 and 18.
     */
    static final String STATE = "state";

    // Projection column indexes
    static final int ID_COLUMN_INDEX = 0;
    /**
     * Positions run from 0 to 18 with the row id at 0. NAME is 13 and LOCATION is 14 even though
     * LOCATION is declared first above, so the projection order, not the declaration order,
     * governs.
     */
    static final int CALLID_COLUMN_INDEX = 1;
    static final int NUMBER_COLUMN_INDEX = 2;
    static final int NUMBERTYPE_COLUMN_INDEX = 3;
    static final int STARTEPOCH_COLUMN_INDEX = 4;
    static final int STARTTIME_COLUMN_INDEX = 5;
    static final int DURATION_COLUMN_INDEX = 6;
    static final int CALLTYPE_COLUMN_INDEX = 7;
    static final int CALLRESULT_COLUMN_INDEX = 8;
    static final int EXTENSION_COLUMN_INDEX = 9;
    static final int MSGID_COLUMN_INDEX = 10;
    static final int AUDIOURL_COLUMN_INDEX = 11;
    static final int ADDRBKID_COLUMN_INDEX = 12;
    static final int NAME_COLUMN_INDEX = 13;
    static final int LOCATION_COLUMN_INDEX = 14;
    static final int NOTEID_COLUMN_INDEX = 15;
    static final int STATE_COLUMN_INDEX = 16;
    static final int LASTMOD_COLUMN_INDEX = 17;
    /**
     * Reads the syncParams column, the last of the 19 projected columns.
     */
    static final int SYNCHPARAMS_COLUMN_INDEX = 18;

    /**
     * JOIN Calls TABLES
     */
    static final int JOIN_CALL_ROW_ID = 0;
    /**
     * In the call, note and contact join, positions 0 to 11 are call fields without number type,
     * start time, address book id, name and note id. These positions therefore differ from the
     * plain ones: DURATION is 6 in the plain projection but 4 here.
     */
    static final int JOIN_CALL_CALLID_IDX = 1;
    static final int JOIN_CALL_NUMBER_IDX = 2;
    static final int JOIN_CALL_STARTEPOCH_IDX = 3;
    static final int JOIN_CALL_DURATION_IDX = 4;
    static final int JOIN_CALL_CALLTYPE_IDX = 5;
    static final int JOIN_CALL_CALLRESULT_IDX = 6;
    static final int JOIN_CALL_EXTENSION_IDX = 7;
    static final int JOIN_CALL_MSGID_IDX = 8;
    static final int JOIN_CALL_AUDIOURL_IDX = 9;
    static final int JOIN_CALL_LOCATION_IDX = 10;
    static final int JOIN_CALL_STATE_IDX = 11;
    /**
     * Add Note
     */
    static final int JOIN_NOTE_NOTEID_IDX = 12;
    /**
     * Note fields take 12 to 14, directly after the call state at 11.
     */
    static final int JOIN_NOTE_COLOR_IDX = 13;
    static final int JOIN_NOTE_TEXT_IDX = 14;
    /**
     * Add ADDRESSBOOK Name, FirstName, LastName
     */
    static final int JOIN_CONTACT_ABID_IDX = 15;
    /**
     * Contact fields take 15 to 19, so the join select must return 20 columns.
     */
    static final int JOIN_CONTACT_DISPLAYNAME_IDX = 16;
    static final int JOIN_CONTACT_FIRSTNAME_IDX = 17;
    static final int JOIN_CONTACT_LASTNAME_IDX = 18;
    static final int JOIN_CONTACT_FAVORITE_IDX = 19;
    //Join Activity Call Sms
    static final int JOIN_ACTIVITY_CALL_SMS_ROW_ID_IDX = 0;
    /**
     * The activity, call and SMS join is a separate query that restarts numbering at 0, so its
     * values overlap the JOIN_CALL constants and the two sets must not be used on the same cursor.
     */
    static final int JOIN_ACTIVITY_CALL_SMS_ACT_TYPE_IDX = 1;
    static final int JOIN_ACTIVITY_CALL_SMS_CALLID_IDX = 2;
    static final int JOIN_ACTIVITY_CALL_SMS_ACT_SMSID_IDX = 3;
    static final int JOIN_ACTIVITY_CALL_SMS_ACT_STARTEPOCH_IDX = 4;
    static final int JOIN_ACTIVITY_CALL_SMS_ACT_STARTTIME_IDX = 5;

    /**
     * Call fields begin at 6, after the six activity fields at 0 to 5, and include the call's own
     * row id.
     */
    static final int JOIN_ACTIVITY_CALL_SMS_CALL_ROW_ID_IDX = 6;
    static final int JOIN_ACTIVITY_CALL_SMS_CALL_CALLID_IDX = 7;
    static final int JOIN_ACTIVITY_CALL_SMS_CALL_NUMBER_IDX = 8;
    static final int JOIN_ACTIVITY_CALL_SMS_CALL_STARTEPOCH_IDX = 9;
    static final int JOIN_ACTIVITY_CALL_SMS_CALL_EXTENSION_IDX = 10;
    static final int JOIN_ACTIVITY_CALL_SMS_CALL_MSGID_IDX = 11;
    static final int JOIN_ACTIVITY_CALL_SMS_CALL_LOCATION_IDX = 12;
    static final int JOIN_ACTIVITY_CALL_SMS_CALL_CALLTYPE_IDX = 13;
    static final int JOIN_ACTIVITY_CALL_SMS_CALL_CALLRESULT_IDX = 14;
    static final int JOIN_ACTIVITY_CALL_SMS_CALL_AUDIOURL_IDX = 15;
    static final int JOIN_ACTIVITY_CALL_SMS_CALL_DURATION_IDX = 16;

    /**
     * SMS fields fill 17 to 22, giving 23 columns in all for this join.
     */
    static final int JOIN_ACTIVITY_CALL_SMS_SMS_SMSID_IDX = 17;
    static final int JOIN_ACTIVITY_CALL_SMS_SMS_SMSDATEPOCH_IDX = 18;
    static final int JOIN_ACTIVITY_CALL_SMS_SMS_SMSDIR_IDX = 19;
    static final int JOIN_ACTIVITY_CALL_SMS_SMS_SMSTXT_IDX = 20;
    static final int JOIN_ACTIVITY_CALL_SMS_SMS_SMSNUMBER_IDX = 21;
    static final int JOIN_ACTIVITY_CALL_SMS_SMS_SMSLASTMOD_IDX = 22;

}
