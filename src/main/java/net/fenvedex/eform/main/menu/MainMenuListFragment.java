/*
 * Shows the main menu as a single-choice list whose adapter is supplied by the host activity,
 * which must implement MainHandler. Tapping a row flips the sliding menu on phones, pops one
 * back-stack entry, then asks the activity to display the content for that row's callID. The
 * checked row is restored from saved state when there is one; otherwise getCheckPosition picks it
 * from the device type and offline mode.
 */
package net.fenvedex.eform.main.menu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.main.AbstractMainActivity;
import net.fenvedex.eform.main.MainHandler;
import net.fenvedex.eform.main.MainMenuListAdapter;
import net.fenvedex.eform.util.MenuContainUtil;

public class MainMenuListFragment extends Fragment {

	private ListView mMenuListView;
	private MainMenuListAdapter mMenuListAdapter;
	private MainHandler mMainHandler;

	private static final int TABLET_FORM_LIST = 0;
	private static final int PHONE_FORM_LIST = 1;

	private static final String LATEST_SELECT_MENU = "LATEST_SELECT_MENU";

	public MainMenuListFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the activity does not implement MainHandler;
		// onCreateView depends on this being set first.
		mMainHandler = (MainHandler) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View resultView = inflater.inflate(R.layout.main_menu_list_layout, container, false);
		// The adapter belongs to the activity, so this list and any other user of getMenuList
		// share it; update() only tells it to refresh.
		mMenuListAdapter = mMainHandler.getMenuList();
		mMenuListView = (ListView) resultView.findViewById(R.id.menuListView);
		mMenuListView.setAdapter(mMenuListAdapter);
		mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AbstractMainActivity activity = (AbstractMainActivity) getActivity();
				// The menu panel is toggled only on phones; on tablets the list stays in place.
				if(AppData.isTabletDevice == false) {
					activity.toggle();
				}
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				// At most one entry is popped, and popped immediately so the pop is finished
				// before displayContents runs.
				if(fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStackImmediate();
				}
				// Each adapter item must be a MenuContainUtil.MenuDataBean; its callID picks the
				// content to show.
				activity.displayContents(((MenuContainUtil.MenuDataBean)parent.getAdapter().getItem(position)).callID);
			}
		});
		if(savedInstanceState != null) {
			// If the bundle lacks the key, the default row from getCheckPosition is used.
			mMenuListView.setItemChecked(savedInstanceState.getInt(LATEST_SELECT_MENU, getCheckPosition()), true);
		} else {
			mMenuListView.setItemChecked(getCheckPosition(), true);
		}
		return resultView;
	}

	/**
	 * Example: phone and online gives row 1; a tablet, or offline on either device, gives row 0.
	 */
	public int getCheckPosition() {
		int position;
		// 폰이고 온라인모드 일때만 1번 항목 체크
		if(AppData.isTabletDevice == false && AppData.isOfflineMode == false) {
			position = PHONE_FORM_LIST;
			// 나머지 경우는 0번 항목 체크
		} else {
			position = TABLET_FORM_LIST;
		}
		return position;
	}

	public final void update() {
		if (mMenuListAdapter != null) {
			mMenuListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved row is read back in onCreateView on recreation.
		outState.putInt(LATEST_SELECT_MENU, mMenuListView.getCheckedItemPosition());
	}
}
