/*
 * Fetches one page of brochure covers and returns them to a ContentDownloader.GetCoversCallBack,
 * setting each cover's isFavorite flag from the favorites cached in PublicDataContainer. The short
 * overload fills in the range end, and the long one posts the request under REQUEST_TAG_BROCHURE.
 * The listener then turns result.brochures into beans with Gson. Replies that fail the
 * DuplicateLoginUtil check produce no callback. A reply flagged unsuccessful gives an empty list,
 * and a network error gives a null list.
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
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

class BrochureCoversGetter extends BaseNetworkModule {

    /**
     * Page length for the one-argument overload: from 40 requests the range 40 to 60.
     */
    private static final int DEFAULT_LAST_COUNT = 20;
    private static final String JSON_KEY_BROCHURES = "brochures";

    public BrochureCoversGetter(Context context) {
        super(context);
    }

    public void getItemList(int from, final ContentDownloader.GetCoversCallBack callBack) {
        this.getItemList(from, from + DEFAULT_LAST_COUNT, callBack);
    }

    public void getItemList(int from, int to, final ContentDownloader.GetCoversCallBack callBack) {
        // Paging parameters are built by EntityUtil.getFormList, the same builder FormCoversGetter
        // uses; only the URL and tag differ.
        RequestUtil.executeStringRequest(ContentDownloader.REQUEST_TAG_BROCHURE,
                URLAddressUtils.getURL(context, R.string.url_get_brochure_covers),
                EntityUtil.getFormList(from, to, currentLoginData, currentServerData),
                new Response.Listener<String>() {
                    public void onResponse(String responseString) {
                        JsonParsingUtil jpu = new JsonParsingUtil(responseString);
                        String message = jpu.getResponseMessage();

                        if (!DuplicateLoginUtil.isValidToken(context, message)) {
                            return;
                        }

                        List<BrochureCoverBean> brochures = new ArrayList<BrochureCoverBean>();
                        BrochureCoverBean tempBcb;
                        if (!jpu.getResponseSuccess()) {
                            callBack.getCoversCallBack(false, message, brochures);
                            return;
                        }
                        // Expects result.brochures to be a JSON array on success. A missing key or
                        // a non-object result throws from Gson rather than reporting failure
                        // through callBack.
                        JsonArray tempJsonArray = jpu.getResponseResult().getAsJsonObject().get(JSON_KEY_BROCHURES).getAsJsonArray();
                        Gson tempGson = new Gson();

                        for (JsonElement myJson : tempJsonArray) {
                            tempBcb = tempGson.fromJson(myJson, BrochureCoverBean.class);
                            // Any value Gson read for isFavorite is overwritten here; only an id
                            // found among the cached favorites turns it on.
                            tempBcb.isFavorite = false;

                            // Linear scan for each brochure, so the cost grows with brochures
                            // times favorites; the break stops at the first matching id.
                            for (FavoritesNetworkManager.FavoritesData tempFD : PublicDataContainer.favorites) {
                                if (tempFD.id.equals(tempBcb.id)) {
                                    tempBcb.isFavorite = true;
                                    break;
                                }
                            }
                            brochures.add(tempBcb);
                        }

                        // The items are parsed only after the success flag has been read, so a
                        // failed reply yields an empty list.
                        callBack.getCoversCallBack(jpu.getResponseSuccess(), message, brochures);
                    }
                },
                new ResponseErrorWorker(context, new ResponseCallBack() {
                        public void callBack(boolean isSuccess, String message) {
                            // The error path forwards whatever flag and message the error worker
                            // reports, with a null list rather than an empty one.
                            callBack.getCoversCallBack(isSuccess, message, null);
                        }
                    })
        );
    }

    @Override
    protected void init() {
    }
}
