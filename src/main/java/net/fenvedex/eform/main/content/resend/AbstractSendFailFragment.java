/*
 * Shows the host activity's list of contracts whose sending failed. The user can resend them all
 * in one pass or delete the checked ones, and check and send state is kept when the view is
 * recreated. onAttach takes the draft store, the guest mode manager and the host, which serves as
 * both MainHandler and IndicatorConnector. onCreateView restores the flags from the bundle, builds
 * the adapter from a copy of the host's list, then runs the subclass hook and reapplies saved
 * checks. A resend pass starts at the last row, and each network callback goes through sendSuccess
 * or sendFail and calls sendContract for the row above. After row 0 it shows one failure dialog if
 * any item failed.
 */
package net.fenvedex.eform.main.content.resend;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.IndicatorConnector;
import net.fenvedex.eform.main.MainHandler;
import net.fenvedex.eform.util.DateUtil;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.draft.DraftsRecordFileContainer;
import net.fenvedex.eform.util.draft.SimpleCryptoUtil;
import net.fenvedex.eform.util.draft.TempStoreManager;
import net.fenvedex.eform.util.draft.TemporaryContractData;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.contract.sender.ContractSender;

public abstract class AbstractSendFailFragment extends Fragment implements View.OnClickListener {

    /**
     * Keys for the bundle written in onSaveInstanceState; all but IS_PROGRESS_VISIBILITY are read
     * back at the top of onCreateView.
     */
    protected static final String IS_PROGRESS_VISIBILITY = "IS_PROGRESS_VISIBILITY";
    protected static final String IS_SELECT_ALL_CHECKED = "IS_SELECT_ALL_CHECKED";
    protected static final String RESEND_FAIL_COUNT = "RESEND_FAIL_COUNT";
    protected static final String TEMP_CHECK_LIST = "TEMP_CHECK_LIST";
    protected static final String IS_EDIT_MODE = "IS_EDIT_MODE";
    protected static final String IS_RESENDING = "IS_RESENDING";

    public static final String TAG_SEND_FAIL_LIST = "SEND_FAIL_LIST";
    public static final String TAG = AbstractSendFailFragment.class.getName();

    protected TempStoreManager tempStoreManager;
    protected IndicatorConnector indicatorConnector;
    protected AutoSendListAdapter adapter;
    protected GuestModeManager guestModeManager;
    protected ListView sendFailListView;
    protected MainHandler mMainHandler;
    /**
     * Maps an item id to its checked state. saveCheckListState fills it just before saving, and
     * initCheckList empties it once the states are applied to the list.
     */
    protected Map<Long, Boolean> tempCheckList;
    protected View returnView;

    protected boolean isSelectAllChecked;
    /**
     * True from the moment a pass starts until its last callback, or until the fragment is found
     * detached; the resend button ignores taps while it is set.
     */
    protected boolean isSending;
    protected boolean isEditMode;
    /**
     * Failures counted during the current pass; it is reset to 0 when the pass ends, so the dialog
     * appears at most once per pass.
     */
    protected int resendFailCount;

    /************************************** LIFECYCLE AREA *****************************************/

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The host activity must implement both MainHandler and IndicatorConnector, otherwise
        // these casts throw ClassCastException.
        this.mMainHandler = (MainHandler) activity;
        this.tempStoreManager = EFormApplicationCaster.getApplicationData(getActivity()).getTempStoreManager();
        this.guestModeManager = GuestModeManager.getInstance();
        this.indicatorConnector = (IndicatorConnector) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The fragment object and its fields survive activity recreation, so send callbacks still
        // reach this instance; the view and adapter are still rebuilt in onCreateView.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {

        /* If the bundle is null, it is the first view creation,
         * so the default values are used.*/
        if (bundle == null) {
            this.isSending = false;
            this.isEditMode = false;
            this.isSelectAllChecked = false;
            this.tempCheckList = new HashMap<>();
            this.resendFailCount = 0;
        } else {
            this.isSending = bundle.getBoolean(IS_RESENDING, false);
            this.isEditMode = bundle.getBoolean(IS_EDIT_MODE, false);
            this.isSelectAllChecked = bundle.getBoolean(IS_SELECT_ALL_CHECKED, false);
            // Restored only when a bundle exists; initCheckList below reads it by item id.
            this.tempCheckList = (HashMap<Long, Boolean>) bundle.getSerializable(TEMP_CHECK_LIST);
            this.resendFailCount = bundle.getInt(RESEND_FAIL_COUNT, 0);
        }

