package net.fenvedex.eform.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.RecordDataBean;

/**
 * The latest recording always sits at index 0 of PublicDataContainer.recordDataList; stop() relies
 * on that slot being the current one.
 */
public class RecordUtil extends BaseMediaUtil {

    /** log tag name */
	private static final String TAG = "RecordUtil";

	/** The default state of recoding */
	public static final boolean DEFAULT_RECORDING_STATE = false;

	/** Index of the current recording in the record data list. */
	private static final int RECORDING_INDEX = 0;

	/** The Record file's format extension */
	public static final String RECORD_FILE_FORMAT_EXTENSION = ".3gp";

	/** The parent directory of record file*/
	public static final String RECORD_DIRECTORY = "/record";

	/** The Record file's directory path */
	private String mDirectoryAbsolutePath;

	/** The recording audio data save file name. */
	private String mFileName;
	/** The recording audio data save file absolutePath. */
	private String mFileAbsolutePath;
	/** Whether recording is in progress. */
	private boolean mIsRecording;


	/**
	 * notify recording progress period time(millis).
	 */
	public static final int TIMER_PERIOD = 250;
	/**
	 * divide number for converting milliseconds to seconds.
	 */
	public static final int DIVIDE_NUM = 1000;

	/**
	 * Ties the progress timer to the recorder's lifetime. The timer ticks every TIMER_PERIOD ms,
	 * which is 4 ticks per second.
	 */
	class CustomMediaRecorder extends MediaRecorder {
		public CustomMediaRecorder() {}

		void timerStart(){ mTimerUtil.start(0, 0, TIMER_PERIOD); }
		void timerStop(){ mTimerUtil.cancel(); }

		@Override
		public void start() throws IllegalStateException {
			try {
				timerStart();
				super.start();
			} catch (Exception e) {
				timerStop();
				// The timer is cancelled first so a failed start leaves no ticks running; the
				// exception still reaches start(listener).
				throw e;
			}
		}

		@Override
		public void stop() throws IllegalStateException {
			try {
				// The timer stops before the recorder so no tick is reported after recording ends.
				// A second cancel in the catch covers a failing stop.
				timerStop();
				super.stop();
			} catch (Exception e) {
				timerStop();
				throw e;
			}
		}
	}

	/** record function MediaRecorder class instance */
	private CustomMediaRecorder mMediaRecorder = new CustomMediaRecorder();

	/** interface for Record util record start completed listener */
	public interface OnStartRecordCompletionListener extends BaseMediaUtil.OnCompletionListener {}
	/** interface for Record util record stop completed listener */
	public interface OnStopRecordCompletionListener extends BaseMediaUtil.OnCompletionListener {}

	/**
	 * call initMediaRecorder(). and recorder start.
	 * @param listener record start OnCompletionListener.
	 */
	public final void start(BaseMediaUtil.OnCompletionListener listener) {
        boolean value = mIsRecording;
        String logMessage = null;

        // A second start while recording reports failure with a message and leaves the recorder
        // untouched.
        if (value) { // true MediaRecorder is already Recording.
            logMessage = "Is already being recorded. Stop and try after.";
            value = false;
        } else {
            initMediaRecorder();
			audioFocusGain();

            try {
                mMediaRecorder.prepare();
                mMediaRecorder.start();
				value = true;
            } catch (Exception e) {
                value = false;
                logMessage = e.getMessage();
				e.printStackTrace();
				// reset() returns the recorder to idle so the next start can configure it again.
				// No entry is added to the list on failure.
				mMediaRecorder.reset();

				new CustomAlertDialog(mContext)
					.setTitle(R.string.record_error)
					.setMessage(R.string.failed_to_create_record_file)
					.setPositiveButton(android.R.string.ok, null)
					.show();
            }

            if (value) {
				// The new entry goes to index 0. isUseRecordFile stays false until stop()
				// succeeds.
				mIsRecording = true;

				RecordDataBean recordDataBean = new RecordDataBean();
				recordDataBean.recordFilePath = mFileAbsolutePath;
				recordDataBean.fileName = mFileName;
				recordDataBean.isUseRecordFile = false;

				PublicDataContainer.recordDataList.add(RECORDING_INDEX, recordDataBean);
			}
        }

		// notify the listener of the result.
		executeCompletion(listener, value, logMessage);
	}

