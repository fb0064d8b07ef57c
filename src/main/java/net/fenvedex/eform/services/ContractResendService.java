/*
 * Retries sending contracts stored as failed, one pass per minute while the service runs.
 * onStartCommand posts run() on a Handler created in onCreate. run() loads the fail list unless a
 * pass is still in progress, and always reschedules itself. A pass walks the list from the last
 * entry backward: each entry is decrypted, its recordings are written to a work directory, and
 * everything is sent. The send callback either drops the entry and continues from the new end, or
 * counts and saves the failure and moves to the previous entry. The sending flag stays true until
 * the walk runs off the front of the list or finds it empty.
 */
package net.fenvedex.eform.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.draft.DraftsRecordFileContainer;
import net.fenvedex.eform.util.draft.SimpleCryptoUtil;
import net.fenvedex.eform.util.draft.TempStoreManager;
import net.fenvedex.eform.util.draft.TemporaryContractData;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.contract.sender.ContractSender;

/*
 * 자동 재전송을 요청하는 계약서 전송 서비스
 */

public class ContractResendService extends Service implements Runnable {

    /**
     * 60,000 ms, the delay between passes.
     */
    private static final int ONE_MINUTES_TO_MILLISECONDS = 1000 * 60;

    private DraftsRecordFileContainer contractResourcesController;
    private List<TemporaryContractData> filteredCurrentUsersContracts;
    private TempStoreManager tempStoreManager;
    private Handler handler;
    private ContractSender contractSender;
    /**
     * True while a pass is walking the list. run() does not load a new list until it is false
     * again, so a new pass does not start over one still running.
     */
    private boolean sending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        handler = new Handler();

        tempStoreManager = EFormApplicationCaster.getApplicationData(this).getTempStoreManager();
        contractSender = new ContractSender(getApplicationContext());
        contractResourcesController = new DraftsRecordFileContainer(this);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(getPackageName(), "contract resend service start.");

        if (handler == null) {
            handler = new Handler();
        }

        try {
            // Removing any pending run before posting makes a repeated start command restart the
            // cycle at once instead of stacking extra one-minute loops.
            handler.removeCallbacks(this);
            handler.post(this);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(getPackageName(), "contract resend service destroy.");

        if (handler != null) {
            // Removing the pending run ends the one-minute cycle.
            handler.removeCallbacks(this);
        }
        handler = null;

        tempStoreManager = null;
        contractSender = null;

        super.onDestroy();
    }

    @Override
    public void run() {
        // Sends the current user's failed contracts, then looks again a minute later.
        if (!sending) {
            // A null list leaves sending false, so the next tick simply tries again.
            filteredCurrentUsersContracts = tempStoreManager.getFailList();
            if (filteredCurrentUsersContracts != null) {
                sending = true;
                sendContracts();
            }
        }
        // Posted on every tick, including while a pass is still busy.
        handler.postDelayed(this, ONE_MINUTES_TO_MILLISECONDS);
    }

    /**
     * 임시저장 되었던 계약서들을 목록의 끝에서부터 전송합니다.
     */
    private void sendContracts() {
        // Starts from the last element, so for [A, B, C] the first contract sent is C.
        if (filteredCurrentUsersContracts.size() > 0) {
            sendContract(filteredCurrentUsersContracts.get(filteredCurrentUsersContracts.size() - 1));
        } else {
            sending = false;
        }
    }

    /**
     * 임시저장 되었던 계약서들을 실패한 계약서 바로 앞의 계약서부터 전송합니다.
     * @param currentItemIndex  실패한 계약서 위치 정보
     */
    private void sendContracts(int currentItemIndex) {
        try {
            // Sends the entry before the failed one. With [A, B] and a failure at B (index 1), A
            // at index 0 is sent next; a failure at A asks for get(-1), and the resulting
            // IndexOutOfBoundsException ends the pass.
            sendContract(filteredCurrentUsersContracts.get(currentItemIndex - 1));
        } catch (IndexOutOfBoundsException e) {
            Log.e(getPackageName(), "no has re-transfer target(s).");
            sending = false;
        }
    }

