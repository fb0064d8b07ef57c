/*
 * Lets the user draw a signature for one sign field and stores it on that field as PNG bytes.
 * onCreate finds the field from the two intent extras, crops the field's area out of its page
 * image and wires the reset, complete and pen-size buttons. The drawing surface is built later in
 * onWindowFocusChanged, once the container has a measured size. Two SignViews of the same size are
 * made there: one takes the strokes and the other stays blank, and on completion the two
 * compressed sizes decide whether anything was signed.
 */
package net.fenvedex.eform.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.customviews.SignView;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.FieldUtil;
import net.fenvedex.eform.util.RegularExpressions;
import net.fenvedex.eform.util.ResourceFileController;

public class DrawSignActivity extends Activity
{
	public static final int PEN_SIZE_PLUS = 0;
	public static final int PEN_SIZE_MINUS = 1;
	/**
	 * Pen widths are chosen by index; the default index 2 gives a width of 20.
	 */
	public static final float[] PEN_SIZES = { 5, 10, 20, 40, 50 };
	public static final int DEFAULT_INDEX = 2;
	
	/**
	 * setPenSize keeps this index within 0 to 4, the bounds of PEN_SIZES.
	 */
	public int mPenSizeIndex = DEFAULT_INDEX;
	private SignView signView;
	/**
	 * This view is a blank reference: it is never added to the layout and is only compressed when
	 * the user completes.
	 */
	private SignView defaultSignView;
	
	public static final float getDefaultPenSize() {
		return PEN_SIZES[DEFAULT_INDEX];
	}
	
	public final float getPenSize() {
		return PEN_SIZES[mPenSizeIndex];
	}
	
	/**
	 * Moves the index one step. At either end, or for an unknown action, it returns before
	 * touching the SignView. For example, at index 4 (width 50) PLUS returns and the size stays
	 * 50.
	 */
	public final void setPenSize(int action) {
		switch (action) {
		case PEN_SIZE_PLUS:
			if (mPenSizeIndex < PEN_SIZES.length - 1) mPenSizeIndex++;
			else return;
			break;
		case PEN_SIZE_MINUS:
			if (mPenSizeIndex > 0) mPenSizeIndex--;
			else return;
			break;
		default:
			return;
		}
		// signView exists only after the first window focus, so before that only the index
		// changes.
		if (signView != null) signView.setPenSize(getPenSize());
	}
	
	private SignField mSignField;
	private Bitmap mFieldBitmap;
	private ImageView penSizeVisual;
	
