/*
 * Uploads a contract's image-control data to the server one multipart entity at a time.
 * registerImageData builds the entity list from the form, then registerImageControl posts the last
 * entity; each successful response removes it and posts the new last one, so requests run one
 * after another from the end of the list toward the front. The callback fires once: after the
 * final success, on the first failed response, or with true when there is nothing to send.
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

class ImageControlRegister extends BaseNetworkModule {

    /**
     * Pending uploads shared between the entry point and the response listener; it shrinks by one
     * per successful response.
     */
    private List<MultipartEntity> entities;

    public ImageControlRegister(Context context) {
        super(context);
    }

    @Override
    protected void init() {

    }

    /**
     * An empty list, including the one substituted after an encoding failure, reports success
     * without sending any request.
     */
    public final void registerImageData(final ContractPathData contractData, final FormBean formBean, final ResponseCallBack callBack) {
        entities = getParameters(contractData, formBean);
        if (entities.size() > 0) {
            registerImageControl(contractData, getLastEntity(), callBack);
        } else {
            if (callBack != null)
                callBack.callBack(true, "no image control data");
        }
    }

    private void registerImageControl(final ContractPathData contractData, final MultipartEntity entity, final ResponseCallBack callBack) {
        RequestUtil.executeMultipartRequest(
                "SEND_CONTRACT",
                ContractSender.getRegisterImageControlURL(context, contractData),
                entity,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(s);
                        boolean success = jsonParsingUtil.getResponseSuccess();
                        String msg = jsonParsingUtil.getResponseMessage();

                        if (success) {
                            Log.i(context.getPackageName(), "images(s) register complete.");
                            // Removing the entity just sent before picking the next is what
                            // advances the chain; without it getLastEntity would return the same
                            // entity and post it again.
                            entities.remove(entity);
                            if (entities.size() > 0) {
                                registerImageControl(contractData, getLastEntity(), callBack);
                            } else {
                                if (callBack != null) {
                                    callBack.callBack(success, msg);
                                }
                            }
                        } else {
                            // When isValidToken returns false the listener stops here, so neither
                            // the log nor the callback runs.
                            if (!DuplicateLoginUtil.isValidToken(context, msg)) return;

                            Log.e(context.getPackageName(), "failed to image(s) register.");
                            if (callBack != null) {
                                callBack.callBack(success, msg);
                            }
                        }
                    }
                },
                new ResponseErrorWorker(context, true, callBack)
        );
    }

    /**
     * Never returns null: an UnsupportedEncodingException or a null from EntityUtil yields an
     * empty list.
     */
    private final List<MultipartEntity> getParameters(ContractPathData contractData, FormBean formBean) {
        List<MultipartEntity> list = null;
        try {
            list = EntityUtil.getRegisterImageParameters(currentLoginData, currentServerData, contractData, formBean);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if (list == null)
                list = new ArrayList<MultipartEntity>();
        }

        return list;
    }

    /**
     * Requires a non-empty list, otherwise get(-1) throws IndexOutOfBoundsException.
     */
    private MultipartEntity getLastEntity() {
        return entities.get(entities.size() - 1);
    }
}
