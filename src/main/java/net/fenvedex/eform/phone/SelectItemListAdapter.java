/*
 * Adapts the SelectOption items of one SelectField for a spinner. The closed view shows either the
 * option's value or its text, chosen by the field's copyOption and isDisplayText settings, while
 * drop-down rows always show the option text. Drawing the selected row also writes that option's
 * value and text back into the shared SelectField, so the field tracks whatever the spinner last
 * drew as selected. The constructor adds no items; they come from the ArrayAdapter's list.
 */
package net.fenvedex.eform.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.model.SelectField;
import net.fenvedex.eform.model.SelectOption;

public class SelectItemListAdapter extends ArrayAdapter {
  private static final int SPINNER_SELECTED_LAYOUT_ID = R.layout.simple_spinner_item;
  private static final int SELECT_FIELD_SPINNER_ITEM_LAYOUT_ID = R.layout.select_field_spinner_item_layout_id;

  private Context context;
  private SelectField selectField;

  public SelectItemListAdapter(Context context, SelectField selectField) {
    super(context, SPINNER_SELECTED_LAYOUT_ID);
    this.context = context;
    this.selectField = selectField;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = View.inflate(context, SPINNER_SELECTED_LAYOUT_ID, null);
    }
    SelectOption selectOption = (SelectOption) getItem(position);
    // Only the row at the spinner's selected position updates the field. An option with an empty
    // value clears both value and text: for value "" and text "Choose", the field gets "" and "".
    if (parent instanceof AdapterView && ((AdapterView) parent).getSelectedItemPosition() == position) {
      boolean hasValue = selectOption.value.length() > 0;
      selectField.value = hasValue ? selectOption.value : "";
      selectField.text = hasValue ? selectOption.text : "";
    }
    TextView txt = ((TextView) convertView.findViewById(android.R.id.text1));
    txt.setText(getDisplayText(selectOption));
    return convertView;
  }

  /**
   * Returns the text to show for this option. The shared SelectField is only updated in getView,
   * for the selected row.
   */
  private String getDisplayText(SelectOption selectOption) {
    SelectField selectField = this.selectField;
    // An option with an empty value shows empty value and text, even when the option has display
    // text.
    String value = selectOption.value.length() > 0 ? selectOption.value : "";
    String text = selectOption.value.length() > 0 ? selectOption.text : "";

    if (selectField.copyOption == null) {
      return (selectField.isDisplayText ? text : value);
    } else {
      // copyOption "text" shows the text and "value" shows the value; any other string behaves
      // like null and uses isDisplayText. For example, copyOption "label" with isDisplayText false
      // shows the value.
      return (selectField.copyOption.equals("text") ? text : (selectField.copyOption.equals("value") ? value : (selectField.isDisplayText ? text : value)));
    }
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = View.inflate(context, SELECT_FIELD_SPINNER_ITEM_LAYOUT_ID, null);
    }
    SelectOption selectOption = (SelectOption) getItem(position);
    ((TextView) convertView.findViewById(android.R.id.text1)).setText(selectOption.text);
    return convertView;
  }
}
