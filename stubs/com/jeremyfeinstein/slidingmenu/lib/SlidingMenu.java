// Stand-in for the SlidingMenu library's SlidingMenu (not served): the menu lies behind the content, which
// slides right to show it by toggle() or by a horizontal drag.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The behind view stays still while the content slides over it; the library also offers scrolling
 * the menu at a scale, a shadow and a fade, none of which this stub has.
 */
public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private View mBehind;
    private View mAbove;
    private boolean mSlidingEnabled = true;
    private int mTouchModeAbove;
    private int mBehindOffset;
    private boolean mOpen;
    private boolean mDragging;
    private float mDownX, mDownY;
    private float mStartOffset;
    private ValueAnimator mAnimator;
    private final int mTouchSlop;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setBehindView(View behind) {
        if (mBehind != null) removeView(mBehind);
        mBehind = behind;
        mBehind.setVisibility(View.INVISIBLE);
        addView(mBehind, 0);
    }

    public void setAboveView(View above) {
        if (mAbove != null) removeView(mAbove);
        mAbove = above;
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void toggle() {
        smoothTo(!mOpen);
    }

    private int getMenuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mBehind != null) {
            mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - mBehindOffset), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mOpen && (mAnimator == null || !mAnimator.isRunning())) setOffset(getMenuWidth());
    }

    private void setOffset(float offset) {
        if (mAbove == null) return;
        mAbove.setTranslationX(offset);
        if (mBehind != null) mBehind.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void smoothTo(boolean open) {
        mOpen = open;
        if (mAbove == null) return;
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(mAbove.getTranslationX(), open ? getMenuWidth() : 0);
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    /** A horizontal move past the slop starts a drag: rightwards from anywhere in full-screen mode, either way when open. */
    private boolean startsDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        // Only TOUCHMODE_FULLSCREEN lets a drag open the menu; with any other mode, including the
        // default 0 here, a closed menu opens only by toggle(), whereas the library's margin mode
        // opens it by a drag from the left edge.
        return mSlidingEnabled && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
                && (mOpen || (dx > 0 && mTouchModeAbove == TOUCHMODE_FULLSCREEN));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mAbove == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartOffset = mAbove.getTranslationX();
                mDragging = false;
                // While open, a touch on the visible strip of the content belongs to the menu.
                return mOpen && mDownX >= mStartOffset;
            case MotionEvent.ACTION_MOVE:
                mDragging = startsDrag(ev);
                return mDragging;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAbove == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) mDragging = startsDrag(ev);
                if (mDragging) {
                    setOffset(Math.max(0, Math.min(getMenuWidth(), mStartOffset + ev.getX() - mDownX)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    smoothTo(mAbove.getTranslationX() > getMenuWidth() / 2);
                } else if (mOpen && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    smoothTo(false);
                }
                mDragging = false;
                break;
        }
        return true;
    }
}
