/*
 * Holds a signature as encoded image bytes and shows it in two places: drawn into the page canvas,
 * stretched to the field rectangle, and set on an ImageView, scaled to the field's drawn size. A
 * click hands capture to the control delegate with a result callback. That callback stores the
 * returned bytes, then redraws the view and fires the field event. A value counts as present only
 * when signData is non-null, which drives update and hasValue, and dataInit sets it back to null.
 */
package net.fenvedex.eform.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import net.fenvedex.eform.model.fragment.BaseFragment;
import net.fenvedex.eform.model.fragment.SignFragment;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent;
import net.fenvedex.eform.re.customviews.var.SignResultDelegate;
import net.fenvedex.eform.re.util.JBitmapDecoder;
import net.fenvedex.eform.re.util.JBitmapUtil;
import net.fenvedex.eform.re.util.JResizePolicy;

public class SignField extends AbstractField {
	private static final long serialVersionUID = 3069815092551065142L;
	/**
	 * Encoded signature image as returned by the sign controller; null means unsigned, while the
	 * required check also rejects a zero-length array.
	 */
	public byte[] signData = null;
	
	public void drawSign(Canvas canvas) {
		mIsDisplayRequiredStroke = false; // 필수값 체크는 인풋박스에서만 슈팅 함
		drawRect(canvas);
		drawValue(canvas);
	}
	
	@Override
	public void update(Canvas canvas) {
		// An unsigned field still draws its frame so the empty box stays visible.
		if(signData != null) {
			drawSign(canvas);
		} else {
			drawRect(canvas);
		}
	}

	@Override
	public boolean hasValue() {
		return signData != null;
	}
	
	@Override
	public void drawValue(Canvas canvas) {
		Rect rect = getRect();

		if(this.hasValue()) {
			BitmapFactory.Options bmpFactoryOpt = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight without allocating pixels.
			bmpFactoryOpt.inJustDecodeBounds = true;
			bmpFactoryOpt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmpFactoryOpt.inPreferQualityOverSpeed = true;
			bmpFactoryOpt.inDither = true;
			bmpFactoryOpt.inScaled = false;
			bmpFactoryOpt.inMutable = true;
			BitmapFactory.decodeByteArray(signData, 0, signData.length, bmpFactoryOpt);

			int imageWidth = bmpFactoryOpt.outWidth;
			int imageHeight = bmpFactoryOpt.outHeight;
			int destWidth = rect.width();
			int destHeight = rect.height();
			
			// inSampleSize 가 1 이면 원사이즈로 이미지 디코드, 2 이상이면  1/2 사이즈로 축소하여 디코드
			bmpFactoryOpt.inSampleSize = 1;
			// Starting from 1 and taking only minimums keeps the value at 1 or below; an image
			// smaller than the rect gives 0 from integer division, e.g. 150/300, which the next
			// check lifts back to 1.
			bmpFactoryOpt.inSampleSize = Math.min(bmpFactoryOpt.inSampleSize, imageWidth/destWidth);
			bmpFactoryOpt.inSampleSize = Math.min(bmpFactoryOpt.inSampleSize, imageHeight/destHeight);
			if (bmpFactoryOpt.inSampleSize < 1){
				bmpFactoryOpt.inSampleSize = 1;
			} else {
				// A value that is not a power of two is rounded down to a lower power of two, e.g.
				// 6 becomes highestOneBit(5) = 4.
				if ((bmpFactoryOpt.inSampleSize & (bmpFactoryOpt.inSampleSize-1)) !=0 ){
					bmpFactoryOpt.inSampleSize = Integer.highestOneBit(bmpFactoryOpt.inSampleSize - 1);
				}
			}
			if (bmpFactoryOpt.inSampleSize > 1){
				bmpFactoryOpt.inSampleSize = bmpFactoryOpt.inSampleSize /2;
			}
			
			bmpFactoryOpt.inJustDecodeBounds = false;
			Bitmap _objBitmap = BitmapFactory.decodeByteArray(signData, 0, signData.length, bmpFactoryOpt);
			// Bytes that cannot be decoded leave only the frame already drawn.
			if (_objBitmap == null) return;
			// The bitmap is stretched to exactly the rect size, so the signature takes the rect's
			// aspect ratio rather than the image's.
			Bitmap _scaledBmp = Bitmap.createScaledBitmap(_objBitmap, destWidth, destHeight, true);
			try{
				// createScaledBitmap returns the source itself when no scaling is needed
				if (_scaledBmp != _objBitmap) {
					_objBitmap.recycle();
				}
				System.gc();
			} catch(Exception e){
			}

			canvas.drawBitmap(_scaledBmp, rect.left , rect.top, null);
		}
	}

