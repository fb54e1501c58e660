/*
 * Downloads remote photos on a low-priority background thread, turns each into square 96-pixel and
 * 36-pixel PNG thumbnails under the app's internal files directory, and serves them from in-memory
 * caches. Callers queue PhotoDownload jobs through addJob on the shared instance. A worker thread
 * waits ten seconds, drains the queue, writes each image to a temp file, derives both thumbnails
 * from it and then deletes the temp folder. The static getThumb and getSmallThumb read the stored
 * files, keyed by photo type and numeric id, into two SparseArray caches, and fall back to a
 * per-type default image built from a drawable resource. overWriteThumb and moveOverThumb change
 * stored files and evict the matching cache entries so the next lookup reloads from disk.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.SparseArray;

import com.norrolor.android.bca.R;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PhotoDownloadHelper_NOT_USED {
	private static final String tag = "PhotoDownloadHelper";

	/**
	 * Full thumbnails are stored as 96 by 96 pixel squares, and default images are scaled to
	 * exactly these sizes.
	 */
	public static final int THUMBNAIL_HEIGHT = 96;
	public static final int THUMBNAIL_WIDTH = 96;
	/**
	 * Small thumbnails are 36 by 36; imageThumbSmall uses SMALL_THUMB_HEIGHT for both sides, which
	 * works because the cropped source is square.
	 */
	public static final int SMALL_THUMB_HEIGHT = 36;
	public static final int SMALL_THUMB_WIDTH = 36;
	
	/**
	 * Equal to Integer.MAX_VALUE, so the bound check in getHash fails only for an id of exactly
	 * that value.
	 */
	private static final int MAX_PAIR = 2147483647;
	
	/**
	 * Upper bound in pixels for each side of the square that croppedBitmap cuts.
	 */
	private static final int MAX_DIMENSIONAL_THRESHOLD = 600;
	

	/**
	 * Every thumbnail path is filesDir/thumbnails/<folder>/<name>; downloads land first in
	 * thumbnails/temp, which startDownload removes after each drained batch.
	 */
	private static final String PARENT = "thumbnails";
	private static final String TEMP = "temp";
	/**
	 * File name of the per-type fallback image, stored beside the id-named thumbnails in the
	 * type's folder.
	 */
	private static final String DEFAULT = "default";
	/**
	 * Only DIRECTORY and FEED map to these folders when downloading and reading; any other type
	 * resolves to the thumbnails folder itself.
	 */
	private static final String THUMBS_FOLDER_DIR = "directory";
	private static final String THUMBS_FOLDER_DIR_SMALL = "microdirectory";
	private static final String THUMBS_FOLDER_TEAM = "team";
	private static final String THUMBS_FOLDER_TEAM_SMALL = "microteam";
	
	/**
	 * The contact folders are used only by the default-image builders.
	 */
	private static final String THUMBS_FOLDER_CTT = "contact";
	private static final String THUMBS_FOLDER_CTT_SMALL = "microcontact";
	private static final String THUMBS_FOLDER_CTT_FAV = "contact_fav";
	private static final String THUMBS_FOLDER_CTT_FAV_SMALL = "microcontact_fav";

	private static final String THUMBS_FOLDER_CTT_P = "contact_p";
	private static final String THUMBS_FOLDER_CTT_P_SMALL = "microcontact_p";
	private static final String THUMBS_FOLDER_CTT_P_FAV = "contact_p_fav";
	private static final String THUMBS_FOLDER_CTT_P_FAV_SMALL = "microcontact_p_fav";

	
	/**
	 * Process-wide caches of decoded thumbnails keyed by getHash(type ordinal, id); they have no
	 * size bound, and entries leave only through removeFromCache.
	 */
	private static SparseArray<Bitmap> thumbCache = new SparseArray<Bitmap>();
	private static SparseArray<Bitmap> smallthumbCache = new SparseArray<Bitmap>();

	/**
	 * Set by the constructor on API levels below 11; getThumb reads it but takes no action on it.
	 */
	private static boolean isUNDERPRIVILEDGED = false;
	private Activity activity;
	private Context context;

	private static PhotoDownloadHelper_NOT_USED ph = null;


	/**
	 * Private, so instances come only from getPhotoDownloadHelper; the context is kept for
	 * getFilesDir during downloads.
	 */
	private PhotoDownloadHelper_NOT_USED(Context context) {
		if (MyLog.WARNING)
			MyLog.lw(tag, "INIT Download helper" );
		this.context = context;
		if (Build.VERSION.SDK_INT < 11) {
			isUNDERPRIVILEDGED  = true;
		}
	}
	
	/**
	 * Returns the shared instance and creates it on the first call; the context passed on later
	 * calls is ignored, so the first caller's context serves every download.
	 */
	public static PhotoDownloadHelper_NOT_USED getPhotoDownloadHelper(Context context) {
		if (ph == null) {
			ph = new PhotoDownloadHelper_NOT_USED(context);
		} 
		return ph;
	}
	

	/**
	 * Queues a job and makes sure a worker is running. The check and restart happen under the same
	 * monitor that removeFromQ holds when it clears thread on an empty queue. A job added while
	 * the worker is finishing is therefore either polled by that worker or starts a fresh one.
	 */
	public void addJob(PhotoDownload download) {
		if (queue == null) {
			queue = new LinkedList<PhotoDownload>();
		}
		synchronized (this) {
		addToQ(download);
		// thread starts as an unstarted placeholder, so isAlive is false and the first job always
		// launches a new worker.
		if (thread == null || thread.isAlive() == false || thread.getState() == Thread.State.TERMINATED) {
			if (MyLog.WARNING)
				MyLog.lw(tag, "Thread started to download PICs");
			// launch thread to download photos
			thread = new Thread(downloadTask);
			// A failure to lower the priority is only logged; the thread starts anyway.
			try {
				thread.setPriority(Thread.MIN_PRIORITY);
			} catch (Exception e) {
				if (MyLog.ERROR)
					MyLog.e(tag, "FAILED setting thread priority: " + e.toString());
			}
			thread.start();
		}
		}
	}

	
	/**
	 * Called only from addJob while this monitor is already held; the inner lock on queue guards
	 * the list itself.
	 */
	private synchronized void addToQ(PhotoDownload download) {
		synchronized (queue) {
			queue.add(download);
		}
	}
	
	/**
	 * Returns the next job, or null when none are left; on null it also clears thread so that
	 * addJob knows to start a new worker.
	 */
	private synchronized PhotoDownload removeFromQ() {
		if (queue == null) {
			return null;
		} else {
			synchronized (queue) {
				PhotoDownload next = queue.poll();
				if (next == null) {
					thread = null;
				}
				return next;
			}
		}
	}
	
	/**
	 * Worker body: runs at the lowest process priority and sleeps ten seconds first, so jobs added
	 * during that pause are handled in the same pass. It then downloads jobs one at a time until
	 * removeFromQ returns null. An interrupted sleep is logged and the loop still runs.
	 */
	private void startDownload() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Thread pre-sleep interrupted... " + e.getMessage());
		}
		try {
			PhotoDownload pdw;  
			while ((pdw = removeFromQ()) != null) {
				download(pdw);
			}
			
			// delete temporary folder
			File intStore = context.getFilesDir();
			// Temp files are needed only to build thumbnails, so the whole temp folder goes once
			// the queue is empty.
			delete (new File(intStore + "/" + PhotoDownloadHelper_NOT_USED.PARENT + "/" + PhotoDownloadHelper_NOT_USED.TEMP));

		} catch (Exception e) {
			// An exception ends this pass. Jobs left in the queue wait until the next addJob,
			// which sees the dead thread and starts another worker.
			if (MyLog.ERROR)
				MyLog.e(tag, "Error deleting temp/DOWNLOADING: " + e.toString());
		}
	}
	
	/**
	 * Recursively deletes files under f. A directory is itself deleted only when it lists as
	 * empty; one that had entries has its contents deleted but stays in place.
	 */
	private void delete(File f) {
		if (f != null && f.exists()) {
			if (f.isFile()) { f.delete(); }
			else if (f.isDirectory()) {
				String[] fs = f.list();
				if (fs != null && fs.length > 0) {
					for (int i = 0; i<fs.length; i++) {
						File fd = new File(f, fs[i]);
						delete (fd);
					}
				} else {
					f.delete();
				}
			}
		}
	}

	/**
	 * Processes one job. It skips the job if its full thumbnail already exists, if the url
	 * contains "silhouette", or if the url is empty, so readers get the default image instead.
	 * Otherwise it streams the body into temp/<id> and builds both thumbnail sizes from that file.
	 */
	private void download(PhotoDownload pdw) {
		if (MyLog.DEBUG) MyLog.d(tag, "download");

		if (pdw == null || exists(pdw)) {
			return;
		}

		if (silhouette(pdw)) {
			return;
		}
		
		if (pdw == null || MyUtils.isEmpty(pdw.url)) {
			return;
		}
		try {	
			if (MyLog.DEBUG)
				print(pdw);
			
			File intStore = context.getFilesDir();
			File dir = new File(intStore + "/" + PhotoDownloadHelper_NOT_USED.PARENT + "/" + PhotoDownloadHelper_NOT_USED.TEMP);
			dir.mkdirs();
			File f = new File(dir, "" + pdw.id);
			// createNewFile only matters for a new file; FileOutputStream below truncates an
			// existing one anyway.
			if (!f.exists()) { f.createNewFile(); }	
			

			// Each download builds its own client with a 5 second connect timeout and a 20 second
			// read timeout; a timeout throws into the catch and skips the thumbnails for this job.
			HttpGet oHttpGet = new HttpGet(pdw.url);
			// Apache HTTP client
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpclient.execute(oHttpGet);
			
		    InputStream inpStr = response.getEntity().getContent();
		    // The nested finally blocks close the file and then the network stream even when a
		    // read or write fails.
		    try {
		    FileOutputStream file = new FileOutputStream(f);
		    try {

	        byte data[] = new byte[1024];
	        
	        long total = 0;
	        long l2 =  response.getEntity().getContentLength();
	        int count;
	        
	        // Copies 1024 bytes at a time until read returns -1 at end of stream.
	        while ((count = inpStr.read(data)) > 0) { 
	            total += count;
	            file.write(data, 0, count);
		   }
		    } finally {
	        file.close();
		    }
		    } finally {
	        inpStr.close();
		    }
	 
	        // Both thumbnails come from the same temp file; the full-size one is written first,
	        // and it is the file that exists checks on later runs.
	        setThumbnail(f, pdw);
	        setSmallThumbnail(f, pdw);
			
		} catch (Exception e) {
			if (MyLog.WARNING)
				MyLog.w(tag, "Error downloading activity attach: " +e.toString());
		}
	}
	
	/**
	 * Logs the job's fields when INFO logging is on, printing "null" for missing strings.
	 */
	private void print(PhotoDownload pdw) {
		if (MyLog.INFO) {
			MyLog.e(tag, "PRINT OF PDW: " + 
					"\n  ID: " + (pdw.id == null ? "null" : pdw.id) + 
					"  name: " + (pdw.name == null ? "null" : pdw.name) + "  size: " + (pdw.size) +
					" url: " +(pdw.url == null ? "null" : pdw.url)
					);
		}
	}

	/**
	 * Looks for filesDir/thumbnails/<type folder>/<id>; only the full-size thumbnail is checked,
	 * not the small one.
	 */
	private boolean exists(PhotoDownload pdw) {
		File intStore = context.getFilesDir();
		File dir = new File(intStore + "/" + PhotoDownloadHelper_NOT_USED.PARENT + "/" + (pdw.type == PhotoType.DIRECTORY ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_DIR : (pdw.type == PhotoType.FEED ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_TEAM : "")));
		File retval = new File(dir, "" + pdw.id);
		if (retval != null && retval.exists() && retval.isFile()) {
			if (MyLog.INFO)
				MyLog.i(tag, "Thumb already here, skipping");
			return true;
		}
		return false;
	}
	
	/**
	 * True when the url text contains "silhouette"; such jobs are never downloaded.
	 */
	private boolean silhouette(PhotoDownload pdw) {
		return pdw != null && pdw.url != null && pdw.url.contains("silhouette");
	}

	/**
	 * Writes the 96-pixel PNG for the job into the type's full-size folder and replaces any older
	 * file with the same id. IO errors are logged and not rethrown.
	 */
	private void setThumbnail(File f, PhotoDownload pdw) {
		try {
			File intStore = context.getFilesDir();

			File dir = new File(intStore + "/" + PhotoDownloadHelper_NOT_USED.PARENT + "/" + (pdw.type == PhotoType.DIRECTORY ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_DIR : (pdw.type == PhotoType.FEED ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_TEAM : "")));	
			dir.mkdirs();
			File thumb = new File(dir, "" + pdw.id);
			if (MyLog.WARNING)
				MyLog.lw(tag, "setThumb:storing [" + f.getAbsoluteFile() + "] as [" + thumb.getAbsoluteFile() + "]");
			
			// The bytes are produced before the old file is deleted, so an exception while
			// decoding leaves the previous thumbnail in place.
			byte[] thumbBytes = imageThumb (f);
			if (thumb != null && thumb.exists()) {
				thumb.delete();
			}
			thumb.createNewFile();
			FileOutputStream fos = new FileOutputStream(thumb);
			fos.write(thumbBytes);
			fos.close();
		} catch (IOException e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Error creating file thumb " + e.toString());
		}
	}
	
	/**
	 * Same as setThumbnail, but writes the 36-pixel version into the matching micro folder.
	 */
	private void setSmallThumbnail(File f, PhotoDownload pdw) {
		try {
			File intStore = context.getFilesDir();

			File dir = new File(intStore + "/" + PhotoDownloadHelper_NOT_USED.PARENT + "/" + (pdw.type == PhotoType.DIRECTORY ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_DIR_SMALL : (pdw.type == PhotoType.FEED ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_TEAM_SMALL : "")));	
			dir.mkdirs();
			File thumb = new File(dir, "" + pdw.id);
			if (MyLog.WARNING)
				MyLog.lw(tag, "setThumb:storing [" + f.getAbsoluteFile() + "] as [" + thumb.getAbsoluteFile() + "]");
			
			byte[] thumbBytes = imageThumbSmall (f);
			if (thumb != null && thumb.exists()) {
				thumb.delete();
			}
			thumb.createNewFile();
			FileOutputStream fos = new FileOutputStream(thumb);
			fos.write(thumbBytes);
			fos.close();
		} catch (IOException e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Error creating file thumb " + e.toString());
		}
	}
	

	/**
	 * Cuts a square from the top-left corner of the bitmap, with side min(width, height, 600).
	 * srcRect and dstRect are built the same size, so dx and dy are 0 and both insets do nothing;
	 * pixels are copied 1:1 with no centring or scaling. Example: an 800x500 input clamps to w=600
	 * and h=500, giving a 500x500 copy of its top-left region.
	 */
	private Bitmap croppedBitmap(Bitmap mBitmap) {
		int h = mBitmap.getHeight();
		int w = mBitmap.getWidth();
		if (h > MAX_DIMENSIONAL_THRESHOLD) { h = MAX_DIMENSIONAL_THRESHOLD; }
		if (w > MAX_DIMENSIONAL_THRESHOLD) { w = MAX_DIMENSIONAL_THRESHOLD; }
		int mOutputX,mOutputY;
		if (h>w) {
			mOutputX = w;
			mOutputY = w;
		} else {
			mOutputX = h;
			mOutputY = h;
		}

		Bitmap croppedImage = Bitmap.createBitmap(mOutputX, mOutputY, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(croppedImage);
		Rect srcRect = new Rect(0, 0, mOutputX, mOutputY);
		Rect dstRect = new Rect(0, 0, mOutputX, mOutputY);
		float dx = (float)(srcRect.width() - dstRect.width()) / 2;
		float dy = (float)(srcRect.height() - dstRect.height()) / 2;
        srcRect.inset((int)Math.max(0, dx), (int)Math.max(0, dy));
        dstRect.inset((int)-Math.min(0, dx), (int)-Math.min(0, dy));
        canvas.drawBitmap(mBitmap, srcRect, dstRect, null);
        return croppedImage;
	}
	
	/**
	 * Decodes the file twice: first only the bounds, to choose a sample size, then the pixels at
	 * that reduced size in ARGB_8888. The result is cropped square and scaled to 96 high, with
	 * width 96 times the aspect ratio, which is 1 after the crop. It is returned as PNG bytes. A
	 * file that cannot be decoded makes decodeFile return null, and the next call then throws.
	 */
	@SuppressLint("NewApi")
	private byte[] imageThumb (File f) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inDither = false;
        options.inInputShareable = true;
  
        Bitmap.Config mBitmapConfig = Bitmap.Config.ARGB_8888;
        // first pass only reads the bounds
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = mBitmapConfig;
        Bitmap imageBitmapt = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        imageBitmapt.setHasAlpha(true);
       
		Bitmap imageBitmap = croppedBitmap(imageBitmapt);
		
		Float width = Float.valueOf(imageBitmap.getWidth());
		Float height = Float.valueOf(imageBitmap.getHeight());
		imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) (THUMBNAIL_WIDTH * Float.valueOf((width /height) )), THUMBNAIL_HEIGHT, false);
		int offsetX = (int) ((THUMBNAIL_WIDTH - imageBitmap.getWidth()) / 2);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 75 does not change the output.
		imageBitmap.compress(Bitmap.CompressFormat.PNG, 75, baos);
		byte[] byteArray = baos.toByteArray();
		return byteArray;
	}
	
	
	/**
	 * Builds the 36-pixel thumbnail the same way. The sample size still targets 96 pixels, so the
	 * decoded image stays roughly that size or larger before the final scale to 36 by 36.
	 */
	@SuppressLint("NewApi")
	private byte[] imageThumbSmall (File f) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inDither = false;
        options.inInputShareable = true;
  
        Bitmap.Config mBitmapConfig = Bitmap.Config.ARGB_8888;
        // first pass only reads the bounds
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = mBitmapConfig;
        Bitmap imageBitmapt = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        imageBitmapt.setHasAlpha(true);
       
		Bitmap imageBitmap = croppedBitmap(imageBitmapt);
		
		Float width = Float.valueOf(imageBitmap.getWidth());
		Float height = Float.valueOf(imageBitmap.getHeight());
		imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) (SMALL_THUMB_HEIGHT * Float.valueOf((width /height) )), SMALL_THUMB_HEIGHT, false);
		int offsetX = (int) ((THUMBNAIL_WIDTH - imageBitmap.getWidth()) / 2);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		imageBitmap.compress(Bitmap.CompressFormat.PNG, 75, baos);
		byte[] byteArray = baos.toByteArray();
		return byteArray;
	}
	
	
	
	/**
	 * Picks the BitmapFactory sample size from the bounds that a bounds-only decode left in
	 * options. It takes the smaller of the rounded height and width ratios, so both sides stay
	 * near or above the request. Example: 800x600 against 96x96 gives round(6.25)=6 and
	 * round(8.33)=8, so 6. Images within the request on both sides keep 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
		final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    return inSampleSize;
	}
	
	
	/**
	 * Returns the full-size thumbnail for a type and numeric id. It tries the cache first, then
	 * decodes and caches the stored file, and otherwise uses the type's default image. An id of -1
	 * never hits the cache.
	 */
	public static Bitmap getThumb(Context context, PhotoType type, int id) {
    	if (isUNDERPRIVILEDGED) {}
    	Bitmap rv = getCacheHit(type, id);
    	if (rv == null) {
    		File intStore = context.getFilesDir();
    		File dir = new File(intStore + "/" + PhotoDownloadHelper_NOT_USED.PARENT + "/" + (type == PhotoType.DIRECTORY ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_DIR : (type == PhotoType.FEED ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_TEAM : "")));
    		File retval = new File(dir, "" + id);
    		if (retval != null && retval.exists() && retval.isFile()) {
   				rv = setCache (type, id, retval, true);
    		} else {
    			// the default image is not put in the cache
    			rv = setCache (type, id, getGenericDrawable(context, type), false);
    		}
    	}
    	return rv;
	}

    /**
     * An id of -1 skips the lookup and returns null, so getThumb always goes to disk for it.
     */
    private static Bitmap getCacheHit(PhotoType type, int id) {
    	if (id ==-1) {return null;}
    	int upid = getHash(type.ordinal(), id);
    	return thumbCache.get(upid);
    }
    
	/**
	 * Combines the type ordinal and the id into one SparseArray key. The multiplier is the count
	 * of PhotoType constants, so adding or reordering constants changes every key.
	 */
	private static int getHash(int ordinal, int id) {
		int rv;
				
		if (ordinal < MAX_PAIR && id < MAX_PAIR) {
			// Each id gets one slot per type: type ordinal 1 with id 5 gives 5 * 6 + 1 = 31.
			// Both caches and removeFromCache use this same key, so every lookup must go
			// through this method.
			rv = id * PhotoType.values().length + ordinal;
			
		} else { 
			// Reached only for an id equal to Integer.MAX_VALUE; ^ here is bitwise XOR, not a
			// power.
			rv = ordinal + (id ^ 2) + id;
		}

		return rv;
	}
	
	private static Bitmap getSmallCacheHit(PhotoType type, int id) {
    	if (id ==-1) {return null;}
    	int upid = getHash(type.ordinal(), id);
    	return smallthumbCache.get(upid);
    }
    
    /**
     * Decodes f and caches the result only when include is true. getThumb passes false for default
     * images, so a cached default never masks a thumbnail stored later for that id. A decode
     * exception is logged and yields null.
     */
    private static Bitmap setCache(PhotoType type, int id, File f, boolean include) {
    	int upid = getHash(type.ordinal(), id);
    	Bitmap value = null;
		try {
			value = BitmapFactory.decodeFile(f.getAbsolutePath());
			if (include)
				thumbCache.append(upid, value);
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(tag, "Error appendning to cache" + e.toString());
		}
		return value;
    }
    
	/**
	 * Small-cache twin of setCache.
	 */
	private static Bitmap setSmallCache(PhotoType type, int id, File f, boolean include) {
    	int upid = getHash(type.ordinal(), id);
    	Bitmap value = null;
		try {
			value = BitmapFactory.decodeFile(f.getAbsolutePath());
			if (include)
				smallthumbCache.append(upid, value);
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(tag, "Error appendning to small cache" + e.toString());
		}
		return value;
    }
    
	/**
	 * Evicts the key from both caches so the next getThumb or getSmallThumb reloads from disk;
	 * SparseArray.remove does nothing for a missing key.
	 */
	public static void removeFromCache(PhotoType type, int id) {
        int upid = getHash(type.ordinal(), id);
		try {
			smallthumbCache.remove(upid);
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(tag, "Error removing to small cache" + e.toString());
		}
		try {
			thumbCache.remove(upid);
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(tag, "Error removing to  cache" + e.toString());
		}
    }
    
	/**
	 * Returns the type's default image file. On first use it creates the file by scaling the
	 * type's drawable to 96x96 and saving it as PNG; later calls return the existing file.
	 */
	private static File getGenericDrawable(Context context, PhotoType type) {
		// create default for particular type
		File retval = null;
	    try {
	    	File intStore = context.getFilesDir();
			File dir = new File(intStore + "/" + PhotoDownloadHelper_NOT_USED.PARENT + "/" + (	
					type == PhotoType.DIRECTORY ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_DIR : 
				(type == PhotoType.FEED ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_TEAM : 
				(type == PhotoType.CONTACT ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_CTT : 
				(type == PhotoType.CONTACT_FAV ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_CTT_FAV : 
				(type == PhotoType.PCONTACT ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_CTT_P : (type == PhotoType.PCONTACT_FAV ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_CTT_P_FAV : "")))))));
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			retval = new File(dir, PhotoDownloadHelper_NOT_USED.DEFAULT);
			if (retval != null && retval.exists() && retval.isFile()) {
				return retval;
			}
			
			retval.createNewFile();
			BitmapFactory.Options options = new BitmapFactory.Options();

			Resources resources = context.getResources();

			int resId = 0;
			// Each current PhotoType has a branch here; a constant without one keeps resId at 0.
			if (type == PhotoType.DIRECTORY) {
				resId = R.drawable.bt_user_image;
			}  else if (type == PhotoType.FEED) {
				resId = R.drawable.bt_team_image;
			}
			else if (type == PhotoType.CONTACT) {
				resId = R.drawable.contacts_image_3;
			} 
			else if (type == PhotoType.CONTACT_FAV) {
				resId = R.drawable.contacts_fav;
			}
			else if (type == PhotoType.PCONTACT) {
				resId = R.drawable.contacts_image_3_p;
			} 
			else if (type == PhotoType.PCONTACT_FAV) {
				resId = R.drawable.contacts_fav_p;
			}
			
			Bitmap imageBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, resId, options), THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, false);
			FileOutputStream out = new FileOutputStream(retval);
		    
		    imageBitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
		    out.close();
	    } catch (IOException e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Error creating file thumb " + e.toString());
		}
	    return retval;
	}
	
	/**
	 * Small-size counterpart of getThumb, reading the micro folders and the small cache.
	 */
	public static Bitmap getSmallThumb(Context context, PhotoType type, int id) {
		Bitmap rv = getSmallCacheHit(type, id);
    	if (rv == null) {
    		File intStore = context.getFilesDir();
    		File dir = new File(intStore + "/" + PhotoDownloadHelper_NOT_USED.PARENT + "/" + 
    				(type == PhotoType.DIRECTORY ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_DIR_SMALL : 
    					(type == PhotoType.FEED ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_TEAM_SMALL : ""))
    				);
    		
    		File retval = new File(dir, "" + id);
    		if (retval != null && retval.exists() && retval.isFile()) {
   				rv = setSmallCache (type, id, retval, true);
    		} else {
    			// the default image is not put in the cache
    			rv = setSmallCache (type, id, getGenericDrawableSmall(context, type), false);
    		}
    	}
    	return rv;
	}

	/**
	 * Same as getGenericDrawable, but writes a 36x36 default into the type's micro folder.
	 */
	private static File getGenericDrawableSmall(Context context, PhotoType type) {
		// create default for particular type
		File retval = null;
	    try {
	    	File intStore = context.getFilesDir();
			File dir = new File(intStore + "/" + PhotoDownloadHelper_NOT_USED.PARENT + "/" + (
					type == PhotoType.DIRECTORY ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_DIR_SMALL : 
				(type == PhotoType.FEED ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_TEAM_SMALL : 
				(type == PhotoType.CONTACT ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_CTT_SMALL : 
				(type == PhotoType.CONTACT_FAV ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_CTT_FAV_SMALL : 
				(type == PhotoType.PCONTACT ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_CTT_P_SMALL : 
					(type == PhotoType.PCONTACT_FAV ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_CTT_P_FAV_SMALL : "")))))));
			
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			retval = new File(dir, PhotoDownloadHelper_NOT_USED.DEFAULT);
			if (retval != null && retval.exists() && retval.isFile()) {
				return retval;
			}
			
			retval.createNewFile();
			BitmapFactory.Options options = new BitmapFactory.Options();

			Resources resources = context.getResources();

			int resId = 0;
			if (type == PhotoType.DIRECTORY) {
				resId = R.drawable.bt_user_image;
			}  else if (type == PhotoType.FEED) {
				resId = R.drawable.bt_team_image;
			}
			else if (type == PhotoType.CONTACT) {
				resId = R.drawable.contacts_image_3;
			} 
			else if (type == PhotoType.CONTACT_FAV) {
				resId = R.drawable.contacts_fav;
			}
			else if (type == PhotoType.PCONTACT) {
				resId = R.drawable.contacts_image_3_p;
			} 
			else if (type == PhotoType.PCONTACT_FAV) {
				resId = R.drawable.contacts_fav_p;
			}
			
			Bitmap imageBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, resId, options), SMALL_THUMB_WIDTH, SMALL_THUMB_HEIGHT, false);
			FileOutputStream out = new FileOutputStream(retval);
		    
		    imageBitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
		    out.close();
	    } catch (IOException e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Error creating file thumb " + e.toString());
		}
	    return retval;
	}

	/**
	 * Replaces the stored full-size thumbnail for id with bt, saved as PNG, then evicts both cache
	 * entries so readers pick up the new file. A non-numeric id still gets its file written but
	 * cannot be evicted, and the parse error is logged.
	 */
	public static void overWriteThumb(Context context, PhotoType type, String id, Bitmap bt) {
		try {
			File intStore = context.getFilesDir();
			File dir = new File(intStore + "/" + PhotoDownloadHelper_NOT_USED.PARENT + "/" + (type == PhotoType.DIRECTORY ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_DIR : (type == PhotoType.FEED ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_TEAM : "")));	
			dir.mkdirs();
			File thumb = new File(dir, "" + id);
			
			
			if (thumb != null && thumb.exists()) {
				thumb.delete();
			}
			thumb.createNewFile();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bt.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			FileOutputStream fos = new FileOutputStream(thumb);
			fos.write(byteArray);
			fos.close();
			
			try {
				removeFromCache(type, Integer.parseInt(id));
			} catch (Exception e) {
				if (MyLog.ERROR)
					MyLog.e(tag, "Error parsing id thumb " + e.toString());
			}
			
		} catch (IOException e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Error creating file thumb " + e.toString());
		}
	}

	/**
	 * Renames the old id's full-size file to the new id within the type's folder, then evicts the
	 * old id's cache entries. If the old file is absent nothing is renamed, and the new id's cache
	 * entries are not touched.
	 */
	public static void moveOverThumb(Context context, PhotoType type, String old, String nw) {
		try {
			File intStore = context.getFilesDir();
			File dir = new File(intStore + "/" + PhotoDownloadHelper_NOT_USED.PARENT + "/" + (type == PhotoType.DIRECTORY ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_DIR : (type == PhotoType.FEED ? PhotoDownloadHelper_NOT_USED.THUMBS_FOLDER_TEAM : "")));	
			dir.mkdirs();
			File thumb = new File(dir, "" + old);
			File newthumb = new File(dir, "" + nw);
			
			if (thumb != null && thumb.exists()) {
				thumb.renameTo(newthumb);
			}
			
			try {
				removeFromCache(type, Integer.parseInt(old));
			} catch (Exception e) {
				if (MyLog.ERROR)
					MyLog.e(tag, "Error parsing id thumb " + e.toString());
			}
			
		} catch (Exception e) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Error creating file thumb " + e.toString());
		}
	}
	
	/**
	 * Pending jobs in FIFO order; poll in removeFromQ takes from the head.
	 */
	private LinkedList<PhotoDownload> queue = new LinkedList<PhotoDownload>();
	/**
	 * Placeholder that is never started; it only gives addJob a non-null value to test.
	 */
	Thread thread = new Thread();
	
	/**
	 * Body of every worker thread that addJob starts.
	 */
	Runnable downloadTask = new Runnable() {
		@Override
		public void run() {
			startDownload();
		}
	};
	
	/**
	 * getHash uses the ordinals, and only DIRECTORY and FEED have download folders; the other
	 * constants have their own folders only for default images.
	 */
	public static enum PhotoType {
		DIRECTORY, FEED, CONTACT, CONTACT_FAV, PCONTACT, PCONTACT_FAV;
	}

	/**
	 * One queued job. id becomes the file name and must parse as an int for the cache-eviction
	 * paths; size is only printed.
	 */
	public static class PhotoDownload {
		public PhotoType type;
		public String name;
		public String url; 
		public int size;
		public String id; 

		public PhotoDownload(PhotoType type, String name, String url, int size, String id) {
			super();
			this.type = type;
			this.name = name;
			this.url = url;
			this.size = size;
			this.id = id;
		}
	}
}
