/*
 * Downloads every signature of a contract into the application-wide signature list and reports
 * once all are in. getContractSignatures clears that list and sets the pending counter, then
 * requests each signature from the contract's sign folder. Each success stores the bytes on the
 * signature, appends it and counts down. Reaching zero passes the form to the callback, while a
 * failure reports at once without a form.
 */
package net.fenvedex.eform.util.network.contract.getter;

import android.content.Context;

import com.android.volley.Response;

import java.util.ArrayList;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;

/**
 * 서명 데이터 다운로드 전용 컨트롤러.
 */
class SignatureDownloader extends BaseNetworkModule {
    /**
     * Signature downloads still pending; set to the signature count before any request starts.
     */
    private int downloadingItemCounter;

    public SignatureDownloader(Context context){
        super(context);
    }

    @Override
    protected void init() {
        downloadingItemCounter = 0;
    }

    public void getContractSignatures(final ContractItem contractItem, final FormBean finalContract, final ContractGetter.GetContractCallBack callBack) {
        // With an empty signature list no request is made and the callback does not fire.
        downloadingItemCounter = contractItem.signResourceList.size();
        if(EFormApplicationCaster.getApplicationData(context).signList == null) {
            EFormApplicationCaster.getApplicationData(context).signList = new ArrayList<>();
        }
        // Clearing removes signatures left from a previously loaded contract.
        EFormApplicationCaster.getApplicationData(context).signList.clear();
        for(final ContractItem.SignResource signature : contractItem.signResourceList) {
            getSignatures(contractItem.preparedContractPath.signFoldersFolderId, signature, finalContract, callBack);
        }
    }

    private void getSignatures(String folderId, final ContractItem.SignResource signature, final FormBean currentContract, final ContractGetter.GetContractCallBack callBack) {
        // Each request uses the sign folder id, the OAuth token, the current workspace and the
        // signature itself.
        RequestUtil.executeDownloadRequest(
                "GET_CONTRACTS",
                URLAddressUtils.getFormattingURL(context, context.getString(R.string.url_sign_download), folderId),
                EntityUtil.getSignDownloadParam(currentLoginData.tokenInfo.oAuthToken, PublicDataContainer.currentServerData.workspace, signature),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        signature.data = response;
                        EFormApplicationCaster.getApplicationData(context).signList.add(signature);
                        downloadingItemCounter--;
                        if(downloadingItemCounter == 0) {
                            callBack.getContractCallBack(true, "none", currentContract);
                        }
                    }
                },
                new ResponseErrorWorker(context, new ResponseCallBack() {
                    @Override
                    public void callBack(boolean isSuccess, String msg) {
                        // Errors do not count down, so once one download fails the counter cannot
                        // reach zero and only this failure is reported.
                        callBack.getContractCallBack(false, msg, null);
                    }
                }));
    }
}
