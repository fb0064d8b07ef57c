/*
 * Builds ordered lists of MenuDataBean entries for the main and settings menus in online, offline
 * and guest modes. It picks entries from the global AppData flags and, in online mode, from the
 * server's temporary storage setting. Each builder creates a fresh ArrayList and appends entries
 * through addMenuItem in display order, so list position is the on-screen order. The CALL_ID
 * constants are stored in each entry so a selected item can be identified regardless of its
 * position, which changes with the device and configuration.
 */
package net.fenvedex.eform.util;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.LoginDataBean;

/**
 * Main 및 환경설정 메뉴를 MenuItem에 포함 시킨다.
 * 
 */
public class MenuContainUtil {
	//메인 메뉴 동작 ID
	//## 공지사항 메뉴 동작
	public static final int CALL_ID_MENU_NOTICE = 0; 
	
	/**
	 * Call IDs are plain ints compared by value; main-menu IDs run from 0 to 7 and settings IDs
	 * use other values, so a new entry needs an ID not already used in its list.
	 */
	public static final int CALL_ID_MENU_MAIN = 1;
	
	public static  final int CALL_ID_MENU_BROCHURE = 2;
	public static final int CALL_ID_MENU_FAVORITE = 3;
	public static final int CALL_ID_MENU_STORAGE = 4;
	public static final int CALL_ID_MENU_PREPARED_DOCS = 5;
	public static final int CALL_ID_MENU_HISTORY = 6;
	public static final int CALL_ID_MENU_SETTING = 7;
	
	//## 환경설정
	public static final int CALL_ID_MENU_SETTING_TEMP_SAVE = 9;
	
	public static final int CALL_ID_MENU_SETTING_CHANGE_USER_PASSWORD = 10;
	
	public static final int CALL_ID_MENU_SETTING_SYSTEM_INFO = 12;
	public static final int CALL_ID_MENU_SETTING_CHANGE_OFFLINE_USER_PASSWORD = 13;
	
	
	/**
	 * 메뉴 정보 Data Bean
	 *
	 */
	public static class MenuDataBean
	{
		/**
		 * Drawable resource ID for the entry's icon; every settings builder passes 0 here.
		 */
		public int menuIconResourceID;
		/**
		 * Holds a string resource ID rather than the title text itself.
		 */
		public int menuTitle;
		public int callID;	//Menu 아이템 선택시 동작에 필요한 식별자
	}

	
	/**
	 * 온라인 모드 전용 Main 메뉴
	 * @return List<MenuDataBean>
	 */
	public static final List<MenuDataBean> getOnlineMainMenu(LoginDataBean loginDataBean) {
		// On a phone with storage enabled the result has eight entries, starting with the notice;
		// a tablet with storage disabled gets six, starting with the forms list.
		ArrayList<MenuDataBean> menuList = new ArrayList<MenuDataBean>();

		if( ! AppData.isTabletDevice ) {
			// The notice entry is added only on non-tablet devices.
			addMenuItem(menuList, R.drawable.selector_icon_menu_notice, R.string.notices, MenuContainUtil.CALL_ID_MENU_NOTICE);
		}
		addMenuItem(menuList, R.drawable.selector_icon_menu_form_list, R.string.forms_list, MenuContainUtil.CALL_ID_MENU_MAIN);
		addMenuItem(menuList, R.drawable.selector_icon_menu_brochure, R.string.brochure, MenuContainUtil.CALL_ID_MENU_BROCHURE);
		addMenuItem(menuList, R.drawable.selector_icon_menu_favorites, R.string.bookmarks, MenuContainUtil.CALL_ID_MENU_FAVORITE);
		// Storage is offered only when the server's temporary storage config has use set;
		// loginDataBean and its nested configs must be non-null here.
		if( loginDataBean.serverConfigs.tempStorageConfig.use )
			addMenuItem(menuList, R.drawable.selector_icon_menu_draft, R.string.storage, MenuContainUtil.CALL_ID_MENU_STORAGE);
		addMenuItem(menuList, R.drawable.selector_icon_menu_prep_contract, R.string.inquire_completed_forms, MenuContainUtil.CALL_ID_MENU_PREPARED_DOCS);
		addMenuItem(menuList, R.drawable.selector_icon_menu_history, R.string.transmission_failure_list, MenuContainUtil.CALL_ID_MENU_HISTORY);
		addMenuItem(menuList, R.drawable.selector_icon_menu_setting, R.string.settings, MenuContainUtil.CALL_ID_MENU_SETTING);
		

		return menuList;
	}
	
	
	/**
	 * 오프라인 모드 전용 Main 메뉴
	 * @return List<MenuDataBean>
	 */
	public static final List<MenuDataBean> getOfflineMainMenu() {
		ArrayList<MenuDataBean> menuList = new ArrayList<MenuDataBean>();

		// The notice entry needs both flags to be false, unlike the online and guest builders,
		// which check only the tablet flag.
		if( !AppData.isTabletDevice && !AppData.isOfflineMode)
			addMenuItem(menuList, R.drawable.selector_icon_menu_setting, R.string.notice_title, MenuContainUtil.CALL_ID_MENU_NOTICE);
		
		addMenuItem(menuList, R.drawable.selector_icon_menu_form_list, R.string.forms_list, MenuContainUtil.CALL_ID_MENU_MAIN);
		addMenuItem(menuList, R.drawable.selector_icon_menu_brochure, R.string.brochure, MenuContainUtil.CALL_ID_MENU_BROCHURE);
		// Storage is always listed offline, without consulting any server config.
		addMenuItem(menuList, R.drawable.selector_icon_menu_draft, R.string.storage, MenuContainUtil.CALL_ID_MENU_STORAGE);
		addMenuItem(menuList, R.drawable.selector_icon_menu_setting, R.string.settings, MenuContainUtil.CALL_ID_MENU_SETTING);
		
		return menuList;
	}
	
