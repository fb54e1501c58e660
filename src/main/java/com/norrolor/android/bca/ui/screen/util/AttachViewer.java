/*
 * Stores an activity, the same object as its context, a mods-per-screen count and a snap flag, all
 * set once in the constructor.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.Context;

public class AttachViewer {
	private static final String tag = "AttachVwr";
	private Activity activity = null;
	private Context context = null;	
	private int modsPerScreen = 1;
	private boolean snapToNext = true;

	public AttachViewer(Activity activity, int modsPerScreen, boolean snapToNext) {
		this.activity = activity;
		this.context = activity;
		this.modsPerScreen = modsPerScreen;
		this.snapToNext = snapToNext;
	}
}
