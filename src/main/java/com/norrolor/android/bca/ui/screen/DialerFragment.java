/*
 * Runs a phone dial pad screen: digit buttons build a number in a read-only field, and each change
 * reruns a T9 search over customer contacts, showing the best match in a match row. Contacts load
 * through a RunQueryTask that calls back setupQuery, which fills the lists, and then
 * finishedQuery, which replays the current input against the new data. A match chosen from the row
 * or the popup is held in mceSelected until a digit, a delete or a picked contact clears it. Calls
 * go through an optional warning popup, then startCall, which dials with the number that
 * setCallerNumber chose.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.MultiContactEntry;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.service.BcmSyncUtils.RunQueryTask;
import com.norrolor.android.bca.service.IRunQuery;
import com.norrolor.android.bca.ui.component.ShowAlertDialog;
import com.norrolor.android.bca.ui.screen.MultiContactPopupWindow.IMultiContactPopupWindow;
import com.norrolor.android.bca.ui.screen.util.DialHelper;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.ContactManager;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

/**
 * Main Fragment class for dialpad section.
 */
public class DialerFragment extends Fragment implements OnClickListener, IRunQuery, IMultiContactPopupWindow, IFinishResultListener {

    private static final String TAG = "DialerFragment";
    /**
     * Request code for the system contact picker. onFinishResult ignores any result that does not
     * carry this code.
     */
    private static final int CONTACT_PICKER_RESULT = 5450;
    /**
     * Opened lazily by openDb and shared with setupQuery. It stays null if BCMDB.getInstance
     * returns null.
     */
    BCMDB m_btDb = null;
    /**
     * m_sFrom is derived by setCallerNumber and passed to DialHelper.dial alongside the dialed
     * number.
     */
    String m_sPrivateNumber = null, m_sCompanyNumber = null, m_sFrom = null;

    /**
     * Grouped customer entries built by buildMatches for the full-screen customers popup.
     * setupQuery replaces this reference, so do not keep copies of the old list.
     */
    ArrayList<MultiContactEntry> m_alCustomerContacts = new ArrayList<MultiContactEntry>();
    /**
     * Clones of the fetched customer entries, searched by getT9Matches on every key press. The
     * clones are separate objects from the ones passed to buildMatches.
     */
    ArrayList<MultiContactEntry> m_alSearchContacts = new ArrayList<MultiContactEntry>();
    /**
     * Matches for the current input. Only element 0 is shown in the match row. It stays null until
     * the first key press or delete, and onListItemClicked_MultiContactPopupWindow clears it in
     * place.
     */
    ArrayList<MultiContactEntry> m_alMatches = null;
    MultiContactPopupWindow m_multiContactPopupWindow = null;
    /**
     * Entry chosen from the match row or popup. While it is set, the call button uses the entry's
     * phone instead of the field text, and the next digit, delete or picked contact clears it.
     */
    MultiContactEntry mceSelected = null;

    /**
     * Last started query task, kept so runQueryTask can avoid starting a second one while it runs.
     */
    private RunQueryTask m_rqTask;
    /**
     * Vibration length in milliseconds, used as feedback for rejected input.
     */
    private int mVibrationLength = 75;
    private Vibrator mVibrator = null;
    private ViewHolder mViewHolder;
    private CheckBox doNotShowMeCallWarningCheckBox;
    private Button dismissCallWarningButton;
    /**
     * Kept in a field so the dismiss button's listener can close the popup it belongs to.
     */
    PopupWindow callWarningPopup;

