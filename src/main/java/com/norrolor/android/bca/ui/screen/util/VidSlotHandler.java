/*
 * Sets up the video entries of a media slot once, at construction. Each entry in state 11 shows
 * only its progress indicator. Every other entry hides progress, gets its thumbnail and gets a
 * click listener. A click opens the full-size file with ACTION_VIEW through a content Uri. If the
 * file is missing, the click queues a download with AttachDownloadHelper and opens the file once
 * the download is ready.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.util.MediaManager;
import com.norrolor.utils.MyLog;

import java.io.File;

public class VidSlotHandler {

	private final static String tag = "vidslthdlr"; 
			
	private Activity activity;
	private Context context;
	private MediaSlotHandler.MediaSlot slot;

	public VidSlotHandler(Activity act, MediaSlotHandler.MediaSlot slot){
		this.activity = act;
		this.context = act;
		this.slot = slot;
		initialize();
	}
	
	private void initialize(){
		
		// Only the first entry's type is checked, and every entry is then cast to MediaVid, so
		// contents must hold only MediaVid items.
		if(slot == null || slot.contents.isEmpty() || !(slot.contents.get(0) instanceof MediaSlotHandler.MediaSlot.MediaVid))
			return;

		int id = 0;
		for(Object mp : slot.contents){
			// A final copy of the position is captured for the listeners, which read the entry
			// from slot.contents again each time they run.
			final int indidx = id;
			MediaSlotHandler.MediaSlot.MediaVid mpp = (MediaSlotHandler.MediaSlot.MediaVid) mp;
			
			// Entries without a slot view are skipped, but id still advances, so tags and indices
			// keep matching list positions.
			if(mpp.slot != null){
	
				MyLog.le(tag, "State is: " + ((MediaSlotHandler.MediaSlot.MediaVid) slot.contents.get(indidx)).mdata.state + " image is: " + 
						((MediaSlotHandler.MediaSlot.MediaVid) slot.contents.get(indidx)).mdata.attachid);
				// Entries in state 11 get no click listener and no thumbnail.
				if(((MediaSlotHandler.MediaSlot.MediaVid) slot.contents.get(indidx)).mdata.state == 11){
					mpp.progress.setVisibility(View.VISIBLE);
				} else{
					mpp.progress.setVisibility(View.INVISIBLE);
					// The tag is the entry's position in contents.
					mpp.slot.setTag(id);
					mpp.slot.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Play the video / start the media player thingy
							AttachEntry ae = ((MediaSlotHandler.MediaSlot.MediaVid) slot.contents.get(indidx)).mdata;
							File file = MediaManager.getFile(context, ae.aid, ae.attachid, MediaManager.FileSizeType.FULL);
							
							if(file != null && file.exists()){
								Intent intent = new Intent();
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse("content://com.norrolor.android.bca.fileprovider" + "/" + file.getAbsolutePath()), "video/*");
								activity.startActivity(intent);
							}
							
							else {
								// The listener is cleared so repeated taps cannot queue more
								// downloads. It is restored when the download is ready.
								final View.OnClickListener self = this;
								v.setOnClickListener(null);
								mpp.progress.setVisibility(View.VISIBLE);

								// The callback is stored on the entry's AttachEntry before addJob
								// is called, so it is in place when the job reports progress.
								AttachDownloadHelper ach = AttachDownloadHelper.getPhotoDownloadHelper(context);
								((MediaSlotHandler.MediaSlot.MediaVid) slot.contents.get(indidx)).mdata.iattach = 
									new AttachDownloadHelper.IShowAttach() {

										@Override
										public void onProgress(int progress) {
										}

										@Override
										public void onAttachStart() {
										}

										@Override
										public void onAttachReady() {
											// The view changes are posted to the UI thread, while
											// the file check and startActivity below run on
											// whatever thread calls onAttachReady.
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													mpp.progress.setVisibility(View.INVISIBLE);
													// Restores the listener captured as self, so the
													// next tap plays the downloaded file.
													mpp.slot.setOnClickListener(self);
												}
											});

											AttachEntry ae = ((MediaSlotHandler.MediaSlot.MediaVid) slot.contents.get(indidx)).mdata;
											File file = MediaManager.getFile(context, ae.aid, ae.attachid, MediaManager.FileSizeType.FULL);
											if(file != null && file.exists()){
												Intent intent = new Intent();
												intent.setAction(android.content.Intent.ACTION_VIEW);
												intent.setDataAndType(Uri.parse("content://com.norrolor.android.bca.fileprovider" + "/" + file.getAbsolutePath()), "video/*");
												activity.startActivity(intent);
											}
										}

									};
									ach.addJob(context, ((MediaSlotHandler.MediaSlot.MediaVid) slot.contents.get(indidx)).mdata, AttachEntry.DownloadType.DOWNLOAD_FILE);
							}
						}
					});
	
					mpp.thumb.setImageBitmap(MediaManager.getThumb(context, mpp.mdata));
				}
			}
			id++;
		}
	}	
}
