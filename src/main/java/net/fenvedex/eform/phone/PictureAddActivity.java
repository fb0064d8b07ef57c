/*
 * Grid screen for picture attachments kept in the application-wide attachmentData. onResume
 * refills the adapter from that shared list each time the screen returns. A picked gallery image
 * is decoded, rotated by its media-store orientation and JPEG-encoded. The result is appended to
 * the attachment list or stored as the single image-field picture, depending on the request code.
 * In confirm state the add controls are hidden.
 */
package net.fenvedex.eform.phone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.fillform.camera.CameraActivity;

public class PictureAddActivity extends Activity {

	/**
	 * Both request codes are handled in onActivityResult; only REQUEST_PICK_PICTURE is started
	 * from this screen.
	 */
	public static final int REQUEST_PICK_PICTURE = 10;
	public static final int IMAGE_FIELD_PICK_PICTURE = 11;
	private EFormApplication eFormApplication;
	private AttachmentPhoneAdapter adapter;
	private TextView pictureCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_add_layout);
		// The confirm flag goes to the adapter and decides whether the bottom add controls exist.
		final boolean isStateConfirm = getIntent().getBooleanExtra("isStateConfirm", false);
		eFormApplication = (EFormApplication) getApplication();
		adapter = new AttachmentPhoneAdapter(this, isStateConfirm);
		GridView gridView = (GridView) findViewById(R.id.pitureGrid);
		gridView.setAdapter(adapter);
		((ImageView) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		pictureCount = (TextView) findViewById(R.id.pictureCount);
		
		if(isStateConfirm) {
			findViewById(R.id.pictureAddBottomLayout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.pictureUpload).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					galleryIntent.setType("vnd.android.cursor.dir/image");
			        galleryIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(galleryIntent, REQUEST_PICK_PICTURE);
				}
			});
			findViewById(R.id.takePicture).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// No result is requested; onResume re-reads the shared list when this screen
					// comes back.
					startActivity(new Intent(PictureAddActivity.this, CameraActivity.class));
				}
			});
		}
	}

	@Override
	protected void onResume() {
		// The adapter is rebuilt from the shared list on every resume, so the grid and count match
		// the list.
		adapter.clear();
		adapter.addAll(eFormApplication.attachmentData.attachmentList);
		pictureCountUpdate();
		super.onResume();
	}
	
	public void pictureCountUpdate() {
		pictureCount.setText(String.format(getString(R.string.pictureCount), eFormApplication.attachmentData.attachmentList.size()));
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_PICK_PICTURE:
			case IMAGE_FIELD_PICK_PICTURE:
			if(resultCode == RESULT_OK) {
				try {
					// The file path comes from the MediaStore DATA column of the returned URI.
					String filePath = getRealPathFromURI(data.getData());
					ContentResolver cr = getContentResolver();
				    Uri uri = data.getData();
				    String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
				    Cursor cur = cr.query(uri, orientationColumn, null, null, null);
				    int rotate = 0;
				    // The orientation is used only when exactly one row comes back, otherwise the
				    // rotation stays 0. For example, an orientation of 90 rotates the bitmap 90
				    // degrees.
				    if (cur.getCount() == 1) {
				        cur.moveToFirst();
				        rotate = cur.getInt(0);
				    }

				    Matrix mtx = new Matrix();
				    mtx.setRotate(rotate);

				    // The decoded image is copied as a mutable RGB_565 bitmap, and that copy is
				    // recycled once the rotated bitmap exists.
				    Bitmap b = BitmapFactory.decodeFile(filePath).copy(Bitmap.Config.RGB_565, true);
				    Bitmap bmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mtx, true);
				    b.recycle();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Encoded as JPEG at quality 100.
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					// A gallery pick appends to the attachment list, creating it if null; the
					// image-field code replaces imageFieldData instead.
					if(requestCode == REQUEST_PICK_PICTURE) {
						if(eFormApplication.attachmentData.attachmentList == null) {
							eFormApplication.attachmentData.attachmentList = new ArrayList<>();
						}
						eFormApplication.attachmentData.attachmentList.add(bos.toByteArray());
					} else {
						eFormApplication.imageFieldData = bos.toByteArray();
					}
					bmp.recycle();
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press only leaves the adapter's edit mode; the next one leaves the
		// screen.
		if(adapter.isEdit) {
			adapter.setEdit(false);	
		} else {
			super.onBackPressed();
		}
	}

	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
		// loadInBackground runs synchronously on the calling thread, and the DATA value of the
		// first row is returned.
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
}
