// Stand-in for the MuPDF viewer's ReaderView: shows the adapter's pages one at a time inside its pad; a horizontal
// fling or setDisplayedViewIndex moves between them.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Unlike the MuPDF ReaderView, an AdapterView that keeps the neighbouring pages as children and
 * zooms under a pinch, this stub holds only the shown page, with no zoom or scrolling.
 */
public class ReaderView extends ViewGroup {

	public static abstract class ViewMapper {
		abstract void applyToView(View view);
	}

	private final GestureDetector	gestureDetector;
	private final Rect				viewPad	= new Rect();
	private Adapter					adapter;
	private View					current;
	private int						index;

	public ReaderView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
				setDisplayedViewIndex(index + (velocityX < 0 ? 1 : -1));
				return true;
			}
		});
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		current = null;
		index = 0;
		setDisplayedViewIndex(0);
	}

	public void setViewPad(int left, int top, int right, int bottom) {
		viewPad.set(left, top, right, bottom);
		requestLayout();
	}

	public void setDisplayedViewIndex(int i) {
		if (adapter == null || i < 0 || i >= adapter.getCount()) return;
		index = i;
		View view = adapter.getView(i, current, this);
		if (view != current) {
			if (current != null) removeView(current);
			addView(view);
			current = view;
		}
		onMoveToChild(i);
	}

	public int getDisplayedViewIndex() {
		return index;
	}

	public View getDisplayedView() {
		return current;
	}

	public void applyToChildren(ViewMapper mapper) {
		for (int i = 0; i < getChildCount(); i++) mapper.applyToView(getChildAt(i));
	}

	protected void onMoveToChild(int i) {
	}

	protected void onTap(float x, float y) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (current != null) current.measure(
				MeasureSpec.makeMeasureSpec(Math.max(0, width - viewPad.left - viewPad.right), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Math.max(0, height - viewPad.top - viewPad.bottom), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (current != null) current.layout(viewPad.left, viewPad.top, viewPad.left + current.getMeasuredWidth(), viewPad.top + current.getMeasuredHeight());
	}
}
