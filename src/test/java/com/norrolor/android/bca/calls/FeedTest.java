package com.norrolor.android.bca.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.StartupActivity;
import com.norrolor.android.bca.ui.screen.TabLayoutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The activity feed: calls, voicemail and texts the outside world made, filtered and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void feedShowsFiltersAndRefreshes() throws Exception {
		String sLogin = signUpWithThree("2015550201");
		Activity a = Host.launch(StartupActivity.class);
		ListView lv = a.findViewById(R.id.listViewActivities);
		String sAll = Host.texts(lv);
		assertTrue(sAll, sAll.contains("Vera Mail") && sAll.contains("Andy Answer") && sAll.contains("(732) 555-0213"));

		((FloatingActionMenu) a.findViewById(R.id.recent_activities_fab_menu)).open(false);
		assertEquals("Vera Mail", filter(a, R.id.recent_activities_filter_voicemails_fab));
		assertEquals("Andy Answer", filter(a, R.id.recent_activities_filter_call_fab));
		assertEquals("7325550213", filter(a, R.id.recent_activities_filter_texts_fab));
		filter(a, R.id.recent_activities_filter_all_fab);
		assertEquals(sAll, Host.texts(lv));

		// a call comes in while the feed is open: pull to refresh brings it
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=7325550214&name=Mia+Missed");
		assertFalse(Host.texts(lv).contains("Mia Missed"));
		SwipeRefreshLayout srl = a.findViewById(R.id.swipeRefreshActivities);
		refresh(srl);
		assertTrue(Host.texts(lv).startsWith("Mia Missed"));
		assertFalse(srl.isRefreshing());
	}

	@Test
	public void emptyFeedAndPrivateCaller() throws Exception {
		String sLogin = Host.signUp("2015550202");
		Activity a = Host.launch(StartupActivity.class);
		assertEquals("No activities found.", ((TextView) a.findViewById(R.id.text)).getText().toString());

		// a caller without number has no customer page
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=private");
		SwipeRefreshLayout srl = a.findViewById(R.id.swipeRefreshActivities);
		refresh(srl);
		assertEquals(View.GONE, a.findViewById(R.id.message).getVisibility());
		Feed.row(a, "private").findViewById(R.id.recent_activity_customer_detail_button).performClick();
		assertEquals("Customer not found.", ShadowToast.getTextOfLatestToast());
	}

	/** The recent tab lists the synced calls and texts, its voicemail filter shows only the voicemail, and a call row tapped there does nothing. */
	@Test
	public void recentTabListsFiltersAndIgnoresCallTap() throws Exception {
		signUpWithThree("2015550203");
		Host.launch(StartupActivity.class);
		TabActivity t = (TabActivity) Host.launch(new Intent(Host.app(), TabLayoutActivity.class).putExtra("disable_next_activity", true));
		Activity r = t.getLocalActivityManager().getActivity("recent");
		ListView lv = r.findViewById(android.R.id.list);
		String sAll = Host.texts(lv);
		assertTrue(sAll, sAll.contains("Vera Mail") && sAll.contains("Andy Answer") && sAll.contains("(732) 555-0213"));

		r.findViewById(R.id.filter_vms).performClick();
		Host.settle();
		assertEquals(1, lv.getChildCount());
		assertTrue(Host.texts(lv).contains("Vera Mail"));

		// no listener on this tab: tapping a call row leaves the screen as it was
		r.findViewById(R.id.filter_all).performClick();
		Host.settle();
		View row = null;
		for (int i = 0; i < lv.getChildCount(); i++)
			if (Host.texts(lv.getChildAt(i)).contains("Andy Answer"))
				row = lv.getChildAt(i);
		row.findViewById(R.id.recent_activity_item_container).performClick();
		assertEquals(t, Host.settle());
	}

	/** A new user whose service has a voicemail from Vera Mail, a call answered from Andy Answer and a text from 7325550213. */
	private static String signUpWithThree(String sMobile) throws Exception {
		String sLogin = Host.signUp(sMobile);
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=7325550211&result=vmail&name=Vera+Mail");
		Host.admin("POST", "/admin/call?login=" + sLogin + "&from=7325550212&result=answered&name=Andy+Answer");
		Host.admin("POST", "/admin/sms?login=" + sLogin + "&from=7325550213&txt=Hello");
		return sLogin;
	}

	/** Pulls the list down. */
	private static void refresh(SwipeRefreshLayout srl) throws Exception {
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
		Host.settle();
	}

	/** Taps a filter button; the first line of each row shown. */
	private static String filter(Activity a, int iFab) {
		a.findViewById(iFab).performClick();
		Host.settle();
		ListView lv = a.findViewById(R.id.listViewActivities);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			sb.append(sb.length() == 0 ? "" : "|")
					.append(((TextView) row.findViewById(R.id.recent_activity_customer_name_tv)).getText());
		}
		return sb.toString();
	}
}
