/*
 * Drives the voice-recording screen: a record toggle, a mic indicator and a list of recordings
 * from PublicDataContainer.recordDataList, each row with its own play control. All recording and
 * playback go through the shared VoiceRecordUtil singleton. Its completion callbacks lead to the
 * perform...Layout methods, which switch icons, enable or disable the record button and refresh
 * the list. The adapter calls onPlayHandle per row to bind play, pause and resume. The play-time
 * listener is attached only between onResume and onPause, playback is paused in onStop and stopped
 * in finish.
 */
package net.fenvedex.eform.fillform.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.PlayUtil;
import net.fenvedex.eform.util.RecordUtil;
import net.fenvedex.eform.util.TimerUtil;
import net.fenvedex.eform.util.VoiceRecordUtil;

public class VoiceRecordActivity extends Activity implements VoiceRecordListAdapter.RecordItemHandle {

	private static final String TAG = VoiceRecordActivity.class.getSimpleName();
	// UI
	private ImageView micImageView;
	protected ImageButton recordButton;
	protected ListView recordListView;
	protected VoiceRecordListAdapter mVoiceRecordListAdapter;

	// Element(s)
	protected VoiceRecordUtil mVoiceRecordUtil;

	private RecordUtil.OnStopRecordCompletionListener mOnStopRecordCompletionListener;
	private PlayUtil.OnStopPlayCompletionListener mOnStopPlayCompletionListener;
	private TimerUtil.OnTimeChangeListener mOnPlayTimeChangeListener;

