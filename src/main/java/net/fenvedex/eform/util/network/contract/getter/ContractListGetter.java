/*
 * Fetches the stored contracts that match the search properties and turns each result into a
 * ContractItem with its resource lists. getList sends one request. On a server-side failure it
 * checks the duplicate-login token and answers with an empty list. On success it deserializes
 * every array element, drops cancelled or deleted items, and rebuilds the attachment, image, sign
 * and voice lists from nested JSON objects. Transport errors also answer with an empty list.
 */
package net.fenvedex.eform.util.network.contract.getter;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

/**
 * 作成済み一覧の取得を行うためのユーティリティ
 */
class ContractListGetter extends BaseNetworkModule {

    /**
     * One Gson instance, created in init, serves every element and resource of a response.
     */
    private Gson gsonSerializer;

    public ContractListGetter(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        gsonSerializer = new Gson();
    }

    /**
     * 作成済み一覧を取得する
     *
     * @param searchProperties        取得する作成済み一覧の条件
     * @param getContractListCallBack 作成済み一覧を取得したときのコールバック
     */
    void getList(final ContractGetter.ContractSearchProperties searchProperties, final ContractGetter.GetContractListCallBack getContractListCallBack) {
        // Each request carries ContractGetter's contract-download tag and the base parameters
        // combined with the search properties.
        RequestUtil.executeStringRequest(
                ContractGetter.REQUEST_TAG_GET_CONTRACT,
                URLAddressUtils.getURL(context, R.string.url_get_prepared_list),
                EntityUtil.getPreparedContractListParameters(currentLoginData, currentServerData, searchProperties),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String responseString) {
                        // The list is filled only on the success path; every failure path hands
                        // over an empty list, never null.
                        final List<ContractItem> preparedContractList = new ArrayList<>();

                        JsonParsingUtil parsingUtil = new JsonParsingUtil(responseString);
                        if (!parsingUtil.getResponseSuccess()) {
                            // The token is checked only when the server reports failure; a
                            // rejected token returns without calling the callback.
                            if (!DuplicateLoginUtil.isValidToken(context, parsingUtil.getResponseMessage())) {
                                return;
                            }
                            getContractListCallBack.getContractListCallBack(false, preparedContractList);
                            return;
                        }
                        // The result must be an array of contract objects; any other result throws
                        // here outside any catch, and no callback follows.
                        for (JsonElement contract : parsingUtil.getResponseResult().getAsJsonArray()) {
                            ArrayList<ContractItem.AttachmentResource> attachments = new ArrayList<>();
                            ArrayList<ContractItem.ImageResource> images = new ArrayList<>();
                            ArrayList<ContractItem.SignResource> signs = new ArrayList<>();
                            ArrayList<ContractItem.VoiceResource> voices = new ArrayList<>();

                            // Gson fills the plain fields; the four resource lists are then set
                            // from the nested objects below, replacing whatever Gson put in them.
                            ContractItem tempContractItem = gsonSerializer.fromJson(contract, ContractItem.class);
                            // Items with cancelRequested set, or whose status contains delete in
                            // any letter case, e.g. Deleted, are skipped before their resources
                            // are parsed; status must not be null here.
                            if (!tempContractItem.cancelRequested && !tempContractItem.status.toLowerCase().contains("delete")) {
                                // attachments, images, signs and voices must each be a JSON object
                                // whose values are the resources. Keys are ignored and list order
                                // follows the object's key order, and a kept item missing one of
                                // them throws at entrySet.
                                for (Map.Entry<String, JsonElement> attachment :
                                        contract.getAsJsonObject().getAsJsonObject("attachments").entrySet()) {
                                    JsonElement attachmentObject = attachment.getValue();
                                    attachments.add(
                                            gsonSerializer.fromJson(attachmentObject, ContractItem.AttachmentResource.class));
                                }
                                for (Map.Entry<String, JsonElement> image :
                                        contract.getAsJsonObject().getAsJsonObject("images").entrySet()) {
                                    JsonElement imageObject = image.getValue();
                                    // Image and sign entries are mapped from their nested
                                    // attributes object, while attachment and voice entries are
                                    // mapped from the whole value.
                                    images.add(
                                            gsonSerializer.fromJson(imageObject.getAsJsonObject().get("attributes"), ContractItem.ImageResource.class));
                                }
                                for (Map.Entry<String, JsonElement> sign :
                                        contract.getAsJsonObject().getAsJsonObject("signs").entrySet()) {
                                    JsonElement signObject = sign.getValue();
                                    signs.add(
                                            gsonSerializer.fromJson(signObject.getAsJsonObject().get("attributes"), ContractItem.SignResource.class));
                                }
                                for (Map.Entry<String, JsonElement> voice :
                                        contract.getAsJsonObject().getAsJsonObject("voices").entrySet()) {
                                    JsonElement voiceObject = voice.getValue();
                                    voices.add(
                                            gsonSerializer.fromJson(voiceObject, ContractItem.VoiceResource.class)
                                    );
                                }
                                // Only kept items are added, so the list can be shorter than the
                                // server array, e.g. five results with two deleted give three
                                // items.
                                tempContractItem.attachmentResourceList = attachments;
                                tempContractItem.signResourceList = signs;
                                tempContractItem.imageResourceList = images;
                                tempContractItem.voiceResource = voices;
                                preparedContractList.add(tempContractItem);
                            }
                        }

                        // Logged with the package name as tag, only after every element has been
                        // processed.
                        Log.v(context.getPackageName(), "get prepared list successful.");
                        getContractListCallBack.getContractListCallBack(true, preparedContractList);
                    }
                },
                new ResponseErrorWorker(context, new ResponseCallBack() {
                    @Override
                    public void callBack(boolean success, String resultMessage) {
                        // ResponseErrorWorker's message is dropped; the receiver sees only false
                        // and an empty list.
                        getContractListCallBack.getContractListCallBack(false, new ArrayList<ContractItem>());
                    }
                })
        );
    }

}
