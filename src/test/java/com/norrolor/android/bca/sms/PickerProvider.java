package com.norrolor.android.bca.sms;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.norrolor.android.bca.Host;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

/**
 * Test code: the gallery or file app the attachment picker returns from. It answers
 * content://sms.test.picker/<name> with the name, size and type of a picked file; the bytes come
 * from the content resolver's registered stream (under Robolectric on Java 17 without
 * --add-opens java.base/java.io, closing a provider's ParcelFileDescriptor throws).
 */
public class PickerProvider extends ContentProvider {
	static final String AUTHORITY = "sms.test.picker";
	private static final HashMap<String, byte[]> s_hmFiles = new HashMap<>();

	/** A picked file: the Uri the picker hands back. */
	static Uri put(String sName, byte[] abData) {
		Uri uri = Uri.parse("content://" + AUTHORITY + "/" + sName);
		s_hmFiles.put(sName, abData);
		shadowOf(Host.app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(abData));
		return uri;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] asProjection, String sSelection, String[] asArgs, String sOrder) {
		String[] asColumns = asProjection != null ? asProjection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		MatrixCursor c = new MatrixCursor(asColumns);
		Object[] aoRow = new Object[asColumns.length];
		for (int i = 0; i < asColumns.length; i++)
			aoRow[i] = OpenableColumns.DISPLAY_NAME.equals(asColumns[i]) ? uri.getLastPathSegment()
					: OpenableColumns.SIZE.equals(asColumns[i]) ? s_hmFiles.get(uri.getLastPathSegment()).length : null;
		c.addRow(aoRow);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		String sName = uri.getLastPathSegment();
		return sName.endsWith(".png") ? "image/png" : sName.endsWith(".mp4") ? "video/mp4" : "application/pdf";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String s, String[] as) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String s, String[] as) {
		return 0;
	}
}
