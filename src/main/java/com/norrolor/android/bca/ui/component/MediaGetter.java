/*
 * Keeps media files in a folder under the app's private files directory and fetches them over
 * HTTP. An instance is bound to one url, id and folder. Its lookups scan the folder listing.
 * startDownload runs an AsyncTask that writes the body to folder/id and reports to the
 * MediaDownloadProgress listener, where 100 means done. markDeleted, commitChanges and close form
 * a soft delete through a file named "deleted", which is either removed or renamed back to the id.
 * The static downloadMedia methods need no instance, block the calling thread and record their
 * outcome in static fields shared by all callers.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norrolor.android.bca.model.AttachEntry;
import com.norrolor.android.bca.ui.screen.util.AttachDownloadHelper;
import com.norrolor.utils.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MediaGetter {
	
    private File mMediaDir;
    private String mFolderPath;
    private File deletedFile;
    private String mUrl;
    private boolean mLocalFlag;
    private Context mCtx;
    private String mId;
    /**
     * Listener for startDownload; it may stay null, in which case every callback is skipped.
     */
    private MediaDownloadProgress mProgress;
	private static final String log_tag = "MediaGetter";
	
    public static final int 		GREETING = -2;
    public static final int 		PLAYER = -3;
    
	public static final int RESPONSE_SUCCESS=200;
	public static final int RESPONSE_HTTP_AUTHENTICATION_ERROR=401;
	public static final int RESPONSE_HTTP_ERROR=400;
	public static final int RESPONSE_ERROR=300;
	public static final int RESPONSE_COMM_ERROR=500;

	/**
	 * Outcome of the last static download, shared by all callers: reset to RESPONSE_SUCCESS at the
	 * start of each call and overwritten on an HTTP, protocol or I/O failure.
	 */
	private static int m_nResponseCode = 0;
	/**
	 * HTTP status of the last rejected static download; 0 otherwise.
	 */
	private static int m_nHttpResponseCode = 0;
	private static String m_sExceptionString = null;

	    
    /**
     * Callbacks from the download task, delivered on the UI thread; setDownloadComplete gets the
     * written file, or null when nothing was stored.
     */
    public interface MediaDownloadProgress {
    	void setProgress(int progress);
    	void setDownloadStarted();
    	void setDownloadComplete(File path);
    }

    public MediaGetter(Context ctx, String url, String mid, String foldername) {
    	mUrl = "";
    	mLocalFlag = false;
    	mId = "";
    	mFolderPath = "";
    	deletedFile = null;
    	mCtx = ctx;
    	mUrl = url;
    	mId = mid;
    	// mkdir creates a single level and its result is ignored, so if a nested foldername has
    	// missing parents the folder stays absent and later listings return null.
    	mFolderPath = mCtx.getFilesDir() + "/" + foldername;
    	mMediaDir = new File(mFolderPath);
    	if(!mMediaDir.exists()) {
    		if(MyLog.WARNING) {
    			Log.w(log_tag, "directory not found. creating:" + mFolderPath);
    		}
    		mMediaDir.mkdir();
    	}
    }
    
    public void setDownloadProgress(MediaDownloadProgress progress) {
    	mProgress = progress;
    }
    
    /**
     * Builds folder/id without checking that the file exists.
     */
    public String getCompleteFilePath() {
    	File temp = new File(mFolderPath, mId);
    	return temp.getAbsolutePath();
    }
    
    public String getFolderPath () {
    	return mFolderPath;
    }
    /**
     * Matches the exact name against the folder listing; a missing or unreadable folder gives a
     * null listing and so false.
     */
    private boolean isMessageAvailable(String fileid) {
        String[] filelist = null;
    	filelist= getMediaFileList();
    	if(filelist == null || filelist.length < 1) {
    		return false;
    	}
    	int i = 0;
    	boolean found = false;
    	while (i < filelist.length) {
			if (filelist[i].equals(fileid)) {
				found = true;
				break;
			}
			i++;
		}
    	return found;
    }
    
    public boolean isFileAvailable() {
    	return isMessageAvailable(mId);
    }

    /**
     * Soft delete: when id is present and no "deleted" file is waiting, id is renamed to
     * "deleted", so close can restore it or commitChanges can drop it; otherwise the file is
     * removed at once. Returns the rename or delete result, or false when the file is absent.
     */
    public boolean markDeleted(String id) {
    	boolean retval = false;
    	if(isMessageAvailable(id) && !new File(mMediaDir + "/deleted").exists()) {
    		File f = new File(mMediaDir + "/" + id);
    		if(deletedFile != null && deletedFile.exists()) {
    			deletedFile.delete();
    		}
    		deletedFile = new File(mMediaDir + "/deleted");
    		retval =  f.renameTo(deletedFile);
    	} else {
    		File f = new File(mMediaDir + "/" + id);
    		if(f.exists()) {
        		retval = f.delete();
    		}
    	}
    	return retval;
    }
    
    /**
     * Makes a pending soft delete final by removing the "deleted" file; returns false when none is
     * waiting.
     */
    public boolean commitChanges() {
     	boolean retval = false;
     	deletedFile = new File(mMediaDir + "/deleted");
    	if(deletedFile != null && deletedFile.exists()) {
    		retval = deletedFile.delete();
    		if(deletedFile != null) {
    			deletedFile = null;
    		}
    	}
    	return retval;
    }

    private String[] getMediaFileList() {
        String[] result = mMediaDir.list();
        return result;
    }
    
    /**
     * Matches by substring, so id "12" also picks "112.jpg"; names containing "deleted" are left
     * out so a pending soft delete is not listed. Returns an empty list when the folder can't be
     * read.
     */
    public ArrayList<String> getMediaFilesMatching(String id) {
    	ArrayList<String> retval = new ArrayList<String>();
    	String[] res= getMediaFileList();
    	if(res != null && res.length > 0) {
	    	for(int i = 0; i < res.length; i++) {
	    		if(res[i].contains(id) && !res[i].contains("deleted")) {
    	    		retval.add(res[i]);
	    		}
	    	}
    	}
    	return retval;
    }
    
    /**
     * Looks only in the local folder, with no network access: returns folder/id if it is listed,
     * else null.
     */
    public File getMediaFromUrl() {
    	if(isMessageAvailable(mId)) {
    		File retfile = new File(mMediaDir, mId);
    		return retfile;
    	}
    	return null;
    }
    
    /**
     * The target is folder/id, so a finished download is later found by isFileAvailable and
     * getMediaFromUrl.
     */
    public void startDownload() {
    	String [] params = new String[2];
    	params[0] = mUrl;
    	params[1] = mMediaDir + "/" + mId;
    	MediaDownload download = new MediaDownload();
    	download.execute(params);
    }

    /**
     * With an empty id, removes a "temp" file; otherwise renames "deleted" back to the current id,
     * so a markDeleted without a commitChanges is reverted. finalize also calls this.
     */
    public void close() {
    	if(mId.equals("")) {
    		File temp = new File(mFolderPath, "temp");
    		temp.delete();
    	} else {
    		deletedFile = new File(mMediaDir + "/deleted");
    		if(deletedFile != null && deletedFile.exists()) {
    			deletedFile.renameTo(new File(mMediaDir + "/" + mId));
    		}
    	}
    }
    
    public void deleteCurrent() {
    	// deleteFile resolves the name inside the media folder
    	deleteFile(mId);
    }
    
    /**
     * File.delete reports failure by returning false, which is ignored here; the catch covers only
     * runtime errors such as a security denial.
     */
    private void deleteFile(String filename) {
    	try {
	    	File f = new File(mFolderPath, filename);
	    	f.delete();
    	} catch(Exception e) {
    		if(MyLog.ERROR) {
    			Log.e(log_tag, "exception while delete file: " + e.toString());
    		}
    	}
    }
    
    //delete media files whose names are not in the given id list
    public void mediaCleanup(ArrayList<String> mIdArray) {
    	// A null or empty list deletes nothing rather than everything. Names must match exactly,
    	// so a pending "deleted" file is removed too unless it is listed.
    	if(mIdArray != null && mIdArray.size() > 0) {
    		String[] filelist = getMediaFileList();
    		if(filelist != null && filelist.length > 0) {
    			for(int i = 0; i < filelist.length; i++) {
    				if(!mIdArray.contains(filelist[i])) {
    					deleteFile(filelist[i]);
    				}
    			}
    		}
    	}
    }
    
    
    /**
     * Calls close when the object is garbage collected, so a soft delete not committed by then is
     * restored.
     */
    @Override
    public void finalize() {
    	close();
    }
    /**
     * Closes the file, if it was opened, then the response stream, also when the first close fails.
     */
    private static void closeStreams(FileOutputStream file, InputStream inpStr) throws IOException {
    	try {
    		if (file != null) {
    			file.close();
    		}
    	} finally {
    		inpStr.close();
    	}
    }

    private class MediaDownload extends AsyncTask<String, Integer, String> {
    	/**
    	 * Output file of this task; it stays null on an error status or after a failure, and that
    	 * null is what setDownloadComplete receives.
    	 */
    	File media;
    	public MediaDownload() {
    		
    	}
		@Override
		protected String doInBackground(String... params) {
			// A failure is logged, its partly written file removed, and completion is sent without a
			// file, as for an error status.
			try {
				// throws on a malformed url
				new URL(params[0]);
				
				String path = params[1];
			    HttpGet oHttpGet = new HttpGet(params[0]);
		        HttpParams httpParameters = new BasicHttpParams();
		        // Connect timeout of 5 s and read timeout of 20 s, both in milliseconds.
		        int timeoutConnection = 5000;
		        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		        int timeoutSocket = 20000;
		        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		        final DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		        HttpResponse response = httpclient.execute(oHttpGet);
		        int status = response.getStatusLine().getStatusCode();
		        if (status >= 300) {
		        	// Nothing is stored; completion is sent without a file (media is still null).
		        	publishProgress(100);
		        	return null;
		        }
		        InputStream inpStr = response.getEntity().getContent();

				media = new File(path);
				FileOutputStream file = null;
				try {
				file = new FileOutputStream(media);


				byte[] buffer = new byte[1024];
				int count = 0;
				long total = 0;
				 long dwdlen = response.getEntity().getContentLength();
				while((count = inpStr.read(buffer)) > 0) {
					total += count;
					file.write(buffer, 0, count);
					// Percent is computed in long arithmetic, e.g. 512 of 2048 bytes gives 25.
					// 100 is sent only after the file is closed; nothing is sent when the length is unknown.
					if (dwdlen > 0 && total < dwdlen) {
						publishProgress((int) (total * 100 / dwdlen));
					}
				}
				} finally {
					// Output is closed before 100 is published, so the listener receives a
					// complete file.
					closeStreams(file, inpStr);
				}
				publishProgress(100);

			} catch (Exception e) {
				if(MyLog.ERROR) {
				Log.e(log_tag, "Exception while downloadtask" + e.toString());
				}
				// Removing the partial file keeps isFileAvailable from reporting a truncated
				// download.
				if (media != null) {
					media.delete();
					media = null;
				}
				publishProgress(100);
			}
			return null;
		}
		/**
		 * Runs on the UI thread before doInBackground starts.
		 */
		@Override
		protected void onPreExecute() {
	    	super.onPreExecute();
	    	if(mProgress != null) {
	    		mProgress.setDownloadStarted();
	    	}
		}
		/**
		 * Runs on the UI thread for each publishProgress. 100 is taken as the end signal, which is
		 * why the loop never publishes a computed 100.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if(progress[0] != 100) {
				if(mProgress != null) {
					mProgress.setProgress(progress[0]);
				}
			} else {
				if(mProgress != null) {
					mProgress.setDownloadComplete(media);
				}
			}
		}
    }
	/**
	 * Nothing shown sets mLocalFlag after the constructor, so this returns false.
	 */
	public boolean getLocalFlag() {
		return mLocalFlag;
	}

	/**
	 * Creates destFile if it is missing; FileOutputStream then truncates it, and one transferFrom
	 * copies source.size() bytes from position 0. Both channels are closed in finally, source
	 * first.
	 */
	public void copyFile (File sourceFile, File destFile) throws IOException {
    	if(!destFile.exists())
    		destFile.createNewFile();
    	FileChannel source = null;
    	FileChannel destination = null;
    	try {
    		source = new FileInputStream(sourceFile).getChannel();
    		destination = new FileOutputStream(destFile).getChannel();
    		destination.transferFrom(source, 0, source.size());
    	} finally {
    		if (source != null) {
    			source.close();
    		}
    		if (destination != null) {
    			destination.close();
    		}
    	}
    }

	/**
	 * Forwards to the entry's callback. Any exception, a null attach included, is logged and
	 * dropped, so progress reporting never aborts the download.
	 */
	private static void publishProgress(AttachEntry attach, int i) {
		try {
			if(attach.iattach != null) {
				attach.iattach.onProgress(i); 
			}
		} catch (Exception e) {
			if (MyLog.ERROR_LOCAL)
				MyLog.le(log_tag, "publishProgress2 i=" + i + " error e=" + e.toString());
		}
	}

	/**
	 * Skips a null callback; an exception thrown by the callback is logged and dropped.
	 */
	private static void publishProgress(AttachDownloadHelper.IShowAttach iattach, int i) {
        if(iattach != null) {
        	try {
        		iattach.onProgress(i);
			} catch (Exception e) {
				if (MyLog.ERROR_LOCAL)
					MyLog.le(log_tag, "publishProgress i=" + i + " error e=" + e.toString());
			}
        }
	}
	/**
	 * Blocking download of sUrl into fOutputFile, so it must run off the UI thread. Returns true
	 * on success; on failure returns false and leaves the reason in m_nResponseCode,
	 * m_nHttpResponseCode and m_sExceptionString.
	 */
	public static boolean downloadMedia(Context context, String sUrl, AttachDownloadHelper.IShowAttach iAttach, File fOutputFile) {

		m_nHttpResponseCode = 0;
		m_sExceptionString = null;
		m_nResponseCode = RESPONSE_SUCCESS;

		long total = 0;
		long dwdlen = 0;
		
		// HttpResponseException is a ClientProtocolException, which is an IOException, so the
		// handlers below must stay ordered narrowest first.
		try {
			HttpGet  oHttpGet = new HttpGet (sUrl);
			HttpParams httpParameters = new BasicHttpParams();
			// 15 s connect timeout and 60 s read timeout.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	        HttpResponse response = httpclient.execute(oHttpGet);
	        int status = response.getStatusLine().getStatusCode();
	        // Throwing here sends statuses of 300 and above to the handler below, which maps 401
	        // to RESPONSE_HTTP_AUTHENTICATION_ERROR and any other status to RESPONSE_HTTP_ERROR.
	        if (status >= 300) {
	        	throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
	        }
	        InputStream inpStr = response.getEntity().getContent();
	        
			//Read from response & write on File
	        FileOutputStream  fos = null;
	        try {
	        fos = new FileOutputStream(fOutputFile);
	        byte[] buffer = new byte[1024];
	        int count;
			dwdlen = response.getEntity().getContentLength();
			while ((count = inpStr.read(buffer)) > 0) {
				total += count;
				// Percent of the content length, e.g. 3072 of 10240 bytes gives 30.
				// Not reported when the length is unknown.
				if (dwdlen > 0) {
					publishProgress(iAttach, (int) (total * 100 / dwdlen));
				}
				fos.write(buffer, 0, count);
			}

	        } finally {
	        	closeStreams(fos, inpStr);
	        }

		} catch (HttpResponseException e) {
			m_nHttpResponseCode = e.getStatusCode();
			m_sExceptionString = e.toString();
			if(m_nHttpResponseCode==401)
				m_nResponseCode = RESPONSE_HTTP_AUTHENTICATION_ERROR;
			else
				m_nResponseCode = RESPONSE_HTTP_ERROR;
			if (MyLog.WARNING_LOCAL) MyLog.lw(log_tag, "Error downloading activity attach: " + e);
			return false;
		} catch (ClientProtocolException e) {
			m_nResponseCode = RESPONSE_ERROR;
			m_sExceptionString = "clprotexc:" + e.toString();
			if (MyLog.WARNING_LOCAL) MyLog.lw(log_tag, "Error downloading activity attach: " + e);
			return false;
		} catch (IOException e) {
			m_nResponseCode = RESPONSE_COMM_ERROR;
			m_sExceptionString = "ioexc:" + e.toString();
			if (MyLog.WARNING_LOCAL) MyLog.lw(log_tag, "Error downloading activity attach: " + e);
			return false;
		} catch (Exception e) {
			// Any other exception only logs; the status fields keep the values reset at entry.
			if (MyLog.WARNING_LOCAL) MyLog.lw(log_tag, "Error downloading activity attach: " + e);
			return false;
		}
		
		if (MyLog.ERROR_LOCAL) 
			MyLog.le(log_tag, "downloadMedia:finished fsize="  + total + " contentLength=" + dwdlen);
		return true;
	}
	/**
	 * Same flow as downloadMedia, but takes the url and the progress callback from an AttachEntry
	 * and uses a 5 s connect timeout.
	 */
	public static boolean downloadMedia_OLD(Context context, AttachEntry attach, File fOutputFile) {
		
		m_nHttpResponseCode = 0;
		m_sExceptionString = null;
		m_nResponseCode = RESPONSE_SUCCESS;

		long total = 0;
		long dwdlen = 0;

		try {
			HttpGet  oHttpGet = new HttpGet (attach.url);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	        HttpResponse response = httpclient.execute(oHttpGet);
	        int status = response.getStatusLine().getStatusCode();
	        if (status >= 300) {
	        	throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
	        }
	        InputStream inpStr = response.getEntity().getContent();
	        
			//Read from response & write on File
	        FileOutputStream  fos = null;
	        try {
	        fos = new FileOutputStream(fOutputFile);
	        byte[] buffer = new byte[1024];
	        int count;
			dwdlen = response.getEntity().getContentLength();
			while ((count = inpStr.read(buffer)) > 0) {
				total += count;
				publishProgress(attach, (int) (total * 100 / dwdlen));
				fos.write(buffer, 0, count);
			}

	        } finally {
	        	closeStreams(fos, inpStr);
	        }

		} catch (HttpResponseException e) {
			m_nHttpResponseCode = e.getStatusCode();
			m_sExceptionString = e.toString();
			if(m_nHttpResponseCode==401)
				m_nResponseCode = RESPONSE_HTTP_AUTHENTICATION_ERROR;
			else
				m_nResponseCode = RESPONSE_HTTP_ERROR;
			if (MyLog.WARNING_LOCAL) MyLog.lw(log_tag, "Error downloading activity attach: " + e);
			return false;
		} catch (ClientProtocolException e) {
			m_nResponseCode = RESPONSE_ERROR;
			m_sExceptionString = "clprotexc:" + e.toString();
			if (MyLog.WARNING_LOCAL) MyLog.lw(log_tag, "Error downloading activity attach: " + e);
			return false;
		} catch (IOException e) {
			m_nResponseCode = RESPONSE_COMM_ERROR;
			m_sExceptionString = "ioexc:" + e.toString();
			if (MyLog.WARNING_LOCAL) MyLog.lw(log_tag, "Error downloading activity attach: " + e);
			return false;
		} catch (Exception e) {
			if (MyLog.WARNING_LOCAL) MyLog.lw(log_tag, "Error downloading activity attach: " + e);
			return false;
		}
		
		if (MyLog.ERROR_LOCAL) 
			MyLog.le(log_tag, "downloadMedia:finished fsize="  + total + " contentLength=" + dwdlen);
		return true;
	}

}
