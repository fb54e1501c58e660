/*
 * Stores downloaded media for one id under the app's files directory, in
 * businessteam/activities/<folder name>, and answers whether the file named by that id is already
 * there. startDownload runs a MediaDownload AsyncTask that streams the URL into that file. The
 * task sends start, percentage and completion to an optional MediaDownloadProgress, which must be
 * set through setDownloadProgress before the call. The folder and mMediaDir are set up in the
 * constructor only when the id is non-empty and the type is TYPE_ACTIVITY, and the listing, lookup
 * and download methods need that to have happened. Completion is signalled as progress value 100,
 * also after a failed download.
 */
package com.norrolor.android.bca.ui.component;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Downloads media attachments and keeps them in the app's files directory.
 */
public class AttachGetter_NOT_USED {
    public static final int MIME_AUDIO = 13;
    public static final int MIME_FILE = 14;
    public static final int MIME_IMAGE = 11;
    public static final int MIME_VIDEO = 12;
    /**
     * setFolderPath writes the same two names as a literal path rather than using these constants.
     */
    public static final String PARENT = "businessteam";
    public static final String TYPE_ACT = "activities";
    private Context context;
    private Activity activity;
    String mUrl = "";
    String mId = "";
    String mFolderPath = "";
    String mFolderName = "";
    File mMediaDir ;
    /**
     * The only type for which setFolderPath sets up a folder.
     */
    public static final int TYPE_ACTIVITY = 1;
    private static final String tag = "AttachGetter";
    int type = -1;

    private AttachGetter_NOT_USED()
    {

    }


    MediaDownloadProgress mProgress;
    public interface MediaDownloadProgress
    {
        public void setDownloadStarted();
        public void setDownloadComplete();
        public void setProgress(int progress);
    }


    /**
     * The fields are assigned before setFolderPath, which reads context, mId, type and
     * mFolderName.
     */
    private AttachGetter_NOT_USED(Context ctx, String url, String mid, int acttype, String foldername)
    {
        context =ctx;
        mUrl = url;
        mId = mid;
        mFolderName = foldername;
        type = acttype;
        setFolderPath();

    }

    private void setFolderPath()
    {
        if(!MyUtils.isEmpty(mId)&&type == TYPE_ACTIVITY)
        {
            // For a folder name "f" the path is <files dir>/businessteam/activities/f; mFolderPath
            // stays "" when the condition fails.
            mFolderPath = context.getFilesDir() + "/"+ "businessteam/activities"+"/"+mFolderName;
            Log.e(tag, context.getFilesDir() + "    fol path: " + mFolderPath);
            mMediaDir = new File(mFolderPath);
            if(!mMediaDir.exists())
            {
                if(MyLog.WARNING)
                    MyLog.w(tag, "directory not found;;; creating");
                // mkdir makes only the last level, so businessteam/activities must exist already;
                // the download later calls mkdirs for the full path.
                mMediaDir.mkdir();
            }
        }
    }

    public void setDownloadProgress(MediaDownloadProgress eProgress)
    {
        mProgress = eProgress;
    }


    public String getCompleteFilePath()
    {
        return new File(mFolderPath,mId).getAbsolutePath();
    }
    public String getFolderPath()
    {
        return mFolderPath;
    }

    /**
     * Scans the directory listing for a name equal to fileid; a null or empty listing gives false.
     */
    private boolean isMessageAvailable(String fileid)
    {
        boolean result = false;

        Log.e(tag, "Dir List of Files: start");
        String[] filelist = getMediaFileList();
        Log.e(tag, "Dir List of Files: list: "+(filelist==null ? 0 : filelist.length));

        if(filelist==null || filelist.length <1){
            return false;
        }

        for (int i = 0; i < filelist.length; i++)
        {
            Log.e(tag, "Dir List of Files: "+i+"  " + filelist[i] + " looking for: "+ fileid);
            if(filelist[i].equals(fileid)) {
                result = true;
                break;
            }
        }
        return result;

    }

    public boolean isFileAvailable()
    {
        return isMessageAvailable(mId);
    }

    private String[] getMediaFileList()
    {

        // File.list returns null when the path is not a directory or cannot be read.
        String[] result = mMediaDir.list();

        return result;
    }

    /**
     * Matches by substring and drops names containing "deleted": for id "42", "42" and "a42.jpg"
     * match but "42_deleted" does not.
     */
    public ArrayList<String> getMediaFilesMatching(String id)
    {
        ArrayList<String> retval = new ArrayList<String>();
        String[] res = getMediaFileList();
        if(res!=null&&res.length>0)
        {
            for(int i=0;i<res.length;i++)
            {
                if(res[i].contains(id)&&!res[i].contains("deleted")) retval.add(res[i]);
            }
        }
        return retval;
    }




    /**
     * Does not download: returns the file only if it is already in the folder, else null.
     */
    public File getMediaFromUrl()

    {

        return (isMessageAvailable(mId))? new File(mMediaDir, mId):null;

    }


    public void startDownload()
    {

        // doInBackground reads these by position: URL, target directory, file name.
        String params[] = {mUrl, mMediaDir.getAbsolutePath(), mId};
        MediaDownload download = new MediaDownload();
        download.execute(params);
    }



