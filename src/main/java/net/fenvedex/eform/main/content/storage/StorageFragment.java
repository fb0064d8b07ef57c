/*
 * Tablet list of saved drafts. It relies on fields from AbstractStorageFragment: returnView, the
 * list view and adapter, the draft store and the mode flags. In normal mode a tap opens a draft,
 * after a one-second guard and a permission check. In edit mode a tap only refreshes the
 * select-all label and counter. The filter buttons set latestViewMode and reload through
 * filterItems, whose callback resets the checks. Deletion goes through a confirm dialog and then
 * reloads with the current filter.
 */
package net.fenvedex.eform.main.content.storage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.util.draft.TempStoreManager;
import net.fenvedex.eform.util.draft.TemporaryContractData;

/**
 * 서식 보관함 - 태블릿. The edit toggle switches the list to multiple choice with a select-all and
 * delete bar; the three type buttons filter all, online and offline drafts.
 */
public class StorageFragment extends AbstractStorageFragment implements View.OnClickListener {

    private ToggleButton editModeButton;
    private View editModeLayout;
    private Button selectAllButton;
    private TextView selectedCounterTextView;

    public StorageFragment() {
    }

    @Override
    protected void customOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up in returnView, so the base fragment must have inflated it before
        // this call.
        editModeButton = (ToggleButton) returnView.findViewById(R.id.editModeButton);
        editModeLayout = returnView.findViewById(R.id.editModeLayout);
        selectAllButton = (Button) returnView.findViewById(R.id.selectAllButton);
        selectedCounterTextView = (TextView) returnView.findViewById(R.id.selectedCounterTextView);

        editModeButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        returnView.findViewById(R.id.deleteButton).setOnClickListener(this);
        returnView.findViewById(R.id.wholeFormTextView).setOnClickListener(this);
        returnView.findViewById(R.id.onlineFormTextView).setOnClickListener(this);
        returnView.findViewById(R.id.offlineFormTextView).setOnClickListener(this);

        draftsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple choice mode the ListView toggles the row's check itself. Only the
                // bar's label and counter need updating.
                if (isUsingEditMode) {
                    updateSelectState();
                } else if (System.currentTimeMillis() - lastClickTime > 1000) {
                    lastClickTime = System.currentTimeMillis();
                    // 오프라인 모드 혹은 게스트 or 업로드 권한이 있을 경우 저장계약서를 불러올수 있음.
                    if (!isOfflineMode && !guestModeManager.isGuestMode
                            && !PublicDataContainer.currentLoginData.hasContractUploadPermission()) {
                        showPermissionDlg(getActivity());
                        return;
                    }
                    // The draft id comes from the adapter item rather than the row position, since
                    // the list shown is filtered.
                    openStorageContract(((TemporaryContractData) parent.getAdapter().getItem(position)).id);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so drafts saved or deleted elsewhere appear. Once loaded, the
        // current edit mode is applied again, which also resets the checks.
        filterItems(new Runnable() {
            @Override
            public void run() {
                setUsingEditMode(isUsingEditMode);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editModeButton:
                setUsingEditMode(editModeButton.isChecked());
                break;
            case R.id.selectAllButton:
                // Passes the opposite of the current selection state, which matches the label
                // updateSelectState put on this button.
                initDraftListView(!isSomethingSelected);
                updateSelectState();
                break;
            case R.id.deleteButton:
                deleteSelectedItems();
                break;
            case R.id.wholeFormTextView:
                executeViewMode(VIEW_ALL);
                break;
            case R.id.onlineFormTextView:
                executeViewMode(VIEW_ONLINE);
                break;
            case R.id.offlineFormTextView:
                executeViewMode(VIEW_OFFLINE);
                break;
        }
    }

    private void executeViewMode(int viewMode) {
        // Kept so the reload after a deletion uses the same filter.
        latestViewMode = viewMode;
        filterItems(new Runnable() {
            @Override
            public void run() {
                // Runs after filtering finishes: the checks are reset with false and the bar is
                // updated to match.
                initDraftListView(false);
                updateSelectState();
            }
        });
    }

    /**
     * Walks from the last row down, so removing a draft never shifts the rows still to visit. In
     * guest mode the sample draft (id 2) is kept.
     */
    private void deleteSelectedItems() {
        // With nothing checked, a notice is shown and no confirm dialog opens.
        if (draftsListView.getCheckedItemCount() <= 0) {
            showNotSelectedFormDlg(getActivity());
            return;
        }

        CustomAlertDialog alert = new CustomAlertDialog(getActivity());
        alert.setTitle(R.string.delete_saving);
        alert.setMessage(R.string.are_you_delete_selected_saving);
        alert.setPositiveButton(android.R.string.yes, new CustomAlertDialog.ButtonClickListener() {
            @Override
            public void buttonClick() {
                for (int i = draftsListView.getCount() - 1; i >= 0; i--) {
                    if (!draftsListView.isItemChecked(i)) continue;
                    long id = ((TemporaryContractData) draftsListView.getItemAtPosition(i)).id;
                    // Each checked sample draft in guest mode gives a toast and stays; every other
                    // checked draft is removed from the store.
                    if (guestModeManager.isGuestMode && id == TempStoreManager.GUEST_MODE_SAMPLE_SAVE) {
                        Toast.makeText(getActivity(), R.string.not_delete_sample_form, Toast.LENGTH_SHORT).show();
                    } else {
                        tempStoreManager.remove(id);
                    }
                }
                // Reloads once, after all removals, with the filter that was showing.
                executeViewMode(latestViewMode);
            }
        });
        alert.setNegativeButton(android.R.string.no, null);
        alert.show();
    }

    /**
     * Edit mode uses multiple choice and shows the edit bar; either switch clears the checks.
     */
    private void setUsingEditMode(boolean editMode) {
        isUsingEditMode = editMode;
        editModeButton.setChecked(editMode);
        editModeLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The adapter shows or hides each row's check box to match.
        draftsAdapter.usingEditMode(editMode);
        draftsListView.setChoiceMode(editMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        initDraftListView(false);
        updateSelectState();
    }

    private void updateSelectState() {
        // Example: with 3 rows checked, isSomethingSelected becomes true, the button reads
        // select_all_cancel and the counter is formatted with 3.
        isSomethingSelected = draftsListView.getCheckedItemCount() > 0;
        selectAllButton.setText(isSomethingSelected ? R.string.select_all_cancel : R.string.select_all);
        selectedCounterTextView.setText(String.format(getString(R.string.total_count_items_of_list_selected),
                draftsListView.getCheckedItemCount()));
    }

    @Override
    protected String getCountOfViewMode(int viewMode) {
        // Any mode other than online or offline gets the "all" title. Example: VIEW_OFFLINE with 4
        // rows in the adapter formats offline_storage with 4, the count of the filtered list.
        int titleId = viewMode == VIEW_ONLINE ? R.string.online_storage
                : viewMode == VIEW_OFFLINE ? R.string.offline_storage : R.string.all_storage;
        return String.format(getString(titleId), draftsAdapter.getCount());
    }
}
