/*
 * Shows a dial pad screen in which keypad presses build up a phone number in an input field that
 * cannot be edited directly, and the call button places the call. onClick sends each view id to a
 * handler. Digit keys go to onCharacterPressed, which normalizes the current text with
 * MyUtils.cleanPhoneNumber, caps its length and formats it once it reaches exactly ten digits. The
 * delete key goes to onDeletePressed, which drops the last digit. Rejected presses give a short
 * vibration. A call goes ahead only for exactly ten cleaned digits, and the number is added to the
 * address book before it is dialed.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * Manages a custom dialing view for placing calls.
 */
public class DialerActivity extends Activity implements View.OnClickListener {

    /**
     * Reports a screen view under the simple class name each time the activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        BcmApp bcmapp = (BcmApp) getApplication();
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private static final String TAG = "DialerActivity";
    private ViewHolder mViewHolder;
    /**
     * Vibration length in milliseconds, used as the feedback for every rejected or non-digit key
     * press.
     */
    private int mVibrationLength = 75;
    private Vibrator mVibrator = null;
    ImageButton mImageButtonCall = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialpad);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Must follow setContentView, because the ViewHolder constructor looks its views up in the
        // inflated layout.
        mViewHolder = new ViewHolder();
        prepareListeners();

        int iInputType = InputType.TYPE_CLASS_PHONE;
        mViewHolder.phoneNumber.setInputType(iInputType);
        // A disabled field takes no typing from the system keyboard, so its text changes only
        // through the handlers below.
        mViewHolder.phoneNumber.setEnabled(false);
        mViewHolder.phoneNumber.requestFocus();

        mImageButtonCall = (ImageButton) findViewById(R.id.ButtonCall);

    }

    /**
     * Registers the click listener on the phone number field.
     */
    private void prepareListeners() {
        // Only the number field is registered here; onClick tells it apart by its id.
        mViewHolder.phoneNumber.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Button0:
                onCharacterPressed('0');
                break;
            case R.id.Button1:
                onCharacterPressed('1');
                break;
            case R.id.Button2:
                onCharacterPressed('2');
                break;
            case R.id.Button3:
                onCharacterPressed('3');
                break;
            case R.id.Button4:
                onCharacterPressed('4');
                break;
            case R.id.Button5:
                onCharacterPressed('5');
                break;
            case R.id.Button6:
                onCharacterPressed('6');
                break;
            case R.id.Button7:
                onCharacterPressed('7');
                break;
            case R.id.Button8:
                onCharacterPressed('8');
                break;
            case R.id.Button9:
                onCharacterPressed('9');
                break;
            // Star and hash are never added to the number; they only vibrate.
            case R.id.ButtonStar:
                mVibrator.vibrate(mVibrationLength);
                break;
            case R.id.ButtonHash:
                mVibrator.vibrate(mVibrationLength);
                break;
            case R.id.ButtonDelete:
                onDeletePressed();
                break;
            case R.id.ButtonCall:
                // An empty field, or a cleaned number that is not exactly ten digits long,
                // vibrates instead of dialing. For example, nine digits are rejected.
                if (mViewHolder.phoneNumber.getText().length() > 0) {
                    String sNumber = MyUtils.cleanPhoneNumber(mViewHolder.phoneNumber.getText().toString());
                    if (MyUtils.notEmpty(sNumber) && sNumber.length() == 10) {
                        // The number is added to the address book before dialing, with the same
                        // cleaned ten-digit string for both calls.
                        BCAUtils.addCustomerToAddressBook(this, sNumber);
                        BCAUtils.dialNumberWithBCM(this, sNumber, true);
                    } else {
                        mVibrator.vibrate(mVibrationLength);
                    }
                } else {
                    mVibrator.vibrate(mVibrationLength);
                }
                break;
            case R.id.EditTextPhoneNumber:
                // Tapping the field only makes the cursor visible; its text is unchanged.
                mViewHolder.phoneNumber.setCursorVisible(true);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the last digit of the number.
     */
    private void onDeletePressed() {
        // Keeps a leading 1, so an eleven-digit number is shortened digit by digit rather than
        // losing its prefix.
        boolean bStripLeading1 = false;
        String sNumber = MyUtils.cleanPhoneNumber(mViewHolder.phoneNumber.getText().toString(), bStripLeading1);
        // Nothing to delete, so the press only vibrates.
        if (MyUtils.isEmpty(sNumber)) {
            mVibrator.vibrate(mVibrationLength);
            return;
        }
        int iLen = sNumber.length();
        if (iLen == 1) {
            sNumber = "";
        } else {
            sNumber = sNumber.substring(0, iLen - 1);
        }
        // The result is set back unformatted. For example, deleting from a formatted ten-digit
        // number shows nine bare digits; formatting returns only when onCharacterPressed brings
        // the count back to ten.
        mViewHolder.phoneNumber.setText(sNumber);
    }

    /**
     * Removes character at current cursor. If there is a selection, removes selection.
     */
    private void onDeletePressed_full() {

        int start, end;

        CharSequence cur = mViewHolder.phoneNumber.getText();
        start = mViewHolder.phoneNumber.getSelectionStart();
        end = mViewHolder.phoneNumber.getSelectionEnd();

        if (MyLog.DEBUG) MyLog.d(TAG, "onDeletePressed: cur length = " + cur.length() + " | cur=" + cur.toString());
        if (start == end) {
            if (start != 0) {
                if (cur.length() > 10)
                    start = cur.length();
                if (MyLog.DEBUG) MyLog.d(TAG, "onDeletePressed: start != 0: start=" + start);

                cur = cur.subSequence(0, start - 1).toString()
                        + cur.subSequence(start, cur.length()).toString();

                mViewHolder.phoneNumber.setText(cur);
                mViewHolder.phoneNumber.setSelection(start - 1);

                if (cur.length() == 0) {
                    mViewHolder.phoneNumber.setCursorVisible(false);
                }
            }
        } else { // delete selected text

            cur = cur.subSequence(0, start).toString()
                    + cur.subSequence(end, cur.length()).toString();

            mViewHolder.phoneNumber.setText(cur);
            mViewHolder.phoneNumber.setSelection(end - (end - start));

            if (cur.length() == 0) {
                mViewHolder.phoneNumber.setCursorVisible(false);
            }
        }

    }

    /**
     * Appends the next digit to the number.
     *
     * @param digit The character to be appended.
     */
    private void onCharacterPressed(char digit) {
        boolean bStripLeading1 = false;
        String sNumber = MyUtils.cleanPhoneNumber(mViewHolder.phoneNumber.getText().toString(), bStripLeading1);
        // A null result is treated as an empty number so the length checks below still work.
        if (sNumber == null) {
            sNumber = "";
        }
        if (MyLog.DEBUG) MyLog.d(TAG, "onCharacterPressed:new char=" + digit + " num=" + sNumber);
        // A number starting with 1 may hold eleven digits, and any other number ten. For example,
        // "1" followed by ten digits fills the limit, while a ten-digit number starting with 5
        // vibrates on the next press.
        int iMaxChars = 10;
        if (sNumber.startsWith("1"))
            iMaxChars = 11;
        int len = sNumber.length();
        if (len >= iMaxChars) {
            mVibrator.vibrate(mVibrationLength);
        } else {
            // The new digit is added to the cleaned digits, not to the displayed text, so any
            // earlier delimiters are dropped before the string is cleaned again.
            sNumber = MyUtils.cleanPhoneNumber(sNumber + digit, bStripLeading1);
            len = sNumber.length();
            if (MyLog.DEBUG) MyLog.d(TAG, "onCharacterPressed: num=" + sNumber);
            // Only an exact ten-digit count is formatted. For example, nine digits plus one more
            // gives ten and is shown with delimiters, while an eleven-digit number with a leading
            // 1 stays as bare digits.
            if (len == 10) {
                boolean bIncludeDelimiters = true;
                sNumber = MyUtils.formatPhoneNumber2(MyUtils.STR(sNumber), bIncludeDelimiters);
            }
            mViewHolder.phoneNumber.setText(sNumber);
        }
    }

    /**
     * Inserts next character at cursor position.
     *
     * @param digit The character to be appended.
     */
    private void onCharacterPressed_full(char digit) {

        int start, end, len;

        String sNumber = MyUtils.cleanPhoneNumber(mViewHolder.phoneNumber.getText().toString());
        start = mViewHolder.phoneNumber.getSelectionStart();
        end = mViewHolder.phoneNumber.getSelectionEnd();
        len = sNumber.length();

        if (len > 9) {
            int iMaxChars = 10;
            if (MyUtils.notEmpty(sNumber) && sNumber.length() >= iMaxChars) {
                mVibrator.vibrate(mVibrationLength);
                return;
            }
        }

        if (sNumber.length() == 0) {
            mViewHolder.phoneNumber.setCursorVisible(false);
        }

        if (MyLog.DEBUG) MyLog.d(TAG, "onCharacterPressed: num=" + sNumber);

        sNumber = sNumber.subSequence(0, start).toString() + digit + sNumber.subSequence(end, len).toString();
        sNumber = MyUtils.cleanPhoneNumber(sNumber);
        if (sNumber.length() == 10) {
            boolean bIncludeDelimiters = true;
            sNumber = MyUtils.formatPhoneNumber2(MyUtils.STR(sNumber), bIncludeDelimiters);
        }
        mViewHolder.phoneNumber.setText(sNumber);
        mViewHolder.phoneNumber.setSelection(start + 1);
    }

    private void disableDialer() {
        mViewHolder.phoneNumber.setSelected(false);
        mViewHolder.phoneNumber.setCursorVisible(false);
    }

    private void enableDialer() {
        mViewHolder.phoneNumber.requestFocus();
    }

    /**
     * Holds the views of the layout file 'dialpad.xml' for easy access to the layout elements.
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

        /**
         * The inner class calls the activity's findViewById, so each field is null if the layout
         * lacks that id.
         */
        public ViewHolder() {

            phoneNumber = (EditText) findViewById(R.id.EditTextPhoneNumber);
            button0 = (ImageButton) findViewById(R.id.Button0);
            button1 = (ImageButton) findViewById(R.id.Button1);
            button2 = (ImageButton) findViewById(R.id.Button2);
            button3 = (ImageButton) findViewById(R.id.Button3);
            button4 = (ImageButton) findViewById(R.id.Button4);
            button5 = (ImageButton) findViewById(R.id.Button5);
            button6 = (ImageButton) findViewById(R.id.Button6);
            button7 = (ImageButton) findViewById(R.id.Button7);
            button8 = (ImageButton) findViewById(R.id.Button8);
            button9 = (ImageButton) findViewById(R.id.Button9);
            buttonDelete = (ImageButton) findViewById(R.id.ButtonDelete);
        }
    }
}
