/*
 * Draws freehand strokes over an ImageView using two off-screen bitmaps. A scratch layer holds the
 * stroke in progress, a composite layer holds finished strokes, and onDraw paints both through one
 * shared matrix. The touch callbacks record each stroke as a DrawData with its start and move
 * points, and on release add it to the composite layer and to the draw and undo lists. Undo, redo
 * and erasing switch a stroke's mode between 0 and 9 and move it between lists, then init rebuilds
 * both bitmaps by replaying the mode-0 strokes. setViewInfo must run before any drawing, because
 * the canvases and sizes are unset until then.
 */
package net.fenvedex.eform.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import java.util.ArrayList;

import net.fenvedex.eform.databeans.DrawData;

public class EFormDrawView extends ImageView {

    /**
     * With a tolerance of 0, the distance check in drawMove passes for any finite point, so every
     * move point extends the path.
     */
    private static final float TOUCH_TOLERANCE = 0;
    //그림 관련 - bitmap bitmapcanvas color size path paint

    private final Matrix mMatrix = new Matrix();

    /**
     * Bitmap size from setViewInfo; init reuses it to recreate the bitmaps, so it must be set
     * first.
     */
    public int mWidth;
    public int mHeight;

    private int color = Color.BLACK;
    private float size = 10;

    private final Paint mDrawingPaint = new Paint(Paint.FILTER_BITMAP_FLAG
            | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

    private final Path mDrawingPath = new Path();

    /**
     * drawList holds the strokes currently shown. The undo list holds committed actions, either an
     * added stroke (mode 0) or an erased one (mode 9), and the redo list holds undone actions.
     */
    private ArrayList<DrawData> drawList = new ArrayList<DrawData>();
    private ArrayList<DrawData> drawUndoList = new ArrayList<DrawData>();
    private ArrayList<DrawData> drawRedoList = new ArrayList<DrawData>();

    private Bitmap mDrawingBitmap;

	private Bitmap mWholeBitmap;
	private Canvas mWholeCanvas;
    private Canvas mDrawingCanvas;
    
    /**
     * Half-width of the square hit box used by isIn: a touch within 50 on both axes counts as a
     * hit.
     */
    final float ERASE_OFFSET = 50;

    /**
     * Stroke being recorded between touch_start and touch_up; while it is null, touch_move and
     * touch_up do nothing.
     */
    DrawData drawData;

    /**
     * Last point added to the path, used as the control point of the next curve segment and as the
     * stroke's end point.
     */
    private float mX = 0;
    private float mY = 0;



    public EFormDrawView(Context context) {
        super(context);
        // set default paint values
        mDrawingPaint.setColor(giveMeColor());
        mDrawingPaint.setStrokeWidth(giveMeSize());
        mDrawingPaint.setStyle(Paint.Style.STROKE);
        mDrawingPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawingPaint.setStrokeCap(Paint.Cap.ROUND);

    }

    /**
     * Keeps the caller's list itself rather than a copy, and does not redraw; the bitmaps show the
     * new strokes only after init.
     */
    public void setDrawList(ArrayList<DrawData> list) {
        drawList = list;
    }

    public void setDrawUndoList(ArrayList<DrawData> list) {
        drawUndoList = list;
        hasUndoRedo();
    }

    public void setDrawRedoList(ArrayList<DrawData> list) {
        drawRedoList = list;
        hasUndoRedo();
    }

    // get set func
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        mDrawingPaint.setColor(color);
        this.color = color;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        mDrawingPaint.setStrokeWidth(size);
        this.size = size;
    }

    /**
     * Tells the hasUndo and hasRedo hooks whether each list is non-empty; a null list counts as
     * empty.
     */
    private void hasUndoRedo() {
        hasUndo(drawUndoList != null && drawUndoList.size() > 0);
        hasRedo(drawRedoList != null && drawRedoList.size() > 0);

    }

    public boolean isModeEraser() {
        return false;
    }

    public void hasUndo(boolean has) {
    }

    public void hasRedo(boolean has) {
    }

    public void setTestMatrix(Matrix m) {
        // Copies the values of m, and both bitmaps are drawn through this matrix.
        mMatrix.set(m);
    }

