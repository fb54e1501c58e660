package com.norrolor.android.bca;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.Tracker;
import com.norrolor.utils.MyLog;

/**
 * The application class named in the manifest. It keeps the application context for static code,
 * the analytics tracker and the activity that is in front.
 */
public class BcmApp extends Application {

	private static final String TAG = "BcmApp";

	private static BcmApp m_instance = null;
	private static Context m_context = null;

	private Tracker m_tracker = null;
	private final ActiveActivityListener m_activeActivityListener = new ActiveActivityListener();

	/**
	 * Knows the resumed activity. It gives null once that activity pauses and no other has
	 * resumed.
	 */
	public static class ActiveActivityListener implements Application.ActivityLifecycleCallbacks {
		private Activity m_activeActivity = null;

		public Activity getActiveActivity() {
			return m_activeActivity;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			m_activeActivity = activity;
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (m_activeActivity == activity) {
				m_activeActivity = null;
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (MyLog.DEBUG) MyLog.d(TAG, "onCreate");
		m_instance = this;
		m_context = getApplicationContext();
		registerActivityLifecycleCallbacks(m_activeActivityListener);
	}

	public static BcmApp getInstance() {
		return m_instance;
	}

	/**
	 * The application context, for static code. It is set in onCreate.
	 */
	public static Context getMyContext() {
		return m_context;
	}

	/**
	 * One tracker for the whole app, made on first use.
	 */
	public synchronized Tracker getTracker() {
		if (m_tracker == null) {
			m_tracker = new Tracker();
		}
		return m_tracker;
	}

	public ActiveActivityListener getActiveActivityListener() {
		return m_activeActivityListener;
	}
}
