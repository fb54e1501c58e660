package com.norrolor.android.bca;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.norrolor.android.bca.util.MediaManager;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Hands stored attachment files to other apps, read-only. It answers two forms under one
 * authority: content://AUTHORITY/<activity id>/<attach id>/<name> from getUri, and
 * content://AUTHORITY/<absolute path> as the slot handlers build it. Only files under the
 * attachments folder are served.
 */
public class AttachmentProvider extends ContentProvider {

	private static final String TAG = "AttachmentProvider";

	public static final String AUTHORITY = "com.norrolor.android.bca.fileprovider";

	/**
	 * The Uri of the full-size file of an attachment. The name is kept as the last segment, so
	 * other apps see it as the display name and the type follows its extension.
	 */
	public static Uri getUri(Context context, String sActivityId, int iAttachId, String sName) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
				.appendPath(MyUtils.STR(sActivityId)).appendPath(Integer.toString(iAttachId))
				.appendPath(MyUtils.isEmpty(sName) ? "attachment" : sName).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * The path form starts with a second slash ("//data/..."); the getUri form has the activity id
	 * and the attach id as its first two segments.
	 */
	private File getFile(Uri uri) throws FileNotFoundException {
		File file = null;
		String sPath = uri.getPath();
		List<String> segments = uri.getPathSegments();
		if (sPath != null && sPath.startsWith("//")) {
			file = new File(sPath.substring(1));
		} else if (segments.size() >= 2) {
			file = MediaManager.getFile(getContext(), segments.get(0), MyUtils.getInt(segments.get(1)),
					MediaManager.FileSizeType.FULL);
		}
		try {
			String sRoot = new File(MediaManager.getAttachmentFolderPath(getContext())).getCanonicalPath() + File.separator;
			if (file == null || !file.getCanonicalPath().startsWith(sRoot) || !file.isFile()) {
				throw new FileNotFoundException("No attachment for " + uri);
			}
		} catch (IOException e) {
			throw new FileNotFoundException("No attachment for " + uri);
		}
		return file;
	}

	private String getName(Uri uri) {
		String sPath = uri.getPath();
		return (sPath != null && sPath.startsWith("//")) ? null : uri.getLastPathSegment();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String sMode) throws FileNotFoundException {
		if (MyLog.DEBUG) MyLog.d(TAG, "openFile:" + uri + " mode=" + sMode);
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Answers the display name and size that share targets ask for.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = getFile(uri);
		} catch (FileNotFoundException e) {
			if (MyLog.WARNING) MyLog.w(TAG, "query:" + e.getMessage());
			return null;
		}
		String sName = getName(uri);
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { sName != null ? sName : file.getName(), file.length() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String sName = getName(uri);
		int iDot = sName == null ? -1 : sName.lastIndexOf('.');
		return iDot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(sName.substring(iDot + 1).toLowerCase());
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
