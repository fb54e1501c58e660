/*
 * Declares the two callbacks onViewRefresh and onViewPause for an implementing class to provide.
 */
package com.norrolor.android.bca.ui.component;

public interface AdapterRoutines
{
    public void onViewRefresh();

    public void onViewPause();
}