	@Override
	public Fragment createFragment() {
		Fragment fragment = new SignFragment();
		((BaseFragment)fragment).setField(this);
		return fragment;
	}

	@Override
	public void dataInit () {
		signData = null;
		isRequired = initIsRequired;
		isVisible = initIsVisible;
	}
	
	@Override
	public boolean onClicked(final View v) {
    	if (!isClickable()) return false;
    	
    	// The callback below is the only place a new signature is stored.
    	controlDelegate.addSignController(this, new SignResultDelegate() {
			@Override
			public void onResult(byte[] data) {
				// Only a result replaces signData; cancelling keeps the previous signature.
				signData = data;
				doneAction();
			}

			@Override
			public void onCancel() {
				doneAction();
			}
			
			// Shared by both outcomes: removes the sign controller, marks the touch as consumed,
			// then redraws the view from signData and fires the field event.
			private void doneAction() {
				controlDelegate.removeSignController();
				controlDelegate.eventTouchEventConsumed(v);
				setViewValue(true, v);
			}
    	});
    	
		// The clicked view must be an ImageView; its current bitmap is released and cleared right
		// after the controller is registered, so it stays blank until doneAction redraws it.
		ImageView iv = (ImageView)v;
		JBitmapUtil.recycle(iv.getDrawable());
		iv.setImageDrawable(null);
		return true;
	}

	@Override
	public void setViewValue(boolean isFireEvent, View v){
		if (v == null || !(v instanceof ImageView)) return;

		ImageView iv = (ImageView)v;
		// Decoded at source size; the matrix then maps it to the drawn size, e.g. a 400×200 bitmap
		// with drawScaled 200×100 gets scale 0.5 on both axes.
		Bitmap bitmap = JBitmapDecoder.Decode.ofBytes(signData, JResizePolicy.SRC, 0, 0, 0, Bitmap.Config.ARGB_8888);
		if (JBitmapUtil.isUsable(bitmap)) {
			iv.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix matrix = new Matrix();
			matrix.setScale(
					(float)drawScaledWidth / (float)bitmap.getWidth(),
					(float)drawScaledHeight / (float)bitmap.getHeight()
			);
			iv.setImageMatrix(matrix);
			iv.setImageBitmap(bitmap);
		} else {
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setImageBitmap(null);
		}
		
		/* Validation 체크 */
		if (getStateError()) checkValidationRequired(true);
		
		/* Event */
		if (isFireEvent){
			controlDelegate.fireEvent(this);
		}
	}
	
	@Override
	public boolean checkValidationRequired(boolean isVerboseMode) {
		// The error flag is cleared on every call and set again only in verbose mode, so a
		// non-verbose call clears any shown error.
		setStateError(false);
    	if (isRequired && (signData == null || signData.length < 1)){
    		if (isVerboseMode) setStateError(true);
    		return false;
    	}
    	return true;
	}

	/**
	 * Largest factor by which the drawn size can grow and still fit the page: page 1000×800 and
	 * drawn 500×500 give width ratio 2, but 500×2 = 1000 exceeds 800, so height scale 1.6 is
	 * taken, and 500×1.6 fits 1000; if the height scale also overflows, width / drawScaledWidth is
	 * used.
	 */
	public float drawingScale(){
		float _pageWidth = controlDelegate.requirePageWidth();
		float _pageHeight = controlDelegate.requirePageHeight();
		float _heightScale = _pageHeight / this.drawScaledHeight;

		float _retRatio = _pageWidth / this.drawScaledWidth;
		
		if (this.drawScaledHeight * _retRatio > _pageHeight)
		{
			_retRatio = _heightScale;
			
			if (this.drawScaledWidth * _retRatio > _pageWidth)
			{
				_retRatio = (float)this.width / (float)this.drawScaledWidth;
			}
		}
		
		return _retRatio;
	}
	@Override 
	public boolean dontInterceptTouchEventOnDown() { return true; }
	@Override
	public boolean needOwnTouchEvent() { return true; }

	@Override
	public void handleEvent(AbstractField field,List<FieldEvent.EventDetail.Details> details) {}

	@Override
	public void reHandleEvent(AbstractField field,List<FieldEvent.EventDetail.Details> details) {}

}
