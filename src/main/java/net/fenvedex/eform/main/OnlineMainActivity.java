/*
 * Runs the app's main screen while connected to a server, on top of AbstractMainActivity. onCreate
 * builds the data managers before the base setup and refills PublicDataContainer from saved state.
 * For signed-in users it also starts the contract resend service and fetches select groups; in
 * guest mode it cleans guest drafts and saves a sample draft. On tablets a semi-closed sliding
 * drawer shares the screen with a notice frame, and isNoticeFragmentVisible decides which one
 * shows. Cover-item callbacks handle bookmarks and downloads. A download first needs an offline
 * password, so it is parked in eventAction and replayed once a password is set. Switching offline
 * goes through loginProcess.executeForOffline, and onOfflineLogin starts OfflineMainActivity.
 */
package net.fenvedex.eform.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.artifex.mupdfdemo.PDFViewerActivity;
import com.artifex.mupdfdemo.PhonePDFViewerActivity;
import com.baoyz.swipemenulistview.SwipeMenuItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.BaseLoginProcess;
import net.fenvedex.eform.LoginActivity;
import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.customviews.SemiClosedSlidingDrawer;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.AttachmentDataBean;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.EformVolley;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.LoginDataBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.databeans.TssBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.content.ManagersConnector;
import net.fenvedex.eform.main.content.browser.CoverItemAdapter;
import net.fenvedex.eform.main.content.browser.ItemInfoManager;
import net.fenvedex.eform.main.content.notice.NoticeFragment;
import net.fenvedex.eform.main.content.resend.AbstractSendFailFragment;
import net.fenvedex.eform.services.ContractResendService;
import net.fenvedex.eform.model.SelectOption;
import net.fenvedex.eform.phone.InputOfflinePasswordActivity;
import net.fenvedex.eform.phone.OnlinePreViewActivity;
import net.fenvedex.eform.re.activities.ReOnlineFillFormActt;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.MenuContainUtil;
import net.fenvedex.eform.util.PreferenceUtil;
import net.fenvedex.eform.util.ResourceFileController;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.database.DownloadedItemManager;
import net.fenvedex.eform.util.database.FavoritesLocalManager;
import net.fenvedex.eform.util.database.OfflineItemManger;
import net.fenvedex.eform.util.database.UserManager;
import net.fenvedex.eform.util.draft.DraftsRecordFileContainer;
import net.fenvedex.eform.util.draft.SaveContractDataWorker;
import net.fenvedex.eform.util.draft.SimpleCryptoUtil;
import net.fenvedex.eform.util.draft.TempStoreManager;
import net.fenvedex.eform.util.draft.TemporaryContractData;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;
import net.fenvedex.eform.util.network.contract.InternalSelectGroupGetter;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;
import net.fenvedex.eform.util.network.mainitem.ContentDownloader;

/**
 * Implements the notice, manager, offline-login, download and cover-item callbacks, so fragments,
 * ContentDownloader and the login process all report back to this one activity.
 */
