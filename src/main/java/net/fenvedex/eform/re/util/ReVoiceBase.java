/*
 * Gives the voice recorder and player one way to report state changes, as in-process broadcasts,
 * and to ask for audio focus. Subclasses call the protected broadcast helpers after each start,
 * stop, pause, resume or progress step. Receivers match on the ACTION_ strings and read the ARG_
 * extras. Every broadcast carries an error type from ReVoiceControlException, where TYPE_NONE
 * means success, together with the file path. Audio focus requests go through the optional
 * Delegate, which ReVoiceController implements.
 */
package net.fenvedex.eform.re.util;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

public abstract class ReVoiceBase<T extends ReVoiceBase> {
    /**
     * Action names are built from the simple class name, so ACTION_RECORDING_STARTED is
     * "ReVoiceBase.action.RECORDING_STARTED"; receivers must register for these exact strings.
     */
    public static final String ACTION_ = ReVoiceBase.class.getSimpleName() + ".action.";
    public static final String ACTION_RECORDING_STARTED = ACTION_ + "RECORDING_STARTED";
    public static final String ACTION_RECORDING_STOPPED = ACTION_ + "RECORDING_STOPPED";
    public static final String ACTION_RECORDING_PROGRESSING = ACTION_ + "RECORDING_PROGRESSING";
    public static final String ACTION_PLAYING_STARTED = ACTION_ + "PLAYING_STARTED";
    public static final String ACTION_PLAYING_STOPPED = ACTION_ + "PLAYING_STOPPED";
    public static final String ACTION_PLAYING_RESUMED = ACTION_ + "PLAYING_RESUMED";
    public static final String ACTION_PLAYING_PAUSED = ACTION_ + "PLAYING_PAUSED";
    public static final String ACTION_PLAYING_PROGRESSING = ACTION_ + "PLAYING_PROGRESSING";


    /**
     * The prefix is private, but each full ARG_ key is public so that receivers can read the
     * extras.
     */
    private static final String ARG_ = ReVoiceBase.class.getSimpleName() + ".arg.";
    public static final String ARG_ERROR_TYPE = ARG_ + "ERROR_TYPE";
    public static final String ARG_FILEPATH = ARG_ + "FILEPATH";
    public static final String ARG_ELLAPSED_TIME_IN_MILLI = ARG_ + "ELLAPSED_TIME_IN_MILLI";
    public static final String ARG_CURRENT_TIME_IN_MILLI = ARG_ + "CURRENT_TIME_IN_MILLI";
    public static final String ARG_TOTAL_TIME_IN_MILLI = ARG_ + "TOTAL_TIME_IN_MILLI";
    public static final String ARG_AMPLITUDE = ARG_ + "AMPLITUDE";

    /**
     * The context is used only to get the LocalBroadcastManager; broadcasts go only to receivers
     * in the same process.
     */
    protected Context ctx;
    /**
     * May be null; the focus helpers below then do nothing.
     */
    protected Delegate delegate;

    public ReVoiceBase(@NonNull Context ctx, Delegate delegate) {
        this.ctx = ctx;
        this.delegate = delegate;
    }

    /**
     * Asks the delegate for focus and ignores the outcome, so playback goes ahead even when focus
     * is refused.
     */
    protected void requestAudioGain() {
        if(delegate != null) {
            delegate.requestAudioFocusGain();
        }
    }

    protected void requestAudioAbandon() {
        if(delegate != null) {
            delegate.requestAudioFocusAbandon();
        }
    }

    /**
     * Every broadcast helper puts ARG_ERROR_TYPE and ARG_FILEPATH, so a receiver can read both
     * from any of these actions.
     */
    protected void broadcastRecordingStarted(int errorType, String filepath) {
        Intent intent = new Intent(ACTION_RECORDING_STARTED);
        intent.putExtra(ARG_ERROR_TYPE, errorType);
        // A null path is sent as "", so receivers always get a non-null string.
        intent.putExtra(ARG_FILEPATH, filepath == null ? "" : filepath);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    protected void broadcastRecordingStopped(int errorType, String filepath) {
        Intent intent = new Intent(ACTION_RECORDING_STOPPED);
        intent.putExtra(ARG_ERROR_TYPE, errorType);
        intent.putExtra(ARG_FILEPATH, filepath == null ? "" : filepath);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * The recording progress action adds the elapsed milliseconds as a long and the amplitude as
     * an int.
     */
    protected void broadcastRecordingProgress(int errorType, String filepath, long elapsedTimeInMilli, int amplitude) {
        Intent intent = new Intent(ACTION_RECORDING_PROGRESSING);
        intent.putExtra(ARG_ERROR_TYPE, errorType);
        intent.putExtra(ARG_FILEPATH, filepath == null ? "" : filepath);
        intent.putExtra(ARG_ELLAPSED_TIME_IN_MILLI, elapsedTimeInMilli);
        intent.putExtra(ARG_AMPLITUDE, amplitude);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    protected void broadcastPlayingStarted(int errorType, String filepath) {
        Intent intent = new Intent(ACTION_PLAYING_STARTED);
        intent.putExtra(ARG_ERROR_TYPE, errorType);
        intent.putExtra(ARG_FILEPATH, filepath == null ? "" : filepath);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    protected void broadcastPlayingStopped(int errorType, String filepath) {
        Intent intent = new Intent(ACTION_PLAYING_STOPPED);
        intent.putExtra(ARG_ERROR_TYPE, errorType);
        intent.putExtra(ARG_FILEPATH, filepath == null ? "" : filepath);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    protected void broadcastPlayingResumed(int errorType, String filepath) {
        Intent intent = new Intent(ACTION_PLAYING_RESUMED);
        intent.putExtra(ARG_ERROR_TYPE, errorType);
        intent.putExtra(ARG_FILEPATH, filepath == null ? "" : filepath);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    protected void broadcastPlayingPaused(int errorType, String filepath) {
        Intent intent = new Intent(ACTION_PLAYING_PAUSED);
        intent.putExtra(ARG_ERROR_TYPE, errorType);
        intent.putExtra(ARG_FILEPATH, filepath == null ? "" : filepath);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * The playing progress action adds the current position and total length in milliseconds, both
     * as longs; the player sends -1 for both when its timer stops.
     */
    protected void broadcastPlayingProgress(int errorType, String filepath, long currentTimeInMilli, long totalTimeInMilli) {
        Intent intent = new Intent(ACTION_PLAYING_PROGRESSING);
        intent.putExtra(ARG_ERROR_TYPE, errorType);
        intent.putExtra(ARG_FILEPATH, filepath == null ? "" : filepath);
        intent.putExtra(ARG_CURRENT_TIME_IN_MILLI, currentTimeInMilli);
        intent.putExtra(ARG_TOTAL_TIME_IN_MILLI, totalTimeInMilli);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Unchecked cast that lets methods in this class return the concrete subclass type, for
     * example ReVoicePlayer for ReVoicePlayer.
     */
    protected T self() {
        return (T) this;
    }

    /**
     * Implemented by ReVoiceController, which maps these calls onto the AudioManager focus request
     * and abandon calls.
     */
    public interface Delegate {
        void requestAudioFocusGain();
        void requestAudioFocusAbandon();
    }
}
