/*
 * Receives the number string of the row tapped in PickNumberAdapter.
 */
package com.norrolor.android.bca.ui.component;

public interface PickNumberListener {
    public void pickedNumber(String sNumber);
}
