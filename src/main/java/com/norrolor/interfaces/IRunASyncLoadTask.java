package com.norrolor.interfaces;

/**
 * The steps of a background load task: before, in the background, and after with its result.
 */
public interface IRunASyncLoadTask {
	void IRunASyncLoadTask_onPreExcecute();

	boolean IRunASyncLoadTask_doInBackground();

	void IRunASyncLoadTask_onPostExcecute(boolean bResult);
}
