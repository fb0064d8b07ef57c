/*
 * Builds the settings screen shared by its subclasses: it inflates the settings frame, fills its
 * menu list with one of three menu sets chosen by guest mode, offline mode or the current login,
 * and sends each tapped menu item to the subclass through setSettingContents. Subclasses also get
 * customOnCreateView after the list is ready, and can call getFragmentBean to turn a menu type
 * into a new content fragment plus a tag. SettingMenuListAdapter draws each menu row and, on
 * tablets, recolours the title and arrow when a row is checked or unchecked.
 */
package net.fenvedex.eform.phone;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CheckableLinearLayout;
import net.fenvedex.eform.customviews.CheckableLinearLayout.OnCheckedChangeListener;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.content.setting.ChangePasswordFragment;
import net.fenvedex.eform.main.content.setting.OfflinePasswordFragment;
import net.fenvedex.eform.main.content.setting.SystemInfoFragment;
import net.fenvedex.eform.main.content.setting.TempSavingConfigFragment;
import net.fenvedex.eform.util.MenuContainUtil;
import net.fenvedex.eform.util.MenuContainUtil.MenuDataBean;

public abstract class AbstractSettingFragment extends Fragment {
	
	protected ListView mSettingMenuListView;

	public AbstractSettingFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View settingFrameView = inflater.inflate(R.layout.setting_frame, null);
		mSettingMenuListView = (ListView)settingFrameView.findViewById(R.id.settingMenuListView);

		// Guest mode is checked first, so a guest never sees the offline or online menu, and the
		// explanation layout is only shown for guests on tablets.
		if (GuestModeManager.getInstance().isGuestMode) {

			mSettingMenuListView.setAdapter(new SettingMenuListAdapter(getActivity(), MenuContainUtil.getGuestModeSettingMenu()));
			
			if (AppData.isTabletDevice) {
				// 태블릿 환경에서는 화면 하단의 설명을 보여준다.
				settingFrameView.findViewById(R.id.explanLayout).setVisibility(View.VISIBLE);
			}

		} else {
			// Outside guest mode the offline flag picks the menu, and the online menu is built
			// from the current login data.
			mSettingMenuListView.setAdapter(new SettingMenuListAdapter(getActivity(), AppData.isOfflineMode ? MenuContainUtil.getOfflineSettingMenu() : MenuContainUtil.getOnlineSettingMenu(PublicDataContainer.currentLoginData)));
		}

		mSettingMenuListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes back from the adapter, so it is one of the MenuDataBean objects
				// from the list given to SettingMenuListAdapter above.
				MenuDataBean menuData = (MenuDataBean)parent.getAdapter().getItem(position);
				setSettingContents(menuData);
			}
		});
		
		// Runs after the adapter and click listener are set, so a subclass can already use
		// mSettingMenuListView here, for example to preselect a row.
		customOnCreateView(savedInstanceState);
		return settingFrameView;
	}
	
	protected abstract void customOnCreateView(Bundle savedInstanceState);

	protected abstract void setSettingContents(MenuContainUtil.MenuDataBean menuData);

	/**
	 * Each call creates a new fragment instance; any menu type not matched below, including
	 * unknown values, falls to TempSavingConfigFragment. For example,
	 * CALL_ID_MENU_SETTING_SYSTEM_INFO gives a SystemInfoFragment tagged
	 * "TAG_SYSTEM_INFO_CONTENT".
	 */
	protected FragmentBean getFragmentBean(int menuType) {
		
		FragmentBean fragmeBean = new FragmentBean();
		
		switch (menuType) {
		
			case MenuContainUtil.CALL_ID_MENU_SETTING_CHANGE_USER_PASSWORD:
				fragmeBean.mFragment = new ChangePasswordFragment();
				fragmeBean.mTag = "TAG_CHANGE_PASSWORD_CONTENT";
				break;
			case MenuContainUtil.CALL_ID_MENU_SETTING_SYSTEM_INFO:
				fragmeBean.mFragment = new SystemInfoFragment();
				fragmeBean.mTag = "TAG_SYSTEM_INFO_CONTENT";
				break;
			case MenuContainUtil.CALL_ID_MENU_SETTING_CHANGE_OFFLINE_USER_PASSWORD:
				fragmeBean.mFragment = new OfflinePasswordFragment();
				fragmeBean.mTag = "TAG_OFFLINE_PASSWORD_CONTENT";
				break;
			default:
				fragmeBean.mFragment = new TempSavingConfigFragment();
				fragmeBean.mTag = "TAG_TEMP_SAVING_CONFIG_CONTENT";
				break;
		}
		
		return fragmeBean;
	}


	/**
	 * Non-static inner class, so each instance belongs to an enclosing settings fragment; it only
	 * pairs a fragment with the tag it should be added under.
	 */
	public class FragmentBean {
		public Fragment mFragment;
		public String mTag;
	}

	public static class SettingMenuListAdapter extends ArrayAdapter<MenuDataBean> {

		private Context mContext;

		public SettingMenuListAdapter(Context context, List<MenuDataBean> objects) {
			// The layout id passed up is 0 because getView inflates setting_menu_item itself and
			// never uses the default row layout.
			super(context, 0, objects);
			this.mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.setting_menu_item, null);
			} 

			TextView menuTitleTextView = (TextView)convertView.findViewById(R.id.menuTitleTextView);
			MenuDataBean menuBean = getItem(position);
			menuTitleTextView.setText(menuBean.menuTitle);

			if (AppData.isTabletDevice) {

				// 태블릿에서의 사용시 선택값 변경에 따른 처리
				CheckableLinearLayout checkLL = (CheckableLinearLayout)convertView;

				// The listener is set again on every getView call, so a recycled row always gets a
				// fresh listener for its new position.
				checkLL.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CheckableLinearLayout checkableView, boolean isChecked) {
						if (isChecked) {
							((TextView)checkableView.findViewById(R.id.menuTitleTextView)).setTextColor(SettingMenuListAdapter.this.mContext.getResources().getColor(R.color.setting_item_selected));
							((ImageView)checkableView.findViewById(R.id.selectArrow)).setImageResource(R.drawable.icon_arrow_small_on);
						} else {
							((TextView)checkableView.findViewById(R.id.menuTitleTextView)).setTextColor(SettingMenuListAdapter.this.mContext.getResources().getColor(R.color.setting_item_unselected));
							((ImageView)checkableView.findViewById(R.id.selectArrow)).setImageResource(R.drawable.icon_arrow_small_off);
						}
					}
				});
			}
			return convertView;
		}
	}
}