        if (inflater == null)
            inflater = getActivity().getLayoutInflater();

        this.returnView = inflater.inflate(R.layout.send_fail_list_layout, null);

        // Setting the send fail list adapter.
        this.sendFailListView = (ListView) returnView.findViewById(R.id.sendFailListView);
        // Check states come back by item id in initCheckList, not by the list's own row positions.
        this.sendFailListView.setSaveEnabled(false);
        // The adapter holds a copy of the host's list; later refreshes clear it and refill it from
        // the host.
        this.adapter = new AutoSendListAdapter(getActivity(), new ArrayList<>(mMainHandler.getSendFailureList()));
        this.sendFailListView.setAdapter(adapter);

        // Executes each fragment classes own view settings.
        customOnCreateView(inflater, group, bundle);

        // If a pass was running when the state was saved, the indicator is shown again.
        progressBarEnable(isSending);

        if (bundle != null)
            initCheckList();

        updateSelectedItemCount();

        // If no items exist to send list, set the visibility INVISIBLE.
        this.sendFailListView.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.INVISIBLE);

        return returnView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The indicator belongs to the host, so it is hidden here or it would stay visible after
        // this view is gone.
        progressBarEnable(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // It is used to read the send status on the screen parts.
        outState.putBoolean(IS_RESENDING, isSending);

        // It is used to display the default screen by determining the edit mode setting.
        outState.putBoolean(IS_EDIT_MODE, isEditMode);

        // It is used for checking the select all button click status.
        outState.putBoolean(IS_SELECT_ALL_CHECKED, isSelectAllChecked);

        // It is used for saving the each list items check status.
        saveCheckListState();
        // HashMap is Serializable, so the cast holds for the map built by saveCheckListState.
        outState.putSerializable(TEMP_CHECK_LIST, (Serializable) tempCheckList);

        // It is used for resend failed call count.
        outState.putInt(RESEND_FAIL_COUNT, resendFailCount);

        // Saving a visibility parameter by progress state.
        outState.putInt(IS_PROGRESS_VISIBILITY, indicatorConnector.getIndicator("").getVisibility());
    }

    /**
     * Snapshots each row's checked state keyed by item id, so a check follows its item and not its
     * row. Example: rows [id 7, id 3] with only row 1 checked give {7=false, 3=true}. If two rows
     * share an id, the later row's state wins.
     */
    private void saveCheckListState() {

        ListView listView = sendFailListView;
        AutoSendListAdapter adapter = this.adapter;

        Map<Long, Boolean> tempCheckList = new HashMap<>();

        for (int i = 0, size = adapter.getCount(); i < size; i++) {
            SendFailItem item = adapter.getItem(i);
            tempCheckList.put(item.id, listView.isItemChecked(i));
        }

        this.tempCheckList = tempCheckList;
    }

    /**
     * Applies the saved check states by item id and then empties the map. An id missing from the
     * map, such as a failure added since the save, is left unchecked.
     */
    private void initCheckList() {

        Map<Long, Boolean> tempCheckList = this.tempCheckList;
        ListView listView = this.sendFailListView;
        AutoSendListAdapter adapter = this.adapter;

        // Clears every position first, so positions with no matching id do not keep an old check.
        listView.clearChoices();

        for (int i = 0, size = adapter.getCount(); i < size; i++) {

            SendFailItem item = adapter.getItem(i);
            // Boolean.TRUE.equals turns a missing entry (null) into false instead of unboxing
            // null.
            listView.setItemChecked(i, Boolean.TRUE.equals(tempCheckList.get(item.id)));
        }

        tempCheckList.clear();

        this.sendFailListView = listView;
    }

    /****************************************** SEND AREA ******************************************/

    protected final void sendContract() {

        // A pass runs from the last row upward; on an empty list nothing is sent.
        int size = adapter.getCount();
        if (size > 0)
            sendContract(size - 1);
    }


    // Resends the stored contract at the given position; the result handlers continue with the previous items.
    private void sendContract(final int offset) {

        final int adapterSize = adapter.getCount();

        if ((offset >= 0) || (adapterSize > 0)) {

            final SendFailItem sendFailItem;
            try {
                // An offset outside the adapter throws here; the user sees a toast and no callback
                // follows, so the chain of sends stops.
                sendFailItem = adapter.getItem(offset);
            } catch (Exception e) {

                Toast.makeText(getActivity(), getString(R.string.exception_error), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }

            // Looks up the stored contract by the row's id. When it is null, only a log line
            // follows and the chain of sends stops.
            final TemporaryContractData failContract = tempStoreManager.get(sendFailItem.id);
            final FormBean contractForm;

            if (failContract != null) {

                progressBarEnable(true);

                // The counter is a boxed value that can be null; setting it to 0 lets sendFail
                // increment it without unboxing null.
                if (failContract.contractResendCount == null) {
                    failContract.contractResendCount = 0;
                }

                // e is assigned only in the catch block; the try ends with return, so the code
                // after it runs only when something in the try threw.
                Exception e;
                ArrayList<File> recordFiles = new ArrayList<>();
                final List<File> deleteRecordFiles = new ArrayList<>();

                try {
                    contractForm = (FormBean) SimpleCryptoUtil.byteDecrypt(failContract.contractForm);

                    final ArrayList<byte[]> contractAttachments = (ArrayList<byte[]>) SimpleCryptoUtil.byteDecrypt(failContract.attachments);

                    // Ready to send the record file list for resending service.
                    final ArrayList recordList = (ArrayList) SimpleCryptoUtil.byteDecrypt(failContract.records);

                    // Transfer the record data to the data container for resending service.
                    DraftsRecordFileContainer recordFileIo = new DraftsRecordFileContainer(getActivity());
                    // Writes the decrypted record data as files into the resend working directory;
                    // the next lines pick those files up as the attachments to send.
                    recordFileIo.writeDataListToFiles(contractForm.recordList, recordList, DraftsRecordFileContainer.DraftOpener.CONTRACT_RESEND_SERVICE);

                    // Applying the transmitting file list.
                    String resendWorkingDirectoryPath = recordFileIo.getContractResendWorkPath();
                    File resendWorkingDirectory = new File(resendWorkingDirectoryPath);
                    // If the directory does not exist, listFiles returns null and this line
                    // throws, which sends the item down the failure path below.
                    Collections.addAll(recordFiles, resendWorkingDirectory.listFiles());

                    // A separate list of the same files, handed to the callback so they can be
                    // deleted once the send finishes.
                    deleteRecordFiles.addAll(recordFiles);

                    // Updating the record data to this container.
                    PublicDataContainer.recordDataList = contractForm.recordList;

                    // On tablets the stored signature maps are restored and the sender is built
                    // with the extra flag. Both branches handle the result the same way.
                    if (AppData.isTabletDevice) {

                        // Updating the signature data.
                        AppData.drawMap = failContract.drawMap;
                        AppData.drawUndoMap = failContract.drawUndoMap;
                        AppData.drawRedoMap = failContract.drawRedoMap;

                        // Updating the SMS sending information.
                        final boolean isSMSCompleted = failContract.isSMSCompleted;

                        new ContractSender(getActivity(), true).sendContract(contractForm, contractAttachments,
                                recordFiles, null, isSMSCompleted, new BaseNetworkModule.ResponseCallBack() {

                                    @Override
                                    public void callBack(boolean isSuccess, String msg) {

                                        // Cleanup runs before the result is checked, so temp files
                                        // and shared state are reset whether or not the send
                                        // worked.
                                        deleteRecordFiles(deleteRecordFiles);

                                        if (isSuccess) {
                                            sendSuccess(failContract, sendFailItem, offset);
                                        } else {
                                            sendFail(failContract, sendFailItem, offset);
                                        }
                                    }
                                });

                    } else {

                        new ContractSender(getActivity()).sendContract(contractForm, contractAttachments,
                                recordFiles, null, failContract.isSMSCompleted, new BaseNetworkModule.ResponseCallBack() {

                                    @Override
                                    public void callBack(boolean isSuccess, String msg) {

                                        deleteRecordFiles(deleteRecordFiles);

                                        if (isSuccess) {
                                            sendSuccess(failContract, sendFailItem, offset);
                                        } else {
                                            sendFail(failContract, sendFailItem, offset);
                                        }
                                    }
                                });
                    }
                    return;

                } catch (Exception ex) {

                    e = ex;
                }

                e.printStackTrace();

                deleteRecordFiles(deleteRecordFiles);

                progressBarEnable(false);

                // A failure before any request is sent is handled like a failed send, so the pass
                // still moves on to the row above.
                sendFail(failContract, sendFailItem, offset);
            } else {
                Log.e(TAG, "failContract is null.");
            }
        }
    }

    /**
     * Deletes the temporary record files and ignores each delete's return value. It then clears
     * the shared record list and drawing maps; that reset runs even when a delete throws.
     */
    private void deleteRecordFiles(List<File> deleteRecordFiles) {

        try {

            for (File file : deleteRecordFiles)
                file.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }

        PublicDataContainer.clearRecordDataList();

        AppData.drawMap = null;
        AppData.drawUndoMap = null;
        AppData.drawRedoMap = null;
    }

    /**
     * Removes the stored contract and refreshes the adapter from the host. The pass then moves to
     * offset-1; the removal shifts only the rows after it, which the pass has already tried.
     */
    private void sendSuccess(TemporaryContractData failContract, SendFailItem sendFailItem, int offset) {

        try {
            tempStoreManager.remove(failContract.id);
            adapter.remove(sendFailItem);
            mMainHandler.updateMenuList(new Runnable() {

                @Override
                public void run() {

                    adapter.clear();
                    adapter.addAll(mMainHandler.getSendFailureList());
                    adapter.notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the fragment is no longer attached, the pass ends here and the rows above are not
        // sent; the flags are reset so a later resend can start.
        if (isAdded() == false) {
            isSending = false;
            resendFailCount = 0;
            return;
        }

        progressBarEnable(false);

        try {
            updateItemCount();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: offset 2 gives 1 and the pass continues with the row above; offset 0 gives -1
        // and the pass ends.
        int nextIndex = getNextIndex(offset);

        if (nextIndex >= 0) {
            sendContract(nextIndex);

        } else {
            isSending = false;

            // Example: three rows and two failures leave the count at 2, so one dialog is shown
            // and the count goes back to 0.
            if (resendFailCount > 0) {

                resendFailCount = 0;

                if (isAdded())
                    showResendFailDlg();
            }
        }
    }

    private void sendFail(TemporaryContractData failContract, SendFailItem sendFailItem, int offset) {

        // The contract's timestamp and resend counter are updated and saved to the store, and the
        // row is redrawn with the new failure time.
        resendFailCount++;
        failContract.failedSendingTimeStamp = System.currentTimeMillis();
        failContract.contractResendCount++;

        try {
            tempStoreManager.save(failContract);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sendFailItem.failedTime = failContract.failedSendingTimeStamp;
            // update removes the item and inserts it back at the same position, so the row redraws
            // in place. getPosition finds it because equals compares the object with itself after
            // failedTime changed.
            adapter.update(sendFailItem);
            adapter.notifyDataSetChanged();

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (isAdded() == false) {
            isSending = false;
            resendFailCount = 0;
            return;
        }

        progressBarEnable(false);

        int nextIndex = getNextIndex(offset);

        if (nextIndex >= 0) {
            sendContract(nextIndex);
        } else {
            isSending = false;
            if (resendFailCount > 0) {
                resendFailCount = 0;
                if (isAdded())
                    showResendFailDlg();
            }
        }
    }

    /**
     * Does nothing before onAttach has stored the host as indicatorConnector.
     */
    protected final void progressBarEnable(boolean isVisible) {

        if (this.indicatorConnector != null)
            this.indicatorConnector.getIndicator("").setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Walks backwards through the rows so removals from the store keep the remaining indices
     * valid. Each deleted row is removed from the adapter too.
     */
    protected final void selectedItemDelete(View v) {

        ListView listView = this.sendFailListView;
        int count = this.adapter.getCount();

        if (count > 0) {

            for (int i = count - 1; i >= 0; i--) {

                if (listView.isItemChecked(i)) {
                    // ListView keeps checks by position. Once the row is removed, the next item
                    // moves into position i and would otherwise show as checked.
                    listView.setItemChecked(i, false);
                    try {

                        SendFailItem item = adapter.getItem(i);
                        tempStoreManager.remove(item.id);
                        adapter.remove(item);

                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }

            this.adapter.notifyDataSetChanged();
        }
    }

    protected final void setCheckOfList(boolean isSelectAllChecked) {

        AutoSendListAdapter adapter = this.adapter;
        int count = adapter.getCount();

        if (count > 0) {

            // With no rows the flag is left unchanged, so the select-all state only changes when
            // there is something to check.
            this.isSelectAllChecked = isSelectAllChecked;
            for (int i = 0; i < count; i++) {
                sendFailListView.setItemChecked(i, isSelectAllChecked);
            }

            adapter.notifyDataSetChanged();
        }
    }

    protected final void showResendFailDlg() {

        new CustomAlertDialog(getActivity())
                .setTitle(R.string.resend_fail)
                .setMessage(R.string.resend_fail_please_check_your_network_and_server_and_try_again)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    protected final void showNotSelectedDlg() {

        new CustomAlertDialog(getActivity())
                .setTitle(R.string.not_selected_form)
                .setMessage(R.string.please_select_forms)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    private int getNextIndex(int position) {

        // Returns the row above position, or -1 once position is 0 or less; -1 ends the pass.
        int nextSize = position - 1;

        return (nextSize < 0) ? -1 : nextSize;
    }

    /********************************** ABSTRACT & INTERFACE AREA **********************************/

    protected abstract void customOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected abstract void updateSelectedItemCount();

    protected abstract void updateItemCount();

    /**************************************** DATA AREA ********************************************/

    public static class SendFailItem {

        public String formName, sequenceValue;

        public long failedTime, id;

        public int resendCount;

        @Override
        public boolean equals(Object obj) {

            if (obj instanceof SendFailItem) {

                SendFailItem item = (SendFailItem) obj;

                return (this.formName.equals(item.formName)) &&
                        (this.resendCount == item.resendCount) &&
                        (this.failedTime == item.failedTime) &&
                        (this.sequenceValue.equals(item.sequenceValue)) &&
                        (this.id == item.id);
            }

            try {
                throw new Throwable(obj.getClass().getName() + " is not SendFailItem Object.");

            } catch (Throwable e) {

                e.printStackTrace();
            }

            return false;
        }
    }

    public static class AutoSendListAdapter extends ArrayAdapter<SendFailItem> {

        private String mEmptySequence;
        private boolean mIsEditMode = false;

        public AutoSendListAdapter(Context context, List<SendFailItem> list) {

            // Resource 0 is passed because getView inflates its own row layout rather than using
            // the ArrayAdapter default.
            super(context, 0, list);

            // Text shown in place of a null or empty sequence value.
            mEmptySequence = context.getString(R.string.no_sequence);
        }

        public void setEditMode(boolean isEditMode) {

            this.mIsEditMode = isEditMode;
        }

        public boolean getEditMode() {

            return mIsEditMode;
        }

        /**
         * Moves nothing: the item is put back at its old position.
         */
        public void update(SendFailItem item) {

            int offset = getPosition(item);
            remove(item);
            insert(item, offset);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                // Each child view is stored as a tag keyed by its own id, so recycled rows skip
                // findViewById.
                convertView = View.inflate(getContext(), R.layout.send_fail_item_layout, null);
                convertView.setTag(R.id.checkBox, convertView.findViewById(R.id.checkBox));
                convertView.setTag(R.id.formNameTextView, convertView.findViewById(R.id.formNameTextView));
                convertView.setTag(R.id.sequenceTextView, convertView.findViewById(R.id.sequenceTextView));
                convertView.setTag(R.id.failedTimeTextView, convertView.findViewById(R.id.failedTimeTextView));
            }

            SendFailItem item = getItem(position);

            boolean isEmptySequence = (item.sequenceValue == null) || (item.sequenceValue.isEmpty());

            CheckBox checkBox = (CheckBox) convertView.getTag(R.id.checkBox);
            TextView formNameTextView = (TextView) convertView.getTag(R.id.formNameTextView);
            TextView sequenceTextView = (TextView) convertView.getTag(R.id.sequenceTextView);
            TextView failedTimeTextView = (TextView) convertView.getTag(R.id.failedTimeTextView);

            // Checkboxes show only in edit mode; the base fragment and subclass toggle it through
            // setEditMode.
            if (this.mIsEditMode)
                checkBox.setVisibility(View.VISIBLE);
            else
                checkBox.setVisibility(View.GONE);

            formNameTextView.setText(item.formName);
            sequenceTextView.setText(isEmptySequence ? this.mEmptySequence : item.sequenceValue);
            // Tablets show the bare date; phones wrap it in a format string from resources and use
            // the second date pattern.
            failedTimeTextView.setText(AppData.isTabletDevice ?
                    DateUtil.getDateTo(DateUtil.DateType.yyMMdd_HHmm, item.failedTime) :
                    String.format(getContext().getString(R.string.failure_date_str),
                            DateUtil.getDateTo(DateUtil.DateType.yyMMdd_HHmm2, item.failedTime)));
            return convertView;
        }
    }

    /**
     * The four button actions a subclass wires to its own views.
     */
    public interface ButtonControl {

        public void resendClick(View v);

        public void editClick(View v, boolean enableEditMode);

        public void selectAllClick(View v, boolean setSelectAll);

        public void deleteClick(View v);
    }
}
