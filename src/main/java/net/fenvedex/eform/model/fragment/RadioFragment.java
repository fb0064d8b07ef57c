/*
 * Shows a form field as a group of radio buttons and writes the user's choice back to the shared
 * option list. That list of CheckBase options comes from AppData.checkBaseGroupMap, looked up by
 * resource id and then by field id. Each update() builds a new RadioGroup from the list. Checking
 * a button sets isChecked on every option and fires an event for each one through newEventManager.
 * setField must run before onCreate on first creation.
 */
package net.fenvedex.eform.model.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.RadioField;
import net.fenvedex.eform.util.FieldUtil;

public class RadioFragment extends BaseFragment {

	private RadioField radioField;
	private TextView fieldName;
	private View fieldNameUnderline;
	private ImageView icon;
	private View iconUnderline;
	private TextView info;
	private LinearLayout scrollView;
	private ArrayList<CheckBase> checkList;
	private ImageView require;
	private ImageView visibleIcon;
	
	public RadioFragment() {
	}

	/**
	 * Passed with every fired event; it supplies the activity as context, and its invalidate does
	 * nothing.
	 */
	private EformViewConnector eformViewConnector = new EformViewConnector() {
		
		@Override
		public void setInvalidate() {
		}
		
		@Override
		public Context getViewContext() {
			return getActivity();
		}
	};
	
	@Override
	public void setField(AbstractField field) {
		radioField = (RadioField) field;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			// Reads radioField, so setField must already have run.
			checkList = AppData.checkBaseGroupMap.get(radioField.resourceId).get(radioField.fieldId);
		}else{
			radioField = (RadioField) FieldUtil.searchField(savedInstanceState.getString("resourceId"), savedInstanceState.getString("fieldId"), savedInstanceState.getString("fieldValue"));
			// On recreation both the field and its option list are found again from the saved ids.
			checkList = AppData.checkBaseGroupMap.get(savedInstanceState.getString("resourceId")).get(savedInstanceState.getString("fieldId"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.radio_fragment, container, false);
		require = (ImageView) view.findViewById(R.id.require);
		fieldName = (TextView) view.findViewById(R.id.fieldName);
		fieldName.setText(radioField.fieldGroupName);
		fieldNameUnderline = (View) view.findViewById(R.id.fieldNameUnderline);
		icon = (ImageView) view.findViewById(R.id.icon);
		iconUnderline = (View) view.findViewById(R.id.iconUnderline);
		info = (TextView) view.findViewById(R.id.info);
		scrollView = (LinearLayout) view.findViewById(R.id.layout);
		visibleIcon = (ImageView) view.findViewById(R.id.visibleIcon);
		visibleIcon.getDrawable().setAlpha(150);
		// update() needs the views found above, so it must run after them.
		update();
		return view;
	}

	@Override
	public void update() {
		final boolean enabled = radioField.isVisible;
		// Clears the old group so that repeated updates do not stack one group on another.
		scrollView.removeAllViews();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		
		RadioGroup group = new RadioGroup(getActivity());
		ArrayList<CheckBase> list = checkList;
		int size = list.size();
		RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		// Converts 5dp to pixels and rounds; at density 2.0 this gives 10.5, which casts to 10 px.
		lp.bottomMargin = (int) (5 * density + 0.5f);
		
		for (int i = 0; i < size; i++) {
			final CheckBase checkBase = list.get(i);
			RadioButton button = new RadioButton(getActivity());
			button.setButtonDrawable(R.drawable.selector_radio);
			button.setPadding(button.getPaddingLeft() + (int)(5 * density + 0.5f), button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());
			button.setText(checkBase.fieldName);
			// Each option is enabled by its own isVisible, while the text colour follows the whole
			// field's state.
			button.setEnabled(checkBase.isVisible);
			button.setTextColor(getResources().getColor(enabled ? android.R.color.black : R.color.in_visible));
			group.addView(button, i, lp);
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only checking is handled; when the group unchecks the previous button, the
					// loop below has already cleared its flag.
					if(isChecked){
						for(CheckBase radioIn : checkList){
							// Options are matched by fieldValue. With values A and B, picking B
							// sets A to false and B to true, and fires two events, one per option.
							if(!radioIn.fieldValue.equals(checkBase.fieldValue)){
								radioIn.isChecked = !isChecked;
							}else{
								radioIn.isChecked = isChecked;
							}
							newEventManager.fireEvent(radioIn, null, null, eformViewConnector);
						}
					}
				}
			});
			// Check runs after addView because RadioGroup gives a button without an id its id when
			// the button is added. The listener is already attached, so restoring a checked option
			// also fires events.
			if(checkBase.isChecked){
				group.check(button.getId());
			}
		}
		scrollView.addView(group);
		
		if(enabled){
			if(radioField.isRequired){
				require.setVisibility(View.VISIBLE);
			}else{
				require.setVisibility(View.GONE);
			}
		}else{
			require.setVisibility(View.GONE);
		}
		fieldName.setEnabled(enabled);
		fieldNameUnderline.setBackgroundResource(enabled ? R.color.base_green_color : R.color.in_visible);
		icon.setImageResource(enabled ? R.drawable.radio_icon : R.drawable.radio_icon_enable);
		iconUnderline.setBackgroundResource(enabled ? R.color.base_green_color : R.color.in_visible);
		info.setEnabled(enabled);
		scrollView.setEnabled(enabled);
		visibleIcon.setVisibility(enabled ? View.GONE : View.VISIBLE);
		
		super.update();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These ids let onCreate find the field and its option list again.
		outState.putString("resourceId", radioField.resourceId);
		outState.putString("fieldId", radioField.fieldId);
		outState.putString("fieldValue", radioField.fieldValue);
	}
}
