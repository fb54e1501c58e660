package com.norrolor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.FileOutputStream;

/**
 * Static bitmap helpers: sampled decoding and downscaled copies.
 */
public class ImageUtils {
	private static final String TAG = "ImageUtils";

	/**
	 * EXIF tags carried over by scaleImage.
	 */
	private static final String[] EXIF_TAGS = {
			ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
			ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_FOCAL_LENGTH,
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
			ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
			ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_PROCESSING_METHOD };

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps both sides at or
	 * above the requested size.
	 */
	public static Bitmap decodeSampledBitmapFromFilePath(String sPath, int iReqWidth, int iReqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sPath, options);
		int iSampleSize = 1;
		if (options.outHeight > iReqHeight || options.outWidth > iReqWidth) {
			int iHalfHeight = options.outHeight / 2;
			int iHalfWidth = options.outWidth / 2;
			while ((iHalfHeight / iSampleSize) >= iReqHeight && (iHalfWidth / iSampleSize) >= iReqWidth) {
				iSampleSize *= 2;
			}
		}
		options.inSampleSize = iSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(sPath, options);
	}

	/**
	 * Writes sDstPath as sSrcPath decoded with iSampleSize and compressed with the format and
	 * quality. With bPreserveExif the source's EXIF tags are copied to a JPEG output.
	 */
	public static boolean scaleImage(String sSrcPath, String sDstPath, int iSampleSize, Bitmap.CompressFormat format,
			int iQuality, boolean bPreserveExif) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(1, iSampleSize);
		Bitmap bm = BitmapFactory.decodeFile(sSrcPath, options);
		if (bm == null) {
			if (MyLog.ERROR) MyLog.e(TAG, "scaleImage:failed to decode " + sSrcPath);
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(sDstPath);
			if (!bm.compress(format, iQuality, out)) {
				return false;
			}
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "scaleImage:failed to write " + sDstPath + " " + e);
			return false;
		} finally {
			bm.recycle();
			try {
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
		if (bPreserveExif && format == Bitmap.CompressFormat.JPEG) {
			try {
				ExifInterface exifSrc = new ExifInterface(sSrcPath);
				ExifInterface exifDst = new ExifInterface(sDstPath);
				for (String sTag : EXIF_TAGS) {
					String sValue = exifSrc.getAttribute(sTag);
					if (sValue != null) {
						exifDst.setAttribute(sTag, sValue);
					}
				}
				exifDst.saveAttributes();
			} catch (Exception e) {
				// the scaled image is written; only its EXIF data is missing
				if (MyLog.WARNING) MyLog.w(TAG, "scaleImage:EXIF copy failed " + e);
			}
		}
		return true;
	}
}
