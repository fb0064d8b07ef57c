// Stand-in for DragSortListView (the served build has another DropListener): a ListView whose rows, while dragging
// is enabled, are dragged by their handle (the view whose id the XML attribute dragHandleId names) to a new place.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {
    private final int mDragHandleId;
    private boolean mDragEnabled;
    private DropListener mDropListener;
    private ListAdapter mInputAdapter;
    private BitmapDrawable mFloatView;
    private Rect mFloatBounds;
    private int mFromPosition;
    private float mDownY;

    /**
     * The library's DropListener has drop(int from, int to), without the list argument this stub
     * passes first.
     */
    public interface DropListener {
        /** from and to are adapter positions. */
        void drop(DragSortListView list, int from, int to);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHandleId = attrs == null ? 0 : attrs.getAttributeResourceValue(null, "dragHandleId", 0);
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mInputAdapter = adapter;
        super.setAdapter(adapter);
    }

    public ListAdapter getInputAdapter() {
        return mInputAdapter;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mDragEnabled && startDrag(ev)) return true;
        if (mFloatView == null) return super.dispatchTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Near the top or bottom edge the list scrolls to reach rows off screen.
                if (ev.getY() < getHeight() / 8) scrollListBy(-mFloatBounds.height() / 4);
                else if (ev.getY() > getHeight() * 7 / 8) scrollListBy(mFloatBounds.height() / 4);
                // Other rows stay where they are while dragging, unlike the library, which shifts
                // them aside to open a slot at the drop place.
                Rect bounds = new Rect(mFloatBounds);
                bounds.offset(0, (int) (ev.getY() - mDownY));
                mFloatView.setBounds(bounds);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getOverlay().remove(mFloatView);
                mFloatView = null;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDropListener != null) {
                    int last = mInputAdapter.getCount() - 1;
                    int to = Math.max(0, Math.min(last, positionAt(ev.getY()) - getHeaderViewsCount()));
                    mDropListener.drop(this, mFromPosition, to);
                }
                break;
        }
        return true;
    }

    /** Starts a drag when the touch is on the shown handle of a row; the row's picture then follows the finger. */
    private boolean startDrag(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position == INVALID_POSITION || position < getHeaderViewsCount()) return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(mDragHandleId);
        if (handle == null || !handle.isShown()) return false;
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        offsetDescendantRectToMyCoords(handle, handleRect);
        if (!handleRect.contains((int) ev.getX(), (int) ev.getY())) return false;

        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        mFloatView = new BitmapDrawable(getResources(), bitmap);
        mFloatView.setAlpha(180);
        mFloatBounds = new Rect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
        mFloatView.setBounds(mFloatBounds);
        getOverlay().add(mFloatView);
        mFromPosition = position - getHeaderViewsCount();
        mDownY = ev.getY();
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    /** The list position of the shown row at y; above or below the rows gives the first or last shown row. */
    private int positionAt(float y) {
        int last = getChildCount() - 1;
        for (int i = 0; i < last; i++) {
            if (y < getChildAt(i).getBottom()) return getFirstVisiblePosition() + i;
        }
        return getFirstVisiblePosition() + last;
    }
}