	/**
	 * call MediaRecorder.stop(), and Record End
	 * @param listener record stop OnCompletionListener.
	 */
	public final void stop(BaseMediaUtil.OnCompletionListener listener){
        boolean value = mIsRecording;
        String logMessage = null;

        if (value) { // true MediaRecorder is already Recording.
            try {
                mMediaRecorder.stop();
				value = true;
            } catch (Exception e) {
                value = false;
                logMessage = e.getMessage();
                e.printStackTrace();
            } finally {
				audioFocusAbandon();
                mIsRecording = false;
                mMediaRecorder.reset();
            }

            if (value) { // success record file create.
				PublicDataContainer.recordDataList.get(RECORDING_INDEX).isUseRecordFile = true;
			} else { // failed to record file create.
                Toast.makeText(mContext, R.string.failed_to_create_record_file, Toast.LENGTH_SHORT).show();
				// After a failed stop the recorder is released and nulled; initMediaRecorder()
				// recreates it on the next start. The partial file and its list entry are removed.
				mMediaRecorder.release();
				mMediaRecorder = null;
				File currentFile = new File(mFileAbsolutePath);
				if (currentFile.isFile()) {
					currentFile.delete();
				}
				PublicDataContainer.recordDataList.remove(RECORDING_INDEX);
			}
        } else { // already stop state.
            // value is already false here, so the listener gets a failure with this message.
            logMessage = "Is already stop state. Start and try after.";
        }

		// notify the listener of the result.
		executeCompletion(listener, value, logMessage);
	}

	/** @return recording or Not */
	public final boolean isRecording(){ return mIsRecording; }

	/**
	 * initialize MediaRecorder object.
	 */
	private void initMediaRecorder() {
		// Null after a failed stop() or after release(). The setters below must keep this order:
		// source, then output format, then encoder and output file, all before prepare().
		if (mMediaRecorder == null) {
			mMediaRecorder = new CustomMediaRecorder();
		}
		/** 음성 입력 소스 */
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		/** 출력포멧 */
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		/** 음성 압축 형식 */
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		/** 출력파일 셋팅 */
		mMediaRecorder.setOutputFile(createRecordFilePath());
	}

	/**
	 * build a new Record file path from the current time.
	 * @return the record file's path.
	 */
	private String createRecordFilePath() {
		// The name is the epoch milliseconds, for example 1700000000000, giving
		// "<dir>/1700000000000.3gp". fileNameFilter() parses this number back into a date.
		mFileName = String.valueOf(System.currentTimeMillis());
		return mFileAbsolutePath = mDirectoryAbsolutePath + String.format("/%s%s", mFileName, RECORD_FILE_FORMAT_EXTENSION);
	}

	/**
	 * Parse fileName system current Time to Date Format
	 * */
	public static final String fileNameFilter(RecordDataBean recordData) {
		String fileName = recordData.fileName;
		// fileName must be non-null because this lookup runs outside the try. A non-numeric name
		// falls back to created.time, then to the current time.
		int index = fileName.lastIndexOf(".");
		if (index > -1) fileName = fileName.substring(0, index);
		try {
			if (fileName.isEmpty()) return getErrorTime(recordData.created);
			return DateUtil.getDateTo(DateUtil.DateType.yyyyMMdd_hhmmss, Long.valueOf(fileName));
		} catch (Exception e) {
			return getErrorTime(recordData.created);
		}
	}

	private final static String getErrorTime (ContractItem.VoiceResource.Created created) {
		// created.time is used only when positive; otherwise the current time is shown.
		if (created != null && created.time > 0) {
			return DateUtil.getDateTo(DateUtil.DateType.yyyyMMdd_hhmmss, created.time);
		}
		return DateUtil.getDateTo(DateUtil.DateType.yyyyMMdd_hhmmss, System.currentTimeMillis());
	}

	/**
	 * record file delete list method
	 * @param context
	 * @param isRecording
	 */
	public static final void deleteRecordFiles(Context context, final Boolean isRecording) {
		// With isRecording true only names containing "temp" are deleted, otherwise all others.
		// Names from createRecordFilePath() never contain "temp". A null isRecording throws on
		// unboxing.
		File folder = new File(context.getFilesDir() + RECORD_DIRECTORY);

		if (folder.isDirectory()) {
			Log.e(context.getPackageName(), "records folder created.");
			File[] list = folder.listFiles(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String fileName) {
                            if (isRecording) {
                                return fileName.contains("temp");
                            } else {
                                return !fileName.contains("temp");
                            }
                        }
                    }
            );

			// listFiles() returns null only on an I/O error. An empty folder still takes this
			// branch with zero files.
			if (list != null) {
				Log.e(context.getPackageName(), "has records file(s).");
				for (File file : list) {
					file.delete();
				}
			} else {
				Log.e(context.getPackageName(), "hasn't records file(s).");
			}
		} else {
			Log.e(context.getPackageName(), "Record folder not created.");
		}
	}

	/**
	 *  레코딩 생성자
	 * @param context
	 */
	public RecordUtil(Context context) {
		super(context);
		// The directory is created under the app's internal files dir and reused for every
		// recording in this instance.
		File rootFile = new File(context.getFilesDir() + RECORD_DIRECTORY);
		if (!rootFile.isDirectory()) rootFile.mkdirs();
		mDirectoryAbsolutePath = rootFile.getAbsolutePath();
		mIsRecording = DEFAULT_RECORDING_STATE;
	}

	/**
	 * release method . <br> when destroy.
	 */
	@Override
	public final void release() {
		// stop(null) only reports when idle; when recording it may itself release and null the
		// recorder, hence the null check.
		stop(null);
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}

		super.release();
	}
}
