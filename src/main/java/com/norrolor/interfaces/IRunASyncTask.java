package com.norrolor.interfaces;

/**
 * The steps SyncUtils.RunASyncTask hands to its listener, one per AsyncTask callback.
 */
public interface IRunASyncTask {
	void IRunASyncTask_onPreExcecute();

	boolean IRunASyncTask_doInBackground();

	void IRunASyncTask_onProgressUpdate(Integer... n);

	void IRunASyncTask_onPostExcecute(boolean bResult);

	/**
	 * bNormal: the task was cancelled through cancel().
	 */
	void IRunASyncTask_onCancelled(boolean bNormal);
}
