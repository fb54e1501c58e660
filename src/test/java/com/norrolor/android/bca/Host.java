package com.norrolor.android.bca;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.LocalActivityManager;
import android.app.Service;
import android.app.TabActivity;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.api.csf.CSFFetchAreaCodesResponse;
import com.norrolor.api.csf.CSFRequest;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.service.UniqueIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import standin.ContactsStandInProvider;
import standin.StandInServer;

/**
 * The host side of a run under Robolectric (tests and the start command, not the app): it plays
 * the parts of Android that Robolectric only records. It starts the stand-in server and the
 * contacts provider, grants the runtime permissions, launches the activities the app starts
 * (delivering results and honouring CLEAR_TOP), runs started services, enqueued jobs and
 * AsyncTasks on worker threads, and lets the main looper's clock run until the app settles.
 */
public final class Host {
	public static final int PORT = 18080;
	private static StandInServer s_server;

	/** The activity stack, bottom first, with the request code each was started for. */
	public static final List<ActivityController<? extends Activity>> STACK = new ArrayList<>();
	/** Intents for other apps' screens (dialer, viewer, chooser, settings), oldest first. */
	public static final List<Intent> OUTSIDE = new ArrayList<>();
	private static final HashMap<Activity, Object[]> s_hmStartedBy = new HashMap<>();
	private static final HashMap<Class<?>, ExecutorService> s_hmWorkers = new HashMap<>();
	private static final AtomicInteger s_iBusy = new AtomicInteger();
	/** The AsyncTasks' background thread (one, as AsyncTask.execute runs them in turn). */
	private static ExecutorService s_asyncTasks;
	/** Services that run for good (the event feed's long poll): settling does not wait for them. */
	private static final List<String> LONG_RUNNING = List.of("com.norrolor.android.bca.service.EventIntentService");

	/** Records the work that JobIntentService.enqueueWork hands to the JobScheduler, so the host can run it. */
	@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
	public static class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
		static final List<Object[]> WORK = new ArrayList<>();

