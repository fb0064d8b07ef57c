// Stand-in for SwipeMenuListView's SwipeMenuItem (library not served): one button of a row's menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

/**
 * The library's item can also carry a title text; this stub shows only the icon over its
 * background.
 */
public class SwipeMenuItem {
    private final Context mContext;
    private int mWidth;
    private Drawable mIcon;
    private int mBackground;
    private int mPaddingLeft;
    private int mPaddingRight;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    /** 0 keeps the width of the icon and paddings. */
    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setIcon(int resId) {
        mIcon = ContextCompat.getDrawable(mContext, resId);
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    /** A colour or drawable resource. */
    public void setBackground(int resId) {
        mBackground = resId;
    }

    public void setPaddingLeft(int padding) {
        mPaddingLeft = padding;
    }

    public void setPaddingRight(int padding) {
        mPaddingRight = padding;
    }

    ImageView createView() {
        ImageView view = new ImageView(mContext);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setImageDrawable(mIcon);
        if (mBackground != 0) view.setBackgroundResource(mBackground);
        view.setPadding(mPaddingLeft, 0, mPaddingRight, 0);
        return view;
    }
}
