package net.fenvedex.eform.customviews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.fillform.ContractImageLoader;

/**
 * Page view of the result screen: the page with its fields' values, fitted to the view, zoomed by
 * pinching and dragged while zoomed. The pager stops taking touches while the page is zoomed.
 */
public class MultiTouchImageView extends ImageView {
    /**
     * Pinching goes up to four times the fit scale.
     */
    private static final float MAX_ZOOM = 4f;

    private final CustomViewPager.ViewPagerInterface viewPagerInterface;
    private final ScaleGestureDetector scaleGestureDetector;
    private final Matrix matrix = new Matrix();
    /** Scale that fits the whole page in the view; zooming never goes below it. */
    private float fitScale = 1f;
    /**
     * Finger midpoint of the previous event. A drag moves the page by the difference.
     */
    private float lastX, lastY;

    public MultiTouchImageView(Activity activity, CustomViewPager.ViewPagerInterface viewPagerInterface, ResourceBean resourceBean) {
        this(activity, viewPagerInterface);
        // The page loads in the background. sizeInit needs the drawable's size, so it runs after
        // setImageBitmap. If the view has no size yet, onSizeChanged fits it later.
        new ContractImageLoader(OverlapCreator.getPageFile(activity, resourceBean), resourceBean, new ContractImageLoader.OnImageLoadListener() {
            @Override
            public void onImageLoaded(Bitmap loadedBitmap) {
                setImageBitmap(loadedBitmap);
                sizeInit();
            }
        }).execute();
    }

    /**
     * Zoom and drag only; the subclass shows the page itself.
     */
    MultiTouchImageView(Activity activity, CustomViewPager.ViewPagerInterface viewPagerInterface) {
        super(activity);
        this.viewPagerInterface = viewPagerInterface;
        setScaleType(ScaleType.MATRIX);
        scaleGestureDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // The scale is clamped to fitScale through fitScale * 4. With fitScale 0.5 it
                // stays between 0.5 and 2.0; posting the ratio lands exactly on it.
                float newScale = Math.max(fitScale, Math.min(scale * detector.getScaleFactor(), fitScale * MAX_ZOOM));
                matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * Fits the whole page in the view, centred, and gives touches back to the pager.
     */
    public void sizeInit() {
        Drawable drawable = getDrawable();
        // Before layout, or before the page has loaded, there is nothing to fit. The load callback
        // or onSizeChanged calls again.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) return;

        // A 2480x3508 page in a 1080x1920 view gives min(0.435, 0.547) = 0.435, so the width fills
        // the view.
        fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        // setScale drops any zoom and shift left from before.
        matrix.setScale(fitScale, fitScale);
        applyMatrix();
        viewPagerInterface.setTouchEvent(true, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sizeInit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);

        // The drag follows the middle of the fingers still down, so lifting one finger does not
        // make the page jump.
        int action = event.getActionMasked();
        // On ACTION_POINTER_UP the lifting finger is still in the event, so it is skipped. count
        // stays at least 1, since that action comes only with two or more pointers.
        int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) continue;
            x += event.getX(i);
            y += event.getY(i);
            count++;
        }
        x /= count;
        y /= count;

        switch (action) {
        case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger starts a pinch, which the pager must not take as a swipe.
            viewPagerInterface.setTouchEvent(false, false);
            break;
        case MotionEvent.ACTION_MOVE:
            // A drag pans only when zoomed past fit and not pinching. While pinching, the scale
            // focus moves the page.
            if (!scaleGestureDetector.isInProgress() && getScale() > fitScale) {
                matrix.postTranslate(x - lastX, y - lastY);
                applyMatrix();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // The 1% margin absorbs float rounding after pinching back down to fit.
            boolean fitted = getScale() <= fitScale * 1.01f;
            // The pager gets swipes back only when the page is at fit scale.
            viewPagerInterface.setTouchEvent(fitted, fitted);
            break;
        }
        // Updated on every event, including ACTION_DOWN, so the first move does not jump.
        lastX = x;
        lastY = y;
        return true;
    }

    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Every scale here is uniform and there is no rotation, so MSCALE_X is the zoom on both
        // axes.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the page centred on an axis where it is smaller than the view, and its edges outside
     * the view on an axis where it is larger.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;

        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        // Posted after each scale or drag, so the correction holds for the final position.
        matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, int size) {
        // Page smaller than the view: it is centred, e.g. size 1000 with edges 100 and 700 moves
        // by 100 to 200..800. Larger: an edge that came inside is pulled back to the view's
        // border.
        if (end - start <= size) return (size - start - end) / 2;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
