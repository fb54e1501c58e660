package com.norrolor.android.bca.persistance;

/**
 * Marker for the notes table; Notes names its columns itself.
 */
interface NotesColumns {
}
