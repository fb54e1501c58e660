/*
 * Drives a greeting control that either plays and records a single greeting or plays a list of
 * greetings. It binds the play/pause, delete and speaker buttons, seek bar and time labels found
 * in a given view, and tracks its state in the play button's tag string. In PLAYRECORD mode,
 * initializePlayer loads the file MediaGetter finds for the id, or switches to record mode when
 * there is none; a finished recording is reloaded the same way, and saveMedia, cancelMedia or
 * discardMedia end the session through MediaGetter. In PLAYLIST mode, onCompletion plays the
 * tracks one after another. A Runnable that posts itself on the shared Handler refreshes progress
 * and time, and each start, stop and close clears that Handler's pending callbacks before going
 * on.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.MyGreetings;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.utils.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GreetingPlayer implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, GreetingPlayerRoutines {


    private static final String TAG = "GreetingPlayer - BCA";

    /**
     * Negative codes passed to GreetingPlayerListener.onStartMode and to
     * primarySeekBarProgressUpdater to choose between playback and recording.
     */
    public static final int PLAY = -1;
    public static final int RECORD = -2;

    public enum BUTTON_TYPE {
        WELCOME_GREETING,
        CHOICE_MENU,
        BUTTONPLAYPAUSE
    }


    /**
     * PLAYRECORD works on one file named by mId in mFolder and can record it; PLAYLIST plays the
     * greetings of mPlaylist in order and never records.
     */
    public enum GreetingPlayerMode {
        PLAYLIST,
        PLAYRECORD
    }

    private ImageButton buttonPlayPause;
    private ImageButton btnDelete;
    private ImageButton btnSpeakerOnOff;
    private MediaRecorder mediaRecorder = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * Duration captured in startPlaying; it is the divisor for the playback progress percentage.
     */
    private int mediaFileLengthInMilliseconds;
    private String mId = "";
    private SeekBar seekBarProgress;
    public TextView currTime, totTime;
    /**
     * Created with the object, so it posts to the looper of the thread that constructs the player;
     * it carries only the progress updater's Runnables, so clearing all its callbacks ends that
     * loop.
     */
    private final Handler handler = new Handler();
    private String mFolder = "";
    /**
     * Wall-clock start of the current recording, used for elapsed time and for the length limit.
     */
    private long recordRefTimer = 0L;
    /**
     * Index into mPlaylist of the loaded track; onCompletion advances it and stopPlaying sets it
     * back to 0.
     */
    private int mPlayListTrack = 0;
    private GreetingPlayerListener listener = null;
    /**
     * Resolves and manages the file for mId; doesFileExist, getFullMediaPath and initializePlayer
     * each replace it, and it must be set before recording, discarding or saving.
     */
    private MediaGetter mGet = null;
    /**
     * Each of these gets close(true) whenever this player runs initializePlayer, so they are
     * stopped and released before this one loads.
     */
    private ArrayList<GreetingPlayer> sharedPlayers = new ArrayList<>();
    /**
     * Set by setRecordMode and cleared when a file is loaded; toggleSpeaker reads it to keep the
     * speaker button dimmed in record mode.
     */
    boolean isRecordMode = false;

    public void setListener(GreetingPlayerListener glist) {
        listener = glist;
    }

    public void addSharedPlayer(GreetingPlayer mp) {
        sharedPlayers.add(mp);
    }

    /**
     * Builds a fresh MediaGetter and stores it in mGet, so later record, discard and save calls
     * use that instance; in PLAYLIST mode the answer is always false.
     */
    public boolean doesFileExist() {
        if (mMode == GreetingPlayerMode.PLAYRECORD) {
            mGet = new MediaGetter(mCtx, "", mId, mFolder);
            return mGet.isFileAvailable();
        } else {
            return false;
        }
    }


    /**
     * Also replaces mGet; in PLAYLIST mode it returns an empty string.
     */
    public String getFullMediaPath() {
        if (mMode == GreetingPlayerMode.PLAYRECORD) {
            mGet = new MediaGetter(mCtx, "", mId, mFolder);
            return mGet.getCompleteFilePath();
        } else {
            return "";
        }
    }


    /**
     * Binds the views of mView and their listeners, creates the player and recorder, then loads
     * media through initializePlayer and applies the stored speaker preference; any exception is
     * logged and leaves the setup where it stopped.
     */
    public void initialize() {

        MyLog.d(TAG, "put initialize called");
        try {
            buttonPlayPause = (ImageButton) mView.findViewById(R.id.ButtonPlayPause);
            buttonPlayPause.setOnClickListener(this);
            btnDelete = (ImageButton) mView.findViewById(R.id.btnDelete);
            btnDelete.setOnClickListener(this);
            btnSpeakerOnOff = (ImageButton) mView.findViewById(R.id.btnSpeakerOnOff);
            btnSpeakerOnOff.setOnClickListener(this);
            seekBarProgress = (SeekBar) mView.findViewById(R.id.seekBar);
            if (seekBarProgress != null) {
                seekBarProgress.setMax(99); // It means 100% .0-99
                seekBarProgress.setOnTouchListener(this);
            }

            currTime = (TextView) mView.findViewById(R.id.currTime);
            totTime = (TextView) mView.findViewById(R.id.totTime);

            // A player left by an earlier initialize is released before being replaced, since
            // loadMedia can call this again.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                } catch (Exception e) {
                    if (MyLog.DEBUG) {
                        MyLog.d(TAG, "Exception in release med:" + e.toString());
                    }
                }
            }
            mediaPlayer = new MediaPlayer();
            mediaRecorder = new MediaRecorder();

            mView.setOnClickListener(this);
            // Clicks and touches on the container reach onClick and onTouch; disablePlayer removes
            // both.
            mView.setOnTouchListener(this);
            resetTimes();
            initializePlayer();
            toggleSpeaker(BCAPreference.getSpeakerStatus(mCtx));
        } catch (Exception e) {
            MyLog.e(TAG, "Exception in init:" + e.toString());
        }
    }


    /**
     * Closes every shared player, releases the current MediaPlayer and loads media for the mode,
     * leaving the progress bar at 0. For example, in PLAYRECORD with a saved file for mId,
     * putMediaFile loads it and the button waits to play; without one, setRecordMode makes the
     * button wait to record.
     */
    private void initializePlayer() {
        MyLog.d(TAG, "put initplayer called");

        if (sharedPlayers != null && !sharedPlayers.isEmpty()) {
            for (GreetingPlayer gp : sharedPlayers) {
                if (gp != null) {
                    gp.close(true);
                }
            }
        }
        MyLog.d(TAG, "init called");

        // Released and set to null so putMediaFile creates a fresh player; startPlaying also
        // treats a null player as a sign that it must reload.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                MyLog.d(TAG, "Exception in iplayer:" + e.toString());
            }
        }

        if (mMode == GreetingPlayerMode.PLAYRECORD) {
            mGet = new MediaGetter(mCtx, "", mId, mFolder);
            if (mGet.isFileAvailable()) {
                isRecordMode = false;
                // Greeting Already Available, use this then
                putMediaFile(mId, false);
            } else {
                setRecordMode();
            }
        } else if (mMode == GreetingPlayerMode.PLAYLIST) {
            // An empty or missing playlist removes only the container's listeners; the buttons
            // keep those set in initialize.
            if (mPlaylist == null || mPlaylist.isEmpty()) {
                disablePlayer();
            } else {
                isRecordMode = false;
                // Loads the track at mPlayListTrack, which is 0 unless an earlier track completed.
                putMediaFile(mPlaylist.get(mPlayListTrack).greetingFileName, false);
            }
        }

        //both of them
        if (seekBarProgress != null) {
            seekBarProgress.setProgress(0);
        }

    }

    private void disablePlayer() {
        mView.setOnClickListener(null);
        mView.setOnTouchListener(null);
    }

    /**
     * Loads a file into the player and prepares it, but starts it only when immediatePlay is true.
     * Any failure is logged, and the play button's tag is cleared so a click on it does nothing.
     */
    private void putMediaFile(String filename, boolean immediatePlay) {
        MyLog.d(TAG, "put media file called");
        try {
            if (listener != null) {
                // Listeners hear the switch to play mode before the load, even if the load later
                // fails.
                listener.onStartMode(PLAY);
            }
            btnDelete.setEnabled(true);
            btnDelete.getDrawable().setAlpha(255);
            btnSpeakerOnOff.setEnabled(true);
            btnSpeakerOnOff.getDrawable().setAlpha(255);
            buttonPlayPause.setImageResource(R.drawable.play_button);
            buttonPlayPause.setTag("waitingToPlay");
            MediaGetter get = new MediaGetter(mCtx, "", filename, mFolder);
            File media = get.getMediaFromUrl();
            if (seekBarProgress != null) {
                // A local file is fully available, so the buffered part is shown as full.
                seekBarProgress.setSecondaryProgress(100);
            }
            FileInputStream fis = new FileInputStream(media);
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            try {
                // The stream is closed in finally whether or not setDataSource succeeds.
                mediaPlayer.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            setctime(getTimeinMins(0));
            // The duration is read only after prepare, when the player knows it.
            mediaPlayer.prepare();
            setttime(getTimeinMins(mediaPlayer.getDuration()));
            if (immediatePlay) {
                startPlaying();
            }
        } catch (Exception e) {
            MyLog.d(TAG, "Exception in put media file:" + e.toString());
            buttonPlayPause.setTag("");
        }
    }

    /**
     * Refreshes the seek bar and current time once, then posts itself again with a 1 ms delay, so
     * it keeps running until a stop, start or close clears the handler. For playback, 15000 ms
     * into a 60000 ms file gives progress 25; for recording, 90000 ms after recordRefTimer gives
     * 90000 * 100 / 180000 = 50.
     */
    private void primarySeekBarProgressUpdater(final int operation) {
        try {
            if (mMode == GreetingPlayerMode.PLAYRECORD) {

                if (operation == PLAY) {
                    if (seekBarProgress != null) {
                        seekBarProgress.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / (float) mediaFileLengthInMilliseconds) * 100));
                    }
                    setctime(getTimeinMins(mediaPlayer.getCurrentPosition()));
                } else {
                    // Recording stops by itself once the maximum length is reached
                    if (System.currentTimeMillis() - recordRefTimer > MAX_GREETING_LEN) {
                        // stopRecording clears the handler, and the return skips the repost, so
                        // the loop ends here.
                        stopRecording();
                        return;
                    }
                    if (seekBarProgress != null) {
                        seekBarProgress.setProgress((int) ((System.currentTimeMillis() - recordRefTimer) * 100L / MAX_GREETING_LEN));
                    }
                    setctime(getTimeinMins(System.currentTimeMillis() - recordRefTimer));
                }
            }

            Runnable notification = new Runnable() {
                public void run() {
                    primarySeekBarProgressUpdater(operation);
                }
            };
            handler.postDelayed(notification, 1);

        } catch (Exception e) {
            MyLog.e(TAG, "race condition found with handle call..: " + e.toString());
        }
    }

    /**
     * The play button's tag holds its state: waitingToPlay and waitingToRecord start playback or
     * recording, which set waitingToStopPlaying or waitingToStopRecording; stopping sets
     * waitingToPlay again. The delete button discards media and the speaker button flips the
     * stored speaker preference.
     */
    @Override
    public void onClick(View v) {
        MyLog.d(TAG, "state is: " + v.getTag());
        if (v.getId() == R.id.ib_welcome_greeting_play_pause || v.getId() == R.id.ib_choice_menu_play_pause || v.getId() == R.id.ButtonPlayPause) {
            if (v.getTag().equals("waitingToPlay")) { //Start playing
                startPlaying();
            } else if (v.getTag().equals("waitingToRecord")) { //Start recording
                startRecording();
            } else if (v.getTag().equals("waitingToStopRecording")) {
                //Stop recording
                stopRecording();
            } else if (v.getTag().equals("waitingToStopPlaying")) { //Stop playing
                stopPlaying();

            }
        } else if (v.getId() == R.id.btnDelete) {
            discardMedia();
        } else if (v.getId() == R.id.btnSpeakerOnOff) {
            toggleSpeaker(!BCAPreference.getSpeakerStatus(mCtx));
        }
    }

    /**
     * Stores the preference and sets the icon and the player's volume to match it, then dims the
     * button to alpha 45 of 255 in record mode or shows it fully otherwise. startPlaying calls it
     * again so a player created since the last toggle gets the same volume.
     */
    private void toggleSpeaker(boolean speakerON) {
        if (speakerON) {
            btnSpeakerOnOff.setImageResource(R.drawable.speaker_off_button);
            BCAPreference.setSpeakerStatus(mCtx, speakerON);
            if (mediaPlayer != null) {
                mediaPlayer.setVolume((float) 0.0, (float) 0.0);
            }
        } else {
            btnSpeakerOnOff.setImageResource(R.drawable.speaker_on_button);
            BCAPreference.setSpeakerStatus(mCtx, speakerON);
            if (mediaPlayer != null) {
                mediaPlayer.setVolume((float) 1.0, (float) 1.0);
            }
        }
        if (isRecordMode) {
            btnSpeakerOnOff.getDrawable().setAlpha(45);
        } else {
            btnSpeakerOnOff.getDrawable().setAlpha(255);
        }
    }

    /**
     * Starts or resumes the loaded player, switches the button to pause, turns the delete button
     * off and starts the progress loop.
     */
    private void startPlaying() {
        MyLog.d(TAG, "put startplayinglite called");
        if (mediaPlayer == null) {
            // close released the player, so the media is loaded again before playing.
            initializePlayer();
            // The reload fails when initializePlayer leaves no player or moves to record mode,
            // because the tag is then not waitingToPlay.
            if (mediaPlayer == null || !"waitingToPlay".equals(buttonPlayPause.getTag())) {
                return;
            }
        }
        if (handler != null) {
            // Clears any progress loop still pending so only one runs after the start.
            handler.removeCallbacksAndMessages(null);
        }
        buttonPlayPause.setImageResource(R.drawable.pause_button);
        buttonPlayPause.setTag("waitingToStopPlaying");
        mediaFileLengthInMilliseconds = mediaPlayer.getDuration();
        setttime(getTimeinMins(mediaFileLengthInMilliseconds));
        // Completion goes to onCompletion, which moves the playlist on or reloads the file.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();
        if (mAud != null) {
            mAud.setToSpeaker();
        }
        if (listener != null) {
            listener.onPlayStart();
        }
        btnDelete.setEnabled(false);
        btnDelete.getDrawable().setAlpha(45);
        primarySeekBarProgressUpdater(PLAY);
        toggleSpeaker(BCAPreference.getSpeakerStatus(mCtx));

    }

    /**
     * force keeps the current button icon and is used by stopAllStuff; the tag becomes
     * waitingToPlay in either case. The player is paused, not stopped, so startPlaying can resume
     * it without preparing again.
     */
    private void stopPlaying(boolean force) {
        MyLog.d(TAG, "put stopplaying called");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        mPlayListTrack = 0;

        if (!force) {
            buttonPlayPause.setImageResource(R.drawable.play_button);
        }
        buttonPlayPause.setTag("waitingToPlay");
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            if (MyLog.DEBUG) {
                MyLog.d(TAG, "MediaPlayer Stop exception::" + e.toString());
            }
        }
        if (listener != null) {
            listener.onPlayStop();
        }
        btnDelete.setEnabled(true);
        btnDelete.getDrawable().setAlpha(255);
    }

    /**
     * 3 * 60 * 1000 = 180000 ms, three minutes, shown as 03:00; the progress loop ends a recording
     * past this length.
     */
    private static final int MAX_GREETING_LEN = 3 * 60 * 1000;

    /**
     * Deletes any file at mGet's path, records from the microphone to that path in AMR narrowband
     * and starts the length-limited progress loop; mGet must already be set by initializePlayer in
     * PLAYRECORD mode.
     */
    private void startRecording() {
        MyLog.d(TAG, "put startrecording called");

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        MyLog.d(TAG, "swap file path: " + mGet.getCompleteFilePath());
        if (mediaRecorder != null) {
            // The previous recorder is released and a new one created, so each recording starts
            // from a fresh configuration.
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        try {
            File f = new File(mGet.getCompleteFilePath());
            MyLog.d(TAG, "swap file exists: " + f.exists());
            if (f.exists()) {
                f.delete();
            }
            MyLog.d(TAG, "swap file exists post delete: " + f.exists());
        } catch (Exception e) {
            MyLog.e(TAG, "Exception deleting file.." + e.toString());
        }
        // Taken before prepare and start, so elapsed time includes their setup.
        recordRefTimer = System.currentTimeMillis();
        buttonPlayPause.setImageResource(R.drawable.pause_button);
        buttonPlayPause.setTag("waitingToStopRecording");
        // MediaRecorder needs this order: audio source, then output format, then file and encoder,
        // all before prepare.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setOutputFile(mGet.getCompleteFilePath());
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        setttime(getTimeinMins(MAX_GREETING_LEN));
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            if (listener != null) {
                listener.onRecordStart();
            }
            btnDelete.setEnabled(false);
            // If prepare or start fails, onRecordStart is not sent and the control returns to
            // record mode.
            primarySeekBarProgressUpdater(RECORD);
        } catch (IOException e) {
            MyLog.d(TAG, "prepare() failed" + e.toString());
            releaseFailedRecorder();
        } catch (Exception e) {
            MyLog.d(TAG, "prepare() failed" + e.toString());
            releaseFailedRecorder();
        }
    }

    /**
     * Discards a recorder whose prepare or start failed and returns to record mode, which also
     * deletes the partial file.
     */
    private void releaseFailedRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        setRecordMode();
    }

    /**
     * Ends recording, releases the recorder and calls initializePlayer, which loads the new file
     * in play mode when MediaGetter finds it or returns to record mode when it does not. force
     * keeps the icon and suppresses onRecordComplete; stopAllStuff passes it even when nothing is
     * recording.
     */
    private void stopRecording(boolean force) {
        if (MyLog.DEBUG) {
            MyLog.d(TAG, "put stoprecording called");
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        buttonPlayPause.setTag("waitingToPlay");
        if (!force) {
            buttonPlayPause.setImageResource(R.drawable.play_button);
        }
        try {
            if (mediaRecorder != null) {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            MyLog.e(TAG, "MediaRecord release failed" + e.toString());
        }
        initializePlayer();
        if (listener != null && !force) {
            listener.onRecordComplete();
        }
    }


    /**
     * Called by the button and by the progress loop at the length limit.
     */
    private void stopRecording() {
        stopRecording(false);
    }

    /**
     * Public entry for a normal stop, which restores the play icon.
     */
    public void stopPlaying() {
        stopPlaying(false);
    }

    /**
     * Deletes any file at mGet's path, makes the button wait to record, shows 03:00 as the total,
     * and disables and dims the delete and speaker buttons; mGet must be set.
     */
    private void setRecordMode() {
        MyLog.d(TAG, "put setrecord called");
        try {
            File f = new File(mGet.getCompleteFilePath());
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Exception deleting file.." + e.toString());
        }
        isRecordMode = true;
        buttonPlayPause.setImageResource(R.drawable.record_button);
        buttonPlayPause.setTag("waitingToRecord");
        setttime(getTimeinMins(MAX_GREETING_LEN));

        if (listener != null) {
            listener.onStartMode(RECORD);
        }
        btnDelete.setEnabled(false);
        btnDelete.getDrawable().setAlpha(45);
        btnSpeakerOnOff.setEnabled(false);
        btnSpeakerOnOff.getDrawable().setAlpha(45);
        resetTimes();
    }


    private void cleanUpFiles() {
        mediaFileCleanup(mGet.getMediaFilesMatching(mId));
    }

    /**
     * Returning true consumes touches on the seek bar, so the user cannot drag it; other views get
     * normal handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.seekBar)
            return true;
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        MyLog.d(TAG, "put oncomplete called");
        if (mMode == GreetingPlayerMode.PLAYLIST) {
            // Advances to the next track and plays it; after the last track the index returns to
            // 0 and the player is reinitialised.
            mPlayListTrack++;
            if (mPlayListTrack < mPlaylist.size()) {
                // setDataSource is only accepted on a reset player, so the finished one is reset
                // before the next track loads.
                mediaPlayer.reset();
                putMediaFile(mPlaylist.get(mPlayListTrack).greetingFileName, true);
            } else {
                mPlayListTrack = 0;
                initializePlayer();
            }
        } else if (mMode == GreetingPlayerMode.PLAYRECORD) {
            // The single file is loaded again, so the next play starts from the beginning.
            initializePlayer();

        }
    }


    /**
     * Cancels the progress loop, closes mGet, then stops, resets and releases the player and sets
     * it to null so startPlaying reloads before the next play; it also clears both progress levels
     * and closes the audio controller. stop has its own try so reset and release still run when it
     * throws.
     */
    public void close() {
        MyLog.d(TAG, "close called");
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (mGet != null) {
                mGet.close();
            }
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    if (MyLog.DEBUG) {
                        MyLog.d(TAG, "exception while stop close(): " + e.toString());
                    }
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (seekBarProgress != null) {
                seekBarProgress.setProgress(0);
                seekBarProgress.setSecondaryProgress(0);
            }
            if (mAud != null) {
                mAud.close();
            }
        } catch (Exception e) {
            MyLog.d(TAG, "exception while close(): " + e.toString());
        }
    }


    /**
     * Closes as above and, in PLAYLIST mode, puts the play icon back; initializePlayer calls this
     * on every shared player.
     */
    public void close(boolean force) {
        MyLog.d(TAG, "close called: force: " + force);
        close();
        if (buttonPlayPause != null) {
            if (mMode == GreetingPlayerMode.PLAYLIST) {
                buttonPlayPause.setImageResource(R.drawable.play_button);
            }
        }
    }


    /**
     * Both stops are forced, so icons stay and onRecordComplete is not sent, and each has its own
     * try so a failure in the first still lets the second run.
     */
    private void stopAllStuff() {
        MyLog.d(TAG, "put stopallstuff called");
        try {
            stopRecording(true);
        } catch (Exception e) {
            MyLog.e(TAG, "MediaRecorder Stop ALL exception::" + e.toString());
        }
        try {
            stopPlaying(true);
        } catch (Exception e) {
            MyLog.e(TAG, "MediaPlayer Stop ALL exception::" + e.toString());
        }
    }


    /**
     * Passes the list to mGet's cleanup; does nothing until mGet is set.
     */
    public void mediaFileCleanup(ArrayList<String> currActivities) {
        MyLog.d(TAG, "put mediacleanup called");
        if (mGet != null) {
            mGet.mediaCleanup(currActivities);
        }
    }


    private void resetTimes() {
        MyLog.d(TAG, "put resettimes called");
        setctime(getTimeinMins(0));
        if (seekBarProgress != null) {
            seekBarProgress.setProgress(0);
        }
    }


    /**
     * Formats milliseconds as minutes:seconds, padding values below 10 with a zero and dropping
     * parts of a second; 185000 ms gives 185 s, that is 3 min 5 s, shown as 03:05, and 600000 ms
     * gives 10:00.
     */
    private String getTimeinMins(long time) {
        time = time / 1000;
        long min = time / 60;
        long sec = time % 60;
        return
                ((min < 10) ? ("0" + min) : min)
                        + ":"
                        + ((sec < 10) ? ("0" + sec) : sec);
    }

    /**
     * The labels may be absent from the layout, so both setters check for null.
     */
    private void setctime(String t) {
        if (currTime != null) {
            currTime.setText(t);
        }
    }

    private void setttime(String t) {
        if (totTime != null) {
            totTime.setText(t);
        }
    }

    /**
     * Set by the constructors; mMode decides how most other methods behave.
     */
    private Context mCtx = null;
    private View mView = null;
    private GreetingPlayerMode mMode = null;
    private AudioController mAud = null;
    AudioManager m_amAudioManager = null;
    private ArrayList<MyGreetings.Greeting> mPlaylist = null;

    /**
     * PLAYRECORD player for the file named id in folder; it initializes at once, so the views are
     * bound and media loaded, or record mode set, before the constructor returns.
     */
    public GreetingPlayer(Context ctx, View v, BUTTON_TYPE buttonType, String url, String id, String version, String folder, GreetingPlayerListener listn) {

        mCtx = ctx;
        mView = v;
        mId = id;
        mFolder = folder;
        mMode = GreetingPlayerMode.PLAYRECORD;
        listener = listn;
        initialize();
        mAud = new AudioController(mCtx);
        m_amAudioManager = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
    }


    /**
     * PLAYLIST player; it binds no views and loads nothing, so loadMedia must be called before the
     * controls work, and the listener stays null until setListener.
     */
    public GreetingPlayer(Context ctx, View v, BUTTON_TYPE buttonType, ArrayList<MyGreetings.Greeting> playlist, String folder) {
        mMode = GreetingPlayerMode.PLAYLIST;
        mCtx = ctx;
        mView = v;
        mPlaylist = playlist;
        mFolder = folder;
        mAud = new AudioController(mCtx);
        m_amAudioManager = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
        MyLog.d(TAG, "put construct called folder:" + mFolder + " id: " + playlist.toString());
    }

    @Override
    public void loadMedia() {
        initialize();
    }

    /**
     * Stops everything; in PLAYRECORD mode it also deletes the current file through mGet and
     * returns to record mode.
     */
    @Override
    public void discardMedia() {
        MyLog.d(TAG, "put discard called");
        stopAllStuff();
        if (mMode == GreetingPlayerMode.PLAYRECORD) {
            mGet.deleteCurrent();
            setRecordMode();
        }
    }

    /**
     * Stops everything and, in PLAYRECORD mode, closes mGet without committing.
     */
    @Override
    public void cancelMedia() {
        MyLog.d(TAG, "put cancel called");
        stopAllStuff();
        if (mMode == GreetingPlayerMode.PLAYRECORD) {
            mGet.close();
        }
    }

    /**
     * Stops everything, commits in PLAYRECORD mode and returns mId, which stays an empty string
     * for a PLAYLIST player.
     */
    @Override
    //Commit action
    public String saveMedia() {
        MyLog.d(TAG, "put save called");
        stopAllStuff();
        if (mMode == GreetingPlayerMode.PLAYRECORD) {
            mGet.commitChanges();
        }
        return mId;
    }

}