    /**
     * 임시저장된 계약서를 전송합니다.
     * @param data              임시저장된 계약서
     */
    private void sendContract(final TemporaryContractData data) {
        // The index is taken before sending so that the failure paths can step to the entry before
        // it.
        final int currentItemIndex = filteredCurrentUsersContracts.indexOf(data);
        if (data.contractResendCount == null) {
            // Entries without a counter start at 0 so the failure paths can increment it.
            data.contractResendCount = 0;
        }

        final List<File> recordFileList = new ArrayList<>();
        try {
            FormBean contractForm = (FormBean) SimpleCryptoUtil.byteDecrypt(data.contractForm);
            final ArrayList attachments = (ArrayList) SimpleCryptoUtil.byteDecrypt(data.attachments);

            final ArrayList recordDataList = (ArrayList) SimpleCryptoUtil.byteDecrypt(data.records);
            contractResourcesController = new DraftsRecordFileContainer(this);
            // The files found afterwards in the resend work directory are what get sent as
            // recordings.
            contractResourcesController.writeDataListToFiles(contractForm.recordList, recordDataList, DraftsRecordFileContainer.DraftOpener.CONTRACT_RESEND_SERVICE);

            // If the directory cannot be listed, listFiles() returns null and addAll throws; the
            // outer catch then treats this as a failed attempt.
            Collections.addAll(recordFileList, new File(contractResourcesController.getContractResendWorkPath()).listFiles());

            contractSender.sendContract(
                    contractForm,
                    attachments,
                    recordFileList,
                    null,
                    data.isSMSCompleted,
                    new BaseNetworkModule.ResponseCallBack() {
                        @Override
                        public void callBack(boolean result, String message) {
                            // The temporary record files are deleted whatever the result, before
                            // the next contract writes its own.
                            for (File f : recordFileList) {
                                f.delete();
                            }

                            if (result) {
                                Log.i(getPackageName(), "'fail contract' send complete.");

                                // The in-memory list is shortened before sendContracts() so the
                                // next send picks the new last entry. The stored copy is removed
                                // afterwards, and a NullPointerException there is only logged.
                                filteredCurrentUsersContracts.remove(data);
                                sendContracts();

                                try {
                                    tempStoreManager.remove(data.id);
                                } catch (NullPointerException e) {
                                    loggingAboutContractSaver(e);
                                }
                            } else {
                                Log.e(getPackageName(), "retry next sending time.");
                                // The attempt is counted and saved back so the stored entry keeps
                                // its retry count; the walk then moves to the previous entry.
                                data.contractResendCount++;

                                try {
                                    tempStoreManager.save(data);
                                } catch (NullPointerException e) {
                                    loggingAboutContractSaver(e);
                                }

                                sendContracts(currentItemIndex);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // Any exception while decrypting, writing records or starting the send is handled like
            // a rejected send: delete files, count, save, step back.
            for (File f : recordFileList) {
                f.delete();
            }
            Log.e(getPackageName(), "retry next sending time.");
            data.contractResendCount++;

            try {
                tempStoreManager.save(data);
            } catch (NullPointerException le) {
                loggingAboutContractSaver(le);
            }

            sendContracts(currentItemIndex);
        }
    }

    /**
     * 임시저장 실패 로그
     * @param e     임시저장 실패 로그 Exception
     */
    private void loggingAboutContractSaver(Exception e) {
        // Falls back to a fixed text when the exception carries no message, as a bare
        // NullPointerException does.
        String loggingMessage = e.getMessage();
        if (loggingMessage == null || loggingMessage.length() <= 0) {
            loggingMessage = "error from save contract data worker";
        }

        Log.e(getPackageName(), "failed to saving contract.");
        Log.e(getPackageName(), loggingMessage);
    }
}
