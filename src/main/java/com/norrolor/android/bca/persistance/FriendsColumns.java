/*
 * Names the friends table's columns, and the indexes match the order of Friends.ALL_COLUMNS, so a
 * cursor from that projection has the row id at 0 and the avatar at 8.
 */
package com.norrolor.android.bca.persistance;

interface FriendsColumns {
  final static String MOBILE_PHONE = "mobile_phone";
  final static String HOME_PHONE = "home_phone";
  final static String WORK_PHONE = "work_phone";
  final static String OTHER_PHONE = "other_phone";
  final static String NAME = "name";
  final static String FACEBOOK_ID = "facebook_id";
  final static String STATUS = "status";
  final static String AVATAR = "avatar";

  // Column indexes in ALL_COLUMNS
  final static int ID_COLUMN_INDEX = 0;
  final static int MOBILE_PHONE_COLUMN_INDEX = 1;
  final static int HOME_PHONE_COLUMN_INDEX = 2;
  final static int WORK_PHONE_COLUMN_INDEX = 3;
  final static int OTHER_PHONE_COLUMN_INDEX = 4;
  final static int NAME_COLUMN_INDEX = 5;
  final static int FACEBOOK_ID_COLUMN_INDEX = 6;
  final static int STATUS_COLUMN_INDEX = 7;
  final static int AVATAR_COLUMN_INDEX = 8;
}
