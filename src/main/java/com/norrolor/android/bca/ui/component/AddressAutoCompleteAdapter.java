/*
 * Supplies auto-complete suggestions of MultiContactEntry items, each shown in a stock one-line
 * dropdown row as the customer's display name. The filter built by getFilter returns an empty list
 * for any typed text, so every publish clears the adapter and invalidates it. The constructor
 * creates a Geocoder and opens the shared BCMDB instance. createFormattedAddressFromAddress joins
 * the lines of an Address using the reused buffer mSb.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.norrolor.android.bca.model.CustomerEntry;
import com.norrolor.android.bca.model.MultiContactEntry;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.List;

public class AddressAutoCompleteAdapter extends ArrayAdapter<MultiContactEntry>
        implements Filterable {
    private static String TAG = "AddrAutoCompAdap";
    int m_iMyUid;
    private LayoutInflater mInflater;
    private Geocoder mGeocoder;
    /**
     * Reused by createFormattedAddressFromAddress, which resets its length at the start of each
     * call.
     */
    private StringBuilder mSb = new StringBuilder();
    private BCMDB m_btDb = null;

    public interface IAddressAutoCompleteListener {
    }

    public AddressAutoCompleteAdapter(Context context, int iMyUid) {
        // getView inflates its own row, so the -1 resource is not used by it.
        super(context, -1);
        mInflater = LayoutInflater.from(context);
        mGeocoder = new Geocoder(context);
        m_iMyUid = iMyUid;
        m_btDb = BCMDB.getInstance(context);
        // The database is opened only if getInstance returned one.
        if (m_btDb != null) {
            m_btDb.open();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;


        if (convertView != null) {

            // A recycled view is taken to be the TextView inflated below.
            tv = (TextView) convertView;

        } else {

            tv = (TextView) mInflater.inflate(
                    android.R.layout.simple_dropdown_item_1line, parent, false);
        }

        MultiContactEntry entry = (MultiContactEntry) getItem(position);

        // Null entries and entries that are not customer entries show as an empty string.
        tv.setText(convertToString(entry));

        return tv;
    }

    private String createFormattedAddressFromAddress(Address address) {

        mSb.setLength(0);

        // getMaxAddressLineIndex is zero-based, so one is added; with -1 (no lines) the loop runs
        // zero times and the result is empty, and two lines "A" and "B" give "A, B".
        int addressLineSize = address.getMaxAddressLineIndex() + 1;

        for (int i = 0; i < addressLineSize; i++) {
            mSb.append(address.getAddressLine(i));

            if (i != addressLineSize - 1) {
                mSb.append(", ");
            }

        }

        return mSb.toString();
    }

    @Override
    public Filter getFilter() {
        Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Nothing is added to this list, so count is 0 whatever the constraint.
                List<MultiContactEntry> addressList = new ArrayList<MultiContactEntry>();
                if (constraint != null) {
                    if (MyLog.INFO)
                        MyLog.i(TAG, "performingFiltering: constraint=" + MyUtils.STR(constraint.toString()));
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = addressList;
                filterResults.count = addressList.size();

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (MyLog.INFO)
                    MyLog.i(TAG, "publishResults cnt:" + ((results != null) ? results.count : 0) +
                            " constraint:" + ((constraint != null) ? constraint.toString() : null));

                // Items are cleared before the results are added, so earlier suggestions never
                // remain.
                clear();
                for (MultiContactEntry address : (List<MultiContactEntry>) results.values) {

                    add(address);
                }

                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }

            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (MyLog.INFO)
                    MyLog.i(TAG, "convertResultsToString");
                // Gives the text written into the field when a suggestion is picked, the same
                // label the row shows.
                MultiContactEntry entry = (MultiContactEntry) resultValue;
                return (entry != null) ? convertToString(entry) : "";
            }
        };

        return myFilter;
    }

    /**
     * Returns the customer display name through MyUtils.STR for customer entries, and an empty
     * string for null entries or any other entry type.
     */
    public CharSequence convertToString(MultiContactEntry entry) {

        if (entry != null) {
            if (entry.isCustomerEntry()) {
                CustomerEntry cEntry = entry.getCustomerEntry();
                if (MyLog.INFO)
                    MyLog.i(TAG, "convertToString: contactEntry:" + cEntry.contactid + " name=" + MyUtils.STR(cEntry.displayname));
                if (cEntry != null)
                    return MyUtils.STR(cEntry.displayname);
            } else {
                if (MyLog.INFO)
                    MyLog.i(TAG, "convertToString: unknownEntry type");
            }
        } else {
            if (MyLog.INFO)
                MyLog.i(TAG, "convertToString");
        }

        return "";
    }
}
