/*
 * Callbacks reporting that an attach flow was completed or cancelled.
 */
package com.norrolor.android.bca.ui.screen.util;

public interface IAttachListener {
	void onAttachCancelled();
	void onAttachComplete();
}
