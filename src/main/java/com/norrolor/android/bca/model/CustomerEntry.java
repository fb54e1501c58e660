/*
 * Holds one customer row as plain public fields, filled either from a database Cursor positioned
 * on that row or from a VRCustomer object. Every constructor first writes the same defaults (-1
 * for ids and epochs, empty strings, false, 0), so any field a source does not supply keeps a
 * known value. The Cursor constructors read fixed columns by position from Contacts.COLUMN_INDEX.
 * The two-argument form also reads extra columns by name, depending on whether a list or a detail
 * entry is requested. Read failures are logged and never thrown, which can leave a partly filled
 * object.
 */
package com.norrolor.android.bca.model;

import android.database.Cursor;

import com.norrolor.android.bca.persistance.Contacts;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.android.bca.util.DBUtils;
import com.norrolor.utils.MyLog;

public class CustomerEntry {
	private static final String tag = "contactentry";

    /**
     * Passed as aType to request the list columns location, number and qtype on top of the fixed
     * columns.
     */
    public final static int T_LIST_ENTRY = 500;

    /**
     * Passed as aType to request only the extra location column.
     */
    public final static int T_DETAIL_ENTRY = 600;

    public int _id;

    public int type;

    public int contactid;

    public String displayname;

    public String firstname;

    public String lastname;

    public boolean favorite;

    public int state;

    public int qtype;
    
    public long created;

    public long updated;

    public long touched;

    public long lastmod;

    public String syncparams;

    public String location;

    public String number;
    
    /**
     * Source object kept by the VRCustomer constructor; it is null for entries built from a Cursor
     * or with no arguments.
     */
    public VRCustomer sc_entry;
    
    public CustomerEntry() {
    	_id = -1;
        type = -1;
        contactid = -1;
        displayname = "";
        firstname = "";
        lastname = "";
        favorite = false;
        state = 0;
        created = -1;
        updated = -1;
        touched = -1;
        lastmod = -1;
        syncparams = "";
        location = "";
        number = "";
        qtype = 0;
    }

    public CustomerEntry(Cursor cur) {
        _id = -1;
        type = -1;
        contactid = -1;
        displayname = "";
        firstname = "";
        lastname = "";
        favorite = false;
        state = 0;
        created = -1;
        updated = -1;
        touched = -1;
        lastmod = -1;
        syncparams = "";
        location = "";
        number = "";
        qtype = 0;
        // A null cursor yields an entry with only the defaults above.
        if (cur != null) {
            try {
                // Column positions come from the declaration order of Contacts.COLUMN_INDEX, so
                // the cursor's projection must list its columns in that same order. Reads stop at
                // the first exception, and fields assigned before it keep their values.
                _id = cur.getInt(Contacts.COLUMN_INDEX._ID.ordinal());
                type = cur.getInt(Contacts.COLUMN_INDEX.TYPE.ordinal());
                contactid = cur.getInt(Contacts.COLUMN_INDEX.ADDRBKID.ordinal());
                displayname = cur.getString(Contacts.COLUMN_INDEX.DISPLAYNAME.ordinal());
                firstname = cur.getString(Contacts.COLUMN_INDEX.FIRSTNAME.ordinal());
                lastname = cur.getString(Contacts.COLUMN_INDEX.LASTNAME.ordinal());
                // Any positive stored value counts as favorite, e.g. 1 gives true while 0 or -1
                // gives false.
                favorite = cur.getInt(Contacts.COLUMN_INDEX.FAVORITE.ordinal()) > 0 ? true : false;

                created = cur.getLong(Contacts.COLUMN_INDEX.CREATEDEPOCH.ordinal());
                updated = cur.getLong(Contacts.COLUMN_INDEX.UPDATEDEPOCH.ordinal());
                touched = cur.getLong(Contacts.COLUMN_INDEX.TOUCHEDEPOCH.ordinal());
            } catch (Exception e) {
            	if ( MyLog.ERROR ) MyLog.e(tag, "Error retrieving data from cursor: " + e.toString());
            }
        }
    }

    public CustomerEntry(Cursor cur, int aType) {
        _id = -1;
        type = -1;
        contactid = -1;
        displayname = "";
        firstname = "";
        lastname = "";
        favorite = false;
        state = 0;
        created = -1;
        updated = -1;
        touched = -1;
        lastmod = -1;
        syncparams = "";
        location = "";
        number = "";
        qtype = 0;
        if (cur != null) {
            try {
                _id = cur.getInt(Contacts.COLUMN_INDEX._ID.ordinal());
                type = cur.getInt(Contacts.COLUMN_INDEX.TYPE.ordinal());
                contactid = cur.getInt(Contacts.COLUMN_INDEX.ADDRBKID.ordinal());
                
                displayname = cur.getString(Contacts.COLUMN_INDEX.DISPLAYNAME.ordinal());
                firstname = cur.getString(Contacts.COLUMN_INDEX.FIRSTNAME.ordinal());
                lastname = cur.getString(Contacts.COLUMN_INDEX.LASTNAME.ordinal());
                favorite = cur.getInt(Contacts.COLUMN_INDEX.FAVORITE.ordinal()) > 0 ? true : false;

                created = cur.getLong(Contacts.COLUMN_INDEX.CREATEDEPOCH.ordinal());
                updated = cur.getLong(Contacts.COLUMN_INDEX.UPDATEDEPOCH.ordinal());
                touched = cur.getLong(Contacts.COLUMN_INDEX.TOUCHEDEPOCH.ordinal());
                
                // Optional columns are looked up by name in their own try block. A failure here is
                // logged at info level and leaves location, number and qtype at their defaults
                // without undoing the fixed columns already read. Any other aType reads none of
                // them.
                if ( aType == T_LIST_ENTRY ) {
                	try {
                		location    = DBUtils.getString(cur, "location");
                		number    = DBUtils.getString(cur, "number");
                		qtype    = DBUtils.getInt(cur, "qtype");
                	} catch (Exception e) {
                		if ( MyLog.INFO ) MyLog.i(tag, "failed to get the values for optional params type: " + aType + ",,." + e.toString() );
                	}
                } else if ( aType == T_DETAIL_ENTRY ) {
                	try {
                		location    = DBUtils.getString(cur, "location");
                	} catch (Exception e) {
                		if ( MyLog.INFO ) MyLog.i(tag, "failed to get the values for optional params type: " + aType + ",,." + e.toString() );
                	}
                }
            } catch (Exception e) {
            	if ( MyLog.ERROR ) MyLog.e(tag, "Error retrieving data from cursor: " + e.toString());
            }
        }
    }

    public CustomerEntry(VRCustomer aEntry) {
        _id = -1;
        type = -1;
        contactid = -1;
        displayname = "";
        firstname = "";
        lastname = "";
        favorite = false;
        state = 0;
        created = -1;
        updated = -1;
        touched = -1;
        lastmod = -1;
        syncparams = "";
        location = "";
        number = "";
        qtype = 0;
		// Keeps the source object; _id, type, lastmod, syncparams, location, number and qtype are
		// not taken from it and keep the defaults.
		sc_entry = aEntry;
		// Currently these are the only fields being set.
        contactid = sc_entry.getAbId();
        displayname = sc_entry.getFileAs();
        firstname = sc_entry.getFirstName();
        lastname = sc_entry.getLastName();
        favorite = sc_entry.getFavorite() > 0 ? true : false;
        created = sc_entry.getCreatedEpoch();
        updated = sc_entry.getUpdatedEpoch();
        touched = sc_entry.getTouchedEpoch();

    }

}
