package com.norrolor.api.vr;

import org.json.JSONObject;

/**
 * One attachment of an sms as the REST server lists it: file name, size in bytes, MIME type, and
 * the URLs of the full file and of its thumbnail (plain GETs). JSON keys are the field names.
 */
public class VRAttachment {
	public String name = null;
	public long size = 0;
	public String mime = null;
	public String url = null;
	public String thumbnail = null;

	static VRAttachment fromJSON(JSONObject jo) {
		VRAttachment att = new VRAttachment();
		att.name = jo.optString("name", "");
		att.size = jo.optLong("size", 0);
		att.mime = jo.optString("mime", "");
		att.url = jo.optString("url", "");
		att.thumbnail = jo.optString("thumbnail", "");
		return att;
	}
}
