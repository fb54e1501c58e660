package com.norrolor.android.bca.util;

import android.content.Context;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.webkit.MimeTypeMap;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.ui.component.MediaGetter;
import com.norrolor.android.bca.ui.screen.util.AttachDownloadHelper;
import com.norrolor.net.NetworkUtils;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.ElapsedTime;
import com.norrolor.utils.FileUtils;
import com.norrolor.utils.ImageUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class MediaManager {

    /**
     * Gates thumb download queuing in createThumb and getThumb; with it true, a missing thumb with
     * a valid thumburl is queued for download.
     */
    public static final boolean DOWNLOAD_THUMBNAILS = true;
    /**
     * Folder inside the app's private files dir that holds one subfolder per activity id and,
     * inside each, one per attach id.
     */
    public static final String ATTACHMENTS_FOLDER = "attachments";
    private static final String TAG = "MediaMgr";
    /**
     * The 64x64 bounds are used only when the static block sees an SDK level below 11; otherwise
     * the 96x96 values below stay in force.
     */
    private static final int SMALL_THUMB_WIDTH = 64;
    private static final int SMALL_THUMB_HEIGHT = 64;
    private static final int LARGE_THUMB_WIDTH = 96;
    private static final int LARGE_THUMB_HEIGHT = 96;
    public static final int THUMB_IMAGE_QUALITY = 90;
    /**
     * Preference key recording that oneTimeCleanup has been considered; once it is set, the
     * cleanup is not tried again.
     */
    public static final String ONE_TIME_CLEANUP_DONE = "cleanup_v125_done";
    /**
     * oneTimeCleanup deletes files only when the app's version code equals this value.
     */
    public static final int CLEANUP_VERSION = 124;
    /**
     * Sample sizes carried by MediaQuality: passed to ImageUtils.scaleImage on import and used as
     * a divisor in getImageSize.
     */
    public static final int HIGH_SAMPLE_SIZE = 1;
    public static final int MEDIUM_SAMPLE_SIZE = 2;
    public static final int LOW_SAMPLE_SIZE = 4;
    /**
     * Capacity of the thumb LruCache; the support LruCache counts one per entry unless sizeOf is
     * overridden, so this is a number of bitmaps, lowered to 50 on old devices.
     */
    public static int m_iCacheSize = 200;
    /**
     * Target bounds for decoded thumbs, read by both thumb builders; they are static and mutable,
     * so they must be set before any thumb is made.
     */
    public static int m_iThumbWidth = LARGE_THUMB_WIDTH;
    public static int m_iThumbHeight = LARGE_THUMB_HEIGHT;
    public static final Bitmap.CompressFormat THUMB_IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;
    public static final String MEDIA_TYPE_VIDEO = "video";
    public static final String MEDIA_TYPE_AUDIO = "audio";
    public static final String MEDIA_TYPE_IMAGE = "image";
    /**
     * Kind passed to ThumbnailUtils.createVideoThumbnail for video attachments.
     */
    public static int m_iVideoThumbKind =
            android.provider.MediaStore.Images.Thumbnails.MINI_KIND;
    /**
     * Keyed by attach id and filled only by getThumb after a thumb file decodes; a thumb rewritten
     * on disk for an id that is still cached keeps showing the cached bitmap.
     */
    private static LruCache<Integer, Bitmap> m_bitmapCache;
    /**
     * Lazily decoded by getGenericThumb and shared by every caller, so callers must not recycle
     * it.
     */
    public static Bitmap bmGenericThumb = null;

    static {
        // older devices get a smaller cache, smaller thumbs and micro video thumbs
        if (Build.VERSION.SDK_INT < 11) {
            // The sizes are settled before the cache is built below, so the reduced capacity takes
            // effect.
            m_iCacheSize = 50;
            m_iThumbWidth = SMALL_THUMB_WIDTH;
            m_iThumbHeight = SMALL_THUMB_HEIGHT;
            m_iVideoThumbKind = android.provider.MediaStore.Images.Thumbnails.MICRO_KIND;
        }
        // Built last in the block so it takes m_iCacheSize after the SDK check.
        m_bitmapCache = new LruCache<Integer, Bitmap>(m_iCacheSize);
    }

    /**
     * toString gives the file name inside an attachment directory: getFile appends it to the path,
     * and MediaUsageReport.processFile compares names against it to sort files into full, thumb or
     * unknown.
     */
    public enum FileSizeType {

        FULL("full", 0),
        THUMB("thumb", 1);
        private String m_sValue;
        private int m_iValue;

        FileSizeType(String sVal, int i) {
            m_sValue = sVal;
            m_iValue = i;
        }

        @Override
        public String toString() {
            return m_sValue;
        }

        /**
         * Name used by getTmpFile, e.g. FULL gives "full_tmp"; such files count as unknown in
         * MediaUsageReport.
         */
        public String getTempFileName() {
            return m_sValue + "_tmp";
        }
    }

    /**
     * Each level bundles the sample size and JPEG quality importFile uses to store a picked image,
     * an expected compression ratio for size estimates, and the int stored for the level (HIGH 0,
     * MEDIUM 1, LOW 2). HIGH is copied byte for byte; the others are rescaled.
     */
    public enum MediaQuality {

        HIGH(HIGH_SAMPLE_SIZE, 100, 1, 0),
        MEDIUM(MEDIUM_SAMPLE_SIZE, 90, 3, 1),
        LOW(LOW_SAMPLE_SIZE, 90, 3, 2);
        long JpegCompressionRatio = 3;
        private int m_iSampleSize;
        private int m_iImageQuality;
        private int m_iJpegCompressionRatio;
        private int m_iValue;

        MediaQuality(int ss, int ql, int jpgratio, int val) {
            m_iSampleSize = ss;
            m_iImageQuality = ql;
            m_iJpegCompressionRatio = jpgratio;
            m_iValue = val;
        }

        /**
         * Turns a stored int back into a level; anything other than 1 or 2, e.g. 7 or -1, comes
         * back as HIGH, the same as 0.
         */
        private static MediaQuality get(int i) {
            switch (i) {
                case 0:
                    return HIGH;
                case 1:
                    return MEDIUM;
                case 2:
                    return LOW;
                default:
                    return HIGH;
            }
        }

        public int getSampleSize() {
            return m_iSampleSize;
        }

        public int getImageQuality() {
            return m_iImageQuality;
        }

        /**
         * Estimates the stored size by dividing by the sample size and then by the ratio,
         * truncating each time: LOW on 1,200,000 gives 1,200,000/4/3 = 100,000, MEDIUM gives
         * 200,000, and HIGH returns the input unchanged.
         */
        public long getImageSize(long l) {
            return l / m_iSampleSize / m_iJpegCompressionRatio;
        }

        public int toInt() {
            return m_iValue;
        }
    }

    /**
     * Looks only at the first type in the collection, because the loop breaks after one pass, and
     * accepts it unless its subtype is octet-stream, compared without case; a null subtype counts
     * as acceptable and an empty collection is rejected.
     */
    private static boolean isAcceptable(Collection<MimeType> mtype) {
        boolean bAcceptable = false;
        // check to make sure we can get a sensible type from this
        for (Iterator<MimeType> it = mtype.iterator(); it.hasNext();) {
            MimeType mt = it.next();
            String retval = mt.getSubType();
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "isAcceptable:validating mimetype:" + MyUtils.STR(retval));
            }
            if (retval == null || !retval.equalsIgnoreCase("octet-stream")) {
                bAcceptable = true;
            }
            break;
        }
        return bAcceptable;
    }

    /**
     * Returns the top-level media type of the first MIME type MimeUtil finds, trying the file name
     * first and the file contents only when the name gives nothing or only octet-stream. With
     * fFile null, an unacceptable name-based result is still used; an exception or an empty result
     * gives null.
     */
    public static String getMediaType(String sFileName, File fFile) {
        try {
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "getMediaType: filename=" + MyUtils.STR(sFileName));
            }
            Collection<MimeType> mtype = MimeUtil.getMimeTypes(sFileName);
            if (mtype == null || mtype.isEmpty() || !isAcceptable(mtype)) {
                if (mtype != null && MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "Failed to get the mime ");
                }
                // Content sniffing replaces the name-based result entirely, even when it comes
                // back empty.
                if (fFile != null) {
                    mtype = MimeUtil.getMimeTypes(fFile);
                }
            }
            if (mtype != null && !mtype.isEmpty()) {
                for (Iterator<MimeType> it = mtype.iterator(); it.hasNext();) {
                    MimeType mt = it.next();
                    // Returns on the first element, so later types in the collection are not read.
                    return mt.getMediaType();
                }
            }
        } catch (Exception e) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "Failed to get the mime: " + e.toString());
            }
        }
        return null;
    }

    /**
     * Brings a locally picked file into the full slot for its attachment, either copied unchanged
     * (HIGH) or rescaled to JPEG (MEDIUM, LOW), then records the new path in the database, builds
     * the thumb and trims the folder. It returns true when the full file already exists, without
     * touching the database or the thumb, and false when the copy or scale fails or anything
     * throws.
     */
    public static boolean importFile(
            Context ctx,
            AttachEntry attachEntry) {
        boolean bResult = true;
        int iRotate = attachEntry.rotation;
        String type = attachEntry.type;
        String sFilePath = attachEntry.url;
        String sActivityId = attachEntry.aid;
        int iAttachId = attachEntry.attachid;
        try {
            File fLocalFile = new File(sFilePath);
            File fAppFile = getFile(ctx, sActivityId, iAttachId, FileSizeType.FULL);
            // An existing full file means the attachment was imported before; failed imports
            // delete their output below so they do not trip this check.
            if (fAppFile.exists()) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.e(TAG, "copyToAppDir aid:" + sActivityId + " attachid:" + iAttachId + " file: " + fAppFile);
                }
                return true;
            }
            MediaQuality mediaQuality = attachEntry.getMediaQuality();
            if (mediaQuality == MediaQuality.HIGH) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "importFile importing HIGH QUALITY aid:" + sActivityId + " attachid:" + iAttachId + " file: " + fAppFile);
                }
                // copy it as is...
                bResult = FileUtils.copyFile(fLocalFile, fAppFile);
                if (bResult == false) {
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "importFile copy failed aid:" + sActivityId + " attachid:" + iAttachId + " file: " + fAppFile);
                    }
                    // Removing a partial copy keeps the exists check above from treating a broken
                    // file as a finished import on the next try.
                    fAppFile.delete();
                }
            } else {
                // medium and low quality are scaled down and stored as jpeg
                int iSampleSize = mediaQuality.getSampleSize();
                // The sample size and quality come from the level, e.g. MEDIUM scales by 2 and
                // saves at quality 90, and LOW scales by 4 at quality 90.
                int iImageQuality = mediaQuality.getImageQuality();
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "importFile sampleSize = " + iSampleSize + " aid:" + sActivityId +
                            " attachid:" + iAttachId + " file: " + fAppFile);
                }
                // Passed to scaleImage as true, asking it to keep the EXIF attributes on the
                // rescaled copy.
                final boolean bPreserveExifAttributes = true;
                bResult = ImageUtils.scaleImage(
                        sFilePath,
                        fAppFile.getAbsolutePath(),
                        iSampleSize,
                        Bitmap.CompressFormat.JPEG,
                        iImageQuality,
                        bPreserveExifAttributes);

                if (bResult == false) {
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "importFile scale failed aid:" + sActivityId + " attachid:" + iAttachId + " file: " + fAppFile);
                    }
                    // Same cleanup as in the copy branch, so a failed scale leaves no full file
                    // behind.
                    fAppFile.delete();
                }
            }
            // Only on success is the database url repointed at the app copy, a thumb built from
            // that copy and the folder trimmed; the thumb step reads the full file, so it has to
            // follow the copy or scale.
            if (bResult == true) {
                // update database with new location on disk.
                BCMDB bcmDb = BCMDB.getInstance(ctx);
                // After updateAttachmentUrl, the entry's url in the database is the app copy's
                // absolute path, not the source path.
                bcmDb.open();
                bcmDb.updateAttachmentUrl(attachEntry.attachid, fAppFile.getAbsolutePath());

                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "copyToAppDir localfile:" + fLocalFile + " appFile:" + fAppFile);
                }
                // create normal thumb
                boolean bCreated = createLocalThumb(ctx, attachEntry, iRotate);
                // A thumb failure is only logged; the import still reports success, because the
                // full file and the database row are already in place.
                if (!bCreated) {
                    if (!bCreated) {
                        if (MyLog.ERROR_LOCAL) {
                            MyLog.le(TAG, "copyToAppDir:failed type=" + attachEntry.type);
                        }
                    }
                }
                // Cleanup runs after every successful import, because the folder has just grown.
                AttachDownloadHelper.runCleanup(ctx);
            } else {
                if (MyLog.ERROR) {
                    // Fallback text for the log when the path cannot be read.
                    String sAppFile = "null";
                    if (fAppFile != null) {
                        try {
                            sAppFile = fAppFile.getAbsolutePath();
                        } catch (Exception ex) {
                        }
                    }
                    MyLog.e(TAG, "importFile failed" + " localfile:" + MyUtils.STR(sFilePath) + " appFile:" + MyUtils.STR(sAppFile));
                }
            }
            return bResult;
        } catch (Exception e) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "copyToAppDir:Error: " + e.toString());
            }
        }
        // Reached only when an exception escapes the block above.
        return false;
    }

    /**
     * Returns <files dir>/attachments as a string, or null when the context is null; the folder
     * itself is not created here.
     */
    public static String getAttachmentFolderPath(Context context) {
        String sPath = null;
        if (context != null) {
            File fFilesDir = context.getFilesDir();
            sPath = fFilesDir.getAbsolutePath() + File.separator + ATTACHMENTS_FOLDER;
        }
        return sPath;
    }

    /**
     * Deletes the whole <aid>/<attachId> directory, with its full, thumb and temp files, and
     * returns what FileUtils.deleteDir reports. Empty activity ids and attach ids below 1 are
     * refused up front, which also keeps negative-id directories out of reach.
     */
    public static boolean deleteAttachment(Context ctx, String sActivityId, int iAttachmentId) {
        boolean bResult = false;
        if (MyUtils.isEmpty(sActivityId) || iAttachmentId < 1) {
            if (MyLog.WARNING) {
                MyLog.w(TAG, "deleteAttachment invalid input aid=" + MyUtils.STR(sActivityId) + " attid=" + iAttachmentId);
            }
            return false;
        }
        try {
            String sAttFldPath = getAttachmentFolderPath(ctx);
            String sDirPath = sAttFldPath + File.separator + sActivityId + File.separator + iAttachmentId;
            File fAttachDir = new File(sDirPath);
            if (MyLog.ERROR) {
                MyLog.le(TAG, "deleteAttachment Removing file=" + fAttachDir.getAbsolutePath());
            }
            bResult = FileUtils.deleteDir(fAttachDir);
        } catch (Exception ex) {
            if (MyLog.ERROR) {
                MyLog.le(TAG, "deleteAttachment failed to find attach dir, aid=" + MyUtils.STR(sActivityId) + " attid=" + iAttachmentId);
            }
        }
        return bResult;
    }

    // Get activity directory
    public static File getActivityDir(Context ctx, String sActivityId) {
        // Returns the activity directory, creating it as a side effect, or null for an empty id or
        // an exception; renameActivity relies on this for both the old and the new directory.
        File fResult = null;
        try {
            if (!MyUtils.isEmpty(sActivityId)) {
                String sAttFldPath = getAttachmentFolderPath(ctx);
                String sDirPath = sAttFldPath + File.separator + sActivityId;
                fResult = new File(sDirPath);
                // Make sure the directory is there.
                fResult.mkdirs();
            }
        } catch (Exception ex) {
            fResult = null;
        }
        if (fResult == null && MyLog.ERROR) {
            MyLog.e(TAG, "getActDir failed:actId:" + MyUtils.STR(sActivityId));
        }
        return fResult;
    }

    // Get file based on type
    public static File getFile(Context ctx, String sActivityId, int iAttachmentId, FileSizeType fileSizeType) {
        // Builds <attachments>/<aid>/<attachId>/<full|thumb>, e.g. aid "A7", id 3 and THUMB give
        // .../attachments/A7/3/thumb, creating the directories on the way. The returned File may
        // name a file that does not exist yet, which is only logged; that is how download and
        // createGenericThumb get a target to write, so callers test exists() before reading. Null
        // comes back only for a null aid, an id below 1, a null type or an exception.
        File fResult = null;
        if (sActivityId == null || iAttachmentId < 1 || fileSizeType == null) {
            if (fileSizeType == null) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "getFile failed:actId:" + MyUtils.STR(sActivityId) + " atchId:" + iAttachmentId + " ftype=null");
                }
            } else {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "getFile failed:actId:" + MyUtils.STR(sActivityId) + " atchId:" + iAttachmentId + " ftype=" + fileSizeType);
                }
            }
            return null;
        }
        String sFilePath = null;
        try {
            String sAttFldPath = getAttachmentFolderPath(ctx);
            String sDirPath = sAttFldPath + File.separator + sActivityId + File.separator + iAttachmentId;
            sFilePath = sDirPath + "/" + fileSizeType;
            File fDir = new File(sDirPath);
            //Make sure the directory is there.
            fDir.mkdirs();
            // Callers receive this File whether or not it exists; the check below only logs.
            fResult = new File(sFilePath);
            if (fResult == null || !fResult.exists() || !fResult.isFile()) {
                if (MyLog.INFO) {
                    MyLog.i(TAG, "getFile failed:actId:" + sActivityId + " atchId:" + iAttachmentId + " ftype=" + fileSizeType + " path=" + MyUtils.STR(sFilePath));
                }
            }
        } catch (Exception ex) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "getFile failed:actId:" + sActivityId + " atchId:" + iAttachmentId + " ftype=" + fileSizeType + ":" + ex);
            }
            fResult = null;
        }
        return fResult;
    }

    /**
     * Same layout as getFile but with the "_tmp" name, e.g. id 3 and FULL give .../3/full_tmp. A
     * null fileSizeType throws inside the try and comes back as null, and the file's existence is
     * not checked.
     */
    public static File getTmpFile(Context ctx, String sActivityId, int iAttachmentId, FileSizeType fileSizeType) {
        File fResult = null;
        String sFilePath = null;
        if (sActivityId == null || iAttachmentId < 1) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "getTmpFilePath failed:actId:" + MyUtils.STR(sActivityId) + " atchId:" + iAttachmentId);
            }
            return null;
        }
        try {
            String sAttFldPath = getAttachmentFolderPath(ctx);
            String sDirPath = sAttFldPath + File.separator + sActivityId + File.separator + iAttachmentId;
            sFilePath = sDirPath + "/" + fileSizeType.getTempFileName();
            File fDir = new File(sDirPath);
            //Make sure the directory is there.
            fDir.mkdirs();
            fResult = new File(sFilePath);
        } catch (Exception ex) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "getTmpFilePath failed:actId:" + sActivityId + " atchId:" + iAttachmentId + ":" + ex);
            }
            fResult = null;
        }
        return fResult;
    }

    /**
     * Moves an activity's directory to a new id through FileUtils.renameDir. Invalid ids are only
     * logged and the call goes on; getActivityDir gives null for an empty id and creates the new
     * directory before the rename is attempted.
     */
    public static boolean renameActivity(Context context, String sOldActivityId, String sNewActivityId) {
        boolean bResult = false;
        if (MyUtils.isEmpty(sOldActivityId) || MyUtils.isEmpty(sNewActivityId)) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "renameActivity invalid input:"
                        + "oldActId:" + MyUtils.STR(sOldActivityId)
                        + " newActId:" + MyUtils.STR(sNewActivityId));
            }
        }
        try {
            File fOldDir = getActivityDir(context, sOldActivityId);
            File fNewDir = getActivityDir(context, sNewActivityId);
            bResult = FileUtils.renameDir(fOldDir, fNewDir);
        } catch (Exception ex) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "renameActivity failed" + " oldActId:" + MyUtils.STR(sOldActivityId) + " newActId:" + MyUtils.STR(sNewActivityId) + " ex:" + ex);
            }
            bResult = false;
        }
        return bResult;
    }

    /**
     * Instance method; it returns the getFile path even when no file is there, or null when
     * getFile refuses its input.
     */
    public String getFilePath(Context ctx, String sActivityId, int iAttachmentId, FileSizeType fileSizeType) {
        File fFile = getFile(ctx, sActivityId, iAttachmentId, fileSizeType);
        return fFile == null ? null : fFile.getAbsolutePath();
    }

    // Get generic thumb
    public static Bitmap getGenericThumb(Context context, String sFileMediaType) {
        // The media type argument is not consulted: every type shares one bitmap decoded from
        // R.drawable.attachment on first use and kept in bmGenericThumb.
        if (bmGenericThumb == null) {
            bmGenericThumb = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.attachment);
        }
        return bmGenericThumb;
    }

    // Writes the generic attachment image as the thumb file
    public static boolean createGenericThumb(Context context, File fThumb, String sFileMediaType) {
        // Writes the shared generic bitmap as a JPEG at quality 90 into fThumb, creating the file
        // first, and returns false when anything throws, including for a null fThumb. The shared
        // bitmap is not recycled, since later calls reuse it.
        boolean bResult = false;
        try {
            fThumb.createNewFile();
            Bitmap bmThumb = getGenericThumb(context, sFileMediaType);
            FileOutputStream fos = new FileOutputStream(fThumb);
            bmThumb.compress(THUMB_IMAGE_FORMAT, 90, fos);
            fos.flush();
            fos.close();
            bResult = true;
        } catch (Exception ex) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "createGenericThumb:" + MyUtils.STR(sFileMediaType) + ":failed:" + ex.toString());
            }
            bResult = false;
        }
        return bResult;
    }

    /**
     * Targets the thumb slot through getFile, so the directories are created if needed.
     */
    public static boolean createGenericThumb(Context context, AttachEntry attachEntry) {
        File fThumb = getFile(context, attachEntry.aid, attachEntry.attachid, FileSizeType.THUMB);
        return createGenericThumb(context, fThumb, attachEntry.type);
    }

    /**
     * Builds the thumb slot from the full file. Images are decoded to the thumb bounds, rotated by
     * iRotate and saved as JPEG, and videos go through ThumbnailUtils. Every other type, a failed
     * decode and any exception get the generic image instead. Returns false when the full file is
     * missing or when the generic fallback itself fails.
     */
    private static boolean createLocalThumb(Context context, AttachEntry attachEntry, int iRotate) {
        boolean bResult = false;
        if (attachEntry == null) {
            if (MyLog.ERROR) {
                MyLog.le(TAG, "createThumb:invalid attachEntry");
            }
            return false;
        }
        String sFileMediaType = attachEntry.type;
        String sActivityId = attachEntry.aid;
        int iAttachId = attachEntry.attachid;
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "createThumb:fileMediaType=" + MyUtils.STR(sFileMediaType)
                    + " actId=" + sActivityId + " attachId=" + iAttachId + " rotate=" + iRotate);
        }
        File fThumb = null;
        try {
            File fFile = getFile(context, sActivityId, iAttachId, FileSizeType.FULL);

            // The full file must be present; importFile writes it before calling here.
            if (fFile == null || !fFile.exists() || !fFile.isFile()) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "createThumb:missing File" + " actId=" + sActivityId + " attachId=" + iAttachId);
                }
                return false;
            }
            if (MyLog.DEBUG) {
                MyLog.d(TAG, "createThumb:from:" + fFile.getAbsolutePath());
            }
            fThumb = getFile(context, sActivityId, iAttachId, FileSizeType.THUMB);
            // An existing non-empty thumb is only logged; it is overwritten below.
            if (fThumb.exists() && fThumb.length() != 0) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "createThumb:Resizing thumbnail[" + fThumb.length() + "] from a thumbnail=" + fThumb.getAbsolutePath());
                }
            }

            if (MyLog.DEBUG) {
                MyLog.d(TAG, "createThumb:to:" + fThumb.getAbsolutePath());
            }
            // A null type throws here and ends in the catch below, which writes the generic thumb.
            if (sFileMediaType.equalsIgnoreCase(MediaManager.MEDIA_TYPE_IMAGE)) {
                Bitmap bmThumb = null;
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "createThumb:IMAGE decoding file length=" + fFile.length() + " path=" + fFile.getAbsolutePath());
                }
                if (MyLog.DEBUG) {
                    MyLog.d(TAG, "createThumb:creating thumbnail width=" + m_iThumbWidth + " height=" + m_iThumbHeight);
                }

                // With the flag false, the ImageUtils sampled decode in the else branch is the one
                // taken.
                boolean bUseThumbnailUtils = false;
                if (bUseThumbnailUtils) {
                    // a corrupt image may throw, in which case the image is skipped
                    try {
                        if (MyLog.ERROR_LOCAL) {
                            MyLog.le(TAG, "createThumb:calling decodeFile");
                        }
                        Bitmap bmFile = BitmapFactory.decodeFile(fFile.getAbsolutePath());
                        if (MyLog.ERROR_LOCAL) {
                            if (bmFile == null) {
                                MyLog.le(TAG, "createThumb:returned NULL");
                            } else {
                                MyLog.le(TAG, "createThumb:returned NOT NULL");
                            }
                        }
                        if (bmFile == null) {
                            if (MyLog.DEBUG) {
                                MyLog.d(TAG, "createThumb:error creating thumb");
                            }
                            bResult = false;
                        } else {
                            bmThumb = ThumbnailUtils.extractThumbnail(bmFile, m_iThumbWidth, m_iThumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            bmFile.recycle();
                        }
                    } catch (Exception ex) {
                        bmThumb = null;
                        if (MyLog.ERROR_LOCAL) {
                            MyLog.le(TAG, "createThumb:failed to create thumbnailutil e=" + ex.toString());
                        }
                    }
                } else {
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "createThumb:calling decodeSample fsize=" + fFile.length());
                    }
                    try {
                        // Asks ImageUtils for a bitmap sized for the m_iThumbWidth by
                        // m_iThumbHeight bounds; any exception leaves bmThumb null, which selects
                        // the generic fallback.
                        bmThumb = ImageUtils.decodeSampledBitmapFromFilePath(fFile.getAbsolutePath(), m_iThumbWidth, m_iThumbHeight);
                    } catch (Exception ex) {
                        bmThumb = null;
                        if (MyLog.ERROR_LOCAL) {
                            MyLog.le(TAG, "createThumb:decodeSample failed to create thumbnailutil e=" + ex.toString());
                        }
                    }
                }
                // A null bitmap still gives the attachment a thumb file: the generic one.
                if (bmThumb == null) {
                    if (MyLog.ERROR) {
                        MyLog.e(TAG, "createThumb:Image:failed file=" + fFile.getAbsolutePath() + " size=" + fFile.length());
                    }
                    // create a generic error thumb
                    bResult = createGenericThumb(context, fThumb, sFileMediaType);
                } else {
                    if (MyLog.DEBUG) {
                        MyLog.d(TAG, "createThumb:created thumb width=" + bmThumb.getWidth() + " height=" + bmThumb.getHeight());
                        MyLog.d(TAG, "createThumb:created thumbnail width=" + m_iThumbWidth + " height=" + m_iThumbHeight);
                    }

                    // set the correct rotation so the preview looks right.
                    if (iRotate > 0) {
                        try {
                            Matrix matrix = new Matrix();
                            matrix.setRotate(iRotate);
                            // Positive angles only, e.g. 90 or 270; createBitmap returns a rotated
                            // bitmap, and if it throws, the unrotated thumb is saved instead.
                            bmThumb = Bitmap.createBitmap(bmThumb, 0, 0, bmThumb.getWidth(), bmThumb.getHeight(), matrix, false);
                            if (MyLog.DEBUG) {
                                MyLog.d(TAG, "createThumb:rotating img rot" + iRotate);
                            }
                        } catch (Exception ex) {
                            if (MyLog.ERROR) {
                                MyLog.e(TAG, "createThumb:error rotating bitmap::" + ex.toString());
                            }
                        }
                    }
                    // Opening the stream truncates any existing thumb before the new JPEG is
                    // written at quality 90.
                    FileOutputStream fos = new FileOutputStream(fThumb);
                    bmThumb.compress(THUMB_IMAGE_FORMAT, 90, fos);
                    fos.flush();
                    fos.close();
                    // Recycled after writing, because getThumb decodes its own copy from disk.
                    bmThumb.recycle();
                    bResult = true;
                }
            } else if (sFileMediaType.equalsIgnoreCase(MediaManager.MEDIA_TYPE_VIDEO)) {
                fThumb.createNewFile();
                // The video frame is taken from the full file at the m_iVideoThumbKind size; a
                // null result goes to the generic image.
                Bitmap bmThumb = ThumbnailUtils.createVideoThumbnail(fFile.getAbsolutePath(), m_iVideoThumbKind);
                if (bmThumb == null) {
                    if (MyLog.ERROR) {
                        MyLog.e(TAG, "createThumb:Video:failed file=" + fFile.getAbsolutePath() + " size=" + fFile.length());
                    }
                    // create a generic error thumb
                    bResult = createGenericThumb(context, fThumb, sFileMediaType);
                } else {
                    // Unlike the image branch, this test rotates for any value other than -1 and
                    // 0, so -90 rotates a video thumb but not an image thumb.
                    if (iRotate != -1 && iRotate != 0) {
                        try {
                            Matrix matrix = new Matrix();
                            matrix.setRotate(iRotate);
                            bmThumb = Bitmap.createBitmap(bmThumb, 0, 0, bmThumb.getWidth(), bmThumb.getHeight(), matrix, false);
                            if (MyLog.DEBUG) {
                                MyLog.d(TAG, "createThumb:rotating video thumb rot" + iRotate);
                            }
                        } catch (Exception ex) {
                            if (MyLog.ERROR) {
                                MyLog.e(TAG, "createThumb:error rotating video bitmap::" + ex.toString());
                            }
                        }
                    }
                    FileOutputStream fos = new FileOutputStream(fThumb);
                    bmThumb.compress(THUMB_IMAGE_FORMAT, 90, fos);
                    fos.flush();
                    fos.close();
                    bResult = true;
                }
            } else {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "createThumb:unknown fileMediaType=" + MyUtils.STR(sFileMediaType) + " file=" + fFile.getAbsolutePath() + " size=" + fFile.length());
                }
                // create a generic error thumb
                bResult = createGenericThumb(context, fThumb, sFileMediaType);
            }
        } catch (Exception ex) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "Error creating file thumb " + ex.toString());
            }
            // create a generic error thumb
            fThumb = getFile(context, sActivityId, iAttachId, FileSizeType.THUMB);
            bResult = createGenericThumb(context, fThumb, sFileMediaType);
        }

        return bResult;
    }

    // Re-creates the thumb from the downloaded thumb file, rotates and compresses it.
    // When the thumb file is missing, a thumb download is queued instead.
    private static boolean createThumb(Context context, AttachEntry attachEntry, int iRotate) {
        // Unlike createLocalThumb, source and target are the same thumb file: a downloaded thumb
        // is decoded to the thumb bounds, rotated and rewritten in place, and the media type only
        // matters for logs and the generic fallback. download calls this when a fetched thumb
        // exceeds 32000 bytes.
        boolean bResult = false;
        if (attachEntry == null) {
            if (MyLog.ERROR) {
                MyLog.le(TAG, "createThumb:invalid attachEntry");
            }
            return false;
        }
        String sFileMediaType = attachEntry.type;
        String sActivityId = attachEntry.aid;
        int iAttachId = attachEntry.attachid;
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "createThumb:fileMediaType=" + MyUtils.STR(sFileMediaType)
                    + " actId=" + sActivityId + " attachId=" + iAttachId + " rotate=" + iRotate);
        }
        try {
            File fFile = getFile(context, sActivityId, iAttachId, FileSizeType.THUMB);

            // With no thumb on disk there is nothing to shrink, so a thumb download is queued
            // instead and false is returned.
            if (fFile == null || !fFile.exists() || !fFile.isFile()) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "createThumb:missing File" + " actId=" + sActivityId + " attachId=" + iAttachId);
                    MyLog.e(TAG, "createThumb:thumburl:" + MyUtils.STR(attachEntry.thumburl) + " type=" + attachEntry.type);
                }
                if (MediaManager.DOWNLOAD_THUMBNAILS) {
                    String sUrl = attachEntry.thumburl;
                    // An invalid thumburl leaves the attachment with no thumb and no queued job,
                    // so getThumb keeps returning the generic image.
                    if (NetworkUtils.isValidUrl(sUrl)) {
                        // we want to show the generic image until we download the thumb
                        updateAttachState(context, iAttachId, 10);
                        // queue up the thumb so we grab it.
                        AttachDownloadHelper.addJob(context, iAttachId, AttachEntry.DownloadType.DOWNLOAD_THUMB);
                    } else {
                        if (MyLog.ERROR) {
                            MyLog.SrcLoc oSrcLoc = new MyLog.SrcLoc();
                            MyLog.e(TAG, "createThumb:invalid thumburl:" + MyUtils.STR(attachEntry.thumburl), oSrcLoc);
                        }
                    }
                }
                return false;
            }


            if (MyLog.DEBUG) {
                MyLog.d(TAG, "createThumb:from:" + fFile.getAbsolutePath());
            }
            // Same path as fFile: the thumb is read and then overwritten.
            File fThumb = getFile(context, sActivityId, iAttachId, FileSizeType.THUMB);
            if (fThumb.exists() && fThumb.length() != 0) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "createThumb:Resizing thumbnail[" + fThumb.length() + "] from a thumbnail=" + fThumb.getAbsolutePath());
                }
            }

            if (MyLog.DEBUG) {
                MyLog.d(TAG, "createThumb:to:" + fThumb.getAbsolutePath());
            }
            Bitmap bmThumb = null;
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "createThumb:IMAGE decoding file length=" + fFile.length() + " path=" + fFile.getAbsolutePath());
            }
            if (MyLog.DEBUG) {
                MyLog.d(TAG, "createThumb:creating thumbnail width=" + m_iThumbWidth + " height=" + m_iThumbHeight);
            }

            boolean bUseThumbnailUtils = false;
            if (bUseThumbnailUtils) {
                // a corrupt image may throw, in which case the image is skipped
                try {
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "createThumb:calling decodeFile");
                    }
                    Bitmap bmFile = BitmapFactory.decodeFile(fFile.getAbsolutePath());
                    if (MyLog.ERROR_LOCAL) {
                        if (bmFile == null) {
                            MyLog.le(TAG, "createThumb:returned NULL");
                        } else {
                            MyLog.le(TAG, "createThumb:returned NOT NULL");
                        }
                    }
                    if (bmFile == null) {
                        if (MyLog.DEBUG) {
                            MyLog.d(TAG, "createThumb:error creating thumb");
                        }
                        bResult = false;
                    } else {
                        bmThumb = ThumbnailUtils.extractThumbnail(bmFile, m_iThumbWidth, m_iThumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        bmFile.recycle();
                    }
                } catch (Exception ex) {
                    bmThumb = null;
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "createThumb:failed to create thumbnailutil e=" + ex.toString());
                    }
                }
            } else {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "createThumb:calling decodeSample fsize=" + fFile.length());
                }
                try {
                    bmThumb = ImageUtils.decodeSampledBitmapFromFilePath(fFile.getAbsolutePath(), m_iThumbWidth, m_iThumbHeight);
                } catch (Exception ex) {
                    bmThumb = null;
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "createThumb:decodeSample failed to create thumbnailutil e=" + ex.toString());
                    }
                }
            }
            // A thumb that does not decode, such as one for a non-image file, is replaced by the
            // generic image.
            if (bmThumb == null) {
                if (MyLog.ERROR) {
                    MyLog.e(TAG, "createThumb:Image:failed file=" + fFile.getAbsolutePath() + " size=" + fFile.length());
                }
                // create a generic error thumb
                bResult = createGenericThumb(context, fThumb, sFileMediaType);
            } else {
                if (MyLog.DEBUG) {
                    MyLog.d(TAG, "createThumb:created thumb width=" + bmThumb.getWidth() + " height=" + bmThumb.getHeight());
                    MyLog.d(TAG, "createThumb:created thumbnail width=" + m_iThumbWidth + " height=" + m_iThumbHeight);
                }

                // set the correct rotation so the preview looks right.
                if (iRotate > 0) {
                    try {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(iRotate);
                        bmThumb = Bitmap.createBitmap(bmThumb, 0, 0, bmThumb.getWidth(), bmThumb.getHeight(), matrix, false);
                        if (MyLog.DEBUG) {
                            MyLog.d(TAG, "createThumb:rotating img rot" + iRotate);
                        }
                    } catch (Exception ex) {
                        if (MyLog.ERROR) {
                            MyLog.e(TAG, "createThumb:error rotating bitmap::" + ex.toString());
                        }
                    }
                }
                // The decode above has finished and produced a separate bitmap, so truncating the
                // same file here does not destroy the source mid-read.
                FileOutputStream fos = new FileOutputStream(fThumb);
                bmThumb.compress(THUMB_IMAGE_FORMAT, 90, fos);
                fos.flush();
                fos.close();
                bmThumb.recycle();
                bResult = true;
            }
        } catch (Exception ex) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "Error creating file thumb " + ex.toString());
            }
            // create a generic error thumb
            File fThumb = getFile(context, sActivityId, iAttachId, FileSizeType.THUMB);
            bResult = createGenericThumb(context, fThumb, sFileMediaType);
        }

        return bResult;
    }

    public static Bitmap getThumb(Context context, AttachEntry ae) {
        // Returns a thumb bitmap from the cache first, then from the thumb file, and otherwise the
        // shared generic image. Only decoded thumb files are cached; the generic image is not, so
        // later calls look at the disk again once a download has landed.
        Bitmap bmThumb = null;
        if (ae == null) {
            if (MyLog.ERROR) {
                MyLog.le(TAG, "getThumb:invalid attachEntry");
            }
            return null;
        }
        String name = ae.name;
        String sActivityId = ae.aid;
        int iAttachId = ae.attachid;
        int iAttachState = ae.state;

        // Integer key from the attach id; a hit skips the disk and the download check entirely.
        bmThumb = m_bitmapCache.get(iAttachId);
        if (bmThumb == null) {
            File fThumb = getFile(context, sActivityId, iAttachId, FileSizeType.THUMB);

            // A zero-length file is treated as missing, the same rule download uses to decide
            // whether to fetch again.
            if (fThumb != null && fThumb.exists() && fThumb.isFile() && fThumb.length() != 0L) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "getThumb FILESIZE=" + fThumb.length() + " type=" + ae.type + " size=" + ae.size + " attid=" + ae.attachid + " aid=" + ae.aid + " dnwldtype=" + ae.m_DownloadType);
                }
                bmThumb = BitmapFactory.decodeFile(fThumb.getAbsolutePath());
                // An undecodable thumb file gives the generic image without being cached and
                // without a download being queued, so each call decodes the file again.
                if (bmThumb == null) {
                    if (MyLog.ERROR) {
                        MyLog.e(TAG, "getThumb Error retrieving thumb actId=" + sActivityId + " attchId=" + iAttachId + " length=" + fThumb.length() + " exists=" + fThumb.exists());
                    }
                    bmThumb = getGenericThumb(context, ae.type);
                } else {
                    m_bitmapCache.put(iAttachId, bmThumb);
                }
            } else {
                // no thumb on disk: queue a download if there's a thumburl
                if (MediaManager.DOWNLOAD_THUMBNAILS) {
                    // State 10 is written before the job is queued, and this happens on every call
                    // that misses the cache and finds no thumb file.
                    String sUrl = ae.thumburl;
                    if (NetworkUtils.isValidUrl(sUrl)) {
                        updateAttachState(context, iAttachId, 10);
                        // queue up the download of the thumb
                        AttachDownloadHelper.addJob(context, iAttachId, AttachEntry.DownloadType.DOWNLOAD_THUMB);
                        if (MyLog.DEBUG) {
                            MyLog.lw(TAG, "getThumb thumb missing+file is missing let's add to download queue");
                        }
                    } else {
                        if (MyLog.ERROR) {
                            MyLog.SrcLoc oSrcLoc = new MyLog.SrcLoc();
                            MyLog.e(TAG, "getThumb:invalid thumburl:" + MyUtils.STR(ae.thumburl), oSrcLoc);
                        }
                    }
                }
                bmThumb = getGenericThumb(context, ae.type);

            }
        }
        return bmThumb;
    }

    /**
     * Deletes files named activities-* and the businessteam directory from the files dir, but only
     * when the version code equals CLEANUP_VERSION. The preference flag is set after the attempt
     * whatever the version, so the deletion is tried at most once. An exception before that point
     * is swallowed and leaves the flag unset, so the next call tries again.
     */
    public static void oneTimeCleanup(Context context) {
        try {
            // One-time cleanup of old activity files and the businessteam directory
            boolean bOneTimeCleanupDone = BCAPreference.getBoolPref(context, ONE_TIME_CLEANUP_DONE, false);
            if (!bOneTimeCleanupDone) {
                if (AndroidUtils.getAppVersionCode(context) == CLEANUP_VERSION) {
                    File fFilesDir = context.getFilesDir();
                    // The sizes before and after are measured only for the log line.
                    long lBeforeSize = FileUtils.sizeOfDirectory(fFilesDir);
                    File[] afFiles = fFilesDir.listFiles();
                    // listFiles may return null, which throws here and ends in the empty catch
                    // without setting the flag.
                    for (File fFile : afFiles) {
                        String sName = fFile.getName();
                        // Only top-level entries with this prefix are removed; File.delete does
                        // not remove non-empty directories.
                        if (sName.startsWith("activities-")) {
                            if (MyLog.WARNING) {
                                MyLog.w(TAG, "Cleanup:Deleting:" + fFile.getAbsolutePath());
                            }
                            fFile.delete();
                        }
                    }
                    // delete businessteam directory
                    String sBusTeamPath = fFilesDir.getAbsolutePath() + "/businessteam";
                    File fBusinessTeam = new File(sBusTeamPath);
                    if (fBusinessTeam.isDirectory()) {
                        if (MyLog.WARNING) {
                            MyLog.w(TAG, "Cleanup:Deleting:" + sBusTeamPath);
                        }
                        FileUtils.deleteDir(fBusinessTeam);
                    }
                    long lAfterSize = FileUtils.sizeOfDirectory(fFilesDir);
                    if (MyLog.WARNING) {
                        MyLog.w(TAG, "Cleanup:Done before=" + lBeforeSize + " after=" + lAfterSize);
                    }
                }
                // Set even when the version did not match, so no later version runs the deletion.
                BCAPreference.setBoolPref(context, ONE_TIME_CLEANUP_DONE, true);
            }
        } catch (Exception ex) {
        }
    }

    // Run the cleanup service.  The algorithm goes:
    // Traverse each directory of each activity
    // if the activity file hasn't already been deleted then add it to the delete list
    // check to see if the directory size exceeds the limit
    // if it does then delete files based on last modified.
    public static void runCleanup(Context c) {
        // Nothing is deleted until the attachments folder reaches the limit. Directories for
        // positive attach ids missing from the database are removed whole. Full files that
        // canDeleteAttachment allows are then deleted, oldest first, until enough bytes are freed;
        // only full files enter that list, so thumbs survive the size trim.
        BCMDB bcmDb = BCMDB.getInstance(c);
        int iDeleteCnt = 0;
        long lMaxDirSizeBytes = 0;
        long lDirSize = 0;
        try {
            bcmDb.open();
            // oneTimeCleanup runs first on every call, and its flag makes it act at most once.
            oneTimeCleanup(c);
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "runCleanup");
            }
            // let's find out how much is in our app directory
            String sAttachDirPath = getAttachmentFolderPath(c);
            // A missing folder ends the run, and the database is closed before returning.
            File fAttachmentRootDir = new File(sAttachDirPath);
            if (fAttachmentRootDir == null || !fAttachmentRootDir.isDirectory()) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "runCleanup: invalid extstore");
                }
                bcmDb.close();
                return;
            }
            if (MyLog.ERROR) {
                MyLog.le(TAG, "runCleanup dir:" + fAttachmentRootDir.getAbsolutePath());
            }

            // The limit in bytes comes from the preference in MB, e.g. 50 gives 52,428,800.
            lMaxDirSizeBytes = BCAPreference.getMaxCacheSizeMb(c) * 1024 * 1024;
            lDirSize = FileUtils.sizeOfDirectory(fAttachmentRootDir);
            // Strictly greater: a folder exactly at the limit still goes on to trimming.
            if (lMaxDirSizeBytes > lDirSize) {
                return;
            }
            if (MyLog.ERROR) {
                MyLog.le(TAG, "runCleanup dir:" + fAttachmentRootDir + " dirSize=" + lDirSize);
            }

            // get all subdirectories
            File[] afActivities = fAttachmentRootDir.listFiles();

            // go through the activities and collect all attachments
            ArrayList<File> alAttachFiles = new ArrayList<File>();
            if (MyLog.ERROR) {
                MyLog.le(TAG, "runCleanup limit=" + lMaxDirSizeBytes + " size=" + lDirSize);
            }
            // Each entry under the root is taken as an activity directory, and each entry inside
            // it as an attachment directory named by its attach id.
            if (afActivities != null && afActivities.length > 0) {
                for (File fActivityDir : afActivities) {
                    File[] afAttachments = fActivityDir.listFiles();
                    for (File fAttachmentDir : afAttachments) {
                        // Computed only for the log below.
                        long lAttachmentDirSize = FileUtils.sizeOfDirectory(fAttachmentDir);
                        String sAttachPath = fAttachmentDir.getAbsolutePath() + File.separator + FileSizeType.FULL;
                        File fAttachment = new File(sAttachPath);

                        // check to make sure file exists
                        if (fAttachment.exists() && fAttachment.isFile()) {
                            // queued upload attachments have negative ids, so only
                            // directories with a positive id that is no longer in the db are removed
                            int iAttachId = MyUtils.getInt(fAttachmentDir.getName());
                            // The attach id is read from the directory name; fetchAttach gives
                            // null when the row is gone.
                            AttachEntry ae = bcmDb.fetchAttach(iAttachId);

                            if (ae == null && iAttachId > 0) {
                                // delete the invalid directory
                                FileUtils.deleteDir(fAttachmentDir);
                            } else if (canDeleteAttachment(ae, fAttachmentDir, fAttachment)) {
                                // Only the full file is listed, so the trim below deletes full
                                // files and leaves thumbs and directories in place.
                                alAttachFiles.add(fAttachment);
                                if (MyLog.ERROR_LOCAL) {
                                    MyLog.le(TAG, "runCleanup deletable attachment="
                                            + fAttachment.getAbsolutePath() + " fsize=" + fAttachment.length());
                                }
                            } else {
                                if (MyLog.ERROR_LOCAL) {
                                    MyLog.le(TAG, "runCleanup !deletable attachment="
                                            + fAttachment.getAbsolutePath() + " fsize=" + fAttachment.length());
                                }
                            }

                        } else if (MyLog.ERROR_LOCAL) {
                            MyLog.le(TAG, "runCleanup attachment already deleted activityDir="
                                    + fActivityDir.getName() + " attachDir=" + fAttachmentDir.getName()
                                    + " dirSize=" + lAttachmentDirSize);
                        }
                    }
                }
            }
            if (lMaxDirSizeBytes <= lDirSize) {
                // delete files based on last modified asc
                long diff = lDirSize - lMaxDirSizeBytes;
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "runCleanup diff = " + diff);
                }
                Collections.sort(alAttachFiles, new StalenessComparatorAscending());
                // move through each file until we're no longer over the max.

                for (File fToDelete : alAttachFiles) {
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "runCleanup deleting file:" + fToDelete
                                + " size = " + fToDelete.length() + " diff = " + diff
                                + " lastModified=" + fToDelete.lastModified()
                                + " date:" + MyUtils.getShortDate(fToDelete.lastModified() / 1000, true));
                    }
                    // The length is read before the delete, since a deleted file reports 0. The
                    // folder size also counted thumbs and other files, so diff can stay above zero
                    // after every listed file is gone.
                    diff -= fToDelete.length();
                    fToDelete.delete();
                    iDeleteCnt++;
                    if (diff <= 0) {
                        if (MyLog.ERROR_LOCAL) {
                            MyLog.le(TAG, "runCleanup done deleting file:" + fToDelete
                                    + " size = " + fToDelete.length() + " diff = " + diff);
                        }

                        break;
                    }
                }
            }
            bcmDb.close();
        } catch (Exception e) {
            bcmDb.close();
            if (MyLog.ERROR) {
                MyLog.e(TAG, "Error running cleanup : " + MyUtils.getStackTrace(e, true));
            }
        }
        // Counts only files deleted by the size trim; whole-directory removals for missing rows
        // are not included.
        if (iDeleteCnt > 0 && MyLog.WARNING) {
            MyLog.w(TAG, "runCleanup:Deleted[" + iDeleteCnt + "] files dirSize[" + lDirSize + "] maxSize[" + lMaxDirSizeBytes + "]");
        }
    }

    /**
     * Writes the handle and state for one attachment, with its own open and close of the shared
     * database instance.
     */
    private static void updateAttachHandleAndState(Context context, AttachEntry pdw, String sHandle, int iState) {
        if (MyLog.ERROR_LOCAL) {
            MyLog.le(TAG, "updateAttHandleAndState:"
                    + "attchid:" + pdw.attachid
                    + " name=" + MyUtils.STR(pdw.name)
                    + " state=" + pdw.state
                    + " newstate=" + iState);
        }
        BCMDB bcmDb = BCMDB.getInstance(context);
        bcmDb.open();
        bcmDb.updateHandleAndState(pdw.attachid, sHandle, iState);
        bcmDb.close();
    }

    /**
     * Writes one attachment's state with its own open, update and close. download sets 11 before a
     * fetch and 12 after, and getThumb and createThumb set 10 when they queue a thumb download.
     */
    public static void updateAttachState(Context context, int iAttachId, int iState) {
        if (MyLog.ERROR_LOCAL) {
            MyLog.le(TAG, "updateAttAndState:attchid:" + iAttachId + " newstate=" + iState);
        }
        if (MyLog.DEBUG) {
            MyLog.lw(TAG, "updateImgStatus:attchid:" + iAttachId + " newstate=" + iState);
        }
        BCMDB bcmDb = BCMDB.getInstance(context);
        bcmDb.open();
        bcmDb.updateAttachState(iAttachId, iState);
        bcmDb.close();
    }

    /**
     * Normalizes the entry before saving it whole: any type other than image or video becomes
     * "file" and the state goes to 0, on the passed object as well as in the database. A null type
     * throws before the update.
     */
    private static void updateAttachmentAndSetDefaultState(Context context, AttachEntry pdw) {
        if (MyLog.ERROR_LOCAL) {
            MyLog.le(TAG, "updateAttDefState:"
                    + "attchid:" + pdw.attachid
                    + " name=" + MyUtils.STR(pdw.name)
                    + " state=" + pdw.state);
        }
        BCMDB bcmDb = BCMDB.getInstance(context);
        bcmDb.open();
        if (!pdw.type.equalsIgnoreCase(MEDIA_TYPE_IMAGE)
                && !pdw.type.equalsIgnoreCase(MEDIA_TYPE_VIDEO)) {
            pdw.type = "file";
        }
        pdw.state = 0;
        bcmDb.updateAttach(pdw);
        bcmDb.close();
    }

    /**
     * Decides whether runCleanup may delete an attachment's full file. It gives false unless the
     * entry exists with state 12, and then true when the file is missing or was last modified at
     * least ten minutes ago. E.g. a file modified nine minutes ago is 540,000 ms old, under
     * 600,000, so it is kept.
     */
    private static boolean canDeleteAttachment(AttachEntry ae, File fAttachDir, File fAttachment) {
        boolean bCanDelete = true;

        if (fAttachDir == null) {
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "canDeleteAttach invalid attachDir");
            }
        }
        if (MyLog.ERROR_LOCAL) {
            MyLog.le(TAG, "canDeleteAttach dir=" + fAttachDir.getAbsolutePath());
        }
        // States other than 12, such as the 10 and 11 written around downloads, keep the file, and
        // so does an entry missing from the database.
        if (ae == null || ae.state != 12) {
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "canDeleteAttach removing dir=" + fAttachDir.getAbsolutePath() +
                        " Couldn't find attachment in DB id=" + (ae == null ? "null" : String.valueOf(ae.attachid)));
            }


            bCanDelete = false;
        } else if (fAttachment == null || !fAttachment.exists() || !fAttachment.isFile()) {
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "canDeleteAttach true");
            }
        } else {
            long lLastModifiedMillis = fAttachment.lastModified();
            long lNowMillis = System.currentTimeMillis();
            // if it was last modified more than 10 minutes ago then delete it.
            if (lNowMillis - lLastModifiedMillis < 1000 * 60 * 10) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "canDeleteAttach can't delete file is too new ["
                            + ElapsedTime.getElapsedTime(null, lLastModifiedMillis, lNowMillis, true) + "]");
                }
                bCanDelete = false;
            } else {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "canDeleteAttach can delete file is not new ["
                            + ElapsedTime.getElapsedTime(null, lLastModifiedMillis, lNowMillis, true) + "]");
                }
            }
        }
        return bCanDelete;
    }

    /**
     * Compares a temp file's age with ten minutes and logs which side it falls on; it changes
     * nothing on disk and ignores missing files and directories.
     */
    private static void deleteTempFile(File fTmpFile) {
        if (fTmpFile != null && fTmpFile.exists() && fTmpFile.isFile()) {
            long lLastModifiedMillis = fTmpFile.lastModified();
            long lNowMillis = System.currentTimeMillis();
            // don't delete a file if it was last modified less than 10 minutes ago
            if (lNowMillis - lLastModifiedMillis < 1000 * 60 * 10) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "checkTempFile can't delete,too new ["
                            + ElapsedTime.getElapsedTime(null, lLastModifiedMillis, lNowMillis, true) + "]");
                }
            } else {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "checkTempFile can delete,not new ["
                            + ElapsedTime.getElapsedTime(null, lLastModifiedMillis, lNowMillis, true) + "]");
                }
            }
        }
    }

    // Determine whether we can delete parent messages directory
    private static boolean canDeleteSmsAttachments(BCMDB bcmDb, File fActivityDir) {
        // True only when the database has no sms whose id is the directory's name; a null
        // directory gives false.
        boolean bCanDelete = false;
        if (fActivityDir == null) {
            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "canDelete sms invalid activityDir");
            }

            bCanDelete = false;
        } else {
            String sSmsId = fActivityDir.getName();
            boolean bHasSms = bcmDb.hasSms(sSmsId);

            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "canDelete SmsAttachments dir=" + fActivityDir.getAbsolutePath()
                        + " smsId:" + sSmsId + " hasSms=" + bHasSms);
            }
            if (!bHasSms) {
                bCanDelete = true;
            }
        }
        return bCanDelete;
    }

    /**
     * Replaces a generic octet-stream type with the one MimeTypeMap gives for the path's
     * extension, e.g. "photo.jpg" with "application/octet-stream" gives the type registered for
     * "jpg". The result, like a passed-through type, goes through MyUtils.STR. A null sMimeType
     * with a non-null file throws at contains.
     */
    private String getMimeType(File fFile, String sMimeType) {
        if (fFile == null) {
            return MyUtils.STR(sMimeType);
        }
        String sFileName = fFile.getAbsolutePath();
        String sExtension = "";
        int iDotIndex = sFileName.lastIndexOf('.');
        if (iDotIndex > 0) {
            sExtension = sFileName.substring(iDotIndex + 1);
        }

        // fall back to the extension when the mime type is generic
        if (sMimeType.contains("octet-stream")) {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String sNewMimeType = myMime.getMimeTypeFromExtension(sExtension);
            MyLog.le(TAG, "MimeType old=" + MyUtils.STR(sMimeType) + " new=" + MyUtils.STR(sNewMimeType));
            return MyUtils.STR(sNewMimeType);
        }

        return MyUtils.STR(sMimeType);
    }

    /**
     * Sets pdw.mime to the subtype and pdw.type to the media type of the first MIME type found,
     * trying the name first and then the file contents, as getMediaType does, but always
     * consulting the file when the name fails. With no result or an exception, the entry keeps its
     * old values.
     */
    public static void setMimeData(AttachEntry pdw, File f) {
        try {
            Collection<MimeType> mtype = MimeUtil.getMimeTypes(pdw.name);
            if (mtype == null || mtype.isEmpty() || !isAcceptable(mtype)) {
                mtype = MimeUtil.getMimeTypes(f);
            }
            if (mtype != null && !mtype.isEmpty()) {
                // use the first mime type found
                for (Iterator<MimeType> it = mtype.iterator(); it.hasNext();) {
                    MimeType mt = it.next();
                    pdw.mime = mt.getSubType();
                    pdw.type = mt.getMediaType();
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "setMime: mime=" + MyUtils.STR(pdw.mime) + " type=" + MyUtils.STR(pdw.type));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            if (MyLog.ERROR) {
                MyLog.e(TAG, "Failed to get the mime: " + e.toString());
            }
        }
    }

    // Downloads either the thumb or the full attachment, depending on the download type
    public static boolean download(Context context, AttachEntry pdw) {
        // Fills the thumb or full slot, chosen by m_DownloadType, from thumburl or url. A
        // non-empty file already in the slot counts as done: state 12 and true, with no network
        // access. Otherwise the state goes to 11 and MediaGetter writes the file. Success sets 12
        // and calls onAttachReady; failure deletes the partial file and leaves the state at 11.
        boolean bResult = false;
        if (pdw == null) {
            if (MyLog.WARNING) {
                MyLog.lw(TAG, "download attachentry == null");
            }
            return bResult;
        }
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "download aid=" + pdw.aid + " attid=" + pdw.attachid);
        }


        File fFile = null;
        if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB) {
            fFile = getFile(context, pdw.aid, pdw.attachid, FileSizeType.THUMB);
        } else {
            fFile = getFile(context, pdw.aid, pdw.attachid, FileSizeType.FULL);
        }
        try {
            if (pdw.iattach != null) {
                // Called before any check, so the listener sees a start even when getFile fails
                // below.
                pdw.iattach.onAttachStart();
            }
            if (fFile == null) {
                if (MyLog.WARNING) {
                    MyLog.w(TAG, "download:getFile failed aid=" + pdw.aid + " attachid=" + pdw.attachid);
                }
                return false;
            } else if (fFile.exists() && fFile.length() != 0) {
                if (MyLog.ERROR_LOCAL) {
                    MyLog.le(TAG, "File already exists, not downloading again: " + pdw.aid + " attachid:" + pdw.attachid + " path: " + fFile.getAbsolutePath() + " fileSize=" + fFile.length());
                }
                updateAttachState(context, pdw.attachid, 12);
                bResult = true;
            } else {
                updateAttachState(context, pdw.attachid, 11);

                if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB) {
                    if (MyLog.WARNING_LOCAL) {
                        MyLog.lw(TAG, "Downloading:THUMB aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fFile.getAbsolutePath() + " thumburl:" + MyUtils.STR(pdw.thumburl));
                    }
                } else {
                    if (MyLog.WARNING_LOCAL) {
                        MyLog.lw(TAG, "Downloading:FULL aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fFile.getAbsolutePath() + " url:" + MyUtils.STR(pdw.url));
                    }
                }

                if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB) {
                    // The fetch writes into the slot file itself, and the failure branch below
                    // deletes that file.
                    bResult = MediaGetter.downloadMedia(context, pdw.thumburl, pdw.iattach, fFile);
                } else {
                    bResult = MediaGetter.downloadMedia(context, pdw.url, pdw.iattach, fFile);
                }
                if (bResult) {
                    // State 12 is set before the listener is told, so a listener reading the
                    // database sees the finished state.
                    updateAttachState(context, pdw.attachid, 12);
                    try {
                        if (pdw.iattach != null) {
                            pdw.iattach.onAttachReady();
                        }
                    } catch (Exception e) {
                        if (MyLog.ERROR_LOCAL) {
                            MyLog.le(TAG, "onAttachReady error e" + e.toString());
                        }
                    }
                    if (MyLog.ERROR_LOCAL) {
                        if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB) {
                            MyLog.le(TAG, "Downloaded:size=" + fFile.length() + " aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fFile.getAbsolutePath() + " thumburl:" + MyUtils.STR(pdw.thumburl));
                        } else {
                            MyLog.le(TAG, "Downloaded:size=" + fFile.length() + " aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fFile.getAbsolutePath() + " url:" + MyUtils.STR(pdw.url));
                        }
                    }
                    // downloaded thumbs that are too large get re-created locally
                    boolean bCreateThumb = false;
                    // Only thumb downloads over 32000 bytes are rebuilt: e.g. a 45,000-byte thumb
                    // is shrunk in place to the thumb bounds, while a 20,000-byte one is kept as
                    // downloaded.
                    if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB && fFile.length() > 32000) {
                        bCreateThumb = true;
                        if (MyLog.ERROR_LOCAL) {
                            MyLog.le(TAG, "Downloading:THUMB TOO LARGE:create THUMB[" + bCreateThumb + "] size=" + fFile.length() + " aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fFile.getAbsolutePath() + " url:" + MyUtils.STR(pdw.thumburl));
                        }
                    }
                    if (bCreateThumb) {
                        // set data here as it may have changed
                        setMimeData(pdw, fFile);
                        // Zero rotation, since createThumb rotates only for positive angles.
                        int iRotate = 0;
                        boolean bThumbCreated = createThumb(context, pdw, iRotate);
                        if (!bThumbCreated) {
                            if (MyLog.ERROR_LOCAL) {
                                MyLog.le(TAG, "createThumb:failed type=" + pdw.type);
                            }
                        } else {
                            // Read again after createThumb so that the logged size is that of the
                            // rewritten file.
                            File fThumb = getFile(context, pdw.aid, pdw.attachid, FileSizeType.THUMB);
                            if (MyLog.WARNING_LOCAL) {
                                if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB) {
                                    MyLog.lw(TAG, "Downloading: created THUMB newsize=" + fThumb.length() + " aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fThumb.getAbsolutePath() + " thumburl:" + MyUtils.STR(pdw.thumburl));
                                } else {
                                    MyLog.lw(TAG, "Downloading: created THUMB newsize=" + fThumb.length() + " aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fThumb.getAbsolutePath() + " url:" + MyUtils.STR(pdw.url));
                                }
                            }
                        }
                    } else {
                        if (MyLog.ERROR_LOCAL) {
                            if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB) {
                                MyLog.le(TAG, "Downloaded:Not creating thumb size=" + fFile.length() + " aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fFile.getAbsolutePath() + " thumburl:" + MyUtils.STR(pdw.thumburl));
                            } else {
                                MyLog.le(TAG, "Downloaded:Not creating thumb size=" + fFile.length() + " aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fFile.getAbsolutePath() + " url:" + MyUtils.STR(pdw.url));
                            }
                        }
                    }
                } else {
                    if (MyLog.ERROR_LOCAL) {
                        if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB) {
                            MyLog.le(TAG, "Download Failed deleting...:size=" + fFile.length() + " aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fFile.getAbsolutePath() + " thumburl:" + MyUtils.STR(pdw.thumburl));
                        }
                    }
                    if (fFile != null) {
                        // Deleting what was written makes the slot read as empty, so a later call
                        // fetches it again.
                        fFile.delete();
                    }
                    // A failed attempt is reported too, without a file, so a waiting slot is
                    // given back and can be tapped again.
                    if (pdw.iattach != null) {
                        pdw.iattach.onAttachReady();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception deletes the slot file and returns false.
            if (MyLog.WARNING_LOCAL) {
                MyLog.lw(TAG, "download:Error activity:" + pdw.aid + " attach:" + pdw.attachid + " ex=" + e);
            }
            if (fFile != null) {
                fFile.delete();
            }
            bResult = false;
        }
        return bResult;
    }

    /**
     * Copies fInput to a file named sTempFileName in the app's external files dir and returns it,
     * or returns null when the copy fails.
     */
    public static File copyToExternalTempFile(Context context, File fInput, String sTempFileName) {
        File fOutput = getExternalTempFile(context, sTempFileName);
        boolean bResult = FileUtils.copyFile(fInput, fOutput);
        if (!bResult) {
            fOutput = null;
        }
        return fOutput;
    }

    /**
     * getExternalFilesDir(null) gives the root of the app's external files dir; if it returns
     * null, the File constructor treats the name as a relative path on its own. The rest only logs
     * candidate directories when debug logging is on.
     */
    public static File getExternalTempFile(Context context, String sTempFileName) {
        String sFileType = null;
        File fTempFile = new File(context.getExternalFilesDir(sFileType), sTempFileName);
        if (MyLog.DEBUG) {
            if (fTempFile != null) {
                MyLog.d(TAG, "getExtTmpFile filename=" + fTempFile.getAbsolutePath());
            }
            File fExtCacheDir = context.getExternalCacheDir();
            if (fExtCacheDir != null) {
                MyLog.d(TAG, "getExtTmpFile extCacheDir=" + fExtCacheDir.getAbsolutePath());
            }
            File fExtStoreDir = Environment.getExternalStorageDirectory();
            if (fExtStoreDir != null) {
                MyLog.d(TAG, "getExtTmpFile extCacheDir=" + fExtStoreDir.getAbsolutePath());
            }
        }
        return fTempFile;
    }

    /**
     * Deletes the named file from the directory getExternalTempFile uses and returns what
     * File.delete reports.
     */
    private boolean deleteExternalTempFile(Context context, String sTempFileName) {
        String sFileType = null;
        File fTempFile = new File(context.getExternalFilesDir(sFileType), sTempFileName);
        if (fTempFile != null) {
            return fTempFile.delete();
        }
        return false;
    }

    // Orders files oldest first by last modified time
    private static class StalenessComparatorAscending implements Comparator<File> {

        /**
         * Compares the longs directly instead of subtracting, since a difference of two timestamps
         * cast to int can overflow and flip the order; equal times compare as 0, and
         * Collections.sort is stable, so such files keep their list order.
         */
        @Override
        public int compare(File e1, File e2) {
            return e1.lastModified() == e2.lastModified() ? 0 : e1.lastModified() > e2.lastModified() ? 1 : -1;
        }
    }

    /**
     * Represents disk usage for media.
     *
     */
    public static class MediaUsageReport {

        /**
         * All fields are static, so every report shares one set of counters; init resets them, and
         * two overlapping getUsage calls would mix their counts.
         */
        public static String TAG = "MediaUsageReport";
        public static int iNumThumbnails;
        public static int iNumFull;
        public static int iNumUnknown;
        public static long lTotalDiskUsage;    // inclusive of directory sizes etc
        public static long lDiskUsageThumbnails;   // raw bytes of the thumbnails
        public static long lDiskUsageFull;   // raw bytes of the full images
        public static long lDiskUsageUnknown;   // unknown content
        public static long lLargestThumbnail;
        public static long lLargestFull;
        public static long lLargestUnknown;
        public static PackageStats packageStats;

        /**
         * Resets the counts, sums and maxima; packageStats is left as it is.
         */
        public static void init() {
            iNumFull = 0;
            iNumThumbnails = 0;
            iNumUnknown = 0;
            lDiskUsageFull = 0;
            lDiskUsageThumbnails = 0;
            lDiskUsageUnknown = 0;
            lTotalDiskUsage = 0;
            lLargestThumbnail = 0;
            lLargestFull = 0;
            lLargestUnknown = 0;
        }

        /**
         * Formats with integer truncation and switches to MB only above 1024 KB: 1023 gives
         * "1023B", 5,000 gives "4KB", 1,048,576 gives "1024KB" and 2,000,000 gives "1MB".
         */
        public static String getFileSizeString(long l) {
            String sSize;
            if (l < 1024) {
                sSize = l + "B";
            } else {
                long lKb = l / 1024;
                if (lKb > 1024) {
                    sSize = (lKb / 1024) + "MB";
                } else {
                    sSize = lKb + "KB";
                }
            }
            return sSize;
        }

        /**
         * Resets the counters, walks the attachments folder and returns a multi-line summary of
         * counts, total sizes and largest file for full, thumb and unknown files, plus the
         * download queue size; a missing folder gives "0".
         */
        public static String getUsage(Context context) {
            String sAttachDirPath = MediaManager.getAttachmentFolderPath(context);
            File fAttachmentRootDir = new File(sAttachDirPath);
            init();
            if (!fAttachmentRootDir.exists()) {
                return "0";
            }
            // Read before the walk; it only feeds the Queue field of the summary.
            int iQueueSize = AttachDownloadHelper.getQueueSize(context);
            // The total is the sum of the file lengths, with symlinks skipped; the per-kind
            // counters are filled as a side effect of this walk.
            long l = processDirectory(fAttachmentRootDir);
            String sUsageInfo = "Total:(" + (iNumFull + iNumThumbnails + iNumUnknown) + ":" + getFileSizeString(l) + ")"
                    + "\n Full[" + iNumFull + ":" + getFileSizeString(lDiskUsageFull) + ":(" + getFileSizeString(lLargestFull) + ")]"
                    + "\n Thumb[" + iNumThumbnails + ":" + getFileSizeString(lDiskUsageThumbnails) + ":(" + getFileSizeString(lLargestThumbnail) + ")]"
                    + "\n Unknown[" + iNumUnknown + ":" + getFileSizeString(lDiskUsageUnknown) + ":(" + getFileSizeString(lLargestUnknown) + ")]"
                    + " Queue[" + iQueueSize + "]";

            if (MyLog.ERROR_LOCAL) {
                MyLog.le(TAG, "getUsage:" + sUsageInfo);
            }
            return sUsageInfo;
        }

        /**
         * Determines whether the specified file is a Symbolic Link rather than
         * an actual file.
         * <p>
         * Will not return true if there is a Symbolic Link anywhere in the path,
         * only if the specific file is.
         *
         * @param file the file to check
         * @return true if the file is a Symbolic Link
         * @throws IOException if an IO error occurs while checking the file
         */
        public static boolean isSymlink(File file) throws IOException {
            // Resolving the parent to canonical form first means only a link at the last path
            // element makes the file's canonical and absolute forms differ.
            if (file == null) {
                throw new NullPointerException("File must not be null");
            }
            File fileInCanonicalDir = null;
            if (file.getParent() == null) {
                fileInCanonicalDir = file;
            } else {
                File canonicalDir = file.getParentFile().getCanonicalFile();
                fileInCanonicalDir = new File(canonicalDir, file.getName());

            }

            if (fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile())) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Recursively count size of a directory.
         *
         * @param directory Directory to process
         * @return size of a directory
         */
        public static long processDirectory(File directory) {
            // Throws for a missing path or a non-directory; entries whose link check fails with an
            // IOException are logged and skipped.
            if (!directory.exists()) {
                final String message = directory + " does not exist";
                throw new IllegalArgumentException(message);
            }

            if (!directory.isDirectory()) {
                final String message = directory + " is not a directory";
                throw new IllegalArgumentException(message);
            }

            long size = 0;

            File[] files = directory.listFiles();
            if (files == null) { // null if security restricted
                return 0L;
            }
            for (File file : files) {
                try {
                    // symbolic links are skipped
                    if (!isSymlink(file)) {
                        size += processFile(file);
                        // A negative running total means the long sum overflowed, so the walk
                        // stops adding.
                        if (size < 0) {
                            break;
                        }
                    }
                } catch (IOException ioe) {
                    if (MyLog.ERROR_LOCAL) {
                        MyLog.le(TAG, "processDirectory error ioe" + ioe.toString());
                    }
                }
            }

            return size;
        }

        /**
         * Recursively count the size of a file or directory.
         *
         * @param file the regular file or directory to return the size of (must not be <code>null</code>)
         * @return the length of the file, or recursive size of the directory
         */
        public static long processFile(File file) {

            // Directories recurse through processDirectory, and files are sorted by exact name:
            // "thumb" and "full" count as such, while "full_tmp" or any other name counts as
            // unknown. E.g. a 3,000-byte "thumb" adds 1 to iNumThumbnails and 3,000 to
            // lDiskUsageThumbnails, and raises lLargestThumbnail if it is larger. A missing file
            // throws IllegalArgumentException.
            if (!file.exists()) {
                final String message = file + " does not exist";
                throw new IllegalArgumentException(message);
            }
            long size;
            if (file.isDirectory()) {
                size = processDirectory(file);
            } else {
                String sFileName = MyUtils.STR(file.getName());

                long lFileSize = file.length();

                if (sFileName.equals(FileSizeType.THUMB.toString())) {
                    iNumThumbnails++;
                    lDiskUsageThumbnails += lFileSize;
                    if (lFileSize > lLargestThumbnail) {
                        lLargestThumbnail = lFileSize;
                    }
                } else if (sFileName.equals(FileSizeType.FULL.toString())) {
                    iNumFull++;
                    lDiskUsageFull += lFileSize;
                    if (lFileSize > lLargestFull) {
                        lLargestFull = lFileSize;
                    }
                } else {
                    iNumUnknown++;
                    lDiskUsageUnknown += lFileSize;
                    if (lFileSize > lLargestUnknown) {
                        lLargestUnknown = lFileSize;
                    }
                }

                size = file.length();


            }
            return size;
        }
    }
}
