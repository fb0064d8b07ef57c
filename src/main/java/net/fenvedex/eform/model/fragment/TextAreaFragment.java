/*
 * Shows a multi-line text field and writes the typed text into the shared field model. The text is
 * copied into the field only when the box loses focus, and then newEventManager fires so dependent
 * fields can react. update() refills the box from the field, places the cursor at the end, and
 * sets enabled state, icons and the required marker from isVisible. The field is found again after
 * recreation by the saved resourceId, fieldId and fieldValue strings.
 */
package net.fenvedex.eform.model.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.EformViewConnector;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.TextAreaField;
import net.fenvedex.eform.util.FieldUtil;

public class TextAreaFragment extends BaseFragment {

    private TextView fieldName;

    private View fieldNameUnderline;

    private ImageView icon;

    private View iconUnderline;

    private EditText editText;

    private TextView info;

    private ImageView visibleIcon;

    private ImageView require;

    private TextAreaField textAreaField;

    /**
     * Passed to fireEvent on focus loss; setInvalidate does nothing, and getActivity is null while
     * the fragment is detached.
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
    public void setField(AbstractField eformField) {
        this.textAreaField = (TextAreaField) eformField;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Rebinds to the field whose ids onSaveInstanceState stored, since the object is not
            // in the Bundle.
            textAreaField = (TextAreaField) FieldUtil.searchField(savedInstanceState.getString("resourceId"),
                    savedInstanceState.getString("fieldId"), savedInstanceState.getString("fieldValue"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.textarea_fragment, container, false);
        require = (ImageView) rootView.findViewById(R.id.require);

        fieldName = (TextView) rootView.findViewById(R.id.fieldName);
        fieldName.setText(textAreaField.fieldName);

        fieldNameUnderline = rootView.findViewById(R.id.fieldNameUnderline);

        icon = (ImageView) rootView.findViewById(R.id.icon);

        iconUnderline = rootView.findViewById(R.id.iconUnderline);

        info = (TextView) rootView.findViewById(R.id.info);

        editText = (EditText) rootView.findViewById(R.id.editText);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Saving only on focus loss means text typed while the box still has focus is not
                // in textAreaField.value yet.
                if (!hasFocus) {
                    textAreaField.value = editText.getText().toString();
                    // The event fires after the value is stored, so handlers read the new text.
                    newEventManager.fireEvent(textAreaField, null, null, eformViewConnector);
                }
            }
        });

        visibleIcon = (ImageView) rootView.findViewById(R.id.visibleIcon);
        // Alpha 150 of 255 draws the marker partly transparent.
        visibleIcon.getDrawable().setAlpha(150);
        return rootView;
    }

    @Override
    public void update() {
        // isVisible acts as the enabled flag for every view below.
        boolean isEnable = textAreaField.isVisible;

        if (isEnable) {
            if (textAreaField.isRequired) {
                require.setVisibility(View.VISIBLE);
            } else {
                require.setVisibility(View.GONE);
            }
        } else {
            require.setVisibility(View.GONE);
        }

        fieldName.setEnabled(isEnable);
        fieldNameUnderline.setBackgroundResource(isEnable ? R.color.base_green_color : R.color.in_visible);
        icon.setImageResource(isEnable ? R.drawable.icon_textarea : R.drawable.icon_textarea_enable);
        iconUnderline.setBackgroundResource(isEnable ? R.color.base_green_color : R.color.in_visible);
        info.setEnabled(isEnable);
        // Overwrites the box from the model, so text not yet saved by a focus change is replaced.
        editText.setText(textAreaField.value);
        // Moves the cursor past the last character, e.g. position 5 for "hello".
        editText.setSelection(editText.getText().length());
        editText.setEnabled(isEnable);
        visibleIcon.setVisibility(isEnable ? View.GONE : View.VISIBLE);
        super.update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("resourceId", textAreaField.resourceId);
        outState.putString("fieldId", textAreaField.fieldId);
        // These keys must match the ones read back in onCreate.
        outState.putString("fieldValue", textAreaField.fieldValue);
    }
}
