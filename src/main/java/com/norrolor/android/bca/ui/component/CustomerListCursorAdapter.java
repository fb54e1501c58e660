/*
 * Adapts a customer cursor to swipeable list rows and a fast-scroll section index. buildMap walks
 * the cursor once, recording each row's position under the section key from
 * CustomerList.getQueryId, keeping keys in order of first appearance and flagging the first recent
 * row and the first row after the recent rows for an inline heading. The SectionIndexer methods
 * and getHeaderInfo answer only from that map and key list, so they reflect the rows present at
 * the last buildMap call, made by the constructor, setMainHeader or rebuildMap. bindView fills
 * each row, shows its inline heading, updates the floating header from the first visible position,
 * and wires note, favorite and detail clicks.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.CustomerList;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.ui.screen.CustomerDetailActivity;
import com.norrolor.android.bca.ui.screen.NewNoteActivity;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomerListCursorAdapter extends CursorSwipeAdapter implements SectionIndexer, View.OnClickListener {

    private static final String TAG = "CustListCurAdapt";
    private static final String RecentSection = "Recent";
    private static final String RECENT_HEADER = "Recent";

    private static final int LAST_ALL = -2;
    /**
     * DEFAULT marks a row with no inline heading; FIRST_RECENT and FIRST_ALL below mark the rows
     * that get the recent and the all-customers heading.
     */
    private static final int DEFAULT = -1;
    private static final int FIRST_RECENT = -5;
    private static final int LAST_RECENT = -4;
    private static final int FIRST_ALL = -3;
    private Cursor mCursor;
    /**
     * Only its row count is read; buildMap treats that many leading rows of mCursor as the recent
     * ones.
     */
    private Cursor mRecentCursor;
    private Context mCtx;
    private BCMDB mDb;
    private LayoutInflater mInflater;
    /**
     * Section keys in order of first appearance in the cursor; a key's index in this list is its
     * section number.
     */
    private ArrayList<String> mIndexValues = new ArrayList<String>();
    /**
     * Set by setAdapterView; together with mHeader it turns on the floating header update in
     * bindView.
     */
    private AdapterView mAdapterView;
    private View mHeader;
    private Button mHeaderHolder;
    private TextView mHeaderText;

    public CustomerListCursorAdapter(Context context, Cursor cursor, Cursor recent) {
        super(context, cursor, false);
        mCtx = context;
        mCursor = cursor;
        mRecentCursor = recent;
        mDb = BCMDB.getInstance(context);
        mInflater = LayoutInflater.from(mCtx);
        buildMap();
    }

    /**
     * Maps each section key to its entries in cursor order, so the first entry of a list holds
     * that section's lowest position.
     */
    private HashMap<String,ArrayList<CustomerEntry>> ItemMap = new HashMap<String, ArrayList<CustomerEntry>>();

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.customer_list_item;
    }

    @Override
    public void closeAllItems() {
        // With null no row is excluded, so every open swipe layout closes.
        super.closeAllExcept(null);
    }


    /**
     * Walks the whole cursor and leaves it after the last row. It does nothing when the cursor is
     * null, closed or empty. Otherwise the index and map are built anew.
     */
    private void buildMap() {
        if ((mCursor != null) && (mCursor.getCount() > 0) && !mCursor.isClosed() && mCursor.moveToFirst()) {
            // A null recent cursor counts as zero recent rows, so row 0 then gets the
            // all-customers flag instead.
            int recentcount = (mRecentCursor != null) ? mRecentCursor.getCount() : 0;
            int pos = 0;
            mIndexValues.clear();
            ItemMap.clear();
            while (!(mCursor.isAfterLast())) {
                CustomerList cust = new CustomerList(mCursor);
                // Example: with 3 recent rows, row 0 is flagged FIRST_RECENT, row 3 FIRST_ALL and
                // all others DEFAULT; with no recent rows, row 0 is FIRST_ALL. The entry is
                // appended to its key's list, which is created on first use.
                ItemMap.put(cust.getQueryId(),
                        addReplace(getFromItemMap(cust.getQueryId()),
                                new CustomerEntry(cust.getCustID(), cust.getCustName(), pos,
                                        (pos == 0) && (pos < recentcount) ?
                                                FIRST_RECENT :
                                                (pos == recentcount) ? FIRST_ALL : DEFAULT)
                        ));
                // Keys are indexed when first seen, so section order follows cursor order.
                if (!mIndexValues.contains(cust.getQueryId()))
                    mIndexValues.add(cust.getQueryId());
                ++pos;
                mCursor.moveToNext();
            }
        }
    }

    /**
     * Call after the cursor changes, since swapCursor and myChangeCursor only store the new cursor
     * and leave the map as it was.
     */
    public void rebuildMap() {
        buildMap();
    }


    /**
     * Appends newItem after removing any entry equal to it, and returns the same list so the
     * caller can put it back in the map.
     */
    private ArrayList<CustomerEntry> addReplace(ArrayList<CustomerEntry> items, CustomerEntry newItem) {

        if (!items.isEmpty() && items.contains(newItem)) {
            items.remove(newItem);
        }
        items.add(newItem);
        return items;
    }

    /**
     * Returns the stored list for the key, which callers then extend in place, or a new empty list
     * when the key is absent.
     */
    private ArrayList<CustomerEntry> getFromItemMap(String color) {
        ArrayList<CustomerEntry> retval = new ArrayList<CustomerEntry>();

        if (!ItemMap.isEmpty() && ItemMap.containsKey(color))
            retval = ItemMap.get(color);

        return retval;
    }


    /**
     * Replaces only the field read by buildMap; the base adapter keeps its own cursor and the map
     * stays unchanged until rebuildMap.
     */
    public void myChangeCursor(Cursor cur) {
        mCursor = cur;
    }

    @Override
    public void onClick(View v) {

    }






    /**
     * Returns the position of the section's first entry, or 0 when sectionIndex is out of range or
     * the section has no entries. Example: keys [a, b] with b's rows starting at position 3 give 3
     * for index 1.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        int retval = 0;

        if (mIndexValues.size() > sectionIndex) {
            String sectionid = mIndexValues.get(sectionIndex);

            if (ItemMap.containsKey(sectionid)) {
                ArrayList<CustomerEntry> items = ItemMap.get(sectionid);

                if ((items != null) && !items.isEmpty()) {
                    return items.get(0).position;
                }
            }
        }
        return retval;
    }

    /**
     * Scans every entry of every section for a matching position, so the cost grows with the row
     * count; 0 is returned when no entry matches.
     */
    @Override
    public int getSectionForPosition(int position) {
        int retval = 0;

        if (!ItemMap.isEmpty()) {
            for (int i = 0; i < mIndexValues.size(); ++i) {
                if (ItemMap.containsKey(mIndexValues.get(i))) {
                    ArrayList<CustomerEntry> items = ItemMap.get(mIndexValues.get(i));
                    for (int j = 0; j < items.size(); ++j) {
                        CustomerEntry cust = items.get(j);
                        if (cust.position == position) {
                            return i;
                        }
                    }
                }
            }
        }
        return retval;
    }

    /**
     * The key "0" gives the recent heading and any other key the all-customers heading; an
     * out-of-range index gives an empty label.
     */
    private String getLabelForSection(int sectionIndex) {
        String retval = "";
        if (!mIndexValues.isEmpty() && (mIndexValues.size() > sectionIndex)) {

            if (mIndexValues.get(sectionIndex).equals("0")) {
                retval = mCtx.getString(R.string.recent_customers_heading);
            } else {
                retval = mCtx.getString(R.string.all_customers_heading);
            }
        }
        return retval;
    }




    @Override
    public Object[] getSections() {
        // The section keys themselves serve as section objects, so a fast-scroll overlay shows
        // their toString values.
        return mIndexValues.toArray();
    }



    @Override
    public void bindView(View arg0, final Context ctx, Cursor arg2) {

        // The holder was attached in newView. The inline heading is hidden first because a
        // recycled view may still show one left from another row.
        ViewHolder holder = (ViewHolder) arg0.getTag();
        if (holder.m_header != null && holder.m_header.getVisibility() != View.GONE)
            holder.m_header.setVisibility(View.GONE);

        final Context context = ctx;

        final CustomerList customer = new CustomerList(arg2);

        final int iAddrbkId = customer.getUQAddrBkId();

        final String sNumber = MyUtils.cleanPhoneNumber(customer.getCustNum());

        MyLog.d(TAG, "bindView: addrbkId=" + iAddrbkId + " | number=" + MyUtils.STR(sNumber));



        TextView headertext = (TextView) holder.m_header.findViewById(R.id.header_title);
        if (headertext != null) {
            // getHeaderInfo yields a non-empty heading only for rows flagged FIRST_RECENT or
            // FIRST_ALL in buildMap, so the inline heading appears just at the start of each
            // block.
            String sub = customer.getQueryId();
            String header = getHeaderInfo(customer.getCustID(), sub);
            if (!MyUtils.isEmpty(header)) {
                headertext.setText(header);
                holder.m_header.setVisibility(View.VISIBLE);
            } else
                holder.m_header.setVisibility(View.GONE);
        }


        // Both are set only after setMainHeader and setAdapterView; until then the floating header
        // is left alone.
        if(mHeader != null && mAdapterView != null) {
            try {
                int pos = mAdapterView.getFirstVisiblePosition();
                // At the top of the list the floating header is hidden, since row 0 shows its own
                // inline heading; further down it shows the label of the section holding the first
                // visible row.
                if( pos > 0) {
                    String section = getLabelForSection(getSectionForPosition(pos));
                    if (mHeaderText != null)
                        mHeaderText.setText(section);

                    if(mHeaderHolder != null)
                        mHeaderHolder.setTag(section);

                    if (mHeader.getVisibility() != View.VISIBLE)
                        mHeader.setVisibility(View.VISIBLE);
                }
                else if (mHeader.getVisibility() != View.GONE)
                    mHeader.setVisibility(View.GONE);
              } catch(Exception e) {
                // Any failure hides the floating header rather than leaving a stale label on it.
                MyLog.e(TAG, "Exception getting section header for floating label" + e.toString());
                mHeader.setVisibility(View.GONE);
                }
        }
        if (holder.m_tvTitle != null) {
            holder.m_tvTitle.setText(customer.getCustName());
        }

        if (holder.m_tvLocation != null) {
            holder.m_tvLocation.setText(customer.getCustNum());
        }

        if (holder.m_tvNote != null) {
            holder.m_tvNote.setText(MyUtils.STR(Uri.decode(customer.getCustNote())));
        }

        if (holder.m_ivNoteIcon != null) {
            customer.getCustNumberLiteral();
            // Closes open swipes before opening the note screen for this customer's address-book
            // id.
            holder.m_ivNoteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    closeAllItems();
                    MyLog.d(TAG, "m_ivNoteIcon pressed!");
                    Intent i = new Intent(mCtx, NewNoteActivity.class);
                    i.putExtra("autoclosetimer", false);
                    i.putExtra("recent", false);
                    i.putExtra("addrbkid", iAddrbkId);
                    mCtx.startActivity(i);

                }
            });
        }
        if (holder.m_ivStarIcon != null) {
            // The favorite state is captured at bind time, and a click writes its negation.
            final boolean z;
            if (customer.getCustFav()) {
                z = true;
                holder.m_ivStarIcon.setImageResource(R.drawable.filled_star_icon);
            } else {
                z = false;
                holder.m_ivStarIcon.setImageResource(R.drawable.empty_star_icon);
            }

            holder.m_ivStarIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyLog.d(TAG, "bindView: pressed favorite icon addrbkId=" + iAddrbkId + " it is currently set to " + z);


                    BcmSyncUtils.setCustomerFavorite(context, iAddrbkId, !z, true);
                    // Reloading the list makes the row rebind with the new star image.
                    refreshView();
                }
            });
        }
        if (holder.m_rlCustomerListItem != null) {
            holder.m_rlCustomerListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyLog.d(TAG, "onClick: list item pressed: addrkbId=" + iAddrbkId);
                    // Opens the detail screen with the address-book id and the cleaned phone
                    // number.
                    Intent intent = new Intent(context, CustomerDetailActivity.class);

                    intent.putExtra("addrbkid", iAddrbkId);
                    intent.putExtra("number", MyUtils.STR(sNumber));
                    context.startActivity(intent);
                }
            });
        }

    }

    /**
     * Stores both cursors, then hands the main one to the base adapter and returns what the base
     * returns. The section map is not rebuilt here, so rebuildMap must follow.
     */
    public Cursor swapCursor(final Cursor cur, final Cursor rec){

        mCursor = cur;
        mRecentCursor = rec;
        return super.swapCursor(cur);

    }

    /**
     * Requires mCtx to be a FragmentActivity; when no loader with that id exists, nothing is
     * reloaded.
     */
    protected void refreshView() {
        // Reload the customer list loader (id 4)
        Loader<Cursor> loader = ((FragmentActivity) mCtx).getSupportLoaderManager().getLoader(4);
        if (loader != null) {
            loader.forceLoad();
        }
    }



    @Override
        public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
            // Inflated without attaching to the parent, because the list attaches rows itself; the
            // holder stored as the tag is what bindView reads.
            final View view = mInflater.inflate(R.layout.customer_list_item, arg2, false);

            ViewHolder holder = new ViewHolder();

            holder.m_tvTitle = (TextView) view.findViewById(R.id.tv_title);
            holder.m_tvNumber = (TextView) view.findViewById(R.id.tv_number);
            holder.m_tvLocation = (TextView) view.findViewById(R.id.tv_location);
            holder.m_tvNote = (TextView) view.findViewById(R.id.tv_note);
            holder.m_ivNoteIcon = (ImageView) view.findViewById(R.id.customer_list_add_note_button);
            holder.m_ivStarIcon = (ImageView) view.findViewById(R.id.star);
            holder.m_header = view.findViewById(R.id.header_anchor);
            holder.m_rlCustomerListItem = view.findViewById(R.id.rl_recent_item);
            view.setTag(holder);

            return view;
        }

    /**
     * Rebuilds the map so the header labels match the current rows, then caches the floating
     * header's title and holder button; the adapter itself becomes the button's click listener.
     */
    public void setMainHeader(FrameLayout outHeader) {
        buildMap();
        mHeader = outHeader;
        if(mHeader != null) {
            mHeaderText = (TextView)mHeader.findViewById(R.id.header_title);
            mHeaderHolder = (Button)mHeader.findViewById(R.id.main_header_anchor_holder);
            if(mHeaderHolder != null)
                mHeaderHolder.setOnClickListener(this);
        }
    }

    /**
     * Looks id up first in the "Recent" section list, then in sub's list, where a match overrides
     * the first. It returns the heading stored in the matching entry, which is empty unless that
     * entry starts a block; nothing is looked up when sub is not a key.
     */
    private String getHeaderInfo(String id, String sub) {
        String retval = "";

        if(ItemMap.containsKey(sub)) {
            ArrayList<CustomerEntry> items = ItemMap.get(RecentSection);
            if(items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    CustomerEntry entry = items.get(i);
                    if(MyUtils.isEqual(entry.cId, id)) {
                        retval = entry.header;
                        break;
                    }
                }
            }

            items = ItemMap.get(sub);
            if(items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    CustomerEntry entry = items.get(i);
                    if(MyUtils.isEqual(entry.cId, id)) {
                        retval = entry.header;
                        break;
                    }
                }
            }
        }

        return retval;
    }

    public void setAdapterView(ListView listView) {
        mAdapterView = listView;
    }


    /**
     * One cursor row in a section: its customer id, name, list position, flag and the inline
     * heading the flag implies.
     */
    private class CustomerEntry {
        String cId = "";
        String cName = "";
        int position = DEFAULT;
        int enabled = DEFAULT;
        String header = "";

        public CustomerEntry(String id, String name, int position, int enabled) {
            this.cId = id;
            this.cName = name;
            this.position = position;
            this.enabled = enabled;
            // Only the two FIRST flags set a heading; any other flag keeps the empty string.
            if(enabled == FIRST_RECENT) {
                this.header = mCtx.getString(R.string.recent_customers_heading);
            }
            if(enabled == FIRST_ALL) {
                this.header = mCtx.getString(R.string.all_customers_heading);
            }
        }
    }


    /**
     * View lookups made once in newView and reused on every bind of that row view.
     */
    static class ViewHolder {
        TextView m_tvTitle = null;
        TextView m_tvNumber = null;
        TextView m_tvLocation = null;
        TextView m_tvNote = null;
        ImageView m_ivNoteIcon = null;
        ImageView m_ivStarIcon = null;
        View m_header = null;
        View m_rlCustomerListItem = null;

    }

}
