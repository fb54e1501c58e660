package com.daimajia.swipe.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for com.daimajia.swipe.adapters.CursorSwipeAdapter (AndroidSwipeLayout), which no
 * registry here serves. A CursorAdapter whose rows hold a SwipeLayout (found by
 * getSwipeLayoutResourceId) and of which at most one row is open. A row the user swipes open is
 * passed to openItem; when that does not keep it open (a subclass may refuse), the row closes
 * again. Recycled rows get the open state of the position they show.
 */
public abstract class CursorSwipeAdapter extends CursorAdapter {

	private static final int NO_POSITION = -1;

	private int m_iOpenPosition = NO_POSITION;

	/**
	 * The swipe layouts of the rows handed out, with the position each shows.
	 */
	private final Map<SwipeLayout, Integer> m_hmLayouts = new HashMap<SwipeLayout, Integer>();

	private final SwipeLayout.SwipeListener m_swipeListener = new SwipeLayout.SwipeListener() {
		@Override
		public void onOpen(SwipeLayout layout) {
			Integer position = m_hmLayouts.get(layout);
			if (position == null) {
				return;
			}
			if (m_iOpenPosition != position) {
				openItem(position);
			}
			if (m_iOpenPosition != position) {
				layout.close();
			}
		}

		@Override
		public void onClose(SwipeLayout layout) {
			Integer position = m_hmLayouts.get(layout);
			if (position != null && m_iOpenPosition == position) {
				m_iOpenPosition = NO_POSITION;
			}
		}
	};

	protected CursorSwipeAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	/**
	 * The id of the row's SwipeLayout.
	 */
	public abstract int getSwipeLayoutResourceId(int position);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		View swipeView = view.findViewById(getSwipeLayoutResourceId(position));
		if (swipeView instanceof SwipeLayout) {
			SwipeLayout layout = (SwipeLayout) swipeView;
			if (m_hmLayouts.put(layout, position) == null) {
				layout.addSwipeListener(m_swipeListener);
			}
			if (position == m_iOpenPosition) {
				layout.open();
			} else {
				layout.close();
			}
		}
		return view;
	}

	/**
	 * Opens the row at the position and closes every other one.
	 */
	public void openItem(int position) {
		m_iOpenPosition = position;
		for (Map.Entry<SwipeLayout, Integer> entry : m_hmLayouts.entrySet()) {
			if (entry.getValue() == position) {
				entry.getKey().open();
			} else {
				entry.getKey().close();
			}
		}
	}

	/**
	 * Closes every row but the given one (all of them for null).
	 */
	public void closeAllExcept(SwipeLayout layout) {
		Integer position = (layout == null) ? null : m_hmLayouts.get(layout);
		m_iOpenPosition = (position == null) ? NO_POSITION : position;
		for (SwipeLayout other : m_hmLayouts.keySet().toArray(new SwipeLayout[0])) {
			if (other != layout) {
				other.close();
			}
		}
	}

	public void closeAllItems() {
		closeAllExcept(null);
	}
}
