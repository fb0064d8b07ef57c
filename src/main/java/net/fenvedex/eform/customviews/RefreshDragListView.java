package net.fenvedex.eform.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.mobeta.android.dslv.DragSortListView;

/**
 * Pull-to-refresh container around a DragSortListView; the XML attributes of this view (including
 * dragHandleId) are passed on to the list.
 */
public class RefreshDragListView extends PullToRefreshAdapterViewBase<DragSortListView> {

    public RefreshDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Final, so subclasses keep the vertical pull.
     */
    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected DragSortListView createRefreshableView(Context context, AttributeSet attrs) {
        // Given the same attrs, so the list reads the XML attributes set on this view.
        DragSortListView listView = new DragSortListView(context, attrs);
        // The list gets its own id, so it does not share this view's id.
        listView.setId(android.R.id.list);
        return listView;
    }
}
