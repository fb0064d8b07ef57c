/*
 * Base login screen that subclasses finish by implementing executeLogin. onCreate clears shared
 * login data on a fresh launch, caches the device id, restores the login flags, binds the input
 * views and sets a background from a stored logo image chosen by orientation. The offline button
 * goes straight to executeLogin(true), while the error dialogs reset isProcessingLogin and
 * re-enable the controls so the user can retry. finish decides the cleanup: shared data is wiped
 * unless completedLoginProcess is set, and pending network requests are cancelled while a login is
 * still in progress.
 */
package net.fenvedex.eform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.File;

import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.CheckImg;
import net.fenvedex.eform.main.OnOffSwitchDlgCollection;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.LogoImageLoader;
import net.fenvedex.eform.util.PreferenceUtil;
import net.fenvedex.eform.util.network.RequestUtil;

/**
 * 로그인 화면의 공통 동작을 담당한다.
 * 
 * */
abstract public class BaseLoginActivity extends Activity {

	/**
	 * Bundle keys under which the two login flags survive activity recreation.
	 */
	static final protected String EXECUTE_LOGIN = "executeLogin";
	static final protected String COMPLETED_LOGIN = "completedLogin";

	protected FrameLayout loginMainFrame;
	protected LinearLayout loginFrameLayout;
	protected EditText userIDEditText;
	protected EditText userPasswordEditText;
	protected View loginButton;
	protected View offlineModeButton;
	protected ProgressBar loginProgressBar;

	protected PreferenceUtil preferenceUtil;
	protected LoginProcess loginProcess;

	/**
	 * True while a login attempt is running; finish cancels all network requests when it is set,
	 * and the empty-ID and empty-password dialogs clear it.
	 */
	protected boolean isProcessingLogin;

	/**
	 * While false, finish wipes PublicDataContainer and the application data, so a login that was
	 * not completed leaves no session behind.
	 */
	protected boolean completedLoginProcess;

	protected Bitmap logoImageBitmap;

	protected File logoImageFilePath;

