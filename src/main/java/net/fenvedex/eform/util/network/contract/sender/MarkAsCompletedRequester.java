/*
 * Sends one form-encoded request that marks a contract as completed, passing onlyThisBranch
 * through to EntityUtil's parameter builder. The JSON reply decides the outcome: success reports
 * true with the fixed text "success" instead of the server message, and failure reports false with
 * the server message. Transport errors go to ResponseErrorWorker with the same callback.
 */
package net.fenvedex.eform.util.network.contract.sender;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ContractPathData;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

class MarkAsCompletedRequester extends BaseNetworkModule {

    public MarkAsCompletedRequester(Context context) {
        super(context);
    }

    @Override
    public void init() {

    }

    /**
     * callBack may be null; each use of it is guarded.
     */
    public void markingComplete(final ContractPathData contractData, final ResponseCallBack callBack, boolean onlyThisBranch) {
        RequestUtil.executeStringRequest("SEND_CONTRACT",
                URLAddressUtils.getURL(context, R.string.url_mark_as_completed),
                EntityUtil.getMarkAsCompletedParameters(currentLoginData, currentServerData, contractData, onlyThisBranch),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(s);
                        boolean success = jsonParsingUtil.getResponseSuccess();
                        String msg = jsonParsingUtil.getResponseMessage();

                        if (success) {
                            Log.i(context.getPackageName(), "markAsComplete request complete.");
                            if (callBack != null) {
                                callBack.callBack(success, "success");
                            }
                        } else {
                            // A false from isValidToken ends handling here with no log and no
                            // callback, so a caller waiting on the callback gets no answer on that
                            // path.
                            if (!DuplicateLoginUtil.isValidToken(context, msg)) return;

                            Log.e(context.getPackageName(), "markAsComplete request failed.");
                            if (callBack != null) {
                                callBack.callBack(false, msg);
                            }
                        }
                    }
                },
                new ResponseErrorWorker(context, true, callBack)
        );
    }
}
