/*
 * Turns the current contract, or one that failed to send, into a TemporaryContractData entry and
 * stores it through the application's TempStoreManager. The public methods first gather recording
 * bytes, either from the given files or from the paths in PublicDataContainer.recordDataList. They
 * then call a private saveContract or saveContractWithPen, which picks an existing or fresh entry,
 * fills its metadata, encrypts the form, attachments and records with SimpleCryptoUtil, saves it
 * and reports the outcome to a SaveContractListener. The pen variants also attach the draw, undo
 * and redo maps, and guest mode decides which entry is reused.
 */
package net.fenvedex.eform.util.draft;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.DrawData;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.re.util.ReVoiceController;
import net.fenvedex.eform.util.ConvertUtils;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.VoiceRecordUtil;

public class SaveContractDataWorker {
    private TempStoreManager tempStoreManager;
    private EFormApplication appData;
    private GuestModeManager guestModeManager;

    private VoiceRecordUtil mVoiceRecordUtil;
    private ReVoiceController mReVoiceController;

    /**
     * The recorder utility is set up here so the save methods can stop a running recording before
     * its file is read.
     */
    public SaveContractDataWorker(Context context) {
        appData = EFormApplicationCaster.getApplicationData(context);
        tempStoreManager = appData.getTempStoreManager();
        mVoiceRecordUtil = VoiceRecordUtil.getInstance();
        mVoiceRecordUtil.init(context);
        mReVoiceController = ReVoiceController.getInstance(context);
        guestModeManager = GuestModeManager.getInstance();
    }

    /**
     * Stores a contract that could not be sent, with its timestamp, which is what
     * TempStoreManager.getFailList selects on.
     */
    public void saveFailedSendingContract(long id, String tempName, FormBean formBean, ArrayList<byte[]> attachmentList, List<File> recordFileList, long failedSendingTimeStamp, boolean isAutoSave, SaveContractListener listener) {
        List<byte[]> recordList = new ArrayList<byte[]>();
        // If any file can't be read the list is cleared, so the entry is saved with no recordings
        // rather than only some of them.
        for (File recordFile : recordFileList) {
            try {
                recordList.add(ConvertUtils.fileToBytes(recordFile));
            } catch (IOException e) {
                Log.e(appData.getPackageName(), "Converting record resources failed.");
                recordList.clear();
                break;
            }
        }

        try {
            // By position, updatingContract and offlineWritten are false and isAutoSave goes into
            // smsCompleted.
            saveContract(id, tempName, formBean, attachmentList, recordList, failedSendingTimeStamp, false, false, isAutoSave, listener);
        } catch (NullPointerException e) {
            Log.e(appData.getPackageName(), "Database Manage Object (object container) is null.");
            listener.onSavedContract(false, e.getMessage());
        }
    }

    public void saveFailedSendingContractWithPen(long id, String tempName, FormBean formBean, ArrayList<byte[]> attachmentList, List<File> recordFileList, long failedSendingTimeStamp, boolean isAutoSave, HashMap<String, ArrayList<DrawData>> drawScreenMap, HashMap<String, ArrayList<DrawData>> undoScreenMap, HashMap<String, ArrayList<DrawData>> redoScreenMap, SaveContractListener listener) {
        List<byte[]> recordList = new ArrayList<byte[]>();
        for (File recordFile : recordFileList) {
            try {
                recordList.add(ConvertUtils.fileToBytes(recordFile));
            } catch (IOException e) {
                Log.e(appData.getPackageName(), "Converting record resources failed.");
                recordList.clear();
                break;
            }
        }

        try {
            saveContractWithPen(id, tempName, formBean, attachmentList, recordList, failedSendingTimeStamp, false, false, isAutoSave, drawScreenMap, undoScreenMap, redoScreenMap, listener);
        } catch (NullPointerException e) {
            Log.e(appData.getPackageName(), "Database Manage Object (object container) is null.");
            listener.onSavedContract(false, e.getMessage());
        }
    }

