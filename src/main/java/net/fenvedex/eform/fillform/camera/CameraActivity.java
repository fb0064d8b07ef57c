/*
 * Runs a camera preview, captures a 4:3 picture, rotates it to match how the device is held,
 * writes EXIF location data and passes the JPEG bytes to CameraResultActivity. The orientation
 * listener keeps latestRotateAngle current, and the JPEG callback mPicture reads it when a shot
 * arrives. The camera is opened from surfaceChanged or when the lens is switched, and released in
 * onPause or when the preview fails. GPS starts in onResume when the form requires it and stops in
 * onPause. The captured bytes travel through PublicDataContainer.tempCameraShotData rather than
 * the Intent, and the activity finishes once the result screen answers USE_THIS_PICTURE or sets
 * EXIT_CAMERA.
 */
package net.fenvedex.eform.fillform.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.AttachmentDataBean;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.util.gps.GPSModule;

import org.apache.commons.io.IOUtils;

public class CameraActivity extends Activity implements SurfaceHolder.Callback, GPSModule.Delegate {

	/**
	 * Intent extra key for TYPE_ATTACHMENT or TYPE_IMAGE_CONTROL; the value is forwarded unchanged
	 * to the result screen.
	 */
	public static final String PICTURE_TYPE = "picType";
	public static final int TYPE_ATTACHMENT = 91;
	public static final int TYPE_IMAGE_CONTROL = 92;
	private static final String LATEST_ROTATE_ANGLE = "latestRotateAngle";
	/**
	 * Used only as the log tag in this class; assigned in onCreate.
	 */
	private static String package_name;
	/**
	 * setPreviewDisplay picks the first 4:3 picture size at least this wide, after reversing the
	 * camera's list.
	 */
	private static final int EXPECTED_PICTURE_WIDTH_SIZE = 1280;
	private enum DisplayAngle {
		DEGREE_90, DEGREE_180, DEGREE_270, DEGREE_0
	}
	/**
	 * Coarse orientation bucket from the orientation listener; starts at DEGREE_0.
	 */
	private DisplayAngle currentAngle;
	
	private GPSModule gpsModule;
	private OrientationEventListener orientationListener;
	private Camera camera;
	private ImageButton thumbnailImageButton;
	private View cameraShotButton;
	private View cameraChangerButton;
	private SurfaceView cameraPreview;
	private SurfaceHolder cameraSurfaceHolder;
	/**
	 * True from startPreview until stopPreview or closeCamera; startPreview uses it to close an
	 * open camera first.
	 */
	private boolean isPreviewing;
	private boolean isUsingFrontCamera;
	private int picType;
	/**
	 * Fixed in onCreate; swaps the angle mapping in rotateCameraUI.
	 */
	private boolean isLandscape;
	/**
	 * Degrees mPicture rotates the next captured bitmap by; kept across recreation through the
	 * saved state.
	 */
	private int latestRotateAngle = 0;
	private CustomAlertDialog mTurnOnGPSDlg = null;
	private EFormApplication eFormApplication;
	private android.widget.RelativeLayout.LayoutParams params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.eFormApplication = (EFormApplication)this.getApplication();
		this.gpsModule = GPSModule.getInstance();
		
		this.isLandscape = isLandscapeDefault();
		this.currentAngle = DisplayAngle.DEGREE_0;
		
		// Restores the last picture angle so a shot taken before the listener fires again still
		// uses it.
		if (savedInstanceState != null) {
			this.latestRotateAngle = savedInstanceState.getInt(LATEST_ROTATE_ANGLE, 0);
		} 
		else {
			this.latestRotateAngle = 0;
		}
		
		picType = getIntent().getIntExtra(PICTURE_TYPE, CameraActivity.TYPE_ATTACHMENT);

		setContentView(R.layout.camera_layout);
		
