/*
 * Base for media helpers that owns a TimerUtil and an optional audio-focus handler. Subclasses
 * call audioFocusGain and audioFocusAbandon, which forward only when a handler is set, and report
 * results through executeCompletion. release must come last: it nulls the timer that
 * setOnTimeChangeListener and getMilliSecondsOfTimer dereference.
 */
package net.fenvedex.eform.util;

import android.content.Context;
import android.util.Log;

public class BaseMediaUtil {
	protected Context mContext;
	protected TimerUtil mTimerUtil;
	private AudioFocusHandler mAudioFocusHandler;

	public static interface AudioFocusHandler {
		void audioFocusGain();
		void audioFocusAbandon();
	}

	public static interface OnCompletionListener {
		void onCompletion(boolean isSuccess, String errorMessage);
	}

	public BaseMediaUtil(Context context){
		mContext = context;
		mTimerUtil = new TimerUtil();
	}

	protected final void audioFocusGain(){
		if(mAudioFocusHandler != null)
			mAudioFocusHandler.audioFocusGain();
	}

	protected final void audioFocusAbandon(){
		if(mAudioFocusHandler != null)
			mAudioFocusHandler.audioFocusAbandon();
	}

	public final void setAudioFocusHandler(AudioFocusHandler handler){
		mAudioFocusHandler = handler;
	}

	/**
	 * With a null listener nothing is reported or logged; otherwise a warning is logged only for a
	 * failure with a non-empty message, after the listener runs.
	 */
	protected static final void executeCompletion(OnCompletionListener listener, boolean isSuccess, String errorMessage){
		if(listener != null){
			listener.onCompletion(isSuccess, errorMessage);
			if(!isSuccess && errorMessage!=null && !errorMessage.isEmpty())
				Log.w(TAG, errorMessage);
		}
	}

	public final void setOnTimeChangeListener(TimerUtil.OnTimeChangeListener listener){
		mTimerUtil.setOnTimeChangeListener(listener);
	}

	public final long getMilliSecondsOfTimer(){
		return mTimerUtil.getMilliSeconds();
	}

	public void release(){
		// The null check makes a second release call do nothing.
		if(mTimerUtil != null){
			mTimerUtil.release();
			mTimerUtil = null;
		}
	}

	private static final String TAG = "BaseMediaUtil";
}
