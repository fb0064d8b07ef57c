/*
 * Posts the updated form and the record file count to the contract's update URL and turns the JSON
 * reply into a ContractPathData for the caller. The reply is read field by field with Gson: the
 * success flag, a message defaulting to "no message", and the result object, whose
 * originalContractRoot is copied from the request's contractRoot. Failures of every kind,
 * including transport errors passed through an inner ResponseCallBack adapter, reach the
 * three-argument GetContractDataCallBack with success false.
 */
package net.fenvedex.eform.util.network.contract.sender;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.databeans.ContractPathData;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

class UpdateContractRequester extends BaseNetworkModule {

    public UpdateContractRequester(Context context) {
        super(context);
    }

    @Override
    public void init() {

    }

    public final void updateContract(final ContractPathData contractPathData, FormBean formBean, int recordFileCount, final GetContractDataCallBack callBack) {

        RequestUtil.executeStringRequest(
                "SEND_CONTRACT",
                ContractSender.getUpdateContractURL(context, contractPathData),
                EntityUtil.getUpdateContractParameters(
                        PublicDataContainer.currentLoginData,
                        PublicDataContainer.currentServerData,
                        formBean, recordFileCount),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Gson gson = new Gson();
                        // A non-object or malformed body is reported to the callback as a failure.
                        JsonObject jsonObject;
                        try {
                            jsonObject = (JsonObject) new JsonParser().parse(s);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callBack != null) {
                                callBack.callback(false, "no message", null);
                            }
                            return;
                        }

                        boolean success = gson.fromJson(jsonObject.get("success"), boolean.class);
                        String msg = null;
                        ContractPathData result = null;

                        try {
                            msg = gson.fromJson(jsonObject.get("msg"), String.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // This check sits in finally, so it runs whether or not reading msg
                            // threw; when isValidToken returns false the callback is never called.
                            if (!DuplicateLoginUtil.isValidToken(context, msg)) return;

                            if (msg == null)
                                msg = "no message";
                        }
                        // A missing or unmappable result forces success to false. Example: reply
                        // {"success":true,"msg":"ok"} with no result gives a null from Gson, the
                        // assignment throws NullPointerException, and the callback receives
                        // (false, "ok", null).
                        try {
                            result = gson.fromJson(jsonObject.get("result"), ContractPathData.class);
                            result.originalContractRoot = contractPathData.contractRoot;
                        } catch (Exception e) {
                            success = false;
                            e.printStackTrace();
                        }

                        if (success)
                            Log.v(context.getPackageName(), "success to getting contract paths id");
                        else
                            Log.v(context.getPackageName(), "failed to getting contract paths id");

                        if (callBack != null) {
                            callBack.callback(success, msg, result);
                        }
                    }
                },
                new ResponseErrorWorker(
                        context,
                        true,
                        new ResponseCallBack() {
                            // Adapts the two-argument error callback to GetContractDataCallBack,
                            // reporting failure with a null result.
                            @Override
                            public void callBack(boolean success, String msg) {
                                if (callBack != null) {
                                    callBack.callback(false, msg, null);
                                }
                            }
                        }
                )
        );
    }

    /**
     * isSuccessToGetData is false for every transport error, malformed body, server failure or
     * unusable result.
     */
    public interface GetContractDataCallBack {
        public void callback(boolean isSuccessToGetData, String msg, ContractPathData result);
    }
}
