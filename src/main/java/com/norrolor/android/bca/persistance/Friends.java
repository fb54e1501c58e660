package com.norrolor.android.bca.persistance;

/**
 * Query constants for the friends table. The order of ALL_COLUMNS fixes the FriendsColumns
 * indexes.
 */
public class Friends implements BaseColumns, FriendsColumns {
    public static final String DATABASE_TABLE = "friends";
    //this is to have the default sort order
    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
    //Get Friend by _id
    public static final String FILTER_BY_ID = _ID + " = ?";
    //Get Friend by Name pattern
    public static final String FILTER_BY_NAME_LIKE = NAME + " like ?";
    //Get Friend by Name
    public static final String FILTER_BY_NAME = NAME + " = ?";
    //Get Friend by Mobile Phone
    public static final String FILTER_BY_MOBILE_NUMBER = MOBILE_PHONE + " = ?";
    //Get Friend by Facebook Id
    public static final String FILTER_BY_FACEBOOK_ID = FACEBOOK_ID + " = ?";
    public static final String MEMBER_NUMBER_EMPTY = "";
    // TODO: Use case matching for Sqlite
    //Get Friend by number
    public static final String FILTER_BY_NUMBER = MOBILE_PHONE + " = ? or " + HOME_PHONE + " = ? or " + WORK_PHONE + " = ? or " + OTHER_PHONE + " = ?";
    /**
     * Index 0 is _id and index 8 is AVATAR, as in FriendsColumns.
     */
    final static String[] ALL_COLUMNS = {_ID, MOBILE_PHONE, HOME_PHONE, WORK_PHONE, OTHER_PHONE, NAME, FACEBOOK_ID, STATUS, AVATAR};

    private Friends() {
    }
}
