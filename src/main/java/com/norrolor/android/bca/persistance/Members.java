package com.norrolor.android.bca.persistance;

public class Members implements BaseColumns, MembersColumns {
  /**
   * The four phone column names joined by commas. Keep them in step with MembersColumns.
   */
  public static final String PHONE_COLUMNS = "mobile_phone,home_phone,work_phone,other_phone";
  public static final String MEMBER_NUMBER_EMPTY = "";
  public final static String DATABASE_TABLE = "members";
  /**
   * This order fixes the MembersColumns indexes.
   */
  final static String[] ALL_COLUMNS = new String[] { _ID, CONTACT_ID, LOOKUP_KEY, GROUP_ID, MOBILE_PHONE, HOME_PHONE, WORK_PHONE, OTHER_PHONE };
  //this is to have the default sort order
  public final static String DEFAULT_SORT_ORDER = _ID + " ASC";
  //Get Member by _id
  public final static String FILTER_BY_MEMBER_ID = _ID + " = ?";
  //Get Member by contact_id
  public final static String FILTER_BY_CONTACT_ID = CONTACT_ID + " = ?";
  //Get Member by group_id
  public final static String FILTER_BY_GROUP_ID = GROUP_ID + " = ?";

  private Members() {
  }

}
