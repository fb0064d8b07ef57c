/*
 * Downloads all attachment files of a contract in parallel and stores their bytes on the
 * application-wide data object, not on the FormBean. getContractAttachments sets a counter to the
 * number of resources and starts one download per resource. Each successful response appends its
 * bytes to attachmentData.attachmentList and counts down. The response that brings the counter to
 * zero reports success with the unchanged FormBean. ContractGetter uses it as the first stage of
 * its download chain.
 */
package net.fenvedex.eform.util.network.contract.getter;

import android.content.Context;

import com.android.volley.Response;

import java.util.ArrayList;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AttachmentDataBean;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;

/**
 * 展開された帳票に添付ファイルを適用する
 */
class AttachmentDownloader extends BaseNetworkModule {

    /**
     * ダウンロード完了されたか判定するためのカウンタ
     */
    private int downloadingItemCounter;

    public AttachmentDownloader(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        downloadingItemCounter = 0;
    }

    /**
     * 指定契約情報の添付ファイルをダウンロードする
     *
     * @param contract        添付ファイルを適用する対象となる契約情報
     * @param currentContract 添付ファイルを適用する展開された帳票
     * @param callBack        ダウンロード完了後の応答
     */
    public void getContractAttachments(final ContractItem contract, final FormBean currentContract, final ContractGetter.GetContractCallBack callBack) {
        // The counter is instance state shared by all requests in flight, so one instance should
        // handle one contract at a time. For example, three resources set it to 3, and only the
        // third successful response reaches 0.
        downloadingItemCounter = contract.attachmentResourceList.size();
        if (downloadingItemCounter == 0) {
            // 添付ファイルが無い場合はそのまま完了とする
            callBack.getContractCallBack(true, "none", currentContract);
            return;
        }
        for (ContractItem.AttachmentResource attachmentResource : contract.attachmentResourceList) {
            getAttachment(attachmentResource, currentContract, callBack);
        }
    }

    /**
     * 指定添付ファイルリソースからリソース内容を取得する
     *
     * @param resource        添付ファイルリソース
     * @param currentContract 添付ファイルリソースを適用する対象となる展開された帳票
     * @param callBack        ダウンロード完了後の応答
     */
    private void getAttachment(
            final ContractItem.AttachmentResource resource,
            final FormBean currentContract,
            final ContractGetter.GetContractCallBack callBack) {
        // Each request carries ContractGetter's contract-download tag and addresses its attachment
        // by the resource id.
        RequestUtil.executeDownloadRequest(
                ContractGetter.REQUEST_TAG_GET_CONTRACT,
                URLAddressUtils.getFormattingURL(context, context.getString(R.string.url_attachments_download), resource.id),
                EntityUtil.getBasedParameters(currentLoginData, currentServerData),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // The holder and its list are created only when missing, so bytes already
                        // in the list from earlier downloads are kept and new ones are appended
                        // after them.
                        if (EFormApplicationCaster.getApplicationData(context).attachmentData == null) {
                            EFormApplicationCaster.getApplicationData(context).attachmentData = new AttachmentDataBean();
                        }
                        if (EFormApplicationCaster.getApplicationData(context).attachmentData.attachmentList == null) {
                            EFormApplicationCaster.getApplicationData(context).attachmentData.attachmentList = new ArrayList<>();
                        }
                        // Bytes are added in the order the responses arrive, which need not follow
                        // the order of attachmentResourceList.
                        EFormApplicationCaster.getApplicationData(context).attachmentData.attachmentList.add(response);
                        downloadingItemCounter--;
                        if (downloadingItemCounter == 0) {
                            callBack.getContractCallBack(true, "none", currentContract);
                        }
                    }
                },
                new ResponseErrorWorker(context, new ResponseCallBack() {
                    @Override
                    public void callBack(boolean success, String resultMessage) {
                        // Each failed download reports false with a null form on its own. Its item
                        // never counts down, so the success call at zero is not reached, and
                        // several failures give several calls.
                        callBack.getContractCallBack(false, resultMessage, null);
                    }
                })
        );
    }
}
