/*
 * Shows the shared application's current form as a swipeable page preview and runs the work around
 * it: an attachment menu, full-form voice recording, GPS checks, a periodic temporary save and
 * navigation to the fill, save and attachment screens. onCreate reads the shared form state from
 * the application object, wires the buttons and starts the save loop, while the page pager is
 * built by initResourceViewPager, a protected final method this class does not call itself. The
 * activity is its own Runnable: the Handler reposts it so each run saves a draft under key 1L,
 * until onDestroy removes it. finish clears the shared application and AppData state so the next
 * form starts empty. The static currentPageView tracks the visible page so onResume and
 * onActivityResult can refresh it.
 */
package net.fenvedex.eform.phone;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.customviews.CustomViewPager;
import net.fenvedex.eform.customviews.EFormImageView;
import net.fenvedex.eform.customviews.OrientationChangeInterface;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.AttachmentDataBean;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.fillform.AbstractResultViewerActivity;
import net.fenvedex.eform.fillform.FullRecordingAgreeDialogFragment;
import net.fenvedex.eform.fillform.record.VoiceRecordActivity;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.FieldUtil;
import net.fenvedex.eform.util.PreferenceUtil;
import net.fenvedex.eform.util.RecordUtil;
import net.fenvedex.eform.util.TimerUtil;
import net.fenvedex.eform.util.VoiceRecordUtil;
import net.fenvedex.eform.util.draft.SaveContractDataWorker;
import net.fenvedex.eform.util.gps.GPSModule;

import org.json.JSONException;

/**
 * 이폼 프리뷰 액티비티.
 */
