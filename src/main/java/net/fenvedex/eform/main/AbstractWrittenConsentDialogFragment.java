/*
 * Shows a title-less consent dialog with a transparent background. Its confirm button hands the
 * item given to show back to the host activity as a ConsentHandler, and two linked phrases in its
 * text open TermDisplayActivity. show stores the item in the arguments under TARGET_ITEM, onAttach
 * casts the activity, and onCreateView reads the item back and wires the buttons. The host
 * activity must implement ConsentHandler, or the cast in onAttach throws ClassCastException.
 */
package net.fenvedex.eform.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;
import java.util.regex.Pattern;

import net.fenvedex.eform.R;
import net.fenvedex.eform.util.network.CustomLinkify;

/**
 * 자필동의서 동의할 때 보여주는 DialogFragment 입니다.
 */

public abstract class AbstractWrittenConsentDialogFragment extends DialogFragment {
    
    public static final String TAG = "net.fenvedex.eform.main.AbstractWrittenConsentDialogFragment";
    public static final String TARGET_ITEM = "TARGET_ITEM";

    private ConsentHandler mConsentHandler;

    /**
     * AbstractMainActivity implements this and forwards the call to its current content fragment.
     */
    public interface ConsentHandler {
        void startWriting(Serializable targetItem);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mConsentHandler = (ConsentHandler) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.written_consent_layout, container, false);
        // getArguments() returns null unless arguments were set, as show does.
        final Serializable targetItem = getArguments().getSerializable(TARGET_ITEM);

        // Requesting no title is still allowed here because DialogFragment sets the view into the
        // dialog only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.cancelBtn:
                        dismiss();
                        break;
                    case R.id.confirmBtn:
                        // Dismissed before the handler runs, so the dialog is gone while writing
                        // starts.
                        dismiss();
                        mConsentHandler.startWriting(targetItem);
                        break;
                }
            }
        };
        Button cancelBtn = (Button) v.findViewById(R.id.cancelBtn);
        Button confirmBtn = (Button) v.findViewById(R.id.confirmBtn);
        cancelBtn.setOnClickListener(onClickListener);
        confirmBtn.setOnClickListener(onClickListener);

        final TextView linkTextView = (TextView) v.findViewById(R.id.linkTextView);
        final int currentColor = getResources().getColor(R.color.color_text_link);
        // Each phrase is matched as a regular expression built from a string resource; the terms
        // phrase opens TermDisplayActivity with TYPE_TERM and the policy phrase with
        // TYPE_PERSONAL.
        CustomLinkify.addClick(linkTextView, Pattern.compile(getString(R.string.terms_of_use)), currentColor, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent termIntent = new Intent(getActivity(), TermDisplayActivity.class);
                termIntent.putExtra("TYPE", "TYPE_TERM");
                startActivity(termIntent);
            }
        });
        CustomLinkify.addClick(linkTextView, Pattern.compile(getString(R.string.personal_information_processing_policy)), currentColor, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent personalIntent = new Intent(getActivity(), TermDisplayActivity.class);
                personalIntent.putExtra("TYPE", "TYPE_PERSONAL");
                startActivity(personalIntent);
            }
        });

        return v;
    }

    /**
     * The item travels in the fragment arguments, which are kept when the dialog fragment is
     * re-created, so confirm still gets it after rotation.
     */
    public static final void show(FragmentActivity activity, Serializable targetItem) {
        FragmentManager fm = activity.getSupportFragmentManager();
        WrittenConsentDialogFragment writtenConsentDialogFragment = new WrittenConsentDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(TARGET_ITEM, targetItem);
        writtenConsentDialogFragment.setArguments(args);
        writtenConsentDialogFragment.show(fm, WrittenConsentDialogFragment.TAG);
    }
}
