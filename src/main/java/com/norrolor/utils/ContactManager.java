/*
 * Wraps the Android contacts provider through the ContentResolver of the caller's Context.
 * createContact inserts one raw contact row and then Data rows keyed by the id the provider
 * returns. The id lookups all go through queryFirstId. The custom-number methods share one
 * selection and one argument builder, so the check, the insert and the delete look at the same
 * rows. No state is kept between calls, and every query closes its cursor in a finally block.
 * Provider exceptions are caught and logged, then returned as false, null, -1 or an empty set, so
 * callers must check results.
 */
package com.norrolor.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;

import java.util.HashSet;

/**
 * Static helpers over the Android contacts provider: one raw contact with custom-labelled phone
 * numbers and a ringtone, lookups of raw contact ids (-1 when not found), and debug dumps.
 */
public class ContactManager {
	private static final String TAG = "ContactMgr";

	/**
	 * Creates a raw contact with a name row and a data row for each non-empty value. Returns true
	 * when the raw contact was created.
	 */
	public static boolean createContact(Context context, String sAcctType, String sAcctName, String sSourceId,
			String sDisplayName, String sMobile, String sHome, String sWork, String sEmail, String sCompany,
			String sJobTitle, String sCustomLabel1, String sCustomNumber1, String sCustomLabel2,
			String sCustomNumber2, byte[] abPhoto, Uri uriRingtone) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_TYPE, sAcctType);
		values.put(RawContacts.ACCOUNT_NAME, sAcctName);
		values.put(RawContacts.SOURCE_ID, sSourceId);
		// The ringtone column is only put when a Uri is given; otherwise the raw contact is
		// inserted without it.
		if (uriRingtone != null) {
			values.put(RawContacts.CUSTOM_RINGTONE, uriRingtone.toString());
		}
		Uri rawContactUri;
		try {
			// The raw contact has to be inserted first, because every Data row below needs its id
			// in RAW_CONTACT_ID.
			rawContactUri = cr.insert(RawContacts.CONTENT_URI, values);
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "createContact:insert failed " + e);
			return false;
		}
		if (rawContactUri == null) {
			if (MyLog.ERROR) MyLog.e(TAG, "createContact:insert returned null");
			return false;
		}
		// parseId reads the last path segment of the returned Uri, so ".../raw_contacts/42" gives
		// 42.
		long lRawContactId = ContentUris.parseId(rawContactUri);
		if (MyLog.INFO) MyLog.i(TAG, "createContact:rawContactId=" + lRawContactId + " name=" + MyUtils.STR(sDisplayName));

		// A name row is only written for a non-empty name; otherwise the raw contact has no
		// StructuredName row.
		if (MyUtils.notEmpty(sDisplayName)) {
			values = newDataValues(lRawContactId, StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.DISPLAY_NAME, sDisplayName);
			insertData(cr, values);
		}
		// insertPhone skips empty numbers itself, so up to five phone rows come from these calls,
		// and only the two custom ones carry a label.
		insertPhone(cr, lRawContactId, sMobile, Phone.TYPE_MOBILE, null);
		insertPhone(cr, lRawContactId, sHome, Phone.TYPE_HOME, null);
		insertPhone(cr, lRawContactId, sWork, Phone.TYPE_WORK, null);
		insertPhone(cr, lRawContactId, sCustomNumber1, Phone.TYPE_CUSTOM, sCustomLabel1);
		insertPhone(cr, lRawContactId, sCustomNumber2, Phone.TYPE_CUSTOM, sCustomLabel2);
		if (MyUtils.notEmpty(sEmail)) {
			values = newDataValues(lRawContactId, Email.CONTENT_ITEM_TYPE);
			values.put(Email.ADDRESS, sEmail);
			values.put(Email.TYPE, Email.TYPE_WORK);
			insertData(cr, values);
		}
		// Company and title share one Organization row, written when either is non-empty; the
		// other value is put as given.
		if (MyUtils.notEmpty(sCompany) || MyUtils.notEmpty(sJobTitle)) {
			values = newDataValues(lRawContactId, Organization.CONTENT_ITEM_TYPE);
			values.put(Organization.COMPANY, sCompany);
			values.put(Organization.TITLE, sJobTitle);
			values.put(Organization.TYPE, Organization.TYPE_WORK);
			insertData(cr, values);
		}
		// The photo bytes go into the row unchanged; no scaling or re-encoding happens here.
		if (abPhoto != null) {
			values = newDataValues(lRawContactId, Photo.CONTENT_ITEM_TYPE);
			values.put(Photo.PHOTO, abPhoto);
			insertData(cr, values);
		}
		// The result reflects only the raw contact insert: data inserts that fail are logged in
		// insertData, and their results are not checked here.
		return true;
	}

	/**
	 * Every Data row needs these two columns: RAW_CONTACT_ID ties it to its raw contact, and
	 * MIMETYPE tells the provider what the generic data columns mean.
	 */
	private static ContentValues newDataValues(long lRawContactId, String sMimeType) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, lRawContactId);
		values.put(Data.MIMETYPE, sMimeType);
		return values;
	}

	private static void insertPhone(ContentResolver cr, long lRawContactId, String sNumber, int iType, String sLabel) {
		if (MyUtils.isEmpty(sNumber)) {
			return;
		}
		ContentValues values = newDataValues(lRawContactId, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, sNumber);
		values.put(Phone.TYPE, iType);
		// LABEL is only written for TYPE_CUSTOM, so the null label passed for mobile, home and
		// work never reaches the row.
		if (iType == Phone.TYPE_CUSTOM) {
			values.put(Phone.LABEL, sLabel);
		}
		insertData(cr, values);
	}

	/**
	 * Returns null when the insert throws, so callers such as addCustomNumber can tell success
	 * from failure.
	 */
	private static Uri insertData(ContentResolver cr, ContentValues values) {
		try {
			return cr.insert(Data.CONTENT_URI, values);
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "insertData failed " + e);
			return null;
		}
	}

	//--------------------------------------------------------------------------------------------
	// raw contact ids
	//--------------------------------------------------------------------------------------------
	/**
	 * The first id (column 0) the query returns, or -1.
	 */
	private static long queryFirstId(Context context, Uri uri, String sIdColumn, String sSelection, String[] asArgs) {
		// Stays -1 when the cursor is null, has no rows, or the query throws.
		long lId = -1;
		Cursor cursor = null;
		try {
			// The projection holds only the id column, so getLong(0) reads it. Sorting by that
			// column ascending makes "first" the lowest id: matching ids 7 and 3 give 3.
			cursor = context.getContentResolver().query(uri, new String[] { sIdColumn }, sSelection, asArgs, sIdColumn);
			if (cursor != null && cursor.moveToFirst()) {
				lId = cursor.getLong(0);
			}
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "query failed uri=" + uri + " " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return lId;
	}

	/**
	 * Exact match on DISPLAY_NAME_PRIMARY; when several raw contacts share the name, the lowest id
	 * wins.
	 */
	public static long getRawContactIDByDisplayName(Context context, String sDisplayName) {
		return queryFirstId(context, RawContacts.CONTENT_URI, RawContacts._ID,
				RawContacts.DISPLAY_NAME_PRIMARY + "=?", new String[] { MyUtils.STR(sDisplayName) });
	}

	public static long getRawContactIDBySourceID(Context context, String sSourceId) {
		return queryFirstId(context, RawContacts.CONTENT_URI, RawContacts._ID,
				RawContacts.SOURCE_ID + "=?", new String[] { MyUtils.STR(sSourceId) });
	}

	/**
	 * Both account type and account name must match, and the arguments follow the placeholder
	 * order.
	 */
	public static long getRawContactIDByAccount(Context context, String sAcctType, String sAcctName) {
		return queryFirstId(context, RawContacts.CONTENT_URI, RawContacts._ID,
				RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=?",
				new String[] { MyUtils.STR(sAcctType), MyUtils.STR(sAcctName) });
	}

	/**
	 * The first raw contact the given raw-contacts Uri (with its query parameters) returns.
	 */
	public static long getRawContactID(Context context, Uri rawContactsUri) {
		// No selection is passed, so only the Uri (an appended id or query parameters) narrows the
		// rows.
		return queryFirstId(context, rawContactsUri, RawContacts._ID, null, null);
	}

	/**
	 * The raw contact that holds the number in a phone row.
	 */
	public static long getRawContactIDByNumber(Context context, String sNumber) {
		// Queries Data rather than RawContacts and projects RAW_CONTACT_ID, so the result is the
		// owner of the phone row. The number is compared as an exact string, so "555-1234" does
		// not match a stored "5551234".
		long lId = queryFirstId(context, Data.CONTENT_URI, Data.RAW_CONTACT_ID,
				Data.MIMETYPE + "=? AND " + Phone.NUMBER + "=?",
				new String[] { Phone.CONTENT_ITEM_TYPE, MyUtils.STR(sNumber) });
		if (MyLog.DEBUG) MyLog.d(TAG, "getRawContactIDByNumber:num=" + MyUtils.STR(sNumber) + " id=" + lId);
		return lId;
	}

	/**
	 * Deletes what the Uri names; true when a row was deleted.
	 */
	public static boolean deleteRawContact(Context context, Uri rawContactUri) {
		try {
			// No selection is given, so the Uri alone decides which rows are deleted.
			int iCount = context.getContentResolver().delete(rawContactUri, null, null);
			if (MyLog.INFO) MyLog.i(TAG, "deleteRawContact:uri=" + rawContactUri + " deleted=" + iCount);
			return iCount > 0;
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "deleteRawContact failed uri=" + rawContactUri + " " + e);
			return false;
		}
	}

	//--------------------------------------------------------------------------------------------
	// custom-labelled numbers
	//--------------------------------------------------------------------------------------------
	/**
	 * The numbers of the raw contact's phone rows of type custom with the given label. Empty when
	 * there are none or the query fails.
	 */
	public static HashSet<String> getNumbers(Context context, long lRawContactId, String sLabel) {
		HashSet<String> hsNumbers = new HashSet<String>();
		Cursor cursor = null;
		Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, lRawContactId);
		// The entity directory of a raw contact returns the raw contact joined with each of its
		// data rows, one cursor row per data row.
		Uri entityUri = Uri.withAppendedPath(rawContactUri, Entity.CONTENT_DIRECTORY);
		try {
			cursor = context.getContentResolver().query(entityUri,
					new String[] { RawContacts.SOURCE_ID, Entity.DATA_ID, Entity.MIMETYPE, Entity.DATA1, Entity.DATA2, Entity.DATA3 },
					Phone.TYPE + "=?", new String[] { String.valueOf(Phone.TYPE_CUSTOM) }, null);
			if (cursor == null) {
				if (MyLog.DEBUG) MyLog.d(TAG, "getNumbers:couldn't find rawcontact with ID=" + lRawContactId);
				return hsNumbers;
			}
			// Column indexes follow the projection: 1 is DATA_ID, 2 MIMETYPE, 3 DATA1 (the number)
			// and 5 DATA3 (the label). Columns 0 and 4 are fetched but not read.
			while (cursor.moveToNext()) {
				// entity rows with a null DATA_ID are the raw contact without data
				if (!cursor.isNull(1)) {
					String sMimeType = MyUtils.STR(cursor.getString(2));
					String sNumber = MyUtils.STR(cursor.getString(3));
					String sDBLabel = MyUtils.STR(cursor.getString(5));
					// The mimetype check rejects rows of other kinds whose DATA2 holds the same
					// value. The label must match exactly.
					if (sMimeType.equals(Phone.CONTENT_ITEM_TYPE) && sDBLabel.equals(MyUtils.STR(sLabel))) {
						// A set keeps one copy of a number even if two rows hold it.
						hsNumbers.add(sNumber);
					}
				}
			}
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "getNumbers:query failed " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return hsNumbers;
	}

	/**
	 * Five placeholders, filled in this order by customNumberArgs. hasNumber and
	 * removeCustomNumber both use it, so a number found by one is the number deleted by the other.
	 */
	private static final String CUSTOM_NUMBER_SELECTION = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND "
			+ Phone.TYPE + "=? AND " + Phone.LABEL + "=? AND " + Phone.NUMBER + "=?";

	private static String[] customNumberArgs(long lRawContactId, String sLabel, String sNumber) {
		// The values are listed in placeholder order. The id and the type are turned into strings
		// because selection arguments are strings.
		return new String[] { String.valueOf(lRawContactId), Phone.CONTENT_ITEM_TYPE, String.valueOf(Phone.TYPE_CUSTOM),
				MyUtils.STR(sLabel), MyUtils.STR(sNumber) };
	}

	public static boolean hasNumber(Context context, long lRawContactId, String sLabel, String sNumber) {
		long lDataId = queryFirstId(context, Data.CONTENT_URI, Data._ID, CUSTOM_NUMBER_SELECTION,
				customNumberArgs(lRawContactId, sLabel, sNumber));
		// Any Data._ID found means a matching row exists; the id itself is not used.
		return lDataId != -1;
	}

	/**
	 * Adds a phone row of type custom with the label. False when the raw contact already has it
	 * or the insert fails.
	 */
	public static boolean addCustomNumber(Context context, long lRawContactId, String sLabel, String sNumber) {
		// The check keeps repeated calls from adding the same labelled number twice. The check and
		// the insert are two separate provider calls.
		if (hasNumber(context, lRawContactId, sLabel, sNumber)) {
			if (MyLog.DEBUG) MyLog.d(TAG, "addCustomNumber:already there num=" + MyUtils.STR(sNumber));
			return false;
		}
		ContentValues values = newDataValues(lRawContactId, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, sNumber);
		values.put(Phone.TYPE, Phone.TYPE_CUSTOM);
		values.put(Phone.LABEL, sLabel);
		// uri is null when insertData caught an exception or the provider returned null; either
		// way false is returned.
		Uri uri = insertData(context.getContentResolver(), values);
		if (MyLog.DEBUG) MyLog.d(TAG, "addCustomNumber:num=" + MyUtils.STR(sNumber) + " uri=" + uri);
		return uri != null;
	}

	public static boolean removeCustomNumber(Context context, long lRawContactId, String sLabel, String sNumber) {
		try {
			// Every matching row is deleted, so the count can exceed one when the same number was
			// stored more than once.
			int iCount = context.getContentResolver().delete(Data.CONTENT_URI, CUSTOM_NUMBER_SELECTION,
					customNumberArgs(lRawContactId, sLabel, sNumber));
			if (MyLog.DEBUG) MyLog.d(TAG, "removeCustomNumber:num=" + MyUtils.STR(sNumber) + " deleted=" + iCount);
			return iCount > 0;
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "removeCustomNumber failed " + e);
			return false;
		}
	}

	//--------------------------------------------------------------------------------------------
	// address book lookups
	//--------------------------------------------------------------------------------------------
	/**
	 * The display name of the first contact holding the number whose name is not sNameToIgnore;
	 * "" when that contact has no name, null when there is no such contact.
	 */
	public static String getAddressBookContactName(Context context, String sNumber, String sNameToIgnore) {
		// An empty number returns null without a query, the same answer as "no contact".
		if (MyUtils.isEmpty(sNumber)) {
			return null;
		}
		String sName = null;
		Cursor cursor = null;
		// Uri.encode escapes characters such as '#' or '+' in the number so they stay part of the
		// filter path segment.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sNumber));
		try {
			cursor = context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
			// Rows are scanned until one has a name other than sNameToIgnore: names "Self" then
			// "Bob" with "Self" ignored give "Bob", and if every name is ignored the result stays
			// null.
			while (cursor != null && cursor.moveToNext()) {
				String sDisplayName = MyUtils.STR(cursor.getString(0));
				if (!sDisplayName.equals(sNameToIgnore)) {
					sName = sDisplayName;
					break;
				}
			}
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "getAddressBookContactName:lookup failed " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (MyLog.DEBUG) MyLog.d(TAG, "getAddressBookContactName:num=" + sNumber + " name=" + sName);
		return sName;
	}

	public static boolean addressBookHasContact(Context context, String sNumber, String sNameToIgnore) {
		// A matching contact with an empty name still counts, because "" is not null.
		return getAddressBookContactName(context, sNumber, sNameToIgnore) != null;
	}

	//--------------------------------------------------------------------------------------------
	// ringtone
	//--------------------------------------------------------------------------------------------
	public static Uri getCurrentRingtone(Context context, Uri rawContactUri) {
		Uri uriRingtone = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(rawContactUri, new String[] { RawContacts.CUSTOM_RINGTONE }, null, null, null);
			// A missing row or an empty column leaves the result null, the same as no custom
			// ringtone.
			if (cursor != null && cursor.moveToFirst() && MyUtils.notEmpty(cursor.getString(0))) {
				uriRingtone = Uri.parse(cursor.getString(0));
			}
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "getCurrentRingtone failed " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return uriRingtone;
	}

	/**
	 * Sets (or with null clears) the raw contact's custom ringtone.
	 */
	public static boolean updateCustomRingtone(Context context, long lRawContactId, Uri uriRingtone) {
		ContentValues values = new ContentValues();
		// A null value written to the column clears the raw contact's custom ringtone.
		values.put(RawContacts.CUSTOM_RINGTONE, (uriRingtone == null) ? null : uriRingtone.toString());
		try {
			// The count is 0 when no raw contact has this id, so false is returned without an
			// exception.
			int iCount = context.getContentResolver().update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, lRawContactId), values, null, null);
			return iCount > 0;
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "updateCustomRingtone failed " + e);
			return false;
		}
	}

	//--------------------------------------------------------------------------------------------
	// debug dumps
	//--------------------------------------------------------------------------------------------
	private static void logRows(String sLabel, Context context, Uri uri, String sSelection, String[] asArgs) {
		Cursor cursor = null;
		try {
			// A null projection returns every column, so the dump shows whatever the provider
			// exposes for the Uri.
			cursor = context.getContentResolver().query(uri, null, sSelection, asArgs, null);
			if (cursor == null) {
				MyLog.w(TAG, sLabel + ":no cursor uri=" + uri);
				return;
			}
			MyLog.w(TAG, sLabel + ":rows=" + cursor.getCount());
			while (cursor.moveToNext()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Blob columns, such as photo data, and null columns are skipped, so each line
					// holds only values that can be read as strings, as "name=value " pairs.
					if (cursor.getType(i) != Cursor.FIELD_TYPE_BLOB && !cursor.isNull(i)) {
						sb.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append(' ');
					}
				}
				MyLog.w(TAG, sLabel + ":" + sb);
			}
		} catch (Exception e) {
			MyLog.w(TAG, sLabel + ":query failed " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static void logRawContact(Context context, long lRawContactId) {
		Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, lRawContactId);
		// The entity directory lists the raw contact together with all its data rows.
		logRows("logRawContact", context, Uri.withAppendedPath(rawContactUri, Entity.CONTENT_DIRECTORY), null, null);
	}

	public static void logAccountSettings(Context context, String sAcctType, String sAcctName) {
		// Settings rows are kept per account, so both account type and name filter the dump.
		logRows("logAccountSettings", context, ContactsContract.Settings.CONTENT_URI,
				ContactsContract.Settings.ACCOUNT_TYPE + "=? AND " + ContactsContract.Settings.ACCOUNT_NAME + "=?",
				new String[] { MyUtils.STR(sAcctType), MyUtils.STR(sAcctName) });
	}

	public static void logAccounts(Context context) {
		try {
			// Every account on the device is listed, not only contact accounts. Failures are
			// logged instead of thrown.
			Account[] aAccounts = AccountManager.get(context).getAccounts();
			MyLog.w(TAG, "logAccounts:count=" + aAccounts.length);
			for (Account account : aAccounts) {
				MyLog.w(TAG, "logAccounts:name=" + account.name + " type=" + account.type);
			}
		} catch (Exception e) {
			MyLog.w(TAG, "logAccounts failed " + e);
		}
	}

	public static void logAllContacts(Context context) {
		// Dumps the aggregated contacts table, where one contact may join several raw contacts.
		logRows("logAllContacts", context, ContactsContract.Contacts.CONTENT_URI, null, null);
	}

	public static void logAllRawContacts(Context context) {
		logRows("logAllRawContacts", context, RawContacts.CONTENT_URI, null, null);
	}
}
