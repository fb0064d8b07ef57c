/*
 * Builds an alert dialog from chained setters, then creates it in one of two ways. On tablets it
 * is a plain Dialog showing the inflated dialog_layout with its title, message, container and
 * buttons filled in. Otherwise it is a standard AlertDialog built from the same texts. show
 * creates the dialog on first use and always runs on the main thread, posting there when called
 * from another thread. Setters take effect only when create runs, so they must come before create
 * or the first show.
 */
package net.fenvedex.eform.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.re.util.JUtil;

public class CustomAlertDialog {
    private Context context;
    /**
     * Null until create or the first show. isShowing and setSize check for null.
     */
    private Dialog dialog;

    private String title;
    private String message;
    private View containView;
    private String positiveButtonText;
    private String neutralButtonText;
    private String negativeButtonText;
    private ButtonClickListener positiveListener;
    private ButtonClickListener neutralListener;
    private ButtonClickListener negativeListener;
    private Button positiveButton;
    private Button neutralButton;
    private Button negativeButton;

    private View dialogView;
    /**
     * Only 1 has an effect, keeping the soft keyboard visible. The default is 0.
     */
    private int inputType = 0;

    /**
     * Applies a window size to a dialog that already exists and does nothing before that. Window
     * changes belong on the main thread, so calls from other threads are posted to the main looper
     * and run later.
     */
    public void setSize(final int width, final int height) {
        if (dialog == null) return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.getWindow().setLayout(width, height);
            }
        };

        if (JUtil.isUiThread()) {
            runnable.run();
        } else {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(runnable);
        }
    }

    /**
     * This and dismiss must be called only after create or show, since the dialog is null before
     * then.
     */
    public void cancel() {
        dialog.cancel();
    }

    public boolean isShowing() {
        if (dialog == null) return false;
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }


    public CustomAlertDialog(Context context) {
        this.context = context;
        // The layout is inflated here but filled only by initDialogView, on the tablet path.
        dialogView = View.inflate(this.context, R.layout.dialog_layout, null);
    }

    public CustomAlertDialog(Context context, int inputType) {
        this.context = context;
        dialogView = View.inflate(this.context, R.layout.dialog_layout, null);

        this.inputType = inputType;
    }

    public interface ButtonClickListener {
        void buttonClick();
    }

    public CustomAlertDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CustomAlertDialog setTitle(int stringID) {
        this.title = context.getString(stringID);
        return this;

    }

    public CustomAlertDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public CustomAlertDialog setMessage(int stringID) {
        this.message = context.getString(stringID);
        return this;
    }

    public CustomAlertDialog setView(View containView) {
        this.containView = containView;
        return this;
    }

    public CustomAlertDialog setPositiveButton(String buttonName, ButtonClickListener listener) {
        positiveButtonText = buttonName;
        positiveListener = listener;
        return this;
    }

    public CustomAlertDialog setPositiveButton(int stringID, ButtonClickListener listener) {
        positiveButtonText = context.getString(stringID);
        positiveListener = listener;
        return this;
    }

    public CustomAlertDialog setNeutralButton(int stringID, ButtonClickListener listener) {
        neutralButtonText = context.getString(stringID);
        neutralListener = listener;
        return this;
    }

    public CustomAlertDialog setNeutralButton(String buttonName, ButtonClickListener listener) {
        neutralButtonText = buttonName;
        neutralListener = listener;
        return this;
    }

    public CustomAlertDialog setNegativeButton(String buttonName, ButtonClickListener listener) {
        negativeButtonText = buttonName;
        negativeListener = listener;
        return this;
    }

    public CustomAlertDialog setNegativeButton(int stringID, ButtonClickListener listener) {
        negativeButtonText = context.getString(stringID);
        negativeListener = listener;
        return this;
    }

    /**
     * By default the back key cancels the dialog but a touch outside it does not.
     */
    private boolean isCancelable = true;

    public CustomAlertDialog setCancelable(Boolean isCancelable) {
        this.isCancelable = isCancelable;
        return this;
    }

    private boolean isCanceledOnTouchOutside = false;

    public CustomAlertDialog setCanceledOnTouchOutside(Boolean isCanceledOnTouchOutside) {
        this.isCanceledOnTouchOutside = isCanceledOnTouchOutside;
        return this;
    }

    /**
     * Fills the inflated layout. Each part keeps the state the layout gives it unless its value
     * was set. containView is added to viewContainer, so it must not already have a parent.
     */
    private void initDialogView() {
        if (title != null) {
            TextView title = (TextView) dialogView.findViewById(R.id.dialogTitleTextView);
            title.setText(this.title);
        }
        if (message != null) {
            dialogView.findViewById(R.id.dialogMessageTextView).setVisibility(View.VISIBLE);
            TextView message = (TextView) dialogView.findViewById(R.id.dialogMessageTextView);
            message.setText(this.message);
        }
        if (containView != null) {
            dialogView.findViewById(R.id.viewContainer).setVisibility(View.VISIBLE);
            LinearLayout viewContainer = (LinearLayout) dialogView.findViewById(R.id.viewContainer);
            viewContainer.addView(containView);
        }
        if (positiveButtonText != null) {
            positiveButton = (Button) dialogView.findViewById(R.id.positiveButton);
            positiveButton.setText(this.positiveButtonText);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Buttons in the custom layout run the listener first and then dismiss the
                    // dialog themselves.
                    if (positiveListener != null) positiveListener.buttonClick();
                    dialog.dismiss();
                }
            });
        }
        // Before the neutral button is shown, the positive button, if present, gets a right margin
        // to separate it from the neutral one.
        if (neutralButtonText != null) {
            if (positiveButton != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                layoutParams.rightMargin = (int) context.getResources().getDimension(R.dimen.dialog_buttons_margin);
                positiveButton.setLayoutParams(layoutParams);
            }

            neutralButton = (Button) dialogView.findViewById(R.id.neutralButton);
            neutralButton.setText(this.neutralButtonText);
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (neutralListener != null) neutralListener.buttonClick();
                    dialog.dismiss();
                }
            });
        }
        // The margin goes on the visible button just before the negative one. With only positive
        // and negative, positive gets it. With all three, neutral gets it here and positive
        // already got it above.
        if (negativeButtonText != null) {
            if (positiveButton != null && neutralButton == null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
                layoutParams.rightMargin = (int) context.getResources().getDimension(R.dimen.dialog_buttons_margin);
                positiveButton.setLayoutParams(layoutParams);
            } else if (neutralButton != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
                layoutParams.rightMargin = (int) context.getResources().getDimension(R.dimen.dialog_buttons_margin);
                neutralButton.setLayoutParams(layoutParams);
            }
            negativeButton = (Button) dialogView.findViewById(R.id.negativeButton);
            negativeButton.setText(this.negativeButtonText);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) negativeListener.buttonClick();
                    // Dismisses only if the dialog is still showing, so a dialog the listener
                    // already closed is left as it is.
                    if (dialog.isShowing()) dialog.dismiss();
                }
            });
        }
    }

    /**
     * Set only by initDialogView, so it stays null until create runs on a tablet and is never set
     * on the non-tablet path.
     */
    public Button getPositiveButton(){
        return this.positiveButton;
    }

    public Button getNegativeButton(){
        return this.negativeButton;
    }

    /**
     * Builds a new Dialog on each call and replaces the field, while show calls this only when no
     * dialog exists yet. Both paths apply the cancel flags and the keyboard mode. Only the tablet
     * path fills the custom layout.
     */
    public Dialog create() {
        if (AppData.isTabletDevice) {
            dialog = new Dialog(context, R.style.ThemeDialogCustom);
            dialog.setContentView(dialogView);

            if (inputType == 1) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            dialog.setCancelable(isCancelable);
            dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
            initDialogView();
        } else {
            dialog = initOrignalDialog();
            dialog.setCancelable(isCancelable);
            if (inputType == 1) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
        }

        return dialog;
    }

    /**
     * Title and message are passed even when null, and a button is added only if its text was set.
     * AlertDialog closes itself after a button click, so these listeners do not call dismiss.
     */
    public Dialog initOrignalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MaterialDialogStyle).setTitle(title).setMessage(message);
        if (containView != null) builder.setView(containView);

        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (positiveListener != null) positiveListener.buttonClick();
                }
            });
        }
        if (neutralButtonText != null) {
            builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (neutralListener != null) neutralListener.buttonClick();
                }
            });
        }
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeListener != null) negativeListener.buttonClick();
                }
            });
        }
        return builder.create();
    }

    public void show() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Because creation is lazy, a dialog built earlier by create is reused as it is.
                if (dialog == null) {
                    dialog = self().create();
                }
                dialog.show();
            }
        };

        // Showing must happen on the main thread. From another thread it is posted, so the dialog
        // may appear after show returns.
        if (JUtil.isUiThread()) {
            runnable.run();
        } else {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(runnable);
        }
    }

    /**
     * Gives the Runnable a reference to this object, since inside the anonymous class this means
     * the Runnable.
     */
    private CustomAlertDialog self() {
        return this;
    }
}
