package com.norrolor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static file and directory helpers.
 */
public class FileUtils {
	private static final String TAG = "FileUtils";

	/**
	 * Bytes of all files under the directory (or of the file itself).
	 */
	public static long sizeOfDirectory(File fDir) {
		if (fDir == null || !fDir.exists()) {
			return 0L;
		}
		if (!fDir.isDirectory()) {
			return fDir.length();
		}
		long lSize = 0L;
		File[] afFiles = fDir.listFiles();
		if (afFiles != null) {
			for (File f : afFiles) {
				lSize += sizeOfDirectory(f);
			}
		}
		return lSize;
	}

	/**
	 * Deletes the file, or the directory with everything in it. True when it is gone.
	 */
	public static boolean deleteDir(File fDir) {
		if (fDir == null) {
			return false;
		}
		File[] afFiles = fDir.listFiles();
		if (afFiles != null) {
			for (File f : afFiles) {
				deleteDir(f);
			}
		}
		return fDir.delete() || !fDir.exists();
	}

	/**
	 * Copies fSrc to fDst, replacing it. False on any error (the output may then be partial).
	 */
	public static boolean copyFile(File fSrc, File fDst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(fSrc);
			out = new FileOutputStream(fDst);
			byte[] abBuf = new byte[8192];
			int iRead;
			while ((iRead = in.read(abBuf)) > 0) {
				out.write(abBuf, 0, iRead);
			}
			return true;
		} catch (Exception e) {
			if (MyLog.ERROR) MyLog.e(TAG, "copyFile failed " + fSrc + " -> " + fDst + " " + e);
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Moves everything in fOldDir into fNewDir (made when missing), then removes fOldDir. True
	 * when every entry moved.
	 */
	public static boolean renameDir(File fOldDir, File fNewDir) {
		if (!fNewDir.exists() && !fNewDir.mkdirs()) {
			return false;
		}
		boolean bResult = true;
		File[] afFiles = fOldDir.listFiles();
		if (afFiles != null) {
			for (File f : afFiles) {
				File fTarget = new File(fNewDir, f.getName());
				if (f.isDirectory() && fTarget.isDirectory()) {
					bResult &= renameDir(f, fTarget);
				} else {
					if (fTarget.exists()) {
						deleteDir(fTarget);
					}
					if (!f.renameTo(fTarget)) {
						if (MyLog.ERROR) MyLog.e(TAG, "renameDir:failed to move " + f + " -> " + fTarget);
						bResult = false;
					}
				}
			}
		}
		if (bResult) {
			fOldDir.delete();
		}
		return bResult;
	}
}
