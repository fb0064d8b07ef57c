/*
 * Lets the user crop the picture held by CameraResultActivity to the target field's aspect ratio,
 * then scales the crop to exactly the field's pixel size. The input bitmap is read from
 * CameraResultActivity.getResultBitmap in each onResume. The output goes into the static
 * croppedBitmap and is read through getCroppedBitmap, while the result Intent carries only the
 * launch extras with result code CROPPED_PICTURE. Field size and picture type come from the Intent
 * on first start and from the saved state after recreation.
 */
package net.fenvedex.eform.fillform.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;

public class CameraCropActivity extends Activity {

	private CropImageView cropImageView;
	private Button croppingButton, croppingCancelButton;
	private Bitmap resultBitmap;
	/**
	 * Static so the caller can read the crop after this activity has finished;
	 * CameraActivity.onDestroy clears it.
	 */
	private static Bitmap croppedBitmap;
	private int pictureType;
	/**
	 * Target field size in pixels, defaulting to 400x300 when the launcher gave none.
	 */
	private int currentImageFieldWidth;
	private int currentImageFieldHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent callIntent = getIntent();
		
		// Saved state takes priority, so values restored after recreation win over the launch
		// Intent.
		if( savedInstanceState != null ){
			this.pictureType = savedInstanceState.getInt(CameraActivity.PICTURE_TYPE, CameraActivity.TYPE_ATTACHMENT);
			this.currentImageFieldWidth = savedInstanceState.getInt("fieldWidth", 400);
			this.currentImageFieldHeight = savedInstanceState.getInt("fieldHeight", 300);
		}
		else{
			this.pictureType = callIntent.getIntExtra(CameraActivity.PICTURE_TYPE, CameraActivity.TYPE_ATTACHMENT);
			this.currentImageFieldWidth = callIntent.getIntExtra("fieldWidth", 400);
			this.currentImageFieldHeight = callIntent.getIntExtra("fieldHeight", 300);
		}

		setContentView(R.layout.camera_crop_layout);

		cropImageView = (CropImageView) findViewById(R.id.cropImageView);
		cropImageView.setFixedAspectRatio(true);
		// Locks the crop box to the field's proportions, e.g. 400x300 gives a 4:3 box.
		cropImageView.setAspectRatio(this.currentImageFieldWidth, this.currentImageFieldHeight);
		
		croppingButton = (Button) findViewById(R.id.croppingButton);
		croppingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A null crop shows an error dialog and keeps the user on this screen; OK only
				// redraws the crop view.
				if( cropImageView.getCroppedImage() == null ){
					CustomAlertDialog errorAlert = new CustomAlertDialog(CameraCropActivity.this);
					
					errorAlert.setTitle(R.string.wrong_crop_range);
					errorAlert.setMessage(R.string.check_crop_range);
					errorAlert.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
						
						@Override
						public void buttonClick() {
							cropImageView.invalidate();
						}
					});
					
					errorAlert.show();
					
					return;
				}
				
				// The crop is scaled to exactly the field size, e.g. a 900x675 crop becomes
				// 400x300; the fixed ratio keeps proportions apart from rounding.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(cropImageView.getCroppedImage(), 
																CameraCropActivity.this.currentImageFieldWidth, 
																CameraCropActivity.this.currentImageFieldHeight, 
																true);
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				
				// Copied into a static field because the caller reads the crop through
				// getCroppedBitmap, not the Intent. scaledBitmap is recycled only when the copy
				// is a separate bitmap.
				croppedBitmap = Bitmap.createBitmap(scaledBitmap);
				if( croppedBitmap != scaledBitmap ){
					scaledBitmap.recycle();
				}
				
				// Returns the launch Intent so picture type and field size go back unchanged.
				Intent i = CameraCropActivity.this.getIntent();
				
				setResult(CameraResultActivity.CROPPED_PICTURE, i);
				
				finish();
			}
		});
	
		croppingCancelButton = (Button) findViewById(R.id.croppingCancelButton);
		croppingCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set, so the caller receives RESULT_CANCELED and croppedBitmap keeps
				// its previous value.
				finish();
			}
		});
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(CameraActivity.PICTURE_TYPE, this.pictureType);
		outState.putInt("fieldWidth", this.currentImageFieldWidth);
		outState.putInt("fieldHeight", this.currentImageFieldHeight);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		// Re-read on every resume, before super.onResume, so the crop view always shows the result
		// screen's current bitmap.
		resultBitmap = CameraResultActivity.getResultBitmap();
		cropImageView.setImageBitmap(resultBitmap);
		
		super.onResume();
	}

	public static Bitmap getCroppedBitmap(){
		return croppedBitmap;
	}

	public static void clearCroppedBitmap(){
		croppedBitmap = null;
	}
}