    /**
     * Opens the database once. Later calls do nothing while m_btDb is set, and a null instance
     * means the next call retries.
     */
    public void openDb() {

        if (m_btDb == null) {
            m_btDb = BCMDB.getInstance(getActivity());

            if (m_btDb != null)
                m_btDb.open();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The contact query starts here, before the view is inflated. The flag is handed to
        // RunQueryTask, which decides what blocking means.
        boolean bIsBlocking = true;
        runQueryTask(bIsBlocking);

        // Lets onCreateOptionsMenu add the contacts and customers buttons to the action bar.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.dialpad_enhanced_colored, container, false);
    }

    /**
     * Wires the dial pad, takes a number passed in through the activity intent, and prepares the
     * match row, popup and caller number. This order matters because the match row and popup need
     * the views and the caller number needs the company number.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        mViewHolder = new ViewHolder(view);
        prepareListeners();

        int iInputType = InputType.TYPE_CLASS_PHONE;
        String stnum = "";
        // A number can arrive as the data of the activity's intent, under a custom scheme.
        Uri data = getActivity().getIntent().getData();

        if (data != null) {
            String scheme = data.getScheme();
            String sdata = data.getSchemeSpecificPart();

            // Only the custom makecall scheme is handled. An empty or invalid number leaves the
            // field blank, but the data is still consumed.
            if (!MyUtils.isEmpty(scheme) && (scheme.equalsIgnoreCase("com.norrolor.android.bca.makecall"))) {
                if (!MyUtils.isEmpty(sdata) && MyUtils.isValidPhoneNumber(sdata)) {
                    stnum = MyUtils.formatPhoneNumber2(sdata, true);
                }

                // Clears the intent data so a later onViewCreated on the same activity does not
                // fill in the same number again.
                getActivity().getIntent().setData(null);
            }
        }

        mViewHolder.phoneNumber.setText(stnum);

        // Requests a fresh query for the prefilled number. If the query from onCreateView is still
        // RUNNING, no new task starts, and that task's finishedQuery replays the number instead.
        if (!MyUtils.isEmpty(stnum))
            runQueryTask(false);

        // The field is disabled, so it can change only through the dial pad handlers, which
        // control cleaning, length limits and formatting.
        mViewHolder.phoneNumber.setInputType(iInputType);
        mViewHolder.phoneNumber.setEnabled(false);
        mViewHolder.phoneNumber.requestFocus();

        openDb();
        m_sCompanyNumber = BCAPreference.getAANUM(getActivity());
        // m_alMatches is normally still null here, so this call clears the match row.
        showMatchingContacts();
        // The popup must exist before onClick or onOptionsItemSelected use it. Both check it for
        // null, except the match-count branch.
        m_multiContactPopupWindow = new MultiContactPopupWindow(getActivity(), this);
        // Must run after m_sCompanyNumber is read, because it depends on that value.
        setCallerNumber();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void onResume() {
        super.onResume();
        // Update action bar title for action bar options fragment to display correct title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.dialer_fragment_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu so only this fragment's call menu is shown.
        menu.clear();
        inflater.inflate(R.menu.call_action_bar_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True only for the two items handled here, so other items pass on to other handlers.
        boolean x = false;

        switch (item.getItemId()) {
            case R.id.action_bar_dialpad_contacts_button:
                // The picker is started by the activity, so its result goes to the activity.
                // Registering this fragment as the activity's listener routes the result to
                // onFinishResult.
                Intent contactPickerIntent =
                        new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                contactPickerIntent.setType(Phone.CONTENT_TYPE);
                ((FlexMainActivity) getActivity()).setListener(this);
                getActivity().startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
                x = true;
                break;
            case R.id.action_bar_dialpad_customers_button:
                if (m_multiContactPopupWindow != null) {

                    // Dismisses any popup that is already showing before opening the full-screen
                    // list.
                    if (m_multiContactPopupWindow.isShowing())
                        m_multiContactPopupWindow.dismiss();

                    if (m_alCustomerContacts != null && !m_alCustomerContacts.isEmpty()) {
                        m_multiContactPopupWindow.showFullScreenPopupWindow(getView(), m_alCustomerContacts);
                    }

                    else {
                        // An empty list can mean the query has not finished yet or that there are
                        // no customer entries.
                        AndroidUtils.showGenericDialog(getActivity(), "Contact Selector", "Loading contacts or the contact list is empty", false);
                    }
                }
                x = true;
                break;

            default:
                break;
        }

        return x;
    }

    /**
     * Picks the calling number, with the private number first, then the company number, then null.
     * For example, a company number with no private number gives the company number. The first two
     * branches give the same result.
     */
    private void setCallerNumber() {
        if (MyUtils.notEmpty(m_sCompanyNumber) && MyUtils.notEmpty(m_sPrivateNumber)) {
            // prefer the private number when available
            m_sFrom = m_sPrivateNumber;

        } else if (MyUtils.notEmpty(m_sPrivateNumber)) {
            // prefer the private number when available
            m_sFrom = m_sPrivateNumber;

        } else if (MyUtils.notEmpty(m_sCompanyNumber)) {
            //use default company number if exists
            m_sFrom = m_sCompanyNumber;

        } else //neither private nor company number is available
            m_sFrom = null;
    }

    /**
     * Star and hash are handled in onClick but are not registered here.
     */
    private void prepareListeners() {
        mViewHolder.phoneNumber.setOnClickListener(this);
        mViewHolder.button0.setOnClickListener(this);
        mViewHolder.button1.setOnClickListener(this);
        mViewHolder.button2.setOnClickListener(this);
        mViewHolder.button3.setOnClickListener(this);
        mViewHolder.button4.setOnClickListener(this);
        mViewHolder.button5.setOnClickListener(this);
        mViewHolder.button6.setOnClickListener(this);
        mViewHolder.button7.setOnClickListener(this);
        mViewHolder.button8.setOnClickListener(this);
        mViewHolder.button9.setOnClickListener(this);
        mViewHolder.llMatch.setOnClickListener(this);
        mViewHolder.llMatchCount.setOnClickListener(this);
        mViewHolder.buttonDelete.setOnClickListener(this);
        mViewHolder.buttonCall.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int iResId = v.getId();

        if (v.getId() == R.id.Button0) {
            onCharacterPressed('0');
        } else if (v.getId() == R.id.Button1) {
            onCharacterPressed('1');
        } else if (v.getId() == R.id.Button2) {
            onCharacterPressed('2');
        } else if (v.getId() == R.id.Button3) {
            onCharacterPressed('3');
        } else if (v.getId() == R.id.Button4) {
            onCharacterPressed('4');
        } else if (v.getId() == R.id.Button5) {
            onCharacterPressed('5');
        } else if (v.getId() == R.id.Button6) {
            onCharacterPressed('6');
        } else if (v.getId() == R.id.Button7) {
            onCharacterPressed('7');
        } else if (v.getId() == R.id.Button8) {
            onCharacterPressed('8');
        } else if (v.getId() == R.id.Button9) {
            onCharacterPressed('9');
        } else if (v.getId() == R.id.ButtonStar) {
            mVibrator.vibrate(mVibrationLength);
        } else if (v.getId() == R.id.ButtonHash) {
            mVibrator.vibrate(mVibrationLength);
        } else if (v.getId() == R.id.ButtonDelete) {
            onDeletePressed();
        } else if (v.getId() == R.id.ButtonCall) {

            // With a selected entry, only a customer entry gives a number. A directory entry
            // leaves this empty, so validation fails and the invalid-number dialog is shown.
            String phoneNumber = "";

            if (mceSelected != null) {

                if (mceSelected.isCustomerEntry())
                    phoneNumber = mceSelected.getMatchingPhone();
            } else
                phoneNumber = MyUtils.cleanPhoneNumber(mViewHolder.phoneNumber.getText().toString());

            // True once the user ticked "do not show" in the warning popup. In that case the call
            // starts without the warning.
            boolean doNotShowMeButtonPressed = BCAPreference.getPrefShowCallWarningDialog(getContext());
            final boolean isPhoneNumberValid = MyUtils.notEmpty(phoneNumber) && MyUtils.isValidPhoneNumber(phoneNumber);

            if (isPhoneNumberValid) {
                if (doNotShowMeButtonPressed)
                    startCall(phoneNumber);
                else
                    showCallWarningDialog(phoneNumber);

            } else {

                AndroidUtils.showGenericDialog(getActivity(),
                        "Dial",
                        getString(R.string.dial_invalid_number), false);
            }
        } else if (v.getId() == R.id.EditTextPhoneNumber) {
            mViewHolder.phoneNumber.setCursorVisible(true);
        } else if (iResId == R.id.llMatchCount) {
            // The count area opens a popup listing every match below the match row. Any failure
            // while showing it is only logged.
            if (m_alMatches != null && m_alMatches.size() >= 1) {
                try {
                    if (mViewHolder.llMatch != null) {
                        m_multiContactPopupWindow.showPopupWindowBelowView(mViewHolder.llMatch, m_alMatches, true);
                    }
                } catch (Exception e) {
                    if (MyLog.ERROR)
                        MyLog.e(TAG, "onclick:failed to show popup e=" + e);
                }
            }
        } else if (iResId == R.id.llMatch) {
            // Tapping the row selects the top match, just as choosing it from the popup would.
            if (m_alMatches != null && m_alMatches.size() > 0) {
                MultiContactEntry mce = m_alMatches.get(0);
                onListItemClicked_MultiContactPopupWindow(mce);
            }
        }

    }

    /**
     * Dials either the selected customer entry's number or the typed number. Errors and invalid
     * input end in a dialog or a vibration, and no call is made.
     */
    private void startCall(String phoneNumber) {

        if (mceSelected != null) {

            if (mceSelected.isCustomerEntry()) {
                DialHelper.dial(getActivity(),
                        phoneNumber,
                        m_sFrom,
                        0,
                        false);
            }
        } else if (MyUtils.isValidPhoneNumber(phoneNumber)) {

            // With neither a company nor a private number, m_sFrom is null, so no call is made.
            // The dialog shown depends on whether the account is on hold.
            if (!MyUtils.notEmpty(m_sCompanyNumber) && !MyUtils.notEmpty(m_sPrivateNumber)) {

                boolean bIsAccntOnHold = BCAUtils.isAccountStateOnHold();

                if (bIsAccntOnHold) {
                    new ShowAlertDialog(getActivity(),
                            getString(R.string.account_state_on_hold_dial));
                } else {
                    AndroidUtils.showGenericDialog(getActivity(),
                            "Dial", getString(R.string.dial_generic_error), false);
                    MyLog.w(TAG, "dial:error");
                }

            } else if (mViewHolder.phoneNumber.getText().length() > 0) {
                // Re-reads and cleans the field text rather than using the argument. With no entry
                // selected, the argument came from this same text in onClick.
                String s = MyUtils.cleanPhoneNumber(mViewHolder.phoneNumber.getText().toString());

                if (MyUtils.notEmpty(s) && MyUtils.isValidPhoneNumber(s)) {

                    DialHelper.dial(getActivity(),
                            s,
                            m_sFrom,
                            0,
                            false);

                    // Checks the address book for the dialed number, with "BusinessCall" as the
                    // extra argument. If it is not found, the number is added as a customer.
                    boolean bHasPersonalContact = ContactManager.addressBookHasContact(getActivity(),
                            s,
                            "BusinessCall");

                    if (!bHasPersonalContact) // Add customer to address book as a convenience to customer
                        BCAUtils.addCustomerToAddressBook(getActivity(), s);

                } else {
                    mVibrator.vibrate(mVibrationLength);
                }
            } else {
                mVibrator.vibrate(mVibrationLength);
            }
        } else {
            AndroidUtils.showGenericDialog(getActivity(),
                    "Dial", getString(R.string.dial_invalid_number), false);
        }
    }

    /**
     * Removes the last character of the cleaned number. If an entry was selected, the field held
     * that entry's text, so it is cleared first. An empty field gives a vibration.
     */
    private void onDeletePressed() {
        if (mceSelected != null) {
            mViewHolder.phoneNumber.setText("");
            mceSelected = null;
        }
        boolean bStripLeading1 = false;
        String sNumber = MyUtils.cleanPhoneNumber((mViewHolder.phoneNumber.getText().toString()), bStripLeading1);
        int iLen;

        if (MyUtils.isEmpty(sNumber)) {
            mVibrator.vibrate(mVibrationLength);
        } else {
            iLen = sNumber.length();

            // A one-character number becomes empty, not a substring call with a zero-length
            // result.
            if (iLen == 1)
                sNumber = "";
            else
                sNumber = sNumber.substring(0, iLen - 1);

            // The shorter number is set back without formatting, so deleting from a formatted
            // ten-digit number shows nine plain characters.
            mViewHolder.phoneNumber.setText(sNumber);
            // Recomputes matches for the shorter number so the match row follows the edit.
            m_alMatches = MultiContactEntry.getT9Matches(m_alSearchContacts, sNumber);
            showMatchingContacts();
        }
    }

    private void onDeletePressed_full() {
        CharSequence cur = mViewHolder.phoneNumber.getText();
        int start = mViewHolder.phoneNumber.getSelectionStart();
        int end = mViewHolder.phoneNumber.getSelectionEnd();

        if (MyLog.DEBUG)
            MyLog.d(TAG, "onDeletePressed: cur length = " + cur.length() + " | cur=" + cur.toString());

        if (start == end) {
            if (start != 0) {
                if (cur.length() > 10)
                    start = cur.length();

                if (MyLog.DEBUG)
                    MyLog.d(TAG, "onDeletePressed: start != 0: start=" + start);

                cur = cur.subSequence(0, start - 1).toString() +
                        cur.subSequence(start, cur.length()).toString();

                mViewHolder.phoneNumber.setText(cur);
                mViewHolder.phoneNumber.setSelection(start - 1); // go back one char

                if (cur.length() == 0)
                    mViewHolder.phoneNumber.setCursorVisible(false);
            }
        } else {
            cur = cur.subSequence(0, start).toString() +
                    cur.subSequence(end, cur.length()).toString();

            mViewHolder.phoneNumber.setText(cur);
            mViewHolder.phoneNumber.setSelection(end - (end - start));

            if (cur.length() == 0)
                mViewHolder.phoneNumber.setCursorVisible(false);
        }
    }

    private void onCharacterPressed(char digit) {
        onCharacterPressed(digit, false);
    }

    /**
     * Appends a digit to the cleaned number, enforces the length limit, formats at exactly ten
     * characters, and reruns the T9 match. When skipinput is true, no digit is added, so the
     * current text is just cleaned, formatted and matched again.
     */
    private void onCharacterPressed(char digit, boolean skipinput) {
        if (mceSelected != null) {

            // A selected customer entry had put its number in the field, so typing starts over. A
            // directory entry leaves its text in place to be cleaned.
            if (mceSelected.isCustomerEntry())
                mViewHolder.phoneNumber.setText("");

            mceSelected = null;
        }
        boolean bStripLeading1 = false;
        String sNumber = MyUtils.cleanPhoneNumber(mViewHolder.phoneNumber.getText().toString(), bStripLeading1);

        if (sNumber == null)
            sNumber = "";

        if (MyLog.DEBUG)
            MyLog.d(TAG, "onCharacterPressed:new char=" + digit + " num=" + sNumber);

        // The limit is ten digits, or eleven when the number starts with "1". For example,
        // "555123456" plus '7' reaches ten and is formatted, and a further digit only vibrates.
        int len, iMaxChars = 10;

        if (sNumber.startsWith("1"))
            iMaxChars = 11;

        len = sNumber.length();

        if (!skipinput) {

            if (len >= iMaxChars) {
                mVibrator.vibrate(mVibrationLength);
                return;
            }

            sNumber += digit;
        }

        // Cleaned again after the append so the length check below counts the final string.
        sNumber = MyUtils.cleanPhoneNumber(sNumber, bStripLeading1);
        len = sNumber.length();

        if (MyLog.DEBUG)
            MyLog.d(TAG, "onCharacterPressed: num=" + sNumber);

        // Only exactly ten characters get delimiters, so an eleven-digit number starting with "1"
        // stays unformatted.
        if (len == 10) {
            boolean bIncludeDelimiters = true;
            sNumber = MyUtils.formatPhoneNumber2(MyUtils.STR(sNumber), bIncludeDelimiters);
        }

        mViewHolder.phoneNumber.setText(sNumber);
        // Before the query fills m_alSearchContacts, this search runs over an empty list.
        m_alMatches = MultiContactEntry.getT9Matches(m_alSearchContacts, sNumber);
        showMatchingContacts();
    }

    /**
     * Shows the first match in the match row, colouring its name and phone over the ranges the
     * match recorded. A range is applied only when its start is at least zero and its end is
     * greater than its start. With no matches, the row is cleared and the phone type is hidden.
     */
    private void showMatchingContacts() {
        MultiContactEntry mce;
        SpannableString text;
        ForegroundColorSpan fcs;
        int iColor, iFlags;

        if (m_alMatches != null && m_alMatches.size() > 0) {
            mce = m_alMatches.get(0);

            text = new SpannableString(MyUtils.STR(mce.getMatchingName()));
            // SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at the end of the range take on the
            // highlight.
            iFlags = Spannable.SPAN_EXCLUSIVE_INCLUSIVE;
            iColor = getResources().getColor(R.color.highlightedTextColor);

            // One span object is used for both strings, each a separate SpannableString.
            fcs = new ForegroundColorSpan(iColor);

            if (mce.getNameHighlightStart() >= 0 && mce.getNameHighlightEnd() > mce.getNameHighlightStart())
                text.setSpan(fcs, mce.getNameHighlightStart(), mce.getNameHighlightEnd(), iFlags);

            if (mViewHolder.tvMatchName != null)
                mViewHolder.tvMatchName.setText(text, BufferType.SPANNABLE);

            text = new SpannableString(MyUtils.STR(mce.getMatchingPhone()));

            if (mce.getPhoneHighlightStart() >= 0 && mce.getPhoneHighlightEnd() > mce.getPhoneHighlightStart())
                text.setSpan(fcs, mce.getPhoneHighlightStart(), mce.getPhoneHighlightEnd(), iFlags);

            if (mViewHolder.tvMatchPhone != null)
                mViewHolder.tvMatchPhone.setText(text, BufferType.SPANNABLE);

            // The type label is shown only while there is a match, so an empty row has no stray
            // label.
            if (mViewHolder.tvMatchPhoneType != null) {
                mViewHolder.tvMatchPhoneType.setVisibility(View.VISIBLE);
                mViewHolder.tvMatchPhoneType.setText(MyUtils.STR(mce.getMatchingPhoneTypeAsString()));
            }
        } else {
            if (mViewHolder.tvMatchName != null)
                mViewHolder.tvMatchName.setText("");

            if (mViewHolder.tvMatchPhone != null)
                mViewHolder.tvMatchPhone.setText("");

            if (mViewHolder.tvMatchPhoneType != null) {
                mViewHolder.tvMatchPhoneType.setVisibility(View.INVISIBLE);
                mViewHolder.tvMatchPhoneType.setText("");
            }
        }
    }

    private void onCharacterPressed_full(char digit) {
        String sNumber = MyUtils.cleanPhoneNumber(mViewHolder.phoneNumber.getText().toString());
        int start, end, len, iMaxChars;

        start = mViewHolder.phoneNumber.getSelectionStart();
        end = mViewHolder.phoneNumber.getSelectionEnd();
        len = sNumber.length();
        iMaxChars = 10;

        if (len > 9 && MyUtils.notEmpty(sNumber) && sNumber.length() >= iMaxChars) {
            mVibrator.vibrate(mVibrationLength);
            return;
        }

        if (sNumber.length() == 0)
            mViewHolder.phoneNumber.setCursorVisible(false);

        if (MyLog.DEBUG)
            MyLog.d(TAG, "onCharacterPressed: num=" + sNumber);

        sNumber = sNumber.subSequence(0, start).toString() +
                digit +
                sNumber.subSequence(end, len).toString();

        sNumber = MyUtils.cleanPhoneNumber(sNumber);

        if (sNumber.length() == 10) {
            boolean bIncludeDelimiters = true;
            sNumber = MyUtils.formatPhoneNumber2(MyUtils.STR(sNumber), bIncludeDelimiters);
        }

        mViewHolder.phoneNumber.setText(sNumber);
        mViewHolder.phoneNumber.setSelection(start + 1);
    }

    @SuppressWarnings("unused")
    private void disableDialer() {
        mViewHolder.phoneNumber.setSelected(false);
        mViewHolder.phoneNumber.setCursorVisible(false);
    }

    @SuppressWarnings("unused")
    private void enableDialer() {
        mViewHolder.phoneNumber.requestFocus();
    }

    /**
     * Looks up the dial pad views once per created view. A field is null when its id is missing
     * from the layout, which is why the match text views are null-checked before use.
     */
    private class ViewHolder {
        public final EditText phoneNumber;
        public final ImageButton button0;
        public final ImageButton button1;
        public final ImageButton button2;
        public final ImageButton button3;
        public final ImageButton button4;
        public final ImageButton button5;
        public final ImageButton button6;
        public final ImageButton button7;
        public final ImageButton button8;
        public final ImageButton button9;
        public final ImageButton buttonDelete;
        public final ImageButton buttonCall;
        public final TextView tvMatchName;
        public final TextView tvMatchPhone;
        public final TextView tvMatchPhoneType;
        public final LinearLayout llMatch;
        public final LinearLayout llMatchCount;
        public final LinearLayout dialpad_main_view;

        public ViewHolder(View v) {
            phoneNumber = (EditText) v.findViewById(R.id.EditTextPhoneNumber);
            button0 = (ImageButton) v.findViewById(R.id.Button0);
            button1 = (ImageButton) v.findViewById(R.id.Button1);
            button2 = (ImageButton) v.findViewById(R.id.Button2);
            button3 = (ImageButton) v.findViewById(R.id.Button3);
            button4 = (ImageButton) v.findViewById(R.id.Button4);
            button5 = (ImageButton) v.findViewById(R.id.Button5);
            button6 = (ImageButton) v.findViewById(R.id.Button6);
            button7 = (ImageButton) v.findViewById(R.id.Button7);
            button8 = (ImageButton) v.findViewById(R.id.Button8);
            button9 = (ImageButton) v.findViewById(R.id.Button9);
            buttonDelete = (ImageButton) v.findViewById(R.id.ButtonDelete);
            buttonCall = (ImageButton) v.findViewById(R.id.ButtonCall);
            tvMatchName = (TextView) v.findViewById(R.id.tvMatchName);
            tvMatchPhone = (TextView) v.findViewById(R.id.tvMatchPhone);
            tvMatchPhoneType = (TextView) v.findViewById(R.id.tvMatchPhoneType);
            llMatch = (LinearLayout) v.findViewById(R.id.llMatch);
            llMatchCount = (LinearLayout) v.findViewById(R.id.llMatchCount);
            dialpad_main_view = (LinearLayout) v.findViewById(R.id.dialpad_main_view);
        }

    }

    /**
     * Sends an analytics screen view, named after this class, each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get tracker.
        BcmApp bcmapp = ((BcmApp) getActivity().getApplication());
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Starts a new query task unless one is still RUNNING. A new instance is needed each time
     * because an AsyncTask can be executed only once.
     */
    private void runQueryTask(boolean isblocking) {

        String sFlag = null;

        if (m_rqTask == null || m_rqTask.getStatus() != AsyncTask.Status.RUNNING) {
            BcmSyncUtils mSy = new BcmSyncUtils();
            // RunQueryTask is an inner class of BcmSyncUtils, so it is created through an
            // instance.
            m_rqTask = mSy.new RunQueryTask(getActivity(), this, isblocking, sFlag);

            if (MyLog.DEBUG)
                MyLog.d(TAG, "Running query async");

            m_rqTask.execute((Void[]) null);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setupQuery() {

        // Rebuilds both contact lists from the database. If the database could not be opened, both
        // lists stay as they were.
        openDb();

        if (m_btDb != null) {
            try {
                m_alCustomerContacts.clear();
                ArrayList<MultiContactEntry> alTempCustomerContacts = new ArrayList<MultiContactEntry>();

                // Entries are fetched into a temporary list so the search list and the grouped
                // customer list can each be derived from them.
                MultiContactEntry.fetchCustomerEntries(m_btDb, alTempCustomerContacts);

                m_alSearchContacts.clear();

                // The search list gets clones, while buildMatches receives the fetched originals.
                for (MultiContactEntry mce : alTempCustomerContacts)
                    m_alSearchContacts.add(mce.clone());

                m_alCustomerContacts = MultiContactEntry.buildMatches(alTempCustomerContacts);

                MyLog.e("CUST CONTACT SIZE IS: " + m_alCustomerContacts.size());

                // An exception from any step is only logged, so the lists may be partial.
                // m_alCustomerContacts is replaced only when buildMatches returns.
                alTempCustomerContacts.clear();
            } catch (Exception e) {

                if (MyLog.ERROR)
                    MyLog.d(TAG, "setupQuery:failed to query directory e=" + e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finishedQuery(String flag) {
        // Replays the current input against the freshly loaded contacts. Because skipinput is
        // true, the 'a' is never appended.
        String stnum = mViewHolder.phoneNumber.getText().toString();

        if (!MyUtils.isEmpty(stnum)) {
            onCharacterPressed('a', true);
        }
    }

    @Override
    public void onClick_MultiContactPopupWindow() {

    }

    /**
     * Puts the chosen entry in the field, clears the match row, and dismisses the popup.
     * mceSelected is set before the early returns, so an entry with an empty phone is still
     * selected while the field is left unchanged.
     */
    @Override
    public void onListItemClicked_MultiContactPopupWindow(MultiContactEntry mce) {
        String sNumber, sName;
        int iLen;
        boolean bStripLeading1;

        mceSelected = mce;

        if (mce.isCustomerEntry()) {
            sNumber = mce.getMatchingPhone();

            if (MyUtils.isEmpty(sNumber))
                return;

            // Stripping the leading 1 lets a number with a country prefix come out at ten
            // characters and be formatted like one typed on the pad.
            bStripLeading1 = true;
            sNumber = MyUtils.cleanPhoneNumber(sNumber, bStripLeading1);

            if (MyUtils.isEmpty(sNumber))
                return;

            iLen = sNumber.length();

            if (MyLog.DEBUG)
                MyLog.d(TAG, "onCharacterPressed: num=" + sNumber);

            if (iLen == 10) {
                boolean bIncludeDelimiters = true;
                sNumber = MyUtils.formatPhoneNumber2(MyUtils.STR(sNumber), bIncludeDelimiters);
            }

            mViewHolder.phoneNumber.setText(sNumber);

            //reset match fields
            if (mViewHolder.tvMatchName != null)
                mViewHolder.tvMatchName.setText("");

            if (mViewHolder.tvMatchPhone != null)
                mViewHolder.tvMatchPhone.setText("");

            if (mViewHolder.tvMatchPhoneType != null) {
                mViewHolder.tvMatchPhoneType.setVisibility(View.INVISIBLE);
                mViewHolder.tvMatchPhoneType.setText("");
            }

            if (m_multiContactPopupWindow != null)
                m_multiContactPopupWindow.dismiss();
        } else if (mce.isDirectoryEntry()) {
            sName = mce.getMatchingName();
            mViewHolder.phoneNumber.setText(sName);
            if (m_multiContactPopupWindow != null)
                m_multiContactPopupWindow.dismiss();

            //reset match fields
            if (mViewHolder.tvMatchName != null)
                mViewHolder.tvMatchName.setText("");

            if (mViewHolder.tvMatchPhone != null)
                mViewHolder.tvMatchPhone.setText("");

            if (mViewHolder.tvMatchPhoneType != null) {
                mViewHolder.tvMatchPhoneType.setVisibility(View.INVISIBLE);
                mViewHolder.tvMatchPhoneType.setText("");
            }
        }

        // Clears the list in place. The next key press or delete assigns a new match list.
        if (m_alMatches != null)
            m_alMatches.clear();
    }

    /**
     * Handles the contact picker result routed from the activity. It reads the first row's phone
     * number and puts it in the field unformatted, without rerunning the match.
     */
    @Override
    public void onFinishResult(int reqcode, int rescode, Intent i) {

        if (reqcode == CONTACT_PICKER_RESULT && i != null) {
            Uri result = i.getData();

            if (result != null) {
                Cursor cursor = null;
                try {
                    // Queries the returned data URI for all columns. The cursor is closed in the
                    // finally block on every path.
                    cursor = getActivity().getContentResolver().query(result, null, null, null, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

                            if (!MyUtils.isEmpty(number) && MyUtils.isValidPhoneNumber(number)) {
                                mViewHolder.phoneNumber.setText(number);
                                // A picked number replaces any selected entry, so the call button
                                // uses the field text.
                                mceSelected = null;
                            } else {
                                Toast.makeText(getContext(), getString(R.string.contact_select_warning_text), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    if (MyLog.ERROR)
                        MyLog.e(TAG, "Exception while extern contact picker: " + MyUtils.getStackTrace(e, true));
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else {
                MyLog.e(TAG, "Got a result: result uri is null");
            }
        }

    }

    /**
     * Builds and shows the warning popup for phoneNumber. Its dismiss button saves the "do not
     * show" choice if ticked, closes the popup and starts the call, so dismissing goes ahead with
     * the call.
     */
    private void showCallWarningDialog(final String phoneNumber) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View callWarningDialogView = layoutInflater.inflate(R.layout.outgoing_call_warning_popup, null);
        callWarningPopup = new PopupWindow(callWarningDialogView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Elevation is available only from Lollipop on, so older versions get no shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            callWarningPopup.setElevation(5.0f);

        TextView descriptionTextView = (TextView) callWarningDialogView.findViewById(R.id.outgoingCallWarningPopupMessageTextView);
        descriptionTextView.setText(String.format(getString(R.string.outgoing_call_warning_popup_message_text), MyUtils.formatPhoneNumber2(phoneNumber, true)));
        doNotShowMeCallWarningCheckBox = (CheckBox) callWarningDialogView.findViewById(R.id.outgoingCallWarningPopupDoNotShowMeCheckBox);

        dismissCallWarningButton = (Button) callWarningDialogView.findViewById(R.id.outgoingCallWarningPopupDismissButton);
        dismissCallWarningButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doNotShowMeCallWarningCheckBox.isChecked()) {
                    BCAPreference.setPrefShowCallWarningDialog(getContext(), true);
                }

                callWarningPopup.dismiss();
                startCall(phoneNumber);
            }
        });

        // A focusable popup takes key input, such as back. Turning off outside touch keeps taps
        // outside from closing it without the button.
        callWarningPopup.setFocusable(true);
        callWarningPopup.setOutsideTouchable(false);
        callWarningPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        callWarningPopup.showAtLocation(mViewHolder.buttonCall, Gravity.CENTER, 0, 0);
        // Dimming must come after showAtLocation, because the popup's window view and its window
        // layout params exist only once it is shown.
        dimBehind(callWarningPopup);
    }

    // Dims the screen behind a popup that is already showing.
    private void dimBehind(PopupWindow popupWindow) {
        // Which ancestor holds the window's layout params depends on whether a background is set
        // and on the API level. From M on, there is one more wrapper above the content view.
        View container;
        if (popupWindow.getBackground() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent();
            } else {
                container = popupWindow.getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent().getParent();
            } else {
                container = (View) popupWindow.getContentView().getParent();
            }
        }
        Context context = popupWindow.getContentView().getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // dimAmount runs from 0 (no dimming) to 1 (fully black), so 0.7 darkens the screen behind
        // the popup strongly. updateViewLayout applies the flag to the window that is already
        // showing.
        p.dimAmount = 0.7f;
        wm.updateViewLayout(container, p);
    }

}
