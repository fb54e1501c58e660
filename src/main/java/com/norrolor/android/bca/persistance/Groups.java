package com.norrolor.android.bca.persistance;

/**
 * Query constants for the groups table. The order of ALL_COLUMNS fixes the GroupsColumns indexes.
 */
public class Groups implements BaseColumns, GroupsColumns {

  final static String[] ALL_COLUMNS = new String[] { _ID, GID, NAME, REACHME, GREETING_ID, GREETING_URL, GREETING, AVATAR_ID, AVATAR_URL, AVATAR, RINGTONE_ID, RINGTONE_URL, RINGTONE, RINGBACK_ID, RINGBACK_URL, RINGBACK };

  public final static String DATABASE_TABLE = "groups";
  //this is to have the default sort order
  public final static String DEFAULT_SORT_ORDER = "LOWER(" + NAME + ") ASC";

  ////Match table Group by ID
  public final static String FILTER_BY_ID = _ID + " = ?";
  ////Match table Group by GID
  public final static String FILTER_BY_GID = GID + " = ?";
  //Match table Group by Name
  public final static String FILTER_BY_GROUP_NAME= NAME + " = ?";

  private Groups() {
  }

  // Comma separated list of all columns, each prefixed with the given table alias
  public static String getColumns(final String sBase) {
    final StringBuffer sColumns = new StringBuffer("");
    final String s = sBase + ".";
    int nIdx = 0;
    final int nLen = ALL_COLUMNS.length;
    for (final String sCol : ALL_COLUMNS) {
      sColumns.append(s).append(sCol);
      // No comma follows the last column. For example, getColumns("g") yields
      // "g._id,g.gid,...,g.ringback".
      if (nIdx != nLen - 1) {
        sColumns.append(",");
      }
      nIdx++;
    }
    return sColumns.toString();
  }
}
