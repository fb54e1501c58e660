/*
 * Fills one row per customer phone number in a RecyclerView, showing the number and its type
 * label. An optional click listener passed at construction is attached to every row. getItem and
 * setPhoneNumbers let callers read or replace the list behind the rows.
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
import com.norrolor.android.bca.model.CustomerDetailsProcessor.PhoneNumbers;

import java.util.ArrayList;

public class CustomerDetailsNumberAdapter extends RecyclerView.Adapter<CustomerDetailsNumberAdapter.ViewHolder> {

    private Context context;
    private ArrayList<PhoneNumbers> phoneNumbers;

    /**
     * One listener is shared by every row. It is null when the two-argument constructor is used,
     * which leaves rows without a click handler.
     */
    private View.OnClickListener itemClickListener;

    public CustomerDetailsNumberAdapter(Context context, ArrayList<PhoneNumbers> phoneNumbers) {
        this.context = context;
        this.phoneNumbers = phoneNumbers;
    }

    public CustomerDetailsNumberAdapter(Context context, ArrayList<PhoneNumbers> phoneNumbers, View.OnClickListener itemClickListener) {
        this.context = context;
        this.phoneNumbers = phoneNumbers;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public CustomerDetailsNumberAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int resView = R.layout.customer_details_phone_numbers_row;

        View v = LayoutInflater.from(parent.getContext()).inflate(resView, parent, false);

        return new CustomerDetailsNumberAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomerDetailsNumberAdapter.ViewHolder holder, int position) {
        PhoneNumbers phoneNums = phoneNumbers.get(position);

        holder.tvPhoneNumber.setText(phoneNums.getNum());
        holder.tvPhoneNumberType.setText(phoneNums.getNumType());

        // With no listener, the row's existing handler is left in place rather than cleared.
        if(itemClickListener != null)
            holder.itemView.setOnClickListener(itemClickListener);
    }

    @Override
    public int getItemCount() {
        return phoneNumbers.size();
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException.
     */
    public PhoneNumbers getItem(int i) {
        return phoneNumbers.get(i);
    }

    /**
     * Swaps in the new list by reference and rebinds all rows. The adapter holds no copy, so later
     * changes to the passed list show on the next bind.
     */
    public void setPhoneNumbers(ArrayList<PhoneNumbers> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvPhoneNumber;
        public TextView tvPhoneNumberType;

        public ViewHolder(View itemView) {
            super(itemView);

            tvPhoneNumber =(TextView) itemView.findViewById(R.id.tvPhoneNumber);
            tvPhoneNumberType = (TextView) itemView.findViewById(R.id.tvPhoneNumberType);
        }
    }
}
