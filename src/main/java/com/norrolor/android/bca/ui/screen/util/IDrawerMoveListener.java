/*
 * Callbacks for a drawer becoming open or closed, its movement starting and ending, and its
 * starting state.
 */
package com.norrolor.android.bca.ui.screen.util;

public interface IDrawerMoveListener {
	void drawerOpen();
	void drawerClosed();
	void drawerStart();
	void drawerEnd();
	void drawerStartState(boolean bClosed);
}
