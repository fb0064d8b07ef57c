// Stand-in for SwipeMenuListView's SwipeMenuListView (library not served): a ListView whose rows slide left under
// a horizontal drag to show the menu the creator made for that row.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_OTHER = 2;
    private static final int TOUCH_CLOSE = 3;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private SwipeMenuLayout mTouchLayout;
    private SwipeMenuLayout mOpenLayout;
    private float mDownX, mDownY;
    private float mStartOffset;
    private int mTouchState;
    private final int mTouchSlop;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public interface OnMenuItemClickListener {
        /** Returning false closes the menu. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Opens the menu of the shown row at this adapter position. */
    public void smoothOpenMenu(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).getPosition() == position) {
                open((SwipeMenuLayout) child);
            }
        }
    }

    private void open(SwipeMenuLayout layout) {
        if (mOpenLayout != null && mOpenLayout != layout) mOpenLayout.smoothClose();
        layout.smoothOpen();
        mOpenLayout = layout;
    }

    void onMenuItemClick(SwipeMenuLayout layout, int index) {
        if (mOnMenuItemClickListener == null
                || !mOnMenuItemClickListener.onMenuItemClick(layout.getPosition(), layout.getMenu(), index)) {
            layout.smoothClose();
            if (mOpenLayout == layout) mOpenLayout = null;
        }
    }

    private SwipeMenuLayout findLayoutAt(float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeMenuLayout && y >= child.getTop() && y < child.getBottom()) {
                return (SwipeMenuLayout) child;
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouchState == TOUCH_CLOSE && ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mTouchState = TOUCH_NONE;
            }
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTouchState = TOUCH_NONE;
                mTouchLayout = findLayoutAt(mDownY);
                mStartOffset = mTouchLayout == null ? 0 : mTouchLayout.getOffset();
                // A touch anywhere but on the open menu only closes it.
                if (mOpenLayout != null && (mOpenLayout != mTouchLayout || !mOpenLayout.isOnMenu(mDownX))) {
                    mOpenLayout.smoothClose();
                    mOpenLayout = null;
                    mTouchState = TOUCH_CLOSE;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (mTouchState == TOUCH_NONE && mTouchLayout != null && mTouchLayout.hasMenu()) {
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                        // The row takes the gesture: the list and its parents stop handling it.
                        mTouchState = TOUCH_SWIPE;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    } else if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                        mTouchState = TOUCH_OTHER;
                    }
                }
                if (mTouchState == TOUCH_SWIPE) {
                    mTouchLayout.dragTo(mStartOffset - dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_SWIPE) {
                    // Only the dragged distance decides here: past half the menu width the row
                    // opens. The library also opens the row on a quick fling in the opening
                    // direction.
                    if (mTouchLayout.getOffset() > mTouchLayout.getMenuWidth() / 2) {
                        open(mTouchLayout);
                    } else {
                        mTouchLayout.smoothClose();
                        if (mOpenLayout == mTouchLayout) mOpenLayout = null;
                    }
                }
                mTouchState = TOUCH_NONE;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Wraps each row of the given adapter in a SwipeMenuLayout with a menu made for its position. */
    private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout = (SwipeMenuLayout) convertView;
            View content = mAdapter.getView(position, layout == null ? null : layout.getContentView(), parent);
            if (layout == null) {
                layout = new SwipeMenuLayout(SwipeMenuListView.this);
            } else if (layout == mOpenLayout) {
                mOpenLayout = null;
            }
            // A fresh menu is built on every getView here, and the creator gets the position. The
            // library builds a row's menu once, when no recycled view is given, passes no
            // position, and reuses the menu with a recycled row.
            SwipeMenu menu = new SwipeMenu(getContext());
            if (mMenuCreator != null) mMenuCreator.create(menu, position);
            layout.bind(content, menu, position);
            return layout;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
