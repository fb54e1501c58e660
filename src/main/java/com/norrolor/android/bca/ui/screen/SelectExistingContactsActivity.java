/*
 * Lets the user pick phone contacts, import them, and optionally pass them on to the SMS screen.
 * configureParams starts a query task built with this activity; setupQuery fills mCursor and
 * finishedQuery wraps it in a ContactPickerAdapter. Pressing Next hands the adapter's selection to
 * doNext, which runs a BcmRunAsyncTask whose runAsync imports the contacts through ContactPicker
 * and keeps the pushed customers. done then shows an error, or goes through
 * sendSMStoImportedContacts, which serializes name-to-mobile data for
 * SendSMSToImportedContactsActivity. The walkthrough flag from the launching intent picks the
 * description text and where an empty selection leads.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.PersistentPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.service.IRunQuery;
import com.norrolor.android.bca.ui.component.ContactPicker;
import com.norrolor.android.bca.ui.component.ContactPickerAdapter;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SelectExistingContactsActivity extends AuthenticatedActivity implements IRunQuery, IRunAsync, View.OnClickListener {
    private final static String TAG = "SelectExistingContactsActivity";
    private static final String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts._ID};

    /**
     * Stored by doNext and read by runAsync, so it must be set before the async task starts.
     */
    private ArrayList<String> mSelectedContacts;
    RecyclerView recyclerViewContacts;
    Button btnNext;
    SwitchCompat switchSendMessage;
    TextView tvAddCustomerDescription;

    private ContactPickerAdapter mAdapter;
    private Cursor mCursor;

    private BcmSyncUtils sy;
    private BcmSyncUtils.RunQueryTask qTask;
    private BcmSyncUtils.BcmRunAsyncTask aTask;

    private boolean isWalkthrough = false;
    /**
     * Customers reported back by ContactPicker after an import; it starts empty, so the SMS checks
     * see no contacts before any import has run.
     */
    private ArrayList<VRCustomer> pushedContacts = new ArrayList<VRCustomer>();
    private final int REQ_CODE = 16;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_picker_setting);
        setActionBar();
        btnNext = (Button) findViewById(R.id.btnNext);
        tvAddCustomerDescription = (TextView) findViewById(R.id.tvAddCustomerDescription);
        recyclerViewContacts = (RecyclerView) findViewById(R.id.recyclerViewContacts);
        // Both extras come from the launching screen; a missing iswalkthrough extra selects the
        // normal, non-walkthrough flow.
        Intent itt = getIntent();
        if (itt != null) {
            isWalkthrough = itt.getBooleanExtra("iswalkthrough", false);
            btnNext.setText(itt.getStringExtra("nexttext"));
        }

        if (isWalkthrough) {
            tvAddCustomerDescription.setText(R.string.contact_picker_subheading_onboard);
        } else {
            tvAddCustomerDescription.setText(R.string.contact_picker_subheading);
        }
        btnNext.setOnClickListener(this);
        recyclerViewContacts.addItemDecoration(
                new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerViewContacts.setLayoutManager(new LinearLayoutManager(this));
        switchSendMessage = (SwitchCompat) findViewById(R.id.switchSendMessage);
        // Runs after the views are found because the query result is bound to
        // recyclerViewContacts.
        configureParams();
    }

    private void setActionBar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setSubtitle(null);
        // Make Toolbar act as action bar
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        // Only the toolbar's up arrow is handled; it behaves like Back, so the caller gets
        // RESULT_CANCELED.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retval = true;
                break;
        }

        return retval;
    }

    private void configureParams() {
        // A fresh BcmSyncUtils and query task are built on every call; since onResume also calls
        // this, the contact query runs from both onCreate and onResume on first start.
        this.sy = new BcmSyncUtils();
        qTask = sy.new RunQueryTask(this, true);

        if (qTask != null) qTask.execute((Void[]) null);

        // Created ahead of time; doNext builds its own fresh task each time the user presses Next.
        aTask = sy.new BcmRunAsyncTask(SelectExistingContactsActivity.this, true, true);
    }

    @Override
    public void setupQuery() {
        try {
            // Selects contacts whose has_phone_number is 1 and whose display name matches neither
            // excluded literal, sorted by display name.
            mCursor = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    projection, "has_phone_number=? and display_name<>? and display_name<>? ",
                    new String[]{"1", "BusinessCall", "BusinessLine"}, ContactsContract.Contacts.DISPLAY_NAME);
            // startManagingCursor ties the cursor to this activity's lifecycle; on any exception
            // the error is only logged and mCursor keeps its previous value, null on first run, so
            // finishedQuery sets no adapter.
            startManagingCursor(mCursor);
        } catch (Exception e) {
            MyLog.e(TAG, "Exception in contacts query: " + e.toString());
        }
    }

    public void onResume() {
        super.onResume();
        clearSMSPref();
        configureParams();
    }

    private void clearSMSPref() {
        // Each resume clears the stored walkthrough contact imports by writing an empty string.
        BCAPreference.setWalkthroughContactImports(this, "");
    }

    @Override
    public void finishedQuery(String flag) {
        if (mCursor != null) {
            mAdapter = new ContactPickerAdapter(mCursor);
            recyclerViewContacts.setAdapter(mAdapter);
        }
    }

    private void doNext(ArrayList<String> selectedContacts) {
        // A null or empty list means there is nothing to import: walkthrough users go on to the
        // main screen, and others return RESULT_OK to the caller.
        if (selectedContacts != null && !selectedContacts.isEmpty()) {
            mSelectedContacts = selectedContacts;
            // A new task object is built for each press instead of rerunning the one from
            // configureParams; mSelectedContacts is stored first because runAsync reads it.
            if (aTask != null) {
                aTask = sy.new BcmRunAsyncTask(SelectExistingContactsActivity.this, true, true);
                aTask.execute((Void[]) null);
            }
        } else {
            if (isWalkthrough) {
                // CLEAR_TOP brings an existing FlexMainActivity forward and drops the screens
                // above it; the disable_next_activity extra is passed along to it.
                Intent intent = new Intent(SelectExistingContactsActivity.this, FlexMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("disable_next_activity", true);
                startActivity(intent);
                finish();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Builds the map sent to the SMS screen, keyed by getName and holding each customer's mobile
     * list, and skips null or empty lists; first name Ana, ab id 42, mobiles [m1] gives Ana#pb#42
     * -> [m1]; when two customers give the same key, only the last is kept.
     */
    private HashMap<String, ArrayList<String>> compileImportData() {
        HashMap<String, ArrayList<String>> retval = new HashMap<String, ArrayList<String>>();

        if (pushedContacts != null && !pushedContacts.isEmpty()) {
            for (VRCustomer vc : pushedContacts) {
                if (vc.getMobile() != null && !vc.getMobile().isEmpty()) {
                    retval.put(getName(vc), vc.getMobile());
                }
            }
        }
        return retval;
    }

    /**
     * First name wins over last name; with neither, the key is just #pb# plus the ab id, which the
     * SMS screen turns into an empty name.
     */
    private String getName(VRCustomer vc) {
        String retval = "#pb#" + vc.getAbId();

        if (!MyUtils.isEmpty(vc.getFirstName())) {
            retval = vc.getFirstName() + "#pb#" + vc.getAbId();
        } else if (!MyUtils.isEmpty(vc.getLastName())) {
            retval = vc.getLastName() + "#pb#" + vc.getAbId();
        }

        return retval;
    }

    @Override
    public boolean runAsync() {
        // ContactPicker imports the selected contacts; its pushed customers are saved so the SMS
        // step reached from done can use them.
        ContactPicker cp = new ContactPicker(SelectExistingContactsActivity.this, mSelectedContacts, true);
        boolean retval = cp.processAdd();
        pushedContacts = cp.getPushedCustomers();

        return retval;
    }

    @Override
    public void done(boolean result) {
        // On failure an error dialog is shown and the screen stays open, so the user can press
        // Next again.
        if (result) {
            setResult(RESULT_OK);
            sendSMStoImportedContacts();
        } else {
            BCAUtils.showErrorDialog(SelectExistingContactsActivity.this, 2, "ImportContacts");
        }
    }

    private void sendSMStoImportedContacts() {
        // Three outcomes: switch on and at least one pushed customer with a mobile opens the SMS
        // screen; switch on but none qualifying shows a dialog and stays here; switch off just
        // finishes with the RESULT_OK set in done.
        if (switchSendMessage.isChecked() && evaluateSMSCriteria(pushedContacts)) {
            Intent intent = new Intent(SelectExistingContactsActivity.this, SendSMSToImportedContactsActivity.class);
            String serializedObj = "";

            try {
                // If serialization throws, the error is logged and the extra carries the empty
                // string instead.
                serializedObj = PersistentPreference.serialize(compileImportData());
            } catch (IOException e) {
                MyLog.e(TAG, "Serialize failed: " + e.toString());
            }

            intent.putExtra("imported_contacts", serializedObj);
            intent.putExtra("iswalkthrough", isWalkthrough);
            startActivityForResult(intent, REQ_CODE);
            // This screen finishes right after launching the SMS screen.
            finish();
        } else if (switchSendMessage != null && switchSendMessage.isChecked()) {
            AndroidUtils.showGenericDialog(SelectExistingContactsActivity.this, "Text to Customers", "Selected contacts should have a mobile number to send a text message", true);
        } else {
            finish();
        }
    }

    /**
     * Returns true as soon as one customer has a non-empty mobile list; a null or empty customer
     * list gives false.
     */
    private boolean evaluateSMSCriteria(ArrayList<VRCustomer> ct) {
        if (ct != null && !ct.isEmpty()) {
            for (VRCustomer vc : ct) {
                if (!vc.getMobile().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        BcmApp bcmapp = (BcmApp) getApplication();
        // Each start reports a screen view named after this class's simple name.
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalyticsUtils.activityStop(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                // Before finishedQuery has created an adapter, a press is treated as an empty
                // selection.
                doNext(mAdapter != null ? mAdapter.getSelectedItems() : null);
                break;
        }
    }
}
