package com.norrolor.android.bca.ui.screen;

import android.content.Intent;

/**
 * Interface for activity result processing
 */
public interface IFinishResultListener {
    /**
     * Callback for executing finish
     */
    void onFinishResult(final int requestCode, final int resultCode, final Intent data);
}
