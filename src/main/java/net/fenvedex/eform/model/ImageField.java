/*
 * Models a form field whose value is raw image bytes, which are empty until the user supplies
 * them. A tap opens a dialog to take a photo, pick one from the gallery or, when an image is set,
 * delete it. Each choice stores the new bytes or null in imageData, then setViewValue redraws the
 * image view and fires the field event. On a canvas, update draws the image rotated by its EXIF
 * orientation and scaled to the field's rect. The field is complete unless it is required and has
 * no bytes.
 */
package net.fenvedex.eform.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.fillform.camera.Exif;
import net.fenvedex.eform.model.fragment.ImageFragment;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent;
import net.fenvedex.eform.re.customviews.control.CtlImageView;
import net.fenvedex.eform.re.customviews.var.PictureResultDelegate;
import net.fenvedex.eform.re.util.JBitmapDecoder;
import net.fenvedex.eform.re.util.JBitmapUtil;
import net.fenvedex.eform.re.util.JResizePolicy;

/**
 * @comment Image field model. 
 */
public class ImageField extends AbstractField {
	private static final long serialVersionUID = -287365177680749901L;
	
	/** Image width key */
	public static final String FIELD_WIDTH = "fieldWidth";

	/** Image height key */
	public static final String FIELD_HEIGHT = "fieldHeight";

	/** Image 데이터 */
	public byte[] imageData = null;
	
	public ImageField() {
		super();
	}

	/**
	 * Sign 필드를 그려줄 때 사용함.
	 */
	public void drawSign(Canvas canvas, Paint paint) {
		// Clears the required-stroke flag before drawing the image.
		mIsDisplayRequiredStroke = false;
		/**
		 * 기존에 정의 해놨던 그리기 함수를 호출.
		 */
		drawValue(canvas);
	}
	
	@Override
	public void update(Canvas canvas) {
		Paint paint = new Paint();
		if (hasValue()) {
			/**
			 * 이미지 값이 있으면 drawSign 호출.(네이밍이 약간 맞지 않음)
			 */
			drawSign(canvas, paint);
		} else {
			/**
			 * 이미지 값이 없으면 drawRect 호출
			 */
			drawRect(canvas);
		}
	}
	
	@Override
	public boolean hasValue() {
		// Any non-null array counts as a value, even an empty one; checkValidationRequired treats
		// an empty array as missing.
		return imageData != null ? true: false;
	}

	/**
	 * Image 형태로 imageData가 있을 경우 이미지를 그려주도록 한다.
	 */
	@Override
	public void drawValue(Canvas canvas) {
		Rect rect = getRect();

		if (hasValue()) {
			
			
			// The orientation is read from the EXIF data in the bytes; only 90 and 270 swap width
			// and height.
			int orientation = Exif.getOrientation(imageData);
			boolean change = (orientation == 90 || orientation == 270);
			
			Matrix m = new Matrix();
			m.setRotate(orientation);
			
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			// Bytes that do not decode to a bitmap draw nothing.
			if (bitmap == null) {
				return;
			}
			// For a quarter turn the bitmap is first scaled to the rect's swapped size, so the
			// rotation yields the rect's own size. Example: a 200×100 rect at orientation 90
			// scales to 100×200, and rotating gives 200×100, drawn from the rect's top-left.
			bitmap = Bitmap.createBitmap(
					Bitmap.createScaledBitmap(
							bitmap, 
							change ? rect.height() : rect.width(), 
							change ? rect.width() : rect.height(), 
							true), 
					0, 0, 
					change ? rect.height() : rect.width(), 
					change ? rect.width() : rect.height(), 
					m, true);
			
			canvas.drawBitmap(bitmap, rect.left, rect.top, null);

		}
	}
	
	/**
	 * 이미지 필드에 대한 Fragment 생성.
	 */
	@Override
	public Fragment createFragment() {
		ImageFragment imageFragment = new ImageFragment();
		imageFragment.setField(this);

		return imageFragment;
	}

	/**
	 * 이미지 데이터 및 값 초기화
	 */
	@Override
	public void dataInit() {
		// Resets the image to none and restores the required and visible flags to their starting
		// values.
		imageData = null;
		isRequired = initIsRequired;
		isVisible = initIsVisible;
	}

