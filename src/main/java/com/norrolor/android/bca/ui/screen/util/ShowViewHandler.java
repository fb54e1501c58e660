/*
 * Shows a given view as a titled-less dialog that the user cannot cancel, sized from the display,
 * over the activity. The constructor sets it up and shows it at once. The dialog is dismissed by
 * stop, by drawerStart or by the PopupWindow dismiss callback. Only stop also notifies the IShow
 * callback. The other action-bar and drawer callbacks do nothing.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.norrolor.android.bca.R;
import com.norrolor.utils.MyLog;

public class ShowViewHandler implements IActionBarSelectListener,
		IDrawerMoveListener, PopupWindow.OnDismissListener {

	private final static String tag = "ShowViewHandler";

	private Activity activity;
	private Context context;
	private Dialog dialog;
	private View layout;

	private int displayHeight;
	private int displayWidth;

	private int popupHeight;
	private int popupWidth;

	private int popupX;
	private int popupY;

	/**
	 * Set as the layout's id, replacing any id the view already had.
	 */
	private static final int OVERLAY_ID = 522222;
	private static final int BOTTOM_OFFSET = 16,
			TOP_OFFSET = 16, SIDE_OFFSET = 8;

	private IShow ishow = null;

	/*
	 * Attaches viewgroup on top of activity. Blocks click events beneath
	 */
	public ShowViewHandler(final Activity act, final View viewgroup) {
		this.activity = act;
		this.context = act;
		this.layout = viewgroup;

		// With a null layout nothing is built and dialog stays null, so isShowing returns false
		// and cleanup does nothing.
		if (this.layout != null) {
			layout.setId(OVERLAY_ID);
			findViews();
			addListeners();
			fetchData();
			buildWindow();
		} else if (MyLog.ERROR)
			MyLog.e(tag, "Layout view null.. fix this!!");
	}

	public ShowViewHandler(final Activity act, final View viewgroup,
			final IShow ishow) {
		this.activity = act;
		this.context = act;
		this.layout = viewgroup;
		this.ishow = ishow;

		if (this.layout != null) {
			layout.setId(OVERLAY_ID);
			findViews();
			addListeners();
			fetchData();
			buildWindow();
		} else if (MyLog.ERROR)
			MyLog.e(tag, "Layout view null.. fix this!!");
	}

	private void findViews() {
	}

	private void addListeners() {
	}

	@SuppressWarnings("deprecation")
	private void fetchData() {
		final Display display = activity.getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();

		// On a 1080x1920 display the integer arithmetic gives a popup of 907 by 1305, with popupX
		// 993 and popupY 1612.
		popupWidth = displayWidth * 84 / 100;
		popupHeight = displayHeight * 68 / 100;

		popupX = displayWidth * 92 / 100;
		popupY = displayHeight * 84 / 100;
	}

	private void buildWindow() {
		dialog = new Dialog(context, R.style.MyDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses do not dismiss the dialog; only the cleanup paths close it.
		dialog.setCancelable(false);
		dialog.setContentView(layout);
		try {
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		} catch (final Exception e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Exception setting pan:::" + e.toString());
		}

		dialog.show();

		// The window attributes are read after the first show, given the popup size, written back,
		// and the dialog is shown again.
		final WindowManager.LayoutParams lpp = dialog.getWindow()
				.getAttributes();

		lpp.height = popupHeight;
		lpp.width = popupWidth;

		dialog.getWindow().setAttributes(lpp);
		dialog.show();
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	@Override
	public void onDismiss() {
		cleanup();
	}

	@Override
	public void onOpenActionBar() {
	}

	@Override
	public void onCloseActionBar() {
	}

	@Override
	public void onSelectAction(final String action) {
	}

	@Override
	public void drawerOpen() {
	}

	@Override
	public void drawerClosed() {
	}

	@Override
	public void drawerStartState(final boolean open) {
	}

	@Override
	public void drawerStart() {
		cleanup();
	}

	@Override
	public void drawerEnd() {
	}

	/**
	 * Dismisses the dialog, then tells the IShow callback that the show has closed.
	 */
	public void stop() {
		cleanup();
		if (ishow != null) {
			ishow.onCloseShow();
		}
	}

	private void cleanup() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public static interface IShow {
		/*
		 * Callback to activity that close has happened    
		 */
		public void onCloseShow();

	}
}