    /**
     * Frees the old bitmaps and allocates a blank w-by-h pair, so the strokes vanish from the
     * screen until init replays drawList.
     */
    public void setViewInfo(int w, int h) {
        if (mDrawingBitmap != null) {
            mDrawingBitmap.recycle();
            mDrawingBitmap = null;
        }
        if (mWholeBitmap != null) {
            mWholeBitmap.recycle();
            mWholeBitmap = null;
        }
        mDrawingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mDrawingCanvas = new Canvas(mDrawingBitmap);
        mWholeBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mWholeCanvas = new Canvas(mWholeBitmap);
        mWidth = w;
        mHeight = h;

    }

    @Override
    public void destroyDrawingCache() {
        if (mDrawingBitmap != null) {
            mDrawingBitmap.recycle();
            mDrawingBitmap = null;
        }
        if (mWholeBitmap != null) {
            mWholeBitmap.recycle();
            mWholeBitmap = null;
        }
        System.gc();
        super.destroyDrawingCache();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is painted before setViewInfo; the live-stroke layer goes on top of the
        // composite.
        if (mWholeBitmap != null) {
            canvas.drawBitmap(mWholeBitmap, mMatrix, null);
            canvas.drawBitmap(mDrawingBitmap, mMatrix, mDrawingPaint);
        }
    }


    // custom methods
    public void check(float x, float y) {
        if (isModeEraser()) {
            for (int l = drawList.size() - 1; l >= 0; l--) {
                DrawData dd = drawList.get(l);
                if (isIn(dd.startX, dd.startY, x, y)) {
                    // remove the stroke whose start point was hit
                    drawList.remove(l);
                    dd.mode = 9;
                    drawUndoList.add(dd);
                    drawRedoList.clear();
                    init();
                    break;
                } else {
                    for (DrawData.Move m : dd.move) {
                        if (isIn(m.x1, m.y1, x, y)) {
                            // remove the stroke whose path was hit
                            drawList.remove(l);
                            dd.mode = 9;
                            drawUndoList.add(dd);
                            drawRedoList.clear();
                            init();
                            // Setting l to -1 ends the outer loop after the inner break, so the
                            // scan stops after one removal.
                            l = -1;
                            break;
                        }
                    }
                }
            }
            hasUndoRedo();
        }
    }

