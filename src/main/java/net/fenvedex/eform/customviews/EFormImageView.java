package net.fenvedex.eform.customviews;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;

import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.ImageField;
import net.fenvedex.eform.model.LabelField;
import net.fenvedex.eform.model.NullField;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.phone.CardFillFormActivity;
import net.fenvedex.eform.util.EFormApplicationCaster;

import org.json.JSONException;

/**
 * Page view of the phone form: the page image with every field drawn at its place, in its state
 * colour and with its value. Tapping a field opens the card input screen at that field; coming
 * back from it the caller redraws the page with update().
 */
public class EFormImageView extends MultiTouchImageView {
    private final Activity activity;
    private final ResourceBean resourceBean;
    private final GestureDetector gestureDetector;
    /** The page image without fields; each update draws it again before the fields. */
    private final Bitmap pageBitmap;
    /**
     * The view shows this bitmap. Each update draws the page and then the fields onto it, so
     * pageBitmap stays free of fields.
     */
    private final Bitmap drawnBitmap;

    public EFormImageView(Activity activity, CustomViewPager.ViewPagerInterface viewPagerInterface, ResourceBean resourceBean) throws JSONException {
        super(activity, viewPagerInterface);
        this.activity = activity;
        this.resourceBean = resourceBean;
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return openField(e.getX(), e.getY());
            }
        });

        // Sets each field's state colour from its required and visible flags.
        for (AbstractField field : resourceBean.fieldList) {
            field.init();
        }

        pageBitmap = OverlapCreator.decodePage(activity, resourceBean);
        // Same pixel size as the page, so field rects given in page pixels land on the matching
        // pixels here.
        drawnBitmap = Bitmap.createBitmap(pageBitmap.getWidth(), pageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawn without density scaling, so one bitmap pixel stays one page pixel and taps map
        // back onto field rects.
        drawnBitmap.setDensity(Bitmap.DENSITY_NONE);
        // Drawn before it is shown, so the first frame already has the fields.
        update();
        setImageBitmap(drawnBitmap);
    }

    /**
     * Redraws the page with the fields' current states and values.
     */
    public void update() {
        Canvas canvas = new Canvas(drawnBitmap);
        // Starting each redraw from the bare page keeps a field's old value or colour from showing
        // under its new one.
        canvas.drawBitmap(pageBitmap, 0, 0, null);
        for (AbstractField field : resourceBean.fieldList) {
            field.update(canvas);
        }
        invalidate();
    }

    /**
     * Gives a picture taken for an image field of this page to that field, then redraws the page.
     */
    public void setImageField() {
        EFormApplication eFormApplication = EFormApplicationCaster.getApplicationData(activity);
        if (eFormApplication.imageFieldData != null) {
            for (AbstractField field : resourceBean.fieldList) {
                // Only the field the picture was taken for, as named by the id kept in
                // CurrentResource.
                if (field instanceof ImageField && field.fieldId.equals(CurrentResource.getFieldId())) {
                    ((ImageField) field).imageData = eFormApplication.imageFieldData.clone();
                    // Both are cleared once the picture is handed over, so later calls, including
                    // those of other pages, find nothing to give.
                    eFormApplication.imageFieldData = null;
                    CurrentResource.setFieldId(null);
                    break;
                }
            }
        }
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap result is not returned, so the zoom and drag handling in the superclass always
        // sees the event too.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Opens the card input screen at the topmost field under the tapped point, if any.
     */
    private boolean openField(float x, float y) {
        Matrix inverse = new Matrix();
        // The tap is in view coordinates and field rects are in page pixels. With a scale of 2 and
        // no shift, a tap at (300, 100) is page point (150, 50).
        getImageMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);

        // Walks backwards because update draws fields in list order, so where fields overlap the
        // one drawn on top wins the tap.
        for (int i = resourceBean.fieldList.size() - 1; i >= 0; i--) {
            AbstractField field = resourceBean.fieldList.get(i);
            // Labels and empty fields have no input card.
            if (field instanceof LabelField || field instanceof NullField) continue;
            if (field.getRect().contains((int) point[0], (int) point[1])) {
                Intent intent = new Intent(activity, CardFillFormActivity.class);
                intent.putExtra("resourceId", field.resourceId);
                intent.putExtra("fieldId", field.fieldId);
                activity.startActivityForResult(intent, CardFillFormActivity.LIST_FILL_FORM_RESULT);
                return true;
            }
        }
        return false;
    }
}
