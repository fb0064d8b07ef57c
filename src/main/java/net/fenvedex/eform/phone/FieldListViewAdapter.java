/*
 * Binds each form field to a list row that shows a filled-in check mark, a required marker, the
 * field's name and a type icon. getView inflates the row layout only when no recycled view is
 * given, caches its four child views as tags, and on every bind sets them from the field's
 * hasValue, isRequired and isVisible flags. A CheckBase field is judged by its whole group in
 * AppData.checkBaseGroupMap, not by itself alone. setIcon then picks a drawable from the field's
 * runtime type and visibility.
 */
package net.fenvedex.eform.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.BarcodeField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.CheckBoxField;
import net.fenvedex.eform.model.ImageField;
import net.fenvedex.eform.model.RadioField;
import net.fenvedex.eform.model.SelectField;
import net.fenvedex.eform.model.SequenceField;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.model.TextAreaField;
import net.fenvedex.eform.model.ZipcodeField;
import net.fenvedex.eform.model.type.DateType;
import net.fenvedex.eform.model.type.NumberBased;

public class FieldListViewAdapter extends ArrayAdapter<AbstractField>{

	/**
	 * Row layout used both by the ArrayAdapter constructor and by the inflation in getView.
	 */
	static final int LAYOUT = R.layout.field_list_view_item;
	private Context context;

	public FieldListViewAdapter(Context context) {
		super(context, LAYOUT);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final AbstractField field = getItem(position);
		// Only a fresh row is inflated and tagged; a recycled convertView already carries the
		// tags, so the findViewById lookups run once per row view rather than once per bind.
		if (view == null) {
			view = View.inflate(context, LAYOUT, null);
			// Each child is stored as a tag keyed by its own id, so the later getTag calls with
			// the same id return the child view directly without a holder class.
			view.setTag(R.id.fieldName, view.findViewById(R.id.fieldName));
			view.setTag(R.id.require, view.findViewById(R.id.require));
			view.setTag(R.id.isDataCheck, view.findViewById(R.id.isDataCheck));
			view.setTag(R.id.fieldIcon, view.findViewById(R.id.fieldIcon));
		}

		ImageView checkView = (ImageView) view.getTag(R.id.isDataCheck);
		// Visibility follows only this field's own value, while the enabled state below may follow
		// the group; a CheckBase that is empty while a sibling has a value stays invisible but
		// enabled.
		if (!field.hasValue()) {
			checkView.setVisibility(View.INVISIBLE);
		} else {
			checkView.setVisibility(View.VISIBLE);
		}
		boolean hasValue = false;
		if (field instanceof CheckBase) {
			// The group is found by resourceId and then fieldId; the loop does not stop at the
			// first match, and hasValue ends true if at least one member of the group has a value.
			for (CheckBase checkBase : AppData.checkBaseGroupMap.get(field.resourceId).get(field.fieldId)) {
				if (checkBase.hasValue()) {
					hasValue = true;
				}
			}
			checkView.setEnabled(hasValue);
		} else {
			checkView.setEnabled(field.hasValue());
		}

		ImageView requireView = (ImageView) view.getTag(R.id.require);
		if (field.isRequired) {
			requireView.setVisibility(View.VISIBLE);
		} else {
			requireView.setVisibility(View.INVISIBLE);
		}

		TextView fieldNameView = (TextView) view.getTag(R.id.fieldName);
		// Sequence rows always show a disabled name whatever their visibility, matching setIcon,
		// which gives them only the _enable drawable.
		if (field instanceof SequenceField) {
			fieldNameView.setEnabled(false);
		} else {
			fieldNameView.setEnabled(field.isVisible);
		}
		// Check-group rows are labelled with the group name, not the name of the single field.
		if (field instanceof CheckBase) {
			fieldNameView.setText(((CheckBase) field).fieldGroupName);
		} else {
			fieldNameView.setText(field.fieldName);
		}

		ImageView fieldIconView = (ImageView) view.getTag(R.id.fieldIcon);
		setIcon(field, fieldIconView);

		return view;
	}

	/**
	 * Tests the types in a fixed order and stops at the first match, so a field of more than one
	 * listed type gets the icon of the earliest branch, and one matching none falls through to the
	 * text icon. Each branch except SequenceField uses the plain drawable when the field is
	 * visible and the _enable variant when it is not.
	 */
	public void setIcon(AbstractField field, ImageView fieldIconView) {
		if (field instanceof NumberBased) {
			if (field.isVisible) {
				fieldIconView.setImageResource(R.drawable.number_icon);
			} else {
				fieldIconView.setImageResource(R.drawable.number_icon_enable);
			}
		} else if (field instanceof DateType) {
			if (field.isVisible) {
				fieldIconView.setImageResource(R.drawable.date_icon);
			} else {
				fieldIconView.setImageResource(R.drawable.date_icon_enable);
			}
		} else if (field instanceof CheckBoxField) {
			if (field.isVisible) {
				fieldIconView.setImageResource(R.drawable.check_icon);
			} else {
				fieldIconView.setImageResource(R.drawable.check_icon_enable);
			}
		} else if (field instanceof RadioField) {
			if (field.isVisible) {
				fieldIconView.setImageResource(R.drawable.radio_icon);
			} else {
				fieldIconView.setImageResource(R.drawable.radio_icon_enable);
			}
		} else if (field instanceof ImageField) {
			if (field.isVisible) {
				fieldIconView.setImageResource(R.drawable.image_icon);
			} else {
				fieldIconView.setImageResource(R.drawable.image_icon_enable);
			}
		} else if (field instanceof SignField) {
			if (field.isVisible) {
				fieldIconView.setImageResource(R.drawable.sign_icon);
			} else {
				fieldIconView.setImageResource(R.drawable.sign_icon_enable);
			}
		} else if (field instanceof SelectField) {
			if (field.isVisible) {
				fieldIconView.setImageResource(R.drawable.select_icon);
			} else {
				fieldIconView.setImageResource(R.drawable.select_icon_enable);
			}
		} else if (field instanceof ZipcodeField) {
			if (field.isVisible) {
				fieldIconView.setImageResource(R.drawable.zipcode_icon);
			} else {
				fieldIconView.setImageResource(R.drawable.zipcode_icon_enable);
			}
		} else if (field instanceof SequenceField) {
			fieldIconView.setImageResource(R.drawable.icon_sequence_enable);
		} else if (field instanceof TextAreaField) {
			if (field.isVisible) {
				fieldIconView.setImageResource(R.drawable.icon_textarea);
			} else {
				fieldIconView.setImageResource(R.drawable.icon_textarea_enable);
			}
		} else if (field instanceof BarcodeField) {
			if (field.isVisible) {
				fieldIconView.setImageResource(R.drawable.icon_barcode);
			} else {
				fieldIconView.setImageResource(R.drawable.icon_barcode_enable);
			}
		} else if (field.isVisible) {
			fieldIconView.setImageResource(R.drawable.text_icon);
		} else {
			fieldIconView.setImageResource(R.drawable.text_icon_enable);
		}
	}
}
