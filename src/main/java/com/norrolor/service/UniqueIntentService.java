package com.norrolor.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.norrolor.utils.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A JobIntentService whose queue holds no two equal intents. Work enqueued with enqueueWork
 * waits in a queue per service class; a new intent that isEqual to one already waiting there is
 * dropped. Each kept intent then goes, in order, to onHandleUniqueIntent on the worker thread.
 * Intents that reach the service another way (startService below Android 8) are handled as they
 * come.
 */
public abstract class UniqueIntentService extends JobIntentService {
	private static final String TAG = "UniqueIntentSvc";

	/**
	 * Intents waiting to be handled, per service class.
	 */
	private static final HashMap<Class<?>, ArrayList<Intent>> s_hmQueues = new HashMap<Class<?>, ArrayList<Intent>>();

	/**
	 * One instance per service class, made only to call isEqual while no service is running.
	 */
	private static final HashMap<Class<?>, UniqueIntentService> s_hmComparers = new HashMap<Class<?>, UniqueIntentService>();

	public UniqueIntentService() {
		super();
	}

	/**
	 * Whether newIntent repeats queuedIntent, so that it can be dropped.
	 */
	protected abstract boolean isEqual(Intent newIntent, Intent queuedIntent);

	/**
	 * The work for one kept intent, on the worker thread.
	 */
	protected abstract void onHandleUniqueIntent(Intent intent);

	/**
	 * Queues the work for the service class cls unless an equal intent is already waiting, and
	 * then hands it to JobIntentService.enqueueWork.
	 */
	@SuppressWarnings("rawtypes")
	public static void enqueueWork(Context context, Class cls, int jobId, Intent work) {
		synchronized (s_hmQueues) {
			ArrayList<Intent> alQueue = s_hmQueues.get(cls);
			if (alQueue == null) {
				alQueue = new ArrayList<Intent>();
				s_hmQueues.put(cls, alQueue);
			}
			UniqueIntentService comparer = getComparer(cls);
			if (comparer != null) {
				for (Intent queued : alQueue) {
					if (comparer.isEqual(work, queued)) {
						if (MyLog.DEBUG) MyLog.d(TAG, "enqueueWork:dropped, equal intent waiting:" + work);
						return;
					}
				}
			}
			alQueue.add(work);
		}
		JobIntentService.enqueueWork(context, cls, jobId, work);
	}

	@SuppressWarnings("rawtypes")
	private static UniqueIntentService getComparer(Class cls) {
		UniqueIntentService comparer = s_hmComparers.get(cls);
		if (comparer == null) {
			try {
				comparer = (UniqueIntentService) cls.getDeclaredConstructor().newInstance();
				s_hmComparers.put(cls, comparer);
			} catch (Exception e) {
				if (MyLog.ERROR) MyLog.e(TAG, "getComparer:cannot create " + cls.getName() + " " + e);
			}
		}
		return comparer;
	}

	/**
	 * Each work item stands for the oldest intent waiting for this class; with none waiting
	 * (the intent came another way) the intent itself is handled.
	 */
	@Override
	protected void onHandleWork(Intent intent) {
		Intent next = intent;
		synchronized (s_hmQueues) {
			ArrayList<Intent> alQueue = s_hmQueues.get(getClass());
			if (alQueue != null && !alQueue.isEmpty()) {
				next = alQueue.remove(0);
			}
		}
		onHandleUniqueIntent(next);
	}
}
