/*
 * Lets the user edit and send a text message to contacts that were just imported. configureParams
 * deserializes the imported_contacts extra into a map from name#pb#id keys to mobile lists, and
 * builds the message template with the stored business number in place of ##. findViews shows that
 * template, preSelectBlank highlights the _your-name_ placeholder, and the first tap removes it
 * through moveCursorToBlank. The toolbar send item runs a BcmRunAsyncTask only once the name
 * placeholder resource is gone from the text; runAsync sends one SMS per contact, and done closes
 * the screen or shows an error. The walkthrough flag picks the action title and whether success
 * leads to the main screen.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.BCARequest;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.PersistentPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.IRunAsync;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.api.vr.VRSendSmsResponse;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SendSMSToImportedContactsActivity extends AuthenticatedActivity implements View.OnClickListener, IRunAsync, View.OnTouchListener {
    private final static String TAG = "SendSMSToImportedContactsActivity";

    private EditText etMessage;
    private String preloadedString = "";
    /**
     * Formatted business number, both put into the template and used as the sender of every SMS.
     */
    private String bcmNumber = "";

    /**
     * Keys are name#pb#id strings and values are mobile lists; it stays null if the extra is
     * missing or deserialization fails, and runAsync then sends nothing and reports success.
     */
    private HashMap<String, ArrayList<String>> imports;

    private BcmSyncUtils sy;
    private BcmSyncUtils.BcmRunAsyncTask aTask;
    private boolean isWalkthrough = false;
    String actionButtonText;
    /**
     * Set once the placeholder has been removed; it switches onTouch from turning touches into
     * clicks to passing them on.
     */
    private boolean cantouch = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_contacts_appscreen);

        Intent itt = getIntent();
        if (itt != null) {
            isWalkthrough = itt.getBooleanExtra("iswalkthrough", false);
        }

        // Must be decided before the options menu is built, since onCreateOptionsMenu reads
        // actionButtonText.
        if (isWalkthrough) {
            actionButtonText = getString(R.string.toolbar_confirm_button_text);
        } else {
            actionButtonText = getString(R.string.toolbar_send_button_text);
        }

        setActionBar();
        // configureParams runs before findViews because it builds preloadedString, which findViews
        // puts into the EditText, and preSelectBlank needs that text in place.
        configureParams();
        findViews();
        preSelectBlank();
    }

    private void setActionBar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Make Toolbar act as action bar
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sms_contacts_actionbar_menu, menu);
        // The first menu item takes this title: the confirm text during the walkthrough, the send
        // text otherwise.
        menu.getItem(0).setTitle(actionButtonText);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK);
                onBackPressed();
                retval = true;
                break;
            case R.id.sms_contacts_send_button:
                // Sending is blocked while the text still contains the name placeholder resource,
                // and a dialog explains why; a new task is built for every press.
                if (isNameEntered()) {
                    aTask = sy.new BcmRunAsyncTask(SendSMSToImportedContactsActivity.this, true, true);
                    aTask.execute((Void[]) null);
                } else {
                    AndroidUtils.showGenericDialog(SendSMSToImportedContactsActivity.this, getString(R.string.sms_contacts_no_name_error_title),
                            getString(R.string.sms_contacts_no_name_error_message), false);
                }
                break;
        }

        return retval;
    }

    private void findViews() {
        etMessage = (EditText) findViewById(R.id.etMessage);
        etMessage.setText(preloadedString);

        // Both listeners route the first interaction into moveCursorToBlank, as onTouch explains.
        etMessage.setOnClickListener(this);
        etMessage.setOnTouchListener(this);
    }

    private void configureParams() {
        this.sy = new BcmSyncUtils();

        Intent intt = getIntent();
        if (intt != null) {
            String simp = intt.getStringExtra("imported_contacts");

            try {
                // Unchecked cast of whatever the extra deserializes to; an IOException is only
                // logged and leaves imports null.
                imports = (HashMap<String, ArrayList<String>>) PersistentPreference.deserialize(simp);
            } catch (IOException e) {
                MyLog.e(TAG, "DESerialize failed: " + e.toString());
            }
        }

        Resources r = getResources();
        if (r != null) preloadedString = r.getString(R.string.sms_imported_contacts_text);

        bcmNumber = BCAPreference.getAANUM(this);
        bcmNumber = MyUtils.formatPhoneNumber2(bcmNumber, true);
        // Every ## in the template from the string resource becomes the business number as
        // formatted by formatPhoneNumber2.
        preloadedString = preloadedString.replace("##", bcmNumber);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.etMessage:
                moveCursorToBlank();
                break;
        }
    }

    private boolean isNameEntered() {
        String text = etMessage.getText().toString();
        return !text.contains(getString(R.string.sms_contacts_name_place_holder));
    }

    /**
     * Selects from the first underscore to just past the last one: in Hi _your-name_ here the
     * first underscore is at 3 and the last at 13, so 3 to 14 covers exactly the placeholder,
     * while other underscores in the text would widen the selection.
     */
    private void preSelectBlank() {
        String content = etMessage.getText().toString();
        if (content.contains("_your-name_")) {
            int indexstt = content.indexOf("_", 0);
            int indexend = content.length() - 1;
            if (indexstt != -1) {
                indexend = content.lastIndexOf("_") + 1;
            }
            etMessage.setSelection(indexstt, indexend);
        }
    }

    /**
     * Acts once: deletes every _your-name_, puts the caret where the first underscore was, then
     * removes both listeners so later taps act on a plain EditText before performClick is called.
     */
    private void moveCursorToBlank() {
        String content = etMessage.getText().toString();
        if (content.contains("_your-name_")) {
            int indexstt = content.indexOf("_", 0);
            content = content.replace("_your-name_", "");
            etMessage.setText(content);
            etMessage.setSelection(indexstt, indexstt);
            cantouch = true;
            etMessage.setOnTouchListener(null);
            etMessage.setOnClickListener(null);
            etMessage.performClick();
        }
    }

    @Override
    public boolean runAsync() {
        // Starts true and is ANDed with each send result, so one failed or null response fails the
        // whole run while the remaining contacts are still sent; an empty map gives true.
        boolean retval = true;
        String composedMessage = etMessage.getText().toString();

        if (imports != null && !imports.isEmpty()) {
            Set<String> it = imports.keySet();
            for (String contact : it) {
                ArrayList<String> numbers = imports.get(contact);
                if (numbers != null && !numbers.isEmpty()) {
                    for (String toNum : numbers) {
                        // Only the first number passing isValidPhoneNumber is texted for each
                        // contact.
                        if (MyUtils.isValidPhoneNumber(toNum)) {
                            String name = getName(contact);
                            // Evaluates as (139 - message length) + 6. A 100-character message
                            // gives 45, so a longer name is cut to its first 44 characters.
                            int maxname = 139 - composedMessage.length() + "#name#".length();

                            // Continuing the example above, a 150-character message gives maxname
                            // -5, and Math.max keeps the substring end at 0, so the name becomes
                            // empty.
                            if (name.length() > maxname) {
                                name = name.substring(0, Math.max(0, maxname - 1));
                            }

                            // Every #name# in the message is replaced, so a text without that
                            // token goes out the same to everyone.
                            String customMessage = composedMessage.replace("#name#", name);
                            MyLog.i(TAG, "Sending import sms to : " + toNum + " from: " + bcmNumber + " with text: " + customMessage);
                            VRSendSmsResponse vs = BCARequest.sendSms(this, toNum, bcmNumber, customMessage, null);
                            if (vs != null) {
                                retval &= vs.getSuccess();
                            } else {
                                retval &= false;
                            }
                            break;//send sms to one number only regardless if any other numbers are available
                        }
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Recovers the name from a name#pb#id key: Ana#pb#42 splits into Ana and 42 and gives Ana,
     * #pb#42 gives an empty first part, and a key without #pb# gives one part and returns empty.
     */
    private String getName(String val) {
        String retval = "";
        if (!MyUtils.isEmpty(val)) {
            String[] split = val.split("#pb#");
            if (split != null && split.length > 1) {
                retval = split[0];
            }
        }

        return retval;
    }

    @Override
    public void done(boolean result) {
        // On success the caller gets RESULT_OK, and walkthrough users are also sent to the main
        // screen with CLEAR_TOP and the disable_next_activity extra; on failure the screen stays,
        // so a retry sends to every contact again.
        if (result) {
            setResult(RESULT_OK);

            if (isWalkthrough) {
                Intent intent = new Intent(SendSMSToImportedContactsActivity.this, FlexMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("disable_next_activity", true);
                startActivity(intent);
            }

            finish();
        } else {
            BCAUtils.showErrorDialog(SendSMSToImportedContactsActivity.this, 2, "ImportContacts");
        }
    }

    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        BcmApp bcmapp = (BcmApp) getApplication();
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalyticsUtils.activityStop(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Before the placeholder is removed, every touch becomes a click that reaches
        // moveCursorToBlank, and returning true consumes the event so the EditText does not place
        // the caret itself; once cantouch is set, the event goes to the activity's onTouchEvent
        // instead.
        if (cantouch) {
            super.onTouchEvent(event);
        } else {
            v.performClick();
        }
        return true;
    }
}
