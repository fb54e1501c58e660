/*
 * Checks deleting rows from the activity feed. Swiping one row open and confirming the delete
 * removes that call both from the feed and from the server. Then the FAB menu's edit mode ticks
 * two rows, one by its checkbox and one by its container, and one confirmed delete removes both.
 * Feed helpers compare sorted titles and sorted server numbers, and confirm taps the newest
 * dialog's positive button.
 */
package com.norrolor.android.bca.calls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.daimajia.swipe.SwipeLayout;
import com.github.clans.fab.FloatingActionMenu;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.StartupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Deleting feed items, one by swipe and several by selection. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void deleteBySwipeAndBySelection() throws Exception {
		String sLogin = Host.signUp("2015550241");
		// Each string completes the caller's number and adds the name; "251&name=Ann+One" gives
		// from=7325550251&name=Ann+One.
		for (String s : new String[] { "251&name=Ann+One", "252&name=Bob+Two", "253&name=Cy+Three" })
			Host.admin("POST", "/admin/call?login=" + sLogin + "&result=answered&from=7325550" + s);
		Activity a = Host.launch(StartupActivity.class);
		assertEquals("Ann One|Bob Two|Cy Three", Feed.titles(a));

		// swipe a row open, delete, confirm
		SwipeLayout row = (SwipeLayout) Feed.row(a, "Bob Two");
		row.open();
		row.findViewById(R.id.recent_activity_delete_button).performClick();
		confirm();
		assertEquals("Ann One|Cy Three", Feed.titles(a));
		// Only Bob Two's number, 7325550252, is gone from the server.
		assertEquals("7325550251|7325550253", Feed.serverNumbers(sLogin));

		// the menu's edit mode: tick two rows, delete them, confirm
		((FloatingActionMenu) a.findViewById(R.id.recent_activities_fab_menu)).open(false);
		Host.settle();
		Feed.row(a, "Cy Three").findViewById(R.id.recent_activity_checkbox).performClick();
		// In edit mode, tapping a row's container ticks it just as its checkbox does.
		Feed.row(a, "Ann One").findViewById(R.id.recent_activity_item_container).performClick();
		a.findViewById(R.id.recent_activities_delete_fab).performClick();
		confirm();
		// String.join of an empty list gives "", so no rows and no server activities remain.
		assertEquals("", Feed.titles(a));
		assertEquals("", Feed.serverNumbers(sLogin));
	}

	private static void confirm() {
		// The newest dialog is cast to the support AlertDialog to reach its positive button.
		Dialog d = ShadowDialog.getLatestDialog();
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}
}
