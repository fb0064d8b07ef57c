/*
 * Shows and edits one image field of a form, filled either from the camera or from the gallery.
 * The camera button records the field id in CurrentResource and starts CameraActivity; the result
 * comes back through eFormApplication.imageFieldData, which update() takes only when the recorded
 * id matches this field. A gallery pick returns to onActivityResult, which decodes the file,
 * rotates it upright and stores it as JPEG bytes in imageData. setField must run before
 * onCreateView, and update() needs the views that onCreateView looks up.
 */
package net.fenvedex.eform.model.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.fillform.camera.CameraActivity;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.ImageField;
import net.fenvedex.eform.model.reference.CurrentResource;
import net.fenvedex.eform.util.FieldUtil;

public class ImageFragment extends BaseFragment {

	/**
	 * Both request codes go through the same branch in onActivityResult; this fragment only sends
	 * IMAGE_FIELD_PICK_PICTURE itself.
	 */
	public static final int REQUEST_PICK_PICTURE = 10;
	public static final int IMAGE_FIELD_PICK_PICTURE = 11;
	/**
	 * Same value as Activity.RESULT_OK.
	 */
	public static final int RESULT_OK = -1;
	private ImageField imageField;
	private TextView fieldName;
	private View fieldNameUnderline;
	private ImageView icon;
	private View iconUnderline;
	private TextView info;
	private ImageView imageFieldImg;
	private Button pictureBtn;
	private Button deleteBtn;
	private Button gallery;
	private ImageView require;
	private ImageView visibleIcon;
	/**
	 * Its imageFieldData is the slot through which the camera flow passes captured bytes back to
	 * update().
	 */
	private EFormApplication eFormApplication;

	public ImageFragment() {
	}

