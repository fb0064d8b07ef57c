/*
 * Single shared entry point for voice recording and playback, owning one recorder and one player
 * that are created on first use. Callers get it through getInstance, which must run before any
 * other call because the recorder, player and audio manager are only made there. The recorder and
 * player send their own broadcasts, and they ask for audio focus back through this class as their
 * Delegate. Focus changes from the system are turned into this class's own local broadcasts.
 */
package net.fenvedex.eform.re.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

import net.fenvedex.eform.PublicDataContainer;

public class ReVoiceController implements AudioManager.OnAudioFocusChangeListener, ReVoiceBase.Delegate {
    /**
     * Created eagerly with no context; its fields stay null until getInstance runs.
     */
    private static final ReVoiceController instance = new ReVoiceController();

    public static final String ACTION_ = ReVoiceController.class.getSimpleName() + ".action.";
    public static final String ACTION_AUDIO_FOCUS_GAIN = ACTION_ + "AUDIO_FOCUS_GAIN";
    public static final String ACTION_AUDIO_FOCUS_LOSS = ACTION_ + "AUDIO_FOCUS_LOSS";

    private Context ctx;
    private AudioManager audioManager;
    private ReVoiceRecorder recorder;
    private ReVoicePlayer player;

    /**
     * Every call replaces the stored context. The audio manager, recorder and player keep the
     * context from the first call.
     */
    public static ReVoiceController getInstance(Context ctx) {
        instance.internalInitialize(ctx);
        return instance;
    }

    /**
     * Each member is created only when null, so repeated calls are cheap and keep the current
     * recorder and player state.
     */
    private void internalInitialize(Context ctx) {
        this.ctx = ctx;
        if(PublicDataContainer.recordDataList == null) {
            PublicDataContainer.recordDataList = new ArrayList<>();
        }
        if(audioManager == null) {
            audioManager = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
        }
        if(recorder == null) {
            recorder = new ReVoiceRecorder(this.ctx, this);
        }
        if(player == null) {
            player = new ReVoicePlayer(this.ctx, this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Three loss codes map to ACTION_AUDIO_FOCUS_LOSS and four gain codes map to
        // ACTION_AUDIO_FOCUS_GAIN. Any other value sends nothing. No extras are attached, so
        // receivers cannot tell a brief loss from a permanent one.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS: {
                Intent intent = new Intent(ACTION_AUDIO_FOCUS_LOSS);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                break;
            }
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE: {
                Intent intent = new Intent(ACTION_AUDIO_FOCUS_GAIN);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                break;
            }
        }
    }

    @Override
    public void requestAudioFocusGain() {
        if(audioManager != null) {
            // Asks for lasting focus on the music stream, with this object as the listener; the
            // returned result is not checked.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @Override
    public void requestAudioFocusAbandon() {
        if(audioManager != null) {
            // Abandons focus for this same listener object, pairing it with the request above.
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Returns false before initialization instead of failing; the getters below fall back to "" or
     * 0 in the same way.
     */
    public boolean isRecorderRunning() {
        if(recorder == null) {
            return false;
        }
        return recorder.isRecording();
    }

    public boolean isPlayerRunning() {
        if(player == null) {
            return false;
        }
        return player.isPlaying();
    }

    public boolean isPlayerPausing() {
        if(player == null) {
            return false;
        }
        return player.isPausing();
    }
    public String getRecorderFilepath() {
        if(recorder == null) {
            return "";
        }
        return recorder.getRecordingFilepath();
    }

    public String getPlayingFilepath() {
        if(player == null) {
            return "";
        }
        return player.getPlayingFilepath();
    }

    public long getPlayingDuration() {
        if(player == null) {
            return 0;
        }
        return player.getPlayingDuration();
    }

    public long getPlayingCurrent() {
        if(player == null) {
            return 0;
        }
        return player.getPlayingCurrent();
    }

    /**
     * Unlike the getters, the control methods do not check for null, so getInstance must have run
     * first.
     */
    public void recordStart() {
        recorder.start();
    }

    public void recordStop() {
        recorder.stop();
    }

    /**
     * With forceStart false, a file that is already playing is left as it is and reported as
     * already playing.
     */
    public void playStart(File audioFile, boolean forceStart) {
        player.start(audioFile, forceStart);
    }

    public void playStop() {
        player.stop();
    }

    public void playResume() {
        player.resume();
    }

    public void playPause() {
        player.pause();
    }

    /**
     * The recorder and player are released but kept, so a later getInstance does not create new
     * ones.
     */
    public void destroy() {
        if(recorder != null) {
            recorder.destroy();
        }
        if(player != null) {
            player.destroy();
        }
    }
}
