// Stand-in for SwipeMenuListView's SwipeMenuLayout (library not served): one list row, its content with the
// row's menu laid out to the right of it; opening slides both left by the menu width.
package com.baoyz.swipemenulistview;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

public class SwipeMenuLayout extends ViewGroup {
    /** View tags the rows give their name, description and slide arrow; the arrow is hidden while the menu is open. */
    public static final String TAG_NAME = "swipeMenuName";
    public static final String TAG_DESCRIPTION = "swipeMenuDescription";
    public static final String TAG_ARROW = "swipeMenuArrow";

    private final SwipeMenuListView mListView;
    private final LinearLayout mMenuView;
    private View mContentView;
    private SwipeMenu mMenu;
    private int mPosition;
    private float mOffset;
    private ValueAnimator mAnimator;

    SwipeMenuLayout(SwipeMenuListView listView) {
        super(listView.getContext());
        mListView = listView;
        mMenuView = new LinearLayout(getContext());
        addView(mMenuView);
    }

    void bind(View content, SwipeMenu menu, int position) {
        if (content != mContentView) {
            if (mContentView != null) removeView(mContentView);
            mContentView = content;
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, lp != null ? lp.height : LayoutParams.WRAP_CONTENT));
        }
        mMenu = menu;
        mPosition = position;
        mMenuView.removeAllViews();
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            View itemView = items.get(i).createView();
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListView.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            int width = items.get(i).getWidth();
            // A width of 0 or less wraps the icon here; the library passes the item width straight
            // into the layout params, so 0 gives an item with no width.
            mMenuView.addView(itemView, new LinearLayout.LayoutParams(width > 0 ? width : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            menu.addItemView(itemView);
        }
        if (mAnimator != null) mAnimator.cancel();
        setOffset(0);
    }

    View getContentView() {
        return mContentView;
    }

    SwipeMenu getMenu() {
        return mMenu;
    }

    int getPosition() {
        return mPosition;
    }

    boolean hasMenu() {
        return mMenuView.getChildCount() > 0;
    }

    int getMenuWidth() {
        return mMenuView.getMeasuredWidth();
    }

    float getOffset() {
        return mOffset;
    }

    boolean isOnMenu(float x) {
        return x >= getWidth() - mOffset;
    }

    /** Follows a drag: offset is how far the row is slid left, from 0 (closed) to the menu width. */
    void dragTo(float offset) {
        if (mAnimator != null) mAnimator.cancel();
        setOffset(Math.max(0, Math.min(getMenuWidth(), offset)));
    }

    private void setOffset(float offset) {
        mOffset = offset;
        if (mContentView != null) mContentView.setTranslationX(-offset);
        mMenuView.setTranslationX(-offset);
        View arrow = mContentView == null ? null : mContentView.findViewWithTag(TAG_ARROW);
        if (arrow != null && arrow.getVisibility() != View.GONE) {
            arrow.setVisibility(offset > 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    void smoothOpen() {
        smoothTo(getMenuWidth());
    }

    void smoothClose() {
        smoothTo(0);
    }

    private void smoothTo(float target) {
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return hasMenu() && (direction > 0 ? mOffset < getMenuWidth() : mOffset > 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mContentView != null) measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(mContentView == null ? 0 : mContentView.getMeasuredWidth(), widthMeasureSpec);
        int height = resolveSize(mContentView == null ? 0 : mContentView.getMeasuredHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        if (mContentView != null) mContentView.layout(0, 0, width, b - t);
        mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), b - t);
    }
}