	@Override
	public void setField(AbstractField field) {
		// A field that is not an ImageField fails here with ClassCastException.
		imageField = (ImageField) field;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eFormApplication = (EFormApplication) getActivity().getApplication();
		// On recreation the field is found again from the ids written in onSaveInstanceState,
		// replacing whatever setField had given.
		if(savedInstanceState != null){
			imageField = ((ImageField)FieldUtil.searchField(savedInstanceState.getString("resourceId"), savedInstanceState.getString("fieldId"), savedInstanceState.getString("fieldValue")));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_fragment, container, false);
		require = (ImageView) view.findViewById(R.id.require);
		fieldName = (TextView) view.findViewById(R.id.fieldName);
		fieldName.setText(imageField.fieldName);
		fieldNameUnderline = (View) view.findViewById(R.id.fieldNameUnderline);
		icon = (ImageView) view.findViewById(R.id.icon);
		iconUnderline = (View) view.findViewById(R.id.iconUnderline);
		info = (TextView) view.findViewById(R.id.info);
		imageFieldImg = (ImageView) view.findViewById(R.id.imageFieldImg);
		visibleIcon = (ImageView) view.findViewById(R.id.visibleIcon);
		// Alpha 150 of 255 makes the overlay shown for a disabled field semi-transparent.
		visibleIcon.getDrawable().setAlpha(150);
		
		pictureBtn = (Button) view.findViewById(R.id.pictureBtn);
		pictureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// update() later compares this id so that only this field takes the camera result.
				CurrentResource.setFieldId(imageField.fieldId);
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				intent.putExtra("picType", CameraActivity.TYPE_IMAGE_CONTROL);
				intent.putExtra("fieldWidth", imageField.width);
				intent.putExtra("fieldHeight", imageField.height);
				startActivity(intent);
			}
		});

		deleteBtn = (Button) view.findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageField.imageData = null;
				update();
			}
		});

		gallery = (Button) view.findViewById(R.id.galleryBtn);
		gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
				intent.setData(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The chosen image comes back to onActivityResult under this request code.
				startActivityForResult(intent, IMAGE_FIELD_PICK_PICTURE);
			}
		});
		return view;
	}
	
	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_PICK_PICTURE:
		case IMAGE_FIELD_PICK_PICTURE:
			// A cancelled pick returns early and leaves imageData as it was.
			if(resultCode != RESULT_OK){
				return;
			}
			try {
				String filepath = getRealPathFromURI(data.getData());
				int orientation = 0;
				// The orientation stays 0 unless the query returns exactly one row.
				Cursor c = getActivity().getContentResolver().query(data.getData(), new String[] { MediaStore.Images.ImageColumns.ORIENTATION },  null, null, null);
				if(c.getCount() == 1) {
					c.moveToFirst();
					orientation = c.getInt(0);
				}
				// rotate the picked image upright according to its stored orientation
				Matrix rotate = new Matrix();
				rotate.setRotate(orientation);
				// The copy is mutable and RGB_565, which uses 2 bytes per pixel.
				Bitmap image = BitmapFactory.decodeFile(filepath).copy(Bitmap.Config.RGB_565, true);
				// Applies the rotation; for example, orientation 90 turns a 4000x3000 image into
				// 3000x4000.
				Bitmap pictureBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), rotate, true);
				image.recycle();
				imageFieldImg.setImageBitmap(pictureBitmap);
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The JPEG bytes at quality 100 become the field's stored value.
				pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				imageField.imageData = stream.toByteArray();
				
				pictureBitmap.recycle();
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void update() {
		// isVisible serves as the enabled flag for every control below.
		boolean enabled = imageField.isVisible;
		if(enabled){
			if(imageField.isRequired){
				require.setVisibility(View.VISIBLE);
			}else{
				require.setVisibility(View.GONE);
			}
		}else{
			require.setVisibility(View.GONE);
		}
		fieldName.setEnabled(enabled);
		fieldNameUnderline.setBackgroundResource(enabled ? R.color.base_green_color : R.color.in_visible);
		icon.setImageResource(enabled ? R.drawable.image_icon : R.drawable.image_icon_enable);
		iconUnderline.setBackgroundResource(enabled ? R.color.base_green_color : R.color.in_visible);
		info.setEnabled(enabled);
		
		// Takes the camera hand-off only when the pending id is this field's, then clears both the
		// data and the id so no other fragment takes it too; clone gives the field its own array.
		if(eFormApplication.imageFieldData != null && CurrentResource.getFieldId().equals(imageField.fieldId)){
			imageField.imageData = eFormApplication.imageFieldData.clone();
			eFormApplication.imageFieldData = null;
			CurrentResource.setFieldId(null);
		}

		// The bytes are decoded again on each update; with no data the placeholder icon is shown.
		if (imageField.imageData != null) {
			Bitmap bm = BitmapFactory.decodeByteArray(imageField.imageData, 0,
					imageField.imageData.length);
			imageFieldImg.setImageBitmap(bm);
		} else {
			imageFieldImg.setImageResource(R.drawable.icon_image);
		}
		imageFieldImg.setEnabled(enabled);
		// The overlay icon is shown only while the field is disabled.
		visibleIcon.setVisibility(enabled ? View.GONE : View.VISIBLE);
		
		pictureBtn.setEnabled(enabled);
		pictureBtn.setBackgroundResource(enabled ? R.color.base_green_color : R.color.in_visible);
		gallery.setEnabled(enabled);
		gallery.setBackgroundResource(enabled ? R.color.base_green_color : R.color.in_visible);
		deleteBtn.setEnabled(enabled);
		deleteBtn.setBackgroundResource(enabled ? R.color.base_green_color : R.color.in_visible);
		super.update();
	}

	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(getActivity(), contentUri, proj, null, null, null);
		// loadInBackground runs synchronously on the calling thread here.
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// Only the first row's DATA column is read as the file path.
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only these identifiers are saved; onCreate passes them to FieldUtil.searchField to find
		// the field again.
		outState.putString("resourceId", imageField.resourceId);
		outState.putString("fieldId", imageField.fieldId);
		outState.putString("fieldValue", imageField.fieldValue);
	}
}
