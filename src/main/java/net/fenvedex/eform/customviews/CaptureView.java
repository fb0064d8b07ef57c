/*
 * Renders a form page as one image: first the page bitmap decoded from the resource folder, then
 * each field's value, then freehand strokes replayed from stored data. The field and stroke lists
 * are the bean's own lists, so edits to them appear on the next draw. Strokes are rebuilt through
 * one shared Path by drawStart, drawMove and drawUp, which must run in that order for each stroke.
 */
package net.fenvedex.eform.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import net.fenvedex.eform.databeans.DrawData;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.util.ResourceFileController;

public class CaptureView extends ImageView {
    private ArrayList<AbstractField> fieldList = new ArrayList<AbstractField>();
    private ArrayList<DrawData> drawList = new ArrayList<DrawData>();
    private Bitmap resourceBitmap;
    private EFormApplication eFormApplication;

    public CaptureView(Context context, ResourceBean resourceBean) {
        super(context);
        fieldList = resourceBean.fieldList;
        drawList = resourceBean.drawList;
        eFormApplication = (EFormApplication) context.getApplicationContext();
        String resourceName = ResourceFileController.getResourceFileName(resourceBean);
        BitmapFactory.Options option = new BitmapFactory.Options();
        // Decodes at full resolution with 8 bits per color channel and no subsampling.
        option.inSampleSize = 1;
        option.inPurgeable = true;
        option.inDither=false;
        option.inPreferredConfig=Bitmap.Config.ARGB_8888;

        File file = new File(ResourceFileController.getResourceFolder(context), resourceName);
        resourceBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
        mPath = new Path();
    }

    public void recycle(){
        resourceBitmap.recycle();
        resourceBitmap = null;
        System.gc();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(resourceBitmap, 0, 0, null);


        for (AbstractField field : fieldList) {
            // Check-type fields draw only when checked, and every other field always draws its
            // value.
            if (field instanceof CheckBase) {
                if (((CheckBase) field).isChecked) {
                    field.drawValue(canvas);
                }
            } else {
                field.drawValue(canvas);
            }
        }

        // Strokes are replayed only while the app-wide draw flag is on. Each stroke gets its own
        // paint with round joins and caps and its stored color and width.
        if (eFormApplication.isUseDraw) {
            for (DrawData data : drawList) {
                Paint temp = new Paint();
                temp.setAntiAlias(true);
                temp.setDither(true);
                temp.setColor(data.color);
                temp.setStyle(Paint.Style.STROKE);
                temp.setStrokeJoin(Paint.Join.ROUND);
                temp.setStrokeCap(Paint.Cap.ROUND);
                temp.setStrokeWidth(data.pointSize);

                drawStart(data.startX, data.startY);
                for (DrawData.Move move : data.move) {
                    drawMove(move.x1, move.y1, temp, canvas);
                }
                drawUp(temp, canvas);
            }
        }

        // Runs after the custom drawing, so any image set on this ImageView paints over it.
        super.onDraw(canvas);
    }

    private Path mPath;
    private float mX, mY;
    private static final float TOUCH_TOLERANCE = (float) 0.1;

    /**
     * Clears the shared path so the previous stroke's segments are not drawn again.
     */
    public void drawStart(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    public void drawMove(float x, float y, Paint temp, Canvas canvas) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Points within 0.1 of the last point on both axes are skipped. Each kept point adds a
        // curve controlled by the last point and ending midway: from (0,0), a move to (4,2) adds
        // quadTo(0,0, 2,1) and sets the last point to (4,2).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;

        }
    }

    public void drawUp(Paint temp, Canvas canvas) {
        // Closes the gap from the last curve's midpoint to the last kept point, then paints the
        // whole stroke.
        mPath.lineTo(mX, mY);
        canvas.drawPath(mPath, temp);
    }
}
