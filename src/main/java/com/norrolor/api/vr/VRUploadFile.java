package com.norrolor.api.vr;

import android.net.Uri;

/**
 * What VRRequest.uploadFile() sends: the local file (uri), its name, the multipart part name
 * ("attach") and its MIME type ("" when unknown).
 */
public class VRUploadFile {
	public Uri uri = null;
	public String name = null;
	public String partname = null;
	public String type = null;

	public VRUploadFile() {
	}
}
