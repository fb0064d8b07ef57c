/*
 * Gives the pull-to-refresh list a SwipeMenuListView, so rows can show swipe menus while the list
 * still refreshes by pulling.
 */
package net.fenvedex.eform.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * PullToRefreshListView whose refreshable view is a SwipeMenuListView, for the browse pages' list.
 */
public class RefreshSwipeListView extends PullToRefreshListView {

    public RefreshSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createListView(Context context, AttributeSet attrs) {
        // The XML attributes go on to the swipe list.
        return new SwipeMenuListView(context, attrs);
    }
}