	/**
	 * 게스트 모드 전용 Main 메뉴
	 * @return List<MenuDataBean>
	 */
	public static List<MenuDataBean> getGuestModeMainMenu() {
		// Guest mode lists every main entry unconditionally except the notice, which is skipped on
		// tablets.
		ArrayList<MenuDataBean> menuList = new ArrayList<MenuDataBean>();

		if( !AppData.isTabletDevice) 
			addMenuItem(menuList, R.drawable.selector_icon_menu_notice, R.string.notices, MenuContainUtil.CALL_ID_MENU_NOTICE);
		
		addMenuItem(menuList, R.drawable.selector_icon_menu_form_list, R.string.forms_list,  MenuContainUtil.CALL_ID_MENU_MAIN);
		addMenuItem(menuList, R.drawable.selector_icon_menu_brochure, R.string.brochure,  MenuContainUtil.CALL_ID_MENU_BROCHURE);
		addMenuItem(menuList, R.drawable.selector_icon_menu_favorites, R.string.bookmarks, MenuContainUtil.CALL_ID_MENU_FAVORITE);
		addMenuItem(menuList, R.drawable.selector_icon_menu_draft, R.string.storage, MenuContainUtil.CALL_ID_MENU_STORAGE);
		addMenuItem(menuList, R.drawable.selector_icon_menu_prep_contract, R.string.inquire_completed_forms, MenuContainUtil.CALL_ID_MENU_PREPARED_DOCS);
		addMenuItem(menuList, R.drawable.selector_icon_menu_history, R.string.transmission_failure_list, MenuContainUtil.CALL_ID_MENU_HISTORY);
		addMenuItem(menuList, R.drawable.selector_icon_menu_setting, R.string.settings, MenuContainUtil.CALL_ID_MENU_SETTING);
		
		return menuList;
	}
	
