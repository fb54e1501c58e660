/*
 * Routes call audio between the speakerphone and the earpiece through the system AudioManager, and
 * keeps the user's choice in preferences. Start records the current speaker state and audio mode,
 * then applies the saved preference, falling back to speaker when none is saved. toggleAudio flips
 * between the two choices and saves each new choice. close switches back to the recorded setting
 * without saving it and then restores the recorded mode, so it depends on the values Start
 * records.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.media.AudioManager;

import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

/**
 * Audio Control helper class.
 * Switches the audio output between the speakerphone and the phone earpiece and restores the previous setting on close.
 */
public class AudioController {
    private static final String log_tag = "AudioService";
    private Context mCtx;
    private AudioManager mAud;
    private String key_current = "";
    private String key_backedup = "";
    private String key_preferred = "";
    /**
     * Stays -1 until Start reads the real mode from the AudioManager.
     */
    private int key_mode_backedup = -1;

    public static final String key_speaker = "Speakerphone";
    public static final String key_wired_headset = "Wired Headset";
    public static final String key_bluetooth = "Bluetooth";
    public static final String key_phone_earpiece = "Phone Earpiece";
    private static final String default_device = key_speaker;

    public AudioController(Context context) {
        mCtx = context;
        mAud = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Starts the audio controller.
     */
    public String Start() {
        if (MyLog.INFO) {
            MyLog.i(log_tag, "Start called:::");
        }
        try {
            // Captured before any switch so that close can return to the state the device was in.
            key_backedup = getCurrentSetting();
            key_mode_backedup = mAud.getMode();
            key_preferred = BCAPreference.getAudioOut(mCtx);
            if (MyLog.INFO) {
                MyLog.i(log_tag, "Preferred key is: " + key_preferred);
            }
            // An empty saved preference falls back to speaker.
            if (MyUtils.isEmpty(key_preferred)) {
                key_preferred = default_device;
            }
            // Passing false means the applied choice is also written to preferences.
            processSwitch(key_preferred, false);
        } catch (Exception e) {
            if (MyLog.ERROR) {
                MyLog.e(log_tag, "Exception in start: " + e.toString());
            }
        }
        return key_preferred;
    }

    private String getCurrentSetting() {
        String retval;
        // Only two results are possible, so any route other than speaker on, such as a headset or
        // Bluetooth, is reported as the earpiece.
        if (mAud.isSpeakerphoneOn()) {
            retval = key_speaker;
        } else {
            retval = key_phone_earpiece;
        }
        if (MyLog.INFO) {
            MyLog.i(log_tag, "current settting is: " + retval);
        }
        return retval;
    }

    /**
     * Only the speaker and earpiece keys act; any other key, including an empty one, changes
     * nothing and leaves key_current as it was. With isRevert true the choice is not persisted, so
     * restoring on close keeps the user's saved preference.
     */
    private void processSwitch(String choice, boolean isRevert) {
        if (MyLog.INFO) {
            MyLog.i(log_tag, "AudioControl Switch called: " + choice);
        }
        if (key_speaker.equals(choice)) {
            mAud.setSpeakerphoneOn(true);
            mAud.setMode(AudioManager.MODE_NORMAL);
            key_current = choice;
            if (!isRevert) {
                BCAPreference.setAudioOut(mCtx, choice);
            }
        } else if (key_phone_earpiece.equals(choice)) {
            mAud.setBluetoothScoOn(false);
            mAud.setWiredHeadsetOn(false);
            mAud.setSpeakerphoneOn(false);
            mAud.setSpeakerphoneOn(false);
            // The earpiece path uses communication mode, while the speaker path uses normal mode.
            mAud.setMode(AudioManager.MODE_IN_COMMUNICATION);
            key_current = choice;
            if (!isRevert) {
                BCAPreference.setAudioOut(mCtx, choice);
            }
        }
    }

    public String getCurrentAudioDevice() {
        String retval = getCurrentSetting();
        if (MyLog.DEBUG) {
            MyLog.d(log_tag, "Get current sett: " + retval);
        }
        return retval;
    }

    /**
     * Turns the speaker on without touching the mode, key_current or the saved preference.
     */
    public void setToSpeaker() {
        mAud.setSpeakerphoneOn(true);
    }

    public String toggleAudio() {
        if (MyLog.INFO) {
            MyLog.i(log_tag, "TOggle called:::");
        }
        String retval;
        // key_current starts empty, so a toggle before any switch goes to the earpiece.
        if (MyUtils.isEqual(key_current, key_phone_earpiece)) {
            processSwitch(key_speaker, false);
            retval = key_speaker;
        } else {
            processSwitch(key_phone_earpiece, false);
            retval = key_phone_earpiece;
        }
        return retval;
    }

    public void close() {
        if (MyLog.INFO) {
            MyLog.i(log_tag, "CLose called:::");
        }
        processSwitch(key_backedup, true);
        // The mode is restored after processSwitch because processSwitch sets its own mode.
        mAud.setMode(key_mode_backedup);
    }

    public interface AudioControlListener {
        void onAudioSwitch(String key);
    }
}
