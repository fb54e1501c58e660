/*
 * Keeps one process-wide queue of attachment downloads, ordered by entry priority, and drains it
 * on a single low-priority background thread. Callers enqueue work through addJob, either with an
 * AttachEntry or with an id looked up in BCMDB. A request whose URL fails validation is not
 * queued: a generic thumbnail is made and the attach state is updated. The worker peeks the head
 * of the queue, downloads it through MediaManager, and removes it only after a success. A failure
 * puts it back with a lower priority, and it is dropped after repeated failures. The worker
 * broadcasts sync start and progress, and runs media cleanup when requested and after any run that
 * downloaded something.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.content.Context;
import android.os.Build;

import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.util.MediaManager;
import com.norrolor.misc.SyncConstants;
import com.norrolor.net.NetworkUtils;
import com.norrolor.utils.ElapsedTime;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.Iterator;
import java.util.PriorityQueue;

public class AttachDownloadHelper {

    private static final String TAG = "AtDwnHlp";

    public static final int MAX_FAIL_COUNT = 5; //<! max fail count, beyond this we'll just DROP it

    public static final int MIME_IMAGE = 11;
    public static final int MIME_VIDEO = 12;
    public static final int MIME_AUDIO = 13;
    public static final int MIME_FILE = 14;

    public static final int THUMBNAIL_HEIGHT = 64;
    public static final int THUMBNAIL_WIDTH = 64;

    public static final int SMALL_THUMB_HEIGHT = 36;
    public static final int SMALL_THUMB_WIDTH = 36;

    /**
     * Lazily created singleton shared by every static entry point; it keeps the Context passed on
     * the first call for all later work.
     */
    private static AttachDownloadHelper ph = null;
    private static boolean isUNDERPRIVILEDGED = false;
    private static int cache_max = 100;
    /**
     * Static request flag that survives the thread switch: runCleanup sets it, restart and
     * startDownload read it, and startDownload clears it on the worker thread.
     */
    private static boolean m_bRunCleanup = false;

    /**
     * Order comes from AttachEntry's own comparison, so an entry's priority must never be changed
     * while it sits in the queue. PriorityQueue does not re-sort in place, so every priority
     * change here removes the entry, changes it, and adds it back.
     */
    private PriorityQueue<AttachEntry> m_queueAttachs = new PriorityQueue<AttachEntry>();

    private static final String THUMBS_FOLDER = "thumbnails";
    private static final String SMALL_THUMBS_FOLDER = "smallthumbnails";
    private static final String ACTIVITY_FOLDER = "activities";

    private Context m_context;

    /**
     * Callback contract for showing an attachment while it loads: a start notice, a progress
     * percentage, and a ready notice.
     */
    public interface IShowAttach {
        void onAttachStart();

        void onProgress(int percent);

        void onAttachReady();
    }


    /**
     * Private so that instances come only from getPhotoDownloadHelper. It records the Context used
     * later for network checks, downloads, broadcasts and cleanup.
     */
    private AttachDownloadHelper(Context c) {

        if (MyLog.WARNING_LOCAL) {
            MyLog.lw(TAG, "INIT Download helper");
        }
        m_context = c;


        // Sets the static cache limit by platform level: 50 below API 11 with the flag raised,
        // otherwise 200. Being static, these values are rewritten whenever an instance is built.
        if (Build.VERSION.SDK_INT < 11) {
            isUNDERPRIVILEDGED = true;
            cache_max = 50;
        } else {
            cache_max = 200;
            isUNDERPRIVILEDGED = false;
        }
    }

    /**
     * Locks only the queue, not the helper, so it can be called from inside the helper's
     * synchronized methods or from the worker without extra ordering. It returns 0 if the queue
     * reference is null.
     */
    public int getCount() {
        int iSize = 0;

        if (m_queueAttachs != null) {
            synchronized (m_queueAttachs) {
                iSize = m_queueAttachs.size();
            }
        }
        return iSize;

    }

    /**
     * Recreates the queue only if the reference is null, so entries already queued are kept.
     * addJob calls it before every enqueue.
     */
    public void init() {
        if (m_queueAttachs == null) {
            m_queueAttachs = new PriorityQueue<AttachEntry>();
        }
    }


    /**
     * Creates the instance on first use and returns the same one afterwards. There is no locking,
     * so first use is expected from one thread.
     */
    public static AttachDownloadHelper getPhotoDownloadHelper(Context ctx) {
        if (ph == null) {

            ph = new AttachDownloadHelper(ctx);
        }
        return ph;
    }

    /**
     * Makes sure the singleton exists before calling the instance restart, because that method
     * only reads the static field.
     */
    public static void restart(Context ctx) {
        getPhotoDownloadHelper(ctx);
        ph.restart();
    }


    /**
     * restart the download thread with media cleanup enabled
     */
    public static void runCleanup(Context ctx) {

        // restart reads this flag only to decide whether to start a thread with an empty queue.
        // startDownload reads it again on the new thread and sets it back to false there.
        m_bRunCleanup = true;
        getPhotoDownloadHelper(ctx);
        ph.restart();
    }


    /**
     * Resolves an attachment id into a full entry from the database, then hands it to the instance
     * addJob with the requested download type. The database is opened and closed around the single
     * fetch.
     */
    public static void addJob(Context context, int iAttachId,
                              AttachEntry.DownloadType downloadType) {


        /**
         * fetch the attach entry from the db
         */
        BCMDB bcmDb = BCMDB.getInstance(context);
        bcmDb.open();
        AttachEntry ae = bcmDb.fetchAttach(iAttachId);
        bcmDb.close();

        AttachDownloadHelper ah = getPhotoDownloadHelper(context);
        ah.addJob(context, ae, downloadType);
    }


    /**
     * Turns one request into either an immediate placeholder result or a queued download, and
     * makes sure a worker thread is running for the queue.
     */
    public void addJob(Context context, AttachEntry d,
                       AttachEntry.DownloadType downloadType) {
        String firl = "";
        String sUrl = null;
        if (MyLog.DEBUG) {
            MyLog.le(TAG, "addJob");
        }

        init();

        // Only DOWNLOAD_FILE uses the full url. Any other type is stored on the entry as
        // DOWNLOAD_THUMB and uses thumburl, so the queued entry always names the URL that was
        // validated.
        if (downloadType == AttachEntry.DownloadType.DOWNLOAD_FILE) {
            sUrl = d.url;
            d.m_DownloadType = downloadType;
            firl = "FILE";
        } else {
            sUrl = d.thumburl;
            firl = "THUMB";
            d.m_DownloadType = AttachEntry.DownloadType.DOWNLOAD_THUMB;
        }

        // An invalid URL never reaches the queue. The attach state is updated with code 12 whether
        // or not the generic thumbnail was created, and the method then returns without starting a
        // thread.
        if (!NetworkUtils.isValidUrl(sUrl)) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "addJob:invalid: url[" + firl + "]:["
                        + MyUtils.STR(sUrl) + "]" + " aid=" + MyUtils.STR(d.aid)
                        + " attid" + d.attachid);
            }

            // generate generic thumb
            //
            boolean bCreated = MediaManager.createGenericThumb(context, d);
            if (bCreated) {
                //SUCCESS generating thumb
                //
                MyLog.e(TAG, "addJob:invalid url THUMB CREATED url[" + firl
                        + "]:" + MyUtils.STR(sUrl) + " aid=" + MyUtils.STR(d.aid)
                        + " attid" + d.attachid);
            } else {
                MyLog.e(TAG, "addJob:invalid url ERROR creating thumb url["
                        + firl + "]:" + MyUtils.STR(sUrl) + " aid="
                        + MyUtils.STR(d.aid) + " attid" + d.attachid);
            }

            // always update the attach state, regardless of thumb creation
            //
            MediaManager.updateAttachState(context, d.attachid, 12);
            // Returning here also skips the thread check below, so an invalid request never starts
            // a worker.
            return;

        } else {

            // The count is read before addToQ, so the logged number is the queue size before this
            // request.
            int iJobCnt = getCount();
            // A repeat request for an entry already queued counts as added, because addToQ then
            // changes the existing entry instead of adding a second copy.
            boolean bAdded = addToQ(d);

            if (!bAdded) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "addJob[" + iJobCnt + "]:dup req, skip aid="
                            + d.aid + " attId=" + d.attachid + " type="
                            + downloadType);
                }
            } else {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "addJob[" + iJobCnt + "]:added aid=" + d.aid
                            + " attId=" + d.attachid + " type=" + downloadType);
                }
            }

            // The field starts as a thread that was never started, so isAlive is false on the
            // first call. getFromQ also clears the field when the worker finds the queue empty.
            // Either case makes this branch start a fresh worker for the new entry.
            if (m_thDownload == null || !m_thDownload.isAlive()
                    || m_thDownload.getState() == Thread.State.TERMINATED) {
                if (MyLog.DEBUG) {
                    MyLog.d(TAG, "Thread started to download PICs");
                }
                m_thDownload = new Thread(m_rDownload);
                try {
                    m_thDownload.setPriority(Thread.MIN_PRIORITY);
                } catch (Exception e) {
                    if (MyLog.ERROR) {
                        MyLog.e(TAG, "FAILED setting thread priority: "
                                + e.toString());
                    }
                }
                m_thDownload.start();
            }
        }
    }

    /**
     * start download queue if it has entries
     */
    public void restart() {


        // Restarting with an empty queue is only worthwhile when cleanup was requested, because
        // the worker's only other job is draining the queue.
        int iJobCnt = getCount();
        if (MyLog.ERROR_LOCAL) {
            MyLog.le(TAG, "restart[" + iJobCnt + "]:runcleanup="
                    + m_bRunCleanup);
        }

        // Example: with no cleanup flag and 0 queued entries it returns at once. With the flag set
        // and 0 entries it still starts a thread, which runs cleanup and then exits at its own
        // empty-queue check.
        if (!m_bRunCleanup && iJobCnt < 1) {
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "restart:RETURN");
            }
            return;
        }

        // Same liveness test as in addJob; a worker that is still running will reach any entries
        // added since it started, so no second thread is created.
        if (m_thDownload == null
                || (m_thDownload != null && !m_thDownload.isAlive())
                || m_thDownload.getState() == Thread.State.TERMINATED) {
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "restart:START new THREAD");
            }
            m_thDownload = new Thread(m_rDownload);
            try {
                m_thDownload.setPriority(Thread.MIN_PRIORITY);
            } catch (Exception e) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "FAILED setting thread priority: "
                            + e.toString());
                }
            }
            m_thDownload.start();

        } else {
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "restart:THREAD alreading running");
            }
        }
    }

    /**
     * Callers hold both this object's monitor and the queue's lock here; updateEntry and
     * incrementPriority re-enter both locks from within this method.
     */
    private synchronized boolean addToQ(AttachEntry ae) {
        boolean bAdded = false;

        // contains uses AttachEntry.equals, so a separate instance that describes the same
        // attachment counts as already queued.
        synchronized (m_queueAttachs) {

            /**
             * If already queued, update the existing entry
             */
            if (m_queueAttachs.contains(ae)) {
                if (ae.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_FILE) {
                    // update download type and reposition in queue
                    updateEntry(ae);
                } else {
                    // increment priority of the existing entry
                    incrementPriority(ae);
                }
                // Both duplicate paths report true, because the existing entry is kept and changed
                // instead of being replaced.
                bAdded = true;
            } else {
                // PriorityQueue.add places the new entry by its current priority.
                bAdded = m_queueAttachs.add(ae);
            }
        }

        return bAdded;
    }

    /**
     * Static shortcut that also creates the singleton if needed, so it never returns a count from
     * a missing instance.
     */
    public static int getQueueSize(Context context) {
        AttachDownloadHelper ah = getPhotoDownloadHelper(context);
        return ah.getCount();
    }

    /**
     * Returns the head of the queue without removing it, so the entry stays visible to duplicate
     * checks and priority changes while it downloads.
     */
    private synchronized AttachEntry getFromQ() {
        AttachEntry pdw = null;

        if (m_queueAttachs == null) {
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "getFromQ:NULL queue");
            }
            return null;
        }

        // synchronize access :
        //
        synchronized (m_queueAttachs) {
            // peek returns null on an empty queue; that is the worker's signal to stop.
            pdw = m_queueAttachs.peek();
            if (pdw == null) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "getFromQ:no more entries");
                }
                // this thread ends now, so a later addJob must start a new one
                if (m_thDownload == Thread.currentThread()) {
                    m_thDownload = null;
                }
                return null;
            } else {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "getFromQ:attach:aid=" + pdw.aid + " attId="
                            + pdw.attachid);
                }
            }
        }
        return pdw;
    }

    /**
     * Removes the matching entry after a successful download. It returns false if the queue is
     * null or the entry is no longer present.
     */
    private synchronized boolean popFromQ(AttachEntry ae) {
        boolean bRemoved = false;

        if (m_queueAttachs == null) {
            return false;
        }

        synchronized (m_queueAttachs) {
            // Removal uses equals, so it also removes the entry if updateEntry or
            // incrementPriority swapped its position while it was downloading.
            bRemoved = m_queueAttachs.remove(ae);
        }

        return bRemoved;
    }

    /**
     * increment fail count and decrement priority for this entry
     */
    private synchronized int downloadFailed(AttachEntry ae) {
        // Returns the new fail count after re-queuing. It returns 0 when the entry is missing,
        // could not be removed, or has passed the limit and has been dropped.
        int iFailedCount = 0;

        if (m_queueAttachs == null) {
            return 0;
        }


        synchronized (m_queueAttachs) {

            /**
             * Get the original entry first
             */
            AttachEntry aeMatch = getEntry(ae);
            if (aeMatch == null) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "incFailCnt ERROR could't find attach:aid="
                            + ae.aid + " attId=" + ae.attachid);
                }
                return 0;
            }

            /**
             * remove from queue first
             */
            boolean bRemoved = m_queueAttachs.remove(ae);
            // A failed remove leaves the queue untouched and the fail count unchanged.
            if (!bRemoved) {
                return 0;
            }

            // increment fail count, so that it will be even lower priority
            //
            int iOldFailCount = aeMatch.getFailCount();
            int iOldPriority = aeMatch.getPriority();
            // An entry whose fail count already reads 6 or more is removed above and not added
            // back, so it leaves the queue for good. Example: with MAX_FAIL_COUNT 5, a failure
            // seen with count 5 raises it to 6 and re-queues, and the next failure drops it.
            if (iOldFailCount > MAX_FAIL_COUNT) {

                if (MyLog.ERROR) {
                    MyLog.e(TAG, "incFailCount[" + iOldFailCount
                            + "] MAX limit:aid=" + aeMatch.aid + " attId="
                            + aeMatch.attachid);
                }
                return 0;
            }

            // else keep incrementing until we hit the max limit
            //
            aeMatch.incrementFailCount();
            // Lowering the priority sends the entry behind others, so one bad URL does not block
            // the rest of the queue.
            aeMatch.decrementPriority();

            // The entry was just removed under the same lock, so this check only guards against a
            // second equal instance in the queue.
            if (!m_queueAttachs.contains(aeMatch)) {
                m_queueAttachs.add(aeMatch);
                iFailedCount = aeMatch.getFailCount();

                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "dwnldFailed:failCnt[" + iFailedCount
                            + "] priority[" + iOldPriority + "] aid="
                            + aeMatch.aid + " attId=" + aeMatch.attachid);
                }
            }

        }
        return iFailedCount;
    }

    /**
     * increment priority for this entry
     */
    private synchronized int incrementPriority(AttachEntry ae) {
        // Used by addToQ for repeat thumbnail requests: each repeat moves the queued entry up
        // once. It returns the new priority, or 0 when nothing was changed.
        int iPriority = 0;

        if (m_queueAttachs == null) {
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "incPriority ERROR queue is null");
            }
            return 0;
        }

        synchronized (m_queueAttachs) {

            /**
             * Get the original entry first
             */
            AttachEntry aeMatch = getEntry(ae);
            if (aeMatch == null) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "incPriority ERROR could't find attach:aid="
                            + ae.aid + " attId=" + ae.attachid);
                }
                return 0;
            }

            /**
             * remove from queue first
             */
            boolean bRemoved = m_queueAttachs.remove(ae);
            // The change is made to the queued instance found by getEntry, not to the caller's
            // argument, so the priority it has built up is kept.
            if (bRemoved) {
                int iOldPriority = aeMatch.getPriority();

                // increment priority
                //
                aeMatch.incrementPriority();

                // add to queue again
                //

                if (!m_queueAttachs.contains(aeMatch)) {
                    // Re-adding places the entry at its new priority position.
                    m_queueAttachs.add(aeMatch);
                    iPriority = aeMatch.getPriority();
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "incPriority[" + iPriority + "] aid="
                                + aeMatch.aid + " attId=" + aeMatch.attachid);
                    }
                } else {
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "incPriority[" + iOldPriority
                                + "] ODD we removed it, but it still exists:aid="
                                + aeMatch.aid + " attId=" + aeMatch.attachid);
                    }
                }
            } else {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "incPriority:ODD could not remove:aid="
                            + aeMatch.aid + " attId=" + aeMatch.attachid);
                }
            }
        }

        return iPriority;
    }

    /**
     * A HELPER function:
     * <p/>
     * update the download type of the queued entry and increment its priority
     */
    private synchronized int updateEntry(AttachEntry ae) {
        // Used when a repeat request asks for the full file. The queued entry is bumped one
        // priority step and takes on the new download type and iattach value, so a thumbnail job
        // already queued becomes a file job and is not queued twice.
        int iPriority = 0;

        if (m_queueAttachs == null) {
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "updDnldType:ERROR queue is null");
            }
            return 0;
        }

        // synchronize this ENTIRE function
        synchronized (m_queueAttachs) {

            /**
             * Get the original entry first
             */
            AttachEntry aeMatch = getEntry(ae);
            if (aeMatch == null) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG,
                            "updDnldType:ERROR could't find attach:aid="
                                    + ae.aid + " attId=" + ae.attachid);
                }
                return 0;
            }

            /**
             * remove from queue first
             */
            boolean bRemoved = m_queueAttachs.remove(ae);
            // Type and priority are changed only after a successful removal, because changing the
            // priority while the entry is still in the heap would leave it in the wrong position.
            if (bRemoved) {
                int iOldPriority = aeMatch.getPriority();

                // increment priority
                //
                aeMatch.incrementPriority();

                // update download type
                //
                aeMatch.m_DownloadType = ae.m_DownloadType;
                // Copied together with the type, so the queued entry carries the values of the
                // latest file request.
                aeMatch.iattach = ae.iattach;

                // add to queue again
                //

                if (!m_queueAttachs.contains(aeMatch)) {
                    m_queueAttachs.add(aeMatch);
                    iPriority = aeMatch.getPriority();
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "updDnldType[" + iPriority + "] aid="
                                + aeMatch.aid + " attId=" + aeMatch.attachid);
                    }
                } else {
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "updDnldType[" + iOldPriority
                                + "] ODD we removed it, but it still exists:aid="
                                + aeMatch.aid + " attId=" + aeMatch.attachid);
                    }
                }
            } else {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "updDnldType:ODD could not remove:aid="
                            + aeMatch.aid + " attId=" + aeMatch.attachid);
                }
            }
        }

        return iPriority;

    }

    /**
     * Return an entry (if exists) but not synchronized
     * <p/>
     * NOTE: every call to this function and influencing functions must be
     * synchronized
     */
    private AttachEntry getEntry(AttachEntry aeFind) {
        // Linear scan that returns the instance actually stored in the queue, because priority and
        // fail counts live on that object and not on an equal copy passed by a caller.
        AttachEntry aeMatch = null;

        // PriorityQueue's iterator has no fixed order, so this finds the first element that tests
        // equal, not the highest-priority one.
        Iterator<AttachEntry> itr = m_queueAttachs.iterator();
        while (itr.hasNext()) {
            aeMatch = itr.next();
            if (aeMatch.equals(aeFind)) {
                return aeMatch;
            }
        }


        return null;
    }

    /**
     * decrement priority for this entry
     */
    private synchronized int decrementPriority(AttachEntry ae) {
        // Mirror of incrementPriority that lowers the priority by one step. It returns 0 for a
        // null queue, a null argument, or an entry that cannot be found.
        int iPriority = 0;

        if (m_queueAttachs == null) {
            return 0;
        }

        if (ae == null) {
            return 0;
        }

        synchronized (m_queueAttachs) {

            /**
             * Get the original entry first
             */
            AttachEntry aeMatch = getEntry(ae);
            if (aeMatch == null) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "decPriority ERROR could't find attach:aid="
                            + ae.aid + " attId=" + ae.attachid);
                }
                return 0;
            }

            /**
             * remove from queue first
             */
            boolean bRemoved = m_queueAttachs.remove(ae);
            if (bRemoved) {

                // decrement priority
                //
                aeMatch.decrementPriority();

                // add to queue again ONLY if doesnt already exist
                //
                if (!m_queueAttachs.contains(aeMatch)) {
                    m_queueAttachs.add(aeMatch);
                    // This reads the argument's priority only for the log line; the value returned
                    // is read from the queued instance just below.
                    iPriority = ae.getPriority();
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "decPriority[" + iPriority + "] aid="
                                + aeMatch.aid + " attId=" + aeMatch.attachid);
                    }

                    // this will give us new priority
                    iPriority = aeMatch.getPriority();
                }
            }
        }

        return iPriority;

    }

    /**
     * Starts as a thread that was never started, so liveness checks fail and the first addJob or
     * restart replaces it with a real worker.
     */
    Thread m_thDownload = new Thread();
    /**
     * Shared by every worker thread that is created; each one runs a full startDownload pass.
     */
    Runnable m_rDownload = new Runnable() {

        @Override
        public void run() {
            startDownload();
        }
    };

    /**
     * Worker body. It runs cleanup if requested, stops if the queue is empty, and otherwise
     * processes the head entry until the queue drains or the device goes offline.
     */
    private void startDownload() {
        int iJobCnt = getCount();
        int iLargestJobCnt = iJobCnt;

        if (MyLog.ERROR_LOCAL) {
            MyLog.le(TAG, "startDownload[" + iJobCnt + "]:runcleanup="
                    + m_bRunCleanup);
        }

        // The flag is cleared before cleanup runs, so a runCleanup call made during cleanup sets
        // it again for a later pass.
        if (m_bRunCleanup) {
            m_bRunCleanup = false;
            MediaManager.runCleanup(m_context);
        }

        // A cleanup-only restart ends here without broadcasting that a sync started.
        if (iJobCnt < 1) {
            return;
        }

        // lower thread priority
        //
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

        // tell broadcaster that we've started
        //
        try {
            // Broadcast failures are caught and logged so that they never stop the downloads that
            // follow.
            BcmSyncUtils.Broadcast(m_context, true,
                    SyncConstants.SyncElement.ATTACH.name());
        } catch (Exception e) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "Error broadcasting : true: " + e.toString());
            }

        }
        // Short pause before the first download; an interrupt is logged and the loop still runs.
        try {
            // sleep a little bit before starting
            //
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            if (MyLog.ERROR) {
                MyLog.e(TAG,
                        "Thread pre-sleep interrupted... " + e1.getMessage());
            }
        }

        int iDownloadCnt = 0;
        ElapsedTime elapsedTime = new ElapsedTime();

        // Each pass picks up whatever is at the head now, so entries added or moved up by addJob
        // during the run are handled in order in the same run.
        do {

            // peek from work
            //
            AttachEntry pdw = getFromQ();
            // getFromQ has already cleared the thread field at this point, so a later addJob
            // starts a new worker.
            if (pdw == null) {
                // nothing to do
                //
                break;
            }

            // check if we have connection
            //
            boolean bIsOnline = NetworkUtils.isOnline(m_context);
            // Going offline ends the run with the remaining entries still queued. A later addJob
            // or restart will start a new worker for them.
            if (bIsOnline) {

                iJobCnt = getCount();

                // Tracks the peak queue size for the closing log. Example: 3 entries at start,
                // then two addJob calls during a download, gives a count of 5 and a peak of 5.
                if (iJobCnt > iLargestJobCnt) {
                    iLargestJobCnt = iJobCnt;
                }


                // Called before each download so the 10-second check below measures from this
                // point.
                elapsedTime.touch();


                // do the download
                boolean bDownloaded = MediaManager.download(m_context, pdw);

                // Only a successful download removes the entry; a failure leaves it for
                // downloadFailed to re-queue or drop.
                if (bDownloaded) {

                    // remove from queue
                    popFromQ(pdw);
                    // Counts successes only; the final broadcast and cleanup depend on this count.
                    iDownloadCnt++;

                    // broadcast progress once more than 10 seconds have passed
                    if (elapsedTime.getDeltaSeconds() > 10) {
                        // send broadcast
                        try {
                            BcmSyncUtils.Broadcast(m_context, false,
                                    SyncConstants.SyncElement.ATTACH.name());
                        } catch (Exception e) {
                            if (MyLog.ERROR) {
                                MyLog.e(TAG, "Error broadcasting : false: "
                                        + e.toString());
                            }

                        }

                    }

                } else {

                    // A failed entry goes back with a lower priority. If it is the only entry, the
                    // next pass tries it again at once, until the fail limit removes it.
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "Download Failed to download act:"
                                + pdw.aid + " attachid:" + pdw.attachid
                                + " url:" + MyUtils.STR(pdw.url));
                    }

                    // increment failed count, so we decrement its
                    // priority
                    // this way it will only be processed last
                    //
                    downloadFailed(pdw);

                }

                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG,
                            "downloadMedia[" + iJobCnt + "]: id[" + pdw.aid
                                    + ":" + pdw.attachid + "]" + " type="
                                    + pdw.type + " priority="
                                    + pdw.m_iDownloadPriority + " type="
                                    + pdw.m_DownloadType + " elapsed["
                                    + elapsedTime.getDeltaElapsedTime() + "]");
                }

            } else {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG,
                            "#####startDownload:no network connection ... BREAK");
                }
                // Stops the loop and falls through to the final broadcast and cleanup, which run
                // only if at least one download succeeded.
                break;
            }
        } while (true);

        if (MyLog.ERROR_LOCAL) {
            MyLog.le(TAG, "startDownload:FINISHED downloaded:" + iDownloadCnt
                    + " largest job count=" + iLargestJobCnt + " elapsedTime="
                    + elapsedTime.getElapsedTime());
        }

        // A run with no successful downloads ends without a closing broadcast and without cleanup.
        if (iDownloadCnt > 0) {
            // send broadcast
            try {
                // The false flag marks progress or completion, matching the true flag sent when
                // the run started.
                BcmSyncUtils.Broadcast(m_context, false,
                        SyncConstants.SyncElement.ATTACH.name());
            } catch (Exception e) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "Error broadcasting : false: " + e.toString());
                }

            }

            // always run at end of photo download
            //
            MediaManager.runCleanup(m_context);

        }
    }
}
