// Stand-in for SwipeMenuListView's SwipeMenu (library not served): the items of one row's menu and their views.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final Context mContext;
    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();
    private final List<View> mItemViews = new ArrayList<View>();

    public SwipeMenu(Context context) {
        mContext = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    /** The view that shows the item at index in the row. */
    public View getParentViewItem(int index) {
        return mItemViews.get(index);
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }

    void addItemView(View view) {
        mItemViews.add(view);
    }
}
