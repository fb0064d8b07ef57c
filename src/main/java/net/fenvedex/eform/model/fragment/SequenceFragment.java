/*
 * Shows a sequence field's name and its current value in an edit box. setField or the restored ids
 * supply the field before onCreateView runs, and update() copies the field's value into the box;
 * nothing here writes edits back into the field.
 */
package net.fenvedex.eform.model.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SequenceField;
import net.fenvedex.eform.util.FieldUtil;

public class SequenceFragment extends BaseFragment {

    private SequenceField sequenceField;

    private EditText editText;

    @Override
    public void setField(AbstractField eformField) {
        this.sequenceField = (SequenceField) eformField;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The field is looked up again by the saved ids, since the object itself is not kept
            // in the Bundle.
            sequenceField = (SequenceField) FieldUtil.searchField(savedInstanceState.getString("resourceId"),
                    savedInstanceState.getString("fieldId"), savedInstanceState.getString("fieldValue"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sequence_fragment, container, false);
        TextView fieldName = (TextView) rootView.findViewById(R.id.fieldName);
        fieldName.setText(sequenceField.fieldName);

        editText = (EditText) rootView.findViewById(R.id.editText);

        ImageView visibleIcon = (ImageView) rootView.findViewById(R.id.visibleIcon);
        // Alpha 150 of 255 draws the marker partly transparent.
        visibleIcon.getDrawable().setAlpha(150);

        return rootView;
    }

    @Override
    public void update() {
        // One-way copy from model to view; text typed into the box does not reach
        // sequenceField.value from this class.
        editText.setText(sequenceField.value);
        super.update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("resourceId", sequenceField.resourceId);
        outState.putString("fieldId", sequenceField.fieldId);
        outState.putString("fieldValue", sequenceField.fieldValue);
    }
}
