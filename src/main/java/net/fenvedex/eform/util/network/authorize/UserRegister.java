/*
 * Registers a new user. It builds a URL that contains the user code, posts the profile fields, and
 * passes the server's success flag and message straight to the callback. Transport errors go to
 * ResponseErrorWorker with that same callback.
 */
package net.fenvedex.eform.util.network.authorize;

import android.content.Context;

import com.android.volley.Response;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.EformVolley;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;

public class UserRegister extends BaseNetworkModule {

    @Override
    protected void init() {}

    public UserRegister(Context context) {
        super(context);
    }

    public void requestRegister(final String userId, final String userPassword, final String userCode, String userName, String userPhone, String userEmail, final ResponseCallBack responseCallBack) {

        // The Volley setup is initialised with this context before the request is issued, so
        // registration works even when it is the first network call.
        EformVolley.init(context);

        RequestUtil.executeStringRequest(URLAddressUtils.getURL(context, R.string.url_register_user, userCode),
                EntityUtil.getRegisterUserParameters(userId, userPassword, userCode, userName, userPhone, userEmail), new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(response);
                        boolean responseSuccess = jsonParsingUtil.getResponseSuccess();
                        // The message is forwarded whether the flag is true or false. Interpreting
                        // it is left to the caller.
                        String responseCode = jsonParsingUtil.getResponseMessage();

                        responseCallBack.callBack(responseSuccess, responseCode);

                    }

                }, new ResponseErrorWorker(context, responseCallBack));
    }
}
