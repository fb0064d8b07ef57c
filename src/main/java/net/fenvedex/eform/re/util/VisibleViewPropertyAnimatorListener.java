/*
 * Shows the animated view when an animation starts if the target is VISIBLE, and hides it when the
 * animation ends if the target is GONE, which is the default. Other values such as INVISIBLE, and
 * cancellation, change nothing.
 */
package net.fenvedex.eform.re.util;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

public class VisibleViewPropertyAnimatorListener implements ViewPropertyAnimatorListener {

    private int visibility = View.GONE;

    public VisibleViewPropertyAnimatorListener setVisibility(int pVisibility) {
        visibility = pVisibility;
        return this;
    }

    @Override
    public void onAnimationStart(View view) {
        if ( visibility == View.VISIBLE ){
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(View view) {
        if ( visibility == View.GONE ) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(View view) {

    }
}
