/*
 * Session actions a greeting player offers: load, discard, cancel or save its media.
 */
package com.norrolor.android.bca.ui.component;

public interface GreetingPlayerRoutines {

    //Cancel
    void discardMedia();

    void cancelMedia();

    //Commit
    String saveMedia();

    void loadMedia();

}
