package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.screen.IFinishResultListener;
import com.norrolor.android.bca.util.MediaManager;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture, a video or a file, or takes a picture or video with the camera, in one
 * chooser, and reports through IAttachListener2. Like ProfilePictureHelper it registers itself
 * with the host, which hands the activity result to onFinishResult once. After onAttachComplete
 * the getters describe the chosen item.
 */
public class AttachHelper implements IFinishResultListener {

	private static final String TAG = "AttachHelper";
	private static final int REQUEST_ATTACH = 568;
	private static final int THUMB_SIZE = 96;

	public enum AttachType {
		PIC,
		VID,
		FILE
	}

	private final Activity m_activity;
	private final AttachType m_type;
	private final IAttachListener2 m_listener;

	/** Where the camera writes; a MediaStore row made before the chooser opens. */
	private Uri m_uriCamera = null;
	private Uri m_uriPath = null;
	private String m_sName = "";
	private long m_lSize = 0;
	private String m_sDecodedPath = null;
	private int m_iRotation = -1;
	private MediaManager.MediaQuality m_mediaQuality = MediaManager.MediaQuality.HIGH;
	private Bitmap m_bmThumb = null;

	public AttachHelper(Activity act, AttachType type, IAttachListener2 listener) {
		m_activity = act;
		m_type = type;
		m_listener = listener;
	}

