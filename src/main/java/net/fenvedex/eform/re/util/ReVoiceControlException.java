/*
 * Defines the integer error codes carried in ARG_ERROR_TYPE of the voice broadcasts, and an
 * exception that holds one such code with an optional message. Code 100 means no error, codes in
 * the 100s are for recording and codes in the 200s are for playback.
 */
package net.fenvedex.eform.re.util;

import android.util.Log;

public class ReVoiceControlException extends Exception {
    private static final long serialVersionUID = 5787972275958642581L;
    public static final int TYPE_NONE = 100;
    public static final int TYPE_RECORD_ALREADY_RECORDING = 101;
    public static final int TYPE_RECORD_PREPARE_FAIL = 102;
    public static final int TYPE_RECORD_NOT_RECORDING = 111;
    public static final int TYPE_RECORD_START_FAIL = 109;
    public static final int TYPE_RECORD_STOP_FAIL = 119;
    public static final int TYPE_RECORD_UNKNOWN = 199;
    public static final int TYPE_PLAY_ALREADY_PLAYING = 201;
    public static final int TYPE_PLAY_PREPARE_FAIL = 202;
    public static final int TYPE_PLAY_NOT_PLAYING = 211;
    public static final int TYPE_PLAY_START_FAIL = 209;
    public static final int TYPE_PLAY_PAUSE_FAIL = 231;
    public static final int TYPE_PLAY_RESUME_FAIL = 221;
    public static final int TYPE_PLAY_STOP_FAIL = 219;
    public static final int TYPE_PLAY_NO_FILE = 298;
    public static final int TYPE_PLAY_UNKNOWN = 299;

    /**
     * Stays TYPE_NONE only if no code is passed in; the only constructor always sets it.
     */
    private int myType = TYPE_NONE;
    private String myMessage = "";

    /**
     * The type is not passed to Exception, so getMessage() stays null unless a subclass overrides
     * it.
     */
    public ReVoiceControlException(int type) {
        this.myType = type;
    }

    /**
     * Returns this so that a message can be attached while the exception is being thrown.
     */
    public ReVoiceControlException setMyMessage(String message) {
        this.myMessage = message;
        return this;
    }

    public int getMyType() {
        return myType;
    }

    public String getMyMessage() {
        return myMessage;
    }

    public void showLog() {
        // Logs at error level under the class name; a null getMessage() is printed as "null" by
        // String.format.
        Log.e(getClass().getSimpleName(), String.format("{type : %d, message : %s, original message : %s}", getMyType(), getMyMessage(), getMessage()));
    }
}
