/*
 * Shows the app's version name and code. On phones it also swaps the main background to the login
 * background while this screen is shown, and restores the online or offline main background when
 * its view is destroyed.
 */
package net.fenvedex.eform.main.content.setting;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.main.MainHandler;

public class SystemInfoFragment extends Fragment {

    public static final String TAG_SYSTEM_INFO_CONTENT = "TAG_SYSTEM_INFO_CONTENT";

    private MainHandler mMainHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity is cast to MainHandler; a host that does not implement it throws
        // ClassCastException here.
        mMainHandler = (MainHandler) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (!AppData.isTabletDevice) {
            mMainHandler.setMainBackgroundResource(R.drawable.background_login);
        }

        View v = inflater.inflate(R.layout.system_info_frame, container, false);

        try {
            PackageInfo pi =
                    inflater.getContext().getPackageManager().getPackageInfo(inflater.getContext().getPackageName(), 0);
            // Example: version name "2.1" with code 21 gives "2.1 (21)".
            String info = String.format("%s (%d)", pi.versionName, pi.versionCode);

            // add flavor & build type string
            if ("release".equalsIgnoreCase("release")) {
                info = info + "";
            } else if ("release".equalsIgnoreCase("debug")) {
                info = info + "-D";
            } else {
                info = info + "-" + "release";
            }
            TextView versionTextView = (TextView) v.findViewById(R.id.version_textview);
            versionTextView.setText(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onDestroyView() {

        if (!AppData.isTabletDevice) {

            mMainHandler.setMainBackgroundResource(AppData.isOfflineMode ? R.drawable.background_offline_main : R.drawable
                    .background_online_main);

        }

        super.onDestroyView();
    }
}
