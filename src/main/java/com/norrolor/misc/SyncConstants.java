package com.norrolor.misc;

/**
 * Sync operations, the data they act on, and the sync state of a local row. A row's state is
 * stored as text in its synchparams column: SYNCED as SQL NULL, every other state by its name.
 */
public class SyncConstants {

	public enum SyncOperation {
		FETCH, FETCH_RECENT, CREATE, UPDATE, DELETE
	}

	public enum SyncElement {
		ALL, ACTIVITIES, CALLS, SMS, CONTACTS, NOTES, SETTINGS, GREETINGS, APP_CONFIGS, OFFERS, ATTACH
	}

	public enum SyncState {
		SYNCED, PARTIAL, LOCAL, LOCAL_FAILED, INVALID
	}

	/**
	 * The stored text of a state: null (SQL NULL) for SYNCED, otherwise the state's name.
	 */
	public static String getSyncState(SyncState syncState) {
		if (syncState == null || syncState == SyncState.SYNCED) {
			return null;
		}
		return syncState.name();
	}

	/**
	 * The state of stored text: null or "" is SYNCED, a state name (any case) that state, anything
	 * else INVALID. Never null.
	 */
	public static SyncState getSyncState(String sSyncParams) {
		if (sSyncParams == null || sSyncParams.trim().length() == 0) {
			return SyncState.SYNCED;
		}
		for (SyncState state : SyncState.values()) {
			if (state.name().equalsIgnoreCase(sSyncParams.trim())) {
				return state;
			}
		}
		return SyncState.INVALID;
	}
}
