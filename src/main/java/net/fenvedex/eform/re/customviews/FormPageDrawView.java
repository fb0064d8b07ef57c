/*
 * Abstract image view that lets the user draw freehand strokes on a page bitmap, keeps each stroke
 * as a DrawData record, and supports undo, redo, erasing one stroke by proximity and erasing all.
 * Touch points arrive in bitmap coordinates through touchStart, touchIng and touchEnd, called in
 * that order. These build drawingPath on the bitmap, while showingPath, its copy transformed by
 * matrixDraw, is painted live in onDraw. Stored points pass through matrixOrigin, and
 * drawDrawDatas maps them back through its inverse to repaint the whole bitmap after each list
 * change. The touch methods return early while isInitialized is false, and only initialize sets
 * the size and bitmap; subclasses supply the pen and receive undo/redo availability.
 */
package net.fenvedex.eform.re.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.widget.ImageView;

import java.util.ArrayList;

import net.fenvedex.eform.databeans.DrawData;
import net.fenvedex.eform.re.util.JBitmapUtil;

public abstract class FormPageDrawView extends ImageView {

	/**
	 * Minimum move in bitmap pixels, along either axis, before drawingIng extends the path.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	/**
	 * Half-width of the square hit box isInOf builds around each stored point, in stored (origin)
	 * coordinates.
	 */
	private static final float ERASE_CHECK_OFFSET = 50;

	// DrawData.mode values: a visible stroke and a deleted stroke
	private static final int MODE_NORMAL = 0;
	private static final int MODE_DELETE = 9;

	private int width;
	private int height;

	/**
	 * Maps bitmap coordinates to view coordinates; it is also used as the image matrix and to
	 * build showingPath.
	 */
	private final Matrix matrixDraw = new Matrix();
	private final float[] matrixDrawValues = new float[9];

	/**
	 * Maps bitmap coordinates to the coordinates stored in DrawData; its inverse maps them back
	 * for replay.
	 */
	private final Matrix matrixOrigin = new Matrix();
	private final float[] matrixOriginValues = new float[9];

	private final Matrix toDoMapMatrix = new Matrix();
	private final float[] toDoMapPoints = new float[] { 0, 0 };

	/**
	 * Bitmap bounds mapped into view coordinates by applyMatrix, used to clip the live stroke.
	 */
	private final RectF clipRect = new RectF();

	private Bitmap drawnBitmap;
	private Canvas drawnCanvas;

	private final Path drawingPath = new Path();

	private final Paint drawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	/**
	 * View-space copy of drawingPath, rebuilt after each path change and painted by onDraw.
	 */
	private final Path showingPath = new Path();

	private final Paint showingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	/**
	 * Last point accepted by drawingIng, used as the next quad control point and as the stroke
	 * end.
	 */
	private float touchedX = 0;
	private float touchedY = 0;

	private DrawData currentDrawData;
	/**
	 * Visible strokes in paint order; the undo and redo lists are stacks whose top is the last
	 * element, and one stroke object can sit in several lists at once.
	 */
	private ArrayList<DrawData> drawDatas;
	private ArrayList<DrawData> drawUndoDatas;
	private ArrayList<DrawData> drawRedoDatas;

	private final RectF eraseCheckBox = new RectF();

	public FormPageDrawView(Context context) {
		super(context);
		internalInitialize();
	}

	public Bitmap getDrawnBitmap() {
		return drawnBitmap;
	}

	private float penSizeLoad(float size) {
		return size;
	}

	private float penSizeSave(float size) {
		return size;
	}

	/**
	 * Converts a stored pen size to bitmap units through the inverse of matrixOrigin; with
	 * matrixOrigin scaling by 2, size 10 becomes 5.
	 */
	private float penSizeDrawing(float size) {
		toDoMapMatrix.set(matrixOrigin);
		toDoMapMatrix.invert(toDoMapMatrix);
		size = toDoMapMatrix.mapRadius(size);
		toDoMapMatrix.set(matrixDraw);
		toDoMapMatrix.invert(toDoMapMatrix);
		return size;
	}

