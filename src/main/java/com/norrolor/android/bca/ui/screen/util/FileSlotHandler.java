/*
 * Binds a media slot's file entries to their views (name, size, progress indicator) and attaches a
 * click handler to each. A click resolves the local file through MediaManager. If the file is
 * missing, the handler disables itself, shows progress, installs an IShowAttach callback on the
 * entry and queues a download. When that download is ready, the handler is restored and the file
 * is opened. Opening sends a VIEW intent with a content URI and a MIME type detected by mime-util,
 * first from the name, then from the file content.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.util.MediaManager;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class FileSlotHandler {

	private static final String tag = "fileslthdlr";
	/**
	 * Decimal units: 1 KB is 1000 bytes and 1 MB is 1,000,000 bytes.
	 */
	private static final long KB = 1000;
	private static final long MB = KB * KB;

	private Context context;
	private MediaSlotHandler.MediaSlot mediaSlot;
	
    static {
       // Registered once when the class loads; MimeUtil.getMimeTypes consults these detectors.
       MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
       MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.ExtensionMimeDetector");
       MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.OpendesktopMimeDetector");
    }
	public FileSlotHandler(Activity ctx, MediaSlotHandler.MediaSlot mediaSlot) {
		this.context = ctx;
		this.mediaSlot = mediaSlot;
		initialize();
	}

	private void initialize() {
		if (mediaSlot == null || mediaSlot.contents.isEmpty() || !(mediaSlot.contents.get(0) instanceof MediaSlotHandler.MediaSlot.MediaFile)) {
			return;
		}
		for (int idx = 0, len = mediaSlot.contents.size(), id = 0; idx < len; idx++, id++) {
			final MediaSlotHandler.MediaSlot.MediaFile mpp = (MediaSlotHandler.MediaSlot.MediaFile) mediaSlot.contents.get(idx);
			// Entries without a slot view are skipped, but id still advances so it keeps matching
			// the entry's position in contents.
			if (mpp.slot == null) continue;
			mpp.heading.setText(mpp.mdata.name);
			mpp.desc.setVisibility(View.INVISIBLE);
			mpp.size.setText(this.getSize(mpp.mdata.size));
			// set attach
			final int indidx = id;
			MyLog.le(tag, "State is: "+ ((MediaSlotHandler.MediaSlot.MediaFile) mediaSlot.contents.get(indidx)).mdata.state + " image is: " + ((MediaSlotHandler.MediaSlot.MediaFile) mediaSlot.contents.get(indidx)).mdata.attachid);
			// Entries in state 11 show progress and get no click handler.
			if (((MediaSlotHandler.MediaSlot.MediaFile) mediaSlot.contents.get(indidx)).mdata.state == 11) {
				mpp.progress.setVisibility(View.VISIBLE);
			} else {
				mpp.progress.setVisibility(View.INVISIBLE);
				mpp.slot.setTag(id);
				mpp.slot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Open the file, downloading it first if needed
						AttachEntry ae = ((MediaSlotHandler.MediaSlot.MediaFile) mediaSlot.contents.get(indidx)).mdata;
                        final File file = MediaManager.getFile(context,ae.aid, ae.attachid, MediaManager.FileSizeType.FULL);
						if (file == null || !file.exists()) {
							// Download file ...
							final View.OnClickListener self = this;
							// Clearing the listener stops repeat taps from queueing more downloads
							// until onAttachReady puts self back.
							v.setOnClickListener(null);
							mpp.progress.setVisibility(View.VISIBLE);
							AttachDownloadHelper ach = AttachDownloadHelper.getPhotoDownloadHelper(context);
							((MediaSlotHandler.MediaSlot.MediaFile) mediaSlot.contents.get(indidx)).mdata.iattach = new AttachDownloadHelper.IShowAttach() {
								@Override
								public void onProgress(int prog) { }
								@Override
								public void onAttachReady() {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mpp.progress.setVisibility(View.INVISIBLE);
											mpp.slot.setOnClickListener(self);
										}
									});
                                    AttachEntry ae = ((MediaSlotHandler.MediaSlot.MediaFile) mediaSlot.contents.get(indidx)).mdata;
                                    final File file = MediaManager.getFile(context,ae.aid, ae.attachid, MediaManager.FileSizeType.FULL);

									if (file != null && file.exists()) {
                                        if (file != null) {
                                            openFile(file, ((MediaSlotHandler.MediaSlot.MediaFile) mediaSlot.contents.get(indidx)).mdata.name);
                                        }
									}
								}
								@Override
								public void onAttachStart() { }
							};
							ach.addJob(context, ((MediaSlotHandler.MediaSlot.MediaFile) mediaSlot.contents.get(indidx)).mdata, AttachEntry.DownloadType.DOWNLOAD_FILE);
						} else if (file != null && file.exists()) {
							openFile(file, ((MediaSlotHandler.MediaSlot.MediaFile) mediaSlot.contents.get(indidx)).mdata.name);
						}

					}
				});
			}
		}
	}

	private void openFile(File file, String name) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file's absolute path is appended to the app's provider authority.
		Uri uri = Uri.parse("content://com.norrolor.android.bca.fileprovider/" + file.getAbsolutePath());
        intent.setDataAndType(uri, setMimeData(file, name));
		List<ResolveInfo> list = this.context.getPackageManager().queryIntentActivities(intent, 0);
		// The intent is started only if some activity resolves it; otherwise a toast is shown.
		if (list.size() > 0) {
			this.context.startActivity(intent);
		} else {
			AndroidUtils.showToastMsg(this.context,"Cannot find a suitable application to open this file");
		}
	}

    /**
     * Returns "type/subtype" of the first detected type, or an empty string when nothing is
     * detected or detection throws.
     */
    private String setMimeData(File file, String name) {
        String retval = "";
        // Get the mime type from the file name, else from the file itself
        try {
            Collection mtype = MimeUtil.getMimeTypes(name);
            // If name-based detection finds nothing or its first type is octet-stream, the file
            // content is examined instead.
            if(mtype == null || mtype.isEmpty() || !isAcceptable(mtype))   {
                mtype = MimeUtil.getMimeTypes(file);
            }
            if (mtype != null && !mtype.isEmpty()) {
                for (Iterator iter = mtype.iterator(); iter.hasNext(); ) {
                    MimeType mt = (MimeType) iter.next();
                    retval = mt.getMediaType() + "/" + mt.getSubType();
                    if(MyLog.WARNING)MyLog.e("fileslthdlr", "FIle mime is: " + mt.getMediaType() + " type: " + mt.getSpecificity() + " actid: " + mt.getSubType() + " name: " + name);
                    break;
                }
            }
        } catch (Exception e) {
            if(MyLog.ERROR)MyLog.e("fileslthdlr", "Failed to get the mime: " + e.toString());
        }
        return retval;
    }

    private boolean isAcceptable(Collection mtype) {
        boolean acceptable = false;
        // Checks only the first type; the caller has already made sure the collection is
        // non-empty.
        MimeType mt = (MimeType) mtype.iterator().next();
        String ret = mt.getSubType();
        if (ret == null || !ret.equalsIgnoreCase("octet-stream")){
            acceptable = true;
        }
        return acceptable;
    }

    /**
     * Integer division truncates: 2,500,000 bytes shows "2 MB", 999,999 shows "999 KB", 500 shows
     * "0 KB", and a negative size gives an empty string.
     */
    private CharSequence getSize(long size) {
		if (size < 0) return "";
		if (size/MB > 0) {
			int msize = (int) (size/MB);
			return msize +" MB";
		}
		int ksize = (int) (size/KB);
		return ksize + " KB";
	}
}
