package com.norrolor.android.bca.persistance;

/**
 * Marker for the messages table; Messages names its columns itself.
 */
interface MessagesColumns {
}
