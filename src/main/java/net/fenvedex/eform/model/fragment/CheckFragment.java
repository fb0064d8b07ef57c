/*
 * Shows a check box field in one of two forms chosen by smartPhoneChecked: a list of option boxes
 * built from the field's group in AppData.checkBaseGroupMap, or a single agreement box with
 * scrollable contents. onCreate resolves the field and its option list, and onCreateView inflates
 * and binds the views. update runs on each resume; it rebuilds or refreshes the boxes and greys
 * the views out when the field is not visible. Each toggle writes the new state to the model and
 * fires it through the fragment's NewEventManager.
 */
package net.fenvedex.eform.model.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.CheckBoxField;
import net.fenvedex.eform.util.FieldUtil;

public class CheckFragment extends BaseFragment {

	private ImageView require;
	private TextView fieldName;
	private ImageView icon;
	private TextView info;
	private LinearLayout scrollView;
	private ImageView visibleIcon;
	private View fieldNameUnderline;
	private View iconUnderline;

	private TextView smartPhoneContents;
	private CheckBox smartPhoneCheckBox;

	private CheckBoxField checkBoxField;
	private ArrayList<CheckBase> checkList;

	/**
	 * Passed with each option-box event so handlers can reach the hosting activity; setInvalidate
	 * does nothing.
	 */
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
		checkBoxField = (CheckBoxField) abstractField;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			checkBoxField = (CheckBoxField) FieldUtil.searchField(savedInstanceState.getString(RESOURCE_ID),
					savedInstanceState.getString(FIELD_ID), savedInstanceState.getString(FIELD_VALUE));
			// The map is keyed first by resource id, then by field id, and must hold an entry for
			// this field's resource, otherwise get returns null and this line throws.
			checkList = AppData.checkBaseGroupMap.get(savedInstanceState.getString(RESOURCE_ID)).get(savedInstanceState.getString(FIELD_ID));
		} else {
			checkList = AppData.checkBaseGroupMap.get(checkBoxField.resourceId).get(checkBoxField.fieldId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.checkbox_fragment, container, false);

		RelativeLayout defaultLayout = (RelativeLayout) rootView.findViewById(R.id.defaultLayout);
		RelativeLayout smartPhoneCheckLayout = (RelativeLayout) rootView.findViewById(R.id.smartPhoneCheckLayout);

		require = (ImageView) rootView.findViewById(R.id.require);
		fieldName = (TextView) rootView.findViewById(R.id.fieldName);
		fieldName.setText(checkBoxField.fieldGroupName);
		fieldNameUnderline = rootView.findViewById(R.id.fieldNameUnderline);
		icon = (ImageView) rootView.findViewById(R.id.icon);
		iconUnderline = rootView.findViewById(R.id.iconUnderline);
		info = (TextView) rootView.findViewById(R.id.info);
		scrollView = (LinearLayout) rootView.findViewById(R.id.layout);
		visibleIcon = (ImageView) rootView.findViewById(R.id.visibleIcon);

		visibleIcon.getDrawable().setAlpha(150);

		// Exactly one of the two layouts is shown; smartPhoneContents and smartPhoneCheckBox are
		// only bound in the agreement form, so update must use them only in that branch.
		if (!checkBoxField.smartPhoneChecked) {
			defaultLayout.setVisibility(View.VISIBLE);
			smartPhoneCheckLayout.setVisibility(View.GONE);
		} else {
			defaultLayout.setVisibility(View.GONE);
			smartPhoneCheckLayout.setVisibility(View.VISIBLE);

			smartPhoneContents = (TextView) rootView.findViewById(R.id.smartPhoneContents);
			// The regex "\\\\n" matches a literal backslash followed by n, so escaped line breaks
			// stored in the contents become real ones.
			smartPhoneContents.setText(checkBoxField.smartPhoneContents.replaceAll("\\\\n", "\n"));
			smartPhoneContents.setMovementMethod(new ScrollingMovementMethod());						
			smartPhoneCheckBox = (CheckBox) rootView.findViewById(R.id.smartPhoneCheckBox);
			
			// The info text is replaced only in the agreement form; the list form keeps the
			// layout's text.
			info.setText(R.string.checkContent);
		}
		return rootView;
	}

	@Override
	public void update() {
		final boolean isVisible = checkBoxField.isVisible;

		float scale = getResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts 5dp to pixels with rounding; for example density 2.0 gives 5*2+0.5 = 10.5, cast
		// to 10.
		int padding = (int) (5 * scale + 0.5f);
		layoutParams.bottomMargin = padding;

		if (!checkBoxField.smartPhoneChecked) {
			// The boxes are rebuilt on every update, so old ones are removed first or they would
			// pile up after each resume.
			scrollView.removeAllViews();
			for (final CheckBase checkBase : checkList) {

				final CheckBox newAppCb = new CheckBox(getActivity());
				newAppCb.setButtonDrawable(R.drawable.selector_check);
				newAppCb.setPadding(newAppCb.getPaddingLeft() + padding, newAppCb.getPaddingTop(), newAppCb.getPaddingRight(), newAppCb.getPaddingBottom());
				newAppCb.setText(checkBase.fieldName);
				// The checked state is set before the listener is attached, so restoring it fires
				// no event.
				newAppCb.setChecked(checkBase.isChecked);
				newAppCb.setEnabled(checkBase.isVisible);
				// Enabled follows each option's own isVisible, while text colour follows the whole
				// field's visibility.
				newAppCb.setTextColor(getResources().getColor(isVisible ? android.R.color.black : R.color.in_visible));

				scrollView.addView(newAppCb, layoutParams);
				newAppCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						checkBase.isChecked = isChecked;
						newEventManager.fireEvent(checkBase, null, null, eformViewConnector);
						// checkBox 중 하나가 라인처리 안되어있을때, 사용자가 체크했을때 라인 처리 해제필요
						if (isChecked == true) {
							// Checking any option clears mIsDisplayRequiredStroke on every other
							// option of the group; unchecking changes no flags.
							for (CheckBase cb : checkList) {
								if (checkBase != cb) {
									if (cb.mIsDisplayRequiredStroke)
										cb.mIsDisplayRequiredStroke = false;
								}
							}
						}
					}
				});
			}
		} else {
			smartPhoneCheckBox.setChecked(checkBoxField.isChecked);
			smartPhoneCheckBox.setEnabled(isVisible);
			smartPhoneCheckBox.setPadding(smartPhoneCheckBox.getPaddingLeft() + padding, smartPhoneCheckBox.getPaddingTop(), smartPhoneCheckBox.getPaddingRight(),
					smartPhoneCheckBox.getPaddingBottom());
			smartPhoneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					checkBoxField.isChecked = isChecked;
					// Unlike the option boxes, this event carries no view connector.
					newEventManager.fireEvent(checkBoxField, null, null, null);
				}
			});
		}
		
		// The required marker shows only when the field is both visible and required.
		if (isVisible) {
			if (checkBoxField.isRequired) {
				require.setVisibility(View.VISIBLE);
			} else {
				require.setVisibility(View.GONE);
			}
		} else {
			require.setVisibility(View.GONE);
		}

		fieldName.setEnabled(isVisible);
		fieldNameUnderline.setBackgroundResource(isVisible ? R.color.base_green_color : R.color.in_visible);
		icon.setImageResource(isVisible ? R.drawable.check_icon : R.drawable.check_icon_enable);
		iconUnderline.setBackgroundResource(isVisible ? R.color.base_green_color : R.color.in_visible);
		info.setEnabled(isVisible);
		scrollView.setEnabled(isVisible);
		// The hidden-field marker is the inverse of visibility: shown only while the field is not
		// visible.
		visibleIcon.setVisibility(isVisible ? View.GONE : View.VISIBLE);

		super.update();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys let onCreate find both the field and its option list again after recreation.
		outState.putString(RESOURCE_ID, checkBoxField.resourceId);
		outState.putString(FIELD_ID, checkBoxField.fieldId);
		outState.putString(FIELD_VALUE, checkBoxField.fieldValue);
	}
}
