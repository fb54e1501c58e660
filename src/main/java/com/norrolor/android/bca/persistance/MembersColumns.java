/*
 * Names the members table's columns, which link a contact and lookup key to a group together with
 * four phone numbers; positions 0 to 7 follow Members.ALL_COLUMNS.
 */
package com.norrolor.android.bca.persistance;

interface MembersColumns {
  final static String CONTACT_ID = "contact_id";
  final static String LOOKUP_KEY = "lookup_key";
  final static String GROUP_ID = "group_id";
  /**
   * These four names equal the literal list in Members.PHONE_COLUMNS.
   */
  final static String MOBILE_PHONE = "mobile_phone";
  final static String HOME_PHONE = "home_phone";
  final static String WORK_PHONE = "work_phone";
  final static String OTHER_PHONE = "other_phone";

  // Column indexes in ALL_COLUMNS
  final static int ID_COLUMN_INDEX = 0;
  final static int CONTACT_ID_COLUMN_INDEX = 1;
  final static int LOOKUP_KEY_COLUMN_INDEX = 2;
  final static int GROUPID_COLUMN_INDEX = 3;
  final static int MOBILE_PHONE_COLUMN_INDEX = 4;
  final static int HOME_PHONE_COLUMN_INDEX = 5;
  final static int WORK_PHONE_COLUMN_INDEX = 6;
  final static int OTHER_PHONE_COLUMN_INDEX = 7;
}
