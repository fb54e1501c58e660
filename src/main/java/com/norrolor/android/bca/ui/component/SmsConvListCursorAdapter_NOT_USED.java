/*
 * A CursorAdapter that shows a conversation as a list of incoming and outgoing SMS rows. It picks
 * one of four layouts from the message direction (column 3, where 1 is outgoing and 0 is incoming)
 * and from whether the row starts a new time group. Building the adapter opens the shared database
 * and marks every SMS in the cursor as read, and bindView marks each row it binds read again.
 * getViewType looks at the previous row's date in column 2 and then puts the cursor back. newView
 * and bindView both call it, so the layout created and the header filled in agree for the same
 * row.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.util.DBUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.text.SimpleDateFormat;

public class SmsConvListCursorAdapter_NOT_USED extends CursorAdapter {

	private static final String TAG = "SmsListCurAdapt";
	// -------------------------------------------------------------
	// view types
	//
	private static final int VIEW_TYPE_UNDEFINED = 0;
	private static final int VIEW_TYPE_SMS_IN = 0;
	private static final int VIEW_TYPE_SMS_IN_HEADER = 1;
	private static final int VIEW_TYPE_SMS_OUT = 2;
	private static final int VIEW_TYPE_SMS_OUT_HEADER = 3;
	/**
	 * The view type ids run from 0 to 3. ListView needs every id returned by getItemViewType to be
	 * below this count so it can keep a recycle bin for each type.
	 */
	private static final int VIEW_TYPE_COUNT = 3 + 1;
	// -------------------------------------------------------------
	// data
	//
	Context m_context;
	Cursor m_cursor;
	BCMDB m_bcmDb;
	private int m_iColDate;
	private int m_iColText;
	private LayoutInflater m_Inflater;
	/**
	 * Formats header dates with the full month name and a 12-hour clock with an AM/PM marker.
	 */
	private static final SimpleDateFormat m_dateDisplayFmt = new SimpleDateFormat(
			"MMMM dd, yyyy hh:mm a");

	// -------------------------------------------------------------
	public SmsConvListCursorAdapter_NOT_USED(Context context, Cursor c) {
		// With autoRequery on, a change to the underlying data reaches onContentChanged, and the
		// cursor is queried again.
		super(context, c, true /* autoRequery */);
		m_bcmDb = BCMDB.getInstance(context);
		m_bcmDb.open(); // XXX: when is this closed?
		m_context = context;
		m_cursor = c;
		m_Inflater = LayoutInflater.from(context);
		// The marking pass walks the whole cursor and then moves it back to the first row.
		if (c != null)
			setALLSMSToRead(c, m_bcmDb);
	}

	@Override
	protected void onContentChanged() {
		if (MyLog.INFO)
			MyLog.d(TAG, "onContentChanged.  default behavior is to requery");
		// The base class requeries the cursor here because autoRequery was enabled in the
		// constructor.
		super.onContentChanged();
	}

	// -------------------------------------------------------------
	// view type
	// requires 0-indexed view type and overall view type count
	// -------------------------------------------------------------
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = getCursor();
		int iViewType = getViewType(cursor, position);
		if (MyLog.DEBUG)
			MyLog.d(TAG, "getItemViewType type=" + iViewType);
		return iViewType;
	}

	// -------------------------------------------------------------
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = null;
		int iViewType;
		// Returns a null view when no cursor is supplied.
		if (cursor == null) {
			if (MyLog.ERROR)
				MyLog.e(TAG, "newView:invalid cursor");
			return v; // null;
		}
		int iPosition = cursor.getPosition();
		if (MyLog.DEBUG)
			MyLog.d(TAG, "newView:Position=" + iPosition);
		// The type must come from the same rule as getItemViewType, so each recycled view carries
		// a holder that matches its layout.
		iViewType = getViewType(cursor, iPosition);
		switch (iViewType) {
		case VIEW_TYPE_SMS_IN:
			v = m_Inflater.inflate(R.layout.list_item_left, parent, false);
			SmsConvListCursorAdapter_NOT_USED.ViewHolder vhIn = new SmsConvListCursorAdapter_NOT_USED.ViewHolder();
			vhIn.tvText = (TextView) v.findViewById(R.id.text);
			v.setTag(vhIn);
			break;

		case VIEW_TYPE_SMS_IN_HEADER:
			v = m_Inflater.inflate(R.layout.list_item_left_header, parent,
					false);
			SmsConvListCursorAdapter_NOT_USED.ViewHolder vhInH = new SmsConvListCursorAdapter_NOT_USED.ViewHolder();
			vhInH.tvText = (TextView) v.findViewById(R.id.text);
			vhInH.tvHeader = (TextView) v.findViewById(R.id.sms_conv_header);
			// The header click handler only writes a debug log.
			vhInH.tvHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MyLog.DEBUG)
						MyLog.d(TAG, "newView.vHeader.onclick:IN");
				}
			});
			v.setTag(vhInH);
			break;

		case VIEW_TYPE_SMS_OUT:
			v = m_Inflater.inflate(R.layout.list_item_right, parent, false);
			SmsConvListCursorAdapter_NOT_USED.ViewHolder vhOut = new SmsConvListCursorAdapter_NOT_USED.ViewHolder();
			vhOut.tvText = (TextView) v.findViewById(R.id.text);
			v.setTag(vhOut);
			break;

		case VIEW_TYPE_SMS_OUT_HEADER:
			v = m_Inflater.inflate(R.layout.list_item_right_header, parent,
					false);
			SmsConvListCursorAdapter_NOT_USED.ViewHolder vhOutH = new SmsConvListCursorAdapter_NOT_USED.ViewHolder();
			vhOutH.tvText = (TextView) v.findViewById(R.id.text);
			vhOutH.tvHeader = (TextView) v.findViewById(R.id.sms_conv_header);
			vhOutH.tvHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MyLog.DEBUG)
						MyLog.d(TAG, "newView.vHeader.onclick:OUT");
				}
			});
			v.setTag(vhOutH);
			break;

		default:
			if (MyLog.ERROR)
				MyLog.e(TAG, "newView.invalid viewType");
			break;
		}
		if (MyLog.DEBUG)
			MyLog.d(TAG, "newView:End:Position=" + iPosition);
		return v;
	}

	// marks every SMS in the cursor as read, then rewinds the cursor
	private void setALLSMSToRead(Cursor cursor, BCMDB db) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "setAllSmsToRead");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					String str = DBUtils.getString(cursor, "smsId");
					if (!MyUtils.isEmpty(str))
						setSMSToRead(str, db);
					cursor.moveToNext();
				}
				cursor.moveToFirst();
			}
		}
	}

	/**
	 * Writes state 1 for the given id, and an empty id makes no database call.
	 */
	private void setSMSToRead(String str, BCMDB db) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "setSmsToRead id=" + MyUtils.STR(str));
		if (!MyUtils.isEmpty(str))
			db.setSMSState(str, 1);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (MyLog.DEBUG)
			MyLog.d(TAG, "bindView:BEGIN");
		SmsConvListCursorAdapter_NOT_USED.ViewHolder holder = (SmsConvListCursorAdapter_NOT_USED.ViewHolder) view
				.getTag();
		// The columns are read by fixed index: 2 is the epoch date, 3 the direction, 4 the text
		// and 7 the number. The query feeding this cursor must keep that column order.
		int iEpochDate = cursor.getInt(2);
		int iSmsDirection = cursor.getInt(3);
		String sTxt = cursor.getString(4);
		String sNumber;
		String smsId = DBUtils.getString(cursor, "smsId");
		// Marking on each bind also covers rows that appear after a requery, which the
		// constructor's pass never saw.
		if (m_bcmDb != null)
			setSMSToRead(smsId, m_bcmDb);
		sNumber = cursor.getString(7);

		if (MyLog.DEBUG)
			MyLog.d(TAG, "bindView:num=" + MyUtils.STR(sNumber) + " txt="
					+ MyUtils.STR(sTxt));
		// The columns are already read, and the row already marked, before a missing holder stops
		// the bind.
		if (holder == null) {
			if (MyLog.WARNING)
				MyLog.w(TAG, "bindView holder=null!");
			return;
		}

		int iViewType = VIEW_TYPE_UNDEFINED;
		int iPosition = cursor.getPosition();

		// Decides again whether this row is a header row, so only header layouts get the date
		// text.
		iViewType = getViewType(cursor, iPosition);
		if (MyLog.DEBUG)
			MyLog.d(TAG, "bindView:pos=" + iPosition + " viewtype=" + iViewType);
		boolean bTimeZone = false;

		String sDate = MyUtils.getShortDate(iEpochDate, bTimeZone,
				m_dateDisplayFmt);
		if (holder.tvText != null)
			holder.tvText.setText(sTxt);

		// top-level
		if (iViewType == SmsConvListCursorAdapter_NOT_USED.VIEW_TYPE_SMS_IN_HEADER) {
			if (holder.tvHeader != null) {
				holder.tvHeader.setText(sDate);
			}
		} else if (iViewType == SmsConvListCursorAdapter_NOT_USED.VIEW_TYPE_SMS_OUT_HEADER) {
			if (holder.tvHeader != null) {
				holder.tvHeader.setText(sDate);
			}
		}

		if (MyLog.DEBUG)
			MyLog.d(TAG, "bindView:END");
	}

	// -------------------------------------------------------------
	// determine desired viewType, requires NO 'PREVIOUS' view type available
	// -------------------------------------------------------------
	private int getViewType(Cursor cursor, int iPosition) {
		int iViewType = VIEW_TYPE_UNDEFINED;
		int iCurDirection = VIEW_TYPE_UNDEFINED;
		int iCurEpochDate = 0;
		int iPrevEpochDate = 0;
		int iPrevPos = 0;
		// The caller's cursor position is saved here because CursorAdapter positions the cursor
		// before calling newView and bindView.
		int iCurIndex = cursor.getPosition();
		boolean gap = false;

		cursor.moveToPosition(iPosition);
		iCurDirection = cursor.getInt(3);
		iCurEpochDate = cursor.getInt(2);

		if (iPosition > 0) {
			iPrevPos = iPosition - 1;
			cursor.moveToPosition(iPrevPos);
			iPrevEpochDate = cursor.getInt(2);
		}
		// Restores the saved position so the peek at the previous row leaves the caller's row in
		// place.
		cursor.moveToPosition(iCurIndex);
		if (iPosition == 0) {
			if (iCurDirection == 1) {
				iViewType = VIEW_TYPE_SMS_OUT_HEADER;
			} else if (iCurDirection == 0) {
				iViewType = VIEW_TYPE_SMS_IN_HEADER;
			} else {
				if (MyLog.ERROR)
					MyLog.e(TAG, "getItemViewType invalid type pos="
							+ iPosition);
				iViewType = VIEW_TYPE_SMS_IN;
			}
		} else {
			// more than 900 seconds since the previous message starts a new header
			gap = StrictMath.abs(iPrevEpochDate - iCurEpochDate) > 900;

			if (gap) {
				if (iCurDirection == 1) {
					iViewType = VIEW_TYPE_SMS_OUT_HEADER;
				} else if (iCurDirection == 0) {
					iViewType = VIEW_TYPE_SMS_IN_HEADER;
				} else {
					iViewType = VIEW_TYPE_SMS_IN;
				}
			} else {
				if (iCurDirection == 1) {
					iViewType = VIEW_TYPE_SMS_OUT;
				} else if (iCurDirection == 0) {
					iViewType = VIEW_TYPE_SMS_IN;
				} else {
					if (MyLog.ERROR)
						MyLog.e(TAG, "getItemViewType invalid type pos="
								+ iPosition);
					iViewType = VIEW_TYPE_SMS_IN;
				}
			}
		}
		return iViewType;
	}

	/**
	 * Holds the looked-up text views for one row. tvHeader is set only by the two header layouts.
	 */
	static class ViewHolder {
		TextView tvText = null;
		TextView tvHeader = null;
	}
}
