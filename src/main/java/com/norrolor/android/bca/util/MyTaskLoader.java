package com.norrolor.android.bca.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * Loader that extends AsyncTaskLoader
 * -Handle onStartLoading, onStopLoading, loadInBackground and deliverResult
 * -Caches the queries Cursor
 * -Forces reload if originating content is updated
 * 	
 * +Supply the task that will return a Cursor
 */
public class MyTaskLoader extends AsyncTaskLoader<Cursor> {
	
	// Flag whether originating content has been updated
	private final Loader<Cursor>.ForceLoadContentObserver mObserver =
			new Loader.ForceLoadContentObserver();
	
	// Data caching mechanism
	private Cursor cursor;
	
	// Task to execute
	private IMyTask task;
	
	/**
	 * runMyTask is called on the loader's worker thread. A returned null means nothing is cached
	 * and nothing is observed.
	 */
	public static interface IMyTask {
		Cursor runMyTask();
	};

	public MyTaskLoader(Context context, IMyTask task) {
		super(context);
		this.task = task;
	}
	
	/* Runs on a worker thread */
	@Override
	public Cursor loadInBackground() {
		
		Cursor result = null;
		try {
			result = task.runMyTask();   			// execute query in background on worker thread
		} catch (Exception e){
			if(MyLog.ERROR){MyLog.e("MyTaskLoader", "Exception in loadinbkgnd runmytsk: "+MyUtils.getStackTrace(e, true));}
		}
		
		// Registers the ForceLoadContentObserver so a change to the underlying content triggers a
		// reload.
		if (result != null) {
			// register to receive content changes.
			// the ForceLoadContentObserver will trigger a reload if the content is changed
			result.registerContentObserver(mObserver);
		}
		return result;
	}
	
	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			// Hands over the cached cursor at once, so callers see data while any reload runs.
			deliverResult(cursor);                 // immediately deliver the Cursor before starting a reload
		}
		// Reloads when content changed while the loader was stopped, or when nothing is cached
		// yet.
		if (takeContentChanged() || cursor == null) {
			// reload if the content changed or nothing is cached yet
			forceLoad();                          
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();                             // cancel the pending load task if possible
	}
	
	/* Cache and deliver the result unless the loader was reset */
	@Override
    public void deliverResult(Cursor data) {
        // Results that arrive after reset are dropped, not cached.
        if (isReset()) {
        	return;
        }
        Cursor old = cursor;
        cursor = data;
        super.deliverResult(cursor);
        if (old != null && old != data && !old.isClosed()) {
        	old.close();
        }
    }	
	
	/* Terminate current loader */
    @Override
    public void reset() {
        super.reset();
        // Cancels any load still pending before the cache is cleared.
        onStopLoading();                          // ensure loader is stopped
        if (cursor != null && !cursor.isClosed()) {
        	cursor.close();
        }
        cursor = null;							 // cleanup
    }
}
