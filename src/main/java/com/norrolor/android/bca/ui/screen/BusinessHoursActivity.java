package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.VRSettings;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.util.BCAConstants;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.MySettings;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Allows user to set their business hours
 */
public class BusinessHoursActivity extends AuthenticatedActivity implements View.OnClickListener, IRunAsync{
    /**
     * Arbitrary constants
     */
    private static final String tag  = "BusinessHoursActivity";
    /**
     * Every row is given this same id so onClick can tell a row click apart from the buttons; the
     * id is not unique among rows.
     */
    private static final int SEEK_VIEW = 999555;
    private static final long minVal = 0;
    /**
     * Values are quarter-hours since midnight, so 48 is 12:00 PM. A day with start equal to end
     * shows as Closed All Day, so 48..48 is the closed default.
     */
    private static final long defaultVal = 48; // 12 hours
    /**
     * 96 is 24:00, the end of the day. A range of 0..96 shows as Open All Day.
     */
    private static final long maxVal = 96; // 24 hours, 15 min intervals

    /**
     * Hash Map to hold our 24 hour time schedule
     */
    private HashMap<String, MySettings.BusHourObject> scheduleMap = null;
    private ArrayList<ArrayList<String>> backupSchedule = null;
    private String [] BusinessDays = BCAConstants.BUSINESS_HOURS_DAYS;

