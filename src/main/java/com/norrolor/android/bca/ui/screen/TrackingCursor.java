/*
 * SQLite cursor that logs each open and close with a running count of open cursors and a label
 * built from that count and the query text.
 */
package com.norrolor.android.bca.ui.screen;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

// simple cursor class that adds tracking of opens and closes

public class TrackingCursor extends SQLiteCursor
{
    private static final String tag = "TrackCursor";
    /**
     * Shared by all instances, so labels reuse numbers after closes: open A gets [1], open B [2],
     * close A, then open C gets [2] again.
     */
    private static int  cursorcount = 0;
	private String m_sQuery;
	
    public TrackingCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
            SQLiteQuery query) 
    {
        super(db, driver, editTable, query);
        cursorcount++;
		m_sQuery = "[" + cursorcount + "]";
        if (query != null)
        	m_sQuery = m_sQuery + query.toString();
        MyLog.le(tag, " OPEN: " + cursorcount + " query=" + MyUtils.STR(m_sQuery));
    }

    @Override
    public void close() 
    {
        super.close();
        cursorcount--;
        MyLog.le(tag, "CLOSE: " + cursorcount + " query=" + MyUtils.STR(m_sQuery));
    }
}
