/*
 * Builds one row per help video and decides, per row, whether the low- or high-resolution version
 * suits the screen. The constructor records the display size. getView derives a width threshold
 * from the entry's resHi, picks the URL and resolution to match, fills in title and description,
 * and sets a click that calls HelpVideoActivity.startVid. Entries missing a title, description or
 * chosen URL produce a blank row that does nothing when tapped.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class HelpVideoArrayListAdapter extends ArrayAdapter<ArrayList<HelpVideoActivity.URLData>> {

    private static final String TAG = "HelpVideoArrayListAdapter";
    private Context mCtx;
    private ArrayList<HelpVideoActivity.URLData> mArray;

    private int width = 0;
    private int height = 0;

    /**
     * Threshold used when resHi is empty or not of the form WIDTHxHEIGHT. VARIANCE is subtracted
     * from a parsed width.
     */
    final private static int THRESHOLD_WIDTH = 500;
    final private static String resTok = "@";
    final private static int VARIANCE = 50;


    /**
     * The context must be a HelpVideoActivity: it is cast to Activity here and to
     * HelpVideoActivity in getView.
     */
    public HelpVideoArrayListAdapter(Context context, int textViewResourceId, ArrayList data) {
        super(context, textViewResourceId, data);
        mCtx = context;
        mArray = data;

        WindowManager wm = ((Activity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();

        // Display size in pixels, read once when the adapter is built.
        height = display.getHeight();
        width = display.getWidth();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newview = null;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // set up the row layout for this row
        if (convertView == null) {
            newview = inflater.inflate(R.layout.help_video_capsule, null);
        } else {
            newview = convertView;
        }
        // A position past the list's end returns the view without filling it.
        if (mArray != null && mArray.size() > position) {
            String ttl = mArray.get(position).title;
            String dsc = mArray.get(position).description;

            String res_hi = mArray.get(position).resHi;
            String url;
            String res;
            boolean loRes;

            int wid = THRESHOLD_WIDTH;

            // Example: resHi "1280x720" gives 1280 - 50 = 1230. A non-numeric width keeps the
            // default of 500.
            if (!MyUtils.isEmpty(res_hi)) {
                String[] cut = res_hi.split("x");
                if (cut != null && cut.length == 2) {
                    try {
                        wid = Integer.parseInt(cut[0]) - VARIANCE;
                    } catch (Exception e) {}
                }
            }
            if (MyLog.DEBUG) MyLog.d(TAG, "Width threshold is: " + wid + " device width is: " + width);

            // Example: a 1080-pixel-wide display with threshold 1230 gets loresUrl and resLo. The
            // default 500 on the same display gets the high-resolution pair.
            if (wid > width) {
                url = mArray.get(position).loresUrl;
            } else {
                url = mArray.get(position).hiresUrl;
            }
            if (wid > width) {
                res = mArray.get(position).resLo;
            } else {
                res = mArray.get(position).resHi;
            }

            loRes = (wid > width);

            if (newview != null && !MyUtils.isEmpty(ttl) && !MyUtils.isEmpty(dsc) && !MyUtils.isEmpty(url)) {
                TextView title = (TextView) newview.findViewById(R.id.tv_title);
                if (title != null) {
                    title.setText(ttl);
                }
                TextView desc = (TextView) newview.findViewById(R.id.tv_desc);
                if (desc != null) {
                    desc.setText(dsc);
                }
                // The tag holds the chosen URL and resolution joined by "@".
                newview.setTag(url + resTok + res);
                final HelpVideoActivity p = (HelpVideoActivity)mCtx;
                final String s = url;
                final String s1 = res;
                final boolean islores = loRes;
                newview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        p.startVid(s, s1, islores);
                    }
                });
            } else if (newview != null) {
                TextView title = (TextView) newview.findViewById(R.id.tv_title);
                if (title != null) {
                    title.setText("");
                }
                TextView desc = (TextView) newview.findViewById(R.id.tv_desc);
                if (desc != null) {
                    desc.setText("");
                }
                newview.setTag(null);
                newview.setOnClickListener(null);
            }

        }
        return newview;
    }
}
