/*
 * Creates and migrates the SQLite file that holds the attachment, call, note, SMS, activity,
 * contact and number tables, handing the actual DDL to each table class's static create and drop
 * helpers. The framework calls onCreate when no database exists and onUpgrade when the stored
 * version is below DATABASE_VERSION. Every onUpgrade branch rebuilds through onCreate, so the
 * create sequence (tables, then triggers, then indexes) is shared by fresh installs and upgrades.
 * Dropping tables also resets the stored last-sync value through the context kept at construction,
 * so sync state is cleared together with the data.
 */
package com.norrolor.android.bca.persistance;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrolor.utils.MyLog;

/**
 * Open helper for creating the databases.
 */
public class BCMdbOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "BCMdbHlper";

    private static final String DATABASE_NAME = "bcm.db";
    /**
     * Raising this number makes the framework call onUpgrade on existing installs, and onUpgrade
     * picks its branch from the old and new values.
     */
    private static final int DATABASE_VERSION = 13;

    /**
     * Test rows are seeded in onCreate only when both this flag and MyLog.DEBUG are true.
     */
    private static final boolean DEBUG_SEED_DATA = false;

    /**
     * Used only by the BCAPreference calls that change sync state when tables are dropped or
     * rebuilt.
     */
    private Context m_context = null;

    public BCMdbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        m_context = context;
        if (MyLog.VERBOSE) {
            MyLog.v(TAG, "BCMdbOpenHelper");
        }
    }

    protected void dropTables(SQLiteDatabase db) {
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "dropTables");
        }
        // The reset runs before any table is dropped, so it still happens if a later drop throws.
        BCAPreference.resetLastSync(m_context);
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "dropTables:Clearing last sync date");
        }
        Attachments.dropTable(db);
        Calls.dropTable(db);
        Notes.dropTable(db);
        Sms.dropTable(db);
        Activity.dropTable(db);
        Contacts.dropTable(db);
        Numbers.dropTable(db);
    }

    /**
     * Every upgrade branch that drops all tables calls this before dropTables.
     */
    protected void dropTriggers(SQLiteDatabase db) {
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "dropTriggers");
        }
        Attachments.dropTriggers(db);
        Calls.dropTriggers(db);
        Notes.dropTriggers(db);
        Sms.dropTriggers(db);
        Activity.dropTriggers(db);
        Contacts.dropTriggers(db);
        Numbers.dropTriggers(db);
    }

    protected void dropIndexes(SQLiteDatabase db) {
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "dropIndexes");
        }
        Calls.dropTriggers(db);
        Notes.dropTriggers(db);
        Sms.dropTriggers(db);
        Activity.dropTriggers(db);
        Contacts.dropTriggers(db);
        Numbers.dropTriggers(db);
    }

    /**
     * Runs inside onCreate, where a SQLiteException makes onCreate drop what it built and rethrow.
     */
    protected void createTables(SQLiteDatabase db) {
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "createTables");
        }
        Attachments.createTable(db);
        Calls.createTable(db);
        Notes.createTable(db);
        Sms.createTable(db);
        Activity.createTable(db);
        Contacts.createTable(db);
        Numbers.createTable(db);
    }

    protected void createTriggers(SQLiteDatabase db) {
        Attachments.createTriggers(db);
        Calls.createTriggers(db);
        Notes.createTriggers(db);
        Sms.createTriggers(db);
        Activity.createTriggers(db);
        Contacts.createTriggers(db);
        Numbers.createTriggers(db);
    }

    /**
     * Only the Notes table has indexes to create.
     */
    protected void createIndexes(SQLiteDatabase db) {
        Notes.createIndexes(db);
    }

    @SuppressWarnings("static-access")
    protected void dbgSeedTestData(SQLiteDatabase db) {
        if (MyLog.ERROR) {
            MyLog.e(TAG, "dbgSeedTestData");
        }
        // Only the Calls table receives seed rows.
        Calls.dbgSeedTestData(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (MyLog.WARNING)
            MyLog.w(TAG, "Begin onCreate database[" + DATABASE_VERSION + "]");
        // A read-only handle cannot run DDL, so it fails with SQLException instead of returning
        // with no tables built.
        if (!db.isReadOnly()) {
            try {
                createTables(db);
                createTriggers(db);
                createIndexes(db);
            }
            catch (SQLiteException e) {
                //TODO:Need to put this in another TRY CATCH
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "Error creating tables:" + e);
                }
                // Removes whatever was created before the failure, then rethrows so opening the
                // database fails.
                dropTriggers(db);
                dropTables(db);
                dropIndexes(db);
                throw e;
            }
            if (MyLog.DEBUG) {
                if (DEBUG_SEED_DATA) dbgSeedTestData(db);
            }
            if (MyLog.DEBUG) {
                MyLog.d(TAG, "End onCreate");
            }
        }
        else {
            if (MyLog.WARNING)
                MyLog.w(TAG, "Database is READ ONLY");
            throw new SQLException("Database is READ ONLY");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int iOldVersion, int iNewVersion) {
        if (MyLog.WARNING) {
            MyLog.w(TAG, "Upgrading database[" + DATABASE_VERSION + "] from version " + iOldVersion + " to " + iNewVersion);
        }
        // The branches form an else-if chain, so exactly one runs: 2 to 13 takes this first
        // branch, 9 to 13 takes the below-11 branch, and 11 or 12 to 13 fall through to the final
        // branch.
        if (iOldVersion < 3 && iNewVersion >= 3) {
            if (MyLog.INFO) {
                MyLog.i(TAG, "Altering Activity table V2.  Adding Unique constraints and replace vs insert");
                MyLog.i(TAG, "Dropping and re-creating tables");
            }
            try {
                // Any exception is logged and not rethrown, so onUpgrade returns normally and the
                // framework stores the new version even if the rebuild failed.
                dropTriggers(db);
                //NO INDEX's
                dropTables(db);
                onCreate(db);
            }
            catch (Exception e) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "onUpgrade version:" + iNewVersion + " error:" + e);
                }
            }
        }
        else if (iOldVersion < 4 && iNewVersion >= 4) {
            if (MyLog.INFO) {
                MyLog.i(TAG, "Altering Activity table V2.  Adding Unique constraints and replace vs insert");
                MyLog.i(TAG, "Dropping and re-creating tables");
            }
            try {
                dropTriggers(db);
                //NO INDEX's
                dropTables(db);
                onCreate(db);
            }
            catch (Exception e) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "onUpgrade version:" + iNewVersion + " error:" + e);
                }
            }
        }
        else if (iOldVersion < 5 && iNewVersion >= 5) {
            if (MyLog.INFO) {
                MyLog.i(TAG, "Adding INDEX on Notes for ActId");
            }
            try {
                // Unlike the other branches, this one drops only Contacts and Numbers and sets the
                // customer last-sync value to 0 before calling onCreate, so the other tables keep
                // their rows.
                createIndexes(db);
                createTriggers(db);
                Contacts.dropTable(db);
                Numbers.dropTable(db);
                BCAPreference.setLastSyncCustomers(m_context, 0L);
                onCreate(db);
            }
            catch (Exception e) {
                if (MyLog.ERROR)
                    MyLog
                    .e(TAG, "onUpgrade version:" + iNewVersion
                            + " error:" + e);
            }
        }
        else if (iOldVersion < 6 && iNewVersion >= 6) {
            if (MyLog.INFO) {
                MyLog.i(TAG, "Modifying Contact table");
            }
            try {
                dropTriggers(db);
                //NO INDEX's
                dropTables(db);
                onCreate(db);
            }
            catch (Exception e) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "onUpgrade version:" + iNewVersion + " error:" + e);
                }
            }
        }
        else if (iOldVersion < 7 && iNewVersion >= 7) {
            if (MyLog.INFO) {
                MyLog.i(TAG, "Modifying Calls table, just drop all and recreate");
            }
            try {
                dropTriggers(db);
                //NO INDEX's
                dropTables(db);
                onCreate(db);
            }
            catch (Exception e) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "onUpgrade version:" + iNewVersion + " error:" + e);
                }
            }
        }
        else if (iOldVersion < 8 && iNewVersion >= 8) {
            if (MyLog.INFO) {
                MyLog.i(TAG, "Modifying SMS table, just drop all and recreate");
            }
            try {
                dropTriggers(db);
                //NO INDEX's
                dropTables(db);
                onCreate(db);
            }
            catch (Exception e) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "onUpgrade version:" + iNewVersion + " error:" + e);
                }
            }
        } else if (iOldVersion < 11 && iNewVersion >= 11) {
            // Old versions 8, 9 and 10 land here, because versions below 8 were caught by the
            // earlier tests.
            try {
                dropTriggers(db);
                //NO INDEX's
                dropTables(db);
                onCreate(db);
            }
            catch (Exception e) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "onUpgrade version:" + iNewVersion + " error:" + e);
                }
            }
        }
        else {
            // Reached for old versions 11 and 12, and for any version pair that no earlier test
            // matched; it does the same full drop and rebuild.
            if (MyLog.WARNING) {
                MyLog.w(TAG, "onUpgrade default:Dropping and re-creating tables");
            }
            try {
                dropTriggers(db);
                //NO INDEX's
                dropTables(db);
                onCreate(db);
            }
            catch (Exception e) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "onUpgrade version:" + iNewVersion + " error:" + e);
                }
            }
        }
    }
}
