/*
 * Attach completion and cancel callbacks, plus adding and removing an IFinishResultListener on the
 * implementer.
 */
package com.norrolor.android.bca.ui.screen.util;

import com.norrolor.android.bca.ui.screen.IFinishResultListener;

public interface IAttachListener2 {
	void onAttachCancelled();
	void onAttachComplete();
	void removeListener(IFinishResultListener listener);
	void setListener(IFinishResultListener listener);
}
