/*
 * Turns the current row of a Cursor into display values for one customer list item: a title, a sub
 * line, a note, an initial, a favorite flag and ids. The constructor stores the cursor, sets
 * defaults and runs processView once, which reads the row without moving the cursor; the getters
 * only return the stored results. processCustName must run before processCustNumber because it
 * sets isNum, which decides whether the sub line shows the location or a formatted number.
 */
package com.norrolor.android.bca.model;

import android.database.Cursor;

import com.norrolor.android.bca.util.DBUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

public class CustomerList {

    private static final String tag = "CustomerList";

    private Cursor mCursor;

    private boolean isEmpty;

    private String mAddrId;

    private String mCustDisplay;

    private String mCustSubDisplay;

    private String mCustNoteDisplay;

    private String mDisplaySubString;

    private String mActId;

    private String mCustNumber;

    private boolean isFav;

    /**
     * Set when there is no display name and no first or last name, so the title falls back to the
     * number and the sub line to the location.
     */
    private boolean isNum;

    private boolean isRecent;

	private int mUqAddrBkId;

	private int queryid;

    public CustomerList(Cursor cur ) {
		isEmpty = true;
		mAddrId = "";
		mCustDisplay = "";
		mCustSubDisplay = "";
		mCustNoteDisplay = "";
        mDisplaySubString = " ";
		mActId = "";
		mCustNumber = "";
		isFav = false;
        isNum = false;
        isRecent = false;
        mUqAddrBkId = -1;
        queryid = -1;
		mCursor = cur;
		processView();
	}

	private void processView() {
        // A null or empty cursor leaves every value at the defaults set in the constructor.
        if ( mCursor != null ) {
            if ( mCursor.getCount() > 0 ) {
                processCustId();
                processCustName();
                processCustNumber();
                processCustNote();
                processCustFav();
                processActId();
            }
        }
	}

    public String getCustID( ) {
        // Falls back to the numeric uqAddrBkId as text when mAddrId is empty, e.g. 42 gives "42"
        // and the default gives "-1".
        return ( MyUtils.isEmpty(mAddrId) ? "" + mUqAddrBkId : mAddrId );
    }

    public String getCustName() {
        return mCustDisplay;
    }

    public String getCustNum() {
        return mCustSubDisplay;
    }

    public String getCustNote() {
        return mCustNoteDisplay;
    }

    public boolean getCustFav() {
        return isFav;
	}

    public String getCustSubstring() {
        return mDisplaySubString;
    }

    public String getCustNumberLiteral() {
        return mCustNumber;
    }

    public int getUQAddrBkId() {
        return mUqAddrBkId;
    }

    public String getQueryId() {
        return ("" + queryid);
    }

    private void processCustId() {
    	try {
    		// If the first read throws, both ids stay -1; if only the second does, queryid keeps
    		// the value already read.
    		queryid    = DBUtils.getInt(mCursor, "queryid");
            mUqAddrBkId    = DBUtils.getInt(mCursor, "uqAddrBkId");
    	} catch (Exception e) {
    		if ( MyLog.ERROR ) MyLog.e( tag, "Exception in processCustID: " + e.toString());
    	}
	}

	private void processCustName() {
		String first = "";
		String last = "";
        String display = "";
        String number = "";
        try {
            first = DBUtils.getString(mCursor, "firstName");
            last = DBUtils.getString(mCursor, "lastName");
            display = DBUtils.getString(mCursor, "displayName");
            number = DBUtils.getString(mCursor, "number");
        } catch (Exception e) {
        	if ( MyLog.ERROR ) MyLog.e(tag, "Exception in processCustName: " + e.toString());
        }
        // Title precedence is displayName, then the number when first and last names are both
        // empty, then first and last joined by a space, so "Ann" with an empty last name gives
        // "Ann " with a trailing space.
        if ( !MyUtils.isEmpty(display) ) {
        	mCustDisplay = display;
        } else if ( MyUtils.isEmpty(first) && MyUtils.isEmpty(last) ) {
        	if ( !MyUtils.isEmpty(number) ) {
        		String numret = "";
                try {
                    numret = MyUtils.formatPhoneNumber2(MyUtils.STR(number),true);
                } catch (Exception e) {
                	if ( MyLog.ERROR ) MyLog.e(tag, "procCName:Number formatting exception for: " + number + " e=" + e);
                }
                // Falls back to the raw number when formatting throws or returns null or empty.
                if ( numret == null || numret.equals("") ) {
                	numret = number;
                }
                mCustDisplay = numret;
        	}
        	// Set even when the number is empty, in which case the title stays empty.
        	isNum = true;
        } else {
        	mCustDisplay = first + " " + last;
        }
        if ( !MyUtils.isEmpty(number) ) {
        	mCustNumber = number;
        }

        // Takes the first character of the title, e.g. "Ann Lee" gives "A"; an empty title keeps
        // the single-space default.
        if ( mCustDisplay.length() > 0 ) {
            mDisplaySubString = mCustDisplay.substring(0, 1);
        }
	}
	
	private void processCustNumber() {
		String num = "";
		if ( isNum ) {
			try {
				num = DBUtils.getString(mCursor, "location");
			} catch (Exception e) {
	        	if ( MyLog.ERROR ) MyLog.e(tag, "Exception in processCustNum: " + e.toString());
			}
		} else {
			try {
	            num = DBUtils.getString(mCursor, "number");
                // The number is cleaned before formatting, and the cleaned form is kept when
                // formatting fails or yields nothing.
                num = MyUtils.cleanPhoneNumber(num);
	            if ( !MyUtils.isEmpty(num) ) {
	                String numret = "";
	                try {
	                    numret = MyUtils.formatPhoneNumber2(MyUtils.STR(num),true);
	                } catch (Exception e) {
		                if ( MyLog.ERROR ) MyLog.e(tag, "procCNum:Number formatting exception for: " + num + " e=" + e);
	                }
	                if ( numret != null && !numret.equals("") ) {
	                    num = numret;
	                }
	            }
			} catch (Exception e) {
	        	if ( MyLog.ERROR ) MyLog.e(tag,"Exception in processCustNum: " + e.toString());
			}
		}
		if ( num == null ) num = "";
		mCustSubDisplay = num;
	}
	
	private void processCustNote() {
		try {
			mCustNoteDisplay = DBUtils.getString(mCursor, "txt");
			if ( mCustNoteDisplay == null ) {
				mCustNoteDisplay = "";
			}
		} catch (Exception e) {
        	if ( MyLog.ERROR ) MyLog.e(tag,"Exception in processCustNote: " + e.toString());
		}

	}
	
	private void processCustFav() {
		String fav = "";
		try {
			fav    = DBUtils.getString(mCursor, "favorite");
		} catch (Exception e) {
        	if ( MyLog.ERROR ) MyLog.e(tag,"Exception in processCustNote: " + e.toString());
		}

        // Only text that MyUtils.isEqual matches to "1" marks a favorite, so a value such as "2"
        // or a failed read gives false.
        if( !MyUtils.isEmpty(fav) && MyUtils.isEqual(fav, "1") ) {
			isFav = true;
		} else {
			isFav = false;
		}
	}
	
	
	private void processActId() {
	    String actid = "";
	    if ( !MyUtils.isEmpty(actid) )
	    	mActId = actid;
	}
	
}
