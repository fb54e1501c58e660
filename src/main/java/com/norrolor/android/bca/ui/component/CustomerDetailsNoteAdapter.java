/*
 * Fills one row per customer note in a RecyclerView, showing the note's heading and subheading and
 * the text from getColor, with an icon chosen by its numeric note type. The list is held by
 * reference and can be swapped whole through setNotes, after which every row is rebound. getItem
 * maps a position back to its note.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.CustomerDetailsProcessor.NotesInfo;

import java.util.ArrayList;

public class CustomerDetailsNoteAdapter extends RecyclerView.Adapter<CustomerDetailsNoteAdapter.ViewHolder> {

    private Context context;
    private ArrayList<NotesInfo> notes;

    private Boolean isAccountStateOnHold;


    public CustomerDetailsNoteAdapter(Context context, ArrayList<NotesInfo> notes) {
        this.context = context;
        this.notes = notes;
    }

    @NonNull
    @Override
    public CustomerDetailsNoteAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int resView = R.layout.customer_details_notes_row;

        View v = LayoutInflater.from(parent.getContext()).inflate(resView, parent, false);

        return new CustomerDetailsNoteAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomerDetailsNoteAdapter.ViewHolder holder, int position) {
        NotesInfo note =notes.get(position);

        holder.tvNoteContent.setText(note.getHeading());
        holder.tvNoteTime.setText(note.getSubHeading());
        // The remind-time view is filled with the value returned by getColor.
        holder.tvNoteRemindTime.setText(note.getColor());

        // icon depends on the note's source type
        int msg_source = note.getNoteType();
        // Type 0 gets the call icon, 1 the customers icon and 2 the message icon. Any other value
        // sets nothing, so the image view keeps whatever drawable it already had.
        switch(msg_source) {
            case 0:
                holder.imgNoteType.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_call));
                break;
            case 1:
                holder.imgNoteType.setImageDrawable(context.getResources().getDrawable(R.drawable.dialpad_customers_icon));
                break;
            case 2:
                holder.imgNoteType.setImageDrawable(context.getResources().getDrawable(R.drawable.message_icon));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    /**
     * Replaces the list reference rather than copying into the old list. It then asks the
     * RecyclerView to rebind every row, since no finer change notice is given.
     */
    public void setNotes(ArrayList<NotesInfo> notes) {
        this.notes = notes;
        notifyDataSetChanged();
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException.
     */
    public NotesInfo getItem(int i) {
        return notes.get(i);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgNoteType;
        public TextView tvNoteRemindTime;
        public TextView tvNoteContent;
        public TextView tvNoteTime;

        public ViewHolder(View itemView) {
            super(itemView);

            imgNoteType =(ImageView) itemView.findViewById(R.id.imgNoteType);
            tvNoteContent = (TextView) itemView.findViewById(R.id.tvNoteContent);
            tvNoteRemindTime = (TextView) itemView.findViewById(R.id.tvNoteRemindTime);
            tvNoteTime = (TextView) itemView.findViewById(R.id.tvNoteTime);
        }
    }
}
