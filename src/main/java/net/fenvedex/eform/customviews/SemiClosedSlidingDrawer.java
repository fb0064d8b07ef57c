package net.fenvedex.eform.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Drawer whose only child is its content. Opened, the content fills the drawer; closed, it rests
 * semi-closed with semiClosedContentSize pixels showing at the bottom. Opening and closing slide the
 * content between the two. At rest the content is not moved: while closed, the close listener lays
 * it out in the lower part (by padding) and the opening listener undoes that. Starts opened.
 */
public class SemiClosedSlidingDrawer extends FrameLayout {

    public interface OnDrawerAnimateOpenListener {
        void onDrawerBeforeOpen();

        void onDrawerAfterOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerBeforeClose();

        void onDrawerAfterClosed();
    }

    /**
     * Pixels of content visible while closed. It is 0 until set, so set it before the first close.
     */
    private int semiClosedContentSize;
    private boolean opened = true;
    /**
     * True from the start of a slide until its animation ends.
     */
    private boolean moving;
    private OnDrawerAnimateOpenListener onDrawerAnimateOpenListener;
    private OnDrawerCloseListener onDrawerCloseListener;

    public SemiClosedSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getContent() {
        return getChildAt(0);
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isMoving() {
        return moving;
    }

    public int getSemiClosedContentSize() {
        return semiClosedContentSize;
    }

    public void setSemiClosedContentSize(int semiClosedContentSize) {
        this.semiClosedContentSize = semiClosedContentSize;
    }

    public void setOnDrawerAnimateOpenListener(OnDrawerAnimateOpenListener listener) {
        onDrawerAnimateOpenListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        onDrawerCloseListener = listener;
    }

    public void animateOpen() {
        // The content moves to the semi-closed place before its padding is taken away, so it
        // starts sliding from where it showed.
        getContent().setTranslationY(getMeasuredHeight() - semiClosedContentSize);
        if (onDrawerAnimateOpenListener != null) onDrawerAnimateOpenListener.onDrawerBeforeOpen();
        slide(0, true);
    }

    public void animateClose() {
        if (onDrawerCloseListener != null) onDrawerCloseListener.onDrawerBeforeClose();
        // With a height of 1000 and 150 showing, the content slides down by 850 pixels.
        slide(getMeasuredHeight() - semiClosedContentSize, false);
    }

    private void slide(float translationY, final boolean open) {
        moving = true;
        // Uses the system's medium animation time.
        getContent().animate().translationY(translationY)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The content's animator keeps its listener, so it is cleared to keep
                        // later animations from running this end handler again.
                        getContent().animate().setListener(null);
                        moving = false;
                        // opened changes only at the end of a slide, so during one it still holds
                        // the old state.
                        opened = open;
                        if (open) {
                            if (onDrawerAnimateOpenListener != null) onDrawerAnimateOpenListener.onDrawerAfterOpened();
                        } else {
                            // The translation goes back to 0 before the close listener pads the
                            // content into the lower part. Otherwise it would show moved down
                            // twice.
                            getContent().setTranslationY(0);
                            if (onDrawerCloseListener != null) onDrawerCloseListener.onDrawerAfterClosed();
                        }
                    }
                });
    }
}
