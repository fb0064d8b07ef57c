package net.fenvedex.eform.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.File;

import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.util.ResourceFileController;

/**
 * Makes the picture of a page that is sent with a contract: the page image with the values of its
 * fields drawn over it.
 */
public class OverlapCreator {

    /**
     * JPEG bytes of the filled page. A rate between 0 and 1 scales the picture down, e.g. 0.5 gives
     * half the width and height; any other rate keeps the page size.
     */
    public static byte[] createBytes(Context context, ResourceBean resourceBean, float optimizeRate) {
        // A fresh decode, so drawing values here never touches a bitmap shown on screen.
        Bitmap bitmap = decodePage(context, resourceBean);
        Canvas canvas = new Canvas(bitmap);
        for (AbstractField field : resourceBean.fieldList) {
            // Check fields draw only while checked; every other field draws its value.
            if (!(field instanceof CheckBase) || ((CheckBase) field).isChecked) {
                field.drawValue(canvas);
            }
        }

        // scale recycles the full-size bitmap when it makes a smaller one, so from here only the
        // returned bitmap is used.
        bitmap = scale(bitmap, optimizeRate);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality is fixed at 100, so optimizeRate alone decides the size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        // The bytes are already in the stream, so the bitmap can go.
        bitmap.recycle();
        return stream.toByteArray();
    }

    /**
     * A rate between 0 and 1 gives the page scaled down by it, recycling the original; any other
     * rate gives the page itself.
     */
    public static Bitmap scale(Bitmap page, float optimizeRate) {
        // 0, 1 and anything outside that range keep the page size.
        if (optimizeRate <= 0 || optimizeRate >= 1) {
            return page;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(page,
                Math.max(1, Math.round(page.getWidth() * optimizeRate)),
                Math.max(1, Math.round(page.getHeight() * optimizeRate)), true);
        // Callers must not use page after a scaled copy is returned.
        page.recycle();
        return scaled;
    }

    /**
     * The page image file; guest mode reads the sample pages bundled with the app.
     */
    public static File getPageFile(Context context, ResourceBean resourceBean) {
        GuestModeManager guestModeManager = GuestModeManager.getInstance();
        if (guestModeManager.isGuestMode) {
            return guestModeManager.getImgResourceFile(resourceBean);
        }
        return new File(ResourceFileController.getResourceFolder(context),
                ResourceFileController.getResourceFileName(resourceBean));
    }

    /**
     * Decodes the page at full size into a mutable bitmap, so field coordinates match its pixels;
     * null when the page can't be decoded.
     */
    public static Bitmap decodePage(Context context, ResourceBean resourceBean) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable because callers draw fields on it through a Canvas.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(getPageFile(context, resourceBean).getAbsolutePath(), options);
        if (bitmap != null) {
            // No density, so drawing it never rescales it and field coordinates stay in page
            // pixels.
            bitmap.setDensity(Bitmap.DENSITY_NONE);
        }
        return bitmap;
    }
}
