/*
 * Drives a voice-attachment panel. It inflates the panel into a host view group, wires the record
 * and close buttons and a list of recordings, and turns local broadcasts from the voice controller
 * and recorder/player into button states, a time label, a level light and list refreshes. The host
 * supplies the items and receives events through ActionDelegate, while the list adapter reads
 * status and reports row clicks back through the Delegate methods here. The broadcast receiver and
 * the row handlers share the playing position, the playing times and the last time text.
 * initialize must run before any other method, because it sets the activity, the controller, the
 * views and, through setClickListeners, the adapter.
 */
package net.fenvedex.eform.re.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.re.var.FormFillMode;
import net.fenvedex.eform.util.EFormApplicationCaster;

/**
 * Implements the list adapter's Delegate, so the adapter reads its rows from the host and its
 * recording and playback status live from the voice controller.
 */
public class AttachLayoutControllerVoice implements AttachVoiceListAdapter.Delegate {

    /**
     * Callbacks the host implements: it supplies the recordings and the fill mode, and it is told
     * about recording progress, start, stop, confirmed deletions, list refreshes and closing.
     */
    public interface ActionDelegate {
        int itemsCount();

        RecordDataBean itemAt(int position);

        @NonNull
        FormFillMode giveMeFillMode();

        /**
         * Called on the UI thread from setRecordingTime, and only once at least one whole second
         * has elapsed.
         */
        void onRecordingTimeChanged(long ellapsedTimeInSeconds, String ellapsedTimeTextHHmmss);

        /**
         * Called only for a start broadcast that carries no error, with the zero time text and a
         * new bean holding the file's absolute path and name.
         */
        void onRecordingStarted(String timeText, @NonNull RecordDataBean item);

        /**
         * The third argument receives the file path from the stop broadcast. validForSave is false
         * when that broadcast carried any error type.
         */
        void onRecordingStopped(String timeText, boolean validForSave, String failedReason);

        /**
         * Called only after the user confirms the delete dialog, and after any running playback
         * has been stopped.
         */
        void deleteAt(int position, @NonNull RecordDataBean item);

        void onRefreshed();
        void onClose();
    }

    /**
     * Amplitude at or above this value shows the record light fully opaque. Lower values scale the
     * opacity linearly.
     */
    private static final int MAX_AMPLITUDE = 44100;
    /**
     * Bundle keys written by saveInitialSetting and read back by setInitialSetting.
     */
    public static final String SAVED_INSTANCE_VOICE_PLAYING = "SAVED_INSTANCE_VOICE_PLAYING";
    public static final String SAVED_INSTANCE_VOICE_PLAYING_POSITION = "SAVED_INSTANCE_VOICE_PLAYING_POSITION";
    public static final String SAVED_INSTANCE_VOICE_PUSINGING_TIME_MILLI = "SAVED_INSTANCE_VOICE_PUSINGING_TIME_MILLI";
    private static final String RECORDING_TIME_FORMAT = "%02d:%02d:%02d";
    /**
     * Formats to "00:00:00". It is shown whenever less than one second has elapsed.
     */
    private static final String RECORDING_TIME_ZERO = String.format(RECORDING_TIME_FORMAT, 0, 0, 0);
    private static final String PLAYING_TIME_FORMAT = "%02d:%02d:%02d";
    private static final String PLAYING_TIME_ZERO = String.format(PLAYING_TIME_FORMAT, 0, 0, 0);

    private String myId = "";
    private ActionDelegate actionDelegate;

    private View innerView;
    private ReVoiceController voiceController;
    private Activity activity;

    private TextView vRecordingTime;
    private ImageView vRecordLight;
    private ImageButton vRecordButton;
    private RecyclerView vRecordList;

    private AttachVoiceListAdapter recordListAdapter;
    /**
     * Last "current / total" text built by playingTimeText. It is returned by pausingTimeText and
     * kept in saved instance state.
     */
    private String pausingTime = "";
    /**
     * Adapter index of the item being played, or -1 for none. Every reader checks it against
     * itemsCount(), since the host's list can shrink.
     */
    private int playingItemPosition = -1;
    /**
     * Playback position and duration in milliseconds, taken from progress broadcasts or the
     * controller. -1 means unknown.
     */
    private long playingCurrentTimeInMilli = -1;
    private long playingTotalTimeInMilli = -1;
    /**
     * Read from the application's form data in initialize. When true, it hides the record
     * controls, keeps recording through audio focus loss, and blocks changes to an item's use
     * flag.
     */
    private boolean isFullRecording = false;