public class OnlineMainActivity extends AbstractMainActivity implements NoticeFragment.NoticeFrameEventListener,
		NoticeFragment.NoticeCountUpdater, ManagersConnector, BaseLoginProcess.HandleOfflineLogin,
		ContentDownloader.DownloadBrochureCallBack, ContentDownloader.DownloadFormCallBack,
		CoverItemAdapter.CoverItemViewHandler {

	// ++ Online Main Activity Specific private Fields ++
	private Intent contractResendServiceIntent;
	/**
	 * initSendFailList replaces this list whole, often on a background thread, and
	 * getSendFailureList reads it on the UI thread; volatile makes each newly published reference
	 * visible across those threads.
	 */
	private volatile List<AbstractSendFailFragment.SendFailItem> sendFailList = new ArrayList<AbstractSendFailFragment.SendFailItem>();
	/**
	 * Stored in onSaveInstanceState and read back in onCreate; onResume passes it to
	 * showNoticeFrame to place the drawer.
	 */
	public boolean isNoticeFragmentVisible;
	/**
	 * Assigned only on tablets in initMainContentDrawer, so showNoticeFrame, which dereferences
	 * it, must only run on tablets.
	 */
	protected SemiClosedSlidingDrawer mainContentDrawer;
	private FrameLayout noticeFrameLayout;
	private PreferenceUtil preferenceUtil;
	private ContentDownloader contentDownloader;
	private FavoritesLocalManager favoritesLocalManager;
	private FavoritesNetworkManager favoritesNetworkManager;
	private OfflineItemManger offlineItemManger;
	private DownloadedItemManager downloadedItemManager;
	private UserManager userManager;
	// request code
	public static final int REQUEST_CODE_FILL_FORM = -2;
	/**
	 * The pending download. downloadExecute sets it and the offline toggle clears it to null.
	 * After a new password is stored, a non-null action runs the download instead of switching to
	 * offline mode.
	 */
	public DownloadItemEventActionSaver eventAction;

	// ++ Interface for ManagersConnector ++
	@Override
	public ContentDownloader getContentDownloader() {
		return contentDownloader;
	}

	@Override
	public FavoritesLocalManager getFavoritesLocalManager() {
		return favoritesLocalManager;
	}

	@Override
	public FavoritesNetworkManager getFavoritesNetworkManager() {
		return favoritesNetworkManager;
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	@Override
	public RelativeLayout getIndicator(String message) {
		// Returns the shared progress layout; indicatorVisibility shows or hides it.
		return (RelativeLayout) findViewById(R.id.commonProgressBarLayout);
	}

	@Override
	public MainMenuListAdapter getMenuList() {
		// Guest mode gets a fixed guest menu; otherwise the menu is built from the current login
		// data.
		return new MainMenuListAdapter(this,
				GuestModeManager.getInstance().isGuestMode ? MenuContainUtil.getGuestModeMainMenu() : MenuContainUtil
						.getOnlineMainMenu(PublicDataContainer.currentLoginData));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flag is set before super.onCreate, so it already reads online mode while the base
		// setup runs.
		AppData.isOfflineMode = false;
		// The managers are created before super.onCreate, so the ManagersConnector getters already
		// return them if the base setup calls them.
		contentDownloader = new ContentDownloader(this);
		userManager = new UserManager(this);
		offlineItemManger = new OfflineItemManger(this);
		downloadedItemManager = new DownloadedItemManager(this);
		favoritesLocalManager = new FavoritesLocalManager(this);
		favoritesNetworkManager = new FavoritesNetworkManager(this);

		super.onCreate(savedInstanceState);

		preferenceUtil = new PreferenceUtil(this);

		// 로컬데이터에서 DataBeans들을 초기화 한다.
		if (!guestModeManager.isGuestMode) {
			// Static fields are lost when the process is recreated, while the saved bundle
			// survives. Each bean is restored only when its static slot is empty, so live values
			// are never overwritten.
			if (savedInstanceState != null) {
				if (PublicDataContainer.currentLoginData == null) {
					PublicDataContainer.currentLoginData = (LoginDataBean) savedInstanceState.getSerializable("LoginData");
					// The user id is taken from the restored login data, not saved separately.
					PublicDataContainer.currentUserId = PublicDataContainer.currentLoginData.getCurrentUserId();
				}

				if (PublicDataContainer.currentServerData == null)
					PublicDataContainer.currentServerData = (ServerDataBean) savedInstanceState.getSerializable("ServerData");

				if (PublicDataContainer.timeStampConf == null)
					PublicDataContainer.timeStampConf = (TssBean) savedInstanceState.getSerializable("TimeStampData");
			}
			// Volley Request Initialize
			if (!EformVolley.isInitialized())
				EformVolley.init(this);

			// Started only for signed-in users; onDestroy stops it when this intent is non-null.
			contractResendServiceIntent = new Intent(this, ContractResendService.class);
			startService(contractResendServiceIntent);
		}

		// A screen re-made from saved state lists the send failures before the restored fragments
		// build their views; otherwise onResume lists them.
		if (savedInstanceState != null)
			initSendFailList();

		// The right-hand frame is added to the main content frame before the tablet setup below
		// looks up its views.
		View rightFrameLayout = View.inflate(this, R.layout.eform_online_main_right_frame, null);

		mainContentFrame.addView(rightFrameLayout);

		// remove leftover guest temp data in background
		Thread guestDataCleaner = new Thread(new Runnable() {
			@Override
			public void run() {

				TempStoreManager manager = eFormApplication.getTempStoreManager();
				List<TemporaryContractData> list = manager.getList();
				for (int i = list.size() - 1; i >= 0; i--) {
					TemporaryContractData draft = list.get(i);
					// guest_mode_save (guest login 한 후, 자신이 만든 데이터
					// 저장소를 깔끔하게 해주기 위해 guest 데이터 삭제 해야한다.)
					if (!guestModeManager.isSavedSampleStorage && draft.userId.equals("guest") && draft.serverDataBean.address.equals("")) {
						manager.remove(draft.id);
					}
				}
			}
		});
		guestDataCleaner.start();

		// guest mode 일때 샘플 양식을 온라인메인 초기화시 한번 저장
		if (guestModeManager.isGuestMode) {

			if (!guestModeManager.isSavedSampleStorage) {
				// The cleaner must be done first, or it may remove the sample saved here.
				try {
					// Blocks the UI thread until the cleaner finishes; an interrupt only logs and
					// continues to the save.
					guestDataCleaner.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				SaveContractDataWorker saveContractWorker = new SaveContractDataWorker(this);
				// The sample form goes into the application-wide formBean before the worker saves
				// it.
				eFormApplication.formBean = guestModeManager.getStorageSample();

				// The sample is saved under the fixed id GUEST_MODE_SAMPLE_SAVE, with the sample form's name.
				saveContractWorker.saveContract(TempStoreManager.GUEST_MODE_SAMPLE_SAVE, eFormApplication.formBean.name, false, false, new SaveContractDataWorker.SaveContractListener() {
					@Override
					public void onSavedContract(boolean isSucess, String contractId) {
						if (isSucess) {
							// The flag is set only on success, so a failed save is tried again the
							// next time the activity is created.
							guestModeManager.isSavedSampleStorage = true;
						} else {
							Log.e("error", "Fail To Save Sample Store Data");
						}

					}
				});
			}
		} else
			getSelectGroupFromServer();

		// Defaults to hidden on a fresh start.
		if (savedInstanceState != null)
			isNoticeFragmentVisible = savedInstanceState.getBoolean("NOTICE_FRAGMENT_VISIBLE", false);
		else
			isNoticeFragmentVisible = false;

		// noticeFrameLayout must be assigned before calcNoticeFrameHeight reads its layout params.
		// The drawer listeners use the fade animations that initializeAnimations prepares.
		if (AppData.isTabletDevice) {
			noticeFrameLayout = (FrameLayout) findViewById(R.id.noticeContentFrameLayout);

			// initialize height of Notice layout
			calcNoticeFrameHeight();

			// prepare Animations to Show/Hide Notice layout
			initializeAnimations();

			// initialize MainContentDrawer
			initMainContentDrawer();
		} else {
			// Phones have no notice drawer; they get the online background and the offline toggle
			// labels instead.
			setMainBackgroundResource(R.drawable.background_online_main);
			onOfflineDirectionTextView.setText(R.string.description_change_offline_mode);
			onOfflineTextView.setText(R.string.off_line);
		}
	}

	@Override
	public void displayContents(int position) {
		super.displayContents(position);
	}

	@Override
	protected void handleTempSavedContract(final TempStoreManager manager, final TemporaryContractData contractData) {

		// Only drafts from the current server offer the dialog. A draft from the same server but
		// another user returns with no dialog.
		if (contractData.serverDataBean.equals(PublicDataContainer.currentServerData)) {
			if (!contractData.userId.equals(PublicDataContainer.currentUserId)) {
				return;
			}

			dialog = new CustomAlertDialog(this).setTitle(R.string.temporary_data_saving_exists)
					.setMessage(R.string.temporary_data_saving_exists_description)
					.setPositiveButton(R.string.go_to_form, new CustomAlertDialog.ButtonClickListener() {
						@Override
						public void buttonClick() {
							try {
								// The form, attachments and optional voice records are decrypted
								// in turn. Any exception stops the opening and is only logged.
								FormBean formBean = (FormBean) SimpleCryptoUtil.byteDecrypt(contractData.contractForm);
								if (eFormApplication.attachmentData == null) {
									eFormApplication.attachmentData = new AttachmentDataBean();
								}

								eFormApplication.attachmentData.attachmentList = (ArrayList) SimpleCryptoUtil
										.byteDecrypt(contractData.attachments);

								// Records are optional. When present, they are written back to
								// files for the form's record list before the form screen opens.
								if (contractData.records != null) {
									DraftsRecordFileContainer recordContainer = new DraftsRecordFileContainer(OnlineMainActivity.this);
									recordContainer.writeDataListToFiles(
											formBean.recordList,
											(List) SimpleCryptoUtil.byteDecrypt(contractData.records),
											DraftsRecordFileContainer.DraftOpener.TEMPORARY_SAVE);
								}
								// Tablets open the fill-form screen and phones the preview screen,
								// the same choice downloadFormCallBack makes.
								Intent fillFormIntent = new Intent(OnlineMainActivity.this,  AppData.isTabletDevice ? ReOnlineFillFormActt.class : OnlinePreViewActivity.class);
								moveToFillFormScreen(formBean, fillFormIntent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton(R.string.delete_form, new CustomAlertDialog.ButtonClickListener() {
						@Override
						public void buttonClick() {
							// Deleting removes the entry with id AUTO_SAVE, the same id that
							// clearTempStorageItems keeps.
							manager.remove(TempStoreManager.AUTO_SAVE);
						}
					}).setCancelable(false);

			dialog.show();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (AppData.isTabletDevice) {
			// Returning to the activity on a tablet hides the notice. The onResume call that
			// follows then sees false and opens the drawer.
			if (isNoticeFragmentVisible)
				closeNoticeFrame();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppData.isTabletDevice) {
			// Places the drawer to match the saved or current notice flag.
			showNoticeFrame(isNoticeFragmentVisible);
			if (!guestModeManager.isGuestMode) {
				// Shows the user's display name, or the user id when the name is empty.
				String userName = PublicDataContainer.currentLoginData.getUserProperty("user.userName");
				mainTitleFragment.mUserStateTextView.setText(userName.length() > 0 ? userName : PublicDataContainer.currentUserId);
				// When the server turns temporary storage off, the first resume clears drafts,
				// offline items and the offline password, then shows a notice once. The
				// showStorageOffDlg preference records that this ran. When storage is on again,
				// the preference is reset, so a later switch-off runs the cleanup again. Example:
				// off, then off again, then on, then off runs the cleanup on the first and last
				// resumes only.
				if (!PublicDataContainer.currentLoginData.serverConfigs.tempStorageConfig.use) {
					// This early return also skips the updateMenuList call at the end of the
					// method.
					if (preferenceUtil.getPreferenceData().showStorageOffDlg)
						return;

					preferenceUtil.showStorageOffDlg(true).commit();
					clearTempStorageItems();
					clearUserOfflineItems();
					resetCurrentUserOffPass();

					CustomAlertDialog dialog = new CustomAlertDialog(this);
					dialog.setTitle(R.string.notice_storage_function_changed_title);
					dialog.setMessage(R.string.storage_function_changed_description);
					dialog.setPositiveButton(android.R.string.ok, null);
					dialog.show();
				} else {
					preferenceUtil.showStorageOffDlg(false).commit();
				}
			} else {
				mainTitleFragment.mUserStateTextView.setText(R.string.guest_mode);
				mainTitleFragment.mUserStateTextView.setVisibility(View.VISIBLE);
			}
		}
		updateMenuList(null);
	}

	private void initializeAnimations() {
		// The fade-out start is delayed by the configured animation duration, in milliseconds.
		noticeFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		noticeFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		noticeFadeOut.setStartOffset(getResources().getInteger(R.integer.animation_durations));
	}

	private void initMainContentDrawer() {
		// calcMainContentHeight needs the drawer assigned, because it sets the drawer's
		// semi-closed size.
		mainContentDrawer = (SemiClosedSlidingDrawer) findViewById(R.id.contentDrawer);

		calcMainContentHeight();

		mainContentDrawer.setOnDrawerAnimateOpenListener(new SemiClosedSlidingDrawer.OnDrawerAnimateOpenListener() {
			@Override
			public void onDrawerBeforeOpen() {
				// Opening removes the top padding, so the content fills the whole drawer.
				mainContentDrawer.getContent().setPadding(0, 0, 0, 0);
			}

			@Override
			public void onDrawerAfterOpened() {
				// The notice fades out only after the drawer has fully opened over it.
				noticeFrameLayout.startAnimation(noticeFadeOut);
				noticeFrameLayout.setVisibility(View.INVISIBLE);
			}
		});

		mainContentDrawer.setOnDrawerCloseListener(new SemiClosedSlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerBeforeClose() {
				// The notice fades in before closing starts, so it is visible as the drawer slides
				// down.
				noticeFrameLayout.startAnimation(noticeFadeIn);
				noticeFrameLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onDrawerAfterClosed() {
				// Top padding equals the drawer height minus the semi-closed size. Example: with a
				// measured height of 1000 and a semi-closed size of 700, the padding is 300 and
				// the content sits in the lower 700 pixels.
				mainContentDrawer.getContent().setPadding(0, mainContentDrawer.getMeasuredHeight() - mainContentDrawer.getSemiClosedContentSize(), 0, 0);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones onCreate reads back and the extras moveToFillFormScreen sends.
		outState.putSerializable("LoginData", PublicDataContainer.currentLoginData);
		outState.putSerializable("ServerData", PublicDataContainer.currentServerData);
		outState.putSerializable("TimeStampData", PublicDataContainer.timeStampConf);
		outState.putBoolean("NOTICE_FRAGMENT_VISIBLE", isNoticeFragmentVisible);
	}

	@Override
	protected void customOnBackPressed() {
		// 온라인 메인 액티비티 완전 종료
		if (AppData.isTabletDevice) {
			// On tablets, the first back press with the notice open only hides the notice; the
			// exit dialog comes on the next press.
			if (isNoticeFragmentVisible) {
				isNoticeFragmentVisible = false;
				showNoticeFrame(isNoticeFragmentVisible);
				return;
			}
		}

		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setTitle(R.string.close_eform);
		dialog.setMessage(R.string.do_you_want_close_eform);
		dialog.setPositiveButton(android.R.string.yes, new CustomAlertDialog.ButtonClickListener() {
			@Override
			public void buttonClick() {
				// guest mode 일때 접속종료시에 데이터 삭제
				if (guestModeManager.isGuestMode) {
					// The list is re-read on each step and walked from the end, so removing an
					// entry does not shift those still to be checked.
					TempStoreManager manager = eFormApplication.getTempStoreManager();
					for (int i = manager.getList().size() - 1; i >= 0; i--) {
						if (manager.getList().get(i).userId.equals("guest") && manager.getList().get(i).serverDataBean.address.equals(""))
							manager.remove(manager.getList().get(i).id);
					}
				}
				// exit first sends the logout request for signed-in users, via onlineServiceExit,
				// then runs the base exit.
				exit();
			}
		}).setNegativeButton(android.R.string.no, null);
		dialog.show();
	}

	private void onlineServiceExit() {
		if (!guestModeManager.isGuestMode)
			logoutRequest();
	}

	@Override
	public void exit() {
		onlineServiceExit();
		super.exit();
	}

	@Override
	public void onClose() {
		closeNoticeFrame();
	}

	private void getSelectGroupFromServer() {
		// The request runs only when no groups are cached, so a group map already held by
		// PublicDataContainer skips the network call.
		if (PublicDataContainer.serverSelectGroups == null || PublicDataContainer.serverSelectGroups.size() <= 0) {
			InternalSelectGroupGetter getter = new InternalSelectGroupGetter(this);
			getter.getSelectGroup(new InternalSelectGroupGetter.OnGetSelectGroup() {
				@Override
				public void getSelectGroup(boolean isSuccess, String address, Map<String, List<SelectOption>> groups) {
					if (!isSuccess) {
						CustomAlertDialog dialog = new CustomAlertDialog(OnlineMainActivity.this);
						dialog.setTitle(R.string.select_groups_error);
						dialog.setMessage(R.string.failed_to_getting_select_groups);
						dialog.setPositiveButton(android.R.string.yes, new CustomAlertDialog.ButtonClickListener() {
							@Override
							public void buttonClick() {
								// Choosing yes runs the whole fetch again; choosing no just closes
								// the dialog.
								getSelectGroupFromServer();
							}
						});
						dialog.setNegativeButton(android.R.string.no, null);
						dialog.show();
					}
					PublicDataContainer.serverSelectGroups = groups;
				}
			});
		}
	}

	// +++ NoticeCountUpdater Listener +++
	@Override
	public void update(int count) {
		// The notice button's label shows the count as plain digits.
		mainTitleFragment.mNoticeBtn.setText(Integer.toString(count));

	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// -------------------- Interface for ManagersConnector ---------------------
	@Override
	public DownloadedItemManager getDownloadedItemManager() {
		return downloadedItemManager;
	}

	@Override
	public OfflineItemManger getOfflineItemManger() {
		return offlineItemManger;
	}

	@Override
	public UserManager getUserManager() {
		return userManager;
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	private void calcNoticeFrameHeight() {
		// measure(0, 0) uses UNSPECIFIED specs, so the title has a measured height before layout.
		// Example: with a display height of 1600, a title of 100 and 40 percent, the height is
		// 1500 × 40 / 100 = 600.
		mainTitleFragment.mTitleLayout.measure(0, 0); // Set measured variables
		int height = (displaySize.y - mainTitleFragment.mTitleLayout.getMeasuredHeight()) * getResources().getInteger(R.integer.notice_frame_height_percent)
				/ 100;

		noticeFrameLayout.getLayoutParams().height = height;
	}

	private void calcMainContentHeight() {
		mainTitleFragment.mTitleLayout.measure(0, 0); // Set measured variables
		// Uses the remaining percentage of the same space. With the numbers above it is 1500 × 60
		// / 100 = 900; integer division can drop a pixel between the two heights.
		int height = (displaySize.y - mainTitleFragment.mTitleLayout.getMeasuredHeight()) * (100 - getResources().getInteger(R.integer.notice_frame_height_percent))
				/ 100;

		mainContentDrawer.setSemiClosedContentSize(height);
	}

	/**
	 * Showing the notice closes the drawer to uncover it; hiding the notice opens the drawer over
	 * it. A request that arrives while the drawer is moving, or when it is already in the target
	 * state, does nothing.
	 */
	public void showNoticeFrame(boolean isVisible) {
		if (isVisible) {
			if (mainContentDrawer.isOpened() && !mainContentDrawer.isMoving()) {
				mainContentDrawer.animateClose();
			}
		} else {
			// open content drawer to hide notice frame
			if (!mainContentDrawer.isOpened() && !mainContentDrawer.isMoving()) {
				mainContentDrawer.animateOpen();
			}
		}
	}

	private void closeNoticeFrame() {
		// The flag is cleared first, so the saved state and the drawer position agree.
		isNoticeFragmentVisible = false;
		showNoticeFrame(isNoticeFragmentVisible);
	}

	@Override
	protected void onDestroy() {
		// The select-group request is cancelled by its tag only for signed-in users who are not in
		// the middle of a guest logout.
		if (!guestModeManager.isGuestMode && !guestModeManager.isGuestModeLogingout)
			RequestUtil.cancelRequest("GET_INTERNAL_SELECT_GROUP");
		if (contractResendServiceIntent != null)
			stopService(contractResendServiceIntent);

		super.onDestroy();
	}

	@Override
	public void onOpen() {
	}

	// +++ Methods for HandleOfflineLogin Listener +++
	@Override
	public void onOfflineLogin(final boolean isSuccess, boolean isPasswordExists) {
		// On success, the offline screen starts, the online session is logged out and this
		// activity finishes. On failure, only tablets show a retry dialog here.
		if (isSuccess) {
			// start offline mode
			Intent intent = new Intent(OnlineMainActivity.this, OfflineMainActivity.class);
			startActivity(intent);
			onlineServiceExit();
			finish();
			loginProcess = null;
		} else if (AppData.isTabletDevice)
			showPassIncorrectDlg(isPasswordExists);

	}

	public void showInitOffPasswordDlg(String message) {
		CustomAlertDialog initPasswordDlg = OnOffSwitchDlgCollection.createInitPassDlg(this, message, new OnOffSwitchDlgCollection.HandlePasswordIncorrect() {
			@Override
			public void passwordIncorrect(int errorMode) {
				// Each error mode from the setup dialog maps to a title and message; the retry
				// dialog then reopens password setup.
				String title = "", message = "";
				switch (errorMode) {
				case OnOffSwitchDlgCollection.FIRST_PW_TEXT_VIEW_EMPTY:
					title = getString(R.string.invalid_offline_password);
					message = getString(R.string.pw_not_valid_please_try_again);
					break;
				case OnOffSwitchDlgCollection.SECOND_PW_TEXT_VIEW_EMPTY:
					title = getString(R.string.pw_not_match);
					message = getString(R.string.pw_not_valid_try_again);
					break;

				default:
					title = getString(R.string.pw_not_match);
					message = getString(R.string.pw_not_match_please_try_again);
					break;
				}
				createPassIncorrectDlg(title, message);
			}
		}, new OnOffSwitchDlgCollection.HandleInputPassword() {
			@Override
			public void inputPassword(String password) {
				// A password made only of whitespace is rejected, and the setup dialog is offered
				// again.
				if (password.trim().length() <= 0) {
					emptyPasswordDlg();
					return;
				}
				// After saving the password, a pending download runs instead of the offline login.
				userManager.setOfflinePassword(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId, password);
				if (eventAction != null) {
					eventAction.eventAction();
					return;
				}

				loginProcess.executeForOffline(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId, password,
						OnlineMainActivity.this);
			}
		}, null);
		initPasswordDlg.show();
	}

	private void emptyPasswordDlg() {
		CustomAlertDialog dialog = OnOffSwitchDlgCollection.reCreatePasswordDlg(this, new CustomAlertDialog.ButtonClickListener() {
			@Override
			public void buttonClick() {
				showInitOffPasswordDlg(null);
			}
		});
		dialog.show();
	}

	public void showEnterPasswordDlg() {
		CustomAlertDialog passDlg = OnOffSwitchDlgCollection.createEnterOfflinePasswordDialog(this, new OnOffSwitchDlgCollection.HandleInputPassword() {
			@Override
			public void inputPassword(String password) {
				// The entered password is checked by the offline login, whose result arrives in
				// onOfflineLogin.
				loginProcess.executeForOffline(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId, password, OnlineMainActivity.this);
			}
		});
		passDlg.show();
	}

	private void createPassIncorrectDlg(String title, String message) {
		CustomAlertDialog dialog = OnOffSwitchDlgCollection.createPasswordIncorrectDlg(this, title, message, new CustomAlertDialog.ButtonClickListener() {
			@Override
			public void buttonClick() {
				showInitOffPasswordDlg(null);
			}
		});
		dialog.show();
	}

	private void showPassIncorrectDlg(boolean isPasswordExists) {
		// Both branches lead back to the enter-password dialog. Only the first dialog differs,
		// chosen by whether a password already exists.
		if (isPasswordExists) {
			CustomAlertDialog dialog = OnOffSwitchDlgCollection.reCreatePasswordDlg(this, new CustomAlertDialog.ButtonClickListener() {
				@Override
				public void buttonClick() {
					showEnterPasswordDlg();
				}
			});
			dialog.show();
		} else {
			CustomAlertDialog dialog = OnOffSwitchDlgCollection.passwordIncorrectDlg(this, new CustomAlertDialog.ButtonClickListener() {
				@Override
				public void buttonClick() {
					showEnterPasswordDlg();
				}
			});
			dialog.show();
		}
	}

	/**
	 * The entry with id AUTO_SAVE is never removed. The result is true only when at least one other entry
	 * was removed.
	 */
	private boolean clearTempStorageItems() {
		// Walks the list from the end and removes every entry except the auto-save one; a
		// NullPointerException stops the loop and is only logged.
		boolean clearSuccess = false;
		TempStoreManager tempStorageManager = eFormApplication.getTempStoreManager();
		List<TemporaryContractData> itemsList = tempStorageManager.getList();

		try {
			for (int i = itemsList.size() - 1; i >= 0; i--) {
				TemporaryContractData removeItem = itemsList.get(i);
				if (removeItem.id != TempStoreManager.AUTO_SAVE) {
					if (!clearSuccess)
						clearSuccess = true;

					tempStorageManager.remove(removeItem.id);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return clearSuccess;
	}

	private boolean clearUserOfflineItems() {
		boolean clearSuccess = false;
		final OfflineItemManger offlineItemManger = new OfflineItemManger(this);

		// The offline item records of the current user on the current server are deleted.
		if (offlineItemManger.getCurrentUserItems(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId).size() > 0) {
			offlineItemManger.deleteCurrentUserItems(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId);
		}

		final DownloadedItemManager downloadedItemManager = new DownloadedItemManager(this);
		List<BaseCoverBean> downloadedItems = downloadedItemManager.getDownloadedItems(PublicDataContainer.currentServerData);
		// Each downloaded item's resource file is named after its id. Example: id F7 gives F7.json
		// in the resource folder. Items that are not brochures are read as form covers.
		for (BaseCoverBean itemBean : downloadedItems) {
			String fileName = null;
			if (itemBean instanceof BrochureCoverBean) {
				fileName = String.format("%s.json", ((BrochureCoverBean) itemBean).id);
			} else {
				fileName = String.format("%s.json", ((FormCoverBean) itemBean).id);
			}

			File resourceFolder = ResourceFileController.getResourceFolder(OnlineMainActivity.this);
			File file = new File(resourceFolder.getAbsolutePath(), fileName);
			file.delete();
			if (!clearSuccess)
				clearSuccess = true;
		}
		// Once the files are gone, the downloaded-item records for the current server are deleted.
		if (downloadedItems.size() > 0)
			downloadedItemManager.deleteItems(PublicDataContainer.currentServerData);
		return clearSuccess;
	}

	private boolean resetCurrentUserOffPass() {
		boolean isReseted = false;
		UserManager userManager = new UserManager(this);
		String offPassword = userManager.getOfflinePassword(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId);

		// A zero-length stored password counts as none throughout this class. Storing one here
		// makes downloadExecute and the offline toggle ask for a new password.
		if (offPassword.length() > 0) {
			userManager.setOfflinePassword(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId, "");
			isReseted = true;
		}

		return isReseted;
	}

	// +++ Interface methods for DownloadFormCallBack +++
	@Override
	public void downloadFormCallBack(boolean isSucess, String message, FormBean formBean) {
		// The indicator is hidden first. A message that messageFromNetworkError recognises gives a
		// connection dialog; any other failure says the form does not exist.
		indicatorVisibility(false, null);
		if (isSucess) {
			Intent intent = new Intent(OnlineMainActivity.this, AppData.isTabletDevice ? ReOnlineFillFormActt.class : OnlinePreViewActivity.class);
			moveToFillFormScreen(formBean, intent);
		} else {
			CustomAlertDialog dialog = new CustomAlertDialog(this);
			if (BaseNetworkModule.ResponseErrorWorker.messageFromNetworkError(message)) {
				dialog.setTitle(R.string.connection_failed);
				dialog.setMessage(R.string.failed_to_connect_server);
			} else {
				dialog.setTitle(R.string.invalid_form);
				dialog.setMessage(R.string.not_exist_form_on_sever);
			}
			dialog.setPositiveButton(android.R.string.ok, null);
			dialog.show();
		}
	}

	// +++ Interface methods for DownloadBrochureCallBack +++
	@Override
	public void downloadBrochureCallBack(boolean isSucess, String message, BrochureCoverBean coverBean, File file) {
		indicatorVisibility(false, null);
		if (isSucess) {
			// The brochure is kept in PublicDataContainer, and the viewer gets the downloaded
			// file's path as its data Uri.
			PublicDataContainer.currentBrochureData = coverBean;
			Intent intent = new Intent(OnlineMainActivity.this, (AppData.isTabletDevice ? PDFViewerActivity.class : PhonePDFViewerActivity.class));
			intent.putExtra("BROCHURE_NAME", coverBean.name);
			intent.putExtra("isOfflineMode", false);
			intent.setData(Uri.parse(file.getAbsolutePath()));
			startActivity(intent);
		} else {
			CustomAlertDialog dialog = new CustomAlertDialog(this);
			if (BaseNetworkModule.ResponseErrorWorker.messageFromNetworkError(message)) {
				dialog.setTitle(R.string.connection_failed);
				dialog.setMessage(R.string.failed_to_connect_server);
			} else {
				dialog.setTitle(R.string.read_brochure_failed);
				dialog.setMessage(R.string.brochure_file_is_not_normal_pdf_file);
			}
			dialog.setPositiveButton(android.R.string.ok, null);
			dialog.show();
		}
	}

	private boolean saveItem(BaseCoverBean item) {
		// Saves the item's data, marks it downloaded and records it as an offline item for the
		// current user. An IOException returns false, and the item is not marked or recorded.
		ItemInfoManager itemInfoManager = new ItemInfoManager(this, null);
		try {
			itemInfoManager.saveItem(item);
			item.needUpdate = BaseCoverBean.SaveStatus.DOWNLOADED;
			getOfflineItemManger().add(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId, item);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// +++ Common Interface methods +++

	@Override
	public void bookmarkButtonHandler(final BaseCoverBean item, View bookmarkButton) {
		// The icon matches the current favorite state before the click handler is attached.
		initBookmarkButton(item, bookmarkButton);
		final View button = bookmarkButton;
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bookmarkExecute(item, button);
			}
		});
	}

	private void initBookmarkButton(BaseCoverBean item, View bookmarkButton) {
		((ImageView) bookmarkButton).setImageResource(item.isFavorite ? R.drawable.favorite_bookmark_on : R.drawable.favorite_bookmark_off);
	}

	@Override
	public void initBookmarkButton(BaseCoverBean item, SwipeMenuItem bookmarkButton) {
		// On swipe menus the favorite state is shown by the item's background colour.
		bookmarkButton.setBackground(item.isFavorite ? R.color.color_form_swipe_menu_item_press_background : R.color.base_green_color);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void bookmarkExecute(final BaseCoverBean item, final View bookmarkButton) {
		// Guest mode toggles only the in-memory favorites list, at once. Signed-in users change
		// the flag, list and button only after the server call succeeds.
		final boolean isBrochure = item instanceof BrochureCoverBean;
		String itemId = isBrochure ? (((BrochureCoverBean) item).id) : (((FormCoverBean) item).id);
		if (guestModeManager.isGuestMode) {
			String id = null;
			if (item.isFavorite) {
				id = itemId;
				if (AppData.isTabletDevice)
					((ImageView) bookmarkButton).setImageResource(R.drawable.favorite_bookmark_off);
				else
					bookmarkButton.setBackgroundResource(R.color.base_green_color);
				item.isFavorite = false;
				// The loop breaks right after the removal, so the iterator is never advanced over
				// the changed list.
				for (FavoritesNetworkManager.FavoritesData favoriteData : PublicDataContainer.favorites) {
					if (favoriteData.id.equals(id)) {
						PublicDataContainer.favorites.remove(favoriteData);
						break;
					}
				}
			} else {
				id = itemId;
				item.isFavorite = true;
				FavoritesNetworkManager.FavoritesData data = new FavoritesNetworkManager.FavoritesData();
				data.id = id;
				data.name = item.name;
				data.desc = item.desc;
				data.type = isBrochure ? BrochureCoverBean.TYPE : "form";
				// A new favorite is ordered after the existing ones. Example: with three favorites
				// it gets order 3.
				data.order = PublicDataContainer.favorites.size();
				if (isBrochure)
					data.selectedFormsWithBrochure = ((BrochureCoverBean) item).selectedForms;
				PublicDataContainer.favorites.add(data);
				if (AppData.isTabletDevice)
					((ImageView) bookmarkButton).setImageResource(R.drawable.favorite_bookmark_on);
				else
					bookmarkButton.setBackgroundResource(R.color.color_form_swipe_menu_item_press_background);
			}
		} else {
			if (item.isFavorite) {
				final String id = itemId;
				favoritesNetworkManager.removeFavoriteTag(item, new BaseNetworkModule.ResponseCallBack() {
					@Override
					public void callBack(boolean isSuccess, String message) {
						if (!isSuccess)
							return;

						if (AppData.isTabletDevice)
							((ImageView) bookmarkButton).setImageResource(R.drawable.favorite_bookmark_off);
						else
							bookmarkButton.setBackgroundResource(R.color.base_green_color);
						item.isFavorite = false;
						for (FavoritesNetworkManager.FavoritesData data : PublicDataContainer.favorites) {
							if (data.id.equals(id)) {
								PublicDataContainer.favorites.remove(data);
								break;
							}
						}
					}
				});
			} else {
				final String id = itemId;
				favoritesNetworkManager.setFavoriteTag(item, new BaseNetworkModule.ResponseCallBack() {
					@SuppressWarnings("deprecation")
					@Override
					public void callBack(boolean isSuccess, String message) {
						if (!isSuccess)
							return;
						FavoritesNetworkManager.FavoritesData data = new FavoritesNetworkManager.FavoritesData();
						data.id = id;
						data.name = item.name;
						data.desc = item.desc;
						data.type = item instanceof BrochureCoverBean ? BrochureCoverBean.TYPE : "form";
						data.order = PublicDataContainer.favorites.size();
						if (item instanceof BrochureCoverBean)
							data.selectedFormsWithBrochure = ((BrochureCoverBean) item).selectedForms;
						PublicDataContainer.favorites.add(data);

						// A signed-in favorite is also stored in the local favorites database for
						// this server and user.
						favoritesLocalManager.add(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId, data);
						if (AppData.isTabletDevice)
							((ImageView) bookmarkButton).setImageResource(R.drawable.favorite_bookmark_on);
						else
							bookmarkButton.setBackgroundResource(R.color.color_form_swipe_menu_item_press_background);
						item.isFavorite = true;
					}
				});
			}
		}
	}

	@Override
	public void downloadButtonHandler(final BaseCoverBean item, View downloadButton) {
		initDownloadButton(item, downloadButton);
		final View button = downloadButton;
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadExecute(item, button);
			}
		});
	}

	@Override
	public void initDownloadButton(BaseCoverBean item, View downloadButton) {
		// For signed-in users whose server disables temporary storage, the download button is
		// hidden. Otherwise the icon follows the item's save status, and guests always see the
		// no-data icon.
		if (!guestModeManager.isGuestMode) {
			if (PublicDataContainer.currentLoginData != null && !PublicDataContainer.currentLoginData.serverConfigs.tempStorageConfig.use) {
				downloadButton.setVisibility(View.GONE);
			} else {
				switch (item.needUpdate) {
				case NEED_UPDATE:
					// An item needing an update shows the downloaded icon with a drawn N badge.
					Bitmap original = createDownloadUpdateBitmap();
					((ImageView) downloadButton).setImageBitmap(original);

					break;

				case DOWNLOADED:
					((ImageView) downloadButton).setImageResource(R.drawable.icon_item_download_downloaded);
					break;

				default:
					((ImageView) downloadButton).setImageResource(R.drawable.icon_item_download_no_data);
					break;
				}
			}
		} else {
			((ImageView) downloadButton).setImageResource(R.drawable.icon_item_download_no_data);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initDownloadButton(BaseCoverBean item, SwipeMenuItem downloadButton) {
		if (!GuestModeManager.getInstance().isGuestMode) {
			// The swipe variant sets both icon and background; updated and downloaded items share
			// the pressed background.
			switch (item.needUpdate) {
			case NEED_UPDATE:
				Bitmap original = createDownloadUpdateBitmap();
				downloadButton.setIcon(new BitmapDrawable(getResources(), original));
				downloadButton.setBackground(R.color.color_form_swipe_menu_item_press_background);
				break;

			case DOWNLOADED:
				downloadButton.setIcon(R.drawable.icon_item_download_no_data);
				downloadButton.setBackground(R.color.color_form_swipe_menu_item_press_background);
				break;

			default:
				downloadButton.setIcon(R.drawable.icon_item_download_no_data);
				downloadButton.setBackground(R.color.base_green_color);
				break;
			}
		} else {
			downloadButton.setIcon(R.drawable.icon_item_download_no_data);
			downloadButton.setBackground(R.color.base_green_color);
		}
	}

	@SuppressWarnings("deprecation")
	public void initDownloadButtonBackgroundOfSwipeMenu(BaseCoverBean item, View downloadButton) {
		// Phones call this after a download, when only the swipe button's background needs
		// refreshing.
		switch (item.needUpdate) {
		case NEED_UPDATE:
		case DOWNLOADED:
			downloadButton.setBackgroundResource(R.color.color_form_swipe_menu_item_press_background);
			break;

		default:
			downloadButton.setBackgroundResource(R.color.base_green_color);
			break;
		}
	}

	private Bitmap createDownloadUpdateBitmap() {
		Bitmap original;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		if (AppData.isTabletDevice) {
			// decodeResource gives an immutable bitmap, so it is copied as mutable ARGB_8888
			// before a Canvas draws on it. Example: with scaledDensity 2, the badge is a
			// 30×30-pixel square with a corner radius of 10.
			original = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_item_download_downloaded).copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(original);
			float dpRate = this.getResources().getDisplayMetrics().scaledDensity;

			RectF rect = new RectF(0 * dpRate, 0 * dpRate, 15 * dpRate, 15 * dpRate);
			paint.setColor(Color.argb(255, 0, 0xfb, 0x33));
			canvas.drawRoundRect(rect, 5 * dpRate, 5 * dpRate, paint);

			paint.setColor(Color.argb(255, 0xff, 0xff, 0xff));
			// The text size is scaled by density. Drawing with a baseline equal to the text size
			// puts the N at the top edge, inside the badge.
			paint.setTextSize(paint.getTextSize() * dpRate);

			canvas.drawText("N", dpRate * 2.75f, paint.getTextSize(), paint);
		} else {
			// Phones draw a circle instead, on the no-data icon; its radius is half the badge
			// width, which is 15 pixels at scaledDensity 2.
			original = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_item_download_no_data).copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(original);
			float dpRate = this.getResources().getDisplayMetrics().scaledDensity;

			RectF rect = new RectF(0 * dpRate, 0 * dpRate, 15 * dpRate, 15 * dpRate);
			paint.setColor(Color.argb(255, 0, 0xfb, 0x33));
			canvas.drawCircle(rect.width() / 2, rect.width() / 2, rect.width() / 2, paint);

			paint.setColor(Color.argb(255, 0xff, 0xff, 0xff));
			paint.setTextSize(paint.getTextSize() * dpRate);

			canvas.drawText("N", dpRate * 2.75f, paint.getTextSize(), paint);
		}
		return original;
	}

	// +++ Common Interface methods for Swipe, ItemViewer Mode +++
	private interface DownloadItemEventActionSaver {
		public void eventAction();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void downloadExecute(final BaseCoverBean item, final View downloadButton) {
		// Guests cannot download; a toast names the item type.
		if (guestModeManager.isGuestMode) {
			Toast.makeText(this, getString(item instanceof FormCoverBean ? R.string.form_download_button_limited_function : R.string.brochure_download_button_limited_function), Toast.LENGTH_SHORT).show();
			return;
		}

		// The action is built before the password check, so it can run now or be replayed from a
		// password callback.
		eventAction = new DownloadItemEventActionSaver() {
			@Override
			public void eventAction() {
				BaseNetworkModule.ResponseCallBack callBack = new BaseNetworkModule.ResponseCallBack() {
					@Override
					public void callBack(boolean isSuccess, String errorMessage) {
						// The indicator is hidden in every outcome. The failure dialog appears
						// when the server call fails or when saveItem fails.
						OnlineMainActivity.this.indicatorVisibility(false, null);

						if (!isSuccess || !saveItem(item)) {
							showConnectionFailedDlg();
							return;
						}
						// After success, the item is marked downloaded and the button is redrawn:
						// the full icon on tablets, only the background on phones.
						item.needUpdate = BaseCoverBean.SaveStatus.DOWNLOADED;
						if (AppData.isTabletDevice)
							initDownloadButton(item, downloadButton);
						else
							initDownloadButtonBackgroundOfSwipeMenu(item, downloadButton);

						showSuccessfulFormDownloadDlg();
					}
				};
				contentDown(item, callBack);
			}
		};

		// Without a stored password, the download waits in eventAction while the user sets one.
		if (userManager.getOfflinePassword(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId).length() <= 0) {
			settingOfflinePassword();
			return;
		}
		eventAction.eventAction();
	}

	private void showConnectionFailedDlg() {
		CustomAlertDialog dialog = new CustomAlertDialog(OnlineMainActivity.this);
		dialog.setTitle(R.string.connection_failed);
		dialog.setMessage(R.string.failed_to_connect_server);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}

	private void showSuccessfulFormDownloadDlg() {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setTitle(R.string.download_form_data);
		dialog.setMessage(R.string.form_downloaded_successfully);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}

	private void contentDown(BaseCoverBean item, BaseNetworkModule.ResponseCallBack callBack) {
		// Brochure covers go to the brochure download and every other cover to the form download,
		// each with its own indicator text.
		if (item instanceof BrochureCoverBean) {
			indicatorVisibility(true, getString(R.string.downloading_brochure_information));
			contentDownloader.downloadBrochure((BrochureCoverBean) item, callBack);
		} else {
			indicatorVisibility(true, getString(R.string.downloading_form_information));
			contentDownloader.downloadForm((FormCoverBean) item, callBack);
		}
	}

	private void settingOfflinePassword() {
		// Tablets set the password in a dialog. Phones open a screen under request code 0, whose
		// result onActivityResult handles.
		if (AppData.isTabletDevice) {
			showInitOffPasswordDlg(getString(R.string.please_configuration_offline_password_with_download));
		} else {
			Intent intent = new Intent(OnlineMainActivity.this, InputOfflinePasswordActivity.class);
			startActivityForResult(intent, 0);
		}
	}

	private void moveToFillFormScreen(FormBean formBean, Intent intent) {
		// The form travels through the application object, while the login, server and timestamp
		// beans go as extras under the same keys onSaveInstanceState uses.
		EFormApplicationCaster.getApplicationData(this).formBean = formBean;
		intent.putExtra("LoginData", PublicDataContainer.currentLoginData);
		intent.putExtra("ServerData", PublicDataContainer.currentServerData);
		intent.putExtra("TimeStampData", PublicDataContainer.timeStampConf);
		startActivity(intent);
	}

	private void indicatorVisibility(final boolean isVisible, final String message) {
		// The visibility change is posted to the UI thread, so this can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getIndicator(message).setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A result with state STATE_SETTING_PASSWORD stores the new password and, if a download is
		// pending, runs it and stops there. Otherwise the returned password is used for the
		// offline login.
		case 0:
			if (resultCode == RESULT_OK) {
				String state = data.getStringExtra("STATE");
				String password = data.getStringExtra("PASSWORD");
				if (state.equals("STATE_SETTING_PASSWORD")) {
					userManager.setOfflinePassword(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId, password);
					if (eventAction != null) {
						eventAction.eventAction();
						return;
					}
				}

				loginProcess.executeForOffline(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId, password, OnlineMainActivity.this);
			}
			break;

		case REQUEST_CODE_FILL_FORM:

			break;
		}
	}

	@Override
	public View.OnClickListener getLogoutClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guests confirm first, and then every guest draft with an empty server address is
				// deleted. Signed-in users send the logout request right away. Both then open the
				// login screen and exit.
				if (guestModeManager.isGuestMode) {
					CustomAlertDialog dialog = new CustomAlertDialog(OnlineMainActivity.this).setTitle(R.string.delete_save_data)
							.setMessage(R.string.quit_guest_mode_and_delete_save_data).setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
								@Override
								public void buttonClick() {
									TempStoreManager manager = eFormApplication.getTempStoreManager();
									for (int i = manager.getList().size() - 1; i >= 0; i--) {
										if (manager.getList().get(i).userId.equals("guest") && manager.getList().get(i).serverDataBean.address.equals(""))
											manager.remove(manager.getList().get(i).id);
									}
									startActivity(new Intent(OnlineMainActivity.this, LoginActivity.class));
									exit();
								}
							}).setNegativeButton(android.R.string.cancel, null);
					dialog.show();
				} else {
					logoutRequest();
					startActivity(new Intent(OnlineMainActivity.this, LoginActivity.class));
					exit();
				}
			}
		};
	}

	private void logoutRequest() {
		// All pending requests are cancelled before the logout is sent. Its response is ignored,
		// and no error listener is given.
		RequestUtil.cancelAllRequests();
		RequestUtil.executeStringRequest(URLAddressUtils.getURL(this, R.string.url_logout), EntityUtil.getLogoutParams(PublicDataContainer.currentLoginData),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
					}
				}, null);
	}

	@Override
	public View.OnClickListener getOnOfflineToggleBtnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guests cannot go offline. Clearing eventAction makes a newly set password lead
				// to the offline login instead of an old pending download.
				if (guestModeManager.isGuestMode) {
					String msg = getString(R.string.offline_change_button_limited_function);
					Toast.makeText(OnlineMainActivity.this, msg, Toast.LENGTH_SHORT).show();
					return;
				}
				UserManager userManager = new UserManager(OnlineMainActivity.this);
				eventAction = null;
				if (AppData.isTabletDevice) {
					if (userManager.getOfflinePassword(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId).length() <= 0) {
						showInitOffPasswordDlg(null);
					} else {
						showEnterPasswordDlg();
					}
				} else {
					hideMainMoreLayout();
					Intent intent = new Intent(OnlineMainActivity.this, InputOfflinePasswordActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		};
	}

	// +++ send_failure_list 설정 +++
	@Override
	public List<AbstractSendFailFragment.SendFailItem> getSendFailureList() {
		return sendFailList;
	}

	public void initSendFailList() {
		// The new list is filled locally and assigned only at the end, so readers never see it
		// half built.
		List<AbstractSendFailFragment.SendFailItem> newList = new ArrayList<AbstractSendFailFragment.SendFailItem>();
		if (guestModeManager.isGuestMode) {
			// In guest mode the list always holds exactly the one item the guest manager supplies.
			AbstractSendFailFragment.SendFailItem failItem = guestModeManager.getSendFailList();
			newList.add(failItem);
			sendFailList = newList;
			return;
		}

		TempStoreManager tempStorageManager = eFormApplication.getTempStoreManager();
		List<TemporaryContractData> contractList = tempStorageManager.getFailList();
		if (contractList == null) {
			sendFailList = newList;
			return;
		}
		FormBean formBean = null;
		// Each failed contract is decrypted into a list item. A null resend count becomes 0, and a
		// null sequence value becomes empty. An entry that cannot be decrypted is logged and left
		// out.
		for (TemporaryContractData tempContractData : contractList) {
			try {
				formBean = (FormBean) SimpleCryptoUtil.byteDecrypt(tempContractData.contractForm);
				AbstractSendFailFragment.SendFailItem failItem = new AbstractSendFailFragment.SendFailItem();
				failItem.formName = formBean.name;
				failItem.resendCount = tempContractData.contractResendCount == null ? 0 : tempContractData.contractResendCount;
				failItem.failedTime = tempContractData.failedSendingTimeStamp;
				failItem.sequenceValue = formBean.sequenceValue == null || formBean.sequenceValue.isEmpty() ? "" : formBean.sequenceValue;
				failItem.id = tempContractData.id;
				newList.add(failItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sendFailList = newList;
	}

	// +++ update Main MenuListAdapter of MenuListFragment and Send Failure Menu
	// List
	@Override
	public final void updateMenuList(final Runnable postJob) {
		// The decryption in initSendFailList runs off the UI thread. The menu refresh and then
		// postJob are posted in that order, so they run on the UI thread in that order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initSendFailList();

				if (menuListFragment != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							menuListFragment.update();
						}
					});
				}

				if (postJob != null)
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							postJob.run();
						}
					});
			}
		}).start();
	}

	@Override
	public void toggleIndicator(final boolean on) {
		// Posts to the UI thread; indicatorVisibility posts again, so the change lands one turn
		// later.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				indicatorVisibility(on, "");
			}
		});
	}

}
