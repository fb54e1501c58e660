/*
 * Drags Monday's closing thumb on the business hours screen and saves with Done. It then checks
 * the "schedule" array on the server and the rows the screen shows when it is opened again. The
 * drag is made of three synthetic touch events (down, move, up) sent to the bar view tagged
 * "Monday".
 */
package com.norrolor.android.bca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonParser;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.ui.screen.FlexMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Business hours set on a day's range bar, saved to the server and read back. */
@RunWith(RobolectricTestRunner.class)
public class BusinessHoursTest {

	@Test
	public void mondayClosesAtFiveAndTheScreenReadsItBack() throws Exception {
		String sMobile = "2015550521";
		Activity a = Screens.drawer(Screens.start(sMobile), R.id.nav_business_settings);
		a = Screens.tap(a, R.id.settings_business_hours_item);
		assertTrue(Screens.texts(a).contains("Monday\nOpen All Day\nTuesday"));

		// drag Monday's closing thumb from midnight to 5 PM (68 quarter hours of 96)
		View bar = a.getWindow().getDecorView().findViewWithTag("Monday");
		float fRadius = 12 * a.getResources().getDisplayMetrics().density;
		// The thumb radius is 12 dp scaled by density, and the track runs between one radius from
		// each edge. For a 300-pixel bar at density 1: fFrom = 300 − 12 = 288, and fTo = 12 + 276
		// × 68 / 96 = 12 + 195.5 = 207.5.
		float fFrom = bar.getWidth() - fRadius, fTo = fRadius + (bar.getWidth() - 2 * fRadius) * 68 / 96f;
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t, their event times rise by 50 ms each, and y
		// stays at 10, so only x moves.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fFrom, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, fTo, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, fTo, 10, 0));
		assertTrue(Screens.texts(a).contains("Monday\n12:00 AM\n05:00 PM\nTuesday"));

		a = Screens.menu(a, R.id.business_hours_greeting_activity_done);
		assertEquals(FlexMainActivity.class, a.getClass());
		// The array is compared as parsed JSON, so spacing in the server's reply does not matter.
		assertEquals(JsonParser.parseString("[[\"ynyyyyy\",\"0000\",\"0000\"],[\"nynnnnn\",\"0000\",\"1700\"]]"),
				Screens.settings(sMobile).get("schedule"));

		a = Screens.tap(a, R.id.settings_business_hours_item);
		String sRows = Screens.texts(a);
		// Reopening must show Monday's new hours while Tuesday is still open all day.
		assertTrue(sRows, sRows.contains("Monday\n12:00 AM\n05:00 PM\nTuesday\nOpen All Day"));
	}
}
