/*
 * Supplies SQLite with cursors that log their opening and closing and keep a count of how many are
 * open. newCursor logs the query when local error logging is on and builds a TrackingCursor. Each
 * TrackingCursor raises a count shared by all instances when constructed and lowers it in close.
 */
package com.norrolor.android.bca.persistance;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class TrackingCursorFactory implements SQLiteDatabase.CursorFactory
{
	private static final String TAG = "TCF";
	
    @Override
    public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query )
    {
    	if ( MyLog.ERROR_LOCAL ) 
    	{    
    		if ( query != null )
    		{
    			MyLog.le( TAG, "newCursor:query=" + query.toString() );
    		}
    		else
    		{
    			MyLog.le( TAG, "newCursor" );
    		}
    	}
    	return new TrackingCursor( db, masterQuery, editTable, query );
    }
    
    static public class TrackingCursor extends SQLiteCursor
    {
    	private static final String TAG = "TC";
    	private static int iCursorCount = 0;
    	private String m_sEditTable;
    	private String m_sQuery;

    	public TrackingCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
    	{
    		super( db,driver,editTable,query );
    		
    		iCursorCount++;
    		// The bracketed tag is the open count at this moment, not a unique id: open A gives
    		// [1], open B gives [2], close A, then opening C gives [2] again.
    		m_sQuery = "[" + iCursorCount + "]";
    		if ( query != null )
    		{
    			m_sQuery += query.toString();
    		}
    		m_sEditTable = MyUtils.STR(editTable);
    		if ( MyLog.ERROR_LOCAL ) MyLog.le( TAG, "OPEN:" + m_sEditTable + ":" + iCursorCount + ":query=" + MyUtils.STR(m_sQuery) );
    	}

        @Override
        public void close ()
        {
            // The count drops only after super.close returns, and it drops once for each call to
            // close.
            super.close();
            iCursorCount--;
			// Unlike the open message, this log is written whether or not MyLog.ERROR_LOCAL is
			// set.
			MyLog.le( TAG, "CLOSE:" + MyUtils.STR( m_sEditTable ) + ":" + iCursorCount + ":query=" + MyUtils.STR( m_sQuery ) );
        }
    }
}
