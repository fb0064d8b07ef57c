/*
 * Acts as the single shared entry point for voice recording and playback: it hands the work to a
 * RecordUtil and a PlayUtil and manages audio focus for them. init must run before anything else,
 * because it creates the record data list, both utils and the AudioManager, once each.
 * setOnStopCompletionListeners then registers this object as the focus handler for both utils.
 * When focus is lost, playback stops, recording stops unless whole-session recording is enabled,
 * and focus is given up. Most public calls catch NullPointerException, so calls made before init
 * or after release only print a trace, and getters return default values.
 */
package net.fenvedex.eform.util;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;

import net.fenvedex.eform.PublicDataContainer;

/**
 * 음성 녹음하는 Util 클래스
 */

public class VoiceRecordUtil implements AudioManager.OnAudioFocusChangeListener, BaseMediaUtil.AudioFocusHandler {
    private static final String TAG = "VoiceRecordUtil";

    /**
     * Returned by getCurrentRecordingTime and getCurrentPlayingTime when they cannot read a time;
     * it matches what TimerUtil.getTime gives for zero.
     */
    public final static String ZERO_TIME = "00:00:00";
    /**
     * Created eagerly at class load; the utils inside it are only built by init.
     */
    private static final VoiceRecordUtil ourInstance = new VoiceRecordUtil();

    private RecordUtil mRecordUtil;
    private PlayUtil mPlayUtil;
    /**
     * Kept so that a focus loss can stop recording and playback with the same listeners the caller
     * registered.
     */
    private BaseMediaUtil.OnCompletionListener mOnStopRecordCompletionListener;
    private BaseMediaUtil.OnCompletionListener mOnStopPlayCompletionListener;
    private AudioManager mAudioManager;
    /**
     * When true, a focus loss leaves recording running; release resets it to false.
     */
    private boolean mIsFullRecording = false;

    public static final VoiceRecordUtil getInstance() {
        return ourInstance;
    }

    /**
     * Each part is created only if it is missing, so calling init again keeps the existing utils
     * and the Context they were built with.
     */
    public final void init(Context context) {
        if( PublicDataContainer.recordDataList == null ) {
            PublicDataContainer.recordDataList = new ArrayList<>();
        }

        if( mRecordUtil == null ) {
            mRecordUtil = new RecordUtil(context);
        }

        if( mPlayUtil == null ) {
            mPlayUtil = new PlayUtil(context);
        }

        if( mAudioManager == null ) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Must follow init, since it calls both utils without a null check; the record stop listener
     * is only stored here for focus loss, while the play one also goes to PlayUtil.
     */
    public void setOnStopCompletionListeners(BaseMediaUtil.OnCompletionListener onStopRecordCompletionListener, BaseMediaUtil.OnCompletionListener onStopPlayCompletionListener) {
        mOnStopRecordCompletionListener = onStopRecordCompletionListener;
        mOnStopPlayCompletionListener = onStopPlayCompletionListener;

        mRecordUtil.setAudioFocusHandler(this);
        mPlayUtil.setAudioFocusHandler(this);

        mPlayUtil.setOnStopPlayCompletionListener(onStopPlayCompletionListener);
    }

    public final void setOnRecordTimeChangeListener(TimerUtil.OnTimeChangeListener onTimeChangeListener) {
        if( mRecordUtil != null ) {
            mRecordUtil.setOnTimeChangeListener(onTimeChangeListener);
        }
    }

    public final void setOnPlayTimeChangeListener(TimerUtil.OnTimeChangeListener onTimeChangeListener) {
        if( mPlayUtil != null ) {
            mPlayUtil.setOnTimeChangeListener(onTimeChangeListener);
        }
    }

    public final void setOverallRecordingEnable(boolean enable) {
        mIsFullRecording = enable;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Regaining focus resumes nothing, so anything stopped on a loss stays stopped.
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Transient and duck losses are treated the same as a full loss.
                if (mRecordUtil.isRecording() && !mIsFullRecording) {
                    stopRecord(mOnStopRecordCompletionListener);
                }

                if (mPlayUtil.isPlaying()) {
                    stopPlay(mOnStopPlayCompletionListener);
                }

                // Focus is given up even when nothing was active, so it is held again only after
                // audioFocusGain is next called.
                audioFocusAbandon();
                break;
        }
    }