    public void close(){}

    /**
     * Ignores a null argument and swallows IOException so cleanup in finally cannot throw.
     */
    private static void closeQuietly(Closeable c)
    {
        if(c == null) return;
        try { c.close(); } catch(IOException e) { }
    }


    @Override
    public void finalize()
    {
        close();
    }

    private class MediaDownload extends AsyncTask<String, Integer, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the download starts.
            if(mProgress != null)mProgress.setDownloadStarted();
        }
        @Override
        protected String doInBackground(String... param)
        {
            InputStream inpStr = null;
            FileOutputStream file = null;
            try
            {
                // A malformed URL throws here and ends in the catch block as a completion with no
                // file.
                URL getURL = new URL(param[0]);
                String path = param[1];
                String mval = param[2];
                HttpGet oHttpGet = new HttpGet(param[0]);



                if(param!=null && param[0]!=null)
                {
                    if(MyLog.WARNING)
                        MyLog.w(tag, "AttachGetter:downloading url="+MyUtils.STR(param[0]));
                }
                else
                {
                    if(MyLog.WARNING)
                        MyLog.w(tag, "AttachGetter:downloading");
                }




                HttpParams httpParameters = new BasicHttpParams();
                // Connection attempts give up after 5 seconds and reads after 20 seconds without
                // data.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                HttpConnectionParams.setSoTimeout(httpParameters, 20000);
                DefaultHttpClient client=new DefaultHttpClient(httpParameters);
                HttpResponse response = client.execute(oHttpGet);
                inpStr = response.getEntity().getContent();
                File dir = new File(path);
                dir.mkdirs();
                File f = new File(dir, mval);
                if(!f.exists())
                    f.createNewFile();
                // FileOutputStream truncates an existing file, so a new download replaces earlier
                // content.
                file = new FileOutputStream(f);

                byte[] buffer = new byte[1024];
                int count;
                long total = 0;
                // getContentLength is negative when the length is unknown; then only the final 100
                // is published.
                long dwdlen = response.getEntity().getContentLength();

                while((count = inpStr.read(buffer)) > 0)
                {
                    total += count;
                    // Only totals below the length are published, so 100 comes only from the
                    // completion calls; for a 4096-byte body, 1024 bytes read gives 100*1024/4096
                    // = 25.
                    if(dwdlen > 0 && total < dwdlen)
                        publishProgress((int) (100*total/dwdlen));
                    file.write(buffer, 0, count);
                }

                file.close();

                inpStr.close();
                publishProgress(100);
                return null;
            }
            catch (Exception e)
            {
                // A failure is logged, a partly written file is removed, and completion is sent
                // without it, so getMediaFromUrl gives null.
                if(MyLog.ERROR)
                    Log.e(tag, "Exception while downloadtask" + e.toString());
                // file is non-null only once the output stream was opened, so earlier failures
                // skip the delete.
                if(file != null)
                    new File(param[1], param[2]).delete();
                publishProgress(100);
                return null;
            }
            finally
            {
                // These also close the streams when an exception skipped the explicit close calls.
                closeQuietly(file);
                closeQuietly(inpStr);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            // 100 means completion; any other value is a percentage passed to setProgress.
            if(progress[0]!=100)
            {
                if(MyLog.DEBUG)
                    MyLog.e("use;ess progress log..."+progress[0]);
                if(mProgress != null)mProgress.setProgress(progress[0]);
            }
            else
            {
                if(mProgress != null)mProgress.setDownloadComplete();
            }
        }
    }

    public void deleteCurrent()
    {
        deleteFile(mId);
    }

    private void deleteFile(String filename)
    {
        try{
            File f = new File(mFolderPath,filename);
            // File.delete reports failure by returning false, which is not checked; the catch only
            // covers thrown exceptions.
            f.delete();
        }catch(Exception e)
        {
            if(MyLog.ERROR)
                Log.e(tag, "exception while delete file: "+e.toString());
        }
    }

    /**
     * For each name listed in businessteam/activities that is not in mIdArray, deleteFile removes
     * the file of that name from mFolderPath; a null or empty list deletes nothing.
     */
    private void attachCleanup_NOT_USED(ArrayList<String> mIdArray)
    {
        String temppath = context.getFilesDir() + "/"+ "businessteam/activities";

        if(MyLog.WARNING)
            MyLog.e(tag, "delete start     fol path: " + mFolderPath);

        File mdi = new File(temppath);
        if(MyLog.WARNING)
            MyLog.e(tag, "Housecleaning: started: ");
        if(mIdArray!=null&&mIdArray.size()>0){
            String[] filelist = mdi.list();
            if(filelist!=null && filelist.length >0)
            {
                for(int i=0;i<filelist.length;i++)
                {
                    if(!mIdArray.contains(filelist[i]))
                    {
                        if(MyLog.WARNING)
                            MyLog.e(tag, "Housecleaning: deleting file: "+filelist[i]);
                        deleteFile(filelist[i]);
                    }
                }
            }
        }

    }


    /**
     * Creates the destination if missing, then transfers the source's bytes from position 0
     * through channels that are closed in finally, even after an exception.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

}
