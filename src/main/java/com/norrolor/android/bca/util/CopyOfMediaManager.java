/*
 * Stores and serves attachment files under the app's private files directory, in the layout
 * attachments/<activity id>/<attach id>/full and .../thumb. getFile builds those paths, creating
 * the directories, and download, createThumb, getThumb, importFile and the delete helpers all
 * reach the disk through it. download fetches full or thumbnail content through MediaGetter and
 * records numeric states in BCMDB. getThumb serves thumbnails from an LRU cache keyed by attach
 * id, and falls back to a shared generic bitmap while it queues a thumbnail download through
 * AttachDownloadHelper. runCleanup trims the folder to a size taken from preferences, and
 * MediaUsageReport walks the same tree to summarise disk use in static counters.
 */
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

public class CopyOfMediaManager
{

    private static final String TAG = "MediaMgr";

    /**
     * Pre-Honeycomb devices get the 64x64 size through the static initializer below, and newer
     * ones keep 96x96; createThumb reads the chosen pair from m_iThumbWidth and m_iThumbHeight.
     */
    private static final int SMALL_THUMB_WIDTH = 64;
    private static final int SMALL_THUMB_HEIGHT = 64;

    private static final int LARGE_THUMB_WIDTH = 96;
    private static final int LARGE_THUMB_HEIGHT = 96;

    public static final String MEDIA_TYPE_IMAGE = "image";
    public static final String MEDIA_TYPE_AUDIO = "audio";
    public static final String MEDIA_TYPE_VIDEO = "video";

    public static final String ATTACHMENTS_FOLDER = "attachments";

    public static final boolean DOWNLOAD_THUMBNAILS = true;
    /**
     * createGenericThumb and createThumb both use this format and quality when they write a thumb
     * file, so every stored thumbnail is a JPEG at quality 90.
     */
    public static final Bitmap.CompressFormat THUMB_IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;
    public static final int THUMB_IMAGE_QUALITY = 90;

    /**
     * ONE_TIME_CLEANUP_DONE is the preference key that oneTimeCleanup checks and then sets;
     * CLEANUP_VERSION is the only app version code on which that cleanup deletes anything.
     */
    public static final String ONE_TIME_CLEANUP_DONE = "cleanup_v125_done";
    public static final int CLEANUP_VERSION = 124;

    /**
     * These four values are mutable statics set once at class load; the static block may lower
     * them before m_bitmapCache is built from m_iCacheSize.
     */
    public static int m_iCacheSize = 200;
    public static int m_iThumbWidth = LARGE_THUMB_WIDTH;
    public static int m_iThumbHeight = LARGE_THUMB_HEIGHT;
    // thumbnail kind: 1 = mini, 3 = micro
    public static int m_iVideoThumbKind = 1;

    /**
     * Runs once at class load, before the m_bitmapCache initializer further down, because static
     * initializers run in source order; older devices get a smaller cache, smaller thumbnails and
     * the other video thumbnail kind.
     */
    static
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            m_iCacheSize = 50;