	private ImageView lastPlayButton;
	private TextView playingTimeTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_record_layout);

		Intent intent = getIntent();
		// True means the form is being confirmed rather than created. In that case the record
		// button only shows a dialog, and the adapter gets the flag too.
		final boolean isStateConfirm = intent.getBooleanExtra("isStateConfirm", false);

		// Stop callbacks are kept in fields because they are registered with the singleton and
		// also passed to each stop call. A failed stop leaves the layout unchanged.
		mOnStopRecordCompletionListener = new RecordUtil.OnStopRecordCompletionListener() {
			
			public void onCompletion(boolean isSuccess, String message) {
				if (isSuccess) {
					performStopRecordLayout();
				}
			}
		};

		mOnStopPlayCompletionListener = new PlayUtil.OnStopPlayCompletionListener() {
			
			public void onCompletion(boolean isSuccess, String message) {
				if (isSuccess) {
					performPauseAndStopPlayLayout();
				}
			}
		};

		mOnPlayTimeChangeListener = new TimerUtil.OnTimeChangeListener() {
			
			// Timer updates are posted with runOnUiThread so views can be touched whatever thread
			// calls this. The text shows the current time and the total duration. It updates only
			// while something plays and a row has set playingTimeTextView.
			public void onTimeChanged(long currentTimeMillis) {
				runOnUiThread(new Runnable() {
					
					public void run() {
						if (playingTimeTextView != null && mVoiceRecordUtil != null && mVoiceRecordUtil.isPlaying()) {
							playingTimeTextView.setText(mVoiceRecordUtil.getCurrentPlayingTime() + " / "
									+ TimerUtil.getTime(mVoiceRecordUtil.getPlayFileDuration()));
							mVoiceRecordListAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		};

		// The singleton is shared, so isRecording and isPlaying report state that may have started
		// before this screen opened. init binds it to this activity.
		mVoiceRecordUtil = VoiceRecordUtil.getInstance();
		mVoiceRecordUtil.init(this);
		mVoiceRecordUtil.setOnStopCompletionListeners(mOnStopRecordCompletionListener, mOnStopPlayCompletionListener);

		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onBackPressed();
			}
		});
		micImageView = (ImageView) findViewById(R.id.micImageView);
		recordButton = (ImageButton) findViewById(R.id.recordButton);
		// In full-recording mode no click listener is attached and the button is removed.
		if (EFormApplicationCaster.getApplicationData(this).formBean.isFullRecording) {
			recordButton.setVisibility(View.GONE);
		} else {
			recordButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The button toggles: when idle it starts recording, and when recording it
					// stops it.
					if (!mVoiceRecordUtil.isRecording()) {
						if (isStateConfirm) {
							new CustomAlertDialog(VoiceRecordActivity.this).setTitle(
									R.string.dialog_title_can_not_start_recording).setMessage(
									R.string.dialog_message_only_during_creation_is_possible_to_start_recording)
									.setPositiveButton(R.string.confirm, null).show();
							return;
						}

						// If you play audio, you will stop the audio
						if (mVoiceRecordUtil.isPlaying()) {
							mVoiceRecordUtil.stopPlay(mOnStopPlayCompletionListener);
						}
						// The layout switches to recording only if the start callback reports
						// success.
						mVoiceRecordUtil.startRecord(new RecordUtil.OnStartRecordCompletionListener() {
							
							public void onCompletion(boolean isSuccess, String message) {
								if (isSuccess) {
									performStartRecordLayout();
								}
							}
						});
					} else {
						mVoiceRecordUtil.stopRecord(mOnStopRecordCompletionListener);
					}
				}
			});
		}

		recordListView = (ListView) findViewById(R.id.recordList);
		recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
			// Each click flips isUseRecordFile on the shared bean, so the selection outlives this
			// screen.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((RecordDataBean) parent.getAdapter().getItem(position)).isUseRecordFile ^= true;
			}

		});
		mVoiceRecordListAdapter = new VoiceRecordListAdapter(this, PublicDataContainer.recordDataList, mVoiceRecordUtil,
				isStateConfirm);
		recordListView.setAdapter(mVoiceRecordListAdapter);

		// set previous checked state.
		for (int i = 0; i < PublicDataContainer.recordDataList.size(); i++) {
			recordListView.setItemChecked(i, PublicDataContainer.recordDataList.get(i).isUseRecordFile);
		}

		// Icons start from the singleton's state rather than assuming idle, since a recording may
		// already be running.
		changeMicImage(mVoiceRecordUtil.isRecording());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mVoiceRecordUtil.setOnPlayTimeChangeListener(mOnPlayTimeChangeListener);
	}

	/**
	 * Recording shows the stop selector and mic_on; otherwise the record selector and mic_off are
	 * shown.
	 */
	private final void changeMicImage(boolean isRecording) {
		recordButton.setImageResource(isRecording ? R.drawable.selector_phone_record_stop_button : R.drawable.selector_phone_record_button);
		micImageView.setImageResource(isRecording ? R.drawable.mic_on : R.drawable.mic_off);
	}

	private final void performStartRecordLayout() {
		changeMicImage(true);
		mVoiceRecordListAdapter.notifyDataSetChanged();
	}

	private final void performStopRecordLayout() {
		changeMicImage(false);
		mVoiceRecordListAdapter.notifyDataSetChanged();
	}

	/**
	 * Recording is blocked during playback by disabling the button; the pause and stop path
	 * enables it again.
	 */
	private final void performResumeAndStartPlayLayout() {
		recordButton.setEnabled(false);
		mVoiceRecordListAdapter.notifyDataSetChanged();
	}

	private final void performPauseAndStopPlayLayout() {
		recordButton.setEnabled(true);
		mVoiceRecordListAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Called by the list adapter for each row to bind its play button. The flags tell what that
	 * row is doing now: playing, paused or neither.
	 */
	public void onPlayHandle(final String recordFilePath, final ImageView recordPlayButton,
			final TextView playTimeTextView, final boolean isRecordSelected, final boolean isPlayItem,
			final boolean isPauseItem, final int position) {
		recordPlayButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				boolean isRecording = mVoiceRecordUtil.isRecording();
				// While recording, the first row shows a toast and other rows show a limit dialog,
				// so playback never starts during a recording.
				if (position == 0 && isRecording) {
					Toast.makeText(VoiceRecordActivity.this, R.string.toast_not_record_control_button,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (isRecording) {
					VoiceRecordListAdapter.showLimitPlayDlg(VoiceRecordActivity.this);
					return;
				}
				// Remembering this row's button and time view lets the time listener update that
				// row and lets onStop reset its icon.
				lastPlayButton = recordPlayButton;
				playingTimeTextView = playTimeTextView;

				if (isPlayItem) {
					mVoiceRecordUtil.pausePlay(new PlayUtil.OnPausePlayCompletionListener() {
						
						public void onCompletion(boolean isSuccess, String message) {
							recordPlayButton.setImageResource(R.drawable.icon_play_off);
							performPauseAndStopPlayLayout();
						}
					});
				} else if (isPauseItem) {
					mVoiceRecordUtil.resumePlay(new PlayUtil.OnResumePlayCompletionListener() {
						
						public void onCompletion(boolean isSuccess, String message) {
							recordPlayButton.setImageResource(R.drawable.icon_pause);
							performResumeAndStartPlayLayout();
						}
					});
				} else {
					// Starting a different file first stops any playing or paused file. startPlay
					// also receives the shared stop listener.
					if (mVoiceRecordUtil.isPlaying() || mVoiceRecordUtil.isPause()) {
						mVoiceRecordUtil.stopPlay(mOnStopPlayCompletionListener);
					}
					mVoiceRecordUtil.startPlay(recordFilePath, new PlayUtil.OnStartPlayCompletionListener() {
						
						public void onCompletion(boolean isSuccess, String message) {
							if (isSuccess) {
								performResumeAndStartPlayLayout();
							}
						}
					}, mOnStopPlayCompletionListener);
				}

			}
		});
	}

	
	/**
	 * Required by RecordItemHandle; nothing happens here.
	 */
	public void onBadgeHandle() {
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detached so timer ticks stop updating this screen's views while it is not in the
		// foreground.
		mVoiceRecordUtil.setOnPlayTimeChangeListener(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mVoiceRecordUtil != null) {
			// Only playback is paused when the screen stops; a running recording is not touched
			// here. The icon reset uses lastPlayButton, the button of the last row the user
			// tapped.
			if (mVoiceRecordUtil.isPlaying()) {
				mVoiceRecordUtil.pausePlay(new PlayUtil.OnPausePlayCompletionListener() {
					
					public void onCompletion(boolean isSuccess, String message) {
						if (isSuccess) {
							lastPlayButton.setImageResource(R.drawable.icon_play_off);
							performPauseAndStopPlayLayout();
						}
					}
				});
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		if (mVoiceRecordUtil != null) {
			// Playback is stopped with no callback, since the screen is closing and no layout
			// update is needed.
			mVoiceRecordUtil.stopPlay(null);
		}
	}
}
