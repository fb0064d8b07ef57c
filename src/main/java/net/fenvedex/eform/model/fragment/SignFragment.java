/*
 * Shows a signature field and opens a drawing screen to capture it. The button starts
 * DrawSignActivity with the field's ids as extras; no result is read back here, so the captured
 * data is expected to arrive through signField.signData. update() redraws from the field: it
 * decodes those bytes into the image or shows a placeholder, and it sets enabled state and colors
 * from isVisible. The field is found again after recreation by the three saved id strings.
 */
package net.fenvedex.eform.model.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.phone.DrawSignActivity;
import net.fenvedex.eform.util.FieldUtil;

public class SignFragment extends BaseFragment {

    private TextView fieldName;

    private View fieldNameUnderline;

    private ImageView icon;

    private View iconUnderline;

    private TextView info;

    private ImageView signImage;

    private Button signBtn;

    private ImageView require;

    private ImageView visibleIcon;

    /**
     * onCreateView and update both dereference this, so setField or a restored state must come
     * first.
     */
    private SignField signField;

    @Override
    public void setField(AbstractField eformField) {
        this.signField = (SignField) eformField;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Rebinds to the field whose ids onSaveInstanceState stored.
            signField = (SignField) FieldUtil.searchField(savedInstanceState.getString("resourceId"),
                    savedInstanceState.getString("fieldId"), savedInstanceState.getString("fieldValue"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sign_fragment, container, false);
        require = (ImageView) rootView.findViewById(R.id.require);

        fieldName = (TextView) rootView.findViewById(R.id.fieldName);
        fieldName.setText(signField.fieldName);

        fieldNameUnderline = rootView.findViewById(R.id.fieldNameUnderline);

        icon = (ImageView) rootView.findViewById(R.id.icon);

        iconUnderline = rootView.findViewById(R.id.iconUnderline);

        info = (TextView) rootView.findViewById(R.id.info);

        signImage = (ImageView) rootView.findViewById(R.id.signImage);


        visibleIcon = (ImageView) rootView.findViewById(R.id.visibleIcon);
        // Alpha 150 of 255 draws the marker partly transparent.
        visibleIcon.getDrawable().setAlpha(150);

        signBtn = (Button) rootView.findViewById(R.id.signBtn);
        signBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawing screen gets only fieldId and resourceId, and is started without a
                // result callback.
                Intent intent = new Intent(getActivity(), DrawSignActivity.class);
                intent.putExtra("fieldId", signField.fieldId);
                intent.putExtra("resourceId", signField.resourceId);
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void update() {
        // isVisible acts as the enabled flag for every view below.
        boolean isEnable = signField.isVisible;

        if (isEnable) {
            // The required marker shows only when the field is both enabled and required.
            if (signField.isRequired) {
                require.setVisibility(View.VISIBLE);
            } else {
                require.setVisibility(View.GONE);
            }
        } else {
            require.setVisibility(View.GONE);
        }

        fieldName.setEnabled(signField.isVisible);
        fieldNameUnderline.setBackgroundResource(isEnable ? R.color.base_green_color : R.color.in_visible);
        icon.setImageResource(isEnable ? R.drawable.sign_icon : R.drawable.sign_icon_enable);
        iconUnderline.setBackgroundResource(isEnable ? R.color.base_green_color : R.color.in_visible);
        info.setEnabled(isEnable);
        // signData holds encoded image bytes; BitmapFactory returns null for bytes it cannot
        // decode, which leaves the image empty rather than showing the placeholder.
        if (signField.signData != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(signField.signData, 0, signField.signData.length);
            signImage.setImageBitmap(bitmap);
        } else {
            // The placeholder shows only when no signature bytes exist at all.
            signImage.setImageResource(R.drawable.icon_sign);
        }
        signImage.setEnabled(isEnable);
        // Disabling the button stops a disabled field from opening the drawing screen.
        signBtn.setEnabled(isEnable);

        signBtn.setBackgroundResource(isEnable ? R.color.base_green_color : R.color.in_visible);

        visibleIcon.setVisibility(isEnable ? View.GONE : View.VISIBLE);
        super.update();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putString("resourceId", signField.resourceId);
        outState.putString("fieldId", signField.fieldId);
        outState.putString("fieldValue", signField.fieldValue);
    }
}
