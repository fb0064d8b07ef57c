/*
 * Builds the title bar, wiring one set of controls on tablets and another on phones, chosen by
 * AppData.isTabletDevice. On tablets it sets up the notice button and its guest-mode badge, the
 * current user id, the online/offline toggle and logout, taking the toggle and logout listeners
 * from the host MainHandler. On phones it sets up the menu toggle and the "more" overlay of the
 * host AbstractMainActivity. Both paths then pick the logo by offline mode. The host must
 * implement MainHandler, and the tablet notice button also expects it to be an OnlineMainActivity.
 */
package net.fenvedex.eform.main.title;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.AbstractMainActivity;
import net.fenvedex.eform.main.MainHandler;
import net.fenvedex.eform.main.OnlineMainActivity;

public class MainTitleFragment extends Fragment {

	/**
	 * These public views are assigned only in the tablet branch and stay null on phones.
	 */
	public RelativeLayout mTitleLayout;
	public Button mNoticeBtn;
	public TextView mUserStateTextView;
	private MainHandler mMainHandler;
	private GuestModeManager mGuestModeManager;

	public MainTitleFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mMainHandler = (MainHandler) activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mGuestModeManager = GuestModeManager.getInstance();
		View resultView = inflater.inflate(R.layout.main_title_layout, container, false);
		final ImageView logoImage;
		if (AppData.isTabletDevice) {
			mTitleLayout = (RelativeLayout) resultView.findViewById(R.id.titleLayout);
			final TextView noticeBadge = (TextView) resultView.findViewById(R.id.noticeBadge);
			// The badge shows only when online, in guest mode, and the guest manager's badge flag
			// is set.
			noticeBadge.setVisibility(AppData.isOfflineMode == false && mGuestModeManager.isGuestMode &&
					mGuestModeManager.isGuestModeNoticeBadge ? View.VISIBLE : View.GONE);
			mNoticeBtn = (Button) resultView.findViewById(R.id.noticeButton);
			mNoticeBtn.setVisibility(AppData.isOfflineMode == false ? View.VISIBLE : View.GONE);
			mNoticeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OnlineMainActivity activity = (OnlineMainActivity) getActivity();
					// The first tap hides the badge and clears the flag on the shared
					// GuestModeManager instance, so later title bars built by onCreateView also
					// keep it hidden.
					if(mGuestModeManager.isGuestMode && mGuestModeManager.isGuestModeNoticeBadge) {
						noticeBadge.setVisibility(View.GONE);
						mGuestModeManager.isGuestModeNoticeBadge = false;
					}
					// The visibility flag lives on the activity and is flipped on each tap, so
					// taps alternate between showing and hiding the notice frame.
					activity.isNoticeFragmentVisible = !activity.isNoticeFragmentVisible;
					activity.showNoticeFrame(activity.isNoticeFragmentVisible);
				}
			});
			mUserStateTextView = (TextView) resultView.findViewById(R.id.userStateTextView);
			mUserStateTextView.setText(PublicDataContainer.currentUserId);
			// 온라인 오프라인 전환 버튼 설정
			ImageButton toggleBtn = (ImageButton) resultView.findViewById(R.id.onOfflineToggleBtn);
			// Offline or guest mode always shows the toggle; only online non-guest users depend on
			// the server's tempStorageConfig.use, which needs currentLoginData to be loaded.
			boolean state = true;
			if(AppData.isOfflineMode == false && mGuestModeManager.isGuestMode == false) {
				state = PublicDataContainer.currentLoginData.serverConfigs.tempStorageConfig.use;
			}
			toggleBtn.setEnabled(state);
			toggleBtn.setVisibility(state ? View.VISIBLE : View.GONE);
			// When the toggle is hidden it is also disabled and gets no listener or icon.
			if (state) {
				toggleBtn.setOnClickListener(mMainHandler.getOnOfflineToggleBtnClickListener());
				// Offline mode shows the online icon and online mode shows the offline icon.
				toggleBtn.setImageResource(AppData.isOfflineMode ? R.drawable.icon_server_online : R.drawable.icon_server_offline);
			}
			resultView.findViewById(R.id.logoutButton).setOnClickListener(mMainHandler.getLogoutClickListener());
		} else {
			// Offline mode gets a transparent bar; online mode uses the toolbar color.
			resultView.setBackgroundResource(AppData.isOfflineMode ?
							R.color.color_transparent : R.color.color_toolbar_background);
			((ImageView)resultView.findViewById(R.id.menuListToggleBtn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AbstractMainActivity activity = (AbstractMainActivity) getActivity();
					activity.toggle();
				}
			});
			((ImageView)resultView.findViewById(R.id.moreImageView)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AbstractMainActivity activity = (AbstractMainActivity) getActivity();
					activity.moreLayout.setVisibility(View.VISIBLE);
					// The touch listener returns true, so the overlay consumes every touch while
					// visible, and sliding is switched off as well.
					activity.moreLayout.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
					activity.slidingMenu.setSlidingEnabled(false);
				}
			});
		}
		// Runs for both device types, so logoImageView must exist in either layout.
		logoImage = (ImageView)resultView.findViewById(R.id.logoImageView);
		logoImage.setImageResource(AppData.isOfflineMode ? R.drawable.eform_logo_offline : R.drawable.eform_logo);
		return resultView;
	}
}
