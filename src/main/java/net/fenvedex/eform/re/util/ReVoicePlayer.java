/*
 * Plays one audio file at a time through a MediaPlayer subclass and reports every step as a
 * broadcast. start builds a fresh player, sets its file, prepares it, asks for audio focus and
 * starts it. Each failure point sends a started broadcast with its own error code. While playing,
 * a CountDownTimer inside the player calls onTimeChanged every 250 ms, and that call becomes a
 * progress broadcast. Stop, completion and destroy release the player and clear the field, so
 * every getter and isPlaying then report nothing.
 */
package net.fenvedex.eform.re.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ReVoicePlayer extends ReVoiceBase<ReVoicePlayer> {
    /**
     * Null when idle; otherwise the player holding the file that is playing or paused.
     */
    private MyMediaPlayer mediaPlayer;

    public ReVoicePlayer(@NonNull Context ctx, Delegate delegate) {
        super(ctx, delegate);
    }

    public boolean isPlaying() {
        if(mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    /**
     * Treats the player as paused when it exists, is not playing and has moved past 1 ms. A failed
     * position read returns -1 and so counts as not paused.
     */
    public boolean isPausing() {
        if(mediaPlayer == null) {
            return false;
        }
        return !mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() > 1;
    }

    public String getPlayingFilepath() {
        if(mediaPlayer == null) {
            return "";
        }

        return mediaPlayer.getInputFilepath();
    }

    /**
     * Returns 0 when no file is loaded. Otherwise it returns the player's duration, which is -1 if
     * the read fails.
     */
    public long getPlayingDuration() {
        if(getPlayingFilepath() == null || getPlayingFilepath().isEmpty()) {
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    public long getPlayingCurrent() {
        if(getPlayingFilepath() == null || getPlayingFilepath().isEmpty()) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Steps run in a fixed order: set the file, prepare, request focus, set the completion
     * listener, start. Each step's failure returns early with its own error code.
     */
    public void start(File audioFile, boolean forceStart) {
        if(isPlaying()) {
            if(forceStart == false) {
                broadcastPlayingStarted(ReVoiceControlException.TYPE_PLAY_ALREADY_PLAYING, getPlayingFilepath());
                return;
            }
            // With forceStart, the current playback is stopped first; if stopping throws, the
            // player is released at once.
            try {
                mediaPlayer.stop();
            } catch(Exception e) {
                mediaPlayer.myRelease();
                mediaPlayer = null;
            }
        }
        // Releases any player that is left over, including a paused one, so only one MediaPlayer
        // is alive.
        if(mediaPlayer != null) {
            mediaPlayer.myRelease();
            mediaPlayer = null;
        }
        try {
            // The override sends each timer tick as a playing progress broadcast for this file.
            mediaPlayer = new MyMediaPlayer() {
                @Override
                public void onTimeChanged(long currentTimeInMilli, long totalTimeInMilli) {
                    broadcastPlayingProgress(ReVoiceControlException.TYPE_NONE, getPlayingFilepath(), currentTimeInMilli, totalTimeInMilli);
                }
            };

            // On a missing or null file, inputFile stays unset, so the failure broadcast carries
            // "" as its path rather than the file's path.
            mediaPlayer.setDataSource(audioFile);
        } catch(NullPointerException e) {
            e.printStackTrace();
            broadcastPlayingStarted(ReVoiceControlException.TYPE_PLAY_NO_FILE, getPlayingFilepath());
            return;
        } catch(FileNotFoundException e) {
            e.printStackTrace();
            broadcastPlayingStarted(ReVoiceControlException.TYPE_PLAY_NO_FILE, getPlayingFilepath());
            return;
        }catch(Exception e) {
            e.printStackTrace();
            broadcastPlayingStarted(ReVoiceControlException.TYPE_PLAY_UNKNOWN, getPlayingFilepath());
            return;
        }
        // After a failed prepare the player stays in the field with its file set, so the broadcast
        // path is the file's path.
        try {
            mediaPlayer.prepare();
        }catch(Exception e) {
            e.printStackTrace();
            broadcastPlayingStarted(ReVoiceControlException.TYPE_PLAY_PREPARE_FAIL, getPlayingFilepath());
            return;
        }
        try {
            requestAudioGain();
            // The listener is set before start, so completion releases the player, clears the
            // field and gives focus back.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    broadcastPlayingStopped(ReVoiceControlException.TYPE_NONE, getPlayingFilepath());
                    ReVoicePlayer.this.mediaPlayer.myRelease();
                    ReVoicePlayer.this.mediaPlayer = null;
                    requestAudioAbandon();
                }
            });
            mediaPlayer.start();
        } catch(Exception e) {
            e.printStackTrace();
            broadcastPlayingStarted(ReVoiceControlException.TYPE_PLAY_START_FAIL, getPlayingFilepath());
            requestAudioAbandon();
            return;
        }
        // Success is sent only after start returns without throwing.
        broadcastPlayingStarted(ReVoiceControlException.TYPE_NONE, getPlayingFilepath());
    }

    public void stop() {
        // A paused player is not playing, so stop reports TYPE_PLAY_NOT_PLAYING and keeps the
        // paused player.
        if(isPlaying() == false) {
            broadcastPlayingStopped(ReVoiceControlException.TYPE_PLAY_NOT_PLAYING, getPlayingFilepath());
            return;
        }
        try {
            mediaPlayer.stop();
        } catch(Exception e) {
            e.printStackTrace();
            broadcastPlayingStopped(ReVoiceControlException.TYPE_PLAY_STOP_FAIL, getPlayingFilepath());
        }
        broadcastPlayingStopped(ReVoiceControlException.TYPE_NONE, getPlayingFilepath());
        mediaPlayer.myRelease();
        mediaPlayer = null;
        requestAudioAbandon();
    }

    /**
     * If no player exists, the start call throws inside the try and the resume is reported as
     * TYPE_PLAY_RESUME_FAIL.
     */
    public void resume() {
        if(isPlaying() == true) {
            broadcastPlayingResumed(ReVoiceControlException.TYPE_PLAY_ALREADY_PLAYING, getPlayingFilepath());
            return;
        }
        try {
            requestAudioGain();
            mediaPlayer.start();
        } catch(Exception e) {
            e.printStackTrace();
            broadcastPlayingResumed(ReVoiceControlException.TYPE_PLAY_RESUME_FAIL, getPlayingFilepath());
            requestAudioAbandon();
            return;
        }
        broadcastPlayingResumed(ReVoiceControlException.TYPE_NONE, getPlayingFilepath());
    }

    public void pause() {
        if(isPlaying() == false) {
            broadcastPlayingPaused(ReVoiceControlException.TYPE_PLAY_NOT_PLAYING, getPlayingFilepath());
            return;
        }
        try {
            mediaPlayer.pause();
        } catch(Exception e) {
            e.printStackTrace();
            broadcastPlayingPaused(ReVoiceControlException.TYPE_PLAY_PAUSE_FAIL, getPlayingFilepath());
        }
        broadcastPlayingPaused(ReVoiceControlException.TYPE_NONE, getPlayingFilepath());
        // Focus is given up while paused; resume asks for it again.
        requestAudioAbandon();
    }

    /**
     * Stop errors are only printed. The finally block still releases the player, whatever state it
     * is in.
     */
    public void destroy() {
        if(mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                mediaPlayer.myRelease();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Adds to MediaPlayer a remembered source file and a progress timer that starts and stops with
     * playback.
     */
    class MyMediaPlayer extends MediaPlayer {
        /**
         * Tick interval in milliseconds, so a 10000 ms file sends about 40 progress updates.
         */
        final static long TIMER_PERIOD = 250;
        private File inputFile;
        private CountDownTimer timer = null;

        public MyMediaPlayer() {
        }

        /**
         * Clears the file after release, so getInputFilepath returns "" from then on.
         */
        public void myRelease() {
            reset();
            release();
            inputFile = null;
        }

        /**
         * Checks run in this order: a null file gives NullPointerException, and a missing path or
         * one that is not a regular file gives FileNotFoundException. start maps each of these to
         * its own error code.
         */
        public void setDataSource(File file) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, NullPointerException {
            if(file == null) {
                throw new NullPointerException("data source file is null.");
            }
            if(file.exists() == false) {
                throw new FileNotFoundException("data source file not found.");
            }
            if(file.isFile() == false) {
                throw new FileNotFoundException("data source file not file.");
            }
            try {
                // The file is stored before the real call and cleared if that call throws, so a
                // failed source never shows as loaded.
                inputFile = file;
                super.setDataSource(file.getAbsolutePath());
            } catch(Exception e) {
                inputFile = null;
                throw e;
            }
        }

        public File getInputFile() {
            return inputFile;
        }

        public String getInputFilepath() {
            if(getInputFile() == null) {
                return "";
            }
            return getInputFile().getAbsolutePath();
        }

        @Override
        public boolean isPlaying() {
            return super.isPlaying();
        }

        /**
         * The timer starts before playback begins and is stopped again if start throws, so no
         * ticks come from a player that did not start.
         */
        @Override
        public void start() throws IllegalStateException {
            try {
                timerStart();
                super.start();
            } catch(Exception e) {
                timerStop();
                throw e;
            }
        }

        @Override
        public void stop() throws IllegalStateException {
            try {
                timerStop();
                super.stop();
            } catch(Exception e) {
                throw e;
            }
        }

        @Override
        public void pause() throws IllegalStateException {
            try {
                timerStop();
                super.pause();
            } catch(Exception e) {
                throw e;
            }
        }

        /**
         * Returns -1 instead of throwing when the player's state does not allow the call;
         * getDuration below does the same.
         */
        @Override
        public int getCurrentPosition() {
            try {
                return super.getCurrentPosition();
            } catch(Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        public int getDuration() {
            try {
                return super.getDuration();
            } catch(Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        public void onTimeChanged(long currentTimeInMilli, long totalTimeInMilli) {
        }

        void timerStart() {
            timerStop();
            // The countdown lasts only for the time left. For a 10000 ms duration at 4000 ms, it
            // runs 6000 ms, or about 24 ticks.
            timer = new CountDownTimer(getDuration() - getCurrentPosition(), TIMER_PERIOD) {
                @Override
                public void onTick(long millisUntilFinished) {
                    onTimeChanged(getCurrentPosition(), getDuration());
                }

                @Override
                public void onFinish() {
                    onTimeChanged(getDuration(), getDuration());
                }
            };
            // Reports the starting position at once, before the first tick comes 250 ms later.
            onTimeChanged(getCurrentPosition(), getDuration());
            timer.start();
        }

        void timerStop() {
            if(timer != null) {
                timer.cancel();
                timer = null;
            }
            // Always sends (-1, -1), even when no timer ran. Because timerStart calls this first,
            // every start, pause and stop produces a -1 progress broadcast.
            onTimeChanged(-1, -1);
        }
    }
}
