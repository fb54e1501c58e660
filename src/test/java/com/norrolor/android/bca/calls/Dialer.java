package com.norrolor.android.bca.calls;

import android.app.Activity;
import android.support.design.widget.NavigationView;

import com.norrolor.android.bca.Host;
import com.norrolor.android.bca.R;

/** The dialer as the user reaches and uses it. */
final class Dialer {
	private static final int[] KEYS = { R.id.Button0, R.id.Button1, R.id.Button2, R.id.Button3, R.id.Button4, R.id.Button5,
			R.id.Button6, R.id.Button7, R.id.Button8, R.id.Button9 };

	private Dialer() {
	}

	/** The drawer header's Call button. */
	static void open(Activity a) {
		((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.action_call).performClick();
		Host.settle();
	}

	/** Taps the keypad. */
	static void type(Activity a, String sDigits) {
		for (char c : sDigits.toCharArray())
			a.findViewById(KEYS[c - '0']).performClick();
		Host.settle();
	}
}
