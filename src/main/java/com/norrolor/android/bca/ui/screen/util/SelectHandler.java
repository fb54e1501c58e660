/*
 * Holds only a private log tag and has no behaviour.
 */
package com.norrolor.android.bca.ui.screen.util;

public class SelectHandler {

	private final static String tag = "selecthandler";
	
}
