/*
 * Modal dialog fragment asking the user to agree to full recording before it starts. The host
 * activity must implement Handler, since onAttach casts it; agreeing calls startFullRecording and
 * dismisses the dialog. Back presses go to onDialogBackPressed and outside touches do not close
 * it. The static show replaces any instance already added under the same tag.
 */
package net.fenvedex.eform.fillform;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;

public class FullRecordingAgreeDialogFragment extends DialogFragment
{
    private static final String TAG = FullRecordingAgreeDialogFragment.class.getName();

    public interface Handler
    {
        void startFullRecording();
        void onDialogBackPressed();
    }

    private Handler mHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mHandler = (Handler) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_full_recording_agree, container, false);
        // The title feature is requested before the dialog's content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().getAttributes().windowAnimations = getAnimation();
        getDialog().setCanceledOnTouchOutside(false);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                switch(keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    {
                        // Only the key-down of Back calls the handler and consumes it; the key-up
                        // returns false, so one press triggers one call.
                        if(event.getAction() == KeyEvent.ACTION_DOWN) {
                            mHandler.onDialogBackPressed();
                        } else {
                            return false;
                        }

                        return true;
                    }
                    default:
                        break;
                }

                return false;
            }
        });

        Button agreeButton = (Button) rootView.findViewById(R.id.agreeButton);
        agreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mHandler.startFullRecording();
                dismiss();
            }
        });


        return  rootView;
    }

    /**
     * Returns the dialog's theme id on tablets and the FullRecordingDialogAnimation style
     * elsewhere; the value is used as the window animation.
     */
    private final int getAnimation() {
        int theme = getTheme();

        if(!AppData.isTabletDevice) {
            theme = R.style.FullRecordingDialogAnimation;
        }

        return theme;
    }

    private static final FullRecordingAgreeDialogFragment newInstance() {
        return new FullRecordingAgreeDialogFragment();
    }

    /**
     * Any earlier dialog under TAG is removed in the same transaction that shows the new one, so
     * at most one is present.
     */
    public static final void show(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        FullRecordingAgreeDialogFragment fragment = FullRecordingAgreeDialogFragment.newInstance();
        fragment.show(ft, TAG);
    }
}
