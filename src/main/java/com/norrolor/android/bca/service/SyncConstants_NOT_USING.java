package com.norrolor.android.bca.service;

/**
 * Declares no members; the sync enums used here come from com.norrolor.misc.SyncConstants.
 */
public class SyncConstants_NOT_USING
{
}