	public static final String FIELD_ID = "fieldId";
	public static final String RESOURCE_ID = "resourceId";
	
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.sign_layout);
		
		/*
		 * Read data
		 */
		Intent i = getIntent();
		String fieldId = i.getStringExtra(FIELD_ID);
		String resourceId = i.getStringExtra(RESOURCE_ID);
		// The rest of the activity dereferences mSignField without a check, so this lookup is
		// expected to find a SignField.
		mSignField = (SignField) FieldUtil.searchField(resourceId, fieldId, null);
		
		// This must run after mSignField is set, because getFieldBitmap reads its resourceId and
		// rect.
		mFieldBitmap = getFieldBitmap();
		
		/*
		 * Set callback
		 */
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.resetTextView:
					signView.delete();
					break;
				case R.id.completeTextView:
					byte[] addedSign = getCompressByteArray(signView);
					byte[] defaultSign = getCompressByteArray(defaultSignView);
					// Only a signature whose PNG is longer than the blank reference's is kept. An
					// equal or shorter length stores null in signData.
					mSignField.signData = addedSign.length <= defaultSign.length ? null : addedSign;
					finish();
					break;
				}
			}
			
			private final byte[] getCompressByteArray(SignView view) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect.
				view.returnSign().compress(Bitmap.CompressFormat.PNG, 100, baos);
				return baos.toByteArray();
			}
		};
		
		findViewById(R.id.resetTextView).setOnClickListener(listener);
		findViewById(R.id.completeTextView).setOnClickListener(listener);
		
		OnClickListener penSizeClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.penSizeMinus:
					setPenSize(PEN_SIZE_MINUS);
					break;
				case R.id.penSizePlus:
					setPenSize(PEN_SIZE_PLUS);
					break;
				}
				// The preview is refreshed after every click, even when setPenSize stopped at a
				// limit.
				updateSignPenVisual(getPenSize());
			}
			
		};
		
		ImageButton buttonMinus = (ImageButton) findViewById(R.id.penSizeMinus);
		ImageButton buttonPlus = (ImageButton) findViewById(R.id.penSizePlus);
		buttonMinus.setOnClickListener(penSizeClickListener);
		buttonPlus.setOnClickListener(penSizeClickListener);
		
		/*
		 * Update UI(Field data)
		 */
		TextView fieldName = (TextView) findViewById(R.id.fieldName);
		fieldName.setText(mSignField.fieldName);
		fieldName.setSelected(true);
		
		penSizeVisual = (ImageView) findViewById(R.id.penSizeVisual);
		updateSignPenVisual(getDefaultPenSize());
	}
	
	/**
	 * Finds the page resource whose id matches the field, decodes its file from the resource
	 * folder and crops it to the field rect. It returns null if no page matches, the file does not
	 * decode, or the crop fails.
	 */
	private final Bitmap getFieldBitmap() {
		ResourceBean pageResource = null;
		try {
			// The catch covers a null application data, form bean or resource list; pageResource
			// then stays null.
			for (ResourceBean bean : EFormApplicationCaster.getApplicationData(this).formBean.resources) if (mSignField.resourceId.equals(bean.id)) {
				pageResource = bean;
				break;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		if (pageResource == null) return null;
		
		String parentPath = ResourceFileController.getResourceFolder(this).getAbsolutePath();
		// The file name is the id, touch and extension joined with no separator.
		String childPath = String.format("%s%s%s", pageResource.id, pageResource.touch, RegularExpressions.getFileExtension(pageResource.fileName));
		String path = new File(parentPath, childPath).getAbsolutePath();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inPurgeable = true;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inMutable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		
		if (bitmap == null) return null;
		
		final Rect rect = mSignField.getRect();
		
		Bitmap retBitmap = null;
		
		try {
			// Width and height come from the rect edges; for example, left 100 and right 300 give
			// width 200. A rect that reaches outside the page or has no area throws, which leaves
			// retBitmap null.
			retBitmap = Bitmap.createBitmap(
					bitmap,
					rect.left,
					rect.top,
					rect.right - rect.left,
					rect.bottom - rect.top
			);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		// The full page bitmap is freed whether or not the crop succeeded; only the crop is kept.
		bitmap.recycle();
		System.gc();
		
		return retBitmap;
	}
	
	/**
	 * Pressing OK finishes without writing signData, so any earlier signature on the field is left
	 * as it was.
	 */
	public void onBackPressed() {
		CustomAlertDialog alertDialog = new CustomAlertDialog(this);
		alertDialog.setMessage(R.string.return_fill_form_screen)
		.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
			
			@Override
			public void buttonClick() {
				finish();
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}

	/**
	 * This runs on every focus change; the null check below makes the setup happen only once.
	 */
	public void onWindowFocusChanged(boolean paramBoolean) {
		super.onWindowFocusChanged(paramBoolean);
		
		if (signView != null) return;
		
		SignField field = mSignField;

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.signViewContainer);
		int width = frameLayout.getWidth();
		int height = frameLayout.getHeight();
		float scale = width;
		
		int mw;
		int mh;
		
		// The scale fits the field's longer side to the container. A field of 200x100 in a
		// 1000x600 container gets scale 5, giving 1000x500. A field of 100x200 gets 600/200 = 3,
		// giving 300x600.
		if (field.width > field.height) {
			scale = scale / (float) field.width;
		} else {
			scale = height / (float) field.height;
		}
		
		mw = (int) (scale * field.width);
		mh = (int) (scale * field.height);
		
		// This clamps a tall field in a narrow container. A field of 100x150 in a 400x1000
		// container first gives 666x1000; s = 0.6 turns that into 400x600.
		if (mw > width) {
			float s = width / (float) mw;
			mw = (int) (s * (float) mw);
			mh = (int) (s * (float) mh);
		}
		
		// This clamps a wide field in a short container. A field of 200x100 in a 1000x300
		// container first gives 1000x500; s = 0.6 turns that into 600x300.
		if (mh > height) {
			float s = height / (float) mh;
			mw = (int) (s * mw);
			mh = (int) (s * mh);
		}
		
		signView = new SignView(this, mw, mh, getDefaultPenSize(), field.fontColor);
		// The reference shares size, pen and color with signView, so its empty PNG is a
		// like-for-like baseline.
		defaultSignView = new SignView(this, mw, mh, getDefaultPenSize(), field.fontColor);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mw, mh);
		params.gravity = Gravity.CENTER;
		
		// Both views are inserted at index 0, so the ImageView added next ends up beneath
		// signView. The page crop therefore shows behind the strokes, centered at the same size.
		frameLayout.addView(signView, 0, params);
		ImageView imageView = new ImageView(this);

		if (mFieldBitmap != null) {
			Bitmap mappedBitmap = Bitmap.createBitmap(mFieldBitmap);
			
			Drawable drawable = new BitmapDrawable(getResources(), mappedBitmap);
			if (Build.VERSION.SDK_INT >= 16) {
				imageView.setBackground(drawable);
			} else {
				imageView.setBackgroundDrawable(drawable);
			}
		} else {
			// White is used when there is no page crop.
			imageView.setBackgroundColor(0xffffffff);
		}
		frameLayout.addView(imageView, 0, params);
	}
	
	/**
	 * The preview is an oval of the given diameter in the field's fontColor. Color.parseColor
	 * throws if fontColor cannot be parsed.
	 */
	private final void updateSignPenVisual(float size) {
		if (penSizeVisual == null) return;
		
		final int INT_SIZE = (int) size;
		
		GradientDrawable d = new GradientDrawable();
		d.setColor(Color.parseColor(mSignField.fontColor));
		d.setShape(GradientDrawable.OVAL);
		d.setSize(INT_SIZE, INT_SIZE);
		
		if (Build.VERSION.SDK_INT >= 16) {
			penSizeVisual.setBackground(d);
		} else {
			penSizeVisual.setBackgroundDrawable(d);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The cropped page bitmap is freed when the activity is destroyed.
		if (mFieldBitmap != null) {
			mFieldBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}
	
}