    /**
     * Saves the contract held in appData; when appData.formBean is null nothing is saved and the
     * listener is not called.
     */
    public void saveContract(long id, String tempName, boolean isAutoSave,
                             boolean isRecording, SaveContractListener listener) {

        // An empty list keeps the loop below and the recordList assignment from failing when no
        // recordings exist yet.
        if (PublicDataContainer.recordDataList == null) {
            PublicDataContainer.recordDataList = new ArrayList<RecordDataBean>();
        }

        // Both recorders are stopped only when the caller reports a recording under way, so the
        // files read below are not still being written.
        if(isRecording && mVoiceRecordUtil.isRecording())
            mVoiceRecordUtil.stopRecord(null);
        if(isRecording && mReVoiceController.isRecorderRunning())
            mReVoiceController.recordStop();
        List<byte[]> recordList = new ArrayList<byte[]>();
        // Unlike the failed-sending path, a read failure just stops the loop and keeps the bytes
        // already read.
        for (RecordDataBean recordDataBean : PublicDataContainer.recordDataList) {
            File recordFile = new File(recordDataBean.recordFilePath);
            try {
                recordList.add(ConvertUtils.fileToBytes(recordFile));
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }

        if (appData.formBean != null) {
            appData.formBean.recordList = PublicDataContainer.recordDataList;
            try {
                // By position, timestamp 0 marks the entry as not failed, isAutoSave becomes
                // updatingContract so an auto-save reuses the AUTO_SAVE entry,
                // AppData.isOfflineMode becomes offlineWritten, and smsCompleted is false.
                saveContract(id, tempName, appData.formBean, appData.attachmentData.attachmentList, recordList, 0, isAutoSave, AppData.isOfflineMode, false, listener);
            } catch (NullPointerException e) {
                e.printStackTrace();
                listener.onSavedContract(false, e.getMessage());
            }
        }
    }

    /**
     * Choosing the entry and reading formBean.name happen before the try block, so their
     * NullPointerException propagates. Failures inside the try become a false result instead.
     */
    private void saveContract(long id, String tempName, FormBean formBean, ArrayList<byte[]> attachmentList, List<byte[]> recordList, long failedSendingTimeStamp, boolean updatingContract, boolean offlineWritten, boolean smsCompleted, SaveContractListener listener) throws NullPointerException {

        TemporaryContractData temporaryContractData = null;

        // In guest mode the id and updatingContract arguments are not used; the entry is chosen
        // from the form alone.
        if (guestModeManager.isGuestMode) {
            temporaryContractData = getGuestModeContractData(formBean);
        } else {
            temporaryContractData = getDefaultContractData(id, updatingContract);
        }

        temporaryContractData.tempName = tempName;
        temporaryContractData.name = formBean.name; // name of contract form.
        temporaryContractData.failedSendingTimeStamp = failedSendingTimeStamp;
        // saveTime is the value TemporaryContractData.compareTo orders entries by.
        temporaryContractData.saveTime = System.currentTimeMillis();
        temporaryContractData.isOfflineWritten = offlineWritten;
        temporaryContractData.isSMSCompleted = smsCompleted;

        // errorMessage stays "success" only when save returns normally; otherwise it takes the
        // exception's message, which may be null.
        String errorMessage = "success";
        boolean result = false;

        try {
            // Each part is serialized and encrypted into its own byte array; if any step throws,
            // save is never reached.
            temporaryContractData.contractForm = SimpleCryptoUtil.byteEncrypt(formBean);
            temporaryContractData.attachments = SimpleCryptoUtil.byteEncrypt(attachmentList);
            temporaryContractData.records = SimpleCryptoUtil.byteEncrypt(recordList);
            tempStoreManager.save(temporaryContractData);
            result = true;
        } catch (CloneNotSupportedException e) {
            errorMessage = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }

        if (listener != null) {
            listener.onSavedContract(result, errorMessage);
        }
    }

    public void saveContractWithPen(long id, String tempName, boolean isAutoSave,
                                    boolean isRecording, HashMap<String, ArrayList<DrawData>> drawScreenMap, HashMap<String, ArrayList<DrawData>> undoScreenMap, HashMap<String, ArrayList<DrawData>> redoScreenMap, SaveContractListener listener) {
        if (PublicDataContainer.recordDataList == null) {
            PublicDataContainer.recordDataList = new ArrayList<RecordDataBean>();
        }

        if(isRecording && mVoiceRecordUtil.isRecording())
            mVoiceRecordUtil.stopRecord(null);
        if(isRecording && mReVoiceController.isRecorderRunning())
            mReVoiceController.recordStop();

        List<byte[]> recordList = new ArrayList<byte[]>();
        for (RecordDataBean recordDataBean : PublicDataContainer.recordDataList) {
            File recordFile = new File(recordDataBean.recordFilePath);
            try {
                recordList.add(ConvertUtils.fileToBytes(recordFile));
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }

        if (appData.formBean != null) {
            appData.formBean.recordList = PublicDataContainer.recordDataList;
            try {
                // Same positional mapping as in saveContract: isAutoSave becomes updatingContract
                // and AppData.isOfflineMode becomes offlineWritten.
                saveContractWithPen(id, tempName, appData.formBean, appData.attachmentData.attachmentList, recordList, 0, isAutoSave, AppData.isOfflineMode, false, drawScreenMap, undoScreenMap, redoScreenMap, listener);
            } catch (NullPointerException e) {
                e.printStackTrace();
                listener.onSavedContract(false, e.getMessage());
            }
        }
    }

    private void saveContractWithPen(long id, String tempName, FormBean formBean, ArrayList<byte[]> attachmentList, List<byte[]> recordList, long failedSendingTimeStamp, boolean updatingContract, boolean offlineWritten, boolean smsCompleted, HashMap<String, ArrayList<DrawData>> drawScreenMap, HashMap<String, ArrayList<DrawData>> undoScreenMap, HashMap<String, ArrayList<DrawData>> redoScreenMap, SaveContractListener listener) throws NullPointerException {
        TemporaryContractData temporaryContractData = null;

        if (guestModeManager.isGuestMode) {
            temporaryContractData = getGuestModeContractData(formBean);
        } else {
            temporaryContractData = getDefaultContractData(id, updatingContract);
        }

        temporaryContractData.tempName = tempName;
        temporaryContractData.name = formBean.name; // name of contract form.
        temporaryContractData.failedSendingTimeStamp = failedSendingTimeStamp;
        temporaryContractData.saveTime = System.currentTimeMillis();
        temporaryContractData.isOfflineWritten = offlineWritten;
        temporaryContractData.isSMSCompleted = smsCompleted;
        // The drawing maps are stored as given, not encrypted like the form, attachments and
        // records.
        temporaryContractData.drawMap = drawScreenMap;
        temporaryContractData.drawUndoMap = undoScreenMap;
        temporaryContractData.drawRedoMap = redoScreenMap;


        String errorMessage = "success";
        boolean result = false;

        try {
            temporaryContractData.contractForm = SimpleCryptoUtil.byteEncrypt(formBean);
            temporaryContractData.attachments = SimpleCryptoUtil.byteEncrypt(attachmentList);
            temporaryContractData.records = SimpleCryptoUtil.byteEncrypt(recordList);
            tempStoreManager.save(temporaryContractData);
            result = true;
        } catch (CloneNotSupportedException e) {
            errorMessage = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }

        if (listener != null) {
            listener.onSavedContract(result, errorMessage);
        }
    }

    public interface SaveContractListener {
        void onSavedContract(boolean isSuccess, String errorMessage);
    }

    /**
     * Picks the entry a non-guest save will overwrite or create, and stamps it with the current
     * user and server.
     */
    public TemporaryContractData getDefaultContractData(long id, boolean updatingContract) {
        TemporaryContractData temporaryContractData = new TemporaryContractData();

        // updatingContract overrides the caller's id with AUTO_SAVE (1).
        if (updatingContract) {
            id = TempStoreManager.AUTO_SAVE; // updating contract uses the auto-save slot
        }
        // An id of 0 or less keeps the fresh object, whose id stays 0 (NORMAL_SAVE), so
        // TempStoreManager.save assigns a new id.
        if (id > 0) {
            temporaryContractData = tempStoreManager.get(id);
        }
        // A positive id with no stored entry falls back to AUTO_SAVE; for example, a missing id 5
        // ends up saved under id 1.
        if (temporaryContractData == null) {
            temporaryContractData = new TemporaryContractData();
            temporaryContractData.id = TempStoreManager.AUTO_SAVE;
        }

        // Set on every save, including reused entries, so getFailList matches whoever saved last.
        temporaryContractData.userId = PublicDataContainer.currentUserId;
        temporaryContractData.serverDataBean = PublicDataContainer.currentServerData;

        return temporaryContractData;
    }

    /**
     * Only a form whose id is "Sample" reuses the GUEST_MODE_SAMPLE_SAVE (2) entry. Any other form
     * keeps the fresh object with id 0 and gets a new id on save, and a null formBean.id throws
     * here.
     */
    public TemporaryContractData getGuestModeContractData(FormBean formBean) {
        TemporaryContractData temporaryContractData = new TemporaryContractData();

        if (formBean.id.equals("Sample")) {
            temporaryContractData = tempStoreManager.get(TempStoreManager.GUEST_MODE_SAMPLE_SAVE);
        }
        if (temporaryContractData == null) {
            temporaryContractData = new TemporaryContractData();
            temporaryContractData.id = TempStoreManager.GUEST_MODE_SAMPLE_SAVE;
        }

        temporaryContractData.userId = "guest";
        temporaryContractData.serverDataBean = new ServerDataBean();

        return temporaryContractData;
    }
}