    /**
     * Visual objects
     */
    private TableLayout parent   = null;
    private HashMap<String, TimeObjects> timeMap = new HashMap<String, TimeObjects>();
    private View typical = null;
    private MySettings settings = null;
    private boolean onCreatingActivity;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.business_time_view);
        setActionBar();
        findViews();

        // runAsync and done branch on this flag. The first async pass only loads settings and
        // builds the rows. Passes after done clears the flag save to the server.
        onCreatingActivity = true;

        final BcmSyncUtils sy = new BcmSyncUtils();
        final BcmSyncUtils.BcmRunAsyncTask rt = sy.new BcmRunAsyncTask(this, true, false);
        rt.execute((Void[])null);
    }

    private void setActionBar(){
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar=getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.business_hours_action_bar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result=true;
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.business_hours_greeting_activity_done:
                processDone();
                break;
            default: result=false;
        }
        return result;
    }



    /**
     * Populate the Activity's designated containers, and add
     * objects needed
     */
    private void findViews(){
        /*
         * Parent layout containing all sub-layouts
         */
        parent = (TableLayout) findViewById(R.id.hours_parent);
        typical = findViewById(R.id.btn_typical);
        if(typical != null){
            typical.setOnClickListener(this);
        }
    }

    /**
     * Core method in Business hours. This method handles populating
     * our containers and setting starter values
     *
     */
    private void populateViews(){

        /*
         * Clear any previous entries before adding the rows
         */
        if(!timeMap.isEmpty())
            timeMap.clear();

        /**
         * Skip sunday and process all other seekbars
         */
        for(int i = 1; i < BusinessDays.length; i++){
            // Indexes 1 onward are added first and day 0 is added after the loop, so day 0 becomes
            // the bottom row.
            if(parent != null){
                processNewView(getNewView(),i);
            }
        }
        //handle sunday's timing
        processNewView(getNewView(),0);

    }

    /**
     * This view will initialize the view by passing in a list of known relevant variables in the calling
     * @param v an inflated view
     * @param i index of the day
     */

    private void processNewView(View v, int i){
        if(v != null){

            //name of view
            TextView name = (TextView) v.findViewById(R.id.header_title);

            //start time
            TextView start = (TextView) v.findViewById(R.id.dayStart);

            //end time
            TextView end = (TextView) v.findViewById(R.id.dayEnd);

            //connector text
            TextView to = (TextView) v.findViewById(R.id.connector);

            //set name
            name.setText(BusinessDays[i]);

            //Route row clicks to this activity
            v.setOnClickListener(this);

            /*
             * Time Seeker placeholder
             */
            View seekview = v.findViewById(R.id.time_seeker);

            /**
             * Save this a timeobject to our own map
             */
            TimeObjects t = new TimeObjects();
            t.id = BusinessDays[i];
            t.name = name;
            t.start = start;
            t.end = end;
            t.parent = v;
            t.to = to;
            t.seekbar = seekview;


            /**
             * Set default Start and End values
             */
            long smin = defaultVal, smax = defaultVal;
            // A day missing from the loaded schedule keeps 48..48 and shows as closed.
            if(scheduleMap != null && scheduleMap.containsKey(BusinessDays[i])){
                MySettings.BusHourObject tobj = scheduleMap.get(BusinessDays[i]);
                smin = convertDateToScale(tobj.stime);
                // A stored 0..0 becomes 0..96 (open all day). An end of 0 after a later start
                // becomes 96, e.g. 9:00 AM to 12:00 AM (36..0) becomes 36..96. This undoes
                // convertScaleToDate turning 96 into midnight of the next day.
                smax = convertDateToScale(tobj.etime);

                //Handle imported strings, specifically times of 12:00 AM to 12:00 AM and 12:00 PM to 12:00 PM.
                //due to inaccuracies regarding 12:00, we may range from 0:00 to 0:00 when this is the data supposed to be
                if(smin == 0 && smin == smax)
                    smax = maxVal;

                //Handle reverse intervals
                if(smin > smax && smax == 0)
                    smax = maxVal;
            }

            // The bar is created with the normalized values as well. The text labels are set
            // afterwards by handleExternalChange.
            t.rseek = addSeekToView(seekview, BusinessDays[i], smin, smax);

            parent.addView(v);
            // The row must be in timeMap before handleExternalChange, because handleChange ignores
            // ids it cannot find.
            timeMap.put(BusinessDays[i], t);

            final long stt = smin;
            final long edd = smax;

            /**
             * Set text manually
             */
            handleExternalChange(BusinessDays[i], stt, edd);

        }
    }

    /**
     * Applies a preset using the same 0 and end-of-day rules as processNewView. Days absent from
     * the preset are set to 48..48 (closed). An unknown key or an empty preset leaves every row
     * unchanged.
     */
    private void preloadHourSettings(final String key){
        final HashMap<String, HashMap<String, MySettings.BusHourObject>> typHash = BCAConstants.PRELOADED_TYPICAL_HOURS;
        if(typHash.containsKey(key)){
            final HashMap<String, MySettings.BusHourObject> selectedMap = typHash.get(key);
            if(!selectedMap.isEmpty()){
                for(int i = 0; i < BusinessDays.length; i++){
                    if(selectedMap.containsKey(BusinessDays[i])){
                        MySettings.BusHourObject tobj = selectedMap.get(BusinessDays[i]);
                        long smin = convertDateToScale(tobj.stime);
                        long smax = convertDateToScale(tobj.etime);

                        //If all values supplied are 0, we follow the convention, where
                        //all 0 -- 12 am to 12am suggest an open_all_day
                        if(smin == 0 && smin == smax)
                            smax = maxVal;

                        //Handle reverse intervals
                        if(smin > smax && smax == 0)
                            smax = maxVal;
                        handleExternalChange(BusinessDays[i], smin, smax);
                    }else{
                        handleExternalChange(BusinessDays[i], defaultVal, defaultVal);
                    }
                }
            }
        }
    }

    private void showPreloadedSpinner(){
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Set to Typical Hours");
        final HashMap<String, HashMap<String, MySettings.BusHourObject>> typHash = BCAConstants.PRELOADED_TYPICAL_HOURS;
        // HashMap key order is unspecified, so the array is built once. The click index then maps
        // to the same name the dialog listed.
        final String [] types = typHash.keySet().toArray(new String[typHash.size()]);
        b.setItems(types, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if(which >= 0 && which < types.length)
                preloadHourSettings(types[which]);
          }
        });
        b.show();
    }

    /**
     * Minutes round up to the next quarter hour. For example, 9:50 gives 36 + ceil(3.33) = 40,
     * which is 10:00, and 23:50 gives 96. Only the hour and minute of the Date are read.
     */
    private long convertDateToScale(final Date d){
        long hrs = d.getHours();
        long mins = d.getMinutes();
        mins = (long) Math.ceil(mins/15.0);
        return (4 * hrs) + mins;
    }

    /**
     * Inverse of convertDateToScale: 38 gives 9:30. For 96, setHours(24) rolls to 0:00 of the next
     * day, which reads back as 0.
     */
    private Date convertScaleToDate(final long s){
        final int hrs = (int) (s/4);
        final int mins = (int) ((s%4) * 15);
        final Date retval = new Date();
        retval.setHours(hrs);
        retval.setMinutes(mins);
        return retval;
    }

    /**
     * Helper method just to get a new
     * time seek capsule view
     * @return time seek capsule view
     */
    private TableRow getNewView(){
        final TableRow tlay = (TableRow) getLayoutInflater().inflate(R.layout.time_capsule,null);
        // All rows share SEEK_VIEW, so rows cannot be found by id individually.
        tlay.setId(SEEK_VIEW);
        return tlay;
    }

    /**
     * Get a string representing a value between 0-96,
     * which are on the 12-hour clock and represents
     * the business hours on the textviews
     * @param val the value
     * @return a string of the hours
     */
    private static String getTimeStringfromVal(final long val){
        // Out-of-range values return this empty string and log an error.
        String s = "";
        if(val >= minVal && val <= maxVal){
            long hour = (val/4);
            long min = (val%4) * 15;
            String phase = "";

            if(hour >= 12){
                // 96 (hour 24) is midnight, so it gets AM. For example, 0 gives "12:00 AM", 48
                // gives "12:00 PM", 54 gives "01:30 PM" and 96 gives "12:00 AM".
                if(hour == 24 && min == 0)
                    phase = "AM";
                else
                    phase = "PM";
            }else
                phase = "AM";

            if(hour > 12)
                hour = (hour%12);

            if(hour == 0)
                hour = 12;

            s = String.format("%02d", hour) + ":" + String.format("%02d", min) + " " + phase;
        }else if(MyLog.ERROR)
            MyLog.e(tag,"Invalid range values: " + val);

        return s;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            //Done button, save the schedule
            case R.id.btn_save:
                processDone();
                break;
            case R.id.back_anchor:
                onBackPressed();
                break;
            //Cancel data, execute no action
            case R.id.btn_cancel:
                finish();
                break;
            //Call out a dialog with known box open times
            case R.id.btn_typical:
                showTypicalChoices();
                break;
            //Clicked the seekbar row? Tag the seekbar
            //placeholder with its row
            case SEEK_VIEW:
                // This case falls through into default's break.
                View seekview = v.findViewById(R.id.time_seeker);
                seekview.setTag(v);
            default:
                break;
        }
    }

    /**
     * Build the schedule from the seekbars and save the settings
     */
    private void processDone(){
        // A day whose start equals its end is counted as closed and left out of scheduleMap. Seven
        // closed days set the closed-all-week flag.
        Iterator<Map.Entry<String, TimeObjects>> it = timeMap.entrySet().iterator();

        if(scheduleMap == null)
            scheduleMap = new HashMap<String, MySettings.BusHourObject>();
        scheduleMap.clear();
        int daysClosed = 0;

        while (it.hasNext()) {
            Map.Entry<String, TimeObjects> entry = (Map.Entry<String, TimeObjects>)it.next();
            String key = entry.getKey();
            TimeObjects val = (TimeObjects)entry.getValue();
            // The first constructor argument is the day's index in BUSINESS_HOURS_DAYS. getKey
            // returns 0 for an id it does not find.
            MySettings.BusHourObject mapEntry = (new MySettings()).new BusHourObject(getKey(val.id), val.id, convertScaleToDate(val.startValue), convertScaleToDate(val.endValue));

            if(scheduleMap.containsKey(key))
                scheduleMap.remove(key);

            if(val.startValue != val.endValue)
                scheduleMap.put(key, mapEntry);
            else{
                daysClosed++;
            }
        }
        settings.deprocessSchedule(daysClosed == 7, BCAConstants.CLOSED_ALL_WEEK, BCAConstants.BUSINESS_HOURS_DAYS);

        // onCreatingActivity is false by now, so this task's runAsync takes the save branch.
        final BcmSyncUtils.SaveSettingsTask stask = (new BcmSyncUtils()).new SaveSettingsTask(this, true);
        stask.execute((Void[]) null);
    }

    private int getKey(String id){
        for(int i = 0; i < BCAConstants.BUSINESS_HOURS_DAYS.length; i++){
            if(BCAConstants.BUSINESS_HOURS_DAYS[i].equals(id))
                return i;
        }
        return 0;
    }

    /**
     * Show a dialog with commonly accepted business opening/closing hours
     */
    private void showTypicalChoices(){
        showPreloadedSpinner();
    }

    /**
     * Handle time changes here, for specific objects
     * @param id the name of the object
     * @param start the start value
     * @param end the end value
     */
    private void handleTimeChange(final String id, final long start, final long end){
        if(!MyUtils.isEmpty(id) && timeMap.containsKey(id))
            handleChange(id, start, end, true);
    }

    /**
     * Handle time changes from typical settings
     * @param id the name of the object
     * @param start the start value
     * @param end the end value
     */
    private void handleExternalChange(final String id, final long start, final long end){
        handleChange(id, start, end, false);
    }

    /**
     * Wrapper method to handle our time changes and typical changes
     * @param id the id of the object
     * @param stt the start time
     * @param end the end time
     * @param manual whether or not this was a manual change or through a typical change
     */
    private void handleChange(final String id, final long stt, final long end, final boolean manual){
        if(!MyUtils.isEmpty(id) && timeMap.containsKey(id)){
            final TimeObjects t = timeMap.get(id);
            if(t != null){
                t.startValue = stt;
                t.endValue = end;
                // 0..96 counts as open all day. start == end counts as closed and is tested first
                // for the label, so 0..0 reads Closed All Day.
                if((stt == minVal && end == maxVal) || (stt == end)){
                    t.start.setVisibility(View.GONE);
                    t.end.setVisibility(View.GONE);
                    t.to.setVisibility(View.VISIBLE);
                    t.to.setText( (stt == end ? "Closed All Day" : "Open All Day") );
                }else{
                    t.start.setVisibility(View.VISIBLE);
                    t.end.setVisibility(View.VISIBLE);
                    t.start.setText(getTimeStringfromVal(stt));
                    t.end.setText(getTimeStringfromVal(end));
                    t.to.setVisibility(View.INVISIBLE);
                }
                // A manual change comes from the bar itself, so the bar is only moved for preset
                // and initial values. Moving it here would fight the drag in progress.
                if(t.rseek != null && !manual){
                    t.rseek.setSelectedMinValue(stt);
                    t.rseek.setSelectedMaxValue(end);
                    // The normalized position is value / 96, e.g. 36 gives 0.375. Zero maps to 0
                    // directly.
                    float fmin = (stt>0?Float.parseFloat( stt + "")/Float.parseFloat( maxVal + "") : 0f);
                    float fmax = (end>0?Float.parseFloat( end + "" )/Float.parseFloat( maxVal + "" ) : 0f);
                    t.rseek.setNormalizedMinValue(fmin);
                    t.rseek.setNormalizedMaxValue(fmax);
                    t.rseek.invalidate();
                }
            }
        }
    }

    private class TimeObjects{
        public String id ="";

        /**
         * Names of the days
         */
        public View name;
        /**
         * Visual interactive objects
         */
        private View seekbar;
        public TextView to;
        private RangeSeekBar<Long> rseek;

        /**
         * Visual Parent layout
         */
        public View parent;

        /**
         * Text objects holding the values
         */
        public TextView start, end;

        /**
         * Copies of the values from seek bar
         */
        public long startValue;
        public long endValue;
    }

    /**
     * Core object that handles our seekbar magic
     * @param min initial minimum value
     * @param max initial maximum value
     */
    private RangeSeekBar<Long> addSeekToView(final View v, final String stag, final long min, final long max){
        final RangeSeekBar<Long> seekBar = new RangeSeekBar<Long>(minVal, maxVal, this);
        seekBar.setTag(stag);
        seekBar.setSelectedMinValue(min);
        seekBar.setSelectedMaxValue(max);
        // Same value / 96 normalization as handleChange, e.g. 72 gives 0.75.
        final float fmin = (min>0?Float.parseFloat( min + "")/Float.parseFloat( maxVal + "") : 0f);
        final float fmax = (max>0?Float.parseFloat( max + "" )/Float.parseFloat( maxVal + "" ) : 0f);
        seekBar.setNormalizedMinValue(fmin);
        seekBar.setNormalizedMaxValue(fmax);
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {
                bar.invalidate();
                // The tag is the day name set in addSeekToView, which is also the timeMap key.
                BusinessHoursActivity.this.handleTimeChange( (String) bar.getTag(), minValue, maxValue);
            }
        });
        // Notifying while dragging keeps the time labels in step with the thumbs.
        seekBar.setNotifyWhileDragging(true);
        seekBar.setLayoutParams(new TableRow.LayoutParams(
                0, TableRow.LayoutParams.WRAP_CONTENT, 1));
        ((ViewGroup)v).addView(seekBar);
        return seekBar;

    }

    @Override
    public void onBackPressed(){
        finish();
    }

    @Override
    public boolean runAsync() {
        boolean result;
        if (onCreatingActivity) {
            // The loaded settings are kept so that done can read the schedule and processDone can
            // edit it.
            settings = VRSettings.getSettings(this);
            result = true;
        } else {
            // Save passes send a fresh VRSettings.getSettings result, not the settings field.
            result = BCAUtils.saveSettingsOnServer(this, VRSettings.getSettings(this));
        }
        return result;
    }

    @Override
    public void done(boolean result) {
        if(onCreatingActivity)
        {
            if(settings != null){
                // A copy of the schedule is taken before any edit, so a failed save can restore
                // it.
                backupSchedule = new ArrayList<ArrayList<String>>(settings.getSchedule());
                if( (settings.getBusinessHours() != null)  && (settings.getBusinessHours().getMap() != null) ){
                    scheduleMap = settings.getBusinessHours().getMap();
                }
            }
            populateViews();
            // Cleared only after the rows exist, so later async runs save instead of reloading.
            onCreatingActivity = false;
        }
        else
        {
            // On a failed save the schedule is restored from the backup and reprocessed. On
            // success nothing more is done here.
            if(!result){
                if( (backupSchedule != null) && (settings != null) ){
                    settings.setSchedule(backupSchedule);
                    settings.processSchedule(BCAConstants.DEFAULT_HOURS, BCAConstants.BUSINESS_HOURS_DAYS);
                }
            }
        }
    }

    @Override
    public void onStart () {
        super.onStart();
        BcmApp bcmapp = (BcmApp)getApplication();
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
    }

    @Override
    public void onStop () {
        super.onStop();
    }
}
