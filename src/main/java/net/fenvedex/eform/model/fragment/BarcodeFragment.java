/*
 * Shows a barcode field as its name plus a generated image. setField or, after recreation,
 * onCreate supplies the BarcodeField. onCreateView binds the views, and update, run on each resume
 * through BaseFragment, redraws the bitmap from the field's current value and settings.
 * onSaveInstanceState stores the keys that onCreate uses to look the field up again.
 */
package net.fenvedex.eform.model.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.BarcodeField;
import net.fenvedex.eform.util.BarcodeUtils;
import net.fenvedex.eform.util.FieldUtil;

public class BarcodeFragment extends BaseFragment {

	private TextView fieldName;
	private ImageView barcodeImg;
	private ImageView visibleIcon;
	
	private BarcodeField barcodeField;

	private EformViewConnector eformViewConnector = new EformViewConnector() {

		@Override
		public Context getViewContext() {
			return getActivity();
		}

		@Override
		public void setInvalidate() {
		}
	};

	@Override
	public void setField(AbstractField abstractField) {
		barcodeField = (BarcodeField) abstractField;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// With no saved state, barcodeField must already have been set through setField,
			// because onCreateView reads its fieldName.
			barcodeField = (BarcodeField) FieldUtil.searchField(savedInstanceState.getString(RESOURCE_ID),
					savedInstanceState.getString(FIELD_ID), savedInstanceState.getString(FIELD_VALUE));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.barcode_fragment, container, false);
		
		fieldName = (TextView) rootView.findViewById(R.id.fieldName);
		fieldName.setText(barcodeField.fieldName);
		barcodeImg = (ImageView) rootView.findViewById(R.id.barcodeImg);
		visibleIcon = (ImageView) rootView.findViewById(R.id.visibleIcon);

		// An alpha of 150 out of 255 draws the icon partly transparent.
		visibleIcon.getDrawable().setAlpha(150);
		return rootView;
	}

	@Override
	public void update() {
		try {
			// Regenerated on every update, so a changed value or barcode type shows after the next
			// resume.
			Bitmap barcodeBitmap = BarcodeUtils.createBarcodeBitmap(barcodeField.value, barcodeField.barcodeType,
					barcodeField.width, barcodeField.height, 3);
			barcodeImg.setImageBitmap(barcodeBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.update();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These three strings are exactly what onCreate passes to FieldUtil.searchField on
		// recreation.
		outState.putString(RESOURCE_ID, barcodeField.resourceId);
		outState.putString(FIELD_ID, barcodeField.fieldId);
		outState.putString(FIELD_VALUE, barcodeField.fieldValue);
	}
}