    /**
     * Example: point (100,100) with touch (140,160): x lies in 50..150, but y=160 exceeds 150, so
     * the result is false.
     */
    boolean isIn(float x1, float y1, float ex, float ey) {
        float errorRange = ERASE_OFFSET;
        if (ex >= x1 - errorRange && ex <= x1 + errorRange
                && ey >= y1 - errorRange && ey <= y1 + errorRange) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds from drawList. After allocating fresh bitmaps, it replays each mode-0 stroke
     * through drawStart, drawMove and drawUp with a paint built from that stroke's stored colour
     * and width, so each stroke ends on the composite layer.
     */
    public void init() {
        if (mDrawingBitmap != null) {
            mDrawingBitmap.recycle();
            mDrawingBitmap = null;
        }
        if (mWholeBitmap != null) {
            mWholeBitmap.recycle();
            mWholeBitmap = null;
        }

        mDrawingPath.reset();
        mDrawingBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mDrawingCanvas = new Canvas(mDrawingBitmap);

        mWholeBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mWholeCanvas = new Canvas(mWholeBitmap);

        Paint pnt;
        for (DrawData dd : drawList) {
            if (dd.mode == 0) {
                pnt = new Paint();
                pnt.setAntiAlias(true);
                pnt.setDither(true);
                pnt.setColor(dd.color);
                pnt.setStyle(Paint.Style.STROKE);
                pnt.setStrokeJoin(Paint.Join.ROUND);
                pnt.setStrokeCap(Paint.Cap.ROUND);
                pnt.setStrokeWidth(dd.pointSize);
                drawStart(dd.startX, dd.startY);
                for (DrawData.Move m : dd.move) {
                    drawMove(m.x1, m.y1, pnt);
                }
                drawUp(pnt);
            }
        }
        invalidate();
        hasUndoRedo();
    }

    public void touch_start(float x, float y) {
        if (!isModeEraser()) {
            // Colour and width are fetched anew at each stroke start, and touch_up stores them
            // into the stroke.
            mDrawingPaint.setColor(giveMeColor());
            mDrawingPaint.setStrokeWidth(giveMeSize());
            drawData = new DrawData();
            drawData.startX = x;
            drawData.startY = y;

            drawStart(x, y);
        }
    }

    public void touch_move(float x, float y) {
        if (!isModeEraser()) {
            if (drawData != null) {
                DrawData dd2 = new DrawData();
                // Move is an inner class, so constructing it needs a DrawData instance.
                DrawData.Move m2 = dd2.new Move();
                m2.x1 = x;
                m2.y1 = y;
                drawData.move.add(m2);
                drawMove(x, y, mDrawingPaint);
            }
        }
    }

    public void touch_up() {
        if (!isModeEraser()) {
            if (drawData != null) {
                // The end point is the path's last point: the final move point, or the start point
                // when there were no moves.
                drawData.endX = mX;
                drawData.endY = mY;
                drawData.pointSize = mDrawingPaint.getStrokeWidth();
                drawData.color = mDrawingPaint.getColor();
                drawData.mode = 0;
                drawList.add(drawData);
                drawUndoList.add(drawData);
                // A new stroke clears the redo list, so undone actions cannot be redone after it.
                drawRedoList.clear();
                hasUndoRedo();
                drawUp(mDrawingPaint);
            }
        }
    }
    
    /**
     * Keeps the current strokes but drops all history, so they can no longer be undone.
     */
    public void saveDrawState() {
    	drawUndoList.clear();
        drawRedoList.clear();
    	hasUndoRedo();
    }

    public void clearAll() {
        drawList.clear();
        drawUndoList.clear();
        drawRedoList.clear();
        init();
        hasUndoRedo();
    }

    /**
     * With true, each stroke is logged as erased (mode 9) so that undo restores them one at a
     * time; with false, they are dropped without history.
     */
    public void eraseAll(boolean isEraseAll) {
        if (isEraseAll) {
            for (DrawData dd : drawList) {
                dd.mode = 9;
                drawUndoList.add(dd);
                drawRedoList.clear();
            }
        }
        drawList.clear();
        init();
        hasUndoRedo();

    }

    /**
     * Pops the latest action and inverts it: a mode-9 entry is restored to the end of drawList,
     * any other is removed. The entry then moves to the redo list and init redraws.
     */
    public void undo() {
        if (drawUndoList.size() > 0) {
            DrawData dd = drawUndoList.remove(drawUndoList.size() - 1);
            if (dd != null) {
                if (dd.mode == 9) {
                    dd.mode = 0;
                    drawList.add(dd);
                } else {
                    dd.mode = 9;
                    drawList.remove(dd);
                }
                drawRedoList.add(dd);
                init();
            }
            hasUndoRedo();

        }

    }

    /**
     * Mirrors undo. It pops from the redo list, inverts the mode, updates drawList and pushes the
     * entry back onto the undo list.
     */
    public void redo() {
        if (drawRedoList.size() > 0) {
            DrawData dd = drawRedoList.remove(drawRedoList.size() - 1);
            if (dd != null) {
                if (dd.mode == 9) {
                    dd.mode = 0;
                    drawList.add(dd);
                } else {
                    dd.mode = 9;
                    drawList.remove(dd);
                }
                drawUndoList.add(dd);
                init();
            }
            hasUndoRedo();
        }
    }

    public void drawStart(float x, float y) {
        mDrawingPath.reset(); //reset을 해야, 여러번 무브를 실행해도 전에 그려놓은 궤적을 포함하지 않는다.
        mDrawingPath.moveTo(x, y);
        mX = x;
        mY = y;
        invalidate();
    }

    /**
     * Adds a quadratic curve that uses the last point as control and ends at the midpoint. For
     * example, last (0,0) and new (10,20) give quadTo(0,0,5,10). The whole path is redrawn on the
     * scratch canvas each time.
     */
    public void drawMove(float x, float y, Paint pnt) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mDrawingPath
                    .quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
            mDrawingCanvas.drawPath(mDrawingPath, pnt);
        }
        invalidate();
    }

    /**
     * Clearing the scratch layer before painting the path onto the composite keeps the finished
     * stroke from showing twice.
     */
    public void drawUp(Paint pnt) {
        mDrawingPath.lineTo(mX, mY);

        mDrawingCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mWholeCanvas.drawPath(mDrawingPath, pnt);
        // kill this so we don't double draw
        mDrawingPath.reset();
        invalidate();
    }

    /**
     * Discards the stroke in progress without adding it to any list.
     */
    public void cancelCurrentDraw() {
        mDrawingPath.reset();
        mDrawingCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawData = null;
        invalidate();
    }

    /**
     * Returns transparent here, and touch_start applies this value to every new stroke.
     */
    public int giveMeColor() {
        return Color.TRANSPARENT;
    }

    public float giveMeSize() {
        return 0;
    }

}
