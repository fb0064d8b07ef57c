/*
 * Holds the state and behaviour shared by the draft storage screens, leaving view setup and
 * counter text to subclasses. In onCreate it restores or initialises the view mode, edit and
 * offline flags, and creates the adapter around the allItems list. onCreateView inflates the
 * common layout and then calls the subclass hook. filterItems rebuilds the shown list on a worker
 * thread and swaps it in on the UI thread. openStorageContract decrypts a stored draft into the
 * shared EFormApplication and PublicDataContainer state and starts the screen that continues the
 * form.
 */
package net.fenvedex.eform.main.content.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.AttachmentDataBean;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.MainHandler;
import net.fenvedex.eform.phone.OfflinePreViewActivity;
import net.fenvedex.eform.phone.OnlinePreViewActivity;
import net.fenvedex.eform.re.activities.ReOfflineFillFormActt;
import net.fenvedex.eform.re.activities.ReOnlineFillFormActt;
import net.fenvedex.eform.util.draft.DraftsRecordFileContainer;
import net.fenvedex.eform.util.draft.SimpleCryptoUtil;
import net.fenvedex.eform.util.draft.TempStoreManager;
import net.fenvedex.eform.util.draft.TemporaryContractData;

/**
 * 서식 보관함 - 공통으로 쓰이는 Field 정의
 */
public abstract class AbstractStorageFragment extends Fragment {


    /**
     * These keys and the literal "isOfflineMode" key pair onSaveInstanceState with onCreate; the
     * same literal is also read from the arguments.
     */
    protected final static String LATEST_VIEW_MODE = "latestViewMode";
    protected final static String USING_EDIT_MODE = "USING_EDIT_MODE";

    public final static String TAG_DRAFTS_MENU_FRAGMENT = "DRAFTS_MENU_FRAGMENT";
    public static final String TAG_TEMP_CONTRACT_NAME = "tempContractName";

    /**
     * Values of latestViewMode: filterItems keeps every item for VIEW_ALL, only offline-written
     * items for VIEW_OFFLINE and only the others for VIEW_ONLINE. Any other value keeps nothing.
     */
    protected final static int VIEW_ALL = 0;
    protected final static int VIEW_ONLINE = 1;
    protected final static int VIEW_OFFLINE = 2;
    protected static final String IS_SELECT_ALL = "IS_SELECT_ALL";


    protected TextView itemCounterTextView;       // 저장된 서식 갯수 출력
    protected ListView draftsListView;            // 저장된 서식 아이템 List 출력
    protected boolean isUsingEditMode;

    protected StorageItemAdapter draftsAdapter;
    protected MainHandler mMainHandler;

    protected EFormApplication eFormApplication;
    protected TempStoreManager tempStoreManager;


    protected GuestModeManager guestModeManager;
    protected int latestViewMode;
    /**
     * The list the adapter displays. It is created once per onCreate and only cleared and refilled
     * in place, on the UI thread by filterItems, so the adapter keeps the same reference.
     */
    protected List<TemporaryContractData> allItems;
    protected boolean isSomethingSelected;
    protected long lastClickTime = 0;
    protected boolean isOfflineMode;
    protected View returnView;



    /**
     * Called at the end of onCreateView, after returnView, itemCounterTextView and draftsListView
     * are set, so subclasses can use them.
     */
    protected abstract void customOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Supplies the counter text that filterItems shows after each refresh.
     */
    protected abstract String getCountOfViewMode(int latestViewMode);

    // 단말 종류와 오프라인 여부에 따라 서식을 열 Activity 선택
    public Class<?> getActivityClass() {
        if (AppData.isTabletDevice) {
            return isOfflineMode ? ReOfflineFillFormActt.class : ReOnlineFillFormActt.class;
        }
        return isOfflineMode ? OfflinePreViewActivity.class : OnlinePreViewActivity.class;
    }

    protected static final int LAYOUT_ID = R.layout.drafts_list_layout;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement MainHandler or this cast throws; filterItems uses it to
        // toggle the busy indicator.
        mMainHandler = (MainHandler) activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments. On first creation getArguments() is read without a
        // null check, so the fragment must be created with arguments; a missing isOfflineMode key
        // means online.
        if (savedInstanceState != null) {
            isSomethingSelected = savedInstanceState.getBoolean(IS_SELECT_ALL, false);
            latestViewMode = savedInstanceState.getInt(LATEST_VIEW_MODE, VIEW_ALL);
            isUsingEditMode = savedInstanceState.getBoolean(USING_EDIT_MODE,false);
            isOfflineMode = savedInstanceState.getBoolean("isOfflineMode",false);
        } else {
            isSomethingSelected = false;
            latestViewMode = VIEW_ALL;
            isUsingEditMode = false;
            isOfflineMode = getArguments().getBoolean("isOfflineMode", false);
        }
            // Each onCreate starts from an empty list that stays empty until filterItems fills it.
            allItems = new ArrayList<TemporaryContractData>();
            draftsAdapter = new StorageItemAdapter(getActivity(), allItems);

