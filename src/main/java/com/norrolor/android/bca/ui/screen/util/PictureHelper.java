/*
 * Keeps a context, an activity and an anchor view, each given to the constructor and held in
 * private fields.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class PictureHelper {
	
	private Context context;
	private Activity activity;
	private View anchor;
	private static final String tag = "picturehlpr";
	
	public PictureHelper(Context context, Activity activity, View anchor) {
		this.context = context;
		this.activity = activity;
		this.anchor = anchor;
	}

	
	
}