    /**
     * Registered through LocalBroadcastManager, so it receives only in-process broadcasts. It
     * routes each action by prefix to one of two handlers.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent, or one without an action, is ignored.
            String action = intent == null ? "" : intent.getAction();
            if(action != null && !action.isEmpty()) {
                if(action.startsWith(ReVoiceController.ACTION_)) {
                    handleReVoiceControllerAction(action, intent.getExtras());
                }
                else if(action.startsWith(ReVoiceBase.ACTION_)) {
                    handleReVoiceBaseAction(action, intent.getExtras());
                }
            }
        }

        private void handleReVoiceControllerAction(String action, Bundle extras) {
            // Focus gain needs no action. Only focus loss interrupts recording or playback.
            if(action.equals(ReVoiceController.ACTION_AUDIO_FOCUS_GAIN)) {
            }
            else if(action.equals(ReVoiceController.ACTION_AUDIO_FOCUS_LOSS)) {
                // A recording is stopped on focus loss unless full recording is on. If recording
                // continues, or if nothing is recording, a running player is stopped instead.
                if(voiceController.isRecorderRunning() && !isFullRecording ) {
                    voiceController.recordStop();
                }
                else if(voiceController.isPlayerRunning()) {
                    voiceController.playStop();
                }
            }
        }
        //re voice base -------------------------------------------------------------------------//
        private void handleReVoiceBaseAction(String action, Bundle extras) {
            // Every recorder or player broadcast needs extras. Without them it is dropped,
            // progress updates included.
            if(extras == null) return;
            // A missing error type counts as success.
            int errorType = extras.getInt(ReVoiceBase.ARG_ERROR_TYPE, ReVoiceControlException.TYPE_NONE);
            String filepath = extras.getString(ReVoiceBase.ARG_FILEPATH, "");
            if(action.equals(ReVoiceBase.ACTION_RECORDING_STARTED)) {
                if (errorType == ReVoiceControlException.TYPE_NONE) {
                    // Resets the time label and light before the host is told about the new
                    // recording.
                    setRecordingTime(0);
                    setRecordLight(0);
                    File file = new File(filepath);
                    RecordDataBean item = new RecordDataBean();
                    item.recordFilePath = file.getAbsolutePath();
                    item.fileName = file.getName();
                    actionDelegate.onRecordingStarted(RECORDING_TIME_ZERO, item);
                    vRecordButton.setSelected(true);
                }
                else {
                    vRecordButton.setSelected(true);
                }
                // Refreshes in both branches, so rows re-read isRecording and
                // recordingItemFilepath from the controller.
                refreshVoiceList();
            }
            else if(action.equals(ReVoiceBase.ACTION_RECORDING_STOPPED)) {
                boolean validForSave = true;
                // Any error makes the take invalid for saving. Only a stop failure also shows a
                // toast.
                if(errorType != ReVoiceControlException.TYPE_NONE) {
                    if(errorType == ReVoiceControlException.TYPE_RECORD_STOP_FAIL) {
                        Toast.makeText(
                                activity,
                                R.string.failed_to_create_record_file,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                    validForSave = false;
                }
                // Resets the label and light, tells the host, unselects the button and refreshes,
                // whatever the error type.
                setRecordingTime(0);
                setRecordLight(0);
                actionDelegate.onRecordingStopped(RECORDING_TIME_ZERO, validForSave, filepath);
                vRecordButton.setSelected(false);
                refreshVoiceList();
            }
            else  if(action.equals(ReVoiceBase.ACTION_RECORDING_PROGRESSING)) {
                // Both values default to 0, so a bare progress broadcast shows "00:00:00" and a
                // transparent light.
                long ellapsedTimeInMilli = extras.getLong(ReVoiceBase.ARG_ELLAPSED_TIME_IN_MILLI, 0);
                int amplitude = extras.getInt(ReVoiceBase.ARG_AMPLITUDE, 0);
                setRecordingTime(ellapsedTimeInMilli);
                setRecordLight(amplitude);
            }
            else if(action.equals(ReVoiceBase.ACTION_PLAYING_STARTED)) {
                // Recording is disabled while playback runs. An "already playing" error also
                // counts as playing. Any other error re-enables the record button.
                if(errorType == ReVoiceControlException.TYPE_NONE) {
                    vRecordButton.setEnabled(false);
                }
                else if(errorType == ReVoiceControlException.TYPE_PLAY_ALREADY_PLAYING) {
                    vRecordButton.setEnabled(false);
                }
                else {
                    vRecordButton.setEnabled(true);
                }
                refreshVoiceList();
            }
            else if(action.equals(ReVoiceBase.ACTION_PLAYING_STOPPED)) {
                // Stopping or pausing playback frees the recorder, so the record button is
                // re-enabled.
                vRecordButton.setEnabled(true);
                refreshVoiceList();
            }
            else if(action.equals(ReVoiceBase.ACTION_PLAYING_RESUMED)) {
                if(errorType == ReVoiceControlException.TYPE_NONE) {
                    vRecordButton.setEnabled(false);
                }
                else if(errorType == ReVoiceControlException.TYPE_PLAY_ALREADY_PLAYING) {
                    vRecordButton.setEnabled(false);
                }
                else {
                    vRecordButton.setEnabled(true);
                }
                refreshVoiceList();
            }
            else if(action.equals(ReVoiceBase.ACTION_PLAYING_PAUSED)) {
                vRecordButton.setEnabled(true);
                refreshVoiceList();
            }
            else if(action.equals(ReVoiceBase.ACTION_PLAYING_PROGRESSING)) {
                // Progress can arrive before initialize has built the adapter. It is ignored then.
                if(recordListAdapter == null) return;
                // Once the player reports it is not running, the position and times are cleared,
                // so playingTimeText returns "" from then on.
                if(!isPlaying()) {
                    playingItemPosition = -1;
                    playingCurrentTimeInMilli = -1;
                    playingTotalTimeInMilli = -1;
                }
                else {
                    playingCurrentTimeInMilli = extras.getLong(ReVoiceBase.ARG_CURRENT_TIME_IN_MILLI, -1);
                    playingTotalTimeInMilli = extras.getLong(ReVoiceBase.ARG_TOTAL_TIME_IN_MILLI, -1);
                }
                // With no valid position, the whole list is redrawn. Otherwise only the playing
                // row is rebound to show the new time.
                if(playingItemPosition < 0 || playingItemPosition >= itemsCount()) {
                    refreshVoiceList();
                }
                else {
                    recordListAdapter.notifyItemChanged(playingItemPosition);
                }
            }
        }
    };

    //constructor/destructor ----------------------------------------------------------------------//
    public AttachLayoutControllerVoice(@NonNull String myId) {
        this.myId = myId;
    }
    /**
     * Same as pause: it optionally stops the controller and always unregisters the receiver.
     */
    public void destroy(boolean stopRecord) {
        pause(stopRecord);
    }