	/**
	 * Takes the bitmap-unit size and scales it by matrixDraw; with matrixOrigin scaling by 2 and
	 * matrixDraw by 3, size 10 gives 15.
	 */
	private float penSizeShowing(float size) {
		size = penSizeDrawing(size);
		toDoMapMatrix.set(matrixDraw);
		size = toDoMapMatrix.mapRadius(size);
		return size;
	}

	private void doMapPointDrawToOrigin(float x, float y) {
		toDoMapPoints[0] = x;
		toDoMapPoints[1] = y;
		toDoMapMatrix.set(matrixOrigin);
		toDoMapMatrix.mapPoints(toDoMapPoints);
	}

	/**
	 * Inverse of doMapPointDrawToOrigin, used when replaying stored strokes.
	 */
	private void doMapPointOriginToDraw(float x, float y) {
		toDoMapPoints[0] = x;
		toDoMapPoints[1] = y;
		toDoMapMatrix.set(matrixOrigin);
		toDoMapMatrix.invert(toDoMapMatrix);
		toDoMapMatrix.mapPoints(toDoMapPoints);
	}

	/**
	 * Clears the bitmap and replays each normal stroke with its own color and width, skipping
	 * per-segment invalidation, then invalidates once and refreshes undo/redo state.
	 */
	private void drawDrawDatas() {
		if (drawnCanvas != null) {
			drawnCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			ArrayList<DrawData> drawDatas = checkDrawDatas();
			for (DrawData drawData : drawDatas) {
				if (drawData.mode != MODE_NORMAL || drawData.move == null
						|| drawData.move.isEmpty()) {
					continue;
				}

				drawingPaint.setColor(drawData.color);
				drawingPaint.setStrokeWidth(penSizeDrawing(penSizeLoad(drawData.pointSize)));

				doMapPointOriginToDraw(drawData.startX, drawData.startY);
				drawingStart(toDoMapPoints[0], toDoMapPoints[1], false);
				for (DrawData.Move move : drawData.move) {
					doMapPointOriginToDraw(move.x1, move.y1);
					drawingIng(toDoMapPoints[0], toDoMapPoints[1], false);
				}
				drawingEnd(false);
			}
		}
		invalidate();

		hasUndoRedo();
	}

	/**
	 * Lazily creates the list so a null passed to the setter is tolerated; the other two check
	 * methods do the same.
	 */
	private ArrayList<DrawData> checkDrawDatas() {
		if (drawDatas == null) {
			drawDatas = new ArrayList<DrawData>();
		}
		return drawDatas;
	}

	private ArrayList<DrawData> checkDrawUndoDatas() {
		if (drawUndoDatas == null) {
			drawUndoDatas = new ArrayList<DrawData>();
		}
		return drawUndoDatas;
	}

	private ArrayList<DrawData> checkDrawRedoDatas() {
		if (drawRedoDatas == null) {
			drawRedoDatas = new ArrayList<DrawData>();
		}
		return drawRedoDatas;
	}

	/**
	 * Keeps the caller's list itself, so strokes added or removed here change it too.
	 */
	public FormPageDrawView setDrawDatas(ArrayList<DrawData> drawDatas) {
		this.drawDatas = drawDatas;
		return this;
	}

	public FormPageDrawView setDrawUndoDatas(ArrayList<DrawData> drawUndoDatas) {
		this.drawUndoDatas = drawUndoDatas;
		return this;
	}

	public FormPageDrawView setDrawRedoDatas(ArrayList<DrawData> drawRedoDatas) {
		this.drawRedoDatas = drawRedoDatas;
		return this;
	}

	/**
	 * Clears history but keeps the visible strokes, so undo cannot go back past this point.
	 */
	public void saveStatus() {
		checkDrawUndoDatas().clear();
		checkDrawRedoDatas().clear();
		hasUndoRedo();
	}

