/*
 * Tablet settings screen: a menu list plus the selected setting's fragment in a child container
 * beside it. Choosing a menu entry looks up its fragment and tag, records them as the latest
 * content and places the fragment. Across recreation, the checked menu index, the tag and the
 * fragment itself are saved and restored through the child fragment manager.
 */
package net.fenvedex.eform.main.content.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import net.fenvedex.eform.R;
import net.fenvedex.eform.phone.AbstractSettingFragment;
import net.fenvedex.eform.util.MenuContainUtil;

public class TabletSettingFragment extends AbstractSettingFragment {

    public static final String TAG_SETTING_MENU_FRAGMENT = "SETTING_MENU_FRAGMENT";
    private static final String LAST_SETTING_CONTENTS_MENU_INDEX = "LAST_SETTING_CONTENTS_MENU_INDEX";
    private static final String LATEST_DISPLAYED_CONTENT = "LATEST_DISPLAYED_CONTENT";

    private int mSettingContensMenuIndex;
    String latestContentsFragmentTag;
    Fragment latestContentsFragment;

    @Override
    protected void customOnCreateView(Bundle savedInstanceState) {
        // On restore the fragment is fetched from the child manager under the saved tag, and the
        // menu index defaults to 0 if it is absent.
        if (savedInstanceState != null) {

            // 마지막 메뉴 복원.
            latestContentsFragmentTag = savedInstanceState.getString(LATEST_DISPLAYED_CONTENT);

            // 프래그먼트 복원.
            latestContentsFragment =
                    getChildFragmentManager().getFragment(
                            savedInstanceState,
                            latestContentsFragmentTag);

            // 마지막 설정 메뉴 목록의 instance state 복원.
            mSettingContensMenuIndex = savedInstanceState.getInt(LAST_SETTING_CONTENTS_MENU_INDEX, 0);
            mSettingMenuListView.setItemChecked(mSettingContensMenuIndex, true);

            // If the child manager already holds a fragment with that tag, initContentFragment
            // leaves it in place rather than replacing it.
            initContentFragment(latestContentsFragment, latestContentsFragmentTag);

        } else {

            // First launch: check and show the first menu entry.
            mSettingMenuListView.setItemChecked(0, true);

            setSettingContents((MenuContainUtil.MenuDataBean) mSettingMenuListView.getAdapter().getItem(0));

        }
    }


    @Override
    protected void setSettingContents(MenuContainUtil.MenuDataBean menuTagData) {
        // The latest fragment and tag are kept so onSaveInstanceState can store them.
        FragmentBean fragmentBean = getFragmentBean(menuTagData.callID);

        latestContentsFragment = fragmentBean.mFragment;
        latestContentsFragmentTag = fragmentBean.mTag;
        initContentFragment(latestContentsFragment, latestContentsFragmentTag);
    }

    private void initContentFragment(Fragment fragment, String tag) {
        Fragment f = getChildFragmentManager().findFragmentByTag(tag);

        // Replaces only when no fragment with this tag is present, so picking the entry already
        // shown does nothing.
        if (f == null || !f.getTag().equals(tag)) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.settingContentsFrameLayout, fragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(LAST_SETTING_CONTENTS_MENU_INDEX, mSettingMenuListView.getCheckedItemPosition());
        outState.putString(LATEST_DISPLAYED_CONTENT, latestContentsFragmentTag);

        // putFragment throws IllegalStateException when the fragment is not currently in the child
        // manager. The exception is caught so the index and tag already written stay in the saved
        // state.
        saveLatestContentToBundleState(outState);
    }

    private void saveLatestContentToBundleState(Bundle outState) {
        try {
            getChildFragmentManager().putFragment(outState, latestContentsFragmentTag, latestContentsFragment);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }
}
