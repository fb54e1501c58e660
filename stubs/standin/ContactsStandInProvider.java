package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the Android contacts provider (authority com.android.contacts), which Robolectric
 * does not have. The app does not register it; the start command and the tests do, with
 * Robolectric.setupContentProvider(ContactsStandInProvider.class, "com.android.contacts").
 * An in-memory SQLite database holds raw contacts and their data rows and serves:
 * raw_contacts (query, insert, update, delete; the account_name/account_type query parameters
 * filter a query), raw_contacts/# (query, update, delete), raw_contacts/#/entity (the raw
 * contact joined with its data rows, one row with a null data_id when it has none), data and
 * data/# (query, insert, update, delete), data/phones (query: the phone rows), contacts (one
 * contact per raw contact not deleted), contacts/#/data (query: that contact's data rows) and
 * phone_lookup/NUMBER (the contacts with a phone row for the number).
 * As in the real provider, deleting a raw contact only sets its deleted flag unless the Uri
 * carries caller_is_syncadapter=true. A raw contact's display name is the display name of its
 * structured-name row. Phone numbers match in phone_lookup by their digits, a US number with or
 * without its leading 1 alike (the normalized number is kept in data4).
 */
public class ContactsStandInProvider extends ContentProvider {

	private static final String AUTHORITY = ContactsContract.AUTHORITY;

	private static final int RAW_CONTACTS = 1;
	private static final int RAW_CONTACTS_ID = 2;
	private static final int RAW_CONTACTS_ID_ENTITY = 3;
	private static final int DATA = 4;
	private static final int DATA_ID = 5;
	private static final int CONTACTS = 6;
	private static final int PHONE_LOOKUP = 7;
	private static final int PHONES = 8;
	private static final int CONTACTS_ID_DATA = 9;

