/*
 * Shows one customer's details: a name header, a favorite star, phone numbers, recent notes and
 * recent activities, with actions to call, text, add or edit notes, edit the customer and merge
 * contacts. onCreate reads the customer id and number from the launching intent, then initData
 * loads a CustomerDetails snapshot from BCMDB and binds it to the header and three RecyclerView
 * adapters. Results from the edit, note and settings screens come back through onActivityResult,
 * which reloads only the affected part through one of the update methods. Every load opens the
 * shared BCMDB instance, fetches a fresh snapshot into customerDetails and closes the database
 * again.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.transition.TransitionManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.CustomerDetailsProcessor;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.ui.component.CustomerDetailsActivityAdapter;
import com.norrolor.android.bca.ui.component.CustomerDetailsNoteAdapter;
import com.norrolor.android.bca.ui.component.CustomerDetailsNumberAdapter;
import com.norrolor.android.bca.ui.component.PickNumberAdapter;
import com.norrolor.android.bca.ui.component.PickNumberListener;
import com.norrolor.android.bca.ui.component.ShowAlertDialog;
import com.norrolor.android.bca.ui.component.VoicemailPlayer;
import com.norrolor.android.bca.util.BCAConstants;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.android.bca.util.BcmGoogleAnalytics;
import com.norrolor.android.bca.util.PermissionUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * Handles clicks for the action buttons itself and receives the VoicemailPlayer callbacks that
 * show and hide the player container.
 */
