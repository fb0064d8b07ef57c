/*
 * Phone screen for the send-failure list. A default bar holds Resend and Edit, and an edit bar
 * holds Select All, Delete and Done; onClick sends every tap to a ButtonControl method.
 * editLayoutEnable switches modes: it swaps the bars, sets the list's choice mode, clears every
 * check and tells the adapter whether to show checkboxes. The counter shows the total number of
 * items; the selected-count hook does nothing.
 */
package net.fenvedex.eform.main.content.resend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenvedex.eform.R;

public class PhoneSendFailFragment extends AbstractSendFailFragment implements AbstractSendFailFragment.ButtonControl {

    private RelativeLayout defaultSubTitleLayout, editModeSubTitleLayout;
    private TextView selectAllTextView;

    /**
     * Called from the base onCreateView after the adapter exists. editLayoutEnable(isEditMode)
     * brings back the saved mode and clears the checks; the base then reapplies the saved checks.
     */
    @Override
    protected void customOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Top sub title line parts. [Resend][Edit]
        TextView resendTextView = (TextView) returnView.findViewById(R.id.resendTextView);
        TextView editTextView = (TextView) returnView.findViewById(R.id.editTextView);

        defaultSubTitleLayout = (RelativeLayout) returnView.findViewById(R.id.defaultSubTitleLayout);
        editModeSubTitleLayout = (RelativeLayout) returnView.findViewById(R.id.editModeSubTitleLayout);

        // Top edit mode sub title layout. [SelectAll][Delete][Done]
        selectAllTextView = (TextView) returnView.findViewById(R.id.selectAllTextView);
        TextView deleteTextView = (TextView) returnView.findViewById(R.id.deleteTextView);
        TextView doneTextView = (TextView) returnView.findViewById(R.id.doneTextView);

        resendTextView.setOnClickListener(this);
        editTextView.setOnClickListener(this);
        selectAllTextView.setOnClickListener(this);
        deleteTextView.setOnClickListener(this);
        doneTextView.setOnClickListener(this);

        this.sendFailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each tap on a row can complete or break "all checked", so the label is worked
                // out again.
                initSelectAllButtonText();
            }
        });

        initSelectAllButtonText();
        updateItemCount();
        editLayoutEnable(isEditMode);
    }

    private void initSelectAllButtonText() {

        // Outside edit mode the label is left as it is. The label offers cancel when every row is
        // checked: with 3 rows and 3 checked it shows select_all_cancel, and with 0 rows the
        // counts also match.
        if (isEditMode) {

            if (this.sendFailListView.getCheckedItemCount() != this.sendFailListView.getCount()) {
                this.selectAllTextView.setText(R.string.select_all);
            } else {
                this.selectAllTextView.setText(R.string.select_all_cancel);
            }
        }
    }

    @Override
    protected final void updateItemCount() {

        ((TextView) returnView.findViewById(R.id.itemsCounterTextView)).setText(
                String.format(getString(R.string.transmission_failure_list_count), adapter.getCount()));
    }

    @Override // Not used.
    protected void updateSelectedItemCount() {};

    private void editLayoutEnable(boolean enableEditMode) {

        this.isEditMode = enableEditMode;

        this.defaultSubTitleLayout.setVisibility(enableEditMode ? View.GONE : View.VISIBLE);
        this.editModeSubTitleLayout.setVisibility(enableEditMode ? View.VISIBLE : View.GONE);

        // Multiple choice lets rows be checked only in edit mode; in CHOICE_MODE_NONE
        // setItemChecked has no effect.
        this.sendFailListView.setChoiceMode(enableEditMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        // Clears every check and resets isSelectAllChecked to false whenever rows exist, on
        // entering and leaving edit mode alike.
        setCheckOfList(false);

        this.adapter.setEditMode(enableEditMode);
        this.adapter.notifyDataSetChanged();
    }

    /****************************** APPLICATION IMPLEMENTS AREA ********************************/

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.resendTextView:
                resendClick(v);
                break;

            case R.id.editTextView:
                editClick(v, true);
                break;

            case R.id.selectAllTextView:
                // Toggles against the current flag, so taps alternate between checking all rows
                // and clearing them.
                selectAllClick(v, !isSelectAllChecked);
                break;

            case R.id.deleteTextView:
                deleteClick(v);
                break;

            case R.id.doneTextView:
                editClick(v, false);
                break;
        }
    }

    @Override
    public final void resendClick(View v) {

        // Can not use the function in guest mode.
        if (guestModeManager.isGuestMode) {
            Toast.makeText(getActivity(), R.string.resend_button_limited_function, Toast.LENGTH_SHORT).show();
            return;
        }

        // A tap during a running pass is ignored, so only one chain of sends runs at a time.
        if (isSending) {
            return;
        }

        // The flag is set only when a pass starts, since the pass's end clears it.
        if (this.adapter.getCount() > 0) {
            isSending = true;
            sendContract();
        }
    }

    @Override
    public final void editClick(View v, boolean enableEditMode) {

        editLayoutEnable(enableEditMode);
    }

    @Override
    public void selectAllClick(View v, boolean isSelectAllChecked) {

        setCheckOfList(isSelectAllChecked);
        this.selectAllTextView.setText(getString(isSelectAllChecked ? R.string.select_all_cancel : R.string.select_all));
    }

    @Override
    public final void deleteClick(View v) {

        if (guestModeManager.isGuestMode) {
            Toast.makeText(getActivity(), R.string.not_delete_sample_form, Toast.LENGTH_SHORT).show();
            return;
        }

        // With nothing checked the user gets a dialog instead of a deletion.
        if (this.sendFailListView.getCheckedItemCount() > 0) {
            selectedItemDelete(v);
            // Deleted rows leave the adapter at once; the counter is updated after the host
            // rebuilds its menu list.
            mMainHandler.updateMenuList(new Runnable() {

                @Override
                public void run() {

                    updateItemCount();
                }
            });
        } else {
            showNotSelectedDlg();
        }
    }
}
