/*
 * A pair of callbacks marking the start and the end of asynchronous work.
 */
package com.norrolor.android.bca.ui.component;

public interface IAsyncListener {
    void onAsyncStart();
    void onAsyncEnd();
}
