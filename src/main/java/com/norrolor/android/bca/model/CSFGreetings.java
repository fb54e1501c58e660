/*
 * Keeps one process-wide MyGreetings object and lets callers read it, with an optional refresh.
 * The constructor parses the "success" string of a JSON object with Gson. It rebuilds the shared
 * greetings only when that string differs from the last one or nothing is cached. Each
 * getGreetings variant returns the cached object but calls refreshGreetings under different
 * conditions. refreshGreetings runs a BcmSyncUtils.FetchGreetingTask and waits for its result.
 */
package com.norrolor.android.bca.model;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.api.ExcludeSettings;
import com.norrolor.utils.MyLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class CSFGreetings {
	private static final String TAG = "CSFGreetings";
	/**
	 * Last "success" payload parsed, compared with the next one to skip re-parsing an unchanged
	 * payload.
	 */
	private static String lastGreetings = "";
	/**
	 * Public and static: shared by all callers, and null until a payload is parsed successfully.
	 */
	public static MyGreetings greetings;
	public CSFGreetings(Context ctx, JSONObject jaSettings) {
		try {
			String sJsonResp = jaSettings.toString();
			Gson gson         = null;
			MyLog.i(TAG,"json greetings = " + sJsonResp);
            GsonBuilder builder   = new GsonBuilder();
            gson              = builder.setExclusionStrategies(new ExcludeSettings()).create();
            // getString throws when "success" is missing; the broad catch below logs it and leaves
            // the cache untouched.
            String jsonResp = jaSettings.getString("success");
			MyLog.d(TAG,"getting success from pref: " + jsonResp);
            if(gson!=null) {
                // Only re-parse when the payload changed or nothing is cached yet
                if (lastGreetings.equals(jsonResp) == false || greetings == null) {
                    // Updated before parsing, so if parsing then fails while an older greetings
                    // object exists, later calls with the same payload skip it.
                    lastGreetings = jsonResp;
                    // Gson maps a JSON array to an ArrayList when the target is Object; any other
                    // payload fails the cast and is caught below.
                    ArrayList arraygreetings = (ArrayList) gson.fromJson(jsonResp, Object.class);
                    greetings = new MyGreetings(ctx, arraygreetings);
                    greetings.processData();
                }
            }
		} catch(Exception je) {
			MyLog.d(TAG,  "VRSettings:failed to parse:" + je);
		}		
	}
	/**
	 * Refreshes only when nothing is cached; can still return null if the refresh fails.
	 */
	public static MyGreetings getGreetings(Context context) {
		if(greetings == null) {
			refreshGreetings(context, false);
		}
		return(greetings);
	}
	
	public static MyGreetings getGreetings(Context context, boolean force) {
		MyLog.d(TAG, "MyGreeings getGreetings: greetings=" + greetings + " | force=" + force);
        if(greetings==null) {
            if (force) {
                // Refresh happens only when the cache is empty and force is set; both outcomes
                // return the current field.
                Boolean b = refreshGreetings(context, false);
                if (b) {
                    return (greetings);
                }
            }
        }
		return(greetings);
	}
	/**
	 * Refreshes when the cache is empty or force is set. The listener is called on the UI thread
	 * only after a successful refresh or from the cache, so context must be an Activity for the
	 * cast.
	 */
	public static void getGreetings(Context context, boolean force, CSFGrettingRefreshListener listener) {
		MyLog.d(TAG, "MyGreeings getGreetings: greetings=" + greetings + " | force=" + force);
		if(greetings==null || force) {
				boolean b = refreshGreetings(context, false);
				if (b) {
		            ((Activity) context).runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	listener.onGrettingRefreshCompleted(greetings);	            	
		                }
		            }); 
				}
		} else {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
		    		listener.onGrettingRefreshCompleted(greetings);
	            }
			}); 									
		}
		
	}
	public static MyGreetings getGreetings(Context context, boolean force, boolean block) {
        if (greetings == null) {
            if (force) {
                // block is passed as forceupdate, which refreshGreetings uses only in its log
                // line.
                refreshGreetings(context, block);
            }
        }
		return(greetings);
	}
	public static Boolean refreshGreetings(Context context, boolean forceupdate) {
		MyLog.d(TAG, "refreshGreetings: forceupdate=" + forceupdate);
        BcmSyncUtils sy = new BcmSyncUtils();
        if(sy!=null) {
            // Creating an inner-class task needs the outer BcmSyncUtils instance, and the second
            // argument is always true.
            BcmSyncUtils.FetchGreetingTask ftask = sy.new FetchGreetingTask(context, true);
            try {
                if(ftask!=null) {
                    // get() blocks the calling thread until the task finishes; an interrupt or a
                    // task failure falls through to return false.
                    if(ftask.execute((Void[])null).get()) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            } catch (InterruptedException e) {
				MyLog.e(TAG,"refreshGreetings: CSFGreetings1 =" + e.toString());
                e.printStackTrace();
            } catch (ExecutionException e) {
				MyLog.e(TAG,"refreshGreetings: CSFGreetings2 =" + e.toString());
                e.printStackTrace();
            }
        }
		return false;
	}
	public static void refresh(Context context) {
		// The value from BCAPreference.getGreetings is discarded.
		BCAPreference.getGreetings(context);
	}
	public interface CSFGrettingRefreshListener {
		public void onGrettingRefreshCompleted(MyGreetings greetings);
	}	
}