public class CustomerDetailActivity extends AuthenticatedActivity
        implements View.OnClickListener, VoicemailPlayer.VoicemailPlayerListener {
    private static final String TAG = "CustDetailAct";
    /**
     * Stays -1 until read from the intent; sent to BCMDB as a decimal string and to other screens
     * mostly as an int.
     */
    private int m_iAddrbkId = -1;
    /**
     * Optional number passed along with the id to fetchCustomerDetails; may be null if the intent
     * carried no "number" extra.
     */
    private String m_sNumber = ""; // Phone Number
    private BCMDB m_bcmDb = null;
    /**
     * Holds the database display name, used only by the merge action; the header shows first and
     * last name instead.
     */
    private String custName = "";
    /**
     * Only read by the merge action, as the name to send when custName equals the placeholder
     * "Customer Name".
     */
    private String custDispNum = "";
    /**
     * Mirrors the stored favorite flag; it is reset from the database on each header refresh.
     */
    private boolean m_bFavorite = false;
    /**
     * Caps passed to every fetchCustomerDetails call: at most 10 calls and 5 notes per load.
     */
    int iCallsCountLimit = 10;
    int iNotesCountLimit = 5;
    /**
     * Request codes for startActivityForResult; they must stay distinct from each other and from
     * RC_SETTINGS (2018) so onActivityResult can tell the results apart.
     */
    private static final int ACTIVITY_RESULT_CREATE_NEW_NOTE = 3;

    private static final int ACTIVITY_RESULT_EDIT_CUSTOMER = 1;
    private static final int ACTIVITY_RESULT_EDIT_NOTES = 2;

    /**
     * Replaced by each fetch; the pick-number dialog reads its numbers from whichever snapshot is
     * current.
     */
    private CustomerDetailsProcessor.CustomerDetails customerDetails;

    private TextView tvUserName;
    private TextView tvPhoneNumber;

    private ImageButton btnFav;
    private ImageButton btnCall;
    private ImageButton btnSms;
    private ImageButton btnNote;
    private ImageButton btnJoin;

    private Button btnEditNotes;
    private TextView tvEmptyNote;

    private RecyclerView recyclerViewNumbers;
    private RecyclerView recyclerViewNotes;
    private RecyclerView recyclerViewActivities;

    private CustomerDetailsNumberAdapter customerDetailsNumberAdapter;
    private CustomerDetailsNoteAdapter customerDetailsNoteAdapter;
    private CustomerDetailsActivityAdapter customerDetailsActivityAdapter;

    private VoicemailPlayer voicemailPlayer;
    private View voicemailPlayerContainer;

    PermissionUtils permissionUtils;

    /**
     * Holds only the most recently built dialog; the pick and cancel handlers dismiss it through
     * this field.
     */
    private AlertDialog pickNumberDialog;

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        setContentView(R.layout.customer_detail_view);
        MyLog.d(TAG, "onCreate:");

        // Must run after setContentView, because it looks up the toolbar in the inflated layout.
        setActionBar();

        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
        btnFav = (ImageButton) findViewById(R.id.btnFav);
        btnCall = (ImageButton) findViewById(R.id.btnCall);
        btnCall.setOnClickListener(this);
        btnSms = (ImageButton) findViewById(R.id.btnSms);
        btnSms.setOnClickListener(this);
        btnNote = (ImageButton) findViewById(R.id.btnNote);
        btnNote.setOnClickListener(this);
        btnJoin = (ImageButton) findViewById(R.id.btnJoin);
        btnJoin.setOnClickListener(this);
        btnEditNotes = (Button) findViewById(R.id.btnEditNotes);
        btnEditNotes.setOnClickListener(this);

        // Each list gets the same vertical divider and linear layout; adapters are attached later
        // in initData.
        recyclerViewNumbers = (RecyclerView) findViewById(R.id.recyclerViewNumbers);
        recyclerViewNumbers.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerViewNumbers.setLayoutManager(new LinearLayoutManager(this));

        recyclerViewNotes = (RecyclerView) findViewById(R.id.recyclerViewNotes);
        recyclerViewNotes.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerViewNotes.setLayoutManager(new LinearLayoutManager(this));
        tvEmptyNote = (TextView) findViewById(R.id.tvEmptyNote);

        recyclerViewActivities = (RecyclerView) findViewById(R.id.recyclerViewActivities);
        recyclerViewActivities.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerViewActivities.setLayoutManager(new LinearLayoutManager(this));

        voicemailPlayerContainer = findViewById(R.id.voicemailPlayerContainer);

        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // Bundle.getInt returns 0 when the key is missing, so a missing id is logged as an
                // error but loading still goes on with that value.
                m_iAddrbkId = extras.getInt("addrbkid");
                if (m_iAddrbkId > 0) {
                    MyLog.i(TAG, "onCreate:customer id=" + m_iAddrbkId);
                } else {
                    MyLog.e(TAG, "onCreate: failed to get addrbkId from the intent");
                }
                // Read independently of the id; an absent key leaves m_sNumber null, which is then
                // passed to the database query.
                m_sNumber = extras.getString("number");
                if (MyUtils.notEmpty(m_sNumber)) {
                    MyLog.d(TAG, "onCreate:customer phone num=" + MyUtils.STR(m_sNumber));
                }
            }
        }
        // Must follow the findViewById calls above, since initData writes straight into those
        // views.
        initData();

        // Created after initData; the listeners built there only read this field when a row is
        // tapped, by which time it is set.
        permissionUtils = new PermissionUtils(this);
    }

    private void setActionBar() {
        // getSupportActionBar is only non-null after setSupportActionBar, so the order of these
        // calls matters.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setSubtitle(null);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();

        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the edit-customer action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.customer_details_action_bar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so both known items report handled; any other id falls to default and
        // returns false without calling super.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_bar_edit_customer:
                MyLog.d(TAG, "edit customer: starting activity for result");
                Intent editIntent = new Intent(this, CustomerEditActivity.class);
                editIntent.setAction(Intent.ACTION_EDIT);
                // CustomerEditActivity reports "updated" and "deleted" flags, which
                // onActivityResult reads under ACTIVITY_RESULT_EDIT_CUSTOMER.
                editIntent.putExtra("addrbkid", this.getIntAddrbkId() );
                startActivityForResult( editIntent, ACTIVITY_RESULT_EDIT_CUSTOMER );
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Joins first and last name with one space only when both are present: "Ann" and "Lee" give
     * "Ann Lee", only "Lee" gives "Lee", and neither gives "". TextUtils.isEmpty treats null as
     * empty.
     */
    private String getCustomerName(CustomerDetailsProcessor.CustomerDetails customer) {
        String customerName = "";
        if (!TextUtils.isEmpty(customer.getFirstName())) {
            customerName += customer.getFirstName();
        }

        if (!TextUtils.isEmpty(customer.getLastName())) {
            if (!TextUtils.isEmpty(customerName))
                customerName += " ";
            customerName += customer.getLastName();
        }
        return customerName;
    }

    /**
     * Loads the customer once and builds the header, the favorite star and all three adapters. It
     * returns early if MyUtils.isEmpty reports the id string as empty.
     */
    protected void initData() {
        if (MyUtils.isEmpty(getAddrbkId())) {
            return;
        }
        m_bcmDb = BCMDB.getInstance(this);
        m_bcmDb.open();
        // Times the fetch and the binding separately so both durations appear in the log.
        long ttime = System.currentTimeMillis();
        MyLog.d (TAG, "Swap log: start fetch: " + ttime);
        customerDetails = m_bcmDb.fetchCustomerDetails(getAddrbkId(), getCustNumber(),
                iCallsCountLimit, iNotesCountLimit);
        MyLog.d (TAG, "Swap log: end fetch, time taken: " + (System.currentTimeMillis() - ttime));
        ttime = System.currentTimeMillis();
        // The header text and custName come from different fields: the header from first and last
        // name, custName from the stored display name.
        String sDisplayName = getCustomerName(customerDetails);

        custName = customerDetails.getCustDisplayName();

        boolean bFavorite = customerDetails.getFav();
        this.setFavorite(bFavorite);

        tvUserName.setText(sDisplayName);


        // The header shows the last number in the list; with no numbers the view keeps whatever
        // text the layout gives it.
        if (customerDetails.getNumbers().size() > 0) {
            tvPhoneNumber.setText(customerDetails.getNumbers().get(customerDetails.getNumbers().size() - 1).getNum());
        }

        // The star listener is registered only after favorite state is known, so a tap cannot
        // toggle before the first load.
        btnFav.setOnClickListener(this);
        if (bFavorite) {
            btnFav.setImageResource(R.drawable.filled_star_icon);
        } else {
            btnFav.setImageResource(R.drawable.empty_star_icon);
        }

        // Tapping a number first requires contact and phone permissions; without them it only
        // starts the request and dials nothing.
        View.OnClickListener recyclerViewNumbersItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!permissionUtils.isContactAndPhonePermissionsAllowed()) {
                    permissionUtils.requestPermissions();
                } else {
                    int position = recyclerViewActivities.getChildLayoutPosition(view);
                    CustomerDetailsProcessor.PhoneNumbers phoneNumber = customerDetailsNumberAdapter.getItem(position);

                    // An on-hold account gets an alert instead of a call.
                    if (BCAUtils.isAccountStateOnHold()) {
                        new ShowAlertDialog(CustomerDetailActivity.this, getResources().getString(R.string.account_state_on_hold_dial));
                    } else {
                        BCAUtils.dialNumberWithBCM(CustomerDetailActivity.this, phoneNumber.getNum());
                    }
                }
            }
        };
        // The adapter is given the numbers list from this snapshot and the click listener above.
        customerDetailsNumberAdapter = new CustomerDetailsNumberAdapter(this, customerDetails.getNumbers(), recyclerViewNumbersItemClickListener);
        recyclerViewNumbers.setAdapter(customerDetailsNumberAdapter);

        customerDetailsNoteAdapter = new CustomerDetailsNoteAdapter(this, customerDetails.getNotesInfo());
        recyclerViewNotes.setAdapter(customerDetailsNoteAdapter);

        // Only hides the list when there are no notes; showing it again is left to
        // updateNotesView.
        if (customerDetailsNoteAdapter.getItemCount() < 1) {
            tvEmptyNote.setVisibility(View.VISIBLE);
            recyclerViewNotes.setVisibility(View.GONE);
        }

        // Tapping an activity opens the voicemail player for that activity's message URL and id,
        // then records a "Call", "Play", "Customer" analytics event.
        View.OnClickListener recyclerViewActivitiesItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = recyclerViewActivities.getChildLayoutPosition(view);
                CustomerDetailsProcessor.ActivityInfo activityInfo = customerDetailsActivityAdapter.getItem(position);
                initVoiceMailPLayer(activityInfo.getMsgUrl(), activityInfo.getActId());
                BcmApp bcmapp = (BcmApp) getApplication();
                BcmGoogleAnalytics.trackEvent(bcmapp.getTracker(), "Call", "Play", "Customer");
            }
        };
        customerDetailsActivityAdapter = new CustomerDetailsActivityAdapter(this, customerDetails.getActivities(), recyclerViewActivitiesItemClickListener);
        recyclerViewActivities.setAdapter(customerDetailsActivityAdapter);

        MyLog.e (TAG, "Swap log: end all: " + (System.currentTimeMillis() - ttime));
        // The database stays open only for the duration of this load.
        m_bcmDb.close();
    }

    @Override
    public void onVoicemailPlayerCreated() {
        // beginDelayedTransition animates the next visibility change; the cast requires the
        // container view to be a ViewGroup.
        TransitionManager.beginDelayedTransition((ViewGroup) voicemailPlayerContainer, null);
        voicemailPlayerContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The null check covers the time before the first activity tap and after
     * onCloseVoicemailPlayer has dropped the player.
     */
    private void closeVoicemailPlayerBar()
    {
        if( null != voicemailPlayer )
        {
            voicemailPlayer.closeVoicemailPlayerBar();
        }
    }
    /**
     * Closes any existing player first, so only one player bar is open at a time; the new player
     * is built on the content root, uses the container id and reports back to this activity.
     */
    void initVoiceMailPLayer(String url, String actId)
    {
        closeVoicemailPlayerBar();
        voicemailPlayer = new VoicemailPlayer(findViewById(android.R.id.content), R.id.voicemailPlayerContainer, url, actId, this, true, VoicemailPlayer.ProgressDialogStyle.STANDART);
    }


    /**
     * Detaches the listener before dropping the reference, so the old player can no longer call
     * back, and the next closeVoicemailPlayerBar call does nothing.
     */
    @Override
    public void onCloseVoicemailPlayer() {
        voicemailPlayer.setVoicemailPlayerListener(null);
        voicemailPlayer = null;
        TransitionManager.beginDelayedTransition((ViewGroup) voicemailPlayerContainer, null);
        voicemailPlayerContainer.setVisibility(View.GONE);
    }

    private void setFavorite(boolean bFavorite) {
        m_bFavorite = bFavorite;
    }

    private boolean isFavorite() {
        return m_bFavorite;
    }

    private void setAddrbkId(int iAddrbkId)
    {
        m_iAddrbkId = iAddrbkId;
    }

    /**
     * Formats the int id as a decimal string for BCMDB and the notes screen: 42 becomes "42", and
     * the unset default -1 becomes "-1".
     */
    private String getAddrbkId()
    {
        String sAddrbkId = Integer.toString(m_iAddrbkId);
        return sAddrbkId;
    }
    private int getIntAddrbkId()
    {
        return m_iAddrbkId;
    }

    private String getCustNumber()
    {
        return m_sNumber;
    }

    @Override
    public void onClick( View v )
    {
        // Dispatches by view id; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.btnSms:
                MyLog.d(TAG, "iv_sms pressed!");
                // SMS does not check permissions; the user picks a number and the SMS thread
                // screen is opened for it.
                showPickNumberDialog(getString(R.string.pick_number_dialog_sms_title), new PickNumberListener() {
                    @Override
                    public void pickedNumber(String pickedNumber) {
                        pickNumberDialog.dismiss();
                        Intent intent = new Intent( CustomerDetailActivity.this, SmsThreadListActivity.class);
                        // The cleaned number is passed both as the number and as the thread id.
                        String sNumber = MyUtils.cleanPhoneNumber(pickedNumber);
                        intent.putExtra( "number", sNumber);
                        intent.putExtra("threadid", sNumber);
                        startActivity(intent);
                    }
                });
                break;

            case R.id.btnCall:
                // Calling needs contact and phone permissions before the number picker is shown.
                if (!permissionUtils.isContactAndPhonePermissionsAllowed()) {
                    permissionUtils.requestPermissions();
                } else {
                    showPickNumberDialog(getString(R.string.pick_number_dialog_call_title), new PickNumberListener() {
                        @Override
                        public void pickedNumber(String pickedNumber) {
                            pickNumberDialog.dismiss();
                            BCAUtils.dialNumberWithBCM(CustomerDetailActivity.this, pickedNumber);
                        }
                    });
                }
                break;

            case R.id.btnNote:
                MyLog.d( TAG, "adding notes" );
                // The new-note screen is told it runs for a result and reports a "created" flag,
                // which onActivityResult reads under ACTIVITY_RESULT_CREATE_NEW_NOTE.
                Intent intent = new Intent(this, NewNoteActivity.class);
                intent.putExtra("autoclosetimer", false );
                intent.putExtra("recent", false );
                intent.putExtra("addrbkid", getIntAddrbkId() );
                intent.putExtra(BCAConstants.INTENT_EXTRA_ACTIVITY_FOR_RESULT, true );
                startActivityForResult(intent, ACTIVITY_RESULT_CREATE_NEW_NOTE);
                break;

            case R.id.btnFav:
                MyLog.d(TAG, "onClick: Customer is favorite=" + this.isFavorite());
                // The icon is flipped right away from the current flag, before the change is
                // written.
                if (!isFavorite()) {
                    btnFav.setImageResource(R.drawable.filled_star_icon);
                } else {
                    btnFav.setImageResource(R.drawable.empty_star_icon);
                }

                // Writes the inverted favorite value through BcmSyncUtils.
                BcmSyncUtils.setCustomerFavorite(this, m_iAddrbkId, !isFavorite(), true);

                // Re-reads the customer, which resets m_bFavorite and the star icon from the
                // stored value.
                updateCustomerInfoView();
                this.setFavorite(isFavorite());
                break;

            case R.id.btnEditNotes:
                MyLog.d( TAG, "editing notes" );

                // Opens the notes list only when the adapter holds at least one note; otherwise a
                // toast is shown.
                if (recyclerViewNotes.getAdapter().getItemCount() > 0) {
                    Intent intent1 = new Intent(this, NoteListActivity.class);
                    intent1.setAction(Intent.ACTION_EDIT);
                    intent1.putExtra("recent", false);
                    intent1.putExtra("editcustomernotes", true);
                    // The id is passed here as a string, unlike the int the edit and new-note
                    // screens receive.
                    intent1.putExtra("addrbkid", this.getAddrbkId());
                    startActivityForResult(intent1, ACTIVITY_RESULT_EDIT_NOTES);
                } else { //no-notes
                    String sMsg = "There are currently no created notes";
                    int nDuration = Toast.LENGTH_LONG;
                    Toast.makeText(this, sMsg, nDuration).show();
                }
                break;
            case R.id.btnJoin:
                MyLog.d( TAG, "joining contacts" );
                Intent intent2 = new Intent(this, MergeListActivity.class);
                intent2.putExtra("vrinpcustobj", this.getIntAddrbkId());

                // When the stored name equals the placeholder "Customer Name", custDispNum is sent
                // in its place.
                String sCustName = "Customer Name";
                if (MyUtils.isEqual(custName, sCustName)) {
                    sCustName = custDispNum;
                } else {
                    sCustName = custName;
                }
                intent2.putExtra("vrinpcustname", sCustName);
                startActivity(intent2);
                // This screen closes once the merge list starts, so it is no longer on the back
                // stack.
                finish();
                break;
        }
    }

    /**
     * Builds a new bottom-anchored dialog each time it is called and stores it in
     * pickNumberDialog, so the listener passed in must dismiss through that field. The dialog
     * lists the numbers from the current customerDetails.
     */
    void showPickNumberDialog(String title, PickNumberListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.pick_number_dialog, null);
        builder.setView(dialogView);
        pickNumberDialog = builder.create();

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        RecyclerView recyclerViewNumber = (RecyclerView) dialogView.findViewById(R.id.recyclerViewNumbers);
        recyclerViewNumber.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewNumber.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // PickNumberAdapter calls the listener with the chosen number string.
        PickNumberAdapter pickNumberAdapter = new PickNumberAdapter(this, customerDetails.getNumbers(), listener);
        recyclerViewNumber.setAdapter(pickNumberAdapter);

        Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickNumberDialog.dismiss();
            }
        });

        // The window exists only after create(); a transparent background lets the inflated layout
        // draw its own shape, and bottom gravity pins the dialog to the screen edge.
        pickNumberDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pickNumberDialog.getWindow().setGravity(Gravity.BOTTOM);
        pickNumberDialog.show();
    }

    /**
     * Refreshes only the header from a fresh snapshot: the display name, the shown number and the
     * favorite state. The numbers and notes lists are left alone.
     */
    private void updateCustomerInfoView()
    {
        m_bcmDb = BCMDB.getInstance(this);
        m_bcmDb.open();
        customerDetails = m_bcmDb.fetchCustomerDetails( getAddrbkId(), getCustNumber(),
                iCallsCountLimit, iNotesCountLimit);
        // Refreshes custName so a later merge uses the current name.
        String sDisplayName = customerDetails.getCustDisplayName();
        custName = sDisplayName;

        boolean bFavorite = customerDetails.getFav();
        this.setFavorite(bFavorite);

        tvUserName.setText( getCustomerName(customerDetails));

        if (customerDetails.getNumbers().size() > 0) {
            tvPhoneNumber.setText(customerDetails.getNumbers().get(customerDetails.getNumbers().size() - 1).getNum());
        } else {
            // Unlike initData, an empty number list clears the shown number here.
            tvPhoneNumber.setText("");
        }

        // Registering the same listener again replaces the earlier one, so the star never ends up
        // with two handlers.
        btnFav.setOnClickListener(this);
        if (bFavorite) {
            btnFav.setImageResource(R.drawable.filled_star_icon);
        } else {
            btnFav.setImageResource(R.drawable.empty_star_icon);
        }
        m_bcmDb.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the voicemail bar whenever the screen leaves the foreground.
        closeVoicemailPlayerBar();

    }
    /**
     * Fetches a full snapshot but pushes only its notes into the existing adapter. It switches
     * between the empty message and the list in both directions, so a screen that started with no
     * notes can show its list again.
     */
    private void updateNotesView()
    {
        MyLog.d(TAG, "updateNotesView:");
        m_bcmDb = BCMDB.getInstance(this);
        m_bcmDb.open();
        customerDetails = m_bcmDb.fetchCustomerDetails( getAddrbkId(), getCustNumber(),
                iCallsCountLimit, iNotesCountLimit);

        customerDetailsNoteAdapter.setNotes(customerDetails.getNotesInfo());
        if (customerDetailsNoteAdapter.getItemCount() < 1) {
            tvEmptyNote.setVisibility(View.VISIBLE);
            recyclerViewNotes.setVisibility(View.GONE);
        } else {
            tvEmptyNote.setVisibility(View.GONE);
            recyclerViewNotes.setVisibility(View.VISIBLE);
        }

        m_bcmDb.close();
    }

    /**
     * Reloads the snapshot and swaps in its phone numbers, so later pick dialogs and number taps
     * see the edited list.
     */
    private void updateNumbersView()
    {
        MyLog.d(TAG, "updateNotesView:");
        m_bcmDb = BCMDB.getInstance(this);
        m_bcmDb.open();
        customerDetails = m_bcmDb.fetchCustomerDetails( getAddrbkId(), getCustNumber(),
                iCallsCountLimit, iNotesCountLimit);

        customerDetailsNumberAdapter.setPhoneNumbers(customerDetails.getNumbers());
        m_bcmDb.close();
    }

    /**
     * Flags in the result extras are acted on whatever the result code is; the result code itself
     * is only logged.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        MyLog.d( TAG, "OnActivityResult:reqCode=" + requestCode + " resCode=" + resultCode );

        Bundle b = null;
        // On return from app settings, the permissions are requested again if they are still
        // missing.
        if (requestCode == RC_SETTINGS &&
                !permissionUtils.isContactAndPhonePermissionsAllowed()) {
            permissionUtils.requestPermissions();
        }

        if( data != null )
            b = data.getExtras();

        if( b != null )
        {
            if( requestCode == ACTIVITY_RESULT_EDIT_CUSTOMER )
            {
                try {
                    // getBoolean with a false default means a missing flag leaves the screen as it
                    // is.
                    boolean bUpdated = (boolean) b.getBoolean("updated", false);
                    if (bUpdated) {
                        MyLog.d(TAG, "onActivityResult: customer updated!");
                        // An edit can change both the header fields and the numbers, so both views
                        // are reloaded.
                        updateCustomerInfoView();
                        updateNumbersView();
                    }
                    // Checked after "updated"; a deleted customer closes this screen even if it
                    // was also refreshed.
                    boolean bDeleted = (boolean) b.getBoolean("deleted", false);
                    if (bDeleted) {
                        finish();
                    }
                } catch (Exception ex) {
                    MyLog.e( TAG, "OnActivityResult:failed to get stored/deleted from bundle");
                }
            }
            else
                if (requestCode == ACTIVITY_RESULT_EDIT_NOTES) {
                try {
                    boolean bUpdated = (boolean) b.getBoolean("updated", false);
                    if (bUpdated) {
                        MyLog.d(TAG, "onActivityResult: customer notes updated!");
                        updateNotesView();
                    }
                } catch (Exception ex) {
                    MyLog.e( TAG, "OnActivityResult:failed to get stored/deleted from bundle");
                }
            }
            else
                if (requestCode == ACTIVITY_RESULT_CREATE_NEW_NOTE) {
                    try {
                        boolean bCreated = (boolean) b.getBoolean("created", false);
                        if (bCreated) {
                            MyLog.d(TAG, "onActivityResult: new customer note created");
                            updateNotesView();
                        }
                    } catch (Exception ex) {
                        MyLog.e(TAG, "OnActivityResult:failed to get stored/deleted from bundle");
                    }
                }
        }
        // Any result other than RESULT_OK, including a cancel, is only logged here.
        if( resultCode != RESULT_OK )
        {
            MyLog.e( TAG, "OnActivityResult:RESULT != OK" );
        }
        else {
            switch (requestCode) {
                case ACTIVITY_RESULT_CREATE_NEW_NOTE:
                    MyLog.d(TAG, "onActivityResult: ACTIVITY_RESULT_CREATE_NEW_NOTE case");
                    break;

                default:
                    break;
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();

        // Get tracker.
        BcmApp bcmapp = (BcmApp) getApplication();
        // Sends a screen view named by the runtime class's simple name each time the activity
        // starts.
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName() );
    }

    /* request code used for the permissions request and when an intent was fired to the settings app
     */
    private static final int RC_SETTINGS = 2018;

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it. One button finishes the
     * activity; the other opens this app's system settings page, which returns to onActivityResult
     * under RC_SETTINGS.
     */
    private void showPermissionsAlert() {
        AlertDialog.Builder permissionAlert = new AlertDialog.Builder(this);
        permissionAlert.setMessage(getString(R.string.contacts_and_phone_permissions_warning_text));
        permissionAlert.setCancelable(false);
        permissionAlert.setPositiveButton(getString(R.string.permission_dialog_exit_button_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        CustomerDetailActivity.this.finish();
                    }
                });
        permissionAlert.setNegativeButton(getString(R.string.permission_dialog_settings_button_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The "package:" URI points the system settings screen at this app's
                        // details page.
                        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        dialog.cancel();
                        CustomerDetailActivity.this.startActivityForResult(myAppSettings, RC_SETTINGS);
                    }
                });
        AlertDialog alert = permissionAlert.create();
        alert.show();
    }

    /*
     * Here we receive the response from a permissions requested dialog.
     * If at least one permission is not granted we show a dialog warning the user and asking them to enable
     * the permissions to be able to continue working with the app.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results with request code RC_SETTINGS are checked. The alert is shown at most once
        // per result, at the first denied permission; an empty result array shows nothing.
        if (requestCode == RC_SETTINGS) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    showPermissionsAlert();
                    return;
                }
            }
        }
    }
}
