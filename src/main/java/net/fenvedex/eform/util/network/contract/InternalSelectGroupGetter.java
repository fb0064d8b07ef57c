/*
 * Fetches every select group in one request and turns the result into a map from group id to its
 * list of SelectOption values. getSelectGroup sends the base login and server parameters to the
 * select-groups URL. The listener checks the duplicate-login token, walks the result array, and
 * hands success, message and map to OnGetSelectGroup. Transport errors reach the same interface
 * through ResponseErrorWorker with an empty map.
 */
package net.fenvedex.eform.util.network.contract;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.R;
import net.fenvedex.eform.model.SelectOption;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

/**
 * セレクトグループ情報を取得する
 */
public class InternalSelectGroupGetter extends BaseNetworkModule {

    /**
     * Keys read from each element of the result array: the group id and its array of option
     * objects.
     */
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_OPTION = "options";

    public static final String REQUEST_TAG = "GET_INTERNAL_SELECT_GROUP";

    public InternalSelectGroupGetter(Context context) {
        super(context);
    }

    @Override
    protected void init() {
    }

    /**
     * The listener answers through onGetSelectGroup at most once per call, and not at all when the
     * token is rejected, since that return comes before the try block.
     */
    public void getSelectGroup(final OnGetSelectGroup onGetSelectGroup) {
        RequestUtil.executeStringRequest(
                URLAddressUtils.getURL(context, R.string.url_select_groups),
                EntityUtil.getBasedParameters(currentLoginData, currentServerData),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseString) {
                        JsonParsingUtil parsingUtil = new JsonParsingUtil(responseString);
                        // The server's success flag is kept as is, so a false flag with a parsable
                        // array still delivers a filled map together with false.
                        boolean success = parsingUtil.getResponseSuccess();
                        String message = parsingUtil.getResponseMessage();
                        if (!DuplicateLoginUtil.isValidToken(context, message)) {
                            return;
                        }
                        Gson gson = new Gson();
                        // Keyed by id in a HashMap, so a group id that appears twice keeps only
                        // the options of its last occurrence, and the map keeps no group order.
                        Map<String, List<SelectOption>> selectOptionMap = new HashMap<>();
                        // A missing "id" or "options" key or a non-array result is reported as a
                        // failure through the callback, like parse and cast errors.
                        try {
                            JsonElement result = parsingUtil.getResponseResult();
                            JsonObject selectGroupObject;
                            JsonArray selectOptions;
                            String selectGroupId;
                            List<SelectOption> selectOptionList;
                            // Each element must be an object holding an id and an options array;
                            // every option object is mapped onto SelectOption by Gson.
                            for (JsonElement selectGroup : result.getAsJsonArray()) {
                                selectGroupObject = selectGroup.getAsJsonObject();
                                selectGroupId = selectGroupObject.get(JSON_KEY_ID).getAsString();
                                selectOptionList = new ArrayList<>();
                                selectOptions = selectGroupObject.getAsJsonArray(JSON_KEY_OPTION);
                                for (JsonElement selectOption : selectOptions) {
                                    selectOptionList.add(
                                            gson.<SelectOption>fromJson(selectOption, SelectOption.class)
                                    );
                                }
                                selectOptionMap.put(selectGroupId, selectOptionList);
                            }
                        } catch (JsonParseException | ClassCastException | IllegalStateException | NullPointerException e) {
                            // The message becomes the exception's message, and the map still holds
                            // the groups parsed before the failing element, e.g. a failure in the
                            // third group leaves the first two in the map.
                            success = false;
                            message = e.getMessage();
                        } finally {
                            // finally runs the callback for every outcome of the try block,
                            // including an exception of a type not caught above, which still
                            // propagates after the callback returns.
                            onGetSelectGroup.getSelectGroup(success, message, selectOptionMap);
                        }
                    }
                },
                new ResponseErrorWorker(context, new ResponseCallBack() {
                    @Override
                    public void callBack(boolean success, String resultMessage) {
                        // Transport failures deliver a new empty map, never null, with the success
                        // flag and message supplied by ResponseErrorWorker.
                        onGetSelectGroup.getSelectGroup(success, resultMessage, new HashMap<String, List<SelectOption>>());
                    }
                })
        );
    }

    /**
     * selectGroups is never null in the calls made here, but it can be partial, so receivers
     * should check success before relying on it.
     */
    public interface OnGetSelectGroup {
        void getSelectGroup(boolean success, String message, Map<String, List<SelectOption>> selectGroups);
    }
}