	/**
	 * 클릭시 카메라/갤러리/삭제 선택 다이얼로그를 띄운다.
	 */
	@Override
	public boolean onClicked(View clickedView) {
		if(!isClickable()){
			return false;
		}
		
		// The dialog is final so each button listener can dismiss it after starting its action.
		final CustomAlertDialog	dialog = new CustomAlertDialog(controlDelegate.requireValidContext());
		View selectImageOption = View.inflate(controlDelegate.requireValidContext(),
				R.layout.image_control_button, null);

		selectImageOption.findViewById(R.id.cameraButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The photo is requested at the field's width and height; the result callback
				// stores the bytes and refreshes the view with an event.
				controlDelegate.requestPictureTake(width, height, new PictureResultDelegate() {
					@Override
					public void onResult(byte[] data) {
						imageData = data;
						setViewValue(true, drawnView);
					}
				});
				dialog.dismiss();
			}
		});

		selectImageOption.findViewById(R.id.galleryButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				controlDelegate.requestPicturePick(new PictureResultDelegate() {
					@Override
					public void onResult(byte[] data) {
						imageData = data;
						setViewValue(true, drawnView);
					}
				});
				dialog.dismiss();
			}
		});
		
		//if데이터가 없으면 그냥 삭제버튼을 가리고 리스너도 해제하는걸로..
		if (imageData == null) {
			// With no image there is nothing to delete, so the button is hidden and its listener
			// removed.
			selectImageOption.findViewById(R.id.deleteButton).setVisibility(View.GONE);
			selectImageOption.findViewById(R.id.deleteButton).setOnClickListener(null);
		} else {
			selectImageOption.findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
			selectImageOption.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					imageData = null;
					setViewValue(true, drawnView);
					dialog.dismiss();
				}
			});
		}
		dialog.setView(selectImageOption);
		dialog.show();
		// Asks the delegate to bring the tapped control on screen while the dialog is open.
		controlDelegate.requestCheckControlToScreen(clickedView);
				
		return true;
	}
	
	/**
	 * Image fields ignore event rules, so handleEvent and reHandleEvent do nothing.
	 */
	@Override
	public void handleEvent(AbstractField parentField, List<FieldEvent.EventDetail.Details> details) {
	}
	
	@Override
	public void reHandleEvent(AbstractField parentField, List<FieldEvent.EventDetail.Details> details) {
	}
	
	@Override
	public void setViewValue(boolean fireEvent, View drawnView){
		if(drawnView != null){
			if(drawnView != null && drawnView instanceof CtlImageView){

				CtlImageView imgView = (CtlImageView)drawnView;
				// Decodes the bytes at the field's scaled draw size; a bitmap that is not usable
				// clears the image.
				Bitmap bitmap = JBitmapDecoder.Decode.ofBytes(imageData, JResizePolicy.DST, this.drawScaledWidth, this.drawScaledHeight, 0, Bitmap.Config.ARGB_8888);
				if(JBitmapUtil.isUsable(bitmap)){
					imgView.setImageBitmap(bitmap);
					// A usable image clears the error mark on the view itself.
					imgView.setIsError(false);
				}else{
					imgView.setImageBitmap(null);
				}
				// A field already in error is re-validated, so supplying an image removes the
				// error mark.
				if(getStateError()){
					checkValidationRequired(true);
				}
				if(fireEvent){
					controlDelegate.fireEvent(this);
				}
			}
		}
	}

	
	@Override
	public boolean checkValidationRequired(boolean showError){
		boolean isValidated = false;
		// The error state is cleared first, so calling with showError false only reports the
		// result.
		setStateError(isValidated);
		
		// Null and empty arrays both count as missing, but only for a required field.
		if(isRequired && (imageData == null || imageData.length < 1)){
			if(showError){
				setStateError(true);
			}
			return isValidated;
		}
		
		isValidated = true;
		return isValidated;
	}
	
	@Override
	public boolean needOwnTouchEvent() {
		return false;
	}
}
