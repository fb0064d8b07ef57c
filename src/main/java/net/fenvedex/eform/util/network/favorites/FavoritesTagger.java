/*
 * Sends add-to-favorites and remove-from-favorites requests for forms and brochures, one request
 * per call, each tagged "FAVORITE_NETWORK_MANAGER". Each of the four methods takes a URL from a
 * string resource and builds parameters from the login and server data held by BaseNetworkModule
 * plus the item id. It then hands a listener and a ResponseErrorWorker to RequestUtil. Every
 * listener parses the reply, checks the returned message with DuplicateLoginUtil, and then reports
 * the server's success flag and message. When that check fails, the caller's callback is not
 * invoked on that path.
 */
package net.fenvedex.eform.util.network.favorites;

import android.content.Context;

import com.android.volley.Response;

import net.fenvedex.eform.R;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

/**
 * Holds no state of its own; each request reads currentLoginData and currentServerData from
 * BaseNetworkModule when the method is called, since the parameters are built before the request
 * is handed off.
 */
class FavoritesTagger extends BaseNetworkModule {

    public FavoritesTagger(Context context) {
        super(context);
    }

    /**
     * The add and remove methods differ only in URL resource and parameter builder. Both add
     * methods use getAddToFavoritesParams and both delete methods use
     * getDeleteFromFavoritesParams, so a form id and a brochure id are sent the same way.
     */
    public void addToFormFavorites(String formId, final ResponseCallBack callBack) {
        RequestUtil.executeStringRequest("FAVORITE_NETWORK_MANAGER",
                URLAddressUtils.getURL(context, R.string.url_add_to_form_favorites),
                EntityUtil.getAddToFavoritesParams(currentLoginData, currentServerData, formId),
                new Response.Listener<String>() {
                    public void onResponse(String responseString) {
                        JsonParsingUtil jpu = new JsonParsingUtil(responseString);
                        String message = jpu.getResponseMessage();

                        // A false result ends handling here, so callBack receives neither success
                        // nor failure for this reply.
                        if (!DuplicateLoginUtil.isValidToken(context, message)) {
                            // 예외 경우 처리
                            return;
                        }

                        // Success comes from the reply's own flag, so a well-formed reply that
                        // reports failure still reaches callBack, with false.
                        callBack.callBack(jpu.getResponseSuccess(), message);
                    }
                },
                new ResponseErrorWorker(context, callBack)
        );
    }

    public void addToBrochureFavorites(String brochureId, final ResponseCallBack callBack) {
        RequestUtil.executeStringRequest("FAVORITE_NETWORK_MANAGER",
                URLAddressUtils.getURL(context, R.string.url_add_to_brochure_favorites),
                EntityUtil.getAddToFavoritesParams(currentLoginData, currentServerData, brochureId),
                new Response.Listener<String>() {
                    public void onResponse(String responseString) {
                        JsonParsingUtil jpu = new JsonParsingUtil(responseString);
                        String message = jpu.getResponseMessage();

                        if (!DuplicateLoginUtil.isValidToken(context, message)) {
                            // 예외 경우 처리
                            return;
                        }

                        callBack.callBack(jpu.getResponseSuccess(), message);
                    }
                },
                new ResponseErrorWorker(context, callBack)
        );
    }

    /**
     * Removes a form; brochures go through deleteBrochureFavorites, which sends the same kind of
     * parameters to a different URL.
     */
    public void deleteFromFavorites(String formId, final ResponseCallBack callBack) {
        RequestUtil.executeStringRequest("FAVORITE_NETWORK_MANAGER",
                URLAddressUtils.getURL(context, R.string.url_delete_from_favorites),
                EntityUtil.getDeleteFromFavoritesParams(currentLoginData, currentServerData, formId),
                new Response.Listener<String>() {
                    public void onResponse(String responseString) {
                        JsonParsingUtil jpu = new JsonParsingUtil(responseString);
                        String message = jpu.getResponseMessage();

                        if (!DuplicateLoginUtil.isValidToken(context, message)) {
                            // 예외 경우 처리
                            return;
                        }

                        callBack.callBack(jpu.getResponseSuccess(), message);
                    }
                },
                new ResponseErrorWorker(context, callBack)
        );
    }

    public void deleteBrochureFavorites(String brochureId, final ResponseCallBack callBack) {
        RequestUtil.executeStringRequest("FAVORITE_NETWORK_MANAGER",
                URLAddressUtils.getURL(context, R.string.url_delete_brochure_favorites),
                EntityUtil.getDeleteFromFavoritesParams(currentLoginData, currentServerData, brochureId),
                new Response.Listener<String>() {
                    public void onResponse(String responseString) {
                        JsonParsingUtil jpu = new JsonParsingUtil(responseString);
                        String message = jpu.getResponseMessage();

                        if (!DuplicateLoginUtil.isValidToken(context, message)) {
                            // 예외 경우 처리
                            return;
                        }

                        callBack.callBack(jpu.getResponseSuccess(), message);
                    }
                },
                new ResponseErrorWorker(context, callBack)
        );
    }

    /**
     * No setup is done here; everything the requests use comes from BaseNetworkModule.
     */
    @Override
    protected void init() {
    }
}
