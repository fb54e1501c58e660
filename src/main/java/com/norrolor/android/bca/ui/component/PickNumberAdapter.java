/*
 * Shows a customer's phone numbers one per row and reports the number string of a tapped row to a
 * PickNumberListener. The list is kept by reference, so changes the caller makes to it appear only
 * after the caller notifies the adapter.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.CustomerDetailsProcessor;

import java.util.ArrayList;

public class PickNumberAdapter extends RecyclerView.Adapter<PickNumberAdapter.ViewHolder> {
    private Context context;
    private ArrayList<CustomerDetailsProcessor.PhoneNumbers> phoneNumbers;
    /**
     * Must be non-null, because every row tap calls it without a check.
     */
    PickNumberListener listener;

    public PickNumberAdapter(Context context, ArrayList<CustomerDetailsProcessor.PhoneNumbers> phoneNumbers, PickNumberListener listener) {
        this.context = context;
        this.phoneNumbers = phoneNumbers;
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvPhoneNumber;

        public ViewHolder(View v) {
            super(v);
            tvPhoneNumber = v.findViewById(R.id.tvPhoneNumber);
        }
    }

    @Override
    @NonNull
    public PickNumberAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows use pick_number_row; RecyclerView attaches them itself, so attachToRoot is false.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pick_number_row, parent, false);

        PickNumberAdapter.ViewHolder vh = new PickNumberAdapter.ViewHolder(v);
        return vh;
    }



    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final CustomerDetailsProcessor.PhoneNumbers phoneNumber = phoneNumbers.get(position);
        holder.tvPhoneNumber.setText(phoneNumber.getNum());

        // The click handler captures this binding's number, so a recycled row reports the number
        // it was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.pickedNumber(phoneNumber.getNum());
            }
        });

    }

    @Override
    public int getItemCount() {
        return phoneNumbers.size();
    }

    /**
     * Gives callers the model object behind a row, not just its displayed string.
     */
    public CustomerDetailsProcessor.PhoneNumbers getItem(int position) {
        return phoneNumbers.get(position);
    }
}