	public void execute() {
		final Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
		String sTitle;
		if (m_type == AttachType.PIC) {
			pickIntent.setType("image/*");
			sTitle = "Attach a picture";
		} else if (m_type == AttachType.VID) {
			pickIntent.setType("video/*");
			sTitle = "Attach a video";
		} else {
			pickIntent.setType("*/*");
			sTitle = "Attach a file";
		}
		final Intent chooserIntent = Intent.createChooser(pickIntent, sTitle);
		if (m_type != AttachType.FILE) {
			final Intent cameraIntent = new Intent(m_type == AttachType.PIC
					? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
			m_uriCamera = getTempUri();
			if (m_uriCamera != null) {
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, m_uriCamera);
				cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
		}
		m_listener.setListener(this);
		try {
			m_activity.startActivityForResult(chooserIntent, REQUEST_ATTACH);
		} catch (final Exception exc) {
			if (MyLog.ERROR) MyLog.e(TAG, "Exception while attach intent: " + exc.getMessage());
			m_listener.removeListener(this);
			dropCameraRow();
			AndroidUtils.showToastMsg(m_activity, "Couldn't start the picker");
		}
	}

	private Uri getTempUri() {
		try {
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, "ATT_" + System.currentTimeMillis());
			return m_activity.getContentResolver().insert(m_type == AttachType.PIC
					? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			if (MyLog.WARNING) MyLog.w(TAG, "getTempUri:" + e.toString());
			return null;
		}
	}

	/** Removes the camera's row when the camera was not used. */
	private void dropCameraRow() {
		if (m_uriCamera != null && !m_uriCamera.equals(m_uriPath)) {
			try {
				m_activity.getContentResolver().delete(m_uriCamera, null, null);
			} catch (Exception e) {
				if (MyLog.WARNING) MyLog.w(TAG, "dropCameraRow:" + e.toString());
			}
		}
	}

	/**
	 * A picked item comes back as the result's data; a camera result often has none, and then the
	 * item is the row the camera wrote.
	 */
	@Override
	public void onFinishResult(final int reqcode, final int rescode, final Intent i) {
		if (MyLog.DEBUG) MyLog.d(TAG, "onFinishResult reqcode=" + reqcode + " rescode=" + rescode);
		if (reqcode != REQUEST_ATTACH || rescode != Activity.RESULT_OK) {
			dropCameraRow();
			m_listener.onAttachCancelled();
			return;
		}
		m_uriPath = (i != null && i.getData() != null) ? i.getData() : m_uriCamera;
		dropCameraRow();
		if (m_uriPath != null) {
			readDetails();
		}
		m_listener.onAttachComplete();
	}

	private void readDetails() {
		final ContentResolver resolver = m_activity.getContentResolver();
		Cursor c = null;
		try {
			c = resolver.query(m_uriPath, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
			if (c != null && c.moveToFirst()) {
				m_sName = MyUtils.STR(c.getString(0));
				m_lSize = c.isNull(1) ? 0 : c.getLong(1);
			}
		} catch (Exception e) {
			if (MyLog.WARNING) MyLog.w(TAG, "readDetails:" + e.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		m_sDecodedPath = getRealPathFromContentUri(m_uriPath);
		File file = m_sDecodedPath == null ? null : new File(m_sDecodedPath);
		if (MyUtils.isEmpty(m_sName)) {
			m_sName = file != null ? file.getName() : MyUtils.STR(m_uriPath.getLastPathSegment());
		}
		if (m_lSize <= 0 && file != null) {
			m_lSize = file.length();
		}
		if (m_type == AttachType.PIC) {
			// Only pictures are re-encoded on import, so only they follow the quality setting.
			int iQuality = BCAPreference.getMediaQuality(m_activity, MediaManager.MediaQuality.HIGH.toInt());
			for (MediaManager.MediaQuality q : MediaManager.MediaQuality.values()) {
				if (q.toInt() == iQuality) {
					m_mediaQuality = q;
				}
			}
			m_iRotation = readRotation();
		}
		m_bmThumb = makeThumb();
		if (MyLog.DEBUG) MyLog.d(TAG, "readDetails name=" + m_sName + " size=" + m_lSize + " path=" + MyUtils.STR(m_sDecodedPath));
	}

	private int readRotation() {
		try {
			switch (new ExifInterface(m_sDecodedPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	private Bitmap makeThumb() {
		Bitmap bmThumb = null;
		try {
			if (m_type == AttachType.PIC) {
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(m_sDecodedPath, opts);
				opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / THUMB_SIZE);
				opts.inJustDecodeBounds = false;
				bmThumb = BitmapFactory.decodeFile(m_sDecodedPath, opts);
			} else if (m_type == AttachType.VID) {
				bmThumb = ThumbnailUtils.createVideoThumbnail(m_sDecodedPath, MediaStore.Images.Thumbnails.MICRO_KIND);
			}
		} catch (Exception e) {
			if (MyLog.WARNING) MyLog.w(TAG, "makeThumb:" + e.toString());
		}
		return bmThumb != null ? bmThumb : MediaManager.getGenericThumb(m_activity, m_type.name());
	}

	/**
	 * A file path for the item: the DATA column when it names a readable file, otherwise a copy
	 * in the cache directory, since the import copies from a path. A file Uri gives its path.
	 */
	public String getRealPathFromContentUri(Uri uri) {
		if (uri == null) {
			return null;
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (uri.equals(m_uriPath) && m_sDecodedPath != null) {
			return m_sDecodedPath;
		}
		String sPath = null;
		Cursor c = null;
		try {
			c = m_activity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (c != null && c.moveToFirst()) {
				sPath = c.getString(0);
			}
		} catch (Exception e) {
			sPath = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (sPath == null || !new File(sPath).canRead()) {
			sPath = copyToCache(uri);
		}
		return sPath;
	}

	private String copyToCache(Uri uri) {
		String sName = MyUtils.isEmpty(m_sName) ? "attachment" : m_sName.replace('/', '_');
		File fCopy = new File(m_activity.getCacheDir(), System.currentTimeMillis() + "_" + sName);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = m_activity.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(fCopy);
			byte[] buf = new byte[8192];
			int iRead;
			while ((iRead = in.read(buf)) > 0) {
				out.write(buf, 0, iRead);
			}
			out.close();
			in.close();
			return fCopy.getAbsolutePath();
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "copyToCache:" + e.toString());
			closeQuietly(out);
			fCopy.delete();
			return null;
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// nothing more to do
			}
		}
	}

	public Uri getPath() {
		return m_uriPath;
	}

	public AttachType getType() {
		return m_type;
	}

	public long getLsize() {
		return m_lSize;
	}

	public String getName() {
		return m_sName;
	}

	public String getDecodedpath() {
		return m_sDecodedPath;
	}

	public int getRotation() {
		return m_iRotation;
	}

	public MediaManager.MediaQuality getMediaQuality() {
		return m_mediaQuality;
	}

	/**
	 * The size the attachment will have once stored at its media quality, e.g. "2MB".
	 */
	public String getFileSizeStringForMediaQuality() {
		return MediaManager.MediaUsageReport.getFileSizeString(m_mediaQuality.getImageSize(m_lSize));
	}

	public Bitmap getThumb() {
		return m_bmThumb;
	}
}