		@Implementation
		@Override
		public int enqueue(JobInfo job, JobWorkItem work) {
			synchronized (WORK) {
				WORK.add(new Object[] { job, work });
			}
			return super.enqueue(job, work);
		}
	}

	/**
	 * The real TabActivity, TabHost and TabSpec in place of Robolectric's stand-ins for them (a
	 * detached TabHost that never shows a tab's content).
	 */
	@Implements(TabActivity.class)
	public static class HostTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class HostTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class HostTabSpec {
	}

	/**
	 * Runs the activities a TabActivity (ActivityGroup) embeds, which Robolectric's ActivityThread
	 * cannot launch: each child is built as a Robolectric activity, the current one follows the
	 * group's lifecycle, and its window goes to the TabHost.
	 */
	@Implements(LocalActivityManager.class)
	public static class HostLocalActivityManager {
		private final LinkedHashMap<String, ActivityController<? extends Activity>> m_hmChildren = new LinkedHashMap<>();
		/** 0 created, 1 started, 2 stopped */
		private final HashMap<String, Integer> m_hmState = new HashMap<>();
		private String m_sCurrent;
		private boolean m_bResumed;

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String sId, Intent intent) throws ClassNotFoundException {
			if (!m_hmChildren.containsKey(sId)) {
				m_hmChildren.put(sId, Robolectric.buildActivity(
						(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).create());
				m_hmState.put(sId, 0);
			}
			if (m_bResumed && m_sCurrent != null && !m_sCurrent.equals(sId))
				m_hmChildren.get(m_sCurrent).pause();
			m_sCurrent = sId;
			if (m_bResumed)
				resume(sId);
			return m_hmChildren.get(sId).get().getWindow();
		}

		private void resume(String sId) {
			ActivityController<? extends Activity> c = m_hmChildren.get(sId);
			int iState = m_hmState.get(sId);
			if (iState == 0)
				c.start().postCreate(null);
			else if (iState == 2)
				c.restart().start();
			m_hmState.put(sId, 1);
			c.resume();
		}

		@Implementation
		protected Activity getActivity(String sId) {
			ActivityController<? extends Activity> c = m_hmChildren.get(sId);
			return c == null ? null : c.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return getActivity(m_sCurrent);
		}

		@Implementation
		protected void dispatchResume() {
			m_bResumed = true;
			if (m_sCurrent != null)
				resume(m_sCurrent);
		}

		@Implementation
		protected void dispatchPause(boolean bFinishing) {
			m_bResumed = false;
			if (m_sCurrent != null)
				m_hmChildren.get(m_sCurrent).pause();
		}

		@Implementation
		protected void dispatchStop() {
			if (m_sCurrent != null && m_hmState.get(m_sCurrent) == 1) {
				m_hmChildren.get(m_sCurrent).stop();
				m_hmState.put(m_sCurrent, 2);
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean bFinishing) {
			for (ActivityController<? extends Activity> c : m_hmChildren.values())
				c.destroy();
			m_hmChildren.clear();
			m_hmState.clear();
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static StandInServer server() {
		return s_server;
	}

	/**
	 * Starts a fresh stand-in server (the last test's state and workers go), registers the
	 * contacts provider and grants the permissions a user grants.
	 */
	public static void setUp() throws Exception {
		// the timers of the last test's screens stop, as when the app's process ends
		for (ActivityController<? extends Activity> c : STACK)
			for (Field f : c.get().getClass().getDeclaredFields())
				if (f.getType() == Timer.class) {
					f.setAccessible(true);
					if (f.get(c.get()) != null)
						((Timer) f.get(c.get())).cancel();
				}
		// the last test's server, also one that a test in another sandbox (graphics mode) started
		if (System.getProperties().get(StandInServer.class.getName()) instanceof Runnable)
			((Runnable) System.getProperties().get(StandInServer.class.getName())).run();
		s_server = StandInServer.start(PORT);
		System.getProperties().put(StandInServer.class.getName(), (Runnable) s_server::stop);
		for (ExecutorService worker : s_hmWorkers.values())
			worker.shutdownNow();
		s_hmWorkers.clear();
		if (s_asyncTasks != null)
			s_asyncTasks.shutdownNow();
		s_asyncTasks = Executors.newSingleThreadExecutor();
		ExecutorService asyncTasks = s_asyncTasks;
		// settling waits for the AsyncTasks' background work too
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			s_iBusy.incrementAndGet();
			asyncTasks.execute(() -> {
				try {
					r.run();
				} finally {
					if (asyncTasks == s_asyncTasks) // not a task left over from the last test
						s_iBusy.decrementAndGet();
				}
			});
		});
		s_iBusy.set(0);
		// the user works the screens by touch, so windows open in touch mode as on a phone
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		STACK.clear();
		OUTSIDE.clear();
		s_hmStartedBy.clear();
		synchronized (HostJobScheduler.WORK) {
			HostJobScheduler.WORK.clear();
		}
		// the app's statics that would carry the last test's work: the database singleton (its
		// connection and rows) and the queues of intents waiting for a UniqueIntentService
		Field db = BCMDB.class.getDeclaredField("mInstance");
		db.setAccessible(true);
		db.set(null, null);
		Field queues = UniqueIntentService.class.getDeclaredField("s_hmQueues");
		queues.setAccessible(true);
		synchronized (queues.get(null)) {
			((Map<?, ?>) queues.get(null)).clear();
		}
		// and the singletons that keep the last test's Context: the attachment downloader (its
		// files under the last test's folder) and the notification manager (out of this test's sight)
		for (Field f : new Field[] { com.norrolor.android.bca.ui.screen.util.AttachDownloadHelper.class.getDeclaredField("ph"),
				com.norrolor.android.bca.util.NotificationUtils.class.getDeclaredField("mNM") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
		Robolectric.setupContentProvider(ContactsStandInProvider.class, "com.android.contacts");
		shadowOf(app()).grantPermissions(permission.READ_CONTACTS, permission.WRITE_CONTACTS,
				permission.READ_PHONE_STATE, permission.CALL_PHONE, permission.READ_EXTERNAL_STORAGE,
				permission.CAMERA, permission.RECORD_AUDIO, permission.GET_ACCOUNTS, permission.POST_NOTIFICATIONS);
	}

	/** Launches an activity as the system would and lets the app settle; returns the activity in front. */
	public static Activity launch(Intent intent) {
		push(intent, null, -1);
		return settle();
	}

	public static Activity launch(Class<? extends Activity> cls) {
		return launch(new Intent(app(), cls));
	}

	public static Activity top() {
		return STACK.isEmpty() ? null : STACK.get(STACK.size() - 1).get();
	}

	/**
	 * Runs the main looper (its clock advancing up to maxMs in all), the started activities and
	 * services and the enqueued jobs until nothing more happens; returns the activity in front.
	 */
	public static Activity settle(long maxMs) {
		long lClock = 0;
		int iQuiet = 0;
		while (iQuiet < 15) {
			boolean bWork = step();
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			if (!bWork && s_iBusy.get() == 0 && lClock < maxMs) {
				Duration next = main.getNextScheduledTaskTime();
				if (!next.isZero()) {
					long lWait = Math.max(1, next.toMillis() - android.os.SystemClock.uptimeMillis());
					if (lClock + lWait <= maxMs) {
						main.idleFor(Duration.ofMillis(lWait));
						lClock += lWait;
						bWork = true;
					}
				}
			}
			if (bWork || s_iBusy.get() > 0) {
				iQuiet = 0;
				if (!bWork)
					sleep(20);
			} else {
				iQuiet++;
				sleep(20);
			}
		}
		return top();
	}

	public static Activity settle() {
		return settle(5000);
	}

	private static boolean step() {
		boolean bWork = false;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		if (!main.isIdle()) {
			main.idle();
			bWork = true;
		}
		// activities that finished: results go back to the one below
		for (int i = STACK.size() - 1; i >= 0; i--) {
			Activity a = STACK.get(i).get();
			if (a.isFinishing() || a.isDestroyed()) {
				ActivityController<? extends Activity> c = STACK.remove(i);
				Object[] by = s_hmStartedBy.remove(a);
				if (!a.isDestroyed())
					c.pause().stop().destroy();
				// as Android does: the activity below is started again, gets the result, then resumes
				boolean bBack = i == STACK.size() && i > 0;
				if (bBack)
					STACK.get(i - 1).restart().start();
				if (by != null && by[0] != null && (Integer) by[1] >= 0 && STACK.contains(by[2])) {
					ShadowActivity sa = shadowOf((Activity) by[0]);
					sa.receiveResult((Intent) by[3], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				if (bBack)
					STACK.get(i - 1).resume();
				bWork = true;
			}
		}
		// activities started since the last step, oldest first
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		ShadowActivity.IntentForResult r;
		while ((r = shadowOf(app()).getNextStartedActivityForResult()) != null) {
			started.add(0, r);
			shadowOf(app()).getNextStartedActivity();
		}
		for (ShadowActivity.IntentForResult s : started) {
			if (s.intent.getComponent() == null
					|| !s.intent.getComponent().getPackageName().equals(app().getPackageName())) {
				OUTSIDE.add(s.intent); // another app's screen: recorded only
				continue;
			}
			ActivityController<? extends Activity> parent = STACK.isEmpty() ? null : STACK.get(STACK.size() - 1);
			push(s.intent, parent, s.requestCode);
			bWork = true;
		}
		Intent svc;
		while ((svc = shadowOf(app()).getNextStartedService()) != null) {
			runService(svc, null);
			bWork = true;
		}
		List<Object[]> work;
		synchronized (HostJobScheduler.WORK) {
			work = new ArrayList<>(HostJobScheduler.WORK);
			HostJobScheduler.WORK.clear();
		}
		for (Object[] w : work) {
			Intent intent = ((JobWorkItem) w[1]).getIntent();
			intent.setComponent(((JobInfo) w[0]).getService());
			runService(intent, "onHandleWork");
			bWork = true;
		}
		return bWork;
	}

	@SuppressWarnings("unchecked")
	private static void push(Intent intent, ActivityController<? extends Activity> parent, int iRequest) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			int iFlags = intent.getFlags();
			boolean bClearTop = (iFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
			boolean bClearTask = (iFlags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
			for (int i = STACK.size() - 1; i >= 0 && (bClearTop || bClearTask); i--) {
				if (bClearTask || STACK.subList(0, i + 1).stream().anyMatch(c -> c.get().getClass() == cls)) {
					ActivityController<? extends Activity> c = STACK.remove(i);
					s_hmStartedBy.remove(c.get());
					if (!c.get().isDestroyed())
						c.pause().stop().destroy();
				}
			}
			ActivityController<? extends Activity> below = STACK.isEmpty() ? null : STACK.get(STACK.size() - 1);
			if (below != null && !below.get().isFinishing())
				below.pause();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			STACK.add(c);
			s_hmStartedBy.put(c.get(), new Object[] { parent == null ? null : parent.get(), iRequest, parent, intent });
			c.setup();
			if (below != null && STACK.contains(below) && !below.get().isFinishing())
				below.stop();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs a service's work on that service's worker thread, as the system would. */
	private static void runService(Intent intent, String sMethod) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
			if (sMethod == null && !IntentService.class.isAssignableFrom(cls)) {
				service.onStartCommand(intent, 0, 1);
				return;
			}
			Method m = findMethod(cls, sMethod == null ? "onHandleIntent" : sMethod);
			m.setAccessible(true);
			boolean bLong = LONG_RUNNING.contains(cls.getName());
			if (!bLong)
				s_iBusy.incrementAndGet();
			s_hmWorkers.computeIfAbsent(cls, k -> Executors.newSingleThreadExecutor()).execute(() -> {
				try {
					m.invoke(service, intent);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (!bLong)
						s_iBusy.decrementAndGet();
				}
			});
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static Method findMethod(Class<?> cls, String sName) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(sName) && m.getParameterCount() == 1)
					return m;
		throw new IllegalArgumentException(cls + " has no " + sName);
	}

	/**
	 * An account as onboarding leaves it, made through the app's own calls: privacy agreed, the
	 * mobile verified with the code the service texted, the first free number of the pool
	 * registered (BCARequest.register stores the login number, PIN and AANUM). Returns the login.
	 */
	public static String signUp(String sMobile) throws Exception {
		BCAPreference.setPrefPrivacyPolicyAgreement(app(), true);
		VRRequest.verifyNumber("", "", sMobile);
		VRRequest.checkCode("", "", sMobile, admin("GET", "/admin/texted?number=" + sMobile).get("code").getAsString());
		BCAPreference.setAlternateMobileNumber(app(), sMobile);
		CSFFetchAreaCodesResponse codes = CSFRequest.getPoolAreaCodes("", "");
		String sNpa = codes.mNumPool.getmAreaCodes().get(0).npa;
		String sNumber = CSFRequest.getPoolNumbers("", "", sNpa, 25).mNumPool.getmAvailNumbers().get(0).number;
		BCAPreference.setRegistered(app(), BCARequest.register(app(), sNumber).isSuccess());
		return BCAPreference.getNumber(app());
	}

	/**
	 * The system's part of the alarms the app set: fires, oldest first, those due within lMs from
	 * now (elapsed-time alarms by SystemClock, wall-clock alarms by System.currentTimeMillis), as
	 * AlarmManager would (a repeating one is set again for its next time), then settles.
	 */
	public static Activity fireAlarms(long lMs) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			boolean bElapsed = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
			if (alarm.triggerAtTime <= (bElapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis()) + lMs)
				alarms.fireAlarm(alarm);
		}
		return settle();
	}

	/**
	 * The phone loses or regains its network: the connectivity state changes, the stand-in server
	 * stops or starts answering the app (the admin calls always work), and the system's
	 * CONNECTIVITY_ACTION broadcast goes to the receivers; then settles.
	 */
	@SuppressWarnings("deprecation")
	public static Activity setOnline(boolean bOnline) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(bOnline ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, bOnline));
		s_server.setReachable(bOnline);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return settle();
	}

	/**
	 * A broadcast the system sends to the receivers of the manifest, delivered as Android does:
	 * a new receiver object per broadcast, its onReceive given a ContextWrapper around the
	 * application (ActivityThread's restricted receiver context); then settles.
	 */
	public static Activity systemBroadcast(Intent intent) throws Exception {
		for (ResolveInfo ri : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(ri.activityInfo.name).getDeclaredConstructor().newInstance();
			receiver.onReceive(new ContextWrapper(app()), intent);
		}
		return settle();
	}

	/** An admin call of the stand-in server (the outside world: stubs/README.md §7); its JSON reply. */
	public static JsonObject admin(String sMethod, String sPathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + sPathAndQuery).openConnection();
		c.setRequestMethod(sMethod);
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Measures and lays out a view at a phone's size (480 x 800), as the window would. */
	public static void layOut(View v) {
		v.requestLayout();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** The texts the user sees on a view tree, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
