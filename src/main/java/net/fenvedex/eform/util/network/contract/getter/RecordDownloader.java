/*
 * Downloads a contract's voice recordings, writes each to the app's record folder and collects
 * their details in PublicDataContainer.recordDataList. getContractRecord replaces that list and
 * sets the pending counter to the number of recordings, then starts one request per recording.
 * Each response writes its file, appends a RecordDataBean and counts down. When the counter
 * reaches zero the list is sorted by recording order and the callback receives the form.
 */
package net.fenvedex.eform.util.network.contract.getter;

import android.content.Context;

import com.android.volley.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;

/**
 * 녹음 데이터 다운 전용 컨트롤러.
 */
class RecordDownloader extends BaseNetworkModule {
    private int downloadingItemCounter;

    public RecordDownloader(Context context){
        super(context);
    }

    @Override
    protected void init() {
        downloadingItemCounter = 0;
    }

    public void getContractRecord(final ContractItem contractItem, final FormBean finalContract, final ContractGetter.GetContractCallBack callBack){
        // With no recordings no request is made, so the callback is never called.
        downloadingItemCounter = contractItem.voiceResource.size();
        // A new list replaces any entries kept from a previous contract.
        PublicDataContainer.recordDataList = new ArrayList<>();

        for(ContractItem.VoiceResource voiceResource : contractItem.voiceResource){
            getRecordFiles(voiceResource, finalContract, callBack);
        }
    }

    /**
     * 계약서별 녹음 파일 데이터 다운로드.
     * @param voiceResource 녹음 파일 정보 리소스.
     */
    private void getRecordFiles(final ContractItem.VoiceResource voiceResource, final FormBean currentContract, final ContractGetter.GetContractCallBack callBack) {
        RequestUtil.executeDownloadRequest(
                "GET_CONTRACTS",
                URLAddressUtils.getFormattingURL(context, context.getString(R.string.url_attachments_download), voiceResource.id),
                EntityUtil.getBasedParameters(currentLoginData, currentServerData),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        try {
                            // The file path is the record folder followed by the file name
                            // supplied with the voice resource.
                            File recordFolder = new File(context.getFilesDir() + "/record");
                            String recordFilePath = recordFolder.getAbsolutePath() + String.format("/%s", voiceResource.fileName);
                            File file = new File(recordFilePath);
                            // Canonical paths are compared, so a file name that resolves outside
                            // the record folder, such as one containing .. segments, is rejected.
                            // The IOException then skips writing and listing this recording, but
                            // the counter below still counts down.
                            if(!file.getCanonicalPath().startsWith(recordFolder.getCanonicalPath() + File.separator)) {
                                throw new IOException(String.format("Invalid record file name: %s", voiceResource.fileName));
                            }
                            // FileOutputStream replaces any existing file of the same name.
                            OutputStream outputStream = new FileOutputStream(file);
                            outputStream.write(response);
                            outputStream.flush();
                            outputStream.close();

                            RecordDataBean recordDataBean = new RecordDataBean();

                            recordDataBean.recordFilePath = recordFilePath;
                            recordDataBean.isUseRecordFile = true;
                            recordDataBean.fileName = voiceResource.fileName;
                            // recordOrder drives the final sort; the created value is copied
                            // unchanged.
                            recordDataBean.recordOrder = voiceResource.order;
                            recordDataBean.created = voiceResource.created;

                            // Entries are appended to the shared list, which is reset for each contract.
                            if(PublicDataContainer.recordDataList == null) {
                                PublicDataContainer.recordDataList = new ArrayList<>();
                            }
                            PublicDataContainer.recordDataList.add(recordDataBean);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The count goes down even when saving failed. A single bad file therefore
                        // still lets the load complete, only without its entry.
                        downloadingItemCounter--;

                        if(downloadingItemCounter == 0) {
                            // Sorting runs once, after the last response, because responses may
                            // arrive in any order.
                            ascendingSort();
                            callBack.getContractCallBack(true, "none", currentContract);
                        }
                    }
                },
                new ResponseErrorWorker(context, new ResponseCallBack() {
                    @Override
                    public void callBack(boolean isSuccess, String msg) {
                        // A network error reports failure at once and does not count down, so the
                        // success callback can no longer fire for this contract.
                        callBack.getContractCallBack(false, msg, null);
                    }
                })
        );
    }

    /**
     * 녹음 파일 정렬 부분.
     */
    private static final void ascendingSort(){
        // Sorts the shared list in place by ascending recordOrder; for example, orders 3, 1, 2
        // become 1, 2, 3. Collections.sort is stable, so entries with equal order keep their
        // arrival order.
        Collections.sort(PublicDataContainer.recordDataList, new Comparator<RecordDataBean>() {
            @Override
            public int compare(RecordDataBean d1, RecordDataBean d2) {
                if(d1.recordOrder < d2.recordOrder){
                    return -1;
                } else if(d1.recordOrder > d2.recordOrder){
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }
}