    @Override
    public void audioFocusGain() {
        if( mAudioManager != null ) {
            // Registers this object as the listener, so later focus changes for the music stream
            // arrive at onAudioFocusChange.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @Override
    public void audioFocusAbandon() {
        if( mAudioManager != null ) {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    // record
    public final void startRecord(BaseMediaUtil.OnCompletionListener onStartRecordCompletionListener) {
        // The catch also swallows a NullPointerException raised inside RecordUtil.start, not only
        // one caused by a missing util.
        try {
            mRecordUtil.start(onStartRecordCompletionListener);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public final void stopRecord(BaseMediaUtil.OnCompletionListener onStopRecordCompletionListener) {
        try {
            mRecordUtil.stop(onStopRecordCompletionListener);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // play
    public final void startPlay(String filePath, BaseMediaUtil.OnCompletionListener onCompletionListener, BaseMediaUtil.OnCompletionListener onStopPlayCompletionListener) {
        try {
            mPlayUtil.start(filePath, onCompletionListener, onStopPlayCompletionListener);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public final void resumePlay(BaseMediaUtil.OnCompletionListener onResumePlayCompletionListener) {
        try {
            mPlayUtil.resume(onResumePlayCompletionListener);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public final void pausePlay(BaseMediaUtil.OnCompletionListener onPausePlayCompletionListener) {
        try {
            mPlayUtil.pause(onPausePlayCompletionListener);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public final void stopPlay(BaseMediaUtil.OnCompletionListener onStopPlayCompletionListener) {
        try {
            mPlayUtil.stop(onStopPlayCompletionListener);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public final boolean isRecording() {
        boolean result = false;
        try {
            result = mRecordUtil.isRecording();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    public final boolean isPlaying() {
        boolean result = false;
        try {
            result = mPlayUtil.isPlaying();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    public final boolean isPause() {
        boolean result = false;
        try {
            result = mPlayUtil.isPause();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    public final String getCurrentRecordingTime() {
        // Stays at ZERO_TIME when the record util is missing.
        String result = ZERO_TIME;
        try {
            result = TimerUtil.getTime(mRecordUtil.getMilliSecondsOfTimer());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    public final String getCurrentPlayingTime() {
        String result = ZERO_TIME;

        try {
            // TimerUtil.getTime formats the position as milliseconds.
            result = TimerUtil.getTime(mPlayUtil.getCurrentPosition());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    public final int getPlayFileDuration() {
        int result = 0;

        try {
            result = mPlayUtil.getDuration();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    public final String getPlayFilePath() {
        // An empty path is returned when the play util is missing.
        String result = "";
        try {
            result = mPlayUtil.getFilePath();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Static, so it can run without init; it delegates straight to RecordUtil.
     */
    public final static void deleteRecordFiles(Context context, Boolean isForeground) {
        RecordUtil.deleteRecordFiles(context, isForeground);
    }

    /**
     * Drops both utils so init builds new ones and gives up audio focus; the listeners stay set,
     * and the record data list is left as it is.
     */
    public final void release() {
        audioFocusAbandon();

        if( mRecordUtil != null ) {
            mRecordUtil.release();
            mRecordUtil = null;
        }

        if( mPlayUtil != null ) {
            mPlayUtil.release();
            mPlayUtil = null;
        }

        mIsFullRecording = false;
    }

    public final static void clearData(Context context) {
        // The in-memory list is cleared before the files are deleted, and false is passed as
        // isForeground.
        PublicDataContainer.clearRecordDataList();
        deleteRecordFiles(context, false);
    }
}
