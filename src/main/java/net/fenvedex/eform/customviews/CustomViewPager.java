/*
 * A ViewPager whose paging can be switched off by three flags. With touch events off it never
 * intercepts, so child views get the gestures. With scrolling off it ignores the touches it
 * receives. Draw mode turns off both at once, whatever the other two flags say.
 */
package net.fenvedex.eform.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean useTouchEvent = true;
    private boolean useScrolling = true;
    private boolean useDraw = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!useTouchEvent) return false;
        // Returning false leaves the gesture to child views, so a drawing child gets strokes
        // without the pager treating them as swipes.
        if (useDraw) return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!useScrolling) return false;
        if (useDraw) return false;
        return super.onTouchEvent(event);
    }

    public void setUseTouchEvent(boolean useTouchEvent) {
        this.useTouchEvent = useTouchEvent;
    }

    public void setUseScrolling(boolean useScrolling) {
        this.useScrolling = useScrolling;
    }

    public void setUseDraw(boolean useDraw) {
        this.useDraw = useDraw;
    }

    public boolean isUsingTouchEvent() {
        return useTouchEvent;
    }

    public boolean isUsingScrolling() {
        return useScrolling;
    }

    public interface ViewPagerInterface {
        void setTouchEvent(boolean isUseTouchEvent, boolean isUseScrolling);
    }
}
