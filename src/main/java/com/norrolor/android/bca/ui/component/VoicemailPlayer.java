/*
 * Drives a voicemail playback bar. The constructor binds the bar's views, creates a MediaPlayer
 * and starts a MediaGetter download, and this object then receives the download, player and click
 * callbacks. setDownloadComplete hands the file to the player and calls prepareAsync; onPrepared
 * marks the state STOPPED, sizes the seek bar to the duration and applies the stored speaker
 * preference. The play button steps through playbackStatus, and a Handler runnable started by
 * playMedia keeps the seek bar and time label current. resumePosition is shared by the seek bar
 * listener, pauseMedia and resumeMedia as the position to continue from.
 */
package com.norrolor.android.bca.ui.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.util.PlayerHelper;
import com.norrolor.api.vr.VRActivity;
import com.norrolor.utils.MyLog;

import java.io.File;
import java.io.FileInputStream;

public class VoicemailPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener, MediaGetter.MediaDownloadProgress,
        View.OnClickListener {

    private final String TAG = "VoicemailPlayer";

    private View parent, container;
    private MediaPlayer mediaPlayer;
    private AudioController mAud;
    private AudioManager audioManager;
    /**
     * Position in milliseconds to continue from. pauseMedia and seek bar drags made while not
     * playing set it; resumeMedia reads it, and updateSeekbarAndLabels shows it whenever the
     * player is not playing.
     */
    private int resumePosition;

    private String audioURL, messageID;

    private AppCompatSeekBar playerSeekBar;
    private TextView currentTimeLabel, totalTimeLabel;
    private ImageView playPauseButton, speakerButton;
    private ImageView closeVoicemailPlayerBarButton;
    private TextView tvLoading;
    private ProgressDialog progressDialog;
    private ProgressDialogStyle progressDialogStyle;
    private ConstraintLayout constraintLayoutPlayerElements;
    private Handler playerUpdateHandler;
    private Runnable playerUpdater;

    private boolean isClosable = false;

    private enum PlaybackStatus {
        PLAYING,
        PAUSED,
        STOPPED
    }

    /**
     * Stays null until onPrepared sets STOPPED, so play button taps made before the audio is
     * prepared match no branch in onClick and do nothing.
     */
    private PlaybackStatus playbackStatus;

    private VoicemailPlayerListener voicemailPlayerListener;

    AnimationDrawable anim;

    /**
     * How loading is shown: ONLY_IN_PLAYER animates the bar's own background, STANDART uses a
     * modal ProgressDialog shown when the download starts, and NONE shows nothing.
     */
    public enum ProgressDialogStyle {
        STANDART,
        ONLY_IN_PLAYER,
        NONE
    }

    public interface VoicemailPlayerListener {
        void onCloseVoicemailPlayer();
        void onVoicemailPlayerCreated();
    }

    /**
     * Takes the audio URL and message id from the VRActivity and otherwise matches the string
     * constructor. initViews runs before initVoicemailPlayer so the seek bar and dialog exist when
     * the download reports back.
     */
    public VoicemailPlayer(View parent, int layoutID, VRActivity vrActivity, VoicemailPlayerListener
            voicemailPlayerListener, boolean isClosable, ProgressDialogStyle progressDialogStyle) {
        this.parent = parent;
        this.audioURL = vrActivity.getAudioURL();
        this.messageID = vrActivity.getMsgId();
        this.voicemailPlayerListener = voicemailPlayerListener;
        this.isClosable = isClosable;
        this.progressDialogStyle = progressDialogStyle;

        container =  parent.findViewById(layoutID);

        initViews();
        initVoicemailPlayer();

        mAud = new AudioController(parent.getContext());
        audioManager = (AudioManager) parent.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public VoicemailPlayer(View parent, int layoutID, String audioURL, String messageID,
                           VoicemailPlayerListener voicemailPlayerListener, boolean isClosable,
                           ProgressDialogStyle progressDialogStyle) {
        this.parent = parent;
        this.audioURL = audioURL;
        this.messageID = messageID;
        this.voicemailPlayerListener = voicemailPlayerListener;
        this.isClosable = isClosable;
        this.progressDialogStyle = progressDialogStyle;

        container =  parent.findViewById(layoutID);

        initViews();
        initVoicemailPlayer();

        mAud = new AudioController(parent.getContext());
        audioManager = (AudioManager) parent.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void initViews() {

        tvLoading = container.findViewById(R.id.tvLoading);

        constraintLayoutPlayerElements =  container.findViewById(R.id.constraintLayoutPlayerElements);

        playPauseButton = container.findViewById(R.id.voicemail_player_bar_play_button);
        playPauseButton.setOnClickListener(this);
        speakerButton = container.findViewById(R.id.voicemail_player_bar_speaker_button);
        speakerButton.setOnClickListener(this);
        closeVoicemailPlayerBarButton = container.findViewById(R.id.voicemail_player_bar_close_button);
        closeVoicemailPlayerBarButton.setOnClickListener(this);

        if (isClosable)
            closeVoicemailPlayerBarButton.setVisibility(View.VISIBLE);
        else
            closeVoicemailPlayerBarButton.setVisibility(View.GONE);

        currentTimeLabel = container.findViewById(R.id.voicemail_player_bar_current_time_tv);
        totalTimeLabel = container.findViewById(R.id.voicemail_player_bar_total_time_tv);

        playerSeekBar = container.findViewById(R.id.voicemail_player_bar_slider);
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. While playing, the player seeks at once; otherwise the
                // value is kept in resumePosition for resumeMedia. Progress is in milliseconds
                // because onPrepared sets the maximum to the duration.
                if(fromUser && mediaPlayer != null) {
                    if(mediaPlayer.isPlaying())
                        mediaPlayer.seekTo(progress);
                    else
                        resumePosition = progress;

                    updateSeekbarAndLabels();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        switch (progressDialogStyle) {
            case ONLY_IN_PLAYER:
                 showInsideProgressDialog();
                break;

            // The controls stay visible and the dialog is only built here; setDownloadStarted
            // shows it, and setDownloadComplete or onPrepared dismisses it.
            case STANDART:
                constraintLayoutPlayerElements.setVisibility(View.VISIBLE);
                constraintLayoutPlayerElements.setBackgroundResource(R.color.screenBackgroundColor);
                tvLoading.setVisibility(View.GONE);

                progressDialog = new ProgressDialog(parent.getContext());
                progressDialog.setMessage("Loading media...");
                progressDialog.setCancelable(false);
                break;

            case NONE:
                break;

            default:
                break;
        }
    }

    private void initVoicemailPlayer() {
        // release the previous resource (if needed)
        if (mediaPlayer != null) {
            // Errors from reset or release are logged and ignored, so a fresh player is still
            // created.
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            catch (Exception e) {
                if(MyLog.DEBUG)MyLog.d(TAG, "Exception in release med:" + e.toString());
            }
        }

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);

        getMediaFromUrl();
    }

    /**
     * MediaGetter reports back through this object's MediaDownloadProgress callbacks. Any
     * exception here is only printed, so the player is never prepared and playbackStatus stays
     * null.
     */
    private void getMediaFromUrl() {
        try {
            MediaGetter mediaGetter = new MediaGetter(parent.getContext(), audioURL, messageID,
                    "audiomsgfolder");
            MyLog.e(TAG, "File not available yet.. need to wait, resetting times");
            mediaGetter.setDownloadProgress(this);
            mediaGetter.startDownload();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the live position while playing and resumePosition otherwise, so a paused or dragged
     * position stays on screen while the updater keeps running.
     */
    private void updateSeekbarAndLabels() {
        int currentTime = 0;

        if (mediaPlayer.isPlaying())
            currentTime = mediaPlayer.getCurrentPosition();
        else
            currentTime = resumePosition;

        playerSeekBar.setProgress(currentTime);
        currentTimeLabel.setText(PlayerHelper.getFormattedTime(currentTime));
    }

    private void playMedia() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            if(mAud != null) {
                mAud.setToSpeaker();
            }
            mediaPlayer.start();

            // The runnable runs once right away, then reposts itself with a 1 ms delay, refreshing
            // the bar until stopMedia or onCompletion removes it. pauseMedia and resumeMedia leave
            // it running.
            final int refreshInterval = 1;
            playerUpdateHandler = new Handler();
            playerUpdater = new Runnable() {
                @Override
                public void run() {
                    updateSeekbarAndLabels();
                    playerUpdateHandler.postDelayed(playerUpdater, refreshInterval);
                }
            };
            playerUpdater.run();

            playbackStatus = PlaybackStatus.PLAYING;
            // Speakerphone follows the stored preference each time playback starts from STOPPED.
            audioManager.setSpeakerphoneOn(BCAPreference.getSpeakerStatus(parent.getContext()));
            updatePlayerButtonIcon();
        }
    }

    public void stopMedia() {
        // Returns early unless playMedia has started the updater. After onCompletion playerUpdater
        // is null, so a call then changes nothing.
        if (mediaPlayer == null || playerUpdateHandler == null || playerUpdater == null)
            return;

        if (mediaPlayer.isPlaying()) {
            // Pausing and seeking to 0 rewinds the audio, so the next play starts from the
            // beginning.
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);

        }
        playerUpdateHandler.removeCallbacks(playerUpdater);
        playerUpdater = null;
        playbackStatus = PlaybackStatus.STOPPED;
        updatePlayerButtonIcon();
    }

    public void pauseMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            // Saved so resumeMedia can seek back to this point.
            resumePosition = mediaPlayer.getCurrentPosition();
            playbackStatus = PlaybackStatus.PAUSED;
            updatePlayerButtonIcon();
        }
    }

    private void resumeMedia() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            // Seeking to resumePosition first makes a drag made while paused take effect.
            mediaPlayer.seekTo(resumePosition);
            mediaPlayer.start();
            playbackStatus = PlaybackStatus.PLAYING;
            updatePlayerButtonIcon();
        }
    }

    private void updatePlayerButtonIcon() {
        // Defaults to the play icon, which also covers a null status before onPrepared.
        int imageResourceID = R.drawable.play_button;

        if (playbackStatus == PlaybackStatus.STOPPED)
            imageResourceID = R.drawable.play_button;
        else if (playbackStatus == PlaybackStatus.PLAYING)
            imageResourceID =  R.drawable.pause_button;
        else if (playbackStatus == PlaybackStatus.PAUSED)
            imageResourceID =  R.drawable.play_button;

        playPauseButton.setImageResource(imageResourceID);
    }

    /**
     * Needs a live mediaPlayer. The flag is stored as given: true mutes the player and shows the
     * speaker-off icon, false restores full volume. onClick passes the inverse of the stored
     * value, so each tap flips it.
     */
    private void toggleSpeaker(boolean speakerON) {
        if (speakerON) {
            speakerButton.setImageResource(R.drawable.speaker_off_button);
            BCAPreference.setSpeakerStatus(parent.getContext(), speakerON);
            mediaPlayer.setVolume(0f, 0f);
        } else {
            speakerButton.setImageResource(R.drawable.speaker_on_button);
            BCAPreference.setSpeakerStatus(parent.getContext(), speakerON);
            mediaPlayer.setVolume((float) 1, (float) 1);
        }
    }

    public void closeVoicemailPlayerBar() {
        // Stops first so the updater is removed before the player it polls is released. The nulled
        // mediaPlayer also makes a later setDownloadComplete skip loading.
        stopMedia();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (mAud != null)
            mAud.close();

        // voicemailPlayerListener must be non-null here and in onPrepared.
        voicemailPlayerListener.onCloseVoicemailPlayer();
    }

    public void setVoicemailPlayerListener(VoicemailPlayerListener voicemailPlayerListener) {
        this.voicemailPlayerListener = voicemailPlayerListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.voicemail_player_bar_play_button:
                if (playbackStatus == PlaybackStatus.STOPPED)
                    playMedia();
                else if (playbackStatus == PlaybackStatus.PLAYING)
                    pauseMedia();
                else if (playbackStatus == PlaybackStatus.PAUSED)
                    resumeMedia();
                break;
            case R.id.voicemail_player_bar_speaker_button:
                toggleSpeaker(!BCAPreference.getSpeakerStatus(parent.getContext()));
                break;
            case R.id.voicemail_player_bar_close_button:
                closeVoicemailPlayerBar();
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops the updater so it no longer overwrites the reset seek bar. STOPPED makes the next
        // tap go through playMedia, which starts a new one.
        if (playerUpdater != null)

            playerUpdateHandler.removeCallbacks(playerUpdater);
        playerUpdater = null;

        // The animated setProgress overload exists only from API 24 (Nougat); older devices jump
        // to 0 without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            playerSeekBar.setProgress(0, true);
        else
            playerSeekBar.setProgress(0);

        currentTimeLabel.setText(PlayerHelper.getFormattedTime(0));
        playbackStatus = PlaybackStatus.STOPPED;
        updatePlayerButtonIcon();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Setting STOPPED here is what lets the play button reach playMedia in onClick.
        playbackStatus = PlaybackStatus.STOPPED;
        updatePlayerButtonIcon();

        if (progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.dismiss();

        updateSeekbarAndLabels();
        // The duration is in milliseconds and becomes the seek bar maximum, matching the positions
        // that updateSeekbarAndLabels sets.
        int totalPlayerTime = mediaPlayer.getDuration();
        playerSeekBar.setMax(totalPlayerTime);
        totalTimeLabel.setText(PlayerHelper.getFormattedTime(totalPlayerTime));
        // Reapplies the saved speaker preference to the new player's volume and icon.
        toggleSpeaker(BCAPreference.getSpeakerStatus(parent.getContext()));
        voicemailPlayerListener.onVoicemailPlayerCreated();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public void setProgress(int progress) {

    }

    @Override
    public void setDownloadStarted() {
        if (progressDialog != null)
            if (!progressDialog.isShowing())
                progressDialog.show();
    }

    @Override
    public void setDownloadComplete(File media) {

        if (progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.dismiss();

        // A null file or an already released player skips loading, and the player is then never
        // prepared.
        if (media != null && mediaPlayer != null) {
            playerSeekBar.setSecondaryProgress(100);

            try {

                // setDataSource takes the file descriptor, so the stream can be closed once the
                // call returns. prepareAsync then leads to onPrepared.
                FileInputStream fis = new FileInputStream(media);
                mediaPlayer.setDataSource(fis.getFD());
                fis.close();
                mediaPlayer.prepareAsync();

            } catch (Exception e) {
                e.printStackTrace();
                MyLog.e(TAG, e.toString());
            }
        }

        // Runs whether or not a file arrived, restoring the controls if the in-player animation is
        // running.
        stopInsideProgressDialog();
    }

    /**
     * Hides the controls and shows the loading text over an animated background; the background
     * must be an AnimationDrawable or the cast fails. Frames switch with no fade-in and a 1000 ms
     * fade-out.
     */
    public void showInsideProgressDialog() {
        constraintLayoutPlayerElements.setVisibility(View.GONE);
        tvLoading.setVisibility(View.VISIBLE);
        container.setBackgroundResource(R.drawable.animated_primary_bg);
        anim  = (AnimationDrawable) container.getBackground();
        anim.setEnterFadeDuration(0);
        anim.setExitFadeDuration(1000);
        anim.start();
    }

    /**
     * Reports false when the animation was never created, as with STANDART or NONE.
     */
    public boolean isRunningInsideProgressDialog() {
        if (anim != null)
            return anim.isRunning();
        else
            return false;
    }

    public void stopInsideProgressDialog() {
        // Only a running animation is undone, so a repeat call, or a call under the other styles,
        // changes nothing.
        if (anim != null)
            if (anim.isRunning()) {
                anim.stop();
                container.setBackgroundResource(R.color.screenBackgroundColor);
                constraintLayoutPlayerElements.setVisibility(View.VISIBLE);
                tvLoading.setVisibility(View.GONE);
            }
    }
}
