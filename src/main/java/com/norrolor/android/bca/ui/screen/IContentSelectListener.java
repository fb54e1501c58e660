package com.norrolor.android.bca.ui.screen;

/**
 * Interface for Content Selection Requests
 */
public interface IContentSelectListener {
    /**
     * Callback for attaching content fragment(s)
     */
    void onContentAttach(int contentId);
    /**
     * Counterpart of onContentAttach for the same content id.
     */
    void onContentDetach(int contentId);

    /**
     * Callback to request selection event
     */
    void onSelectRequest(int contentId);
}
