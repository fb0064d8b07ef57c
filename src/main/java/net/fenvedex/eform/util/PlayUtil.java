/*
 * Plays an audio file through one MediaPlayer while tracking its own PLAY, PAUSE or STOP state in
 * mState. The result of every start, resume, pause and stop goes to the caller's listener through
 * executeCompletion, with a success flag and a message. The public start opens a file and prepares
 * it asynchronously, and playback begins from onPrepared. Pause and resume then switch between
 * PLAY and PAUSE, and stop, called directly or when playback reaches the end, resets the player
 * for the next file. The inner player subclass keeps mTimerUtil running only while playback is
 * active.
 */
package net.fenvedex.eform.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;

public class PlayUtil extends BaseMediaUtil
{
	private static final int STATE_PLAY	= 0;
	private static final int STATE_PAUSE = 1;
	private static final int STATE_STOP 	= 2;
	
	private static final String TAG = "PlayUtil";
	
	public interface OnPausePlayCompletionListener 	extends OnCompletionListener {}
	public interface OnResumePlayCompletionListener extends OnCompletionListener {}
	public interface OnStartPlayCompletionListener 	extends OnCompletionListener {}
	public interface OnStopPlayCompletionListener 	extends OnCompletionListener {}

	private CustomMediaPlayer 			mMediaPlayer;
	
	private OnCompletionListener 		mOnStopPlayCompletionListener;
	
	private int							mState;
	private String						mFilePath;
	
	class CustomMediaPlayer extends MediaPlayer
	{
		public CustomMediaPlayer()
		{
			super();
		}
		
		/**
		 * When resuming, the timer starts from the current position; this relies on mState still
		 * being PAUSE, since the private start sets PLAY only after player.start returns.
		 */
		void timerStart() 
		{
			mTimerUtil.start(isPause() ? getCurrentPosition() : 0L, 0L, 250L);
		}
		void timerStop()
		{
			mTimerUtil.cancel();
		}
		
		@Override
		public void start() throws IllegalStateException {
			// If super.start throws, the timer that was already started is cancelled before the
			// exception is rethrown.
			try 
			{
				timerStart();
				super.start();
			} 
			catch (Exception e) 
			{
				timerStop();
				throw e;
			}
		}
		
		@Override
		public void stop() throws IllegalStateException {
			try 
			{
				timerStop();
				super.stop();
			} 
			catch (Exception e) 
			{
				throw e;
			}
		}
		
		@Override
		public void pause() throws IllegalStateException {
			try 
			{
				timerStop();
				super.pause();
			}
			catch (Exception e)
			{
				throw e;
			}
		}
	}
	
	
	
	
	//####################################################################################################
	
	
	public PlayUtil(Context context)
	{
		super(context);
		
		mMediaPlayer 	= new CustomMediaPlayer();
		mState 			= STATE_STOP;
		mFilePath 		= "";
	}
	
	
	public final void setOnStopPlayCompletionListener(OnCompletionListener onStopPlayCompletionListener)
	{
		mOnStopPlayCompletionListener = onStopPlayCompletionListener;
	}
	
	
	
	
	/**
	 * MediaPlayer start
	 * @param filePath
	 * @param onStartPlayCompletionListener
	 */
	public final void start(String filePath, final OnCompletionListener onStartPlayCompletionListener, OnCompletionListener onStopPlayCompletionListener)
	{
		// The path is recorded even when the call is then rejected because playback is already
		// active.
		mFilePath = filePath;
		
		if( mState == STATE_PLAY )
		{
			executeCompletion(onStartPlayCompletionListener, false, "Is already being played. Stop and try after.");
			return;
		}
		
		mOnStopPlayCompletionListener = onStopPlayCompletionListener;
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Reaching the end of the media runs stop with the listener stored at start, which
				// resets the player so it can accept a new data source.
				stop(mOnStopPlayCompletionListener);
			}
		});

		File file = new File(filePath);

		if (file.isFile() == true) {
			MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer player) {
					start(player, onStartPlayCompletionListener);
				}
			};

			try {
				mMediaPlayer.setDataSource(new FileInputStream(file).getFD());
				mMediaPlayer.setOnPreparedListener(preparedListener);
				// prepareAsync returns at once, so the start listener is answered later from
				// onPrepared, or immediately below if opening or preparing throws.
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
				executeCompletion(onStartPlayCompletionListener, false, e.getMessage());
			}
		} else {
			executeCompletion(onStartPlayCompletionListener, false, "No file.");
		}
	}

	private final void start(MediaPlayer player, OnCompletionListener listener)
	{
		
		boolean b 	= true;
		String msg 	= null;
		
		if( mState == STATE_PLAY )
		{
			b = false;
			msg = "Is already being played. Stop and try after.";
		}
		else
		{
			// Audio focus is requested before starting; mState becomes PLAY only when player.start
			// did not throw.
			audioFocusGain();
			
			try 
			{
				player.start();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				b = false;
				msg = e.getMessage();
			}
			
			if (b) {
				mState = STATE_PLAY;
			}
		}
		
		executeCompletion(listener, b, msg);
	}
	
	

	/**
	 * MediaPlayer resume
	 * @param onResumePlayCompletionListener
	 */
	public final void resume(OnCompletionListener onResumePlayCompletionListener)
	{
		// Only the PLAY state is rejected up front; from any other state, success depends on
		// MediaPlayer.start not throwing.
		this.start(mMediaPlayer, onResumePlayCompletionListener);
	}
	

	public final void pause(OnCompletionListener listener)
	{
		boolean b = true;
		String msg = null;
		
		if( mState == STATE_PLAY )
		{
			try 
			{
				mMediaPlayer.pause();
				b = true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				b = false;
				msg = e.getMessage();
			}
			
			if( b )
			{
				audioFocusAbandon();
				mState = STATE_PAUSE;
			}
		}
		else
		{
			b = false;
			msg = "Is already pause or stop state. Start and try after.";
		}
		executeCompletion(listener, b, msg);
	}
	
	
	public final void stop(OnCompletionListener listener)
	{
		boolean b = true;
		String msg = null;
		
		if( mState != STATE_STOP )
		{
			try 
			{
				mMediaPlayer.stop();
				// reset returns the player to its idle state, which start needs before it can set
				// a new data source.
				mMediaPlayer.reset();
				
				b = true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				b = false;
				msg = e.getMessage();
			}
			
			if( b )
			{
				audioFocusAbandon();
				mState = STATE_STOP;
			}
		}
		else
		{
			b = false;
			msg = "Is already stop state. Start and try after.";
		}
		
		executeCompletion(listener, b, msg);
	}
	
	
	public final boolean isPlaying()
	{
		return mState == STATE_PLAY;
	}
	
	
	public final boolean isPause()
	{
		return mState == STATE_PAUSE;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	///// 현재시간
	///////////////////////////////////////////////////////////////////////////
	public final int getCurrentPosition()
	{
		// Returns 0 after release, when the player has been set to null.
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}


	
	///////////////////////////////////////////////////////////////////////////
	///// 전체시간 
	///////////////////////////////////////////////////////////////////////////
	public final int getDuration()
	{
		return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	///// 파일경로
	///////////////////////////////////////////////////////////////////////////
	public final String getFilePath()
	{
		return mFilePath;
	}
	
	
	
	@Override
	public final void release()
	{
		// Stopping first abandons audio focus and resets the player; when the player is already
		// stopped, this call changes nothing.
		stop(null);
		
		if( mMediaPlayer != null )
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		super.release();
	}
}
