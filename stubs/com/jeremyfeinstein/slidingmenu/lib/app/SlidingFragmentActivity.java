// Stand-in for the SlidingMenu library's SlidingFragmentActivity (not served): a FragmentActivity whose content
// view is put above a behind (menu) view in a SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setBehindView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    /**
     * Only this overload wraps the view. setContentView(int) bypasses the menu here, unlike the
     * library.
     */
    @Override
    public void setContentView(View view) {
        mSlidingMenu.setAboveView(view);
        super.setContentView(mSlidingMenu);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }
}
