/*
 * Binds one attachment entry to a generic media slot: it shows the name, thumbnail and progress
 * state, a tap opens the file with ACTION_VIEW, and a long press shares it through a chooser. When
 * the full-size file is not on disk, a tap or long press first removes the tap listener, shows
 * progress, stores a download callback on the entry and queues a download. The callback updates
 * the percentage on the UI thread, then puts the tap listener back and opens or shares the file.
 * The MIME type is normalised once in initialize, and every listener and callback uses that value.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.norrolor.android.bca.AttachmentProvider;
import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.ui.component.MediaSlot;
import com.norrolor.android.bca.util.MediaManager;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class GenericSlotHandler {
	
	private Activity activity;
	private Context context;
	private MediaSlot.MediaSlotAlt.MediaGeneric media;
	private AttachEntry attachEntry;
	/**
	 * The tap listener installed by initialize, kept so restoreAfterDownload can reinstall it
	 * after a download has removed it; it stays null for entries in state 11.
	 */
	private View.OnClickListener clickListener;
	private static final String tag = "genericslothandler";
	
	/**
	 * Any exception from initialize is caught and logged, so a bad entry leaves the slot partly
	 * filled instead of failing the caller.
	 */
	public GenericSlotHandler(Activity activity, MediaSlot.MediaSlotAlt.MediaGeneric media, AttachEntry attachEntry) {
		this.activity = activity;
		this.context = activity;
		this.media = media;
		this.attachEntry = attachEntry;
		try{
			initialize();
		} catch (Exception e){
			if(MyLog.ERROR_LOCAL){
				MyLog.le(tag, "initialize failed e=" + e.toString());
			}
		}
	}
	
	private String getMimeType(String sFileName, String sMimeType){
		String result;
		if(MyUtils.isEmpty(sFileName)){
			result = MyUtils.STR(sMimeType);
		} else{
			String sExtension = "";
			int dotIndex = sFileName.lastIndexOf('.');
			// Requiring dotIndex > 0 means a name with no dot, or only a leading dot such as
			// ".hidden", yields an empty extension.
			if(dotIndex > 0){
				sExtension = sFileName.substring(dotIndex + 1);
			}
			if(sMimeType.contains("octet-stream")){
				MimeTypeMap myMime = MimeTypeMap.getSingleton();
				String sNewMimeType = myMime.getMimeTypeFromExtension(sExtension.toLowerCase(Locale.ROOT));
				if(MyUtils.notEmpty(sNewMimeType) && sNewMimeType.contains("video")){
					if(MyLog.ERROR_LOCAL){
						MyLog.le(tag, "MimeType old=" + MyUtils.STR(sMimeType) + " new=" + MyUtils.STR(sNewMimeType) + " new2=video/*");
					}
					sNewMimeType = "video/*";
				}else{
					if(MyLog.ERROR_LOCAL){
						MyLog.le(tag, "MimeType old=" + MyUtils.STR(sMimeType) + " new=" + MyUtils.STR(sNewMimeType));
					}
				}
				result = MyUtils.notEmpty(sNewMimeType) ? sNewMimeType : MyUtils.STR(sMimeType);
			} else{
				if(MyLog.ERROR_LOCAL){
					MyLog.le(tag, "getMimeType:" + MyUtils.STR(sMimeType));
				}
				// strip a doubled type prefix such as "video/video/..."
				if(sMimeType != null){
					// For "video/video/mp4", indexOf("/") is 5, so substring(6) leaves
					// "video/mp4".
					if(sMimeType.startsWith("video/video")){
						int iIndex = sMimeType.indexOf("/");
						sMimeType = sMimeType.substring(iIndex + 1);
					}else if(sMimeType.startsWith("image/image")){
						int iIndex = sMimeType.indexOf("/");
						sMimeType = sMimeType.substring(iIndex + 1);
					}
				}
				if(MyLog.ERROR_LOCAL){
					MyLog.le(tag, "getMimeType after:" + MyUtils.STR(sMimeType));
				}
				result = MyUtils.STR(sMimeType);
			}
		}
		return result;
	}

	/**
	 * Does nothing unless the holder and all three progress views exist. While downloading, it
	 * shows the spinner and a blank percentage and hides the play overlay. When idle, it hides
	 * both progress views and shows the overlay only for video types. The idle branch needs a
	 * non-null sMimeType.
	 */
	public void initProgress(final MediaSlot.MediaSlotAlt.MediaGeneric media,
			boolean bDownloading, String sMimeType) {
		if((media != null) && (media.ivPlayOverlay != null) && (media.progress != null) && (media.tvProgress != null)){
			if(bDownloading){
				media.ivPlayOverlay.setVisibility(View.INVISIBLE);
				media.progress.setVisibility(View.VISIBLE);
				media.tvProgress.setVisibility(View.VISIBLE);
				// Clears any earlier percentage until the first onProgress arrives.
				media.tvProgress.setText("  ");
			} else{
				media.progress.setVisibility(View.INVISIBLE);
				media.tvProgress.setVisibility(View.INVISIBLE);
				if(sMimeType.contains("video")){
					media.ivPlayOverlay.setVisibility(View.VISIBLE);
				} else{
					media.ivPlayOverlay.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Pads the number so the text keeps a width of three digits: 5 gives "  5%", 42 gives " 42%"
	 * and 100 gives "100%". Negative values also get two spaces.
	 */
	public void updateProgress(final MediaSlot.MediaSlotAlt.MediaGeneric media,
			int iProgress) {
		if((media != null) && (media.tvProgress != null)){
			String sPadding = "";
			if(iProgress < 10){
				sPadding = "  ";
			} else if(iProgress >= 10 && iProgress < 100){
				sPadding = " ";
			}
			media.tvProgress.setText(sPadding + iProgress + "%");
		}
	}
	
	/**
	 * Sends the entry's content URI as EXTRA_STREAM with the given type. The chooser opens only if
	 * at least one activity resolves the intent; otherwise a toast is shown and false is returned.
	 */
	private boolean shareFile(String sMimeType){
		boolean shared = false;
		final Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		final Uri uri = AttachmentProvider.getUri(context, attachEntry.aid,
				attachEntry.attachid, attachEntry.name);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType(sMimeType);
		
		final PackageManager pm = context.getPackageManager();
		final List<ResolveInfo> activities = pm.queryIntentActivities(shareIntent, 0);
		if(MyLog.ERROR_LOCAL){
			MyLog.le(tag, "onAttachReady:type is: " + attachEntry.type + " mime=" + sMimeType);
		}
		if (activities.size() > 0) {
			activity.startActivity(Intent.createChooser(shareIntent, "Share Via"));
			shared = true;
		} else {
			AndroidUtils.showToastMsg(context, 
					"Cannot find a suitable application to share this file with");
		}
		return shared;
	}
	
	/**
	 * If the file is on disk, it shares at once and returns that result. Otherwise it starts a
	 * download and returns true before anything is shared.
	 */
	private boolean shareFile(View v, final String sMimeType){
		boolean shareFile = false;
        final File file = MediaManager.getFile(
        		context, attachEntry.aid, 
        		attachEntry.attachid,
        		MediaManager.FileSizeType.FULL);
        if (file != null && file.exists()) {
        	shareFile = shareFile(sMimeType);
        } else {
        	// Removing the tap listener stops further taps from queuing more downloads;
        	// restoreAfterDownload puts it back.
        	v.setOnClickListener(null);
        	boolean bDownloading = true;
        	initProgress(media, bDownloading, sMimeType);
        	AttachDownloadHelper ach = AttachDownloadHelper
        			.getPhotoDownloadHelper(context);
        	// The callback is stored on the entry before the job is queued.
        	attachEntry.iattach = new AttachDownloadHelper.IShowAttach() {
                @Override
                public void onAttachStart() {
                }

                @Override
                public void onProgress(final int iProgress) {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            updateProgress(media, iProgress);
                        }
                    };
                    // runOnUiThread keeps the view update on the UI thread, whichever thread
                    // reports progress.
                    activity.runOnUiThread(myRunnable);
                }

                @Override
                public void onAttachReady() {
            		if(MyLog.ERROR_LOCAL){
            			MyLog.le(tag, "shareFile attachid=" + attachEntry.attachid + 
            					" mimeType = " + MyUtils.STR(sMimeType));
            		}
        			restoreAfterDownload(sMimeType);
        			// Checks again the File captured before the download; shareFile then builds
        			// the URI from the entry's ids, not from this path.
        			if (file != null && file.exists()) {
        				shareFile(sMimeType);
        			}
            	}
            };
    		AndroidUtils.showToastMsg(context, "Sharing file...");
            ach.addJob(context, attachEntry, AttachEntry.DownloadType.DOWNLOAD_FILE);
            // Returning true lets the long-click handler report the event as consumed while the
            // download runs.
            shareFile = true;
        }
        return shareFile;
	}
	
	/**
	 * Opens the entry's content URI with ACTION_VIEW and the normalised type, but only if some
	 * activity resolves it; otherwise a toast tells the user.
	 */
	private void viewFile(String sMimeType){
        final Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		final Uri uri = AttachmentProvider.getUri(context, attachEntry.aid,
				attachEntry.attachid, attachEntry.name);
		intent.setDataAndType(uri, sMimeType);
		final PackageManager pm = context.getPackageManager();
		final List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
		if(MyLog.ERROR_LOCAL){
			MyLog.le(tag, "onAttachReady:type is: " + attachEntry.type + " mime=" + sMimeType);
		}
		if (activities.size() > 0) {
			activity.startActivity(intent);
		} else {
			AndroidUtils.showToastMsg(context, 
					"Cannot find a suitable application to open this file");
		}
	}
	
	/**
	 * Follows the same download flow as the sharing variant, but ends by opening the file; nothing
	 * is returned.
	 */
	private void viewFile(View v, final String sMimeType){
        final File file = MediaManager.getFile(
        		context, attachEntry.aid, 
        		attachEntry.attachid,
        		MediaManager.FileSizeType.FULL);
        if (file != null && file.exists()) {
        	viewFile(sMimeType);
        } else {
        	v.setOnClickListener(null);
        	boolean bDownloading = true;
        	initProgress(media, bDownloading, sMimeType);
        	AttachDownloadHelper ach = AttachDownloadHelper
        			.getPhotoDownloadHelper(context);
        	attachEntry.iattach = new AttachDownloadHelper.IShowAttach() {
                @Override
                public void onAttachStart() {
                }

                @Override
                public void onProgress(final int iProgress) {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            updateProgress(media, iProgress);
                        }
                    };
                    activity.runOnUiThread(myRunnable);
                }

                @Override
                public void onAttachReady() {
        			restoreAfterDownload(sMimeType);
        			if (file != null && file.exists()) {
        				viewFile(sMimeType);
        			}
            	}
            };
    		AndroidUtils.showToastMsg(context, "Loading file...");
            ach.addJob(context, attachEntry, AttachEntry.DownloadType.DOWNLOAD_FILE);
        }
	}

	/**
	 * Hides the progress views and puts the tap handler back once a download has finished.
	 */
	private void restoreAfterDownload(final String sMimeType){
		// The view changes are posted through runOnUiThread because onAttachReady may be called
		// from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initProgress(media, false, sMimeType);
				// Only the tap listener is restored; the long-press listener is never removed
				// during a download.
				media.slot.setOnClickListener(clickListener);
			}
		});
	}

	/**
	 * Runs only when both the holder and the entry exist. A null mime becomes "" so that
	 * getMimeType's string checks never see null. Entries in state 11 show progress and get no
	 * listeners; all others get idle progress, a tap that views the file and a long press that
	 * shares it.
	 */
	private void initialize() {
		if((media != null) && (attachEntry != null)){
			String mimeType;
			if(attachEntry.mime != null){
				mimeType = attachEntry.mime;
			} else{
				mimeType = "";
			}
			final String sMimeType = MyUtils.STR(getMimeType(attachEntry.name, mimeType));
			media.desc.setText(attachEntry.name);
            media.thumb.setImageBitmap(MediaManager.getThumb(context, attachEntry));
            boolean bDownloading = false;
    		if(attachEntry.state == 11){
    			bDownloading = true;
            	initProgress(media, bDownloading, sMimeType);
    		} else{
    			initProgress(media, bDownloading, sMimeType);
    			// Saved in clickListener at the moment it is installed, so that
    			// restoreAfterDownload reinstalls the same listener.
    			media.slot.setOnClickListener(clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                		if(MyLog.ERROR_LOCAL){
                			MyLog.le(tag, "onClick");
                		}
                		// Any failure while opening is logged, and the tap does nothing more.
                		try{
                			viewFile(v, sMimeType);
                		} catch (Exception e){
    						if(MyLog.ERROR_LOCAL){
    							MyLog.le(tag, "onClick:failed e=" + e.toString());
    						}
                		}
                    }
                });
    			media.slot.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                		if(MyLog.ERROR_LOCAL){
                			MyLog.le(tag, "onLongClick");
                		}
                		// A true result consumes the long press, so Android does not also deliver
                		// a click.
                		boolean bContinue = shareFile(v, sMimeType);
                		return bContinue;
                    }
                });
            }
		}
	}

	/**
	 * Builds a text/plain share intent, adding the subject and link only when each is non-empty.
	 * The chooser starts without checking that any app resolves the intent, and the method always
	 * returns true.
	 */
	public static boolean shareTextAudio(Activity oActivity,
			String sSubject, String sText, String sLinkToAudio) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);        
        shareIntent.setType("text/plain");
        if(!MyUtils.isEmpty(sSubject)){
        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
        }
        if(!MyUtils.isEmpty(sLinkToAudio)){
        	shareIntent.putExtra(Intent.EXTRA_TEXT, sLinkToAudio);
        }
        oActivity.startActivity(Intent.createChooser(shareIntent, "Share Via"));    
        return true;
	}
	
}
