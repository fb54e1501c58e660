/*
 * Callback that receives a list of MyNumberPool.AreaCodes after they are retrieved.
 */
package com.norrolor.android.bca.model;

import com.norrolor.api.csf.MyNumberPool;

import java.util.ArrayList;

public interface FetchAreaCodeTaskListener {

    public void onRetrievedAreaCodes( ArrayList<MyNumberPool.AreaCodes> areacodes );
}