		if (orientationListener == null) {
			orientationListener = new OrientationEventListener(this) {
				@Override
				public void onOrientationChanged(int orientation) {
					// Buckets the reported degrees into quarters: 100 gives DEGREE_90, 200 gives
					// DEGREE_180, while 350, 20 and the listener's -1 for an unknown orientation
					// all fall to DEGREE_0.
					if (orientation > 45 && orientation <= 135) {
						// 90 도
						if (currentAngle != DisplayAngle.DEGREE_90) {
							currentAngle = DisplayAngle.DEGREE_90;
						}
					}
					else if (orientation > 135 && orientation <= 225) {
						// 180 도
						if (currentAngle != DisplayAngle.DEGREE_180) {
							currentAngle = DisplayAngle.DEGREE_180;
						}
					}
					else if (orientation > 225 && orientation <= 315) {
						// 270 도
						if (currentAngle != DisplayAngle.DEGREE_270) {
							currentAngle = DisplayAngle.DEGREE_270;
						}
					}
					else {
						// 0 도
						if (currentAngle != DisplayAngle.DEGREE_0) {
							currentAngle = DisplayAngle.DEGREE_0;
						}
					}
					
					// Called on every event, not only when the bucket changes, so
					// latestRotateAngle also catches up after a lens switch.
					rotateCameraUI(currentAngle);
				}
			};
		}
		orientationListener.enable();

		CameraActivity.package_name = new String(this.getPackageName());
		isUsingFrontCamera = false;
		
		cameraPreview = (SurfaceView) findViewById(R.id.cameraPreviewSurfaceView);
		cameraSurfaceHolder = cameraPreview.getHolder();
		// The camera is opened only from surfaceChanged, so nothing previews until this callback
		// has a surface.
		if( cameraSurfaceHolder != null ){
			cameraSurfaceHolder.addCallback(this);
		}
		
		thumbnailImageButton = (ImageButton)findViewById(R.id.thumbnailImageButton);
		thumbnailImageButton.setEnabled(false);
		
