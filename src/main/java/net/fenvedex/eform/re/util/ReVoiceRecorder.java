/*
 * Records microphone audio into timestamp-named .3gp files in an app-private directory, and
 * reports each start, progress and stop outcome through the base class broadcast methods. start()
 * builds a MyMediaRecorder, configures it, prepares it and starts it, broadcasting a distinct
 * result code for whichever step fails. stop() and destroy() tear the recorder down and drop the
 * reference. MyMediaRecorder holds the recording state itself: a non-null startTime means
 * recording. Its Timer thread polls the amplitude every 250 ms and calls onTimeChanged, which the
 * anonymous subclass in start() turns into progress broadcasts. requestAudioGain is called just
 * before the recorder starts, and requestAudioAbandon is called on start failure and at the end of
 * stop().
 */
package net.fenvedex.eform.re.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ReVoiceRecorder extends ReVoiceBase<ReVoiceRecorder> {

    static public final String RECORD_DIRECTORY = "/record", RECORD_FILE_FORMAT_EXT = ".3gp";
    /**
     * Field initializers run after super(...) returns, so this relies on ctx having been set by
     * the base constructor. The constructor creates the directory if it is missing and does not
     * check the result of mkdirs().
     */
    private final File recordingDirectory = new File(ctx.getFilesDir(), RECORD_DIRECTORY);
    private MyMediaRecorder mediaRecorder;

    public ReVoiceRecorder(@NonNull Context context, Delegate delegate) {
        super(context, delegate);
        // 파일 디렉터리 준비
        if (!recordingDirectory.exists()) {
            recordingDirectory.mkdirs();
        }
    }

    /**
     * Names the file after the current clock in milliseconds, so a reading of 1234567890123 gives
     * 1234567890123.3gp. Two calls in the same millisecond yield the same name. Only the File
     * object is made here; nothing is created on disk.
     */
    private File generateRecordFile() {
        // 파일 이름 생성
        String filename = String.format(
                "%d%s",
                System.currentTimeMillis(),
                RECORD_FILE_FORMAT_EXT
        );

        // 파일 생성
        return new File(recordingDirectory, filename);
    }

    /**
     * Delegates to the recorder's startTime check. It is false before the first start, after a
     * failed MyMediaRecorder.start(), and once stop() or destroy() has cleared the field.
     */
    public boolean isRecording() {
        if (mediaRecorder == null) return false;
        return mediaRecorder.isRecording();
    }

    public String getRecordingFilepath() {
        // Returns an empty string when there is no recorder or no output file has been set on it
        // yet.
        return mediaRecorder == null ? "" : mediaRecorder.getOutputFilepath();
    }

    public void start() {
        // 레코딩 중이면, 레코딩 중임을 알리자.
        if (isRecording()) {
            // A second start does not restart the recording; it reports the file that is already
            // being written.
            broadcastRecordingStarted(
                    ReVoiceControlException.TYPE_RECORD_ALREADY_RECORDING,
                    getRecordingFilepath()
            );
            return;
        }

        // 레코더 생성
        try {
            // The override runs on the Timer thread, so progress broadcasts arrive off the thread
            // that called start().
            mediaRecorder = new MyMediaRecorder() {
                @Override
                public void onTimeChanged(long lapseTime, int maxAmplitude) {
                    broadcastRecordingProgress(
                            ReVoiceControlException.TYPE_NONE,
                            getRecordingFilepath(),
                            lapseTime,
                            maxAmplitude
                    );
                }
            };

            // 설정 등록
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs the audio source before the output format, and the format before
            // the encoder and output file, all before prepare(). Calling them out of order throws
            // IllegalStateException.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(generateRecordFile());
        } catch (Exception e) {
            e.printStackTrace();
            broadcastRecordingStarted(
                    ReVoiceControlException.TYPE_RECORD_UNKNOWN,
                    getRecordingFilepath()
            );
            return;
        }

        // 레코딩 시작 준비
        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            broadcastRecordingStarted(
                    ReVoiceControlException.TYPE_RECORD_PREPARE_FAIL,
                    getRecordingFilepath()
            );
            return;
        }

        // 레코딩 시작
        try {
            // requestAudioGain comes before the start call so that a failing start can undo it
            // with requestAudioAbandon below.
            requestAudioGain();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            broadcastRecordingStarted(
                    ReVoiceControlException.TYPE_RECORD_START_FAIL,
                    getRecordingFilepath()
            );
            requestAudioAbandon();
            return;
        }

        // Reached only when configuration, prepare and start all succeeded; each failure above
        // returns after its own result code.
        broadcastRecordingStarted(
                ReVoiceControlException.TYPE_NONE,
                getRecordingFilepath()
        );
    }

    public void stop() {
        // 레코딩 중이 아니면, 레코딩 중이 아님을 알리자.
        if (!isRecording()) {
            // With no recorder at all, the reported path is an empty string.
            broadcastRecordingStopped(
                    ReVoiceControlException.TYPE_RECORD_NOT_RECORDING,
                    getRecordingFilepath()
            );
            return;
        }

        // 레코딩 중지
        try {
            mediaRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed stop leaves an unusable file, so it is deleted; only the 119 is broadcast.
            mediaRecorder.deleteOutputFile();
            // Reports STOP_FAIL along with the path of the deleted file. The recorder is then
            // released and cleared the same way as after a successful stop.
            broadcastRecordingStopped(
                    ReVoiceControlException.TYPE_RECORD_STOP_FAIL,
                    getRecordingFilepath()
            );
            mediaRecorder.myRelease();
            mediaRecorder = null;
            requestAudioAbandon();
            return;
        }

        // 레코딩 종료 알림
        broadcastRecordingStopped(
                ReVoiceControlException.TYPE_NONE,
                getRecordingFilepath()
        );

        // 리소스 정리
        mediaRecorder.myRelease();
        // The success broadcast above runs before myRelease() clears outputFile, so it can still
        // carry the path. Clearing the reference makes isRecording() false, and the next start()
        // builds a fresh recorder, since a released MediaRecorder cannot be reused.
        mediaRecorder = null;

        requestAudioAbandon();
    }

    /**
     * Stops and releases any recorder without broadcasting anything. A failing stop is only
     * printed, and release still runs in the finally block.
     */
    public void destroy() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaRecorder.myRelease();
                mediaRecorder = null;
            }
        }
    }

    /**
     * A MediaRecorder subclass that remembers its output file and start time and drives the
     * progress timer. The outer class reads the recording state only through it.
     */
    class MyMediaRecorder extends MediaRecorder {

        /**
         * 250 ms between progress callbacks, about four per second; the first callback comes 250
         * ms after start.
         */
        final static long TIMER_PERIOD = 250l;

        private File outputFile;
        /**
         * Declared volatile because the Timer thread reads startTime while the calling thread sets
         * and clears it.
         */
        private volatile Long startTime, stopTime;
        private Timer timer = null;

        void timerStart() {
            // Cancels any earlier timer first, so at most one progress task is scheduled per
            // recorder.
            timerStop();
            timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // Copied once into a local so that a concurrent stop() nulling the
                            // field cannot break the subtraction below; a tick 750 ms after start
                            // reports lapseTime 750. A null value means recording has ended, and
                            // the tick is skipped.
                            Long start = startTime;
                            if (start == null) return;
                            int amplitude;
                            try {
                                // getMaxAmplitude can throw a RuntimeException once the recorder
                                // has left the recording state between ticks; that tick is
                                // dropped.
                                amplitude = getMaxAmplitude();
                            } catch (RuntimeException e) {
                                return;
                            }
                            // 콜백 호출
                            onTimeChanged(
                                    System.currentTimeMillis() - start,
                                    amplitude
                            );
                        }
                    },
                    TIMER_PERIOD,
                    TIMER_PERIOD
            );
        }

        void timerStop() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        /**
         * Cancels the timer, then calls reset() and release(), then clears the fields so
         * isRecording() is false and getOutputFilepath() returns "". The object must not be used
         * as a recorder afterwards.
         */
        public void myRelease() {
            timerStop();
            reset();
            release();
            startTime = stopTime = null;
            outputFile = null;
        }

        public boolean isRecording() {
            return startTime != null;
        }

        /**
         * Empty hook that the Timer thread calls on every tick; the anonymous subclass in start()
         * overrides it.
         */
        public void onTimeChanged(long lapseTime, int absAmplitude) {
            // @desc 프로그레스 콜백
            // @param lapseTime 경과
        }


        @Override
        public void setOutputFile(File file) {

            // Rejects null up front. outputFile is assigned before the super call and reset to
            // null if that call throws, so getOutputFile() only reports a path MediaRecorder
            // accepted.
            if (file == null) throw new NullPointerException("output file is null.");

            try {
                super.setOutputFile((outputFile = file).getAbsolutePath());
            } catch (Exception e) {
                outputFile = null;
                throw e;
            }
        }

        public File getOutputFile() {
            return outputFile;
        }

        public String getOutputFilepath() {
            return getOutputFile() == null ? "" : getOutputFile().getAbsolutePath();
        }

        /**
         * Deletes only a regular file that exists; the boolean returned by delete() is ignored.
         */
        public void deleteOutputFile() {
            if (outputFile == null) return;
            if (!outputFile.exists()) return;
            if (!outputFile.isFile()) return;

            outputFile.delete();
        }

        @Override
        public void start() throws IllegalStateException {
            try {
                // startTime is set before super.start() so that the timer and isRecording() see
                // the recording as active from the first tick.
                startTime = System.currentTimeMillis();
                stopTime = null;
                timerStart();

                super.start();
            } catch (Exception e) {
                // startTime is cleared after a failed start, so isRecording() returns false.
                timerStop();
                startTime = null;
                throw e;
            }
        }

        @Override
        public void stop() throws IllegalStateException {
            try {
                timerStop();

                // Cleared before super.stop(), so isRecording() is already false even when
                // super.stop() throws.
                startTime = null;
                stopTime = System.currentTimeMillis();

                super.stop();
            } catch (Exception e) {
                throw e;
            }
        }


    }


}
