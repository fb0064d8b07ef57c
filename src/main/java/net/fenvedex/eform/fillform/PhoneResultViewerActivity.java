/*
 * Shows the result viewer on phones. Save and complete are hidden, and the back button either
 * closes the slide-in attach menu or ends the screen. The menu's camera, voice and e-mail buttons
 * each open their screen with IS_STATE_CONFIRM set to true. Two record listeners hide the timer
 * layout when a recording stops successfully and show elapsed time on whole-second ticks. The send
 * button reads as private certification until SMS certification finishes. That certification
 * starts with request code 0, and an OK result marks it complete, relabels the button and sends if
 * gpsDataCheck passes.
 */
package net.fenvedex.eform.fillform;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.fillform.record.VoiceRecordActivity;
import net.fenvedex.eform.fillform.sms.ElectronicSignDescriptionActivity;
import net.fenvedex.eform.phone.EmailAddActivity;
import net.fenvedex.eform.phone.PictureAddActivity;
import net.fenvedex.eform.util.RecordUtil;
import net.fenvedex.eform.util.TimerUtil;

/**
 * Activity : SendAndResultViewer
 * 
 */

public class PhoneResultViewerActivity extends AbstractResultViewerActivity {

	/* views */
	private RelativeLayout recordTimeLayout;
	/**
	 * Protected so subclasses can reach the menu. Its visibility decides what the back press does.
	 */
	protected RelativeLayout attachMenuLayout;

	/* vars */
	private Animation attachMenuCloseAnimation;
	/**
	 * Intent extra key that is set to true for each screen opened from the attach menu.
	 */
	public static final String IS_STATE_CONFIRM = "isStateConfirm";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		recordTimeLayout = (RelativeLayout) findViewById(R.id.recordTimeLayout);

		/*
		 * 녹음 중지 시 UI 처리 관련 listener
		 */
		mOnStopRecordCompletionListener = new RecordUtil.OnStopRecordCompletionListener() {
			public void onCompletion(boolean isSuccess, String errorMessage) {
				// Only a successful stop hides the timer layout; other stops leave it as it is.
				if (isSuccess) 
				performStopRecordLayout();
			}
		};

		/*
		 * 녹음 시작 후 경과 시간 표시 관련 listener
		 */
		mOnRecordTimeChangeListener = new TimerUtil.OnTimeChangeListener() {
			@Override
			public void onTimeChanged(final long milliSeconds) {
				// Updates the label only on whole-second ticks, e.g. at 5000 ms but not 4900.
				if (((int) (milliSeconds % 1000L)) == 0) {
					// Views may only change on the UI thread. The check inside also skips the
					// update if recording stopped before the runnable ran.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (recordTimeTextView != null && mVoiceRecordUtil != null && mVoiceRecordUtil.isRecording()) {
								recordTimeTextView.setText(TimerUtil.getTime(milliSeconds));
							}
						}
					});
				}
			}
		};

		/* updating listener */
		mVoiceRecordUtil.setOnStopCompletionListeners(mOnStopRecordCompletionListener, null);

		/* Button handle-들..*/
		ImageView mBackButton = (ImageView) findViewById(R.id.backButton);
		Button mAttachedMenuShowButton = (Button) findViewById(R.id.attachedMenuShowButton);
		Button mSaveButton = (Button) findViewById(R.id.saveBtn);
		Button mCompleteButton = (Button) findViewById(R.id.completeBtn);
		this.attachMenuLayout = (RelativeLayout) findViewById(R.id.attachMenuLayout);
		Button mCameraButton = (Button) findViewById(R.id.cameraButton);
		Button mVoiceButton = (Button) findViewById(R.id.voiceButton);
		Button mEmailButton = (Button) findViewById(R.id.emailButton);
		ImageView mCloseButton = (ImageView) findViewById(R.id.cancelButton);
		
		// This screen shows results only, so the form's save and complete buttons are hidden.
		mSaveButton.setVisibility(View.GONE);
		mCompleteButton.setVisibility(View.GONE);
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PhoneResultViewerActivity.this, PictureAddActivity.class);
				intent.putExtra(IS_STATE_CONFIRM, true);
				startActivity(intent);
			}
		});
		
		mVoiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PhoneResultViewerActivity.this, VoiceRecordActivity.class);
				intent.putExtra(IS_STATE_CONFIRM, true);
				startActivity(intent);
			}
		});
		
		mEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PhoneResultViewerActivity.this, EmailAddActivity.class);
				intent.putExtra(IS_STATE_CONFIRM, true);
				startActivity(intent);
			}
		});
		/* initiate animations..*/
		final Animation attachMenuShowAnimation = AnimationUtils.loadAnimation(PhoneResultViewerActivity.this, R.anim.attach_menu_show_slide_left);
		// Kept in a field because onBackPressed plays the same close animation.
		attachMenuCloseAnimation = AnimationUtils.loadAnimation(PhoneResultViewerActivity.this, R.anim.attach_menu_close_slide_right);
		
		mAttachedMenuShowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The animation starts before the menu becomes visible, so it slides in instead of
				// appearing at once.
				attachMenuLayout.startAnimation(attachMenuShowAnimation);
				attachMenuLayout.setVisibility(View.VISIBLE);
				}
		});
		
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachMenuLayout.startAnimation(attachMenuCloseAnimation);
				attachMenuLayout.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * Method : executeSMSCertification()
	 * 설명 : SMS 인증 버튼의 클릭 시 발생 이벤트 정의.
	 */
	@Override
	protected void executeSMSCertification() {
		Intent intent = new Intent(PhoneResultViewerActivity.this, ElectronicSignDescriptionActivity.class);
		// Request code 0 is the one onActivityResult matches to finish certification.
		startActivityForResult(intent, 0);
	}

	/**
	 * Method : setTextOfSendButton().
	 * 설명 : 인증 상태에 따라 전송 버튼의 text 를 설정한다.
	 */
	@Override
	protected void setTextOfSendButton() {
		/* 인증처리 여부를 활성화 시켰고 && 인증처리가 완료된 상태가 아닌 경우. */
		if (eFormApplication.formBean.useAuthCheck	&& !mIsSMSCompleted) {
			((TextView) mSendButton).setText(R.string.private_certification);
		} else {
			((TextView) mSendButton).setText(R.string.transfer);
		}
	}

	@Override
	protected void performStartRecordLayout() {
		// Sets the label to the current recording time at once, instead of waiting for the first
		// whole-second tick.
		recordTimeTextView.setText(mVoiceRecordUtil.getCurrentRecordingTime());
		recordTimeLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void performStopRecordLayout() {
		recordTimeLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed(){
		// An open attach menu takes the first back press; only a back press with the menu closed
		// finishes the activity.
		if(attachMenuLayout.getVisibility() == View.VISIBLE){
			attachMenuLayout.startAnimation(attachMenuCloseAnimation);
			attachMenuLayout.setVisibility(View.GONE);
			
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class handles the result first; only the SMS certification result is handled
		// below.
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed certification leaves mIsSMSCompleted false and the button label
		// unchanged.
		if (requestCode == 0 && resultCode == RESULT_OK) {

			/* set private authentication flag */
			mIsSMSCompleted = true;
			/* change text of the button from 'SMS 인증' to '전송' */
			setTextOfSendButton();

			/* sending */
			if(gpsDataCheck()){ sendContract(); }
		}
	}
}