	public void hasUndoRedo() {
		boolean hasUndo = !checkDrawUndoDatas().isEmpty();
		hasUndo(hasUndo);

		boolean hasRedo = !checkDrawRedoDatas().isEmpty();
		hasRedo(hasRedo);
	}

	/**
	 * Runs from the constructor while both matrices are still identity, so both paints get the raw
	 * pen size.
	 */
	private void internalInitialize() {
		drawingPaint.setColor(giveMePenColor());
		drawingPaint.setStrokeWidth(penSizeDrawing(giveMePenSize()));
		drawingPaint.setStyle(Paint.Style.STROKE);
		drawingPaint.setStrokeJoin(Paint.Join.ROUND);
		drawingPaint.setStrokeCap(Paint.Cap.ROUND);

		showingPaint.set(drawingPaint);
		showingPaint.setColor(giveMePenColor());
		showingPaint.setStrokeWidth(penSizeShowing(giveMePenSize()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Finished strokes are already in the image bitmap; only the live stroke is painted here,
		// clipped so it stays inside the page.
		if (!showingPath.isEmpty()) {
			canvas.clipRect(clipRect);
			canvas.drawPath(showingPath, showingPaint);
		}
	}

	@Override
	public void destroyDrawingCache() {
		destroy();
		super.destroyDrawingCache();
	}

	/**
	 * Stores the bitmap-to-view matrix, recomputes the clip rect and shows the bitmap through it;
	 * a null matrix is ignored, and the bitmap is not repainted.
	 */
	public void applyMatrix(Matrix matrix) {
		if (matrix == null) {
			return;
		}

		matrixDraw.set(matrix);
		matrixDraw.getValues(matrixDrawValues);

		clipRect.set(0, 0, width, height);
		matrixDraw.mapRect(clipRect);

		setImageMatrix(matrixDraw);
	}

	public boolean isInitialized() {
		return width >= 1 && height >= 1 && JBitmapUtil.isUsable(drawnBitmap);
	}

	/**
	 * Order matters: the size must be set before the bitmap and clipRect are built, and
	 * matrixOrigin before drawDrawDatas maps stored points back.
	 */
	public void initialize(int width, int height, Matrix matrix, Matrix matrixOrigin) {
		this.width = width;
		this.height = height;

		initializeImages();

		this.matrixOrigin.set(matrixOrigin);
		this.matrixOrigin.getValues(matrixOriginValues);

		applyMatrix(matrix);
		drawDrawDatas();
	}

	/**
	 * Recycles any previous bitmap, then points the existing canvas, if any, at the new one.
	 */
	private void initializeImages() {
		destroy();

		drawingPath.reset();
		showingPath.reset();

		drawnBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		if (drawnCanvas == null) {
			drawnCanvas = new Canvas(drawnBitmap);
		} else {
			drawnCanvas.setBitmap(drawnBitmap);
		}

		setImageBitmap(drawnBitmap);
	}

	public void destroy() {
		JBitmapUtil.recycle(drawnBitmap);
		setImageDrawable(null);
		System.gc();
	}

	/**
	 * Refreshes both paints from the current pen and opens a DrawData whose start is stored in
	 * origin coordinates.
	 */
	public void touchStart(float x, float y) {
		if (!isInitialized()) {
			return;
		}

		drawingPaint.setColor(giveMePenColor());
		drawingPaint.setStrokeWidth(penSizeDrawing(giveMePenSize()));

		showingPaint.set(drawingPaint);
		showingPaint.setColor(giveMePenColor());
		showingPaint.setStrokeWidth(penSizeShowing(giveMePenSize()));

		currentDrawData = new DrawData();
		currentDrawData.mode = MODE_NORMAL;
		currentDrawData.color = giveMePenColor();
		currentDrawData.pointSize = penSizeSave(giveMePenSize());
		doMapPointDrawToOrigin(x, y);
		currentDrawData.startX = toDoMapPoints[0];
		currentDrawData.startY = toDoMapPoints[1];

		drawingStart(x, y, true);
	}

	/**
	 * The isInvalidate flag lets replay skip redrawing the view for each stroke.
	 */
	private void drawingStart(float x, float y, boolean isInvalidate) {
		drawingPath.reset();
		drawingPath.moveTo(x, y);

		showingPath.reset();
		showingPath.addPath(drawingPath, matrixDraw);

		touchedX = x;
		touchedY = y;

		if (isInvalidate) {
			invalidate();
		}
	}

	/**
	 * Records every move point in origin coordinates, even those drawingIng skips; ignored unless
	 * a stroke was started.
	 */
	public void touchIng(float x, float y) {
		if (!isInitialized()) {
			return;
		}

		if (currentDrawData == null) {
			return;
		}

		DrawData.Move move = currentDrawData.new Move();
		doMapPointDrawToOrigin(x, y);
		move.x1 = toDoMapPoints[0];
		move.y1 = toDoMapPoints[1];
		currentDrawData.move.add(move);

		drawingIng(x, y, true);
	}

	private void drawingIng(float x, float y, boolean isInvalidate) {
		float dx = Math.abs(x - touchedX);
		float dy = Math.abs(y - touchedY);

		// From (0,0), a move to (3,2) is skipped and a move to (10,2) is drawn.
		if (dx < TOUCH_TOLERANCE && dy < TOUCH_TOLERANCE) {
			return;
		}

		// Smooths the line: the previous point is the control point and the curve ends at the
		// midpoint, so (0,0) then (10,2) ends at (5,1).
		drawingPath.quadTo(touchedX, touchedY, (x + touchedX) / 2, (y + touchedY) / 2);

		showingPath.reset();
		showingPath.addPath(drawingPath, matrixDraw);

		touchedX = x;
		touchedY = y;

		if (isInvalidate) {
			invalidate();
		}
	}

	/**
	 * Commits the stroke to both the visible list and the undo stack and drops redo history; its
	 * end is the last accepted point, not the last raw one.
	 */
	public void touchEnd() {
		if (!isInitialized()) {
			return;
		}

		if (currentDrawData == null) {
			return;
		}

		doMapPointDrawToOrigin(touchedX, touchedY);
		currentDrawData.endX = toDoMapPoints[0];
		currentDrawData.endY = toDoMapPoints[1];

		checkDrawDatas().add(currentDrawData);
		checkDrawUndoDatas().add(currentDrawData);
		checkDrawRedoDatas().clear();
		hasUndoRedo();

		drawingEnd(true);
	}

	/**
	 * Paints the finished path into the bitmap with drawingPaint and clears both live paths.
	 */
	private void drawingEnd(boolean isInvalidate) {
		drawingPath.lineTo(touchedX, touchedY);

		showingPath.reset();
		showingPath.addPath(drawingPath, matrixDraw);

		drawnCanvas.drawPath(drawingPath, drawingPaint);

		drawingPath.reset();
		showingPath.reset();

		if (isInvalidate) {
			invalidate();
		}
	}

	/**
	 * Drops the stroke without saving it or touching the bitmap.
	 */
	public void touchCancel() {
		if (!isInitialized()) {
			return;
		}

		currentDrawData = null;
		drawingCancel();
	}

	private void drawingCancel() {
		drawingPath.reset();
		showingPath.reset();
		invalidate();
	}

	/**
	 * Flips the popped stroke: a deleted one is restored at the end of the list, so it paints
	 * above later strokes, and a visible one is removed; either way it moves to the redo stack.
	 */
	public void doUndo() {
		if (checkDrawUndoDatas().isEmpty()) {
			return;
		}

		DrawData drawData = checkDrawUndoDatas().remove(checkDrawUndoDatas().size() - 1);

		if (drawData != null) {
			if (drawData.mode == MODE_DELETE) {
				drawData.mode = MODE_NORMAL;
				checkDrawDatas().add(drawData);
			} else {
				drawData.mode = MODE_DELETE;
				checkDrawDatas().remove(drawData);
			}

			checkDrawRedoDatas().add(drawData);
			drawDrawDatas();
		}
	}

	/**
	 * Mirrors doUndo with the stacks swapped: a stroke made deleted by undo becomes normal here
	 * and returns to the undo stack.
	 */
	public void doRedo() {
		if (checkDrawRedoDatas().isEmpty()) {
			return;
		}

		DrawData drawData = checkDrawRedoDatas().remove(checkDrawRedoDatas().size() - 1);

		if (drawData != null) {
			if (drawData.mode == MODE_DELETE) {
				drawData.mode = MODE_NORMAL;
				checkDrawDatas().add(drawData);
			} else {
				drawData.mode = MODE_DELETE;
				checkDrawDatas().remove(drawData);
			}

			checkDrawUndoDatas().add(drawData);
			drawDrawDatas();
		}
	}

	/**
	 * RectF.contains excludes the right and bottom edges, so with center (100,100), x=149 hits and
	 * x=150 misses.
	 */
	private boolean isInOf(float x, float y, float cx, float cy) {
		eraseCheckBox.set(cx - ERASE_CHECK_OFFSET, cy - ERASE_CHECK_OFFSET, cx + ERASE_CHECK_OFFSET,
				cy + ERASE_CHECK_OFFSET);
		eraseCheckBox.sort();
		return eraseCheckBox.contains(x, y);
	}

	/**
	 * Scans newest-first for a stroke whose start or any move point is near the touched bitmap
	 * point, marks it deleted on the undo stack and drops redo history; returns whether one was
	 * erased.
	 */
	public boolean doEraseOf(float x, float y) {
		final int countAll = checkDrawDatas().size();
		if (countAll < 1) {
			return false;
		}

		doMapPointDrawToOrigin(x, y);

		int deleteIndex = -1;

		for (int i = countAll - 1; i >= 0; i--) {
			DrawData drawData = checkDrawDatas().get(i);

			if (isInOf(toDoMapPoints[0], toDoMapPoints[1], drawData.startX, drawData.startY)) {
				deleteIndex = i;
				break;
			}

			boolean isChecked = false;
			for (DrawData.Move move : drawData.move) {
				if (isInOf(toDoMapPoints[0], toDoMapPoints[1], move.x1, move.y1)) {
					isChecked = true;
					break;
				}
			}

			if (isChecked) {
				deleteIndex = i;
				break;
			}
		}

		if (deleteIndex < 0 || deleteIndex >= countAll) {
			return false;
		}

		DrawData drawData = checkDrawDatas().remove(deleteIndex);
		if (drawData == null) {
			return false;
		}

		drawData.mode = MODE_DELETE;
		checkDrawUndoDatas().add(drawData);
		checkDrawRedoDatas().clear();
		drawDrawDatas();

		return true;
	}

	/**
	 * With isUndo false the history is dropped and the erase cannot be undone; with it true each
	 * stroke is pushed separately, so restoring all takes one undo per stroke.
	 */
	public void doEraseAll(boolean isUndo) {
		if (!isUndo) {
			checkDrawUndoDatas().clear();
			checkDrawRedoDatas().clear();
		} else {
			for (DrawData allData : checkDrawDatas()) {
				allData.mode = MODE_DELETE;
				checkDrawUndoDatas().add(allData);
			}
			checkDrawRedoDatas().clear();
		}

		checkDrawDatas().clear();
		drawDrawDatas();
	}

	/**
	 * Read at construction and at each touchStart; the size is stored as given, in origin units.
	 */
	public abstract int giveMePenColor();

	public abstract float giveMePenSize();

	public abstract void hasUndo(boolean has);

	public abstract void hasRedo(boolean has);

}
