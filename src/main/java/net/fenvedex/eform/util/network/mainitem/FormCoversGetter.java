/*
 * Fetches one page of form covers and returns them through GetCoversCallBack, marking a cover as
 * favorite when its id appears in PublicDataContainer.favorites. Three overloads fill in a default
 * tag, a default range end or both, and all of them end in the four-argument method. That method
 * posts the request with the caller's tag. It checks that result.forms is an array before parsing,
 * then reports the server's success flag together with the parsed list.
 */
package net.fenvedex.eform.util.network.mainitem;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

class FormCoversGetter extends BaseNetworkModule {

    /**
     * Default page length: from 0 gives the range 0 to 20.
     */
    private static final int DEFAULT_LAST_COUNT = 20;
    private static final String JSON_KEY_FORMS = "forms";

    public FormCoversGetter(Context context) {
        super(context);
    }

    public void getItemList(int from, final ContentDownloader.GetCoversCallBack callBack) {
        // Uses REQUEST_TAG_FORM when the caller supplies no tag.
        this.getItemList(ContentDownloader.REQUEST_TAG_FORM, from, from + DEFAULT_LAST_COUNT, callBack);
    }

    public void getItemList(int from, int to, final ContentDownloader.GetCoversCallBack callBack) {
        this.getItemList(ContentDownloader.REQUEST_TAG_FORM, from, to, callBack);
    }

    public void getItemList(Object tag, int from, final ContentDownloader.GetCoversCallBack callBack) {
        this.getItemList(tag, from, from + DEFAULT_LAST_COUNT, callBack);
    }

    public void getItemList(Object tag, int from, int to, final ContentDownloader.GetCoversCallBack callBack) {
        // The caller's tag is passed to RequestUtil unchanged.
        RequestUtil.executeStringRequest(tag, URLAddressUtils.getURL(context, R.string.url_get_form_covers),
                EntityUtil.getFormList(from, to, currentLoginData, currentServerData),
                new Response.Listener<String>() {
                    public void onResponse(String responseString) {
                        JsonParsingUtil jpu = new JsonParsingUtil(responseString);
                        String message = jpu.getResponseMessage();

                        // A failed token check ends here with no callback.
                        if (!DuplicateLoginUtil.isValidToken(context, message)) {
                            return;
                        }

                        List<FormCoverBean> forms = new ArrayList<FormCoverBean>();
                        FormCoverBean tempFcb;
                        // Requires result.forms to be an array. If it is absent, the callback
                        // reports failure with no list.
                        JsonElement tempResult = jpu.getResponseResult();
                        // Each step is guarded, so a null result, a result that is not an object,
                        // or a forms value that is not an array all take the failure branch
                        // instead of throwing.
                        JsonElement tempForms = tempResult != null && tempResult.isJsonObject()
                                ? tempResult.getAsJsonObject().get(JSON_KEY_FORMS) : null;
                        if (tempForms == null || !tempForms.isJsonArray()) {
                            callBack.getCoversCallBack(false, message, null);
                            return;
                        }
                        JsonArray tempJsonArray = tempForms.getAsJsonArray();
                        Gson tempGson = new Gson();

                        for (JsonElement myJson : tempJsonArray) {
                            tempFcb = tempGson.fromJson(myJson, FormCoverBean.class);
                            // Any value Gson read for isFavorite is overwritten; only an id found
                            // among the cached favorites sets it.
                            tempFcb.isFavorite = false;

                            for (FavoritesNetworkManager.FavoritesData tempFD : PublicDataContainer.favorites) {
                                if (tempFD.id.equals(tempFcb.id)) {
                                    tempFcb.isFavorite = true;
                                    break;
                                }
                            }
                            forms.add(tempFcb);
                        }

                        // A reply flagged unsuccessful that still carries a forms array arrives
                        // here as false with the parsed list, not an empty one.
                        callBack.getCoversCallBack(jpu.getResponseSuccess(), message, forms);
                    }
                },
                new ResponseErrorWorker(context, new ResponseCallBack() {
                    public void callBack(boolean isSuccess, String message) {
                        // A network error forwards the error worker's flag and message with a null
                        // list.
                        callBack.getCoversCallBack(isSuccess, message, null);
                    }
                }));
    }

    /**
     * No per-instance setup is needed; requests use only what BaseNetworkModule holds.
     */
    @Override
    protected void init() {
    }
}
