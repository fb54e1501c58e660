/*
 * Shows each row of a contacts cursor as a name with a tick mark, and keeps a list of the contact
 * _ID strings the user has tapped. onBindViewHolder reads the row's _ID and display name from the
 * cursor, and its click listener adds or removes that ID in the selection list. getSelectedItems
 * hands out that same list, so a caller holding it also sees later taps.
 */
package com.norrolor.android.bca.ui.component;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.android.bca.R;

import java.util.ArrayList;

public class ContactPickerAdapter extends RecyclerView.Adapter<ContactPickerAdapter.ViewHolder> {

    /**
     * Both binding and clicks move this cursor, and getItemCount and every bind read it, so it has
     * to stay open while the list is shown.
     */
    private Cursor cursor;
    private ArrayList<String> selectedItems = new ArrayList<>();
    /**
     * Scratch holder for the _ID of the row last bound or clicked; both binding and the click
     * handler overwrite it before reading it.
     */
    private String id;
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgTick;
        public TextView tvName;
        public ViewHolder(View v) {
            super(v);
            imgTick     = v.findViewById(R.id.imgTick);
            tvName      = v.findViewById(R.id.tvName);
        }
    }

    public ContactPickerAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    @NonNull
    public ContactPickerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contactpicker_capsule, parent, false);
        ContactPickerAdapter.ViewHolder vh = new ContactPickerAdapter.ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final ContactPickerAdapter.ViewHolder holder, final int position) {
        cursor.moveToPosition(position);
        id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        holder.tvName.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
        holder.tvName.setTag(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));

        // Selection is tracked by contact ID, not by position, so a recycled holder gets the tick
        // state of the row it now shows.
        if(selectedItems.contains(id)){
            holder.imgTick.setVisibility(View.VISIBLE);
        }else{
            holder.imgTick.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Later binds may have moved the cursor, so it is moved back to this row's
                // captured position before the ID is read. For example, tapping row 3 reads row
                // 3's _ID, removes it if already selected and adds it otherwise.
                cursor.moveToPosition(position);
                id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                if(selectedItems.contains(id)) {
                    selectedItems.remove(id);
                    holder.imgTick.setVisibility(View.GONE);
                }else {
                    selectedItems.add(id);
                    holder.imgTick.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return cursor.getCount();

    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getSelectedItems(){
        return selectedItems;
    }
}
