/*
 * An image view that records finger strokes as a signature. Touch down, move and up build the
 * stroke in progress in currPenData, smoothing it with quadratic curves. On touch up, a copy of
 * the stroke is passed to penDrawEnd and the current pen is reset. Finished strokes come only from
 * requirePens, which returns null unless overridden. onDraw paints the background, those strokes
 * and the stroke in progress; getResultBytes redraws the finished strokes scaled into a PNG. The
 * required and error flags add drawable states.
 */
package net.fenvedex.eform.re.customviews.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import net.fenvedex.eform.re.util.JBitmapUtil;

public class CtlSignViewOverlay extends ImageView implements CtlBase {

    /**
     * One stroke: a path together with the paint it is drawn with.
     */
    public static class PenData {

        public final Path path;
        public final Paint paint;

        public PenData() {
            path = new Path();
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            initialize();
        }

        public PenData initialize() {
            path.reset();
            // Color 0 is fully transparent and the width is 0, so a fresh pen is invisible until
            // set gives it a color and width, for example from a penDrawStart override.
            paint.setColor(0);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            return this;
        }

        public PenData set(int color, float strokeWidth) {
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            return this;
        }

        public boolean draw(Canvas canvas) {
            if (path.isEmpty()) {
                return false;
            }
            canvas.drawPath(path, paint);
            return true;
        }

        /**
         * Draws a scaled copy and leaves the stored path untouched. The stroke width scales by the
         * smaller factor; with factors 0.5 and 0.25, a width of 4 becomes 1.
         */
        public boolean draw(Canvas canvas, float scaleX, float scaleY) {
            if (path.isEmpty()) {
                return false;
            }
            Path p = new Path();
            Paint pn = new Paint(this.paint);
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);

            path.transform(matrix, p);
            pn.setStrokeWidth(this.paint.getStrokeWidth() * Math.min(scaleX, scaleY));

            canvas.drawPath(p, pn);
            return true;
        }

        /**
         * drawEnd hands out this copy because currPenData is reset right afterwards.
         */
        public PenData copy() {
            PenData obj = new PenData();
            obj.path.set(path);
            obj.paint.set(paint);
            return obj;
        }
    }

    private boolean useBackground = false;
    private final PenData currPenData = new PenData();
    private int backgroundColor;
    private int width;
    private int height;
    private float lastX;
    private float lastY;
    /**
     * A move shorter than this on both axes adds no segment.
     */
    private static final float TOUCH_TOLERANCE = 0.1f;
    /**
     * Becomes true once a stroke ends or a non-empty path is drawn; getResultBytes returns null
     * while it is false.
     */
    private boolean hasData = false;
    private boolean isRequired = false;
    private boolean isError = false;

    public CtlSignViewOverlay(Context context, int width, int height, int backgroundColor) {
        super(context);
        internalInitialize(width, height, backgroundColor);
    }

    private void internalInitialize(int drawingWidth, int drawingHeight, int bgColor) {
        this.setScaleType(ScaleType.CENTER);

        width = drawingWidth;
        height = drawingHeight;

        backgroundColor = bgColor;
        // A background with alpha 0 is not painted at all.
        useBackground = Color.alpha(backgroundColor) > 0 ? true : false;

        currPenData.initialize();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] err = null;

        if (getIsError() && getIsRequired())
            err = STATE_SET_ERROR_REQUIRED;
        else if (getIsError())
            err = STATE_SET_ERROR;
        else if (getIsRequired())
            err = STATE_SET_REQUIRED;

        // Makes room for the extra error and required states before merging them into the state
        // array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace
                + (err == null ? 0 : err.length));
        if (err != null && err.length > 0) {
            mergeDrawableStates(drawableState, err);
        }
        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (useBackground) {
            canvas.drawColor(backgroundColor);
        }

        ArrayList<PenData> pens = requirePens();
        if (pens != null && !pens.isEmpty()) {
            for (PenData pen : pens) {
                // Once any pen draws, hasData stays true; the pen is drawn before the OR, so every
                // pen is still painted.
                hasData = pen.draw(canvas) || hasData;
            }
        } else {
            canvas.drawARGB(0, 0, 0, 0);
        }

        if (!currPenData.path.isEmpty()) {
            hasData = currPenData.draw(canvas) || hasData;
        }
    }

    @Override
    public boolean getIsRequired() {
        return isRequired;
    }

    @Override
    public void setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
        refreshDrawableState();
    }

    @Override
    public boolean getIsError() {
        return isError;
    }

    @Override
    public void setIsError(boolean isError) {
        this.isError = isError;
        refreshDrawableState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                drawStart(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                drawIng(x, y);
                break;
            case MotionEvent.ACTION_UP:
                drawEnd(x, y);
                break;
            default:
                break;
        }
        return true;
    }

    private void drawStart(float x, float y) {
        currPenData.initialize();
        penDrawStart(currPenData);

        currPenData.path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void drawIng(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The curve uses the last point as its control and ends at the midpoint to the new
            // point. Example: last point (10,10) and new point (20,30) end the curve at (15,20).
            currPenData.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            invalidate();
        }
    }

    private void drawEnd(float x, float y) {
        hasData = true;
        // Joins the last midpoint to the exact lift-off point.
        currPenData.path.lineTo(x, y);

        penDrawEnd(currPenData.copy());

        currPenData.initialize();
        invalidate();
    }

    /**
     * Clears only the stroke in progress and the data flag; any finished strokes an override keeps
     * are not touched.
     */
    public void delete() {
        hasData = false;
        currPenData.initialize();
        invalidate();
    }

    public void pensRestore() {
        invalidate();
    }

    /**
     * Returns null when nothing was drawn or the requested size is below 1. The stroke in progress
     * is not included.
     */
    public byte[] getResultBytes(final int _reqWidth, final int _reqHeight) {
        if (!hasData) {
            return null;
        }

        if (_reqWidth < 1 || _reqHeight < 1) {
            return null;
        }

        int reqWidth = _reqWidth;
        int reqHeight = _reqHeight;
        if (reqWidth > width || reqHeight > height) {
            // Only scales down, keeping the requested aspect ratio. Example: a 400x200 pad with
            // 800x200 requested gives a ratio of min(0.5, 1) = 0.5, so the bitmap is 400x100.
            float ratio = Math.min((float) width / reqWidth, (float) height / reqHeight);
            reqWidth *= ratio;
            reqHeight *= ratio;
        }

        Bitmap bitmap = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // These factors map pad coordinates onto the bitmap; in the example above they are 1.0 and
        // 0.5.
        float rateWidth = (float) reqWidth / width;
        float rateHeight = (float) reqHeight / height;

        ArrayList<PenData> pens = requirePens();
        if (pens != null) {
            for (PenData pen : pens) {
                pen.draw(canvas, rateWidth, rateHeight);
            }
        }

        if (!JBitmapUtil.isUsable(bitmap)) {
            return null;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

        byte[] result = bytes.toByteArray();

        try {
            bytes.close();
        } catch (Exception ex) {
        }

        return result;
    }

    public void destroy() {
        currPenData.initialize();
    }

    /**
     * Called after currPenData is reset at touch down; an override can give the pen its color and
     * width here.
     */
    public void penDrawStart(PenData newPen) {
        // for overrides.
    }

    /**
     * Receives a copy of the finished stroke; an override can store it so requirePens can return
     * it.
     */
    public void penDrawEnd(PenData newPen) {
        // for overrides.
    }

    /**
     * An override returns the finished strokes that onDraw and getResultBytes draw; null draws
     * none.
     */
    public ArrayList<PenData> requirePens() {
        // for overrides.
        return null;
    }
}