		cameraShotButton = findViewById(R.id.cameraShotButton);
		cameraShotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(CameraActivity.package_name, "Camera shot.");
				try {
					// The shutter and raw callbacks do nothing; only the JPEG callback mPicture
					// handles the shot.
					camera.takePicture(new Camera.ShutterCallback() {
						public void onShutter() {
						}
					}, new Camera.PictureCallback() {
						public void onPictureTaken(byte[] data, Camera camera) {
						}
					}, mPicture);
				} catch (Throwable t) {
					// Any failure, such as a capture started while another is running or a camera
					// not yet open, is only logged.
					Log.e(CameraActivity.package_name, "Camera module is busy.");
				}
			}
		});
		cameraShotButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.i(CameraActivity.package_name, "Camera focusing.");
				camera.autoFocus(focusCallback);
				// Returning false leaves the long press unconsumed, so releasing the button still
				// runs onClick and takes the shot after focusing begins.
				return false;
			}
		});

		cameraChangerButton = findViewById(R.id.cameraChangerButton);
		cameraChangerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isUsingFrontCamera = !isUsingFrontCamera;
				// startPreview closes the current camera before opening the other lens.
				startPreview();
			}
		});
		
		findViewById(R.id.cameraPreviewContainer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (camera != null) {
					// The null check covers taps before the surface exists or after onPause
					// released the camera.
					camera.autoFocus(focusCallback);
				}
			}
		});
	}

	/**
	 * Turns the orientation bucket into two angles: degreeValue rotates the three buttons and
	 * latestRotateAngle rotates the next picture. The front lens swaps 90 and 270 for the picture
	 * angle. For example, a portrait device held upright (DEGREE_0, not landscape) turns the
	 * buttons 270 degrees and the picture 90 on the back lens or 270 on the front.
	 */
	protected void rotateCameraUI(DisplayAngle currentAngle) {
		int degreeValue = 0;
		switch (currentAngle) {
			case DEGREE_90:
				if( isLandscape ){
					degreeValue = 270;
					latestRotateAngle = isUsingFrontCamera?270:90;
				}
				else{
					degreeValue = 180;
					latestRotateAngle = 180;
				}
				break;
				
			case DEGREE_180:
				if( isLandscape ){
					degreeValue = 180;
					latestRotateAngle = 180;
				}
				else{
					degreeValue = 90;
					latestRotateAngle = isUsingFrontCamera?90:270;
				}
				break;
				
			case DEGREE_270:
				if( isLandscape ){
					degreeValue = 90;
					latestRotateAngle = isUsingFrontCamera?90:270;
				}
				else{
					degreeValue = 0;
					latestRotateAngle = 0;
				}
				break;
				
			default: // DEGREE_0
				if( isLandscape ){
					degreeValue = 0;
					latestRotateAngle = 0;
				}
				else{
					degreeValue = 270;
					latestRotateAngle = isUsingFrontCamera?270:90;
				}
				break;
		}
		
		cameraShotButton.setRotation(degreeValue);
		cameraChangerButton.setRotation(degreeValue);
		thumbnailImageButton.setRotation(degreeValue);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Static flag set by the result screen; it is checked first so the activity closes without
		// reopening GPS, and reset before finishing so the next launch is unaffected.
		if (CameraResultActivity.EXIT_CAMERA == true) {
			CameraResultActivity.EXIT_CAMERA = false;
			this.finish();
			return;
		}

		orientationListener.enable();
		
		if (eFormApplication.formBean.requiredGPS) {
			// With the provider off only the dialog is shown and the module is left unstarted;
			// onProviderEnabled hides the dialog when the user turns it on.
			if (!GPSModule.isProviderEnabled(this)) {
				showTurnOnGPSDialog();
			} 
			else {
				this.gpsModule = GPSModule.getInstance();
				if (!this.gpsModule.isRunning()) {
					this.gpsModule.start(this);
				}
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		hideTurnOnGPSDialog();
	}

	@Override
	public void onProviderDisabled(String provider) {
		showTurnOnGPSDialog();
	}

	private final void showTurnOnGPSDialog() {
		// Ignores repeat requests while the dialog is visible, so provider callbacks never stack
		// dialogs.
		if (this.mTurnOnGPSDlg != null && this.mTurnOnGPSDlg.isShowing()) {
			return;
		}

		this.mTurnOnGPSDlg = GPSModule.getTurnOnGPSDlg(this);
		this.mTurnOnGPSDlg.show();
	}

	private final void hideTurnOnGPSDialog() {
		if (this.mTurnOnGPSDlg != null) {
			this.mTurnOnGPSDlg.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static bitmaps held by the result and crop screens so they do not outlive the
		// camera flow.
		CameraResultActivity.clearResultBitmap();
		CameraCropActivity.clearCroppedBitmap();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		orientationListener.disable();
		
		// The camera is released here, so it has to be reopened through startPreview before
		// another shot.
		closeCamera();
		
		if (this.gpsModule != null) {
			this.gpsModule.stop();
		}
	}
	
	private void startPreview() {
		
		// Closing first keeps at most one camera open when switching lenses or when the surface
		// changes again.
		if( isPreviewing )	closeCamera();
		
		int currentCameraId = isUsingFrontCamera?Camera.CameraInfo.CAMERA_FACING_FRONT:Camera.CameraInfo.CAMERA_FACING_BACK;
		
		camera = Camera.open(currentCameraId);
		setPreviewDisplay(cameraSurfaceHolder);
		
		isPreviewing = true;
	}

	private void setPreviewDisplay(SurfaceHolder holder) {
		try {

			Camera.Parameters parameters = camera.getParameters();
			
			List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
			
			// Keep only 4:3 picture sizes
			List<Camera.Size> suitableSizeList = new ArrayList<Camera.Size>();
			for(Camera.Size size : sizes) {
				float currentRatio = (float)size.width / (float)size.height;
				// Exact ratio match: 1280x960 and 640x480 give 1.333 and are kept, while 1920x1080
				// gives 1.777 and is dropped.
				if( ((float)4/(float)3) == currentRatio ){
					suitableSizeList.add(size);
				}
			}
			
			Collections.reverse(suitableSizeList);
			
			Camera.Size lowestExpectedSize = null;
			for(Camera.Size lastSize : suitableSizeList){
				// If the camera lists 2592x1944, 2048x1536, 1280x960, 640x480, the reversed order
				// starts at 640x480 and 1280x960 is the first wide enough.
				if( lastSize.width >= EXPECTED_PICTURE_WIDTH_SIZE ){
					lowestExpectedSize = lastSize;
					break;
				}
			}
			
			if( lowestExpectedSize == null ){
				// With no size reaching 1280 the last entry of the reversed list is used; with no
				// 4:3 size at all this throws and the catch below rethrows it as a
				// RuntimeException.
				lowestExpectedSize = suitableSizeList.get(suitableSizeList.size() - 1);
			}
			
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.alignWithParent = true;
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			Point size = new Point();
			Rect rectangle = new Rect();
			
			Window window = getWindow();
			
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			
			window.getWindowManager().getDefaultDisplay().getSize(size);
			
			// Subtracts the area above the visible frame, such as the status bar, so the ratio
			// uses the height really available.
			size.y -= rectangle.top;
			
			float containerRatio = (float)size.x / (float)size.y;
			
			float pictureRatio = (float)lowestExpectedSize.width / (float)lowestExpectedSize.height;
			
			// Fits a 4:3 box into the container: 1280x752 has ratio 1.70, so height 752 and width
			// 1002; 800x1205 has ratio 0.66, so width 800 and height 600.
			if( containerRatio >= pictureRatio ){
				params.height = size.y;
				params.width = (int)(params.height * pictureRatio);
			}
			else{
				params.width = size.x;
				params.height = (int)(params.width / pictureRatio);
			}
			
			cameraPreview.setLayoutParams(params);
			
			parameters.setPictureSize(lowestExpectedSize.width, lowestExpectedSize.height);
			List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
			// The preview uses the picture size only when the camera supports it as a preview
			// size; otherwise its default preview size stays.
			if( previewSizes != null && previewSizes.contains(lowestExpectedSize) ){
				parameters.setPreviewSize(lowestExpectedSize.width, lowestExpectedSize.height);
			}
			camera.setParameters(parameters);
			
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			
		} catch (Throwable t) {
			// Releases the camera before rethrowing so a failed preview does not keep holding it.
			closeCamera();
			throw new RuntimeException("setPreviewDisplay failed", t);
		}
	}

	private Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			if (success) {
				Log.i(CameraActivity.package_name, "Camera Focused Success.");
			}
			else {
				Log.i(CameraActivity.package_name, "Camera Focused Failed.");
			}
		}
	};

	private void stopPreview() {
		if (camera != null && isPreviewing) {
			camera.stopPreview();
		}
		// Cleared even without a camera, so closeCamera and startPreview see a consistent state.
		isPreviewing = false;
	}

	private void closeCamera() {
		if (isPreviewing) {
			stopPreview();
		}
		// Calling this twice is harmless: the second call finds camera null and does nothing.
		if (camera != null) {
			camera.release();
			camera.setZoomChangeListener(null);
			camera = null;
			isPreviewing = false;
		}
	}

	/**
	 * Decodes the JPEG, rotates it by latestRotateAngle, writes it to temp.jpg in the app's files
	 * directory, stamps EXIF, reads the bytes back into PublicDataContainer, deletes the file and
	 * starts the result screen with request code 10.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			
			GPSModule.GPSDataBean gpsDataBean = gpsModule.getGPSDataBean();
			
			if( eFormApplication.attachmentData==null ){
				// Creates the bean here so later screens always find one on the application.
				eFormApplication.attachmentData = new AttachmentDataBean();
			}
			
			try {
				Matrix matrix = new Matrix();
				matrix.setRotate(latestRotateAngle);
				
				Bitmap cameraShotBitmap = null;
				if( AppData.isTabletDevice ){
					cameraShotBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);	
				}
				else{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					options.inDither = false;
					// Non-tablets decode at a quarter of each side, so a 1280x960 shot becomes
					// 320x240; tablets decode at full size.
					options.inSampleSize = 4;
					cameraShotBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				}
				
				// Rotates a mutable ARGB_8888 copy with filtering; a 90 degree turn swaps the
				// sides, e.g. 320x240 becomes 240x320, which is why width and height are read
				// afterwards.
				Bitmap resizedBitmap = Bitmap.createBitmap(cameraShotBitmap.copy(Bitmap.Config.ARGB_8888, true), 0, 0, cameraShotBitmap.getWidth(), cameraShotBitmap.getHeight(), matrix, true);
				
				cameraShotBitmap.recycle();
				
				int resizedBitmapWidth = resizedBitmap.getWidth();
				int resizedBitmapHeight = resizedBitmap.getHeight();
				
				File tempFile = new File(getFilesDir(), "temp.jpg");
				tempFile.createNewFile();
				OutputStream fileOutStream = new FileOutputStream(tempFile);
				
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutStream);
				resizedBitmap.recycle();
				
				fileOutStream.close();
				
				// EXIF is written after compressing because Bitmap.compress stores no EXIF;
				// orientation is left undefined since the rotation is already in the pixels.
				ExifInterface exifInterface = new ExifInterface(tempFile.getAbsolutePath());
				// 카메라 회전 값 설정
				exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_UNDEFINED));
				
				if( gpsModule.isRunning() && !gpsDataBean.isEmpty() ){
					GPSModule.setExifLocation(exifInterface, gpsDataBean.latitude, gpsDataBean.longitude, gpsDataBean.timestamp);
				}
				else{
					// Without a running module or a fix, the location is written as zeros.
					GPSModule.setExifLocation(exifInterface, 0, 0, 0);
				}
				exifInterface.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, Integer.toString(resizedBitmapWidth));
				exifInterface.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, Integer.toString(resizedBitmapHeight));

				exifInterface.saveAttributes();
				
				PublicDataContainer.tempCameraShotData = IOUtils.toByteArray(new FileInputStream(tempFile));
				
				tempFile.delete();
				
				Intent i = new Intent(CameraActivity.this, CameraResultActivity.class);
				
				i.putExtra(CameraActivity.PICTURE_TYPE, CameraActivity.this.picType);
				// The target field size is forwarded, defaulting to 400x300 when the caller gave
				// none.
				i.putExtra("fieldWidth", getIntent().getIntExtra("fieldWidth", 400));
				i.putExtra("fieldHeight", getIntent().getIntExtra("fieldHeight", 300));
				
				CameraActivity.this.startActivityForResult(i, 10);
			} 
			catch (IOException e) {
				// On an IOException the stack trace is printed and the result screen is not
				// started, so the user stays on the preview.
				e.printStackTrace();
			}
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		cameraSurfaceHolder = holder;
		// Every surface change reopens the camera; startPreview closes the previous one first.
		startPreview();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(LATEST_ROTATE_ANGLE, latestRotateAngle);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the preview stops here; the camera itself stays open until closeCamera runs.
		stopPreview();
		cameraSurfaceHolder = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 10:
				// Only USE_THIS_PICTURE finishes with RESULT_OK; any other answer leaves the
				// preview open for another shot.
				if (resultCode == CameraResultActivity.USE_THIS_PICTURE) {
					setResult(RESULT_OK);
					finish();
				}
				break;
				
			default:
				break;
		}
	}
	
	// Whether the device's natural orientation is landscape
	private boolean isLandscapeDefault() {
		// Natural landscape means ROTATION_0 or ROTATION_180 with a landscape configuration, or
		// ROTATION_90 or ROTATION_270 with a portrait one; e.g. a device shown in landscape at
		// ROTATION_0.
		WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Configuration config = this.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();
		 
		boolean isDefaultLandscape= 
				((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) 
				|| 
				((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT);
		
		if (isDefaultLandscape) {
			return true;
		} else {
			return false;
		}
	}
}
