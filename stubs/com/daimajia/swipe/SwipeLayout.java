package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), which no registry here
 * serves. A FrameLayout row: the last child is the surface, the first child the bottom (action)
 * view, laid against the right edge under the surface. Dragging the surface left reveals the
 * bottom view; on release it opens when dragged past half the bottom view's width, otherwise it
 * closes. The bottom view is hidden while the row is closed, so it takes no touches then. A tap
 * that no child handles becomes the list's item click.
 */
public class SwipeLayout extends FrameLayout {

	/**
	 * Told when the row has opened or closed.
	 */
	public interface SwipeListener {
		void onOpen(SwipeLayout layout);

		void onClose(SwipeLayout layout);
	}

	private final int m_iTouchSlop;
	private final ArrayList<SwipeListener> m_alListeners = new ArrayList<SwipeListener>();
	private boolean m_bSwipeEnabled = true;
	private boolean m_bOpen = false;
	private boolean m_bDragging = false;
	private float m_fDownX;
	private float m_fDownY;
	private float m_fDownTranslation;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_iTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeEnabled(boolean bEnabled) {
		m_bSwipeEnabled = bEnabled;
	}

	public void addSwipeListener(SwipeListener listener) {
		m_alListeners.add(listener);
	}

	public void open() {
		setOpen(true);
	}

	public void close() {
		setOpen(false);
	}

	private View getSurfaceView() {
		return (getChildCount() < 2) ? null : getChildAt(getChildCount() - 1);
	}

	private View getBottomView() {
		return (getChildCount() < 2) ? null : getChildAt(0);
	}

	private int getBottomWidth() {
		View bottom = getBottomView();
		return (bottom == null) ? 0 : bottom.getWidth();
	}

	private void setOpen(boolean bOpen) {
		boolean bChanged = (bOpen != m_bOpen);
		m_bOpen = bOpen;
		m_bDragging = false;
		moveSurface(bOpen ? -getBottomWidth() : 0f);
		if (bChanged) {
			for (SwipeListener listener : new ArrayList<SwipeListener>(m_alListeners)) {
				if (bOpen) {
					listener.onOpen(this);
				} else {
					listener.onClose(this);
				}
			}
		}
	}

	private void moveSurface(float fTranslation) {
		View surface = getSurfaceView();
		View bottom = getBottomView();
		if (surface == null) {
			return;
		}
		surface.setTranslationX(fTranslation);
		bottom.setVisibility((fTranslation < 0f) ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View bottomView = getBottomView();
		if (bottomView == null) {
			return;
		}
		// the bottom view sits against the right edge, whatever its gravity
		int iWidth = bottomView.getMeasuredWidth();
		int iRight = right - left - getPaddingRight();
		bottomView.layout(iRight - iWidth, bottomView.getTop(), iRight, bottomView.getBottom());
		if (!m_bDragging) {
			moveSurface(m_bOpen ? -iWidth : 0f);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!m_bSwipeEnabled || getSurfaceView() == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				return false;
			case MotionEvent.ACTION_MOVE:
				return checkDragStart(ev);
			default:
				return m_bDragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!m_bSwipeEnabled || getSurfaceView() == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (m_bDragging || checkDragStart(ev)) {
					float fTranslation = m_fDownTranslation + (ev.getX() - m_fDownX);
					moveSurface(Math.max(-getBottomWidth(), Math.min(0f, fTranslation)));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (m_bDragging) {
					setOpen(getSurfaceView().getTranslationX() < -getBottomWidth() / 2f);
				} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					performTap();
				}
				return true;
			default:
				return true;
		}
	}

	/**
	 * The row takes the touch to be able to swipe, so a tap that nothing in the row handled is
	 * passed on as the list's item click (or as this view's click outside a list).
	 */
	private void performTap() {
		ViewParent parent = getParent();
		while (parent != null && !(parent instanceof AdapterView)) {
			parent = parent.getParent();
		}
		if (parent instanceof AdapterView) {
			AdapterView<?> adapterView = (AdapterView<?>) parent;
			int iPosition = adapterView.getPositionForView(this);
			if (iPosition != AdapterView.INVALID_POSITION) {
				adapterView.performItemClick(this, iPosition, adapterView.getItemIdAtPosition(iPosition));
			}
		} else {
			performClick();
		}
	}

	private void startTouch(MotionEvent ev) {
		m_fDownX = ev.getX();
		m_fDownY = ev.getY();
		m_fDownTranslation = getSurfaceView().getTranslationX();
		m_bDragging = false;
	}

	/**
	 * A move further sideways than the touch slop, and more sideways than up or down, starts a
	 * drag; the list may then not take the gesture for scrolling.
	 */
	private boolean checkDragStart(MotionEvent ev) {
		float fDx = ev.getX() - m_fDownX;
		float fDy = ev.getY() - m_fDownY;
		if (!m_bDragging && Math.abs(fDx) > m_iTouchSlop && Math.abs(fDx) > Math.abs(fDy)) {
			m_bDragging = true;
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		return m_bDragging;
	}
}