	private static final UriMatcher s_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		s_uriMatcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
		s_uriMatcher.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
		s_uriMatcher.addURI(AUTHORITY, "raw_contacts/#/entity", RAW_CONTACTS_ID_ENTITY);
		s_uriMatcher.addURI(AUTHORITY, "data", DATA);
		s_uriMatcher.addURI(AUTHORITY, "data/#", DATA_ID);
		s_uriMatcher.addURI(AUTHORITY, "contacts", CONTACTS);
		s_uriMatcher.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		s_uriMatcher.addURI(AUTHORITY, "data/phones", PHONES);
		s_uriMatcher.addURI(AUTHORITY, "contacts/#/data", CONTACTS_ID_DATA);
	}

	private static final String NAME_MIMETYPE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	private static final String PHONE_MIMETYPE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

	private static final String DATA_COLUMNS = "data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, "
			+ "data11, data12, data13, data14, data15";

	private static final String[] SCHEMA = {
			"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
					+ "sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT, "
					+ "starred INTEGER NOT NULL DEFAULT 0, send_to_voicemail INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, "
					+ "is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, "
					+ "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, "
					+ "data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT)",
			"CREATE VIEW view_raw_contacts AS SELECT r.*, r._id AS contact_id, "
					+ "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '" + NAME_MIMETYPE + "' "
					+ "ORDER BY n._id LIMIT 1) AS display_name FROM raw_contacts r",
			"CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id, d.raw_contact_id AS contact_id, d.mimetype, "
					+ "d.is_primary, d.is_super_primary, " + DATA_COLUMNS.replace("data", "d.data") + ", "
					+ "r.display_name, r.account_name, r.account_type, r.sourceid, r.custom_ringtone "
					+ "FROM data d JOIN view_raw_contacts r ON r._id = d.raw_contact_id",
			"CREATE VIEW view_entities AS SELECT r._id AS _id, r._id AS contact_id, r.account_name, r.account_type, "
					+ "r.sourceid, r.deleted, r.custom_ringtone, r.display_name, d._id AS data_id, d.mimetype, "
					+ "d.is_primary, d.is_super_primary, " + DATA_COLUMNS.replace("data", "d.data") + " "
					+ "FROM view_raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id",
			"CREATE VIEW view_contacts AS SELECT r._id AS _id, r.display_name, r.custom_ringtone, r.starred, "
					+ "r.send_to_voicemail, r._id AS name_raw_contact_id, "
					+ "CAST(EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + PHONE_MIMETYPE + "') "
					+ "AS INTEGER) AS has_phone_number FROM view_raw_contacts r WHERE r.deleted = 0",
			"CREATE VIEW view_phone_lookup AS SELECT c._id AS _id, c.display_name, c.custom_ringtone, c.starred, "
					+ "c.send_to_voicemail, c.has_phone_number, d.data1 AS number, d.data2 AS type, d.data3 AS label, "
					+ "d.data4 AS normalized_number FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id "
					+ "WHERE d.mimetype = '" + PHONE_MIMETYPE + "'" };

	private SQLiteDatabase m_db;

	public ContactsStandInProvider() {
	}

	@Override
	public boolean onCreate() {
		m_db = SQLiteDatabase.create(null);
		for (String sSql : SCHEMA) {
			m_db.execSQL(sSql);
		}
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (s_uriMatcher.match(uri)) {
			case RAW_CONTACTS:
				return ContactsContract.RawContacts.CONTENT_TYPE;
			case RAW_CONTACTS_ID:
				return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
			case CONTACTS:
				return ContactsContract.Contacts.CONTENT_TYPE;
			default:
				return null;
		}
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		ArrayList<String> alWhere = new ArrayList<String>();
		ArrayList<String> alArgs = new ArrayList<String>();
		String sGroupBy = null;
		switch (s_uriMatcher.match(uri)) {
			case RAW_CONTACTS:
				qb.setTables("view_raw_contacts");
				addAccountFilter(uri, alWhere, alArgs);
				break;
			case RAW_CONTACTS_ID:
				qb.setTables("view_raw_contacts");
				alWhere.add("_id=?");
				alArgs.add(uri.getPathSegments().get(1));
				break;
			case RAW_CONTACTS_ID_ENTITY:
				qb.setTables("view_entities");
				alWhere.add("_id=?");
				alArgs.add(uri.getPathSegments().get(1));
				break;
			case DATA:
				qb.setTables("view_data");
				break;
			case DATA_ID:
				qb.setTables("view_data");
				alWhere.add("_id=?");
				alArgs.add(uri.getLastPathSegment());
				break;
			case CONTACTS:
				qb.setTables("view_contacts");
				break;
			case PHONES:
				qb.setTables("view_data");
				alWhere.add("mimetype=?");
				alArgs.add(PHONE_MIMETYPE);
				break;
			case CONTACTS_ID_DATA:
				qb.setTables("view_data");
				alWhere.add("contact_id=?");
				alArgs.add(uri.getPathSegments().get(1));
				break;
			case PHONE_LOOKUP:
				qb.setTables("view_phone_lookup");
				alWhere.add("normalized_number=?");
				alArgs.add(normalizeNumber(uri.getLastPathSegment()));
				sGroupBy = "_id";
				break;
			default:
				return null;
		}
		if (selection != null && selection.length() > 0) {
			alWhere.add("(" + selection + ")");
			if (selectionArgs != null) {
				alArgs.addAll(Arrays.asList(selectionArgs));
			}
		}
		String sWhere = alWhere.isEmpty() ? null : joinAnd(alWhere);
		Cursor cursor = qb.query(m_db, projection, sWhere, alArgs.toArray(new String[0]), sGroupBy, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues cv = new ContentValues(values);
		long lId;
		Uri baseUri;
		switch (s_uriMatcher.match(uri)) {
			case RAW_CONTACTS:
				lId = m_db.insertOrThrow("raw_contacts", null, cv);
				baseUri = ContactsContract.RawContacts.CONTENT_URI;
				break;
			case DATA:
				if (PHONE_MIMETYPE.equals(cv.getAsString("mimetype"))) {
					cv.put("data4", normalizeNumber(cv.getAsString("data1")));
				}
				lId = m_db.insertOrThrow("data", null, cv);
				baseUri = ContactsContract.Data.CONTENT_URI;
				break;
			default:
				throw new IllegalArgumentException("insert not supported: " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(baseUri, lId);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String sTable;
		ArrayList<String> alWhere = new ArrayList<String>();
		ArrayList<String> alArgs = new ArrayList<String>();
		switch (s_uriMatcher.match(uri)) {
			case RAW_CONTACTS:
				sTable = "raw_contacts";
				break;
			case RAW_CONTACTS_ID:
				sTable = "raw_contacts";
				alWhere.add("_id=?");
				alArgs.add(uri.getLastPathSegment());
				break;
			case DATA:
				sTable = "data";
				break;
			case DATA_ID:
				sTable = "data";
				alWhere.add("_id=?");
				alArgs.add(uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("update not supported: " + uri);
		}
		addSelection(selection, selectionArgs, alWhere, alArgs);
		int iCount = m_db.update(sTable, values, alWhere.isEmpty() ? null : joinAnd(alWhere), alArgs.toArray(new String[0]));
		if ("data".equals(sTable) && values.containsKey("data1")) {
			// keep the normalized number of changed phone rows
			refreshNormalizedNumbers();
		}
		if (iCount > 0) {
			notifyChange();
		}
		return iCount;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		ArrayList<String> alWhere = new ArrayList<String>();
		ArrayList<String> alArgs = new ArrayList<String>();
		int iCount;
		switch (s_uriMatcher.match(uri)) {
			case RAW_CONTACTS:
			case RAW_CONTACTS_ID:
				if (s_uriMatcher.match(uri) == RAW_CONTACTS_ID) {
					alWhere.add("_id=?");
					alArgs.add(uri.getPathSegments().get(1));
				}
				addSelection(selection, selectionArgs, alWhere, alArgs);
				String sWhere = alWhere.isEmpty() ? "1" : joinAnd(alWhere);
				String[] asArgs = alArgs.toArray(new String[0]);
				if (uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
					m_db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + sWhere + ")", asArgs);
					iCount = m_db.delete("raw_contacts", sWhere, asArgs);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("deleted", 1);
					iCount = m_db.update("raw_contacts", cv, sWhere, asArgs);
				}
				break;
			case DATA:
			case DATA_ID:
				if (s_uriMatcher.match(uri) == DATA_ID) {
					alWhere.add("_id=?");
					alArgs.add(uri.getLastPathSegment());
				}
				addSelection(selection, selectionArgs, alWhere, alArgs);
				iCount = m_db.delete("data", alWhere.isEmpty() ? "1" : joinAnd(alWhere), alArgs.toArray(new String[0]));
				break;
			default:
				throw new IllegalArgumentException("delete not supported: " + uri);
		}
		if (iCount > 0) {
			notifyChange();
		}
		return iCount;
	}

	private static void addAccountFilter(Uri uri, ArrayList<String> alWhere, ArrayList<String> alArgs) {
		String sName = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
		String sType = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
		if (sName != null) {
			alWhere.add("account_name=?");
			alArgs.add(sName);
		}
		if (sType != null) {
			alWhere.add("account_type=?");
			alArgs.add(sType);
		}
	}

	private static void addSelection(String selection, String[] selectionArgs, ArrayList<String> alWhere, ArrayList<String> alArgs) {
		if (selection != null && selection.length() > 0) {
			alWhere.add("(" + selection + ")");
			if (selectionArgs != null) {
				alArgs.addAll(Arrays.asList(selectionArgs));
			}
		}
	}

	private static String joinAnd(ArrayList<String> alParts) {
		StringBuilder sb = new StringBuilder();
		for (String s : alParts) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(s);
		}
		return sb.toString();
	}

	private void refreshNormalizedNumbers() {
		Cursor c = m_db.query("data", new String[] { "_id", "data1" }, "mimetype=?", new String[] { PHONE_MIMETYPE }, null, null, null);
		try {
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("data4", normalizeNumber(c.getString(1)));
				m_db.update("data", cv, "_id=?", new String[] { c.getString(0) });
			}
		} finally {
			c.close();
		}
	}

	/**
	 * "+1" and the 10 digits for a US number (with or without its leading 1), otherwise the
	 * digits alone.
	 */
	private static String normalizeNumber(String sNumber) {
		StringBuilder sb = new StringBuilder();
		if (sNumber != null) {
			for (int i = 0; i < sNumber.length(); i++) {
				char c = sNumber.charAt(i);
				if (c >= '0' && c <= '9') {
					sb.append(c);
				}
			}
		}
		String sDigits = sb.toString();
		if (sDigits.length() == 11 && sDigits.charAt(0) == '1') {
			return "+" + sDigits;
		}
		if (sDigits.length() == 10) {
			return "+1" + sDigits;
		}
		return sDigits;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}
}
