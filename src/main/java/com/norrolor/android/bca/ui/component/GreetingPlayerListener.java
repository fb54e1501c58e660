/*
 * Callbacks through which a greeting player reports changes of mode, playback and recording.
 */
package com.norrolor.android.bca.ui.component;

public interface GreetingPlayerListener {

    void onStartMode(int mode);
    void onRecordStart();
    void onPlayStart();
    void onPlayStop();
    void onRecordComplete();
    void onPlayComplete();
}
