/*
 * A RelativeLayout that takes its checked state from one child, named by the relativeCheckable
 * attribute in the app's auto namespace. It forwards isChecked, setChecked and toggle to that
 * child, which is found by ID again on every call. With no matching child the layout reads as
 * unchecked and ignores changes.
 */
package net.fenvedex.eform.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private final String NAME_SPACE = "http://schemas.android.com/apk/res-auto";
    private final String ATTR = "relativeCheckable";

    private int checkableID;

    private Checkable checkable;

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public interface OnCheckedChangeListener {
        public void onCheckedChanged(CheckableRelativeLayout checkableRelativeLayout, boolean isChecked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ID is 0 when the layout XML does not set the attribute. A null attrs would throw
        // here.
        checkableID = attrs.getAttributeResourceValue(NAME_SPACE, ATTR, 0);

    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        checkableID = attrs.getAttributeResourceValue(NAME_SPACE, ATTR, 0);
    }

    @Override
    public boolean isChecked() {
        // A view with this ID that is not Checkable makes the cast throw ClassCastException.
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
            // Only setChecked reports changes, passing the value it was asked to set. A change
            // made through toggle is not reported.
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
