package com.norrolor.android.bca.calls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;
import com.norrolor.api.vr.VRActivity;
import com.norrolor.api.vr.VRRequest;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the calls tests look at: the feed's rows, popup windows, the server's activities. */
final class Feed {
	private Feed() {
	}

	/** The feed row whose title is sTitle, or null. */
	static View row(Activity a, String sTitle) {
		ListView lv = a.findViewById(R.id.listViewActivities);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (((TextView) row.findViewById(R.id.recent_activity_customer_name_tv)).getText().toString().equals(sTitle))
				return row;
		}
		return null;
	}

	/** The titles of the feed's rows, sorted (calls of one second have no order), joined by '|'. */
	static String titles(Activity a) {
		ListView lv = a.findViewById(R.id.listViewActivities);
		ArrayList<String> al = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++)
			al.add(((TextView) lv.getChildAt(i).findViewById(R.id.recent_activity_customer_name_tv)).getText().toString());
		Collections.sort(al);
		return String.join("|", al);
	}

	/** A view by id in the newest window (popup) that holds one. */
	static View inWindows(Activity a, int iId) {
		WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		for (int i = views.size() - 1; i >= 0; i--) {
			View v = views.get(i).findViewById(iId);
			if (v != null)
				return v;
		}
		return null;
	}

	/** The server's activities of an account (its full list, as the app asks for it). */
	static List<VRActivity> serverActs(String sLogin) throws Exception {
		String sPin = Host.admin("GET", "/admin/account?login=" + sLogin).get("pin").getAsString();
		return VRRequest.getActivityList(sLogin, sPin, null, "type=callin&type=callout&fmt=amr").getActivityList();
	}

	/** The other parties of the server's activities, sorted, joined by '|'. */
	static String serverNumbers(String sLogin) throws Exception {
		ArrayList<String> al = new ArrayList<>();
		for (VRActivity act : serverActs(sLogin))
			al.add(act.getTNum());
		Collections.sort(al);
		return String.join("|", al);
	}
}
