/*
 * Names the contacts table's columns and fixes each one's cursor position in the contacts
 * projection, from 0 to 13.
 */
package com.norrolor.android.bca.persistance;

interface ContactsColumns {
    //CA TYPE
    static final String TYPE = "type";
    static final String ADDRBKID = "addrBkId";
    static final String UNQ_ADDRID = "uqAddrBkId";
    //Address BOOK Fields
    static final String DISPLAYNAME = "displayName";

    static final String FIRSTNAME = "firstName";
    static final String MIDDLENAME = "middleName";
    static final String LASTNAME = "lastName";
    static final String FAVORITE = "favorite";

    static final String CREATEDEPOCH = "created";
    static final String UPDATEDEPOCH = "updated";
    static final String TOUCHEDEPOCH = "touched";//Last time it was touched

    //synchronize interest data
    static final String LASTMOD = "lastMod";//Last modification epoch
    static final String SYNCHPARAMS = "synchparams";//synchronization instructions
    static final String STATE = "state";
    /**
     * UNQ_ADDRID and QUERYID have no position below, so they are not part of the projection these
     * indexes describe.
     */
    static final String QUERYID = "queryid";

    // PROJECTION CONSTANTS
    static final int CONTACTID_COLUMN_INDEX = 0;
    static final int TYPE_COLUMN_INDEX = 1;
    static final int ADDRBK_COLUMN_INDEX = 2;
    static final int DISPLAYNAME_COLUMN_INDEX = 3;
    static final int FIRSTNAME_COLUMN_INDEX = 4;
    static final int MIDDLENAME_COLUMN_INDEX = 5;
    static final int LASTNAME_COLUMN_INDEX = 6;
    static final int FAVORITE_COLUMN_INDEX = 7;
    /**
     * STATE sits at 8, ahead of the three epoch columns, although it is declared after them above,
     * so the projection must follow these positions.
     */
    static final int STATE_COLUMN_INDEX = 8;
    static final int CREATEDEPOCH_COLUMN_INDEX = 9;
    static final int UPDATEDEPOCH_COLUMN_INDEX = 10;
    static final int TOUCHEDEPOCH_COLUMN_INDEX = 11;
    static final int LASTMOD_COLUMN_INDEX = 12;
    static final int SYNCHPARAMS_COLUMN_INDEX = 13;
    /**
     * Same value as CONTACTID_COLUMN_INDEX, so both read the row id at position 0.
     */
    static final int ID_COLUMN_INDEX = 0;

}
