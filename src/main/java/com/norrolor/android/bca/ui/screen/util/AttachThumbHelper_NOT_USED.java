/*
 * Queues attachment entries for download on one low-priority background worker and maps
 * attachments to local files, queuing a download when a file is absent. addJob appends to a
 * linked-list queue and starts a new worker thread when none is judged running. The worker
 * broadcasts an attachment-sync start, pauses ten seconds, and then drains the queue through
 * MediaManager.download. When the queue empties it clears the thread reference and broadcasts the
 * sync end. Static SparseArray caches hold decoded bitmaps keyed by id, capped by cache_max, which
 * the constructor sets from the SDK level. The state helpers write attachment state through BCMDB
 * with an open, update and close sequence.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.SparseArray;

import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.util.MediaManager;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.MyLog;

import eu.medsea.mimeutil.MimeUtil;

import java.io.File;
import java.util.LinkedList;

public class AttachThumbHelper_NOT_USED {
	private Context context = null;
	/**
	 * Static, so it reflects the most recent construction: true below API level 11, false
	 * otherwise.
	 */
	private static boolean isUNDERPRIVILEDGED = false;
	private static final int MAX_DIMENSIONAL_THRESHOLD = 600;
	public static final int MIME_IMAGE = 11;
	public static final int MIME_VIDEO = 12;
	public static final int MIME_AUDIO = 13;
	public static final int MIME_FILE = 14;
	public static final int THUMBNAIL_WIDTH = 64;
	public static final int THUMBNAIL_HEIGHT = 64;
	public static final int SMALL_THUMB_WIDTH = 36;
	public static final int SMALL_THUMB_HEIGHT = 36;
	/**
	 * Pending entries in FIFO order, guarded both by the instance monitor and by the list's own
	 * monitor.
	 */
	private LinkedList<AttachEntry> m_listAttachs = new LinkedList<AttachEntry>();
	// cache -- if the file is available - we store the hits
	// here
	private static SparseArray<Bitmap> thumbCache = new SparseArray<Bitmap>();
	private static SparseArray<Bitmap> smallthumbCache = new SparseArray<Bitmap>();
	/**
	 * Per-cache entry limit that the constructor overwrites: 50 below API 11, 200 otherwise. Once
	 * a cache is full, decoded bitmaps are still returned but no longer stored.
	 */
	private static int cache_max = 100;

	private static final String ACTIVITY_FOLDER = "activities";
	private static final String THUMBS_FOLDER = "thumbnails";
	private static final String SMALL_THUMBS_FOLDER = "smallthumbnails";

	private static final String tag = "AttachDownloadHelper";

	private static AttachThumbHelper_NOT_USED instance = null;

	static {
		// Runs once when the class loads, before any instance exists, so MimeUtil has the
		// magic-number detector registered for all later lookups.
		MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
	}

	private AttachThumbHelper_NOT_USED(Context ctx) {
		if (MyLog.WARNING)
			MyLog.w(tag, "INIT Download helper");
		context = ctx;
		// Example: a device on API level 10 gets cache_max 50 and isUNDERPRIVILEDGED true, and a
		// device on API level 21 gets 200 and false.
		if (Build.VERSION.SDK_INT < 11) {// android 3.0
			isUNDERPRIVILEDGED = true;
			cache_max = 50;
		} else {
			cache_max = 200;
			isUNDERPRIVILEDGED = false;
		}
	}

	/**
	 * Created lazily on first call, so only the first caller's Context is kept and later ctx
	 * arguments are ignored.
	 */
	public static AttachThumbHelper_NOT_USED getPhotoDownloadHelper(Context ctx) {
		if (instance == null) {
			instance = new AttachThumbHelper_NOT_USED(ctx);
		}
		return instance;
	}

	/**
	 * Synchronized on the instance so that enqueueing and the thread check cannot interleave with
	 * removeFromQ clearing the thread reference.
	 */
	public synchronized void addJob(AttachEntry attach) {
		if (MyLog.DEBUG)
			MyLog.le(tag, "addjob");
		if (m_listAttachs == null)
			m_listAttachs = new LinkedList<AttachEntry>();
		addToQ(attach);
		// isNew stays true when thread is null or not alive. A live, non-terminated worker will
		// pick up the new entry itself, so no second thread is started.
		boolean isNew = true;
		if (thread != null && thread.isAlive()) {
			if (thread.getState() == Thread.State.TERMINATED) {
				isNew = true;
			} else {
				isNew = false;
			}
		}
		if (isNew) {
			if (MyLog.DEBUG)
				MyLog.d(tag, "Thread started to download PICs");
			thread = new Thread(runnable);
			try {
				// A failure to set the priority is only logged, and the thread is still started.
				thread.setPriority(Thread.MIN_PRIORITY);
			} catch (Exception e1) {
				if (MyLog.ERROR)
					MyLog.e(tag, "FAILED setting thread priority: "
							+ e1.toString());
			}
			thread.start();
		}
	}

	private synchronized void addToQ(AttachEntry attach) {
		synchronized (m_listAttachs) {
			m_listAttachs.add(attach);
		}
	}

	/**
	 * poll returns null on an empty queue. Nulling thread at that moment, under the lock, makes
	 * the next addJob start a fresh worker instead of relying on the one that is exiting.
	 */
	private synchronized AttachEntry removeFromQ() {
		if (m_listAttachs == null)
			return null;
		synchronized (m_listAttachs) {
			AttachEntry next = m_listAttachs.poll();
			if (next == null)
				thread = null;
			return next;
		}
	}

	/**
	 * Starts as an unstarted Thread whose isAlive is false, so the first addJob always launches a
	 * worker.
	 */
	Thread thread = new Thread();
	Runnable runnable = new Runnable() {
		public void run() {
			startDownload();
		}
	};

	public static String TAG = "AtDwnldHlp";

	private void startDownload() {
		// first reset the loader to low-priority
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

		// Broadcast attachment sync start
		try {
			BcmSyncUtils.Broadcast(context, true,
					SyncConstants.SyncElement.ATTACH.name());
		} catch (Exception e) {
			if (MyLog.ERROR)
				MyLog.e(TAG, "Error broadcasting : true: " + e.toString());
		}
		try {
			// Entries added during this pause are handled by the same worker, because the thread
			// is alive and addJob does not start another. An interruption is logged and draining
			// goes ahead.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Thread pre-sleep interrupted... "
						+ e.getMessage());
		}
		// Downloads run one at a time and synchronously, and the loop ends only when removeFromQ
		// reports an empty queue.
		do {
			AttachEntry attach = (AttachEntry) removeFromQ();
			if (attach == null)
				break;
			MediaManager.download(context, attach);
		} while (true);
		// Broadcast attachment sync end
		try {
			BcmSyncUtils.Broadcast(context, false,
					SyncConstants.SyncElement.ATTACH.name());
		} catch (Exception e) {
			if (MyLog.ERROR)
				MyLog.e(TAG, "Error broadcasting : false: " + e.toString());
		}
	}

	/**
	 * Forwards transfer progress to the attachment listener.
	 */
	private void publishProgress(AttachEntry attach, int transferred) {
		// The listener is optional, and a null iattach means no progress is reported.
		if (attach.iattach != null)
			attach.iattach.onProgress(transferred);
	}

	private void updateImageState(AttachEntry attach, String handle) {
		updateImageStateWithActual(attach);
	}

	// generic
	private void updateImageStateWithGeneric(AttachEntry attach) {
		// The database is closed before onAttachReady is called, so the listener runs after the
		// state write.
		MyLog.w(TAG, "Updating state with generic: " + attach.attachid);
		BCMDB btDb = BCMDB.getInstance(context);
		btDb.open();
		btDb.updateAttachState(14,
				attach.attachid);
		btDb.close();
		if (attach != null && attach.iattach != null)
			attach.iattach.onAttachReady();
	}

	// with real handle
	private void updateImageStateWithActual(AttachEntry attach) {
		MyLog.w(TAG, "Updating state with actual: " + attach.attachid);
		BCMDB btDb = BCMDB.getInstance(context);
		btDb.open();
		btDb.updateAttachState(13, attach.attachid);
		btDb.close();
		if (attach != null && attach.iattach != null)
			attach.iattach.onAttachReady();
	}

	/**
	 * Writes any given state code and then broadcasts a sync end instead of notifying the entry's
	 * listener.
	 */
	private void updateImageStatus(AttachEntry attach, int state) {
		MyLog.w(TAG, "Updating state with actual: " + attach.attachid);
		BCMDB btDb = BCMDB.getInstance(context);
		btDb.open();
		btDb.updateAttachState(state, attach.attachid);
		btDb.close();
		try {
			BcmSyncUtils.Broadcast(context, false,
					SyncConstants.SyncElement.ATTACH.name());
		} catch (Exception e) {
			if (MyLog.ERROR)
				MyLog.e(TAG, "Error broadcasting : false: " + e.toString());
		}
	}

	/**
	 * Builds filesDir/activities-aid-attachid; for example, aid 7 and attachid 42 give
	 * activities-7-42. If that is not an existing regular file, a download is queued and null is
	 * returned, so callers must handle null.
	 */
	public static File getPath(Context ctx, AttachEntry attach) {
		File extStore = ctx.getFilesDir();
		String filename = ACTIVITY_FOLDER + "-" + attach.aid + "-"
				+ attach.attachid;
		File retval = new File(extStore + "/" + filename);
		if (retval == null || !retval.exists() || !retval.isFile()) {
			// file missing: queue its download
			getPhotoDownloadHelper(ctx).addJob(attach);
			retval = null;
		}
		return retval;
	}

	/**
	 * An id of -1 returns null without a lookup, and a cache miss also yields null.
	 */
	private static Bitmap getCacheHit(int id) {
		return (id != -1) ? thumbCache.get(id) : null;
	}

	private static Bitmap getSmallCacheHit(int id) {
		return (id != -1) ? smallthumbCache.get(id) : null;
	}

	/**
	 * Decodes the whole file on each call. A decode exception is logged and null is returned. The
	 * bitmap is stored only while the cache is below cache_max.
	 */
	private static Bitmap setCache(int id, File file) {
		Bitmap value = null;
		try {
			value = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (thumbCache.size() < cache_max)
				thumbCache.append(id, value);
		} catch (Exception e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Error appendning to cache" + e.toString());
		}
		return value;
	}

	private static Bitmap setSmallCache(int id, File file) {
		Bitmap value = null;
		try {
			value = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (smallthumbCache.size() < cache_max)
				smallthumbCache.append(id, value);
		} catch (Exception e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Error appendning to small cache" + e.toString());
		}
		return value;
	}

	/**
	 * Each removal has its own try, so a failure on the small cache does not prevent removal from
	 * the main cache.
	 */
	private static void removeFromCache(int id) {
		try {
			smallthumbCache.remove(id);
		} catch (Exception e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Error removing to small cache" + e.toString());
		}
		try {
			thumbCache.remove(id);
		} catch (Exception e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Error removing to  cache" + e.toString());
		}
	}

}
