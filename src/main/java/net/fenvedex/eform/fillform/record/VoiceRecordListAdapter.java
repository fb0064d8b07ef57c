/*
 * Binds each voice-recording entry to a list row that shows its name, playback time, a play
 * button, a use checkbox and a delete button. The hosting Context must implement RecordItemHandle:
 * each bind hands it the row's play button and time label through onPlayHandle, and toggling a
 * file's use flag calls onBadgeHandle. Two flags fixed at construction shape the rows. In the
 * confirm state use flags cannot change and deletion is hidden. Full-recording mode hides play and
 * delete and blocks turning a file off. Row 0 is treated as the file currently being recorded
 * whenever VoiceRecordUtil reports recording.
 */
package net.fenvedex.eform.fillform.record;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.adapters.custom.CustomBaseAdapter;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.RecordUtil;
import net.fenvedex.eform.util.TimerUtil;
import net.fenvedex.eform.util.VoiceRecordUtil;

public class VoiceRecordListAdapter extends CustomBaseAdapter<RecordDataBean> {
	private static final String TAG = "VoiceRecordListAdapter";

	/**
	 * Host callbacks, taken from the Context itself rather than passed in separately.
	 */
	private RecordItemHandle handle; 	
	private VoiceRecordUtil mVoiceRecordUtil;
	
	/**
	 * True when the form is being confirmed; use flags are then frozen and delete buttons hidden.
	 */
	private boolean mIsStateConfirm;
	/**
	 * Copied once from the application's form data in init, so a later change to the form's
	 * setting is not seen by this adapter.
	 */
	private boolean mIsFullRecording;
	
	public VoiceRecordListAdapter(Context context, List<RecordDataBean> dataList, VoiceRecordUtil voiceRecordUtil) {
		super(context, dataList);
		init(context, voiceRecordUtil,false);
	}

	public VoiceRecordListAdapter(Context context, List<RecordDataBean> dataList, VoiceRecordUtil voiceRecordUtil , boolean stateConfirm) {
		super(context, dataList);
		init(context, voiceRecordUtil, stateConfirm);
	}
	
	private void init(Context context, VoiceRecordUtil voiceRecordUtil, boolean stateConfirm) {
		// Precondition: the Context must implement RecordItemHandle, otherwise this cast throws
		// ClassCastException during construction.
		handle = (RecordItemHandle) context;
		mVoiceRecordUtil = voiceRecordUtil;
		
		mIsStateConfirm = stateConfirm;
		
		mIsFullRecording = EFormApplicationCaster.getApplicationData(context).formBean.isFullRecording;
	}

	@Override
	public View initGetDropDownView(int position, View convertView,	ViewGroup parent, LayoutInflater inflater) {
		// No drop-down rows are produced; this adapter only serves getView.
		return null;
	}

	@Override
	public final int getCount() {
		return dataList.size();
	}