            m_iThumbWidth = SMALL_THUMB_WIDTH;
            m_iThumbHeight = SMALL_THUMB_HEIGHT;
            m_iVideoThumbKind = 3;
        }
    }

    /**
     * Each constant is built as (sample size, JPEG quality, compression ratio, stored int value),
     * so HIGH stores as 0, MEDIUM as 1 and LOW as 2.
     */
    public enum MediaQuality
    {
        HIGH(1, 100, 1, 0),
        MEDIUM(2, 90, 3, 1),
        LOW(4, 90, 3, 2);

        private int m_iValue;
        private int m_iSampleSize;
        private int m_iImageQuality;
        long JpegCompressionRatio = 3;
        private int m_iJpegCompressionRatio;

        MediaQuality(int iSampleSize, int iImageQuality, int iJpegCompressionRatio, int iValue)
        {
            m_iSampleSize = iSampleSize;
            m_iImageQuality = iImageQuality;
            m_iJpegCompressionRatio = iJpegCompressionRatio;
            m_iValue = iValue;
        }

        /**
         * Reverses toInt; any value other than 0, 1 or 2 falls back to HIGH, so a bad stored int
         * never yields null.
         */
        private static MediaQuality get(int iValue)
        {
            switch (iValue)
            {
                case 0:
                    return HIGH;
                case 1:
                    return MEDIUM;
                case 2:
                    return LOW;
            }

            return HIGH;
        }

        public int getSampleSize()
        {
            return m_iSampleSize;
        }

        public int getImageQuality()
        {
            return m_iImageQuality;
        }

        /**
         * Estimates the stored size with integer division by the sample size, then by the
         * compression ratio; for example, 1,200,000 bytes at MEDIUM gives 1,200,000 / 2 / 3 =
         * 200,000, and at LOW gives 1,200,000 / 4 / 3 = 100,000.
         */
        public long getImageSize(long lFullSize)
        {
            return lFullSize / m_iSampleSize / m_iJpegCompressionRatio;
        }

        public int toInt()
        {
            return m_iValue;
        }
    }

    /**
     * toString returns the bare file name, "full" or "thumb"; getFile uses it as the last path
     * segment and processFile compares file names against it, so changing these strings breaks
     * lookup of files already on disk.
     */
    public enum FileSizeType
    {
        FULL("full", 0), THUMB("thumb", 1);

        private String m_sValue;
        private int m_iValue;

        @Override
        public String toString()
        {
            return m_sValue;
        }

        private FileSizeType(String sValue, int iValue)
        {
            m_sValue = sValue;
            m_iValue = iValue;
        }
    }

    /**
     * These match the sample sizes of MediaQuality HIGH, MEDIUM and LOW.
     */
    public static final int HIGH_SAMPLE_SIZE = 1;
    public static final int MEDIUM_SAMPLE_SIZE = 2;
    public static final int LOW_SAMPLE_SIZE = 4;

    /**
     * m_iCacheSize has already been set by the static block when this runs. LruCache's default
     * sizeOf counts each entry as 1, so the limit is a count of thumbnails (200, or 50 on older
     * devices), not bytes.
     */
    private static LruCache<Integer, Bitmap> m_bitmapCache = new LruCache<Integer, Bitmap>(m_iCacheSize);

    /**
     * getGenericThumb decodes this bitmap once and then hands the same instance to every caller,
     * so no caller may recycle or change it.
     */
    public static Bitmap bmGenericThumb = null;

    /**
     * Orders files by lastModified, oldest first, so runCleanup deletes the least recently written
     * full files first.
     */
    private static class StalenessComparatorAscending implements Comparator<File>
    {
        @Override
        public int compare(File e1, File e2)
        {
            return (e1.lastModified() == e2.lastModified()) ? 0 : (e1.lastModified() > e2.lastModified() ? 1 : -1);
        }
    }

    /**
     * All counters are static and shared, so getUsage calls init before each walk; the values
     * describe only the most recent walk.
     */
    public static class MediaUsageReport
    {
        public static int iNumThumbnails;
        public static int iNumFull;
        public static int iNumUnknown;

        public static long lLargestUnknown;
        public static long lLargestFull;
        public static long lLargestThumbnail;

        public static long lDiskUsageThumbnails;
        public static long lDiskUsageFull;
        public static long lDiskUsageUnknown;
        public static long lTotalDiskUsage;

        public static String TAG = "MediaUsageReport";
        public static PackageStats packageStats;

        public static void init()
        {
            iNumThumbnails = 0;
            iNumFull = 0;
            iNumUnknown = 0;

            lDiskUsageThumbnails = 0;
            lDiskUsageFull = 0;
            lDiskUsageUnknown = 0;
            lTotalDiskUsage = 0;

            lLargestThumbnail = 0;
            lLargestFull = 0;
            lLargestUnknown = 0;
        }

        /**
         * Uses whole units with truncation: 1536 bytes gives "1KB", and 2,097,152 bytes gives 2048
         * KB, which is over 1024, so "2MB". Exactly 1,048,576 bytes gives 1024 KB, which is not
         * over 1024, so it prints "1024KB".
         */
        public static String getFileSizeString(long lSize)
        {
            String sSize = null;

            if (lSize < 1024)
            {
                sSize = lSize + "B";
            }
            else
            {
                long lkb = lSize / 1024;
                if (lkb > 1024)
                {
                    long lmb = lkb / 1024;
                    sSize = lmb + "MB";
                }
                else
                {
                    sSize = lkb + "KB";
                }
            }
            return sSize;
        }

        /**
         * Needs a non-null context, since a null context gives a null path here. Returns "0" when
         * the folder is missing, otherwise one summary line per category with count, total size
         * and largest file, plus the download queue size.
         */
        public static String getUsage(Context context)
        {
            String sAttachDirPath = CopyOfMediaManager.getAttachmentFolderPath(context);
            File fAttachmentRootDir = new File(sAttachDirPath);

            // Counters are reset before the existence check, so a missing folder also leaves them
            // at zero.
            init();

            if (!fAttachmentRootDir.exists())
            {
                return "0";
            }

            int iQueueSize = AttachDownloadHelper.getQueueSize(context);
            long lSize = processDirectory(fAttachmentRootDir);

            String sUsageInfo = "Total:(" + (iNumFull + iNumThumbnails + iNumUnknown) + ":" + getFileSizeString(lSize) + ")\n"
                    + " Full[" + iNumFull + ":" + getFileSizeString(lDiskUsageFull) + ":(" + getFileSizeString(lLargestFull) + ")]\n"
                    + " Thumb[" + iNumThumbnails + ":" + getFileSizeString(lDiskUsageThumbnails) + ":("
                    + getFileSizeString(lLargestThumbnail) + ")]\n" + " Unknown[" + iNumUnknown + ":"
                    + getFileSizeString(lDiskUsageUnknown) + ":(" + getFileSizeString(lLargestUnknown) + ")]" + " Queue[" + iQueueSize + "]";

            if (MyLog.ERROR_LOCAL)
                MyLog.le(TAG, "getUsage:" + sUsageInfo);
            return sUsageInfo;
        }

        /**
         * Resolves only the parent to its canonical form, then compares the canonical and absolute
         * forms of the file inside it. They differ only when the last path component itself
         * resolves elsewhere, so a link higher up the path is not reported.
         */
        public static boolean isSymlink(File file) throws IOException
        {
            if (file == null)
            {
                throw new NullPointerException("File must not be null");
            }
            File fileInCanonicalDir = null;
            if (file.getParent() == null)
            {
                fileInCanonicalDir = file;
            }
            else
            {
                File canonicalDir = file.getParentFile().getCanonicalFile();
                fileInCanonicalDir = new File(canonicalDir, file.getName());
            }

            return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
        }

        /**
         * Recurses with processFile and returns the byte total of every regular file below
         * directory; it throws IllegalArgumentException if directory is missing or not a
         * directory.
         */
        public static long processDirectory(File directory)
        {
            if (!directory.exists())
            {
                throw new IllegalArgumentException(directory + " does not exist");
            }

            if (!directory.isDirectory())
            {
                throw new IllegalArgumentException(directory + " is not a directory");
            }

            long size = 0;

            File[] files = directory.listFiles();
            // listFiles returns null when the directory cannot be read, and that is counted as an
            // empty directory.
            if (files == null)
            { // null if security restricted
                return 0L;
            }

            for (File file : files)
            {
                try
                {
                    // Symbolic links are skipped so linked trees are neither counted twice nor
                    // followed in a loop; a file whose link check throws IOException is skipped as
                    // well.
                    if (isSymlink(file))
                    {
                        continue;
                    }
                }
                catch (IOException ioe)
                {
                    continue;
                }

                size += processFile(file);

                // Stops adding once the long total turns negative, which happens only after it
                // wraps past Long.MAX_VALUE.
                if (size < 0)
                {
                    break;
                }
            }

            return size;
        }

        // Return the size of a file. If the size represents a directory, then
        // return the size of every file in the directory
        public static long processFile(File file)
        {
            // Directories add only the sum of their contents; only regular files increment a
            // category count.
            long lFileSize = 0;

            if (!file.exists())
            {
                String message = file + " does not exist";
                throw new IllegalArgumentException(message);
            }
            if (file.isDirectory())
            {
                lFileSize = processDirectory(file);
            }
            else
            {
                String sFileName = MyUtils.STR(file.getName());
                lFileSize = file.length();

                // Classification is by exact file name: "thumb" and "full" are the names getFile
                // writes, and any other name, for example a stray temp file, is counted as
                // unknown.
                if (sFileName.equals(FileSizeType.THUMB.toString()))
                {
                    iNumThumbnails++;
                    lDiskUsageThumbnails += lFileSize;

                    if (lFileSize > lLargestThumbnail)
                    {
                        lLargestThumbnail = lFileSize;
                    }
                }
                else if (sFileName.equals(FileSizeType.FULL.toString()))
                {
                    iNumFull++;
                    lDiskUsageFull += lFileSize;
                    if (lFileSize > lLargestFull)
                    {
                        lLargestFull = lFileSize;
                    }
                }
                else
                {
                    iNumUnknown++;
                    lDiskUsageUnknown += lFileSize;
                    if (lFileSize > lLargestUnknown)
                    {
                        lLargestUnknown = lFileSize;
                    }
                }

                lFileSize = file.length();
            }

            return lFileSize;
        }
    }

    /**
     * Only the first MimeType in the collection is examined, because every branch inside the loop
     * returns. A null subtype or any subtype other than octet-stream is accepted, and an empty
     * collection gives false.
     */
    private static boolean isAcceptable(Collection<MimeType> mtype)
    {
        for (MimeType mt : mtype)
        {

            String retval = mt.getSubType();

            if (MyLog.ERROR_LOCAL)
                MyLog.le(TAG, "isAcceptable:validating mimetype:" + MyUtils.STR(retval));

            if (retval == null)
                return true;

            if (retval.equalsIgnoreCase("octet-stream") == true)
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries the name-based lookup first. If that finds nothing, or its first result is
     * octet-stream, it falls back to inspecting fFile when one is given. Returns the media type of
     * the first result, such as "image", or null when nothing matches or the library throws.
     */
    public static String getMediaType(String sFileName, File fFile)
    {
        Collection<MimeType> mtype = null;
        try
        {
            if (MyLog.ERROR_LOCAL)
                MyLog.le(TAG, "getMediaType: filename=" + MyUtils.STR(sFileName));
            mtype = MimeUtil.getMimeTypes(sFileName);

            if (mtype == null || mtype.isEmpty() || !isAcceptable(mtype))
            {
                if (mtype != null)
                {
                    if (MyLog.ERROR_LOCAL)
                        MyLog.le(TAG, "Failed to get the mime ");
                }

                if (fFile != null)
                    mtype = MimeUtil.getMimeTypes(fFile);
            }

            if (mtype != null && !mtype.isEmpty())
            {
                for (MimeType mt : mtype)
                {
                    return mt.getMediaType();
                }
            }
        }
        catch (Exception e)
        {
            if (MyLog.ERROR)
                MyLog.e(TAG, "Failed to get the mime: " + e.toString());
        }

        return null;
    }

    /**
     * Copies nothing: returns true only when the FULL file for the entry's aid and attachid
     * already exists. getFile creates the attachment directory on the way, and any exception,
     * including a null result from getFile, leaves the result false.
     */
    public static boolean importFile(Context ctx, AttachEntry attachEntry)
    {
        boolean bExists = false;
        int rotation = attachEntry.rotation;
        String type = attachEntry.type;
        String sFilePath = attachEntry.url;

        String sActivityId = attachEntry.aid;
        int iAttachId = attachEntry.attachid;

        try
        {
            File fSDStoredFile = new File(sFilePath);
            File fAppFile = getFile(ctx, sActivityId, iAttachId, FileSizeType.FULL);

            if (fAppFile.exists())
            {
                bExists = true;

                if (MyLog.ERROR_LOCAL)
                    MyLog.e(TAG, "copyToAppDir aid:" + sActivityId + " attachid:" + iAttachId + " file: " + fAppFile);
            }
        }
        catch (Exception e)
        {
            if (MyLog.ERROR)
                MyLog.e(TAG, "copyToAppDir:Error: " + e.toString());
        }
        return bExists;
    }

    /**
     * Builds <filesDir>/attachments without creating it; returns null for a null context, and
     * every path built from this then starts with "null".
     */
    public static String getAttachmentFolderPath(Context context)
    {
        String sPath = null;

        if (context == null)
        {
            sPath = null;
        }
        else
        {
            File fFilesDir = context.getFilesDir();
            sPath = fFilesDir.getAbsolutePath() + File.separator + ATTACHMENTS_FOLDER;
        }

        return sPath;
    }

    /**
     * Attach ids below 1 are rejected, matching getFile. This removes the whole <aid>/<attachid>
     * directory, including both the full and the thumb file; it does not touch BCMDB or
     * m_bitmapCache.
     */
    public static boolean deleteAttachment(Context ctx, String sActivityId, int iAttachId)
    {
        boolean bDeleted = false;
        String sAttFldPath = null;
        String sDirPath = null;
        File fAttachDir = null;

        if (MyUtils.isEmpty(sActivityId) || iAttachId < 1)
        {
            if (MyLog.WARNING)
                MyLog.w(TAG, "deleteAttachment invalid input aid=" + MyUtils.STR(sActivityId) + " attid=" + iAttachId);
            return bDeleted;
        }

        try
        {
            sAttFldPath = getAttachmentFolderPath(ctx);
            sDirPath = sAttFldPath + File.separator + sActivityId + File.separator + iAttachId;
            fAttachDir = new File(sDirPath);

            if (MyLog.ERROR)
                MyLog.le(TAG, "deleteAttachment Removing file=" + fAttachDir.getAbsolutePath());
            bDeleted = FileUtils.deleteDir(fAttachDir);
        }
        catch (Exception ex)
        {
            if (MyLog.ERROR)
                MyLog.le(TAG, "deleteAttachment failed to find attach dir, aid=" + MyUtils.STR(sActivityId) + " attid=" + iAttachId);
        }

        return bDeleted;
    }

    /**
     * Returns the activity directory after calling mkdirs; mkdirs' result is ignored, so the
     * directory may still not exist if creation failed. Returns null for an empty id or on an
     * exception.
     */
    public static File getActivityDir(Context ctx, String sActivityId)
    {
        File fActDir = null;

        if (MyUtils.isEmpty(sActivityId))
        {
            if (MyLog.ERROR)
                MyLog.e(TAG, "getActDir failed:actId:" + MyUtils.STR(sActivityId));
            return null;
        }

        try
        {
            String sAttFldPath = getAttachmentFolderPath(ctx);
            String sDirPath = sAttFldPath + File.separator + sActivityId;

            fActDir = new File(sDirPath);
            fActDir.mkdirs();
        }
        catch (Exception ex)
        {
            if (MyLog.ERROR)
                MyLog.e(TAG, "getActDir failed:actId:" + MyUtils.STR(sActivityId));
            fActDir = null;
        }

        return fActDir;
    }

    /**
     * Returns the File for one variant of an attachment, for example aid "A7", attachid 3, THUMB
     * gives <filesDir>/attachments/A7/3/thumb. A null aid, attach id below 1 or null type gives
     * null. Only the directory is created, never the file, so callers check exists() and length()
     * themselves.
     */
    public static File getFile(Context ctx, String sActivityId, int iAttachId, FileSizeType fileSizeType)
    {
        String sAttFldPath = null;
        String sDirPath = null;
        File fDir = null;
        String sFilePath = null;
        File fFile = null;

        if (sActivityId == null || iAttachId < 1 || fileSizeType == null)
        {
            if (fileSizeType == null)
            {
                if (MyLog.ERROR)
                    MyLog.e(TAG, "getFilePath failed:actId:" + MyUtils.STR(sActivityId) + " atchId:" + iAttachId + " ftype=null");
            }
            else
            {
                if (MyLog.ERROR)
                    MyLog.e(TAG, "getFilePath failed:actId:" + MyUtils.STR(sActivityId) + " atchId:" + iAttachId + " ftype=" + fileSizeType);
            }

            fFile = null;
        }
        else
        {
            try
            {
                sAttFldPath = getAttachmentFolderPath(ctx);
                sDirPath = sAttFldPath + File.separator + sActivityId + File.separator + iAttachId;
                sFilePath = sDirPath
                        + "/"
                        + fileSizeType;

                // make the dir if it is not available
                fDir = new File(sDirPath);
                fDir.mkdirs();

                fFile = new File(sFilePath);

                if (fFile != null && fFile.exists() == true)
                {
                    if (fFile.isFile())
                    {
                    }
                }
            }
            catch (Exception ex)
            {
                if (MyLog.ERROR)
                    MyLog.e(TAG, "getFilePath failed:actId:" + sActivityId + " atchId:" + iAttachId + " ftype=" + fileSizeType + ":" + ex);
                fFile = null;
            }
        }

        return fFile;
    }

    /**
     * Empty ids are only logged and the method goes on; getActivityDir then returns null for them,
     * and any exception from FileUtils.renameDir turns into false. For valid ids both directories
     * are created by getActivityDir first, so renameDir always receives an existing, possibly
     * empty, target.
     */
    public static boolean renameActivity(Context context, String sOldActivityId, String sNewActivityId)
    {
        boolean bSuccess = false;

        if (MyUtils.isEmpty(sOldActivityId) || MyUtils.isEmpty(sNewActivityId))
        {
            if (MyLog.ERROR)
                MyLog.e(TAG, "renameActivity invalid input:oldActId:" + MyUtils.STR(sOldActivityId) + " newActId:" + MyUtils.STR(sNewActivityId));
        }

        try
        {
            File fOldDir = getActivityDir(context, sOldActivityId);
            File fNewDir = getActivityDir(context, sNewActivityId);
            bSuccess = FileUtils.renameDir(fOldDir, fNewDir);
        }
        catch (Exception ex)
        {
            if (MyLog.ERROR)
                MyLog.e(TAG, "renameActivity failed oldActId:" + MyUtils.STR(sOldActivityId) + " newActId:" + MyUtils.STR(sNewActivityId) + " ex:"
                        + ex);
        }

        return bSuccess;
    }

    /**
     * Same rules as getFile, including creation of the attachment directory; returns null wherever
     * getFile would.
     */
    public String getFilePath(Context ctx, String sActivityId, int iAttachId, FileSizeType fileSizeType)
    {
        File fFile = getFile(ctx, sActivityId, iAttachId, fileSizeType);
        return fFile == null ? null : fFile.getAbsolutePath();
    }

    /**
     * sFileMediaType is not used, so every type gets the same attachment drawable; it is decoded
     * on the first call and reused after that.
     */
    public static Bitmap getGenericThumb(Context context, String sFileMediaType)
    {
        if (bmGenericThumb == null)
        {
            bmGenericThumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.attachment);
        }

        return bmGenericThumb;
    }

    /**
     * FileOutputStream truncates any existing thumb, so a corrupt thumb is replaced by the generic
     * image. Any exception, including a null fThumb, is logged and gives false.
     */
    public static boolean createGenericThumb(Context context, File fThumb, String sFileMediaType)
    {
        boolean bCreatedThumb = false;

        try
        {
            fThumb.createNewFile();
            Bitmap bmThumb = getGenericThumb(context, sFileMediaType);
            FileOutputStream fos = new FileOutputStream(fThumb);
            bmThumb.compress(THUMB_IMAGE_FORMAT, THUMB_IMAGE_QUALITY, fos);
            fos.flush();
            fos.close();

            bCreatedThumb = true;
        }
        catch (Exception ex)
        {
            if (MyLog.ERROR)
                MyLog.e(TAG, "createGenericThumb:" + MyUtils.STR(sFileMediaType) + ":failed:" + ex.toString());
        }

        return bCreatedThumb;
    }

    /**
     * Resolves the THUMB path for the entry and writes the generic image there, using the entry's
     * type only for logging.
     */
    public static boolean createGenericThumb(Context context, AttachEntry attachEntry)
    {
        boolean bCreatedThumb = false;
        File fThumb = getFile(context, attachEntry.aid, attachEntry.attachid, FileSizeType.THUMB);

        bCreatedThumb = createGenericThumb(context, fThumb, attachEntry.type);

        return bCreatedThumb;
    }

    /**
     * Rescales the stored thumb in place: it decodes the THUMB file, bounds it to m_iThumbWidth by
     * m_iThumbHeight, optionally rotates it and writes it back. If decoding fails or an exception
     * is thrown, the generic image is written instead. If no thumb file exists, it marks state 10
     * and queues a thumbnail download when thumburl is valid, and returns false.
     */
    private static boolean createThumb(Context context, AttachEntry attachEntry, int iRotate)
    {
        boolean bCreatedThumb = false;

        if (attachEntry == null)
        {
            if (MyLog.ERROR)
                MyLog.le(TAG, "createThumb:invalid attachEntry");
            bCreatedThumb = false;
        }
        else
        {
            String sFileMediaType = attachEntry.type;
            String sActivityId = attachEntry.aid;
            int iAttachId = attachEntry.attachid;

            if (MyLog.DEBUG)
                MyLog.d(TAG, "createThumb:fileMediaType=" + MyUtils.STR(sFileMediaType) + " actId=" + sActivityId + " attachId=" + iAttachId
                        + " rotate=" + iRotate);

            try
            {
                File fFile = getFile(context, sActivityId, iAttachId, FileSizeType.THUMB);

                if (fFile != null && fFile.exists() && fFile.isFile())
                {
                    if (MyLog.DEBUG)
                        MyLog.d(TAG, "createThumb:from:" + fFile.getAbsolutePath());

                    // fThumb is the same path as fFile, so the source must be fully decoded into
                    // memory before the FileOutputStream below truncates it; that order is what
                    // keeps the rewrite working.
                    File fThumb = getFile(context, sActivityId, iAttachId, FileSizeType.THUMB);

                    if (fThumb.exists() && fThumb.length() != 0)
                    {
                        if (MyLog.ERROR_LOCAL)
                            MyLog.le(TAG, "createThumb:Resizing thumbnail[" + fThumb.length() + "] from a thumbnail=" + fThumb.getAbsolutePath());
                    }

                    if (MyLog.DEBUG)
                        MyLog.d(TAG, "createThumb:to:" + fThumb.getAbsolutePath());

                    if (MyLog.ERROR_LOCAL)
                        MyLog.le(TAG, "createThumb:IMAGE decoding file length=" + fFile.length() + " path=" + fFile.getAbsolutePath());

                    Bitmap bmThumb = null;
                    // bUseUtil is a local constant false, so the ImageUtils sampled decode in the
                    // else branch is the path that runs.
                    boolean bUseUtil = false;

                    if (MyLog.DEBUG)
                        MyLog.d(TAG, "createThumb:creating thumbnail width=" + m_iThumbWidth + " height=" + m_iThumbHeight);
                    if (bUseUtil)
                    {
                        try
                        {
                            if (MyLog.ERROR_LOCAL)
                                MyLog.le(TAG, "createThumb:calling decodeFile");
                            Bitmap bmFile = BitmapFactory.decodeFile(fFile.getAbsolutePath());

                            if (MyLog.ERROR_LOCAL)
                            {
                                if (bmFile == null)
                                {
                                    MyLog.le(TAG, "createThumb:returned NULL");
                                }
                                else
                                {
                                    MyLog.le(TAG, "createThumb:returned NOT NULL");
                                }
                            }

                            if (bmFile == null)
                            {
                                if (MyLog.DEBUG)
                                    MyLog.d(TAG, "createThumb:error creating thumb");
                            }
                            else
                            {
                                bmThumb = ThumbnailUtils.extractThumbnail(bmFile, m_iThumbWidth, m_iThumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                bmFile.recycle();
                            }
                        } catch (Exception ex)
                        {
                            bmThumb = null;
                            if (MyLog.ERROR_LOCAL)
                                MyLog.le(TAG, "createThumb:failed to create thumbnailutil e=" + ex.toString());
                        }
                    }
                    else
                    {
                        if (MyLog.ERROR_LOCAL)
                            MyLog.le(TAG, "createThumb:calling decodeSample fsize=" + fFile.length());
                        try
                        {
                            // The requested bounds are the device-dependent thumbnail size chosen
                            // in the static block; a null result or exception leads to the
                            // generic-thumb fallback below.
                            bmThumb = ImageUtils.decodeSampledBitmapFromFilePath(fFile.getAbsolutePath(), m_iThumbWidth, m_iThumbHeight);
                        } catch (Exception ex)
                        {
                            if (MyLog.ERROR_LOCAL)
                                MyLog.le(TAG, "createThumb:decodeSample failed to create thumbnailutil e=" + ex.toString());
                        }
                    }

                    if (bmThumb == null)
                    {
                        if (MyLog.ERROR)
                            MyLog.e(TAG, "createThumb:Image:failed file=" + fFile.getAbsolutePath() + " size=" + fFile.length());

                        bCreatedThumb = createGenericThumb(context, fThumb, sFileMediaType);
                    }
                    else
                    {
                        if (MyLog.DEBUG)
                            MyLog.d(TAG, "createThumb:created thumb width=" + bmThumb.getWidth() + " height=" + bmThumb.getHeight());

                        if (MyLog.DEBUG)
                            MyLog.d(TAG, "createThumb:created thumbnail width=" + m_iThumbWidth + " height=" + m_iThumbHeight);

                        // Only positive angles rotate; if createBitmap fails, the unrotated bitmap
                        // is kept and still written.
                        if (iRotate > 0)
                        {
                            try
                            {
                                Matrix matrix = new Matrix();

                                matrix.setRotate(iRotate);
                                bmThumb = Bitmap.createBitmap(bmThumb, 0, 0, bmThumb.getWidth(), bmThumb.getHeight(), matrix, false);
                                if (MyLog.DEBUG)
                                    MyLog.d(TAG, "createThumb:rotating img rot" + iRotate);
                            } catch (Exception e)
                            {
                                if (MyLog.ERROR)
                                    MyLog.e(TAG, "createThumb:error rotating bitmap::" + e.toString());
                            }
                        }

                        FileOutputStream fos = new FileOutputStream(fThumb);
                        bmThumb.compress(THUMB_IMAGE_FORMAT, THUMB_IMAGE_QUALITY, fos);
                        fos.flush();
                        fos.close();

                        // This bitmap is not put in m_bitmapCache here, so recycling it right
                        // after compress frees its pixel memory without affecting any other
                        // caller.
                        bmThumb.recycle();

                        bCreatedThumb = true;
                    }
                }
                else
                {
                    if (MyLog.ERROR)
                    {
                        MyLog.e(TAG, "createThumb:missing File actId=" + sActivityId + " attachId=" + iAttachId);
                        MyLog.e(TAG, "createThumb:thumburl:" + MyUtils.STR(attachEntry.thumburl) + " type=" + attachEntry.type);
                    }

                    String sUrl = attachEntry.thumburl;

                    // A missing thumb is recovered by download: state 10 is recorded, then
                    // AttachDownloadHelper queues a DOWNLOAD_THUMB job for this attach id.
                    if (NetworkUtils.isValidUrl(sUrl))
                    {
                        CopyOfMediaManager.updateAttachState(context, iAttachId, 10); // Downloading
                        AttachDownloadHelper.addJob(context, iAttachId, AttachEntry.DownloadType.DOWNLOAD_THUMB);
                    }
                    else
                    {
                        if (MyLog.ERROR)
                        {
                            MyLog.SrcLoc oSrcLoc = new MyLog.SrcLoc();
                            MyLog.e(TAG, "createThumb:invalid thumburl:" + MyUtils.STR(attachEntry.thumburl), oSrcLoc);
                        }
                    }
                }
            } catch (Exception ex)
            {
                if (MyLog.ERROR)
                    MyLog.e(TAG, "Error creating file thumb " + ex.toString());

                // On any exception the thumb path is resolved again and overwritten with the
                // generic image, so the attachment still ends up with a displayable thumb.
                File fThumb = getFile(context, sActivityId, iAttachId, FileSizeType.THUMB);
                bCreatedThumb = createGenericThumb(context, fThumb, sFileMediaType);
            }

        }

        return bCreatedThumb;
    }

    /**
     * Returns null only for a null entry; otherwise it returns a cached, decoded or generic
     * bitmap. The cache key is the attach id alone, so attach ids are assumed unique across
     * activities.
     */
    public static Bitmap getThumb(Context context, AttachEntry ae)
    {
        Bitmap bmThumb = null;

        if (ae == null)
        {
            if (MyLog.ERROR)
                MyLog.le(TAG, "getThumb:invalid attachEntry");

            bmThumb = null;
        }
        else
        {
            String name = ae.name;
            String sFileMediaType = ae.type;
            String sActivityId = ae.aid;
            int iAttachId = ae.attachid;
            int state = ae.state;

            bmThumb = m_bitmapCache.get(iAttachId);

            if (bmThumb == null)
            {
                File fThumb = getFile(context, sActivityId, iAttachId, FileSizeType.THUMB);

                // An empty file counts as missing, since download deletes failed files but a
                // zero-length thumb can still be left on disk.
                if (fThumb != null && fThumb.exists() && fThumb.isFile() && fThumb.length() != 0)
                {
                    if (MyLog.ERROR_LOCAL)
                        MyLog.le(TAG, "getThumb FILESIZE=" + fThumb.length() + " type=" + ae.type + " size=" + ae.size + " attid=" + ae.attachid
                                + " aid=" + ae.aid + " dnwldtype=" + ae.m_DownloadType);
                    // Thumbs are decoded at full resolution with no sampling; download keeps them
                    // small by rescaling any downloaded thumb over 32000 bytes.
                    bmThumb = BitmapFactory.decodeFile(fThumb.getAbsolutePath());

                    if (bmThumb == null)
                    {
                        // file is corrupt, fall back to the generic thumb
                        if (MyLog.ERROR)
                            MyLog.e(TAG, "getThumb Error retrieving thumb actId=" + sActivityId + " attchId=" + iAttachId + " length="
                                    + fThumb.length() + " exists=" + fThumb.exists());

                        // The generic bitmap is not cached under this id, so the next call tries
                        // the file again.
                        bmThumb = getGenericThumb(context, sFileMediaType);
                    }
                    else
                    {
                        // Push to LRU cache
                        m_bitmapCache.put(iAttachId, bmThumb);
                    }
                }
                else
                {
                    String sUrl = ae.thumburl;

                    if (NetworkUtils.isValidUrl(sUrl))
                    {
                        CopyOfMediaManager.updateAttachState(context, iAttachId, 10); // Downloading
                        AttachDownloadHelper.addJob(context, iAttachId, AttachEntry.DownloadType.DOWNLOAD_THUMB);

                        if (MyLog.DEBUG)
                            MyLog.lw(TAG, "getThumb thumb missing+file is missing let's add to download queue");
                    }
                    else
                    {
                        if (MyLog.ERROR)
                        {
                            MyLog.SrcLoc oSrcLoc = new MyLog.SrcLoc();
                            MyLog.e(TAG, "getThumb:invalid thumburl:" + MyUtils.STR(ae.thumburl), oSrcLoc);
                        }
                    }

                    // File is missing, use the generic thumb for now
                    bmThumb = getGenericThumb(context, sFileMediaType);
                }
            }
        }

        return bmThumb;
    }

    // deletes leftover activities-* files and the businessteam dir, once
    public static void oneTimeCleanup(Context context)
    {
        // Deletes files whose names start with "activities-" and the businessteam directory, but
        // only when the app version code equals CLEANUP_VERSION. The flag is set after the first
        // run on any version, so later versions never delete. Any exception is swallowed before
        // the flag is set, so the attempt repeats on the next call.
        try
        {
            boolean bOneTimeCleanupDone = BCAPreference.getBoolPref(context, ONE_TIME_CLEANUP_DONE, false);

            if (bOneTimeCleanupDone == false)
            {
                if (AndroidUtils.getAppVersionCode(context) == CLEANUP_VERSION)
                {
                    File fFilesDir = context.getFilesDir();
                    long lBeforeSize = FileUtils.sizeOfDirectory(fFilesDir);

                    // listFiles can return null; the resulting NullPointerException is absorbed by
                    // the empty catch.
                    File[] afFiles = fFilesDir.listFiles();

                    for (File fEntry : afFiles)
                    {
                        String sName = fEntry.getName();

                        if (sName.startsWith("activities-"))
                        {
                            if (MyLog.WARNING)
                            {
                                MyLog.w(TAG, "Cleanup:Deleting:" + fEntry.getAbsolutePath());
                            }
                            fEntry.delete();
                        }
                    }

                    String sBusTeamPath = fFilesDir.getAbsolutePath() + "/businessteam";
                    File fBusinessTeam = new File(sBusTeamPath);

                    if (fBusinessTeam.isDirectory())
                    {
                        if (MyLog.WARNING)
                        {
                            MyLog.w(TAG, "Cleanup:Deleting:" + sBusTeamPath);
                        }
                        FileUtils.deleteDir(fBusinessTeam);
                    }

                    long lAfterSize = FileUtils.sizeOfDirectory(fFilesDir);
                    if (MyLog.WARNING)
                    {
                        MyLog.w(TAG, "Cleanup:Done before=" + lBeforeSize + " after="+ lAfterSize);
                    }
                } // if version code is 124

                BCAPreference.setBoolPref(context, ONE_TIME_CLEANUP_DONE, true);
            } // if one time cleanup done
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Opens BCMDB, runs oneTimeCleanup, then compares the attachment folder size with the
     * preference limit. When over the limit, it deletes the oldest full files whose database state
     * is 12 until the excess is covered. Thumbs and files in any other state are never deleted
     * here.
     */
    public static void runCleanup(Context c)
    {
        BCMDB bcmDb = BCMDB.getInstance(c);
        File fAttachmentRootDir = null;
        long lMaxDirSizeBytes = 0;
        long lDirSize = 0;
        int iDeleteCnt = 0;

        try
        {
            bcmDb.open();

            oneTimeCleanup(c);

            if (MyLog.ERROR_LOCAL)
                MyLog.le(TAG, "runCleanup");

            String sAttachDirPath = CopyOfMediaManager.getAttachmentFolderPath(c);
            fAttachmentRootDir = new File(sAttachDirPath);

            if (fAttachmentRootDir != null && fAttachmentRootDir.isDirectory())
            {
                if (MyLog.ERROR)
                    MyLog.le(TAG, "runCleanup dir:" + fAttachmentRootDir.getAbsolutePath());

                // Converts megabytes to bytes; for example, a 50 MB limit gives 50 * 1024 * 1024 =
                // 52,428,800 bytes.
                lMaxDirSizeBytes = BCAPreference.getMaxCacheSizeMb(c) * 1024 * 1024;
                lDirSize = FileUtils.sizeOfDirectory(fAttachmentRootDir);

                // The limit is inclusive: a folder exactly at the limit is also cleaned.
                if (lMaxDirSizeBytes <= lDirSize)
                {
                    if (MyLog.ERROR)
                        MyLog.le(TAG, "runCleanup dir:" + fAttachmentRootDir + " dirSize=" + lDirSize);

                    File[] afActivities = fAttachmentRootDir.listFiles();
                    ArrayList<File> alAttachFiles = new ArrayList<File>();

                    if (MyLog.ERROR)
                        MyLog.le(TAG, "runCleanup limit=" + lMaxDirSizeBytes + " size=" + lDirSize);

                    if (afActivities != null && afActivities.length > 0)
                    {
                        for (File fActivityDir : afActivities)
                        {
                            // Each entry under the root is treated as an activity directory; a
                            // plain file there gives a null listing, and the loop's
                            // NullPointerException ends the whole pass in the catch below.
                            File [] afAttachments = fActivityDir.listFiles();

                            for (File fAttachmentDir : afAttachments)
                            {
                                long lAttachmentDirSize = FileUtils.sizeOfDirectory(fAttachmentDir);
                                String sAttachPath = fAttachmentDir.getAbsolutePath() + File.separator + FileSizeType.FULL;
                                File fAttachment = new File(sAttachPath);

                                if (fAttachment.exists() && fAttachment.isFile())
                                {
                                    // Only attachments already marked 12 in BCMDB become
                                    // candidates, so files still downloading or unknown to the
                                    // database stay on disk.
                                    if (canDeleteAttachment(bcmDb, fAttachmentDir))
                                    {
                                        alAttachFiles.add(fAttachment);
                                        if (MyLog.ERROR_LOCAL)
                                            MyLog.le(TAG, "runCleanup deletable attachment=" + fAttachment.getAbsolutePath() + " fsize="
                                                    + fAttachment.length());
                                    }
                                    else
                                    {
                                        if (MyLog.ERROR_LOCAL)
                                            MyLog.le(TAG, "runCleanup !deletable attachment=" + fAttachment.getAbsolutePath() + " fsize="
                                                    + fAttachment.length());
                                    }
                                }
                                else
                                {
                                    if (MyLog.ERROR_LOCAL)
                                        MyLog.le(TAG, "runCleanup attachment already deleted activityDir=" + fActivityDir.getName()
                                                + " attachDir=" + fAttachmentDir.getName() + " dirSize=" + lAttachmentDirSize);
                                }
                            }
                        }
                    }

                    if (lMaxDirSizeBytes <= lDirSize)
                    {
                        // diff is the number of bytes to free. For example, a 60,000,000-byte
                        // folder against a 52,428,800-byte limit needs 7,571,200 bytes, so the
                        // oldest candidates are deleted until their lengths add up to at least
                        // that much.
                        long diff = lDirSize - lMaxDirSizeBytes;
                        File fOldest = null;

                        if (MyLog.ERROR_LOCAL)
                            MyLog.le(TAG, "runCleanup diff = " + diff);

                        Collections.sort(alAttachFiles, new StalenessComparatorAscending());

                        // delete the oldest files until enough space is freed
                        for (File file : alAttachFiles)
                        {
                            fOldest = file;

                            if (MyLog.ERROR_LOCAL)
                                MyLog.le(TAG, "runCleanup deleting file:" + fOldest + " size = " + fOldest.length() + " diff = " + diff
                                    + " lastModified=" + fOldest.lastModified()
                                    + " date:" + MyUtils.getShortDate(fOldest.lastModified() / 1000, true));

                            // The length is subtracted before the delete, and the delete result is
                            // not checked, so a failed delete still counts toward the target.
                            diff -= fOldest.length();
                            fOldest.delete();

                            iDeleteCnt++;

                            if (diff <= 0)
                            {
                                if (MyLog.ERROR_LOCAL)
                                    MyLog.le(TAG, "runCleanup done deleting file:" + fOldest + " size = " + fOldest.length() + " diff = " + diff);
                                break;
                            }
                        }
                    }
                } // if size is over the limit
                else
                {
                    // within the limit, nothing to clean up
                    return;
                }
            }
            else
            {
                if (MyLog.ERROR_LOCAL)
                    MyLog.le(TAG, "runCleanup: invalid extstore");
            }

            bcmDb.close();
        } catch (Exception e)
        {
            // make sure to close the database
            bcmDb.close();

            if (MyLog.ERROR)
                MyLog.e(TAG, "Error running cleanup : " + MyUtils.getStackTrace(e, true));
        }

        // Logs the count only when files were deleted; a pass that found no candidates stays
        // silent.
        if (iDeleteCnt > 0 && MyLog.WARNING)
        {
            MyLog.w(TAG, "runCleanup:Deleted[" + iDeleteCnt + "] files dirSize[" + lDirSize + "] maxSize[" + lMaxDirSizeBytes + "]");
        }
    }

    /**
     * Each call opens BCMDB, writes the handle and state for pdw.attachid, and closes it again.
     */
    private static void updateAttachHandleAndState(Context context, AttachEntry pdw, String sHandle, int iState)
    {
        if (MyLog.ERROR_LOCAL)
            MyLog.le(TAG, "updateAttHandleAndState:attchid:" + pdw.attachid + " name=" + MyUtils.STR(pdw.name) + " state=" + pdw.state
                    + " newstate=" + iState);

        BCMDB bcmDb = BCMDB.getInstance(context);
        bcmDb.open();
        bcmDb.updateHandleAndState(pdw.attachid, sHandle, iState);
        bcmDb.close();
    }

    /**
     * Opens and closes BCMDB on every call. This class writes 10 when a thumb download is queued,
     * 11 when a download starts and 12 when a file is present; runCleanup and canDeleteAttachment
     * read 12 as removable.
     */
    public static void updateAttachState(Context context, int iAttachId, int iState)
    {
        if (MyLog.ERROR_LOCAL)
            MyLog.le(TAG, "updateAttAndState:attchid:" + iAttachId + " newstate=" + iState);

        if (MyLog.DEBUG)
            MyLog.lw(TAG, "updateImgStatus:attchid:" + iAttachId + " newstate=" + iState);

        BCMDB bcmDb = BCMDB.getInstance(context);
        bcmDb.open();
        bcmDb.updateAttachState(iAttachId, iState);
        bcmDb.close();
    }

    /**
     * Any type other than image or video, audio included, is stored as "file", and the state is
     * reset to 0; pdw is changed in place before the row is updated.
     */
    private static void updateAttachmentAndSetDefaultState(Context context, AttachEntry pdw)
    {
        if (MyLog.ERROR_LOCAL)
            MyLog.le(TAG, "updateAttDefState:attchid:" + pdw.attachid + " name=" + MyUtils.STR(pdw.name) + " state=" + pdw.state);

        BCMDB bcmDb = BCMDB.getInstance(context);
        bcmDb.open();

        if (!pdw.type.equalsIgnoreCase(MEDIA_TYPE_IMAGE) && !pdw.type.equalsIgnoreCase(MEDIA_TYPE_VIDEO))
            pdw.type = "file";

        pdw.state = 0;

        bcmDb.updateAttach(pdw);
        bcmDb.close();
    }

    /**
     * The directory name is parsed as the attach id, for example ".../A7/3" gives 3. The
     * attachment counts as deletable only when BCMDB has that row with state 12; a missing row or
     * any other state gives false.
     */
    private static boolean canDeleteAttachment(BCMDB bcmDb, File fAttachDir)
    {
        boolean bCanDelete = false;

        if (fAttachDir == null)
        {
            if (MyLog.ERROR_LOCAL)
                MyLog.le(TAG, "canDeleteAttach invalid attachDir");
        }

        if (MyLog.ERROR_LOCAL)
            MyLog.le(TAG, "canDeleteAttach dir=" + fAttachDir.getAbsolutePath());

        String sAttachId = fAttachDir.getName();
        int iAttachId = MyUtils.getInt(sAttachId);
        AttachEntry ae = bcmDb.fetchAttach(iAttachId);

        if (ae != null && ae.state == 12)
        {
            bCanDelete = true;
        }
        else
        {
            if (MyLog.ERROR_LOCAL)
                MyLog.le(TAG, "canDeleteAttach dir=" + fAttachDir.getAbsolutePath() + " Couldn't find attachment in DB id=" + iAttachId);

            bCanDelete = false;
        }
        return bCanDelete;
    }

    /**
     * The activity directory name is treated as an SMS id; its attachments count as deletable only
     * when BCMDB no longer has that SMS.
     */
    private static boolean canDeleteSmsAttachments(BCMDB bcmDb, File fActivityDir)
    {
        boolean bCanDelete = false;

        if (fActivityDir == null)
        {
            if (MyLog.ERROR_LOCAL)
                MyLog.le(TAG, "canDelete sms invalid activityDir");
        }
        else
        {
            String sSmsId = fActivityDir.getName();
            boolean bHasSms = bcmDb.hasSms(sSmsId);

            if (MyLog.ERROR_LOCAL)
                MyLog.le(TAG, "canDelete SmsAttachments dir=" + fActivityDir.getAbsolutePath() + " smsId:" + sSmsId + " hasSms=" + bHasSms);

            if (bHasSms)
                bCanDelete = false;
            else
                bCanDelete = true;
        }
        return bCanDelete;
    }

    /**
     * Only an octet-stream type is replaced, by looking up the text after the last dot of the path
     * in Android's MimeTypeMap; for example "/x/report.pdf" looks up "pdf". A null file or any
     * other type returns sMimeType through MyUtils.STR.
     */
    private String getMimeType(File fFile, String sMimeType)
    {
        String sResult = null;

        if (fFile == null)
        {
            sResult = MyUtils.STR(sMimeType);
        }
        else
        {
            String sFileName = fFile.getAbsolutePath();
            int iDotIndex = sFileName.lastIndexOf('.');
            String sExtension = "";

            if (iDotIndex > 0)
                sExtension = sFileName.substring(iDotIndex + 1);

            if (sMimeType.contains("octet-stream"))
            {
                MimeTypeMap myMime = MimeTypeMap.getSingleton();

                String sNewMimeType = myMime.getMimeTypeFromExtension(sExtension);
                MyLog.le(TAG, "MimeType old=" + MyUtils.STR(sMimeType) + " new=" + MyUtils.STR(sNewMimeType));

                sResult = MyUtils.STR(sNewMimeType);
            }
            else
            {
                sResult = MyUtils.STR(sMimeType);
            }
        }

        return sResult;
    }

    /**
     * Uses the same lookup order as getMediaType, first the name and then the file content, and
     * copies the first result's subtype into mime and media type into type. When nothing is found
     * or the library throws, pdw keeps its previous values.
     */
    public static void setMimeData(AttachEntry pdw, File f)
    {
        try
        {
            Collection<MimeType> mtype = MimeUtil.getMimeTypes(pdw.name);

            if (mtype == null || mtype.isEmpty() || !isAcceptable(mtype))
            {
                mtype = MimeUtil.getMimeTypes(f);
            }

            if (mtype != null && !mtype.isEmpty())
            {
                for (MimeType mt : mtype)
                {
                    pdw.mime = mt.getSubType();
                    pdw.type = mt.getMediaType();

                    if (MyLog.ERROR_LOCAL)
                        MyLog.le(TAG, "setMime: mime=" + MyUtils.STR(pdw.mime) + " type=" + MyUtils.STR(pdw.type));

                    break;
                }
            }

        } catch (Exception e)
        {
            if (MyLog.ERROR)
                MyLog.e(TAG, "Failed to get the mime: " + e.toString());
        }
    }

    /**
     * Picks the THUMB or FULL path from m_DownloadType. An existing non-empty file is not fetched
     * again; it is marked 12 and reported as downloaded. Otherwise it marks 11, downloads, and
     * marks 12 on success. On failure or exception the partial file is deleted, false is returned
     * and the state is left as it was.
     */
    public static boolean download(Context context, AttachEntry pdw)
    {
        boolean bDownloaded = false;

        if (pdw == null)
        {
            if (MyLog.WARNING)
                MyLog.lw(TAG, "download attachentry == null");
            return false;
        }

        if (MyLog.DEBUG)
            MyLog.d(TAG, "download aid=" + pdw.aid + " attid=" + pdw.attachid);

        File fFile = null;

        if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB)
            fFile = getFile(context, pdw.aid, pdw.attachid, FileSizeType.THUMB);
        else
            fFile = getFile(context, pdw.aid, pdw.attachid, FileSizeType.FULL);

        try
        {
            // onAttachStart is called even when getFile returned null, and in that case the method
            // returns false without reporting an end.
            if (pdw.iattach != null)
            {
                pdw.iattach.onAttachStart();
            }

            if (fFile == null)
            {
                if (MyLog.WARNING)
                    MyLog.w(TAG, "download:getFile failed aid=" + pdw.aid + " attachid=" + pdw.attachid);
            }
            else if (!fFile.exists() || fFile.length() == 0)
            {
                CopyOfMediaManager.updateAttachState(context, pdw.attachid, 11); // Downloading

                // switch based on download type (thumb or full)

                if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB)
                {
                    if (MyLog.WARNING_LOCAL)
                        MyLog.lw(TAG, "Downloading:THUMB aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fFile.getAbsolutePath()
                                + " thumburl:" + MyUtils.STR(pdw.thumburl));

                    bDownloaded = MediaGetter.downloadMedia(context, pdw.thumburl, pdw.iattach, fFile);

                }
                else
                {
                    if (MyLog.WARNING_LOCAL)
                        MyLog.lw(TAG, "Downloading:FULL aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fFile.getAbsolutePath()
                                + " url:" + MyUtils.STR(pdw.url));

                    bDownloaded = MediaGetter.downloadMedia(context, pdw.url, pdw.iattach, fFile);
                }

                if (bDownloaded)
                {
                    updateAttachState(context, pdw.attachid, 12);

                    // A failing onAttachReady callback is ignored, so it cannot undo a download
                    // that was already recorded as 12.
                    try
                    {
                        if (pdw.iattach != null)
                        {
                            pdw.iattach.onAttachReady();
                        }
                    } catch (Exception ex)
                    {

                    }

                    if (MyLog.ERROR_LOCAL)
                    {
                        if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB)
                        {
                            MyLog.le(TAG, "Downloaded:size=" + fFile.length() + " aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: "
                                    + fFile.getAbsolutePath() + " thumburl:" + MyUtils.STR(pdw.thumburl));
                        }
                        else
                            MyLog.le(TAG, "Downloaded:size=" + fFile.length() + " aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: "
                                    + fFile.getAbsolutePath() + " url:" + MyUtils.STR(pdw.url));
                    }

                    // a downloaded thumbnail that is too large gets scaled down
                    boolean bCreateThumb = false;
                    // Only downloaded thumbs are checked; for example, a 45,000-byte thumb exceeds
                    // the 32000-byte threshold and is rewritten by createThumb at the device
                    // thumbnail size, while a 20,000-byte one is kept as served.
                    if ((pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB) && fFile.length() > 32000)
                    {
                        bCreateThumb = true;
                        if (MyLog.ERROR_LOCAL)
                        {
                            MyLog.le(TAG, "Downloading:THUMB TOO LARGE:create THUMB[" + bCreateThumb + "] size=" + fFile.length() + " aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: " + fFile.getAbsolutePath()  + " url:" + MyUtils.STR(pdw.thumburl));
                        }
                    }
                    
                    if (bCreateThumb)
                    {
                        // setMimeData runs first so pdw.type comes from the downloaded content;
                        // createThumb passes that type to createGenericThumb if decoding fails.
                        // The rotation is 0, so no rotation is applied.
                        setMimeData(pdw, fFile);
                        int iRotate = 0;

                        boolean bThumbCreated = createThumb(context, pdw, iRotate);

                        if (!bThumbCreated)
                        {
                            if (MyLog.ERROR_LOCAL)
                                MyLog.le(TAG, "createThumb:failed type=" + pdw.type);
                        }
                        else
                        {
                            File fThumb = getFile(context, pdw.aid, pdw.attachid, FileSizeType.THUMB);

                            if (MyLog.WARNING_LOCAL)
                            {
                                if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB)
                                {
                                    MyLog.lw(TAG, "Downloading: created THUMB newsize=" + fThumb.length() + " aid:" + pdw.aid + " attachid:"
                                            + pdw.attachid + " path: " + fThumb.getAbsolutePath() + " thumburl:" + MyUtils.STR(pdw.thumburl));
                                }
                                else
                                MyLog.lw(TAG, "Downloading: created THUMB newsize=" + fThumb.length() + " aid:" + pdw.aid + " attachid:"
                                        + pdw.attachid + " path: " + fThumb.getAbsolutePath() + " url:" + MyUtils.STR(pdw.url));
                            }
                        }
                    }
                    else
                    {
                        if (MyLog.ERROR_LOCAL)
                        {
                            if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB)
                            {
                                MyLog.le(TAG, "Downloaded:Not creating thumb size=" + fFile.length() + " aid:" + pdw.aid + " attachid:"
                                        + pdw.attachid + " path: " + fFile.getAbsolutePath() + " thumburl:" + MyUtils.STR(pdw.thumburl));
                            }
                            else
                                MyLog.le(TAG, "Downloaded:Not creating thumb size=" + fFile.length() + " aid:" + pdw.aid + " attachid:"
                                    + pdw.attachid + " path: " + fFile.getAbsolutePath() + " url:" + MyUtils.STR(pdw.url));
                        }
                    }
                }
                else
                {
                    if (MyLog.ERROR_LOCAL)
                    {
                        if (pdw.m_DownloadType == AttachEntry.DownloadType.DOWNLOAD_THUMB)
                        {
                            MyLog.le(TAG, "Download Failed deleting...:size=" + fFile.length() + " aid:" + pdw.aid + " attachid:" + pdw.attachid + " path: "
                                    + fFile.getAbsolutePath() + " thumburl:" + MyUtils.STR(pdw.thumburl));
                        }
                    }

                    // The failed or partial file is removed, so a later call sees it missing and
                    // downloads again instead of taking the existing-file shortcut.
                    if (fFile != null)
                    {
                        fFile.delete();
                    }
                }
            }
            else
            {
                if (MyLog.ERROR_LOCAL)
                {
                    MyLog.le(TAG, "File already exists, not downloading again: " + pdw.aid + " attachid:" + pdw.attachid + " path: "
                            + fFile.getAbsolutePath() + " fileSize=" + fFile.length());
                }

                bDownloaded = true;

                CopyOfMediaManager.updateAttachState(context, pdw.attachid, 12); // downloaded
            }
        } catch (Exception ex)
        {
            if (MyLog.WARNING_LOCAL)
                MyLog.lw(TAG, "download:Error activity:" + pdw.aid + " attach:" + pdw.attachid + " ex=" + ex);

            if (fFile != null)
                fFile.delete();

            bDownloaded = false;
        }

        return bDownloaded;
    }
    
    /**
     * Returns the copy in the app's external files directory, or null when FileUtils.copyFile
     * reports failure.
     */
    public static File copyToExternalTempFile(Context context, File fInput, String sTempFileName)
    {
        File fOutput = CopyOfMediaManager.getExternalTempFile(context, sTempFileName);
        boolean bResult = FileUtils.copyFile(fInput, fOutput);

        if (bResult != true)
            fOutput = null;

        return fOutput;
    }

    /**
     * getExternalFilesDir can return null when external storage is unavailable; File's constructor
     * then treats the name as a relative path. Everything after the File is built only logs, and
     * only when debug logging is on.
     */
    public static File getExternalTempFile(Context context, String sTempFileName)
    {
        File fTempFile = new File(context.getExternalFilesDir(null), sTempFileName);

        if (MyLog.DEBUG)
        {
            if (fTempFile != null)
                MyLog.d(TAG, "getExtTmpFile filename=" + fTempFile.getAbsolutePath());

            File fExtCacheDir = context.getExternalCacheDir();

            if (fExtCacheDir != null)
                MyLog.d(TAG, "getExtTmpFile extCacheDir=" + fExtCacheDir.getAbsolutePath());

            File fExtStoreDir = Environment.getExternalStorageDirectory();

            if (fExtStoreDir != null)
                MyLog.d(TAG, "getExtTmpFile extCacheDir=" + fExtStoreDir.getAbsolutePath());
        }


        return fTempFile;
    }

    /**
     * Targets the same path as getExternalTempFile and returns File.delete's result, which is
     * false when the file is absent.
     */
    private boolean deleteExternalTempFile(Context context, String sTempFileName)
    {
        boolean bResult = false;
        File fTempFile = new File(context.getExternalFilesDir(null), sTempFileName);

        if (fTempFile != null)
        {
            bResult = fTempFile.delete();
        }

        return bResult;
    }
}
