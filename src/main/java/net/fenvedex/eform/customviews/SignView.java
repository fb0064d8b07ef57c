package net.fenvedex.eform.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: strokes drawn by touch go onto a transparent bitmap of the given size.
 */
public class SignView extends View {
    private final Bitmap signBitmap;
    private final Canvas signCanvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /** The stroke in progress; it goes onto signBitmap when the finger lifts. */
    private final Path path = new Path();
    private float lastX, lastY;

    /**
     * @param color a colour string such as "#000000"
     */
    public SignView(Context context, int width, int height, float penSize, String color) {
        super(context);
        // Strokes outside width by height are cut off.
        signBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        signCanvas = new Canvas(signBitmap);
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        paint.setColor(Color.parseColor(color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(penSize);
    }

    public void setPenSize(float penSize) {
        paint.setStrokeWidth(penSize);
    }

    public void delete() {
        path.reset();
        signBitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    /**
     * The view's own bitmap, so later strokes or delete change what the caller holds.
     */
    public Bitmap returnSign() {
        return signBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(signBitmap, 0, 0, null);
        // The stroke in progress is drawn over the committed ones.
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The action is not masked, so second-finger events fall to default and leave the stroke
        // and last point alone.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            path.reset();
            path.moveTo(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            // A curve to the midpoint, with the last point as control, smooths the line.
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            break;
        case MotionEvent.ACTION_UP:
            path.lineTo(x, y);
            // The paint at lift time, pen size and colour, applies to the whole stroke.
            signCanvas.drawPath(path, paint);
            path.reset();
            break;
        default:
            return true;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
