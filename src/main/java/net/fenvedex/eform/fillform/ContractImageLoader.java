/*
 * Decodes an image file on a background thread and hands the bitmap to a listener on the UI
 * thread. When a ResourceBean is supplied, the form's field values are drawn onto the decoded page
 * first. The listener receives null if the file could not be decoded.
 */
package net.fenvedex.eform.fillform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;

import java.io.File;
import java.util.List;

import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;

public class ContractImageLoader extends AsyncTask<Void, Void, Bitmap>
{
    private File targetImageFile;
    private OnImageLoadListener onImageLoadListener;
    private ResourceBean resourceBean;

    public ContractImageLoader(File targetImageFile, OnImageLoadListener onLoadListener)
    {
        this.targetImageFile = targetImageFile;
        this.onImageLoadListener = onLoadListener;
    }

    public ContractImageLoader(File targetImageFile, ResourceBean resourceBean, OnImageLoadListener onLoadListener)
    {
        this.targetImageFile = targetImageFile;
        this.onImageLoadListener = onLoadListener;
        this.resourceBean = resourceBean;
    }

    public interface OnImageLoadListener
    {
        void onImageLoaded(Bitmap loadedBitmap);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Bitmap doInBackground(Void... params)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPurgeable = true;
        options.inDither = false;
        // A mutable bitmap is needed because the fields are drawn onto it with a Canvas.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // The decode returns null when the file cannot be read. Drawing is then skipped.
        Bitmap resourceOriginBitmap = BitmapFactory.decodeFile(targetImageFile.getAbsolutePath(), options);

        if (resourceBean != null && resourceOriginBitmap != null) {
            final Canvas canvas = new Canvas(resourceOriginBitmap);
            final List<AbstractField> resourceFieldList = resourceBean.fieldList;
            // Check-type fields are drawn only when checked, so unchecked boxes stay blank; every
            // other field is always drawn.
            for (AbstractField field : resourceFieldList) {
                if (field instanceof CheckBase) {
                    if (((CheckBase) field).isChecked) {
                        field.drawValue(canvas);
                    }
                } else {
                    field.drawValue(canvas);
                }
            }
        }

        return resourceOriginBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap resultBitmap) {
        onImageLoadListener.onImageLoaded(resultBitmap);
    }
}
