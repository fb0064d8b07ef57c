/*
 * Uploads a contract's signature entities all at once: register issues one request per entity in a
 * single loop without waiting for replies. Each successful response removes its own entity from
 * the shared entities list, and the callback reports success when that list becomes empty. Each
 * failed response reports to the callback, so several failures mean several calls, and an entity
 * whose request failed stays in the list. An empty list reports true immediately.
 */
package net.fenvedex.eform.util.network.contract.sender;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.databeans.ContractPathData;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

import org.apache.http.entity.mime.MultipartEntity;

class SignRegister extends BaseNetworkModule {

    private List<MultipartEntity> entities;

    public SignRegister(Context context) {
        super(context);
    }

    @Override
    protected void init() {

    }

    public final void registerSignsData(final ContractPathData contractPathData, final FormBean formBean, final ResponseCallBack callBack) {
        entities = getParameters(contractPathData, formBean);
        if (entities.size() > 0) {
            register(contractPathData, callBack);
        } else {
            if (callBack != null)
                callBack.callBack(true, "no sign data(s).");
        }
    }

    private void register(final ContractPathData contractPathData, final ResponseCallBack callBack) {

        // Each listener captures its own entity, so the removal on success targets exactly the
        // entity that request sent, whatever order the replies arrive in.
        for (final MultipartEntity entity : entities) {
            RequestUtil.executeMultipartRequest(
                    "SEND_CONTRACT",
                    ContractSender.getRegisterSignURL(context, contractPathData),
                    entity,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(s);
                            boolean success = jsonParsingUtil.getResponseSuccess();
                            String msg = jsonParsingUtil.getResponseMessage();

                            if (success) {
                                Log.i(context.getPackageName(), "sign(s) register complete.");
                                entities.remove(entity);
                                // Only the response that empties the list reports success; earlier
                                // successes just shrink it.
                                if (entities.size() == 0) {
                                    if (callBack != null) {
                                        callBack.callBack(success, msg);
                                    }
                                }
                            } else {
                                if (!DuplicateLoginUtil.isValidToken(context, msg)) return;

                                Log.e(context.getPackageName(), "failed to sign(s) register.");
                                if (callBack != null) {
                                    callBack.callBack(success, msg);
                                }
                            }
                        }
                    },
                    new ResponseErrorWorker(context, true, callBack)
            );
        }
    }

    /**
     * The return inside finally makes the result non-null: an encoding failure or a null from
     * EntityUtil gives an empty list, which registerSignsData treats as nothing to send.
     */
    private final List<MultipartEntity> getParameters(ContractPathData contractPathData, FormBean formBean) {
        List<MultipartEntity> list = null;
        try {
            list = EntityUtil.getRegisterSignParameters(currentLoginData, currentServerData, contractPathData, formBean);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if (list == null)
                list = new ArrayList<MultipartEntity>();
            return list;
        }
    }
}