	/**
	 * 온라인 모드 전용 환경설정 메뉴
	 * @return List<MenuDataBean>
	 */
	public static List<MenuDataBean> getOnlineSettingMenu(LoginDataBean loginDataBean) {
		ArrayList<MenuDataBean> menuList = new ArrayList<MenuDataBean>();

		// Settings entries pass 0 as the icon ID, so they carry no drawable reference.
		addMenuItem(menuList, 0, R.string.temporary_saving_time_interval, MenuContainUtil.CALL_ID_MENU_SETTING_TEMP_SAVE);
		addMenuItem(menuList, 0, R.string.change_password, MenuContainUtil.CALL_ID_MENU_SETTING_CHANGE_USER_PASSWORD);

		// The offline-mode password entry follows the same temporary storage switch as the storage
		// entry in getOnlineMainMenu, so both are present or both are absent.
		if( loginDataBean.serverConfigs.tempStorageConfig.use )
			addMenuItem(menuList, 0, R.string.change_offline_mode_password, MenuContainUtil.CALL_ID_MENU_SETTING_CHANGE_OFFLINE_USER_PASSWORD);
		addMenuItem(menuList, 0, R.string.system_information, MenuContainUtil.CALL_ID_MENU_SETTING_SYSTEM_INFO);

		return menuList;
	}
	
	/**
	 * 오프라인 모드 전용 환경설정 메뉴
	 * @return List<MenuDataBean>
	 */
	public static List<MenuDataBean> getOfflineSettingMenu() {
		ArrayList<MenuDataBean> menuList = new ArrayList<MenuDataBean>();
		// Offline settings leave out the user password change and keep the offline-mode password
		// change.
		addMenuItem(menuList, 0, R.string.temporary_saving_time_interval, MenuContainUtil.CALL_ID_MENU_SETTING_TEMP_SAVE);
		addMenuItem(menuList, 0, R.string.change_offline_mode_password, MenuContainUtil.CALL_ID_MENU_SETTING_CHANGE_OFFLINE_USER_PASSWORD);
		addMenuItem(menuList, 0, R.string.system_information, MenuContainUtil.CALL_ID_MENU_SETTING_SYSTEM_INFO);
		
		return menuList;
	}
	
	/**
	 * 게스트 모드 전용 환경설정 메뉴
	 * @return List<MenuDataBean>
	 */
	public static List<MenuDataBean> getGuestModeSettingMenu() {
		ArrayList<MenuDataBean> menuList = new ArrayList<MenuDataBean>();
		// Guest settings list all four settings entries with no configuration checks.
		addMenuItem(menuList, 0, R.string.temporary_saving_time_interval, MenuContainUtil.CALL_ID_MENU_SETTING_TEMP_SAVE);
		addMenuItem(menuList, 0, R.string.change_password, MenuContainUtil.CALL_ID_MENU_SETTING_CHANGE_USER_PASSWORD);
		addMenuItem(menuList, 0, R.string.change_offline_mode_password, MenuContainUtil.CALL_ID_MENU_SETTING_CHANGE_OFFLINE_USER_PASSWORD);
		addMenuItem(menuList, 0, R.string.system_information, MenuContainUtil.CALL_ID_MENU_SETTING_SYSTEM_INFO);
		
		return menuList;
	}
	
	
	/**
	 * 메뉴 아이템를 표시하기 위한 MenuDataBean을 생성한다.
	 * @param list List<MenuDataBean>
	 * @param menuIconResourceID int
	 * @param menuTitle int
	 * @param callID int
	 */
	private static void addMenuItem(List<MenuDataBean> list, int menuIconResourceID, int menuTitle, int callID) {
		// Each call builds a new MenuDataBean from the three ints and appends it to the end of the
		// given list, so call order decides display order.
		List<MenuDataBean> menuList = list;
		if (menuList == null) {
			menuList = new ArrayList<MenuDataBean>();
		}

		MenuDataBean mdb = new MenuDataBean();
		mdb.menuIconResourceID = menuIconResourceID;
		mdb.menuTitle = menuTitle;
		mdb.callID = callID;
		menuList.add(mdb);
	}
}
