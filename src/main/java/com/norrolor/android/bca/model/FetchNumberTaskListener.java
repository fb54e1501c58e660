/*
 * Callback that receives a list of MyNumberPool.AvailableNumbers after they are retrieved.
 */
package com.norrolor.android.bca.model;

import com.norrolor.api.csf.MyNumberPool;

import java.util.ArrayList;

public interface FetchNumberTaskListener {
    
    public void onRetrievedNumbers( ArrayList<MyNumberPool.AvailableNumbers> numbers );
}
