/*
 * Holds the messages table name, its column list and ready-made sort, filter and select strings.
 */
package com.norrolor.android.bca.persistance;

public class Messages implements BaseColumns, MessagesColumns {

  /**
   * Twenty-one columns with the row id first.
   */
  final static String[] ALL_COLUMNS = new String[] { _ID, "mid", "state", "type", "flag", "color", "duration", "ourdate", "date_epoch", "caller_id", "caller_name", "audio_url", "video_url", "thumb_url", "annotation", "priority", "audio", "video", "thumb", "s2t", "sysmsg" };

  public static final String SORT_BY_DATE = "date_epoch DESC";
  /**
   * Higher flag values sort first, and rows within each flag value are ordered newest first.
   */
  public static final String SORT_BY_FLAGGED = "flag DESC,date_epoch DESC";
  public final static String DATABASE_TABLE = "messages";
  public final static String DEFAULT_SORT_ORDER = _ID + " ASC";
  public final static String FILTER_BY_MSG_ID = "mid = ?";
  public final static String FILTER_BY_FLAG = "flag = ?";
  /**
   * Selects the message columns without audio, video and thumb, so positions shift from
   * ALL_COLUMNS (s2t is 16 here but 19 there). A null name is replaced by a fixed placeholder, and
   * the result is aliased to Groups.NAME.
   */
  public final static String SORT_BY_GROUP_COLUMNS_SELECT = "select msg." + _ID + " '" + _ID + "',mid,state,type,flag,color,duration," + "ourdate,date_epoch,caller_id,caller_name,audio_url,video_url,thumb_url,annotation,priority,s2t,sysmsg,case when name is null " + "then 'ZZZ_TPSVM_NO_GROUP_ZZZ' else name end as '" + Groups.NAME + "' from Messages as msg";

  private Messages() {
  }

}
