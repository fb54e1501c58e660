package com.norrolor.api;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Gson exclusion used wherever the settings JSON is read or written: fields named "m_..." are
 * local working state (the parsed caller choices, the business-hours map) and never part of the
 * JSON the server sends or takes.
 */
public class ExcludeSettings implements ExclusionStrategy {

	public ExcludeSettings() {
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		return f.getName().startsWith("m_");
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
}
