package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.util.MediaManager;

import java.io.File;

public class PicSlotHandler {
	
	private Activity activity;
	private Context context;
	private MediaSlotHandler.MediaSlot mediaSlot;
	private RelativeLayout outerAnchor;
	private static final String tag = "picslthdlr";
	
	/**
	 * All the work happens in initialize; the instance needs no further calls.
	 */
	public PicSlotHandler(Activity activity, MediaSlotHandler.MediaSlot mediaSlot) {
		this.activity = activity;
		this.context = activity;
		this.mediaSlot = mediaSlot;
        initialize();
	}
	
	private void initialize(){
        if(mediaSlot != null){
            if(!mediaSlot.contents.isEmpty()){
                // Runs only when the first element is a MediaPic, and every element is then cast
                // to MediaPic, so the whole list must hold picture holders.
                if(mediaSlot.contents.get(0) instanceof MediaSlotHandler.MediaSlot.MediaPic){
                	int id = 0;
                    for(final Object mp : mediaSlot.contents){
                    	final MediaSlotHandler.MediaSlot.MediaPic mpp = (MediaSlotHandler.MediaSlot.MediaPic)mp;
                    	// Holders without a slot are skipped, but id still advances, so indidx
                    	// always equals the holder's position in contents.
                    	if(mpp.slot != null){
                            final int indidx = id; 
                    		if(((MediaSlotHandler.MediaSlot.MediaPic)mediaSlot.contents.get(indidx)).mdata.state 
                    				== 11){
                            	mpp.progress.setVisibility(View.VISIBLE);
                            	AttachDownloadHelper
                            			.getPhotoDownloadHelper(context);
                            } else{
                            	mpp.progress.setVisibility(View.INVISIBLE);
	                        	mpp.slot.setTag(id);
	                        	mpp.slot.setOnClickListener(new View.OnClickListener() {
	                                @Override
	                                public void onClick(View v) {
	                                		// The entry is read again at tap time rather than
	                                		// captured, so it reflects the current contents.
	                                		AttachEntry ae = ((MediaSlotHandler.MediaSlot.MediaPic)mediaSlot.contents.get(indidx)).mdata;
											final File file = MediaManager.getFile(context, ae.aid, 
													ae.attachid, MediaManager.FileSizeType.FULL);
				        					if(file != null && file.exists()){
												final Intent intent = new Intent();
												intent.setAction(android.content.Intent.ACTION_VIEW);
												// The content URI is the fixed provider authority
												// followed directly by the file's absolute path.
												Uri uri = Uri.parse("content://com.norrolor.android.bca.fileprovider/" 
														+ file.getAbsolutePath());
												intent.setDataAndType(uri, "image/*");
												activity.startActivity(intent);
				        					} else{
				        						// Removing the listener stops further taps from
				        						// queuing more downloads while this one runs; it is
				        						// restored when the download is ready.
				        						final View.OnClickListener self = this;
				        						v.setOnClickListener(null);
				            					// The spinner stays visible until onAttachReady
				            					// hides it.
				            					mpp.progress.setVisibility(View.VISIBLE);
				            					AttachDownloadHelper ach = AttachDownloadHelper
				            							.getPhotoDownloadHelper(context);
				            					((MediaSlotHandler.MediaSlot.MediaPic)mediaSlot.contents.get(indidx)).mdata.iattach = new AttachDownloadHelper.IShowAttach() {
				                                    @Override
				                                    public void onAttachStart() {
				                                    }

				                                    @Override
				                                    public void onProgress(int iProgress) {
				                                    }

				                                    @Override
				                                    public void onAttachReady() {
				                                    	// The spinner and listener are reset on the UI
				                                    	// thread, while the open below runs on whatever
				                                    	// thread calls onAttachReady.
				                                    	activity.runOnUiThread(new Runnable() {
				                                    		@Override
				                                    		public void run() {
				                                    			mpp.progress.setVisibility(View.INVISIBLE);
				                                    			mpp.slot.setOnClickListener(self);
				                                    		}
				                                    	});
				                                    	// The file is looked up again because the earlier
				                                    	// lookup found nothing. If it is still missing, the
				                                    	// slot is only reset and nothing opens.
				                                    	AttachEntry ae = ((MediaSlotHandler.MediaSlot.MediaPic)mediaSlot.contents.get(indidx)).mdata;
														final File file = MediaManager.getFile(context, ae.aid, 
																ae.attachid, MediaManager.FileSizeType.FULL);
					        							if(file != null && file.exists()){
															final Intent intent = new Intent();
															intent.setAction(android.content.Intent.ACTION_VIEW);
															Uri uri = Uri.parse("content://com.norrolor.android.bca.fileprovider/" 
																	+ file.getAbsolutePath());
															intent.setDataAndType(uri, "image/*");
															activity.startActivity(intent);
					        							}
				                                    }
				                                };
				                                // Queued only after the callback has been stored on
				                                // the same entry.
				                                ach.addJob(context, 
				                                		((MediaSlotHandler.MediaSlot.MediaPic)mediaSlot.contents.get(indidx)).mdata, AttachEntry.DownloadType.DOWNLOAD_FILE);
				        					} 
	                                }
	                            });
	                            // Only holders that are not in state 11 get a thumbnail.
	                            mpp.thumb.setImageBitmap(
	                            		MediaManager.getThumb(context, mpp.mdata));
                            }
                    	}
                    	// Advances for every element, including skipped ones, to keep positions
                    	// aligned.
                    	++id;
                    }
                }
            }
        }
	}
}
