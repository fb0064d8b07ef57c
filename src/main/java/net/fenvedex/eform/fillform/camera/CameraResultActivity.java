/*
 * Shows a just-taken camera shot and lets the user keep it, retake it, crop it or leave the camera
 * flow. The shot arrives as JPEG bytes in PublicDataContainer.tempCameraShotData. onResume decodes
 * it into the static resultBitmap, or uses a copy of CameraCropActivity's cropped bitmap once a
 * crop has returned. Keeping an attachment appends the raw bytes to the application's attachment
 * list. Keeping an image-field picture scales resultBitmap to the field size and stores it as JPEG
 * bytes in imageFieldData.
 */
package net.fenvedex.eform.fillform.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.EFormApplication;

public class CameraResultActivity extends Activity {

	public static final int USE_THIS_PICTURE = 1;
	public static final int RETAKE_PICTURE = 2;

	public static final int CAMERA_REQUEST_CODE = 10;
	public static final int CAMERA_CROP_REQUEST = 11;
	public static final int CROPPED_PICTURE = 3;

	private ImageView resultImageView;
	private View retakeButton;
	private View useButton;
	private View exitButton;
	private View cropButton;

	/**
	 * Static so other classes can reach it through getResultBitmap; it is reassigned on every
	 * onResume and recycled in onDestroy.
	 */
	private static Bitmap resultBitmap;
	private int pictureType;
	private Bitmap croppedBitmap;

	private int currentImageFieldWidth;
	private int currentImageFieldHeight;

	private EFormApplication eFormApplication;

	public static boolean EXIT_CAMERA = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AppData.isTabletDevice) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Intent intent = this.getIntent();

		// After recreation the values come from the bundle written in onSaveInstanceState. The
		// cropped bitmap is not in the bundle, so it is fetched again from CameraCropActivity's
		// static holder. Defaults are 400x300 and the attachment type.
		if (savedInstanceState != null) {
			pictureType = savedInstanceState.getInt("picType", CameraActivity.TYPE_ATTACHMENT);
			currentImageFieldWidth = savedInstanceState.getInt("fieldWidth", 400);
			currentImageFieldHeight = savedInstanceState.getInt("fieldHeight", 300);
			croppedBitmap = CameraCropActivity.getCroppedBitmap();
		} else {
			pictureType = intent.getIntExtra("picType", CameraActivity.TYPE_ATTACHMENT);
			currentImageFieldWidth = intent.getIntExtra("fieldWidth", 400);
			currentImageFieldHeight = intent.getIntExtra("fieldHeight", 300);
			croppedBitmap = null;
		}

		eFormApplication = (EFormApplication) getApplication();

		setContentView(R.layout.camera_result_layout);

		resultImageView = (ImageView) findViewById(R.id.resultImageView);
		cropButton = findViewById(R.id.cropButton);

		// Cropping is offered only for image-control pictures. Tablets remove the button with
		// GONE, while phones hide its whole layout with INVISIBLE, which keeps the space it takes.
		if (AppData.isTabletDevice) {
			if (pictureType != CameraActivity.TYPE_IMAGE_CONTROL) {
				cropButton.setVisibility(View.GONE);
			} else {
				cropButton.setVisibility(View.VISIBLE);
			}
		} else {
			LinearLayout extendLayout = (LinearLayout) findViewById(R.id.cropLayout);
			if (pictureType != CameraActivity.TYPE_IMAGE_CONTROL) {
				extendLayout.setVisibility(View.INVISIBLE);
			} else {
				extendLayout.setVisibility(View.VISIBLE);
			}

		}

		retakeButton = findViewById(R.id.retakeButton);
		retakeButton.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				finish();
			}
		});

		useButton = findViewById(R.id.useButton);
		useButton.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				// Attachments keep the original bytes unchanged; they are added to the list before
				// clearCameraShotData runs.
				if (pictureType == CameraActivity.TYPE_ATTACHMENT) {
					if (eFormApplication.attachmentData.attachmentList == null) {
						eFormApplication.attachmentData.attachmentList = new ArrayList<>();
					}
					eFormApplication.attachmentData.attachmentList.add(PublicDataContainer.tempCameraShotData);
					setResult(USE_THIS_PICTURE, getIntent());
					finish();
					PublicDataContainer.clearCameraShotData();
				} else {
					// Scales to the exact field size without keeping the aspect ratio, e.g. a
					// 1600x1200 shot for a 400x300 field becomes 400x300. It is then written as
					// JPEG at quality 100, and the scaled bitmap is recycled once its bytes are in
					// baos.
					Bitmap scaledImage = Bitmap.createScaledBitmap(resultBitmap, currentImageFieldWidth,
							currentImageFieldHeight, true);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					scaledImage.recycle();

					eFormApplication.imageFieldData = baos.toByteArray();

					setResult(USE_THIS_PICTURE, getIntent());
					finish();
					PublicDataContainer.clearCameraShotData();
				}
			}
		});

		exitButton = findViewById(R.id.exitButton);
		exitButton.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				finish();
				// Sets the shared static flag after finishing; nothing in this class sets it back
				// to false.
				EXIT_CAMERA = true;
			}
		});

		cropButton.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				// Passes the same type and field size on to the crop screen; its bitmap is picked
				// up in onActivityResult.
				Intent intent = new Intent(CameraResultActivity.this, CameraCropActivity.class);
				intent.putExtra("picType", pictureType);
				intent.putExtra("fieldWidth", currentImageFieldWidth);
				intent.putExtra("fieldHeight", currentImageFieldHeight);
				startActivityForResult(intent, CAMERA_CROP_REQUEST);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("picType", pictureType);
		outState.putInt("fieldWidth", currentImageFieldWidth);
		outState.putInt("fieldHeight", currentImageFieldHeight);

		super.onSaveInstanceState(outState);
	}

	
	protected void onResume() {
		// onActivityResult runs before onResume, so a crop that has just returned is shown here as
		// an immutable ARGB_8888 copy instead of the decoded camera bytes.
		if (croppedBitmap == null) {

			resultBitmap = BitmapFactory.decodeByteArray(PublicDataContainer.tempCameraShotData, 0,
					PublicDataContainer.tempCameraShotData.length);

		} else {
			resultBitmap = croppedBitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		resultImageView.setImageBitmap(resultBitmap);
		super.onResume();
	}

	
	protected void onDestroy() {
		super.onDestroy();
		// Recycling happens only above API level 15. getResultBitmap keeps returning this bitmap
		// until clearResultBitmap runs or another onResume assigns a new one.
		if (android.os.Build.VERSION.SDK_INT > 15) {
			if (resultBitmap != null) {
				resultBitmap.recycle();
			}
		}
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CAMERA_CROP_REQUEST:
			// Reads the crop screen's static bitmap whatever resultCode came back; onResume then
			// shows it.
			croppedBitmap = CameraCropActivity.getCroppedBitmap();
			break;
		}
	}

	public static Bitmap getResultBitmap() {
		return resultBitmap;
	}

	/**
	 * Drops the reference only; the bitmap is not recycled here.
	 */
	public static void clearResultBitmap() {
		resultBitmap = null;
	}

}
