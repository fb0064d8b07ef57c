/*
 * Downloads every image-control resource of a contract into the application-wide image list and
 * reports once all have arrived. getContractImageControl clears that list and sets the pending
 * counter to the resource count, then starts one request per resource. Each success stores the
 * bytes on the resource, appends it to the list and counts down. The callback gets the form when
 * the counter reaches zero, while a failure reports at once without a form.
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
 * 이미지 컨트롤 다운로드 전용 컨트롤러.
 */
class ImageControlDownloader extends BaseNetworkModule {
    /**
     * Downloads still pending; set to the resource count before any request starts.
     */
    private int downloadingItemCounter;

    public ImageControlDownloader(Context context){
        super(context);
    }

    @Override
    protected void init() {
        downloadingItemCounter = 0;
    }

    /**
     * 계약서 별 이미지 컨트롤 데이터 다운로드
     */
    public void getContractImageControl(final ContractItem contractItem, final FormBean finalContract, final ContractGetter.GetContractCallBack callBack) {
        // With an empty resource list no request is made, so the counter never counts down and the
        // callback is not called.
        downloadingItemCounter = contractItem.imageResourceList.size();
        if(EFormApplicationCaster.getApplicationData(context).imageList == null) {
            EFormApplicationCaster.getApplicationData(context).imageList = new ArrayList<>();
        }
        // Clearing removes images left from a previously loaded contract before new ones are
        // appended.
        EFormApplicationCaster.getApplicationData(context).imageList.clear();
        for(final ContractItem.ImageResource imageResource : contractItem.imageResourceList) {
            getImageControl(contractItem.preparedContractPath.imageControlFolderId, imageResource, finalContract, callBack);
        }
    }

    /**
     * 계약서별 이미지 컨트롤 데이터 다운로드
     */
    private void getImageControl(String folderId, final ContractItem.ImageResource imageResource, final FormBean currentContract, final ContractGetter.GetContractCallBack callBack) {
        // Each request uses the image-control folder id, the OAuth token, the current workspace
        // and the resource itself.
        RequestUtil.executeDownloadRequest(
                "GET_CONTRACTS",
                URLAddressUtils.getFormattingURL(context, context.getString(R.string.url_image_download), folderId),
                EntityUtil.getImageDownloadParam(currentLoginData.tokenInfo.oAuthToken, PublicDataContainer.currentServerData.workspace, imageResource),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        imageResource.data = response;
                        EFormApplicationCaster.getApplicationData(context).imageList.add(imageResource);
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
