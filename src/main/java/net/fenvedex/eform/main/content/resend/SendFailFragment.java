/*
 * Shows the list of forms whose transmission failed, with a count, and lets the user either resend
 * them all or switch into an edit mode where rows can be checked, selected or cleared in bulk, and
 * deleted. customOnCreateView wires the four buttons to onClick, which dispatches by view id to
 * the ButtonControl methods, while row clicks refresh the select-all label and the selected
 * counter. The edit-mode flag, the sending flag, the list, its adapter and the guest-mode manager
 * are inherited state that every handler reads or changes. Guest mode blocks resend and delete
 * with a toast and shows an extra explanation text.
 */
package net.fenvedex.eform.main.content.resend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import net.fenvedex.eform.R;

public class SendFailFragment extends AbstractSendFailFragment implements AbstractSendFailFragment.ButtonControl {
    private Button resendButton, selectAllButton;
    private TextView selectedCounterTextView, menuExplainTextView;
    private RelativeLayout editModeLayout;

    @Override
    protected void customOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        menuExplainTextView = (TextView) returnView.findViewById(R.id.menuExplainTextView);
        resendButton = (Button) returnView.findViewById(R.id.resendButton);

        ToggleButton editModeButton = (ToggleButton) returnView.findViewById(R.id.editModeButton);
        editModeLayout = (RelativeLayout) returnView.findViewById(R.id.editModeLayout);

        selectAllButton = (Button) returnView.findViewById(R.id.selectAllButton);
        selectedCounterTextView = (TextView) returnView.findViewById(R.id.selectedCounterTextView);
        Button deleteButton = (Button) returnView.findViewById(R.id.deleteButton);

        resendButton.setOnClickListener(this);
        editModeButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // In multiple choice mode the list itself toggles the tapped row's checked state, so this
        // listener only re-derives the button label and the counter from the new checked count.
        sendFailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                initSelectAllButtonText();
                updateSelectedItemCount();
            }
        });


        // Applies the inherited edit-mode flag to the layout; editLayoutEnable also clears every
        // check, so a recreated view always starts with no rows selected.
        initSelectAllButtonText();
        updateItemCount();
        updateSelectedItemCount();
        editLayoutEnable(isEditMode);

        if (guestModeManager.isGuestMode) {
            menuExplainTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only acts in edit mode; outside it the label is left unchanged. Example: with 5 rows and 5
     * checked the label offers unselect-all, with 4 of 5 checked it offers select-all.
     */
    private final void initSelectAllButtonText() {
        if (isEditMode) {
            if (sendFailListView.getCheckedItemCount() != sendFailListView.getCount()) {
                selectAllButton.setText(R.string.form_select_all);
            } else {
                selectAllButton.setText(R.string.form_unselect_all);
            }
        }

    }

    /**
     * Shows the adapter's total, so it counts every failed item regardless of how many rows are
     * checked.
     */
    @Override
    protected final void updateItemCount() {
        ((TextView) returnView.findViewById(R.id.countTextView)).setText(String.format(
                getString(R.string.transmission_failure_list_count), adapter.getCount()));
    }

    @Override
    protected final void updateSelectedItemCount() {
        selectedCounterTextView.setText(String.format(getString(R.string.total_count_items_of_list_selected), sendFailListView.getCheckedItemCount()));
    }


    @Override
    public void onClick(View view) {
        // An id not listed here falls through and nothing happens. The edit toggle passes its new
        // checked state, and select-all asks for the inverse of the inherited isSelectAllChecked
        // flag.
        switch (view.getId()) {
            case R.id.resendButton:
                resendClick(view);
                break;
            case R.id.editModeButton:
                editClick(view, ((ToggleButton) view).isChecked());
                break;
            case R.id.selectAllButton:
                selectAllClick(view, !isSelectAllChecked);
                break;
            case R.id.deleteButton:
                deleteClick(view);
                break;
        }
    }

    @Override
    public final void resendClick(View view) {

        if (guestModeManager.isGuestMode) {
            Toast.makeText(getActivity(), R.string.resend_button_limited_function, Toast.LENGTH_SHORT).show();
            return;
        }

        // Guards against a second resend while one is in progress; the flag is set only when a
        // pass starts, since the pass's end clears it.
        if (isSending) {
            return;
        }

        // With an empty list nothing is sent and the flag stays false, so a later tap is not
        // blocked.
        if (adapter.getCount() > 0) {
            isSending = true;
            sendContract();
        }
    }

    @Override
    public final void editClick(View view, boolean isEditMode) {
        editLayoutEnable(isEditMode);
    }

    @Override
    public final void deleteClick(View view) {

        if (guestModeManager.isGuestMode) {
            Toast.makeText(getActivity(), R.string.not_delete_sample_form, Toast.LENGTH_SHORT).show();
            return;
        }

        // Nothing checked: show the not-selected dialog and delete nothing.
        if (sendFailListView.getCheckedItemCount() <= 0) {
            showNotSelectedDlg();
            return;
        }
        selectedItemDelete(view);
        // The counters are refreshed in the callback handed to updateMenuList rather than straight
        // after the delete.
        mMainHandler.updateMenuList(new Runnable() {
            public void run() {
                updateItemCount();
                updateSelectedItemCount();
            }
        });
    }

    @Override
    public final void selectAllClick(View view, boolean isSelectAll) {
        // Checks are changed first so the counter shown next reflects the new state; the label
        // then offers the opposite action.
        setCheckOfList(isSelectAll);
        updateSelectedItemCount();
        selectAllButton.setText(getString(isSelectAll ? R.string.form_unselect_all : R.string.form_select_all));
    }

    /**
     * Single place where edit mode changes: it stores the flag, swaps the edit bar for the resend
     * button, switches the list between multiple choice and no choice, clears all checks and makes
     * the adapter redraw its rows in the new mode. Because checks are cleared on both entry and
     * exit, a new edit session never starts with stale selections.
     */
    private final void editLayoutEnable(boolean isEdit) {
        isEditMode = isEdit;
        editModeLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        resendButton.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        sendFailListView.setChoiceMode(isEdit ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        setCheckOfList(false);
        adapter.setEditMode(isEdit);
        adapter.notifyDataSetChanged();
    }
}
