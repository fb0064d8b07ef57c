/*
 * Asks the server to email a contract to the given address, reading login and server data straight
 * from PublicDataContainer. Any response reaches the callback as success with an empty message;
 * the body is not parsed, so only errors routed through ResponseErrorWorker report failure.
 */
package net.fenvedex.eform.util.network.contract.sender;

import android.content.Context;

import com.android.volley.Response;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ContractPathData;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;

class SendEmailRequester extends BaseNetworkModule {

    public SendEmailRequester(Context context) {
        super(context);
    }

    @Override
    protected void init() {

    }

    public void requestSendEmail(ContractPathData contractData, String email, final ResponseCallBack callBack) {
        RequestUtil.executeStringRequest("SEND_CONTRACT",
                URLAddressUtils.getURL(context, R.string.url_send_email),
                EntityUtil.getSendEmailParameters(
                        PublicDataContainer.currentLoginData,
                        PublicDataContainer.currentServerData,
                        contractData,
                        email),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // callBack is used here without a null check, so callers must pass one.
                        callBack.callBack(true, "");
                    }
                },
                new ResponseErrorWorker(context, callBack)
        );
    }
}