    //process life cycle --------------------------------------------------------------------------//
    public void pause(boolean stopRecordOrPlaying) {
        if(stopRecordOrPlaying) {
            stopRecordOrPlay();
        }
        unregisterBroadcastReceiver();
    }

    /**
     * The null check lets this run before initialize. It pauses only a running player.
     */
    public void pausePlay() {
        if(voiceController != null && voiceController.isPlayerRunning()) {
            voiceController.playPause();
        }
    }

    /**
     * Asks the controller to resume whenever the player is not running. setInitialSetting calls it
     * when saved state says playback was on.
     */
    public void resumePlay() {
        if(voiceController != null && !voiceController.isPlayerRunning()) {
            voiceController.playResume();
        }
    }

    /**
     * Re-registers the receiver. If the controller is still playing a file and the stored position
     * is invalid, it finds the item whose path matches that file to recover the position.
     */
    public void resume() {
        registerBroadcastReceiver();
        String filepath = voiceController.getPlayingFilepath();
        RecordDataBean item = null;
        if(filepath != null && !filepath.isEmpty()) {
            if(playingItemPosition < 0 || playingItemPosition >= itemsCount()) {
                for(int i = 0; i < itemsCount(); i++) {
                    RecordDataBean item1 = itemAt(i);
                    if(item1 != null && item1.recordFilePath != null && !item1.recordFilePath.isEmpty()) {
                        if(item1.recordFilePath.equals(filepath)) {
                            item = item1;
                            playingItemPosition = i;
                            break;
                        }
                    }
                }
            }
        }
        // Times are reloaded and the list refreshed only when this call found the item by path. A
        // position that was already valid leaves item null and returns here.
        if(playingItemPosition >= 0 && playingItemPosition < itemsCount()) {
            if(item == null) return;
            playingCurrentTimeInMilli = voiceController.getPlayingCurrent();
            playingTotalTimeInMilli = voiceController.getPlayingDuration();
            // Called for its side effect of updating pausingTime. The returned text is not needed.
            playingTimeText(item);
            refreshVoiceList();
        }
    }

