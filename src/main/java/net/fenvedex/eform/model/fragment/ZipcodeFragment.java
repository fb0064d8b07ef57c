/*
 * Shows a zipcode field in the shared text layout and works in one of two ways. When touch and
 * search are both on and the app is online, a touch opens ZipcodeSearchActivity with the field's
 * location and ids. Otherwise the typed text is committed and an event fired when focus leaves the
 * field. update() redraws the views from the field, and onSaveInstanceState stores the keys
 * onCreate needs to find the field again.
 */
package net.fenvedex.eform.model.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.ZipcodeField;
import net.fenvedex.eform.phone.ZipcodeSearchActivity;
import net.fenvedex.eform.util.FieldUtil;

public class ZipcodeFragment extends BaseFragment {

    private ZipcodeField zipcodeField;
    private TextView fieldName, info;
    private View fieldNameUnderline, iconUnderline;
    private ImageView require, icon, visibleIcon;
    private EditText editText;

    public ZipcodeFragment() {
    }

    @Override
    public void setField(AbstractField field) {
        this.zipcodeField = (ZipcodeField) field;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looks the field up again after recreation, using the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null)
            zipcodeField = (ZipcodeField) FieldUtil.searchField(savedInstanceState
                    .getString("resourceId"), savedInstanceState
                    .getString("fieldId"), savedInstanceState.getString("fieldValue"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.text_fragment, container, false);

        require = (ImageView) view.findViewById(R.id.require);
        fieldName = (TextView) view.findViewById(R.id.fieldName);
        fieldName.setText(zipcodeField.fieldName);
        icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.zipcode_icon);

        info = (TextView) view.findViewById(R.id.info);
        info.setText(R.string.postInfo);
        editText = (EditText) view.findViewById(R.id.editText);
        // The enabled state follows isVisible, the same rule update() applies.
        editText.setEnabled(zipcodeField.isVisible);

        // Typing is used unless touch and search are both enabled and the app is online.
        if (!zipcodeField.isTouch || !zipcodeField.useSearch || AppData.isOfflineMode) {
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (!hasFocus) {
                        String temp = editText.getText().toString();
                        zipcodeField.value = temp;
                        newEventManager.fireEvent(zipcodeField, null, null, null);
                    }
                }
            });
        } else {
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Reacting only to ACTION_DOWN opens the search screen once per gesture rather
                    // than for each move or up event.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        Intent searchIntent = new Intent(getActivity(), ZipcodeSearchActivity.class);
                        searchIntent.putExtra("location", zipcodeField.location);
                        searchIntent.putExtra("resourceId", zipcodeField.resourceId);
                        searchIntent.putExtra("fieldId", zipcodeField.fieldId);
                        startActivity(searchIntent);
                    }
                    // Consuming every touch keeps the EditText from taking focus through touch, so
                    // input comes only from the search screen.
                    return true;
                }
            });
        }

        fieldNameUnderline = (View) view.findViewById(R.id.fieldNameUnderline);
        iconUnderline = (View) view.findViewById(R.id.iconUnderline);
        visibleIcon = (ImageView) view.findViewById(R.id.visibleIcon);
        // Dims the overlay icon to 150 of 255 alpha; update() shows it only while the field is
        // disabled.
        visibleIcon.getDrawable().setAlpha(150);
        return view;
    }

    @Override
    public void update() {

        // The required marker appears only when the field is both visible and required.
        if (zipcodeField.isVisible) {
            if (zipcodeField.isRequired)
                require.setVisibility(View.VISIBLE);
            else
                require.setVisibility(View.GONE);
        } else {
            require.setVisibility(View.GONE);
        }

        boolean enabled = zipcodeField.isVisible;

        fieldName.setEnabled(enabled);
        fieldNameUnderline.setBackgroundResource(enabled ? R.color.base_green_color
                : R.color.in_visible);

        icon.setImageResource(enabled ? R.drawable.zipcode_icon
                : R.drawable.zipcode_icon_enable);

        iconUnderline.setBackgroundResource(enabled ? R.color.base_green_color
                : R.color.in_visible);
        info.setEnabled(enabled);

        // Shows the field's current value and puts the cursor at its end.
        editText.setText(zipcodeField.value);
        editText.setSelection(editText.getText().length());
        editText.setEnabled(enabled);

        visibleIcon.setVisibility(enabled ? View.GONE : View.VISIBLE);

        super.update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putString("resourceId", zipcodeField.resourceId);
        outState.putString("fieldId", zipcodeField.fieldId);
        outState.putString("fieldValue", zipcodeField.fieldValue);
    }
}
