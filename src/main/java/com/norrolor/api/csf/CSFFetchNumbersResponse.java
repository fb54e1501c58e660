package com.norrolor.api.csf;

import com.norrolor.api.vr.VRResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply of the number calls: an array of {"id", "number", "loc"}. mNumPool is never null.
 */
public class CSFFetchNumbersResponse extends VRResponse {

	public MyNumberPool mNumPool = new MyNumberPool();

	public CSFFetchNumbersResponse(JSONObject jo) {
		super(jo);
		if (m_bSuccess) {
			JSONArray ja = getSuccessArray();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject joNumber = ja.optJSONObject(i);
				if (joNumber != null) {
					mNumPool.getmAvailNumbers().add(MyNumberPool.AvailableNumbers.fromJSON(joNumber));
				}
			}
		}
	}
}