	@Override
	public final RecordDataBean getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The id is just the position, so ids shift when an item is deleted and the list is
		// refreshed.
		return position;
	}

	@Override
	public final View initGetView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
		final RecordDataBean currentData = getItem(position);
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.record_list_layout, parent, false);
		}
		
		boolean isPlayFile = currentData.recordFilePath == mVoiceRecordUtil.getPlayFilePath() ? true : false;
		// Playing and paused only count for the row whose file is the one loaded in the player;
		// every other row reports both as false.
		boolean isPlaying = isPlayFile && mVoiceRecordUtil.isPlaying() ? true : false;
		boolean isPaused = isPlayFile && mVoiceRecordUtil.isPause() ? true : false;
		
		final TextView recordListNameTextView = (TextView) convertView.findViewById(R.id.recordListName);
		recordListNameTextView.setText(RecordUtil.fileNameFilter(currentData));
		
		final TextView recordPlayingTimeTextView = (TextView) convertView.findViewById(R.id.recordPlayingTime);
		// The time label shows "current / total" only for the loaded file while it plays or is
		// paused; otherwise it is removed from layout.
		if(isPlaying || isPaused){
			recordPlayingTimeTextView.setText(mVoiceRecordUtil.getCurrentPlayingTime() + " / " + TimerUtil.getTime(mVoiceRecordUtil.getPlayFileDuration()));
			recordPlayingTimeTextView.setVisibility(View.VISIBLE);
		} else {
			recordPlayingTimeTextView.setVisibility(View.GONE);
		}
		
		final ImageView recordPlayButton = (ImageView) convertView.findViewById(R.id.recordPlayButton);
		// Called on every bind, including recycled views, so the host receives the current button
		// and label and can update them while playback runs.
		handle.onPlayHandle(currentData.recordFilePath, recordPlayButton, recordPlayingTimeTextView, isPlayFile, isPlaying, isPaused, position);
		
		// In full-recording mode the play button is hidden after onPlayHandle, so the host still
		// gets the view even though the user cannot tap it.
		if(mIsFullRecording == true) {
			recordPlayButton.setVisibility(View.GONE);
		} else {
			recordPlayButton.setImageResource(isPlaying ? R.drawable.icon_pause : R.drawable.icon_play_off);
		}
		
		final CheckBox recordUseCheckBox = (CheckBox) convertView.findViewById(R.id.recordUseButton);
		recordUseCheckBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Blocking happens on ACTION_DOWN: returning true consumes the touch so the
				// checkbox never toggles and onClick never fires; returning false lets the normal
				// toggle and click go through.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// 첫 번째 항목이 녹음 중일 때는 파일 사용 여부를 바꿀 수 없음
					if(position == 0 && mVoiceRecordUtil.isRecording() == true) {
						Toast.makeText(context, R.string.toast_not_record_control_button, Toast.LENGTH_SHORT).show();
						return true;
					}
					
					// In full-recording mode every file must stay in use, so any attempt to change
					// the box is refused with a dialog.
					if(mIsFullRecording == true) {
						showCanNotTurnOffDlg(context);
						return true;
					} else {
						return false;
					}
				}
				
				return false;
			}
		});
		
		recordUseCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs, the CheckBox has already toggled, so isChecked() is
				// the new value the user chose.
				boolean checkedValue = recordUseCheckBox.isChecked();
				// In the confirm state the toggle is undone by restoring the bean's stored value,
				// and the bean itself is not changed.
				if(mIsStateConfirm == true) {
					recordUseCheckBox.setChecked(currentData.isUseRecordFile);
					showCanNotUseStateChangeDlg(context);
				} else {
					currentData.isUseRecordFile = checkedValue;
					// The host is told after the bean changes so it can recount the files that are
					// in use.
					handle.onBadgeHandle();
				}
				
				if(checkedValue == true) {
					recordListNameTextView.setTextColor(Color.WHITE);
				} else {
					recordListNameTextView.setTextColor(Color.GRAY);
				}
			}
		});
		
		// Set after the listeners are attached. setChecked does not invoke an OnClickListener, so
		// refreshing a recycled row does not run the click logic.
		recordUseCheckBox.setChecked(currentData.isUseRecordFile);
		
		ImageView recordDeleteButton = (ImageView) convertView.findViewById(R.id.recordDeleteButton);
		
		// Deletion is only wired when neither the confirm state nor full-recording mode is active;
		// otherwise the button is hidden.
		if(mIsStateConfirm == false && mIsFullRecording == false) {
			recordDeleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isRecording = mVoiceRecordUtil.isRecording();
					
					// 첫 번째 항목이 녹음 중일 때는 삭제 불가
					if(position == 0 && isRecording == true) {
						Toast.makeText(context, R.string.toast_not_record_control_button, Toast.LENGTH_SHORT).show();
						return;
					} else if(isRecording == false && currentData.isUseRecordFile == true) {
						showUseFileLimitDeleteDlg(context);
					} else if(isRecording == true) {
						showLimitDeleteDlg(context);
					} else {
						new CustomAlertDialog(context)
							.setTitle(R.string.dialog_title_voice_record_delete)
							.setMessage(R.string.dialog_message_voice_record_delete)
							.setPositiveButton(R.string.delete, new CustomAlertDialog.ButtonClickListener() {
								@Override
								public void buttonClick() {
									// The file on disk is deleted first, then the bean is removed
									// from the shared list, and notifyDataSetChanged rebinds the
									// rows so that positions shift.
									new File(currentData.recordFilePath).delete();
									dataList.remove(currentData);
									notifyDataSetChanged();
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.show();
					}
				}
			});
		} else {
			recordDeleteButton.setVisibility(View.GONE);
		}

		// The row being recorded is always grey. Other rows are white when in use and grey when
		// not, matching the checkbox state set above.
		if(position == 0 && mVoiceRecordUtil.isRecording() == true) {
			recordListNameTextView.setTextColor(Color.GRAY);
		} else if(recordUseCheckBox.isChecked() == true) {
			recordListNameTextView.setTextColor(Color.WHITE);
		} else {
			recordListNameTextView.setTextColor(Color.GRAY);
		}
		
		return convertView;
	}
	
	/**
	 * Implemented by the hosting Context. onBadgeHandle reacts to use-flag changes; onPlayHandle
	 * receives the per-row play state and views each time a row is bound.
	 */
	public interface RecordItemHandle {
		public void onBadgeHandle();
		public void onPlayHandle(String filePath, ImageView button, TextView textView, boolean isPlayFile, boolean isPlaying, boolean isPause, int position);
	}
	
	private static final void showLimitDeleteDlg(Context context) {
		new CustomAlertDialog(context)
				.setTitle(R.string.dialog_title_can_not_deleted)
				.setMessage(R.string.dialog_message_limit_delete)
				.setPositiveButton(R.string.ok, null)
				.show();
	}
	
	private static final void showUseFileLimitDeleteDlg(Context context) {
		new CustomAlertDialog(context)
			.setTitle(R.string.dialog_title_can_not_deleted)
			.setMessage(R.string.dialog_message_use_record_file_limit_delete)
			.setPositiveButton(R.string.ok, null)
			.show();
	}
	
	private static final void showCanNotUseStateChangeDlg(Context context) {
		new CustomAlertDialog(context)
		.setTitle(R.string.dialog_title_can_not_state_change)
		.setMessage(R.string.dialog_message_only_during_creation_can_be_changed)
		.setPositiveButton(R.string.ok, null)
		.show();
	}
	
	/**
	 * The only public dialog helper; it tells the user that playback is not possible and has a
	 * single OK button.
	 */
	public static final void showLimitPlayDlg(Context context) {
		new CustomAlertDialog(context)
		.setTitle(R.string.dialog_title_unable_play)
		.setMessage(R.string.dialog_message_limit_play)
		.setPositiveButton(R.string.ok, null)
		.show();
	}
	
	/**
	 * Shown when full-recording mode refuses to let a file be turned off.
	 */
	private static final void showCanNotTurnOffDlg(Context context) {
		new CustomAlertDialog(context)
			.setTitle(R.string.dialog_title_can_not_turn_off)
			.setMessage(R.string.dialog_message_impossible_to_turn_off_record_file)
			.setPositiveButton(R.string.confirm, null)
			.show();
	}
}