            eFormApplication = (EFormApplication) getActivity().getApplication();
            tempStoreManager = eFormApplication.getTempStoreManager();      // EFormApplication 에서 데이터 받기

            guestModeManager = GuestModeManager.getInstance();

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (inflater == null) {
            inflater = getActivity().getLayoutInflater();
        }

        returnView = inflater.inflate(LAYOUT_ID, null);        // 서식 보관함 레이아웃
        itemCounterTextView = (TextView) returnView.findViewById(R.id.itemsCounterTextView);
        draftsListView = (ListView) returnView.findViewById(R.id.draftsListView);

        // The explanation text is shown only for guest mode on a tablet; otherwise it keeps the
        // layout's own visibility.
        if (guestModeManager.isGuestMode && AppData.isTabletDevice)
            returnView.findViewById(R.id.menuExplanTextView).setVisibility(View.VISIBLE);

        customOnCreateView(inflater, container, savedInstanceState);

        return returnView;
    }



    @Override
    public void onResume() {
        super.onResume();
        // The adapter is attached on every resume, which is after onCreateView has found
        // draftsListView.
        draftsListView.setAdapter(draftsAdapter);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves exactly the keys that onCreate reads back, so edit mode, the selection flag, the
        // view mode and the offline mode survive recreation.
        outState.putBoolean(USING_EDIT_MODE, isUsingEditMode);
        outState.putBoolean(IS_SELECT_ALL, isSomethingSelected);
        outState.putInt(LATEST_VIEW_MODE, latestViewMode);
        outState.putBoolean("isOfflineMode", isOfflineMode);
        super.onSaveInstanceState(outState);
    }


    /**
     * Decrypts the draft stored under savedIndex into shared state and opens it. The form goes
     * into eFormApplication.formBean, attachments replace the attachment list, and saved
     * recordings are written out to files before the fill or preview activity starts. Any
     * exception is only printed, so on failure no activity starts and the shared state may be left
     * partly updated.
     */
    protected void openStorageContract(long savedIndex) {

        try {

            // savedIndex 에 해당하는 contractForm, attachments, records(=녹음) 데이터를 가져온다.

            TemporaryContractData temporaryContractData = tempStoreManager.get(savedIndex);

            eFormApplication.formBean = (FormBean) SimpleCryptoUtil.byteDecrypt(temporaryContractData.contractForm);
            eFormApplication.isUseDraw = eFormApplication.formBean.isUseDraw;


            // The attachment holder is created once and reused. Its list is always replaced below,
            // with an empty list when the draft has no attachments, so a previously opened form's
            // attachments do not remain.
            if (eFormApplication.attachmentData == null)
                eFormApplication.attachmentData = new AttachmentDataBean();
                
            // 첨부 파일이 있는 경우
            if (temporaryContractData.attachments != null) {

                ArrayList totalAttachmentList;
                totalAttachmentList = (ArrayList) SimpleCryptoUtil.byteDecrypt(temporaryContractData.attachments);

                eFormApplication.attachmentData.attachmentList = totalAttachmentList;

            } else {

                eFormApplication.attachmentData.attachmentList = new ArrayList<>();

            }


            // 녹음된 데이터가 있는 경우
            if (temporaryContractData.records != null) {

                // Writes the decrypted recordings to files against the form's recordList; a draft
                // without recordings skips this step.
                List leavedRecordData = (List) SimpleCryptoUtil.byteDecrypt(temporaryContractData.records);
                new DraftsRecordFileContainer(getActivity())
                        .writeDataListToFiles(eFormApplication.formBean.recordList, leavedRecordData, DraftsRecordFileContainer.DraftOpener.DRAFT_MENU);

            }

            // The shared recordDataList is pointed at the opened form's recordList even when the
            // draft had no recordings.
            PublicDataContainer.recordDataList = eFormApplication.formBean.recordList;

            Intent intent = new Intent(getActivity(), getActivityClass());

            // Login, server and time-stamp data are attached only for online drafts.
            if (!isOfflineMode) {
                intent.putExtra("LoginData", PublicDataContainer.currentLoginData);
                intent.putExtra("ServerData", PublicDataContainer.currentServerData);
                intent.putExtra("TimeStampData", PublicDataContainer.timeStampConf);
            }

            // Every opened draft carries its storage index, its name and the IsFromStroage flag
            // set to true.
            intent.putExtra("SAVED_INDEX", savedIndex);
            intent.putExtra(TAG_TEMP_CONTRACT_NAME, temporaryContractData.name);
            intent.putExtra("IsFromStroage", true);

            startActivity(intent);


        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Runs the filtering on a worker thread. The optional afterJob is posted to the UI thread
     * through the same view as the list update, so it runs after it, and it may run after the
     * indicator is already turned off.
     */
    protected void filterItems(final Runnable afterJob) {

        // The indicator is switched on and off from this worker thread, around the whole filtering
        // run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mMainHandler.toggleIndicator(true);
                filterItems();

                if (afterJob != null) {
                    itemCounterTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            afterJob.run();
                        }
                    });
                }
                mMainHandler.toggleIndicator(false);
            }
        }).start();

    }


    /**
     * Runs off the UI thread. It builds the filtered list locally, and allItems, which the adapter
     * reads, is refilled on the UI thread only through the post at the end.
     */
    protected void filterItems() {

        // 쓰레드 에서 수행됨

        final List<TemporaryContractData> filteredItems = new ArrayList<>();
        // The store's items are copied into a local list first, and a null list counts as empty.
        List<TemporaryContractData> list = tempStoreManager.getList();
        List<TemporaryContractData> filteredTempContractList = new ArrayList<>();

        if (list != null) {
            for (TemporaryContractData item : list) {
                filteredTempContractList.add(item);
            }
        }


        // Outside guest mode, the user, server and send-state checks run before the view-mode
        // check. In guest mode only the view mode applies. For example, with VIEW_ONLINE an item
        // of the current user and server whose isOfflineWritten is true is dropped.
        if (!guestModeManager.isGuestMode) {

            for (TemporaryContractData item : filteredTempContractList) {

                // failedSendingTimeStamp 값이 0 이고, userId , serverDataBean 값이 현재 user 와 일치하는 항목만 보여준다.
                if (item.failedSendingTimeStamp == 0 &&
                            item.userId.equals(PublicDataContainer.currentUserId) &&
                            item.serverDataBean.address.equals(PublicDataContainer.currentServerData.address) &&
                            item.serverDataBean.workspace.equals(PublicDataContainer.currentServerData.workspace)) {


                    if (latestViewMode == VIEW_ALL) {
                        filteredItems.add(item);
                    } else if (latestViewMode == VIEW_OFFLINE && item.isOfflineWritten) {
                        filteredItems.add(item);
                    } else if (latestViewMode == VIEW_ONLINE && !item.isOfflineWritten) {
                        filteredItems.add(item);
                    }
            }

            }

        // Guest Mode
        } else {

            for (TemporaryContractData item : filteredTempContractList) {

                if (latestViewMode == VIEW_ALL) {
                    filteredItems.add(item);
                } else if (latestViewMode == VIEW_OFFLINE && item.isOfflineWritten) {
                    filteredItems.add(item);
                } else if (latestViewMode == VIEW_ONLINE && !item.isOfflineWritten) {
                    filteredItems.add(item);
                }
            }
        }

        // Sorting by the items' own ordering and then reversing gives descending order of that
        // ordering.
        Collections.sort(filteredItems);
        Collections.reverse(filteredItems);

        // 수정된 데이터를 반영
        itemCounterTextView.post(new Runnable() {
            @Override
            public void run() {
                allItems.clear();
                allItems.addAll(filteredItems);
                draftsAdapter.notifyDataSetChanged();
                itemCounterTextView.setText(getCountOfViewMode(latestViewMode));
            }
        });
    }



    /**
     * Sets every row from 0 up to the adapter's count to isChecked; the adapter must already be
     * attached, which onResume does.
     */
    protected void initDraftListView(boolean isChecked) {
        for (int i = 0; i < draftsListView.getAdapter().getCount(); i++) {
            draftsListView.setItemChecked(i, isChecked);
        }
    }


    /**
     * Shows a dialog with a title, a message and an OK button that has no listener attached.
     */
    protected void showPermissionDlg(Context context) {
        CustomAlertDialog permissionAlert = new CustomAlertDialog(context);
        permissionAlert.setTitle(R.string.permission_error);
        permissionAlert.setMessage(R.string.you_are_not_allowed_to_fill_form);
        permissionAlert.setPositiveButton(android.R.string.ok, null);
        permissionAlert.show();
    }

    // for 목록에서 서식 선택이 되지 않았을 경우
    protected void showNotSelectedFormDlg(Context context) {
        CustomAlertDialog selectingErrDlg = new CustomAlertDialog(context);
        selectingErrDlg.setTitle(R.string.not_selected_form);
        selectingErrDlg.setMessage(R.string.please_select_forms);
        selectingErrDlg.setPositiveButton(android.R.string.ok, null);
        selectingErrDlg.show();

    }

}