	protected boolean isPortrait;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);

		// Phones are locked to portrait; tablets may rotate, which is why setCustomBackground
		// picks a portrait or landscape logo file.
		if (!AppData.isTabletDevice) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Shared data is cleared only on a fresh start; on recreation, such as rotation, it is
		// kept so an ongoing login keeps its state.
		if (savedInstanceState == null) {
			PublicDataContainer.clearAll();
		}

		// Device Id 구한다.
		if (PublicDataContainer.deviceId == null) {
			// ANDROID_ID is read only when no id is cached yet, so a value set earlier in the
			// process is reused.
			PublicDataContainer.deviceId = Secure
					.getString(getContentResolver(), Secure.ANDROID_ID);
		}

		// Without a saved bundle, or without a key in it, both flags start as false.
		if (savedInstanceState != null) {
			isProcessingLogin = savedInstanceState.getBoolean(EXECUTE_LOGIN,
					false);
			completedLoginProcess = savedInstanceState.getBoolean(
					COMPLETED_LOGIN, false);
		} else {
			isProcessingLogin = false;
			completedLoginProcess = false;
		}

		preferenceUtil = new PreferenceUtil(getBaseContext());
		loginProcess = new LoginProcess(this);

		// Checkbox and radio icons are decoded again on every creation and kept in static CheckImg
		// fields for the rest of the app.
		CheckImg.CHECK_BOX = BitmapFactory.decodeResource(getResources(),
				R.drawable.checkbox_icon);
		CheckImg.RADIO_BOX = BitmapFactory.decodeResource(getResources(),
				R.drawable.radiobox_icon);

		// Bind Resources
		loginProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		loginMainFrame = (FrameLayout) findViewById(R.id.loginMainFrame);
		loginFrameLayout = (LinearLayout) findViewById(R.id.loginFrameLayout);
		userIDEditText = (EditText) findViewById(R.id.userIDEditText);
		// Prefills the last user id and puts the cursor after its last character; with an empty id
		// the selection index is 0.
		userIDEditText.setText(preferenceUtil.getLastLoginUserID());
		userIDEditText.setSelection(userIDEditText.getText().length());
		userPasswordEditText = (EditText) findViewById(R.id.userPasswordEditText);
		// The Done key on the password field only hides the keyboard; it does not start a login.
		userPasswordEditText.setOnEditorActionListener(editorActionListener);
		loginButton = findViewById(R.id.loginButton);
		offlineModeButton = findViewById(R.id.offlineModeButton);
		offlineModeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				executeLogin(true);
			}
		});

		// Set Background
		setCustomBackground();
	}

	/**
	 * 배경 화면을 설정한다.
	 * */
	private final void setCustomBackground() {
		// 설정된 Background 이미지가 없으면 로고 이미지 출력.

		int orientation = getResources().getConfiguration().orientation;
		// Orientation selects the file: for example portrait reads files/logo/android_portrait,
		// landscape reads files/logo/android_landscape.
		isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
		String imgFileRootPath = getFilesDir() + "/logo";

		if (isPortrait)
			logoImageFilePath = new File(imgFileRootPath, "android_portrait");
		else {
			logoImageFilePath = new File(imgFileRootPath, "android_landscape");
		}
		// A null result leaves the layout background unchanged; on phones it also keeps the logo
		// view visible.
		logoImageBitmap = LogoImageLoader.getLogoImages(isPortrait,
				logoImageFilePath);

		if (logoImageBitmap != null) {
			loginMainFrame.setBackgroundDrawable(new BitmapDrawable(
					logoImageBitmap));
		}

		if (!AppData.isTabletDevice) {
			// On phones the logo view is hidden when a background image was loaded and shown
			// otherwise; tablets keep whatever visibility the layout sets.
			ImageView logoImageView = (ImageView) findViewById(R.id.logoImageView);
			// 배경화면이 설정된 경우는 비활성화
			if (!AppData.isTabletDevice && logoImageBitmap != null) {
				logoImageView.setVisibility(View.INVISIBLE);
			} else {
				logoImageView.setVisibility(View.VISIBLE);
			}
		}

	}

	public void onBackPressed() {
		super.onBackPressed();
		// Routes back navigation through the overridden finish so its cleanup also runs.
		finish();
	}

	protected void onSaveInstanceState(Bundle outState) {
		// Only the processing flag is written here.
		outState.putBoolean(EXECUTE_LOGIN, isProcessingLogin);
		super.onSaveInstanceState(outState);
	}

	public void finish() {
		// Cleanup runs before super.finish, while the fields and shared data are still available.
		loginButton.setEnabled(true);
		if (!completedLoginProcess) {
			PublicDataContainer.clearAll();
			EFormApplicationCaster.getApplicationData(this).clear();
		}
		if (isProcessingLogin) {
			RequestUtil.cancelAllRequests();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The logo bitmap is recycled only above API 15; on older versions it is simply left to
		// the garbage collector.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			if (logoImageBitmap != null) {
				logoImageBitmap.recycle();
				logoImageBitmap = null;
			}
		}
	}

	protected OnEditorActionListener editorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				hideKeyboard();
				return true;
			}
			return false;
		}
	};

	/**
	 * 로그인 입력 컨트롤의 활성화 여부를 설정하고, 비활성화 중에는 진행 표시를 보여준다.
	 * */
	protected void enableLoginControls(boolean enable) {
		// The progress bar is shown exactly while the controls are disabled.
		loginProgressBar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
		userIDEditText.setEnabled(enable);
		userPasswordEditText.setEnabled(enable);
		loginButton.setEnabled(enable);
		offlineModeButton.setEnabled(enable);
	}

	protected void showEmptyIDErrorDlg() {
		CustomAlertDialog emptyIDErrorDlg = OnOffSwitchDlgCollection
				.createEmptyIDErrorDlg(this,
						new CustomAlertDialog.ButtonClickListener() {
							@Override
							public void buttonClick() {
								// Resets the in-progress state so the user can edit the id and try
								// again.
								isProcessingLogin = false;
								enableLoginControls(true);
							}
						});
		emptyIDErrorDlg.show();
	}

	protected void showEmptyPWErrorDlg() {
		CustomAlertDialog emptyPWErrorDlg = OnOffSwitchDlgCollection
				.createEmptyPWErrorDlg(this,
						new CustomAlertDialog.ButtonClickListener() {
							@Override
							public void buttonClick() {
								isProcessingLogin = false;
								enableLoginControls(true);
							}
						});
		emptyPWErrorDlg.show();
	}

	protected void showDidNotCreateOffPassDlg() {
		CustomAlertDialog didNotCreateOffPass = OnOffSwitchDlgCollection
				.didNotCreateOffPassDlg(this, null);
		didNotCreateOffPass.show();
	}

	protected final void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard using the window token of the view that currently has focus.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Online Login 수행(Off-line Login)
	 * 
	 * @param isOfflineMode
	 *            : true - use offline login
	 *            false - use online login
	 * */
	protected abstract void executeLogin(boolean isOfflineMode);

}
