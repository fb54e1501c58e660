/*
 * Shows a list of note strings in swipeable rows, each with a delete button, and lets all rows be
 * edited in place at once. Turning edit mode on swaps each row's text for an editable field and
 * disables swiping. Turning it off writes each non-empty edited text back into the list and
 * restores the read-only view. The list is the caller's own object, so edits, additions and
 * deletions change it directly.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.norrolor.android.bca.R;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.List;

public class QuickNotesAdapter extends RecyclerView.Adapter<QuickNotesAdapter.ViewHolder> {
    private Context context;
    private List<String> data; //NOTE DON'T create a spearate arraylist in the adapter unless it's being edited; just get the old arraylist passed in by reference

    QuickNoteListener quickNoteListener;
    /**
     * A scratch reference reused by onCreateViewHolder and the edit-mode loops; the
     * onBindViewHolder parameter with the same name hides it.
     */
    ViewHolder holder;
    /**
     * Every holder ever created is kept, in creation order. enableEditMode looks up the note of each
     * holder from its current adapter position.
     */
    private ArrayList<ViewHolder> holders = new ArrayList<>();
    /**
     * Read by onBindViewHolder so that rows bound later match the current mode.
     */
    boolean editMode = false;
    public QuickNotesAdapter(Context context, List<String> quickNotesAsJson, QuickNoteListener quickNoteListener) {
        this.context = context;
        this.data = quickNotesAsJson;

        this.quickNoteListener = quickNoteListener;

    }

    /**
     * Swaps in a new list object and redraws all rows; later edits go to this list.
     */
    public void setData(List<String> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public List<String> getData() {
        return data;
    }

    /**
     * Works on every holder ever created, not only the rows currently bound, so recycled rows are
     * switched too.
     */
    public void enableEditMode(boolean isEditing) {
        editMode = isEditing;

        if (isEditing) {
            for (int i = 0; i < holders.size(); i++) {
                holder = holders.get(i);
                holder.etNote.setVisibility(View.VISIBLE);
                holder.tvNote.setVisibility(View.GONE);
                holder.swipeLayout.setSwipeEnabled(false);

            }
        }
        else {
            for (int i = 0; i < holders.size(); i++) {
                holder = holders.get(i);
                int position = holder.getAdapterPosition();

                String newNote = holder.etNote.getText().toString();

                // Holders not bound to a row, or whose position is past the end of the list, are
                // skipped, and an empty field keeps the old note. Example: editing "call back"
                // down to an empty field leaves both the list entry and the row text as "call
                // back".
                if (position != RecyclerView.NO_POSITION && position < data.size() && !MyUtils.isEmpty(newNote)) {
                    data.set(position, holder.etNote.getText().toString());
                    holder.tvNote.setText(newNote);
                }

                holder.etNote.setVisibility(View.GONE);
                holder.tvNote.setVisibility(View.VISIBLE);
                holder.swipeLayout.setSwipeEnabled(true);
            }
        }

    }

    public boolean getEditMode() { return editMode; }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case

        public TextView tvNote;
        public EditText etNote;
        public SwipeLayout swipeLayout;
        public ImageButton btnDelete;

        public ViewHolder(View v) {
            super(v);
            tvNote = v.findViewById(R.id.tvNote);
            etNote = v.findViewById(R.id.etNote);
            btnDelete = v.findViewById(R.id.btnDelete);
            swipeLayout = v.findViewById(R.id.swipeQuickNotesRow);
        }
    }

    @Override
    @NonNull
    public QuickNotesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.quick_notes_row, parent, false);

        holder = new ViewHolder(v);
        holders.add(holder);
        return holder;
    }



    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.tvNote.setText(data.get(position));
        holder.etNote.setText(data.get(position));

        if (editMode) {
            holder.etNote.setVisibility(View.VISIBLE);
            holder.tvNote.setVisibility(View.GONE);
            holder.swipeLayout.setSwipeEnabled(false);

        }
        else {
            holder.etNote.setVisibility(View.GONE);
            holder.tvNote.setVisibility(View.VISIBLE);
            holder.swipeLayout.setSwipeEnabled(true);
        }

        // Removes by the position given at bind time and then tells the listener. The adapter
        // sends no change notice itself, so updating the view is left to the listener.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.remove(position);
                quickNoteListener.removedNote(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public String getItem(int position) {
        return data.get(position);
    }

    /**
     * Appends to the shared list and refreshes every row rather than only the new one.
     */
    public void addNote(String note) {
        this.data.add(note);
        notifyDataSetChanged();
    }

}
