/*
 * Told the index of a note just removed by QuickNotesAdapter's delete button.
 */
package com.norrolor.android.bca.ui.component;

public interface QuickNoteListener {
    public void removedNote(int position);
}
