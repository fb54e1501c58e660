/*
 * Action bar open and close callbacks, with selections and exits identified by integer codes.
 */
package com.norrolor.android.bca.ui.screen.util;

public interface IGhostBarListener {
	void onCloseActionBar();
	void onOpenActionBar();
    void onSelectAction(int iAction);
    void onSelectClose(int iExit);
}
