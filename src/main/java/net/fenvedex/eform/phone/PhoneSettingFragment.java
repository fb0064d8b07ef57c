/*
 * Phone settings fragment. The attaching activity must be a MainHandler; choosing a menu entry
 * replaces the main content with the fragment registered for that entry's call ID.
 */
package net.fenvedex.eform.phone;

import android.app.Activity;
import android.os.Bundle;

import net.fenvedex.eform.main.MainHandler;
import net.fenvedex.eform.util.MenuContainUtil;

public class PhoneSettingFragment extends AbstractSettingFragment {

    private MainHandler mMainhandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMainhandler = (MainHandler)activity;
    }

    @Override
    protected void customOnCreateView(Bundle savedInstanceState) {

    }

	@Override
	protected void setSettingContents(MenuContainUtil.MenuDataBean menuData) {
        FragmentBean fragmentBean = getFragmentBean(menuData.callID);
        mMainhandler.initContentFragment(fragmentBean.mFragment, fragmentBean.mTag, true);
	}

}
