/*
 * A LinearLayout that reports and changes its checked state through one child view, whose ID is
 * read from the XML attribute linearCheckable in the app's auto namespace. The child is looked up
 * again on each call. If it is missing, isChecked returns false and setChecked and toggle do
 * nothing.
 */
package net.fenvedex.eform.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    private final String NAME_SPACE = "http://schemas.android.com/apk/res-auto";
    private final String ATTR = "linearCheckable";

    private int checkableID;

    private Checkable checkable;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public interface OnCheckedChangeListener {
        public void onCheckedChanged(CheckableLinearLayout checkableLinearLayout, boolean isChecked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Falls back to 0 when the attribute is absent. attrs must not be null here, so the layout
        // can only be built from XML or with an attribute set.
        checkableID = attrs.getAttributeResourceValue(NAME_SPACE, ATTR, 0);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        checkableID = attrs.getAttributeResourceValue(NAME_SPACE, ATTR, 0);
    }

    @Override
    public boolean isChecked() {
        // The view found by that ID must implement Checkable, or this cast throws
        // ClassCastException.
        checkable = (Checkable) findViewById(checkableID);
        if (checkable == null) {
            return false;
        }
        return checkable.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkable = (Checkable) findViewById(checkableID);
        if (checkable == null) {
            return;
        }
        checkable.setChecked(checked);

        if (mOnCheckedChangeListener != null) {
            // The listener gets the requested value and is called only from setChecked. toggle
            // changes the child without notifying it.
            mOnCheckedChangeListener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public void toggle() {
        checkable = (Checkable) findViewById(checkableID);
        if (checkable == null) {
            return;
        }

        checkable.toggle();
    }
}
