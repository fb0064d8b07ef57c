/*
 * Bitmap helpers for tinting, masking and rotating images. colorOverlay and applyColorToMaskImage
 * tint an image, applyMaskedImage scales a source to cover a mask and keeps only the mask's opaque
 * area, and rotate turns a bitmap around its centre. colorOverlay and rotate recycle the bitmap
 * passed in, so callers must switch to the returned one.
 */
package net.fenvedex.eform.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class BitmapUtil {
	
	public static Bitmap colorOverlay(Bitmap srcBitmap, int overlayColor) {

		Bitmap displayedBitMap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas displayedBitMapCanvas = new Canvas(displayedBitMap);
		Paint paint = new Paint();
		paint.setColor(overlayColor);
		
		// The same LIGHTEN paint is used both to fill the blank bitmap with the colour and to draw
		// srcBitmap, so each channel keeps the lighter of colour and icon.
		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.LIGHTEN));
		displayedBitMapCanvas.drawPaint(paint);
		
		// applying the color
		displayedBitMapCanvas.drawBitmap(displayedBitMap, 0, 0, null);
		// applying the bit map icon on top of the color
		displayedBitMapCanvas.drawBitmap(srcBitmap, 0, 0, paint);
		// srcBitmap is recycled next, so the caller's input is unusable after this returns.
		paint.setXfermode(null);
		// clear memory of the source bitmap
		srcBitmap.recycle();

		return displayedBitMap;
	}
	
	public static Bitmap applyColorToMaskImage(Bitmap srcBitmap, int overlayColor) {

		Bitmap displayedBitMap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas displayedBitMapCanvas = new Canvas(displayedBitMap);
		// The solid colour becomes the source for applyMaskedImage, giving the mask's shape filled
		// with overlayColor.
		displayedBitMapCanvas.drawColor(overlayColor);
		
		return applyMaskedImage(displayedBitMap, srcBitmap);
	}
	
	/**
	 * 배경 이미지에 마스크 이미지를 적용하여, 배경과 마스크의 교차영역만을 추출한다.
	 * @param sourceBitmap
	 * @param maskBitmap
	 */
	public static Bitmap applyMaskedImage(Bitmap sourceBitmap, Bitmap maskBitmap) {

		// The output always has the mask's dimensions; the source is scaled to cover it.
		Bitmap displayedBitMap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas displayedBitMapCanvas = new Canvas(displayedBitMap);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint.setAntiAlias(true);
	    // DST_IN keeps the already drawn source only where the mask is opaque, weighted by the
	    // mask's alpha.
	    paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
	    
	    Bitmap stretchedBitmap = null;
	    // Integer division: 150x100 gives 1 and takes this branch, while 100x150 gives 0 and takes
	    // the other.
	    if(sourceBitmap.getWidth() / sourceBitmap.getHeight() == 1f) {
	    	// Widened to 4/3 of the mask width and centred horizontally: for a 300-wide mask the
	    	// scaled width is 400, drawn at x = -50, cropping 50 pixels on each side.
	    	stretchedBitmap = Bitmap.createScaledBitmap(sourceBitmap, (maskBitmap.getWidth()*4/3), maskBitmap.getHeight(), true);
		    displayedBitMapCanvas.drawBitmap(stretchedBitmap, -((stretchedBitmap.getWidth()-maskBitmap.getWidth())/2), 0.0f, null);
	    } else {
	    	// Stretched to 4/3 of the mask height and centred vertically, cropping equal amounts
	    	// top and bottom.
	    	stretchedBitmap = Bitmap.createScaledBitmap(sourceBitmap, maskBitmap.getWidth(), (maskBitmap.getHeight()*4/3), true);
		    displayedBitMapCanvas.drawBitmap(stretchedBitmap, 0.0f, -((stretchedBitmap.getHeight()-maskBitmap.getHeight()) / 2), null);
	    }
	    
	    // The mask must be drawn after the source, because DST_IN filters what is already on the
	    // canvas.
	    displayedBitMapCanvas.drawBitmap(maskBitmap, 0.0f, 0.0f, paint);
	    paint.setXfermode(null);
	    // clear memory of the stretched bitmap
	    stretchedBitmap.recycle();

		return displayedBitMap;
	}
	
	/**
	 * 만들어지는 이미지는 마스크 이미지 크기가 된다.
	 * @param context
	 * @param sourceImageResID
	 * @param maskImageResID
	 */
	public static Bitmap applyMaskedImage(Context context, int sourceImageResID, int maskImageResID) {
		// Neither decoded bitmap is recycled here; the result takes the decoded mask's size.
		Bitmap maskBitmap = BitmapFactory.decodeResource(context.getResources(), maskImageResID);
		Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(), sourceImageResID);
		
		return applyMaskedImage(sourceBitmap, maskBitmap);
	}
	
    public static Bitmap rotate(Bitmap bitmap, int degree){
        // Zero degrees or a null bitmap returns the input unchanged and not recycled.
        if(degree == 0 || bitmap == null)
            return bitmap;

        Matrix matrix = new Matrix();
        // Rotating about the centre and letting createBitmap fit the rotated bounds turns a
        // 200x100 bitmap at 90 degrees into 100x200.
        matrix.setRotate(degree, bitmap.getWidth()/2f, bitmap.getHeight()/2f);

        // On OutOfMemoryError the original bitmap is returned unrotated and still usable.
        try{
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the same instance, so the original is recycled only when a
            // distinct bitmap came back.
            if(bitmap != rotatedBitmap){
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }
        }catch(OutOfMemoryError ignore){}

        return bitmap;
    }
}
