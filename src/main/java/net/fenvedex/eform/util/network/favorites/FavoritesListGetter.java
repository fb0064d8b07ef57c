/*
 * Fetches the user's favorites in two chained string requests, forms first and then brochures, and
 * reports both together through one GetFavoritesListCallBack. Form entries are numbered 0 to n-1
 * in server order. Brochure entries continue the numbering from n and take their id from
 * "brochureId". A failed request, a parse failure or a server-reported failure calls back with a
 * null list. When DuplicateLoginUtil.isValidToken rejects the message, neither handler calls back.
 */
package net.fenvedex.eform.util.network.favorites;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

/**
 * <li> 즐겨찾기 데이터를 가져오는 클래스.
 * <li> 즐겨찾기 태그가 붙은 형식별 Content 데이터를 가져온다.
 */
class FavoritesListGetter extends BaseNetworkModule {
    private static final String JSON_KEY_FORMS = "forms";
    private static final String JSON_KEY_BROCHURES = "brochures";

    public FavoritesListGetter(final Context context) {
        super(context);
    }

    @Override
    protected void init() {

    }

    /**
     * <li>서버에서 폼 즐겨찾기와 브로셔 즐겨찾기 목록을 차례로 가져온다.
     * @param callBack
     */
    public void getList(final FavoritesNetworkManager.GetFavoritesListCallBack callBack) {
        // Marks a fetch as running; FavoriteStoredListener.getFavorites clears the flag when the
        // result arrives.
        FavoritesNetworkManager.REQUEST_TAG_USING = true;
        getFormFavorites(callBack);
    }

    private void getFormFavorites(final FavoritesNetworkManager.GetFavoritesListCallBack callBack) {
        RequestUtil.executeStringRequest(FavoritesNetworkManager.REQUEST_TAG, URLAddressUtils.getURL(context, R.string.url_get_favorite_form), EntityUtil.getFavoriteListParams(currentLoginData, currentServerData, 0, Integer.MAX_VALUE),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        List<FavoritesNetworkManager.FavoritesData> favorites = new ArrayList<>();

                        JsonParsingUtil util = new JsonParsingUtil(response);
                        String message = util.getResponseMessage();
                        if (DuplicateLoginUtil.isValidToken(context, message)) {
                            Gson gson = new Gson();
                            // The server's own success flag is used, but a parse failure below
                            // overrides it to false.
                            boolean isSuccess = util.getResponseSuccess();

                            try {
                                JsonObject jsonData = util.getResponseResult().getAsJsonObject();
                                JsonElement segmentElement = jsonData.get(JSON_KEY_FORMS);
                                JsonArray segments = segmentElement.getAsJsonArray();
                                for (int i = 0; i < segments.size(); i++) {
                                    final JsonElement element = segments.get(i);
                                    FavoritesNetworkManager.FavoritesData data = gson.fromJson(element, FavoritesNetworkManager.FavoritesData.class);
                                    // The order value is the position in the server's "forms"
                                    // array.
                                    data.order = i;
                                    favorites.add(data);
                                }
                            } catch (JsonParseException | NullPointerException | IllegalStateException e) {
                                isSuccess = false;
                            }

                            if (isSuccess) {
                                // Brochures are requested only after the forms succeed, and the
                                // form list is passed along to be extended.
                                getBrochureFavorites(favorites, callBack);
                            } else {
                                callBack.getFavorites(isSuccess, message, null);
                            }
                        }
                    }
                },
                new ResponseErrorWorker(context, new ResponseCallBack() {
                    @Override
                    public void callBack(boolean isConnected, String message) {
                        callBack.getFavorites(isConnected, message, null);
                    }
                }));
    }

    private void getBrochureFavorites(final List<FavoritesNetworkManager.FavoritesData> beforeFavorites, final FavoritesNetworkManager.GetFavoritesListCallBack callBack) {
        RequestUtil.executeStringRequest(FavoritesNetworkManager.REQUEST_TAG, URLAddressUtils.getURL(context, R.string.url_get_favorite_brochure), EntityUtil.getFavoriteListParams(currentLoginData, currentServerData, 0, Integer.MAX_VALUE),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The forms list is appended to in place, so the callback receives forms
                        // followed by brochures.
                        List<FavoritesNetworkManager.FavoritesData> favorites = beforeFavorites;

                        JsonParsingUtil util = new JsonParsingUtil(response);
                        String message = util.getResponseMessage();
                        if (DuplicateLoginUtil.isValidToken(context, message)) {
                            Gson gson = new Gson();
                            boolean isSuccess = util.getResponseSuccess();

                            try {
                                JsonObject jsonData = util.getResponseResult().getAsJsonObject();
                                // Brochure order starts after the forms. For example, with 3
                                // forms, the brochures get 3, 4, 5 and so on.
                                int currentOrder = favorites.size();
                                JsonElement segmentElement = jsonData.get(JSON_KEY_BROCHURES);
                                JsonArray segments = segmentElement.getAsJsonArray();
                                for (int i = 0; i < segments.size(); i++) {
                                    final JsonElement element = segments.get(i);
                                    FavoritesNetworkManager.FavoritesData data = gson.fromJson(element, FavoritesNetworkManager.FavoritesData.class);
                                    JsonObject object = element.getAsJsonObject();
                                    // The id comes from "brochureId" and replaces whatever Gson
                                    // read, and the type is marked as brochure.
                                    data.id = object.get("brochureId").getAsString();
                                    data.order = currentOrder + i;
                                    data.type = BrochureCoverBean.TYPE;
                                    favorites.add(data);
                                }
                            } catch (JsonParseException | NullPointerException | IllegalStateException e) {
                                isSuccess = false;
                            }

                            // Even if the forms parsed, a brochure failure yields a null list.
                            callBack.getFavorites(isSuccess, message, isSuccess ? favorites : null);
                        }
                    }
                },
                new ResponseErrorWorker(context, new ResponseCallBack() {
                    @Override
                    public void callBack(boolean isConnected, String message) {
                        callBack.getFavorites(isConnected, message, null);
                    }
                }));
    }
}
