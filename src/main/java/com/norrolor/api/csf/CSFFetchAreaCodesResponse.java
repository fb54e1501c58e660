package com.norrolor.api.csf;

import com.norrolor.api.vr.VRResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply of the area-code calls: an array of {"npa", "state", "statelong", "cities"}. mNumPool is
 * never null.
 */
public class CSFFetchAreaCodesResponse extends VRResponse {

	public MyNumberPool mNumPool = new MyNumberPool();

	public CSFFetchAreaCodesResponse(JSONObject jo) {
		super(jo);
		if (m_bSuccess) {
			JSONArray ja = getSuccessArray();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject joArea = ja.optJSONObject(i);
				if (joArea != null) {
					mNumPool.getmAreaCodes().add(MyNumberPool.AreaCodes.fromJSON(joArea));
				}
			}
		}
	}
}