    /**
     * Stops recording or playback by destroying the controller. The null check allows calls before
     * initialize.
     */
    public void stopRecordOrPlay() {
        if(voiceController != null) voiceController.destroy();
    }


    //broadcast receiver --------------------------------------------------------------------------//
    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Unregisters first, so repeated calls from initialize and resume never register the receiver
     * twice.
     */
    private void registerBroadcastReceiver() {
        unregisterBroadcastReceiver();
        //re voice controller
        IntentFilter intentFilter = new IntentFilter();
        // The filter lists the same actions the two handlers test for. An action left out here
        // would never reach them.
        intentFilter.addAction(ReVoiceController.ACTION_AUDIO_FOCUS_GAIN);
        intentFilter.addAction(ReVoiceController.ACTION_AUDIO_FOCUS_LOSS);
        // re voice base
        intentFilter.addAction(ReVoiceBase.ACTION_RECORDING_STARTED);
        intentFilter.addAction(ReVoiceBase.ACTION_RECORDING_STOPPED);
        intentFilter.addAction(ReVoiceBase.ACTION_RECORDING_PROGRESSING);
        intentFilter.addAction(ReVoiceBase.ACTION_PLAYING_STARTED);
        intentFilter.addAction(ReVoiceBase.ACTION_PLAYING_STOPPED);
        intentFilter.addAction(ReVoiceBase.ACTION_PLAYING_RESUMED);
        intentFilter.addAction(ReVoiceBase.ACTION_PLAYING_PAUSED);
        intentFilter.addAction(ReVoiceBase.ACTION_PLAYING_PROGRESSING);

        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, intentFilter);
    }

    //initialize ----------------------------------------------------------------------------------//
    public AttachLayoutControllerVoice initialize(@NonNull Activity activity, @NonNull final ActionDelegate actionDelegate, @NonNull ViewGroup superView) {
        this.activity = activity;
        this.actionDelegate = actionDelegate;
        voiceController = ReVoiceController.getInstance(this.activity);
        innerView = View.inflate(this.activity, R.layout.re_attach_layout_voice, superView);


        // Setting a listener makes the view clickable, so taps on empty parts of the panel are
        // consumed here and do nothing.
        innerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        vRecordingTime = (TextView) innerView.findViewById(R.id.recordFrameTimeTextView);
        vRecordLight = (ImageView) innerView.findViewById(R.id.recordLights);
        vRecordButton = (ImageButton) innerView.findViewById(R.id.recordButton);
        vRecordList = (RecyclerView) innerView.findViewById(R.id.voices_recyclerview);
        // Read before setClickListeners, so the hidden controls and the focus-loss rule apply from
        // the start.
        isFullRecording = EFormApplicationCaster.getApplicationData(activity).formBean.isFullRecording;
        if(isFullRecording){
            vRecordLight.setVisibility(View.GONE);
            vRecordButton.setVisibility(View.GONE);
        }
        // setClickListeners creates the adapter, and refreshVoiceList depends on it. The receiver
        // is registered afterwards, so an early progress broadcast finds the adapter in place.
        setClickListeners();
        registerBroadcastReceiver();

        return this;
    }

    /**
     * Toggles recording. A running recorder is stopped. Otherwise a new recording starts only in
     * EDIT fill mode, and any other mode shows a dialog instead. The button state changes later,
     * when the start or stop broadcast arrives.
     */
    public final void recordPrepare(){
        setRecordingTime(0);
        setRecordLight(0);
        if(voiceController.isRecorderRunning()) {
            voiceController.recordStop();
        }
        else {

            if(actionDelegate.giveMeFillMode()== FormFillMode.EDIT) {
                voiceController.recordStart();
            }
            else {
                CustomAlertDialog dialog=new CustomAlertDialog(activity);
                dialog.setTitle(R.string.dialog_title_can_not_start_recording);
                dialog.setMessage(R.string.dialog_message_only_during_creation_is_possible_to_start_recording);
                dialog.setPositiveButton(R.string.confirm,null).show();
            }

        }
    }

    private void setClickListeners() {
        innerView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDelegate.onClose();
            }
        });
        // The label and light are reset before the button state is rebuilt.
        setRecordingTime(0);
        setRecordLight(0);
        vRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordPrepare();
            }
        });
        // The button state is rebuilt from the controller, so a reopened panel shows a recording
        // in progress as selected and disables recording during playback.
        vRecordButton.setSelected(false);
        vRecordButton.setEnabled(true);
        if(voiceController.isRecorderRunning()) {
            vRecordButton.setSelected(true);
        }
        else if(voiceController.isPlayerRunning()) {
            vRecordButton.setEnabled(false);
        }


        // The adapter receives this object as its Delegate, so rows are bound through the
        // overrides at the end of this class.
        recordListAdapter = new AttachVoiceListAdapter(activity, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        // No item animator, so the single-row notifyItemChanged calls from progress broadcasts
        // just rebind the row.
        vRecordList.setItemAnimator(null);
        vRecordList.setLayoutManager(layoutManager);
        vRecordList.setAdapter(recordListAdapter);
        // The first refresh, which also fires the host's onRefreshed.
        fillModeChagned();
    }


    //initial setting -----------------------------------------------------------------------------//

    private AttachLayoutControllerVoice self() { return this; }


    //force to setup initial setting -------------------------------------------------------------//

    public void saveInitialSetting(Bundle outState) {
        outState.putBoolean(SAVED_INSTANCE_VOICE_PLAYING, isPlaying());
        outState.putInt(SAVED_INSTANCE_VOICE_PLAYING_POSITION, playingItemPosition);
        outState.putString(SAVED_INSTANCE_VOICE_PUSINGING_TIME_MILLI, pausingTime);
    }

    /**
     * With no saved state it only refreshes. Otherwise the position is restored before resumePlay,
     * and the saved time text is restored before the final refresh.
     */
    public void setInitialSetting(Bundle savedInstanceState) {

        if(savedInstanceState == null) {
            setInitialSettingDefault();
        }
        else {
            playingItemPosition = savedInstanceState.getInt(SAVED_INSTANCE_VOICE_PLAYING_POSITION, -1);
            if(savedInstanceState.getBoolean(SAVED_INSTANCE_VOICE_PLAYING)) {
                resumePlay();
            }
            pausingTime = savedInstanceState.getString(SAVED_INSTANCE_VOICE_PUSINGING_TIME_MILLI, "");
            setInitialSetting();
        }
    }

    public void setInitialSettingDefault() {
        refreshVoiceList();
    }

    public void fillModeChagned() {
        refreshVoiceList();
    }

    public void setInitialSetting() {
        refreshVoiceList();
    }


    //refresh -------------------------------------------------------------------------------------//
    public void refreshVoiceList() {
        recordListAdapter.notifyDataSetChanged();
        actionDelegate.onRefreshed();
    }

    //set time, light -----------------------------------------------------------------------------//
    private void setRecordingTime(final long ellapsedTimeInMilli) {
        if(vRecordingTime == null) return;
        vRecordingTime.post(new Runnable() {
            @Override
            public void run() {
                long ellapsedTimeInSeconds = ellapsedTimeInMilli / 1000;
                String ellapsedTimeTextHHmmss = "";
                // Under one second the label shows zero and the host is not notified.
                if(ellapsedTimeInSeconds < 1) {
                    ellapsedTimeTextHHmmss = RECORDING_TIME_ZERO;
                    vRecordingTime.setText(ellapsedTimeTextHHmmss);
                }
                else {
                    if(ellapsedTimeInSeconds < 60) {
                        // Example: 42 s gives "00:00:42".
                        ellapsedTimeTextHHmmss = String.format(RECORDING_TIME_FORMAT, 0, 0, ellapsedTimeInSeconds);
                    }
                    else if(ellapsedTimeInSeconds < 60 * 60) {
                        // Example: 75 s gives 1 minute and 15 seconds, "00:01:15".
                        ellapsedTimeTextHHmmss = String.format(RECORDING_TIME_FORMAT,
                                0,
                                ellapsedTimeInSeconds / 60,
                                ellapsedTimeInSeconds % 60
                                );
                    }
                    else {
                        // The hours and minutes come from the total minutes, and the seconds from
                        // the total seconds modulo 60.
                        long ellapsedM = ellapsedTimeInSeconds / 60;
                        ellapsedTimeTextHHmmss = String.format(RECORDING_TIME_FORMAT,
                                ellapsedM / 60,
                                ellapsedM % 60,
                                ellapsedTimeInSeconds % 60
                                );
                    }
                    vRecordingTime.setText(ellapsedTimeTextHHmmss);
                    actionDelegate.onRecordingTimeChanged(ellapsedTimeInSeconds, ellapsedTimeTextHHmmss);
                }
            }
        });
    }

    /**
     * Posts the opacity change to the light's UI queue. Example: amplitude 22050 gives alpha 0.5,
     * 0 makes the light fully transparent, and 44100 or more gives full opacity.
     */
    private void setRecordLight(final int amplitude) {
        if(vRecordLight == null) return;
        vRecordLight.post(new Runnable() {
            @Override
            public void run() {
                float alpha = 1;
                if(amplitude < MAX_AMPLITUDE) {
                    alpha = amplitude / (float)MAX_AMPLITUDE;
                }

                ViewCompat.setAlpha(vRecordLight, alpha);
            }
        });
    }


    //delegate ------------------------------------------------------------------------------------//
    @Override
    public int itemsCount() {
        return actionDelegate.itemsCount();
    }

    @Override
    public RecordDataBean itemAt(int position) {
        return actionDelegate.itemAt(position);
    }

    /**
     * This and the following status queries go straight to the voice controller, so the rows
     * reflect its live state rather than cached fields.
     */
    @Override
    public boolean isRecording() {
        return voiceController.isRecorderRunning();
    }

    @Override
    public boolean isPlaying() {
        return voiceController.isPlayerRunning();
    }

    @Override
    public boolean isPausing() {
        return voiceController.isPlayerPausing();
    }

    @Override
    public String recordingItemFilepath() {
        return voiceController.getRecorderFilepath();
    }

    @Override
    public String playingItemFilepath() {
        return voiceController.getPlayingFilepath();
    }

    /**
     * Builds "current / total" for the playing item, or returns "" when the position is invalid,
     * either time rounds below one second, or current exceeds total.
     */
    @Override
    public String playingTimeText(RecordDataBean item) {
        if(playingItemPosition < 0 || playingItemPosition >= itemsCount()) {
            return "";
        }
        // Rounds to the nearest second. Example: 1499 ms gives 1 and 1500 ms gives 2, while 400 ms
        // gives 0, which hides the text.
        long currentInSeconds = Math.round(playingCurrentTimeInMilli / 1000f);
        long totalInSeconds = Math.round(playingTotalTimeInMilli / 1000f);
        if(currentInSeconds < 1 || totalInSeconds < 1) {
            return "";
        }
        if(currentInSeconds > totalInSeconds) {
            return "";
        }
        String currentTimeText;
        if(currentInSeconds < 60) {
            // Same hour/minute/second split as the recording label. Example: 65400 ms rounds to 65
            // s, giving "00:01:05".
            currentTimeText = String.format(PLAYING_TIME_FORMAT, 0, 0, currentInSeconds);
        }
        else if(currentInSeconds < 60 * 60) {
            currentTimeText = String.format(PLAYING_TIME_FORMAT, 0,
                    currentInSeconds / 60, currentInSeconds % 60);
        }
        else {
            long ellapsedM = currentInSeconds / 60;
            currentTimeText = String.format(PLAYING_TIME_FORMAT, ellapsedM / 60, 
                    ellapsedM % 60, currentInSeconds % 60);
        }

        String totalTimeText;
        // Example: 3600000 ms gives 3600 s, which is not below 3600, so 60 minutes become
        // "01:00:00".
        if(totalInSeconds < 60) {
            totalTimeText = String.format(PLAYING_TIME_FORMAT, 0, 0, totalInSeconds);
        }
        else if(totalInSeconds < 60 * 60) {
            totalTimeText = String.format(PLAYING_TIME_FORMAT,
                    0,
                    totalInSeconds / 60, 
                    totalInSeconds % 60
                    );
        }
        else {
            long totalM = totalInSeconds / 60;
            totalTimeText = String.format(PLAYING_TIME_FORMAT,
                    totalM / 60, 
                    totalM % 60,
                    totalInSeconds % 60
                    );
        }
        // Example result: "00:01:05 / 01:00:00". It is stored so pausingTimeText can still show
        // the last value while playback is paused.
        pausingTime = String.format("%s / %s", currentTimeText, totalTimeText);
        return pausingTime;
    }

    @Override
    public String pausingTimeText() {
        return pausingTime;
    }

    @Override
    public boolean isDeleteEnabled() {
        return actionDelegate.giveMeFillMode() == FormFillMode.EDIT;
    }

    /**
     * Clears the position first, then refuses while recording. Tapping the current file pauses it
     * if playing or resumes it if paused. Any other file starts fresh, and the new position is
     * recorded for the progress handler.
     */
    @Override
    public void onItemPlayClicked(final int position, final RecordDataBean item) {
        playingItemPosition = -1;
        if(voiceController.isRecorderRunning()) {
            CustomAlertDialog dialog=new CustomAlertDialog(activity);
            dialog.setTitle(R.string.dialog_title_unable_play);
            dialog.setMessage(R.string.dialog_message_limit_play);
            dialog.setPositiveButton(R.string.ok,null).show();
            return;
        }
        
        if(item == null) {
            return;
        }
        if(isPlaying()) {
            // The controller's current file decides between pausing and switching to the tapped
            // item.
            if(playingItemFilepath().equals(item.recordFilePath)) {
                voiceController.playPause();
            }
            else {
                playingItemPosition = position;
                voiceController.playStart(new File(item.recordFilePath), true);
            }
        }
        else {
            // When the player is idle, a matching path is treated as a paused item and resumed.
            // Otherwise playback starts from the tapped file.
            if(playingItemFilepath().equals(item.recordFilePath)) {
                playingItemPosition = position;
                voiceController.playResume();
            }
            else {
                playingItemPosition = position;
                voiceController.playStart(new File(item.recordFilePath), true);
            }
        }
    }

    /**
     * Refuses while recording, or when the item is marked for use. Otherwise it asks for
     * confirmation, and the removal happens only in the positive button's callback.
     */
    @Override
    public void onItemDeleteClicked(final int position, final RecordDataBean item) {
        if(voiceController.isRecorderRunning()) {
            CustomAlertDialog dialog=new CustomAlertDialog(activity);
            dialog.setTitle(R.string.dialog_title_can_not_deleted);
            dialog.setMessage(R.string.dialog_message_limit_delete);
            dialog.setPositiveButton(R.string.ok,null).show();
            return;
        }

        if(item.isUseRecordFile){
            CustomAlertDialog dialog=new CustomAlertDialog(activity);
            dialog.setTitle(R.string.dialog_title_can_not_deleted);
            dialog.setMessage(R.string.dialog_message_use_record_file_limit_delete);
            dialog.setPositiveButton(R.string.ok,null).show();
            return;
        }

        CustomAlertDialog dialog=new CustomAlertDialog(activity);
        dialog.setTitle(R.string.dialog_title_voice_record_delete);
        dialog.setMessage(R.string.dialog_message_voice_record_delete);
        dialog.setPositiveButton(R.string.delete, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                // Clears the position and stops the player before the host removes the item, so no
                // stored index points into the changed list.
                playingItemPosition = -1;
                if(voiceController.isPlayerRunning()) {
                    voiceController.playStop();
                }
                actionDelegate.deleteAt(position, item);
                refreshVoiceList();
            }
        });
        dialog.setNegativeButton(R.string.no,null);
        dialog.show();
    }

    @Override
    public void onItemUseChanged(int position, RecordDataBean item,boolean useRecordFile) {
        if(isFullRecording){
            CustomAlertDialog dialog=new CustomAlertDialog(activity);
            dialog.setTitle(R.string.dialog_title_can_not_turn_off);
            dialog.setMessage(R.string.dialog_message_impossible_to_turn_off_record_file);
            dialog.setPositiveButton(R.string.confirm,null).show();
        }else{
            if(actionDelegate.giveMeFillMode()== FormFillMode.EDIT) {
                item.isUseRecordFile = useRecordFile;
            }
            else {
                CustomAlertDialog dialog=new CustomAlertDialog(activity);
                dialog.setTitle(R.string.dialog_title_can_not_state_change);
                dialog.setMessage(R.string.dialog_message_only_during_creation_can_be_changed);
                dialog.setPositiveButton(R.string.ok,null).show();
            }
        }
        // Refreshes in every branch, so the rows are rebound from the beans even after a refusal.
        refreshVoiceList();
    }
}
