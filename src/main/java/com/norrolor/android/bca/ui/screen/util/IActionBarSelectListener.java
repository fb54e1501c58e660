/*
 * Callbacks for an action bar opening or closing, and for an action chosen by string key.
 */
package com.norrolor.android.bca.ui.screen.util;

public interface IActionBarSelectListener {
	void onCloseActionBar();
	void onOpenActionBar();
    void onSelectAction(String sAction);
}
