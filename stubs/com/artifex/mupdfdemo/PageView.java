// Stand-in for the MuPDF viewer's PageView: shows one page fitted into the view and keeps the pen strokes drawn on it
// that are not saved yet, with their undo/redo states.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class PageView extends View implements MuPDFView {

	public enum PenColor {
		Red(Color.RED), Black(Color.BLACK), Green(Color.GREEN), Blue(Color.BLUE), Yellow(Color.YELLOW);

		final int	color;

		PenColor(int color) {
			this.color = color;
		}
	}

	/** Undo steps kept per page. */
	protected static final int	MAX_STATES		= 10;

	protected int				page;
	protected PointF			pageSize;
	private Bitmap				entire;
	private int					inkColor		= Color.BLACK;
	private int					inkWidth		= 15;
	protected int				highlightColor	= 0x60FF0000;
	private List<PointF>		currentArc;
	private final Paint			penPaint		= new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Strokes drawn since the last save, oldest first. */
	protected List<PenItem>		drawnPenItems	= new ArrayList<>();
	/** Strokes taken back by undo, for redo. */
	protected List<PenItem>		statePenItems	= new ArrayList<>();

	public PageView(Context context) {
		super(context);
		penPaint.setStyle(Paint.Style.STROKE);
		penPaint.setStrokeCap(Paint.Cap.ROUND);
		penPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	protected abstract Bitmap drawPage(int width, int height);

	public void setPage(int page, PointF size) {
		this.page = page;
		pageSize = size;
		releaseBitmaps();
		drawnPenItems.clear();
		statePenItems.clear();
		currentArc = null;
		invalidate();
	}

	public int getPage() {
		return page;
	}

	protected float scale() {
		return pageSize == null ? 0 : Math.min(getWidth() / pageSize.x, getHeight() / pageSize.y);
	}

	protected float left() {
		return (getWidth() - pageSize.x * scale()) / 2;
	}

	protected float top() {
		return (getHeight() - pageSize.y * scale()) / 2;
	}

	/** View coordinates to page coordinates. */
	protected PointF toPage(float x, float y) {
		float s = scale();
		return new PointF((x - left()) / s, (y - top()) / s);
	}

	public void selectInkColor(PenColor color) {
		inkColor = color.color;
	}

	public void selectHighlightColor(PenColor color) {
		highlightColor = (color.color & 0x00FFFFFF) | 0x60000000;
	}

	public void setInkWidth(int width) {
		inkWidth = width;
	}

	/** One touch of the drawing mode: a down starts a stroke, moves and the up extend it. */
	void draw(int action, float x, float y) {
		if (scale() <= 0) return;
		PointF p = toPage(x, y);
		if (action == MotionEvent.ACTION_DOWN) {
			currentArc = new ArrayList<>();
			List<List<PointF>> path = new ArrayList<>();
			path.add(currentArc);
			drawnPenItems.add(new PenItem(path, inkColor, inkWidth / scale()));
			statePenItems.clear();
		}
		if (currentArc != null) currentArc.add(p);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) currentArc = null;
		invalidate();
	}

	public boolean isDrawingPenStatesEmpty() {
		return drawnPenItems.isEmpty();
	}

	public boolean isSavedPenStatesFull() {
		return statePenItems.size() >= MAX_STATES;
	}

	public boolean isSavedStatesPenEmpty() {
		return statePenItems.isEmpty();
	}

	public void backStatesPenDrawn() {
		if (drawnPenItems.isEmpty() || isSavedPenStatesFull()) return;
		statePenItems.add(drawnPenItems.remove(drawnPenItems.size() - 1));
		invalidate();
	}

	public void revertStatesPenDrawn() {
		if (statePenItems.isEmpty()) return;
		drawnPenItems.add(statePenItems.remove(statePenItems.size() - 1));
		invalidate();
	}

	public List<PenItem> getDrawnPenItems() {
		return drawnPenItems;
	}

	public List<PenItem> getStatePenItems() {
		return statePenItems;
	}

	public void putPenItems(List<PenItem> drawn, List<PenItem> states) {
		drawnPenItems = drawn != null ? new ArrayList<>(drawn) : new ArrayList<PenItem>();
		statePenItems = states != null ? new ArrayList<>(states) : new ArrayList<PenItem>();
		invalidate();
	}

	@Override
	public void releaseBitmaps() {
		if (entire != null) entire.recycle();
		entire = null;
	}

	/** Lays out once more after a new size, as a page does when its rendering is in; callers wait for that layout. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float s = scale();
		int w = (int) (s * (pageSize == null ? 0 : pageSize.x)), h = (int) (s * (pageSize == null ? 0 : pageSize.y));
		if (w <= 0 || h <= 0) return;
		// The MuPDF PageView is a ViewGroup that renders the page off the UI thread and adds a
		// sharper patch when zoomed; this stub renders the whole page synchronously here, again
		// whenever the fitted size changes, and draws nothing while no page size is set.
		if (entire == null || entire.getWidth() != w || entire.getHeight() != h) {
			releaseBitmaps();
			entire = drawPage(w, h);
		}
		canvas.save();
		canvas.translate(left(), top());
		canvas.drawBitmap(entire, 0, 0, null);
		canvas.scale(s, s);
		drawItems(canvas);
		canvas.restore();
	}

	/** Draws on the page in page coordinates. */
	protected void drawItems(Canvas canvas) {
		for (PenItem item : drawnPenItems) drawPen(canvas, item);
	}

	protected void drawPen(Canvas canvas, PenItem item) {
		penPaint.setColor(item.color);
		penPaint.setStrokeWidth(item.penWidth);
		for (List<PointF> arc : item.drawingPath) {
			if (arc.isEmpty()) continue;
			Path path = new Path();
			path.moveTo(arc.get(0).x, arc.get(0).y);
			for (PointF p : arc) path.lineTo(p.x, p.y);
			if (arc.size() == 1) path.lineTo(arc.get(0).x + 0.1f, arc.get(0).y);
			canvas.drawPath(path, penPaint);
		}
	}
}