public abstract class AbstractPreViewActivity extends FragmentActivity implements Runnable,
		GPSModule.Delegate, FullRecordingAgreeDialogFragment.Handler {
	@SuppressWarnings("unused")
	private static final String TAG = AbstractPreViewActivity.class.getSimpleName();

	/**
	 * Result code a child screen can return to ask only for a redraw of the current page; -2
	 * differs from RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_OK_IMAGE_UPDATE = -2;
	/**
	 * Bundle key that keeps the recording consent across activity recreation.
	 */
	public final static String IS_FULL_RECORDING_AGREE = "IS_FULL_RECORDING_AGREE";
	protected TextView pageCountTextView;
	protected CustomViewPager previewViewPager;
	protected Button completeBtn;
	protected RelativeLayout attachMenuLayout;
	private Animation attachMenuCloseAnimation;
	private Animation attachMenuShowAnimation;
	private RelativeLayout recordTimeLayout;
	private TextView recordTimeTextView;
	@SuppressWarnings("unused")
	private static EFormImageView currentPageView;

	/**
	 * Static and assigned from the GPSModule singleton in onResume; it stays null unless the form
	 * requires GPS and the provider is enabled.
	 */
	private static GPSModule gpsModule;

	protected FormBean formBean;
	protected EFormApplication eFormApplication;
	protected ArrayList<ResourceBean> resourceList = new ArrayList<ResourceBean>();
	/**
	 * Draft index from the launching intent, 0 when absent, passed on unchanged to the save
	 * screen.
	 */
	private long savedIndex;
	/**
	 * Becomes true only after full recording has actually started, so the consent dialog is not
	 * shown again after recreation.
	 */
	private boolean mIsFullRecordingAgree;

	private VoiceRecordUtil mVoiceRecordUtil;
	private RecordUtil.OnStopRecordCompletionListener mOnStopRecordCompletionListener;
	private TimerUtil.OnTimeChangeListener mOnRecordTimeChangeListener;
	private CustomAlertDialog mTurnOnGPSDlg;

	protected SaveContractDataWorker saveContractDataWorker;
	protected Handler handler;
	protected PreferenceUtil.PreferenceData mPrefData;

	/**
	 * noSensor keeps the current orientation family but still allows its 180-degree flip, while
	 * sensor frees all four orientations.
	 */
	private OrientationChangeInterface orientationChangeInterface = new OrientationChangeInterface() {
		@Override
		public void sensor() {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		@Override
		public void noSensor() {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
	};

	protected GuestModeManager guestModeManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview_form_layout);

		eFormApplication = EFormApplicationCaster
				.getApplicationData(getApplicationContext());
		// Same object the application holds, so edits made on other screens show up here.
		formBean = eFormApplication.formBean;

		Intent intent = getIntent();
		savedIndex = intent.getLongExtra("SAVED_INDEX", 0L);

		// Created on demand because finish sets it to null; each new preview therefore starts with
		// an empty attachment bean.
		if (eFormApplication.attachmentData == null) {
			eFormApplication.attachmentData = new AttachmentDataBean();
		} // end if
		// Required-stroke display values are reset only on a fresh start, so a recreated activity
		// keeps the state from before.
		if (savedInstanceState == null) {
			FieldUtil.initDisplayRequiredStrokeValue(formBean.resources);

			mIsFullRecordingAgree = false;
		} else {
			mIsFullRecordingAgree = savedInstanceState.getBoolean(IS_FULL_RECORDING_AGREE, false);
		}

		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		TextView formNameTextView = (TextView) findViewById(R.id.formNameTextView);
		TextView fillFormTextView = (TextView) findViewById(R.id.fillFormTextView);
		pageCountTextView = (TextView) findViewById(R.id.pageCountTextView);
		Button attachedMenuShowButton = (Button) findViewById(R.id.attachedMenuShowButton);
		Button saveButton = (Button) findViewById(R.id.saveBtn);
		completeBtn = (Button) findViewById(R.id.completeBtn);

		recordTimeLayout = (RelativeLayout) findViewById(R.id.recordTimeLayout);
		recordTimeTextView = (TextView) findViewById(R.id.recordTimeTextView);
		attachMenuLayout = (RelativeLayout) findViewById(R.id.attachMenuLayout);

		Button cameraButton = (Button) findViewById(R.id.cameraButton);
		Button voiceButton = (Button) findViewById(R.id.voiceButton);
		Button emailButton = (Button) findViewById(R.id.emailButton);
		ImageView cancelButton = (ImageView) findViewById(R.id.cancelButton);

		formNameTextView.setSelected(true);
		formNameTextView.setText(formBean.name);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		fillFormTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(AbstractPreViewActivity.this, CardFillFormActivity.class);
				// The result comes back under LIST_FILL_FORM_RESULT in onActivityResult, either to
				// redraw the page or to jump to the edited resource.
				startActivityForResult(intent, CardFillFormActivity.LIST_FILL_FORM_RESULT);
			}
		});

		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(AbstractPreViewActivity.this, PictureAddActivity.class);
				startActivity(intent);
			}
		});
		voiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AbstractPreViewActivity.this,
						VoiceRecordActivity.class);
				startActivity(intent);
			}
		});

		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AbstractPreViewActivity.this,
						EmailAddActivity.class);
				startActivity(intent);
			}
		});

		this.attachMenuShowAnimation = AnimationUtils.loadAnimation(
				AbstractPreViewActivity.this, R.anim.attach_menu_show_slide_left);
		this.attachMenuCloseAnimation = AnimationUtils.loadAnimation(
				AbstractPreViewActivity.this, R.anim.attach_menu_close_slide_right);

		attachedMenuShowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The animation starts before the layout is made visible; the cancel button and
				// onBackPressed do the reverse with the close animation.
				attachMenuLayout.startAnimation(attachMenuShowAnimation);
				attachMenuLayout.setVisibility(View.VISIBLE);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachMenuLayout.startAnimation(attachMenuCloseAnimation);
				attachMenuLayout.setVisibility(View.GONE);
			}
		});

		/** 온라인 모드이고 게스트모드가 아니며 임시저장 설정이 꺼져있으면 저장버튼 숨기기. */
		boolean isHideSaveButton = AppData.isOfflineMode || guestModeManager.isGuestMode ? false
				: !PublicDataContainer.currentLoginData.serverConfigs.tempStorageConfig.use;
		// The condition parses as (offline || guest) ? false : !use, so offline or guest mode
		// always shows the button, and online mode hides it only when the server's temp storage
		// config is off.
		if (isHideSaveButton) {
			saveButton.setVisibility(View.GONE);
		} else {
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AbstractPreViewActivity.this, FormSaveActivity.class);
					intent.putExtra("SAVED_INDEX", savedIndex);
					// Request code 0; a RESULT_OK from the save screen closes this preview too.
					startActivityForResult(intent, 0);
				}
			});
		}

		// Singleton recorder; full recording is enabled from the start only when the form asks for
		// it.
		mVoiceRecordUtil = VoiceRecordUtil.getInstance();
		mVoiceRecordUtil.init(this);
		mVoiceRecordUtil.setOverallRecordingEnable(formBean.isFullRecording);

		// The timer row is hidden only when stopping succeeds, so a failed stop leaves the elapsed
		// time visible.
		mOnStopRecordCompletionListener = new RecordUtil.OnStopRecordCompletionListener() {
			@Override
			public void onCompletion(boolean isSucceeded, String msg) {
				if (isSucceeded) {
					recordTimeLayout.setVisibility(View.GONE);
				}
			}
		};

		mOnRecordTimeChangeListener = new TimerUtil.OnTimeChangeListener() {

			@Override
			public void onTimeChanged(final long mills) {
				// Only whole seconds update the label, e.g. 3000 ms updates it and 3500 ms is
				// skipped; runOnUiThread lets the timer call back from any thread.
				if ((int) (mills % 1000L) == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again inside the posted runnable because recording may have
							// stopped before it runs.
							if (recordTimeTextView != null && mVoiceRecordUtil != null && mVoiceRecordUtil.isRecording()) {
								recordTimeTextView.setText(TimerUtil.getTime(mills));
							}
						}
					});
				}
			}
		};

		// After recreation with consent saved as true the dialog is skipped; its agree path ends
		// in startFullRecording.
		if (formBean.isFullRecording && !mIsFullRecordingAgree) {
			FullRecordingAgreeDialogFragment.show(this);
		}

		/**
		 * 계약서 작성중 임시저장 워커.
		 */
		this.saveContractDataWorker = new SaveContractDataWorker(this);

		/** 임시저장 환경설정 불러오기 */
		mPrefData = new PreferenceUtil(this).getPreferenceData();

		// The draft loop runs only for a positive interval outside guest mode; the first save
		// comes after one second and run reschedules the rest.
		if (mPrefData.tempSaveInterval > 0 && !guestModeManager.isGuestMode) {
			handler = new Handler();
			handler.postDelayed(this, 1000);
		}// end if

	}

	@Override
	public void startFullRecording() {
		// Consent is stored only when recording really starts, so a failed start leaves it false
		// and the dialog returns on the next fresh creation.
		mVoiceRecordUtil.startRecord(new RecordUtil.OnStartRecordCompletionListener() {
			@Override
			public void onCompletion(boolean isSucceeded, String msg) {
				if (isSucceeded) {
					mIsFullRecordingAgree = true;
					mVoiceRecordUtil.setOverallRecordingEnable(true);

					performStartRecordLayout();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads the image fields of the visible page when coming back from another screen.
		if (currentPageView != null) {
			currentPageView.setImageField();
		}

		// Listeners are set again on every resume because onPause clears the time listener.
		mVoiceRecordUtil.setOnStopCompletionListeners(mOnStopRecordCompletionListener, null);
		mVoiceRecordUtil.setOnRecordTimeChangeListener(mOnRecordTimeChangeListener);
		if (mVoiceRecordUtil.isRecording()) {
			performStartRecordLayout();
		} else {
			recordTimeLayout.setVisibility(View.GONE);
		}
		/**
		 * GPS가 필요한 양식이면 GPS 사용 여부 확인 후 GPS 모듈 시작.
		 */
		if (formBean.requiredGPS) {
			// With the provider off, a dialog whose button finishes the activity is shown;
			// otherwise the shared module is started only if it is not already running.
			if (!GPSModule.isProviderEnabled(this)) {
				showTurnOnGPSDialog();
			} else {
				gpsModule = GPSModule.getInstance();
				if (!gpsModule.isRunning()) {
					gpsModule.start(this);
				}
				gpsModule.hasGPSData();
			}
		}

	}

	/**
	 * Shows the elapsed time at once instead of waiting for the next whole-second tick.
	 */
	private final void performStartRecordLayout() {
		recordTimeTextView.setText(mVoiceRecordUtil.getCurrentRecordingTime());

		recordTimeLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProviderEnabled(String provider) {
		hideTurnOnGPSDialog();
	}

	@Override
	public void onProviderDisabled(String provider) {
		showTurnOnGPSDialog();
	}

	@Override
	protected void onPause() {
		// Clearing the time listener stops the timer from updating views while paused; GPS is
		// stopped here and started again in onResume.
		mVoiceRecordUtil.setOnRecordTimeChangeListener(null);
		if (gpsModule != null) {
			gpsModule.stop();
		}
		super.onPause();
	}

	@Override
	public void onDialogBackPressed() {
		showExitDlg();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open attachment menu; only a second press asks to leave.
		if (attachMenuLayout.getVisibility() == View.VISIBLE) {
			attachMenuLayout.startAnimation(attachMenuCloseAnimation);
			attachMenuLayout.setVisibility(View.GONE);
		} else {
			showExitDlg();
		}
	}

	private final void showExitDlg() {
		CustomAlertDialog alertDialog = new CustomAlertDialog(this);
		// OK finishes the activity, which clears the shared form state; cancel only dismisses the
		// dialog.
		alertDialog.setTitle(R.string.go_to_menu).setMessage(R.string.dialog_message_fill_form_exit).setPositiveButton(R.string.ok, new CustomAlertDialog.ButtonClickListener() {
			@Override
			public void buttonClick() {
				finish();
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(IS_FULL_RECORDING_AGREE, mIsFullRecordingAgree);
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void finish() {
		// Drops the draft under key 1L, the same key run saves to; a NullPointerException is
		// printed so cleanup below still runs.
		try {
			eFormApplication.getTempStoreManager().remove(1L);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// formBean is replaced with an empty bean rather than null, while the other shared form
		// fields are set to null and the lists emptied.
		eFormApplication.formBean = new FormBean();
		eFormApplication.originalFormBean = null;
		eFormApplication.tempFormBean = null;
		eFormApplication.attachmentData = null;
		eFormApplication.imageFieldData = null;
		eFormApplication.signList.clear();
		eFormApplication.imageList.clear();
		resourceList = new ArrayList<>();

		// New empty static maps so field data from this form does not carry into the next one.
		AppData.fieldListMap = new HashMap<>();
		AppData.checkBaseGroupMap = new HashMap<>();

		// The recorder and GPS module are released before super.finish so nothing keeps running
		// after the screen closes.
		if (mVoiceRecordUtil != null) {
			mVoiceRecordUtil.release();
		}
		if (gpsModule != null) {
			gpsModule.finish();
		}

		VoiceRecordUtil.clearData(this);
		hideTurnOnGPSDialog();

		super.finish();
	}



    /**
     * 계약서 임시저장 worker 종료
     */
    @Override
    protected void onDestroy() {
        // Removing callbacks stops a pending save, and nulling the handler also stops a running
        // save from posting again, since run checks it.
        if (handler != null) {
            handler.removeCallbacks(this);
            handler = null;
        }// end if
        super.onDestroy();
    }
    protected final void initResourceViewPager() {
		previewViewPager = (CustomViewPager) findViewById(R.id.previewViewPager);
		// Keeps one page on each side of the current one alive, so at most three page views exist
		// at a time.
		previewViewPager.setOffscreenPageLimit(1);

		// Pages call this to turn the pager's touch handling and scrolling on or off, for example
		// while a page handles its own gestures.
		final CustomViewPager.ViewPagerInterface viewPagerInterface = new CustomViewPager.ViewPagerInterface() {
			@Override
			public void setTouchEvent(boolean useTouchEvent, boolean useScrolling) {
				previewViewPager.setUseTouchEvent(useTouchEvent);
				previewViewPager.setUseScrolling(useScrolling);
			}
		};

		// formBean is read again from the application so the pager shows the current form.
		formBean = eFormApplication.formBean;
		resourceList = formBean.resources;
		// The page count is fixed here; getCount keeps returning it even if the list changes
		// later.
		pageCount = resourceList.size();
		AppData.initFillFormData(this, resourceList);
		
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View pager, Object obj) {
				// Each page object is the view itself, so identity comparison is enough.
				return pager == obj;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// If building a page throws JSONException, the pager shows the splash background
				// and null is returned for that position.
				EFormImageView view = null;
				try {
					view = new EFormImageView(AbstractPreViewActivity.this,
							viewPagerInterface, resourceList.get(position));

					view.setScaleType(ImageView.ScaleType.MATRIX);
					container.addView(view);
				} catch (JSONException e) {
					previewViewPager.setBackgroundResource(R.drawable.ion_splash);
				} // end catch

				return view;
			}

			@Override
			public int getCount() {
				return pageCount;
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position,
					Object object) {
				// currentPageView is static and always holds the adapter's current primary page.
				// onResume and the request-12 result refresh the image fields of this page.
				currentPageView = (EFormImageView) object;
			}

			// The container is cast to CustomViewPager to remove the page view.
			@Override
			public void destroyItem(View container, int position, Object object) {
				((CustomViewPager) container).removeView((EFormImageView) object);
			}
		};

		previewViewPager.setAdapter(adapter);
		previewViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Stored so a later call to initResourceViewPager reopens the same page.
				pagePosition = position;
				
				// Every attached page, not only the new one, is resized and redrawn after a page
				// change.
				if (currentPageView != null) {
					CustomViewPager previewViewPager_ = previewViewPager;

					for (int i = 0; i < previewViewPager_.getChildCount(); i++) {
						EFormImageView iv = (EFormImageView) previewViewPager_.getChildAt(i);
						iv.sizeInit();
						iv.update();
					} // end for
				} // end if

				// Each number is padded to two characters, e.g. position 2 of 12 gives " 3 / 12".
				String str = String.format("%2d / %2d", position + 1, resourceList.size());
				pageCountTextView.setText(str);

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Restores the last selected page, 0 on first setup, and the label is set here because
		// onPageSelected may not fire for the initial item.
		previewViewPager.setCurrentItem(pagePosition, true);
		String str = String.format("%2d / %2d",
				previewViewPager.getCurrentItem() + 1, resourceList.size());
		pageCountTextView.setText(str);

	}

	private int pagePosition = 0;
	private int pageCount;

	private final void showTurnOnGPSDialog() {
		// Guards against stacking a second dialog when onResume and onProviderDisabled both ask
		// for it.
		if (mTurnOnGPSDlg != null && mTurnOnGPSDlg.isShowing()) {
			return;
		}
		// The dialog's button finishes the activity, so the preview cannot go on without GPS.
		mTurnOnGPSDlg = GPSModule.getTurnOnGPSDlg(this, new CustomAlertDialog.ButtonClickListener() {
			@Override
			public void buttonClick() {
				finish();
			}
		});
		mTurnOnGPSDlg.show();
	}

	private final void hideTurnOnGPSDialog() {
		// Does nothing when the dialog was never created, so finish can call it in every case.
		if (mTurnOnGPSDlg != null) {
			mTurnOnGPSDlg.cancel();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 0 from the save screen, LIST_FILL_FORM_RESULT from the card fill screen
		// and CONTRACT_RESULT_VIEWER from the result viewer.
		switch (requestCode) {

		case 0:
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		case CardFillFormActivity.LIST_FILL_FORM_RESULT:
			switch (resultCode) {
			// Only the visible page is redrawn; other pages refresh when they are selected.
			case RESULT_OK_IMAGE_UPDATE:
				if (currentPageView != null) {
					currentPageView.update();
					currentPageView.invalidate();
				}
				break;
			case RESULT_OK:
				// Jumps to the first page whose resource id matches the one edited; with no match
				// the page stays as it was.
				String resourceId = CurrentResource.getResourceId();

				for (int position = 0; position < resourceList.size(); position++) {
					if (resourceList.get(position).id.equals(resourceId)) {
						previewViewPager.setCurrentItem(position, true);
						break;
					}
				}
				break;
			}
            break;
		// A confirmed result from the contract viewer closes the preview as well.
		case AbstractResultViewerActivity.CONTRACT_RESULT_VIEWER:
			if (resultCode == RESULT_OK) {
				finish();
			}
            break;
		}
	}

    @Override
    public void run() {
        try {
            // The draft is always stored under key 1L with the form name; a failure is only logged
            // and the loop goes on.
            saveContractDataWorker.saveContract(1L, formBean.name, true, false, new SaveContractDataWorker.SaveContractListener() {
                @Override
                public void onSavedContract(boolean isSucceed, String errorMessage) {
                    if(isSucceed == false){
                        Log.e(getPackageName(), "failed to temporary saving contract.");
                    }// end if
                }});
        } catch (NullPointerException e) {
            // A NullPointerException is printed and swallowed so the next save is still scheduled.
            e.printStackTrace();
        }// end try catch

        if(handler != null){
            // The interval is in seconds, e.g. 30 reposts the save after 30000 ms.
            handler.postDelayed(this, mPrefData.tempSaveInterval * 1000);
        }// end if
    }
}
