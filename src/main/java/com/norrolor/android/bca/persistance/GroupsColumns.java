/*
 * Names the groups table's columns: an id, url and value for each of greeting, avatar, ringtone
 * and ringback. Positions 0 to 15 match the order of Groups.ALL_COLUMNS.
 */
package com.norrolor.android.bca.persistance;

interface GroupsColumns {
  final static String GID = "gid";
  final static String NAME = "name";
  final static String REACHME = "reachme";

  // Greeting 
  final static String GREETING_ID = "greeting_id";
  final static String GREETING_URL = "greeting_url";
  final static String GREETING = "greeting";

  // Avatar
  final static String AVATAR_ID = "avatar_id";
  final static String AVATAR_URL = "avatar_url";
  final static String AVATAR = "avatar";

  // Ringtone
  final static String RINGTONE_ID = "ringtone_id";
  final static String RINGTONE_URL = "ringtone_url";
  final static String RINGTONE = "ringtone";

  // Ringback
  final static String RINGBACK_ID = "ringback_id";
  final static String RINGBACK_URL = "ringback_url";
  final static String RINGBACK = "ringback";

  //Index Constants
  //From ALL_Columns
  final static int ID_COLUMN_INDEX = 0;
  /**
   * Groups.getColumns emits the same 16 columns in the same order with an alias prefix, for
   * example getColumns("g") gives g._id,g.gid and so on, so these positions also hold for queries
   * that select that list.
   */
  final static int GID_COLUMN_INDEX = 1;
  final static int NAME_COLUMN_INDEX = 2;
  final static int REACHME_COLUMN_INDEX = 3;
  final static int GREETING_ID_COLUMN_INDEX = 4;
  final static int GREETING_URL_COLUMN_INDEX = 5;
  final static int GREETING_COLUMN_INDEX = 6;
  final static int AVATAR_ID_COLUMN_INDEX = 7;
  final static int AVATAR_URL_COLUMN_INDEX = 8;
  final static int AVATAR_COLUMN_INDEX = 9;
  final static int RINGTONE_ID_COLUMN_INDEX = 10;
  final static int RINGTONE_URL_COLUMN_INDEX = 11;
  final static int RINGTONE_COLUMN_INDEX = 12;
  final static int RINGBACK_ID_COLUMN_INDEX = 13;
  final static int RINGBACK_URL_COLUMN_INDEX = 14;
  final static int RINGBACK_COLUMN_INDEX = 15;

}
