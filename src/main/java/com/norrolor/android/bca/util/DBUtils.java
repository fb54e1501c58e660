/*
 * Helpers for reading Android Cursor rows, dumping them to the log, and filling ContentValues,
 * each catching failures instead of throwing them. The debug dumpers walk the columns of the
 * current row, or of every row, and write them to MyLog at verbose or debug level. The getters
 * look up a column by name or index and fall back to a fixed value when the column is missing or
 * the read throws: null for strings, -1 for int and long, and a caller default for booleans. The
 * putValue overloads add only values that count as present: non-empty strings and positive numbers
 * by default, with flags that also admit empty strings or zero.
 */
package com.norrolor.android.bca.util;

import android.content.ContentValues;
import android.database.Cursor;

import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class DBUtils {
	private static final String TAG="DBUtils";
	
	
	/**
	 * Logs only the column names; a null cursor or a failing getColumnName ends in the catch,
	 * which reports the index i reached, which is why i is declared outside the loop.
	 */
	public static void dbgLogCursorColumns(Cursor cursor){
		int i =0;
		try {
			int num = cursor.getColumnCount();
			for(i=0; i<num; i++){
				String sColname = cursor.getColumnName(i);
				if(MyLog.VERBOSE){MyLog.v(TAG, "dbgColumnName(" + sColname + ")");}				
			}			
		} catch (Exception e){
			if(MyLog.VERBOSE){MyLog.v(TAG, "dbgColumnName() error getting index i=" + i);}
		}
	}
	
	/**
	 * Walks from the first row through every row, so the cursor is left past the last row; callers
	 * that go on reading must reposition it. A null or empty cursor logs nothing.
	 */
	public static void dbgLogRows(Cursor cursor){
		if( cursor != null && cursor.moveToFirst() ){
			do {
				DBUtils.dbgLogRow(cursor);
			} while(cursor.moveToNext());
		}		
	}
	
	
	/**
	 * Dumps the row at the cursor's current position without moving it.
	 */
	public static void dbgLogRow(Cursor cursor){
		int i =0;
		int nNum = 0;
		int nPos = 0;
		
		try {
			nNum = cursor.getColumnCount();
			nPos = cursor.getPosition();
			
			if(MyLog.DEBUG){MyLog.d(TAG,"BEGIN:##### ROW " +  nPos + " Columns=" + nNum + " #####");}
			
			for(i=0; i<nNum; i++){
				String sColname = cursor.getColumnName(i);
				// Each column has its own try, so a value that cannot be read as a string is
				// logged by name only and the rest of the row still prints.
				try {
					String sValue = cursor.getString(i);
					if(MyLog.DEBUG){MyLog.d(TAG,"dbgDB:" + i + ":" + sColname + "[" + sValue + "]");}
				} catch(Exception ex){
					if(MyLog.DEBUG){MyLog.d(TAG,"dbgDB:" + i + ":" + sColname);}
				}
			}			
		} catch (Exception e){
			if(MyLog.VERBOSE){MyLog.v(TAG, "dbgColumnName() error getting index i=" + i);}
		}
		// Outside the try, so the END marker prints even after a failure; nNum and nPos then show
		// whatever was read before it, starting from 0.
		if(MyLog.DEBUG){MyLog.d(TAG,"END:##### ROW " +  nPos + " Columns=" + nNum + " #####");}
	}
	
	//------------------------------------------------------------------------------------
	// get string value from cursor by column name
	//------------------------------------------------------------------------------------
	public static String getString(Cursor cursor, String sColumnName){
		String sResult = null;
		int iColIdx=0;
		try {
			iColIdx = cursor.getColumnIndex(sColumnName);
			// getColumnIndex returns -1 for an unknown name, which leaves sResult null.
			if(iColIdx >= 0)
			{
				String sValue = cursor.getString(iColIdx);
				if(MyLog.VERBOSE){MyLog.v(TAG, "getString(" + sColumnName + ")[colIdx="+iColIdx+"]="+MyUtils.STR(sValue));}
				sResult = sValue;
			}
			else
			{
				if(MyLog.INFO){MyLog.i(TAG, "getString(" + sColumnName + ") failed to find column index");}
			}						
		} catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "getString(" + sColumnName + ")[colIdx="+iColIdx+"] failed");}
		}
		
		return sResult;
	}
	
	
	/**
	 * get string value from cursor by column index
	 * @param iColumnIndex
	 * @return the string
	 */
	public static String getString(Cursor cursor, int iColumnIndex){
		// Unlike the by-name version, the index is not checked first; an out-of-range index makes
		// the read throw, the exception is caught, and null is returned.
		String sValue = null;
		try {
			sValue = cursor.getString(iColumnIndex);
			if(MyLog.VERBOSE){MyLog.v(TAG, "getString(" + iColumnIndex + ")="+MyUtils.STR(sValue));}
		} catch(Exception e){
			if(MyLog.WARNING){MyLog.w(TAG, "getString(" + iColumnIndex + ") failed");}
			sValue = null;
		}

		return sValue;
	}	
	
	//------------------------------------------------------------------------------------
	// get integer value from cursor by column name
	//------------------------------------------------------------------------------------
	public static int getInt(Cursor cursor, String sColumnName){
		// -1 is both the not-found and the failure result, so a stored -1 looks the same as a
		// missing column.
		int iResult = -1;
		int iColIdx=0;
		try {
			iColIdx = cursor.getColumnIndex(sColumnName);
			if(iColIdx >= 0)
			{
				int nValue = cursor.getInt(iColIdx);
				if(MyLog.VERBOSE){MyLog.v(TAG, "getInt(" + sColumnName + ")[colIdx="+iColIdx+"]="+nValue);}
				iResult = nValue;
			}
			else
			{
				if(MyLog.INFO){MyLog.i(TAG, "getInt(" + sColumnName + ") failed to find column index");}
			}						
		} catch(Exception e){
			if(MyLog.WARNING){MyLog.w(TAG, "getInt(" + sColumnName + ")[colIdx="+iColIdx+"] failed");}
		}
		
		return iResult;
	}	
	

	public static int getInt(Cursor cursor, int iColumnIndex){

		int nValue = -1;
		try {
			nValue = cursor.getInt(iColumnIndex);
			if(MyLog.VERBOSE){MyLog.v(TAG, "getInt(" + iColumnIndex + ")="+nValue);}
		} catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "getInt(" + iColumnIndex + ") failed");}
			nValue = -1;
		}
		
		return  nValue;
	}

	
	public static boolean getBoolean(Cursor cursor, int iColumnIndex){
		boolean bDefault = false;		
		return getBoolean(cursor, iColumnIndex, bDefault);
	}


	public static boolean getBoolean(Cursor cursor, int iColumnIndex, boolean bDefault){
		boolean bValue = bDefault;
		try {
			int nValue = cursor.getInt(iColumnIndex);			
			if(MyLog.VERBOSE){MyLog.v(TAG, "getBool(" + iColumnIndex + ")="+nValue);}
			// Any positive integer counts as true, and 0 or a negative counts as false; for
			// example a stored 2 gives true and -1 gives false.
			bValue = (nValue>0);
		} catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "getBool(" + iColumnIndex + ") failed");}
		}
		
		return  bValue;
	}
	

	//------------------------------------------------------------------------------------
	// get long value from cursor by column name
	//------------------------------------------------------------------------------------
	public static long getLong(Cursor cursor, String sColumnName){
		// As with getInt, -1 stands for a missing column, a failed read and a stored -1 alike.
		long lResult = -1;
		int iColIdx=0;
		
		try {
			iColIdx = cursor.getColumnIndex(sColumnName);
			long lValue = cursor.getLong(iColIdx);
			if(iColIdx >= 0)
			{
				if(MyLog.VERBOSE){MyLog.v(TAG, "getLong(" + sColumnName + ")[colIdx="+iColIdx+"]="+lValue);}
				lResult = lValue;
			}
			else
			{
				if(MyLog.INFO){MyLog.i(TAG, "getLong(" + sColumnName + ") failed to find column index");}
			}						
		} catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "getLong(" + sColumnName + ")[colIdx="+iColIdx+"] failed");}
		}
		
		return lResult;
	}	
	
	/**
	 * get long value from cursor by column index
	 * @param iColumnIndex
	 * @return long value
	 */
	public static long getLong(Cursor cursor, int iColumnIndex){
		long lValue = -1;
		
		try {
			lValue = cursor.getLong(iColumnIndex);
			if(MyLog.VERBOSE){MyLog.v(TAG, "getLong(" + iColumnIndex + ")="+lValue);}
		} catch(Exception e){
			if(MyLog.ERROR){MyLog.e(TAG, "getLong(" + iColumnIndex + ") failed");}
			lValue = -1;
		}
		return lValue;
	}



	//------------------------------------------------------------------------------------
	// put value routines to add values to ContentValues
	//------------------------------------------------------------------------------------
	public static void putValue(ContentValues cValues, String sName, String sValue){
		// Empty and null strings are dropped by default, so the column is left out of the
		// ContentValues, not cleared.
		boolean bAllowEmpty = false;// by default don't add empty values
		putValue(cValues, sName, sValue, bAllowEmpty);		
	}


	public static void putValue(ContentValues cValues, String sName, String sValue, boolean bAllowEmpty){
		if(MyUtils.isEmpty(sName)){
			if(MyLog.ERROR){MyLog.e(TAG, "putValue invalid Name value=" + MyUtils.STR(sValue));}
			return;
		}

		if(MyLog.VERBOSE){MyLog.v(TAG, "putValue name=" + MyUtils.STR(sName) + " value=" + MyUtils.STR(sValue));}

		// Values that MyUtils.notEmpty rejects are stored only when bAllowEmpty is set and they
		// are not null, so a null is never written through this method.
		if(MyUtils.notEmpty(sValue)) {
			// non-empty string value
			cValues.put(sName, sValue);
		} else if(bAllowEmpty) {
			// empty strings are added, null values are not
			if(sValue!=null)
				cValues.put(sName, sValue);
		}
	}



	//------------------------------------------------------------------------------------
	// put value routines to add values to ContentValues
	//------------------------------------------------------------------------------------

	// put an integer, positive values will be added
	public static void putValue(ContentValues cValues, String sName, int iValue){
		// Zero and negatives are skipped by default; for example 5 is stored, while 0 and -3 are
		// not.
		boolean bAllowZero = false;// by default don't add empty values
		putValue(cValues, sName, iValue, bAllowZero);
	}

	// put an integer, allow zero value to be added if bAllowZero is set
	public static void putValue(ContentValues cValues, String sName, int iValue, boolean bAllowZero){
		if(MyUtils.isEmpty(sName)){
			if(MyLog.ERROR){MyLog.e(TAG, "putValue invalid Name iValue=" + iValue);}
			return;
		}

		if(MyLog.VERBOSE){MyLog.v(TAG, "putValue name=" + MyUtils.STR(sName) + " iValue=" + iValue);}

		// Negatives are never stored, even with bAllowZero, which admits exactly 0 beyond the
		// positives.
		if(iValue>0) {
			cValues.put(sName, iValue);
		} else if(bAllowZero){
			if(iValue==0)
				cValues.put(sName, iValue);
		}
	}


	//------------------------------------------------------------------------------------
	// put value routines to add values to ContentValues
	//------------------------------------------------------------------------------------

	// put a long, positive values will be added
	public static void putValue(ContentValues cValues, String sName, long lValue){
		// An int argument resolves to the int overload, so pass a long such as 0L to reach this
		// one; the same rules apply, and 0L is stored only when bAllowZero is true.
		boolean bAllowZero = false;// by default don't add empty values
		putValue(cValues, sName, lValue, bAllowZero);
	}

	// put a long, allow zero value to be added if bAllowZero is set
	public static void putValue(ContentValues cValues, String sName, long lValue, boolean bAllowZero){
		if(MyUtils.isEmpty(sName)){
			if(MyLog.ERROR){MyLog.e(TAG, "putValue invalid Name iValue=" + lValue);}
			return;
		}

		if(MyLog.VERBOSE){MyLog.v(TAG, "putValue name=" + MyUtils.STR(sName) + " lValue=" + lValue);}

			if(lValue>0) {
				cValues.put(sName, lValue);
			} else if(bAllowZero){
				if(lValue==0)
					cValues.put(sName, lValue);
			}
	}

}
