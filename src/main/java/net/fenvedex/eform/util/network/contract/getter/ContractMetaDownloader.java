/*
 * Fetches a contract's form metadata from the server and turns it into a FormBean whose resources,
 * fields and events are ready to show. getMeta sends the request, and its response listener wraps
 * the contract item, renewal flag and raw response in a MetaBean for the FormFieldCreate
 * background task. That task builds the form, builds each resource's fields, attaches parsed
 * events to matching fields and reads the sequence settings. It then calls getResourceImages,
 * which fetches each resource image not already on disk and reports through the caller's callback
 * when downloadingCounter falls to zero. The counter is shared state on this downloader, set by
 * init and again at the start of each getResourceImages call.
 */
package net.fenvedex.eform.util.network.contract.getter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.main.AbstractMainActivity;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.factory.FieldFactory;
import net.fenvedex.eform.model.reference.eventfactories.BaseEvent;
import net.fenvedex.eform.model.reference.eventfactories.CalculatorEvent;
import net.fenvedex.eform.model.reference.eventfactories.CorticonEvent;
import net.fenvedex.eform.model.reference.eventfactories.EmailEvent;
import net.fenvedex.eform.model.reference.eventfactories.EventFactory;
import net.fenvedex.eform.model.reference.eventfactories.FieldEvent;
import net.fenvedex.eform.model.reference.eventfactories.HttpEvent;
import net.fenvedex.eform.model.reference.eventfactories.HttpTouchEvent;
import net.fenvedex.eform.model.reference.eventfactories.MergeEvent;
import net.fenvedex.eform.model.reference.eventfactories.PostEvent;
import net.fenvedex.eform.model.reference.eventfactories.PostTouchEvent;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.ResourceFileController;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.BinaryResourceDownloader;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;
import net.fenvedex.eform.util.network.corticon.CorticonData;
import net.fenvedex.eform.util.network.sequence.HttpSequence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 폼 메타 정보 다운로드 컨트롤러.
 */
class ContractMetaDownloader extends BaseNetworkModule {
    /**
     * 폼 메타 정보 전송용 bean.
     */
    class MetaBean {
        public ContractItem contractData;
        public boolean isRenewal;
        /**
         * Raw response body. It is parsed into JsonParsingUtil for the form result, and parsed
         * again later to read the top-level sequence object.
         */
        public String response;
    }

    /**
     * Does the parsing and field building off the main thread. The callback is invoked from the
     * background thread or from the later download callbacks, not from onPostExecute.
     */
    class FormFieldCreate extends AsyncTask<MetaBean, Void, String> {
        ContractGetter.GetContractCallBack callBack;

        public FormFieldCreate(ContractGetter.GetContractCallBack callBack) {
            this.callBack = callBack;
        }

        /**
         * The progress indicator is hidden whether the task finishes or is cancelled. The cast
         * requires that the context given to this module is an AbstractMainActivity.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            ((AbstractMainActivity)context).getIndicator(null).setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            ((AbstractMainActivity)context).getIndicator(null).setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(MetaBean... params) {
            // Only the first MetaBean is read; getMeta always passes exactly one.
            final ContractItem contractData = params[0].contractData;
            final String response = params[0].response;

            final Gson gson = new Gson();
            JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(response);

            // On success the form is built; otherwise the server message is checked against the
            // login token before the caller is told anything.
            if(jsonParsingUtil.getResponseSuccess()){
                // Makes sure the folder for form resource images exists before resources are built
                // and their images downloaded.
                ResourceFileController.createFormResourceImageFolder(context);

                final JsonElement formElement = jsonParsingUtil.getResponseResult();

                // Gson fills the bean from the form JSON. Identity, path, name and display options
                // are then set from the contract list item regardless of what the JSON held.
                final FormBean formBean = gson.fromJson(formElement, FormBean.class);
                formBean.id = contractData.formId;
                formBean.contractPath = contractData.preparedContractPath;
                formBean.name = contractData.formName;
                formBean.optimizeRate = contractData.optimizeRate;
                formBean.requiredGPS = contractData.showGPS;
                formBean.useAuthCheck = contractData.useAuthCheck;
                // A renewal request marks the form RENEWAL, and anything else is treated as COPY.
                // This status is passed to the field factory for every resource.
                formBean.contractStatus = params[0].isRenewal ? ContractStatus.RENEWAL : ContractStatus.COPY;
                formBean.isFullRecording = contractData.isFullRecording;

                // Every top-level entry is stored as a form property, resource objects included.
                // This happens before the FieldFactory receives the properties, so the factory
                // sees the complete set.
                Set<Map.Entry<String, JsonElement>> formMetaSet = formElement.getAsJsonObject().entrySet();
                for (Map.Entry<String, JsonElement> entry : formMetaSet) {
                    formBean.addFormProperty(entry.getKey(), entry.getValue());
                }

                // One FieldFactory instance serves every resource of this form and is built with
                // the form's font size.
                final FieldFactory fieldFactory = new FieldFactory(formBean.fontSize);
                fieldFactory.setFormProperties(formBean.formProperties);

                try {
                    Iterator<Map.Entry<String, JsonElement>> keys = formElement.getAsJsonObject().entrySet().iterator();
                    // controlsByResourceId keeps each resource's raw controls array for the
                    // second, event-building pass. ancestorIds maps a resource's
                    // ancestorResourceId to its local id. For example, a resource with
                    // ancestorResourceId A1 and id R1 adds A1 -> R1, and an event that points at
                    // A1 is later rewritten to R1.
                    Map<String, JSONArray> controlsByResourceId = new HashMap<String, JSONArray>();
                    Map<String, String> ancestorIds = new HashMap<String, String>();

                    // Every top-level object entry with a "controls" array is read as a resource;
                    // other entries, such as scalar form properties, are skipped.
                    while(keys.hasNext()) {
                        Map.Entry<String, JsonElement> resourceEntry = keys.next();
                        final JsonElement jsonResourceDetail = resourceEntry.getValue();
                        if(!jsonResourceDetail.isJsonObject() || !jsonResourceDetail.getAsJsonObject().has("controls")){
                            continue;
                        }
                        /**
                         * new resource bean 생성 부분.
                         */
                        final ResourceBean resourceDetailBean = gson.fromJson(jsonResourceDetail, ResourceBean.class);
                        // The controls are re-serialised from the Gson tree into an org.json array
                        // because both the field factory and the event pass below read JSONArray.
                        final JSONArray jsonControls = new JSONArray(jsonResourceDetail.getAsJsonObject().get("controls").toString());

                        // 필드목록 처리
                        resourceDetailBean.fieldList = fieldFactory.create(jsonControls, resourceDetailBean, formBean.contractStatus);
                        resourceDetailBean.group = fieldFactory.getCheckBaseGroup();

                        if(formBean.resources == null){
                            formBean.resources = new ArrayList<>();
                        }

                        // Keyed by local id so the second pass can find the controls for each
                        // resource in formBean.resources.
                        controlsByResourceId.put(resourceDetailBean.id, jsonControls);
                        // 서버와 로컬간 계약서 리소스 ID 변경.
                        ancestorIds.put(resourceDetailBean.ancestorResourceId, resourceDetailBean.id);

                        formBean.resources.add(resourceDetailBean);
                    }

                    // Events are attached in a second pass, after all resources exist. Every
                    // ancestor id must already be in ancestorIds before an event's resource
                    // references can be rewritten, including references to resources listed later
                    // in the response.
                    for(ResourceBean resourceBean : formBean.resources){
                        JSONArray jsonControls = controlsByResourceId.get(resourceBean.id);
                        if(jsonControls == null){
                            continue;
                        }

                        for(int i = 0; i < jsonControls.length(); i++){
                            JSONObject jsonObject = jsonControls.getJSONObject(i);
                            // getJSONArray throws when a control has no events key, which aborts
                            // the whole form with parsingErr. A control with an empty array is
                            // simply skipped.
                            JSONArray jsonEvents = jsonObject.getJSONArray("events");
                            if(jsonEvents.length() <= 0){
                                continue;
                            }

                            String fieldId = jsonObject.getString("fieldId");
                            // A control without fieldValue matches only fields whose value is the
                            // empty string. Fields sharing one fieldId are therefore told apart by
                            // their value.
                            String fieldValue = "";
                            if(jsonObject.has("fieldValue")){
                                fieldValue = jsonObject.getString("fieldValue");
                            }

                            Iterator<AbstractField> fieldIterator = resourceBean.fieldList.iterator();
                            while (fieldIterator.hasNext()){
                                AbstractField abstractField = fieldIterator.next();
                                // Every field matching both id and value gets its own freshly
                                // parsed copy of each event, because the factory is called inside
                                // the field loop.
                                if(abstractField.fieldId.equals(fieldId) && abstractField.fieldValue.equals(fieldValue)) {
                                    for (int j = 0; j < jsonEvents.length(); j++) {
                                        try {
                                            EventFactory eventFactory = new EventFactory();
                                            BaseEvent fieldEvent = eventFactory.create(jsonEvents.getJSONObject(j));

                                            // Events the factory returns as null are dropped
                                            // without logging.
                                            if(fieldEvent != null){
                                                // Touch-triggered HTTP or post events mark the field
                                                // as touchable, independent of which list the event
                                                // is stored in below.
                                                if(fieldEvent instanceof HttpTouchEvent || fieldEvent instanceof PostTouchEvent){
                                                    abstractField.isTouch = true;
                                                }

                                                // target field id edit.
                                                if(fieldEvent.targetField != null){
                                                    // Each resource reference inside an event is
                                                    // rewritten from ancestor id to local id. An id with
                                                    // no entry in ancestorIds becomes null, because
                                                    // Map.get returns null for a missing key.
                                                    fieldEvent.targetField.resourceId = ancestorIds.get(fieldEvent.targetField.resourceId);
                                                }

                                                if(fieldEvent instanceof PostEvent){
                                                    for(FieldEvent.EventDetail.PostField field : ((PostEvent) fieldEvent).postFields){
                                                        field.resourceId = ancestorIds.get(field.resourceId);
                                                    }
                                                }

                                                // Corticon events carry references in both request
                                                // and response element lists, and both are
                                                // rewritten.
                                                if(fieldEvent instanceof CorticonEvent){
                                                    for(CorticonData.Element element : ((CorticonEvent) fieldEvent).corticonData.requestElements){
                                                        element.mappingField.resourceId = ancestorIds.get(element.mappingField.resourceId);
                                                    }
                                                    for(CorticonData.Element element : ((CorticonEvent) fieldEvent).corticonData.responseElements){
                                                        element.mappingField.resourceId = ancestorIds.get(element.mappingField.resourceId);
                                                    }
                                                }

                                                // Only parameters that point at a field have a
                                                // resource id; other parameter kinds are left
                                                // unchanged.
                                                if(fieldEvent instanceof HttpEvent){
                                                    for(FieldEvent.EventDetail.ParamInfo param : ((HttpEvent) fieldEvent).params){
                                                        if(param instanceof FieldEvent.EventDetail.ParamField){
                                                            ((FieldEvent.EventDetail.ParamField) param).value.resourceId = ancestorIds.get(((FieldEvent.EventDetail.ParamField) param).value.resourceId);
                                                        }
                                                    }
                                                }

                                                if(fieldEvent instanceof MergeEvent){
                                                    for(FieldEvent.EventDetail.MergeField field : ((MergeEvent) fieldEvent).mergeFields){
                                                        field.resourceId = ancestorIds.get(field.resourceId);
                                                    }
                                                }

                                                if(fieldEvent instanceof EmailEvent){
                                                    for(FieldEvent.EventDetail.EmailField field : ((EmailEvent) fieldEvent).emailFields){
                                                        field.resourceId = ancestorIds.get(field.resourceId);
                                                    }
                                                }

                                                if(fieldEvent instanceof CalculatorEvent){
                                                    for(FieldEvent.EventDetail.CalculateField field : ((CalculatorEvent) fieldEvent).calculateFields){
                                                        field.resourceId = ancestorIds.get(field.resourceId);
                                                    }
                                                }

                                                // event 구별 및 목록 저장 처리.
                                                if(fieldEvent instanceof EmailEvent){
                                                    // Email events go to sendEvent and HttpTouchEvent to
                                                    // touchEvents; all other events go to fieldEvents.
                                                    abstractField.sendEvent.add(fieldEvent);
                                                } else if(fieldEvent instanceof HttpTouchEvent){
                                                    abstractField.touchEvents.add(fieldEvent);
                                                } else {
                                                    abstractField.fieldEvents.add(fieldEvent);
                                                }
                                            }
                                        } catch (NullPointerException e){
                                            Log.e(context.getPackageName(), String.format("Event option information in %s is unvalidated.", abstractField.fieldId));
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The sequence object is read from the root of the raw response rather than
                    // from the result element used for the form.
                    JsonObject jsonSequence = new JsonParser().parse(response).getAsJsonObject().get("sequence").getAsJsonObject();

                    formBean.formSequenceType = jsonSequence.get("formSequenceType").getAsString();
                    // INTERNAL stores a sequence name and EXTERNAL an HTTP option; any other type
                    // sets neither.
                    if(formBean.formSequenceType.equals("INTERNAL")){
                        formBean.sequenceName = jsonSequence.get("sequence").getAsString();
                    }
                    if(formBean.formSequenceType.equals("EXTERNAL")){
                        formBean.httpOption = gson.fromJson(jsonSequence.get("httpOption"), HttpSequence.class);
                    }
                    // The sequence value always comes from the contract list item, not from the
                    // response.
                    formBean.sequenceValue = contractData.sequenceValue;

                    // With no resources the caller gets noResource with no form, and no image
                    // download starts.
                    if(formBean.resources.size() <= 0){
                        isWorking = false;
                        callBack.getContractCallBack(false, "noResource", null);
                        return null;
                    }

                    // 리소스 배열 정렬 부분.
                    Collections.sort(formBean.resources);

                    /**
                     * 리소스 이미지 가져오는 부분.
                     */
                    getResourceImages(formBean, callBack);
                } catch(JSONException ex){
                    // Malformed controls or missing event arrays end the task here with parsingErr
                    // and no form, so image download never starts.
                    callBack.getContractCallBack(false, "parsingErr", null);
                    ex.printStackTrace();
                }
            } else {
                // The failure message goes to DuplicateLoginUtil. The caller's callback fires only
                // when the token is reported valid, so an invalid token produces no callback from
                // this task.
                String message = jsonParsingUtil.getResponseMessage();
                boolean isTokenValid = DuplicateLoginUtil.isValidToken(context, message);

                if(isTokenValid){
                    callBack.getContractCallBack(false, message, null);
                }
                return "";
            }

            return null;
        }
    }

    /**
     * Number of resource images still pending for the form being loaded. It is set in
     * getResourceImages and decremented only while holding the lock on this downloader.
     */
    private int downloadingCounter;

    public ContractMetaDownloader(Context context){
        super(context);
    }

    @Override
    protected void init() {
        downloadingCounter = 0;
    }

    /**
     * 계약서 및 메타 정보 조회하는 부분.
     * @param contractData 계약서 데이터 배열 정보.
     * @param isRenewal 재작성 여부.
     * @param callBack 콜백 함수.
     */
    public void getMeta(final ContractItem contractData, final boolean isRenewal, final ContractGetter.GetContractCallBack callBack){
        // The request is tagged GET_CONTRACTS, and its URL is built from the contract root. The
        // listener does no parsing itself; parsing runs in a background task. Network errors go
        // through ResponseErrorWorker, and its result is forwarded to the caller with no form.
        RequestUtil.executeStringRequest("GET_CONTRACTS", URLAddressUtils.getFormattingURL(context, R.string.url_get_meta_data, contractData.contractRoot), EntityUtil.getBasedParameters(currentLoginData, currentServerData),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MetaBean metaBean = new MetaBean();

                        metaBean.contractData = contractData;
                        metaBean.isRenewal = isRenewal;
                        metaBean.response = response;

                        // Each response gets a fresh task, because an AsyncTask instance can be
                        // executed only once.
                        new FormFieldCreate(callBack).execute(metaBean);
                    }
                },
                new ResponseErrorWorker(context, new ResponseCallBack() {
                    @Override
                    public void callBack(boolean isSuccess, String msg) {
                        callBack.getContractCallBack(isSuccess, msg, null);
                    }
                }));
    }

    /**
     * 리소스 이미지를 다운로드 하는 부분.
     */
    private void getResourceImages(final FormBean currentForm, final ContractGetter.GetContractCallBack callBack){
        // One BinaryResourceDownloader instance is used for all resources of the form.
        final BinaryResourceDownloader binaryResourceDownloader = new BinaryResourceDownloader(context);
        // The counter starts at the total count; cached resources and finished downloads both
        // decrement it.
        downloadingCounter = currentForm.resources.size();
        // One-element arrays let the anonymous callbacks record the first failure and its message,
        // since captured locals must be effectively final.
        final boolean[] hasFailed = {false};
        final String[] failedMsg = {null};

        for(int i = 0; i < currentForm.resources.size(); i++){
            // Files are named per resource inside the resource folder, so a file left by an
            // earlier load is found here and counted as done.
            String resourceFileName = ResourceFileController.getResourceFileName(currentForm.resources.get(i));
            File resourceFile = new File(ResourceFileController.getResourceFolder(context), resourceFileName);
            // Existing files are skipped and counted down; the callback fires when nothing remains.
            if(resourceFile.isFile()){
                Log.i(context.getPackageName(), "resource image(s) already contained.");
                synchronized (ContractMetaDownloader.this) {
                    downloadingCounter--;
                    if(downloadingCounter == 0) {
                        isWorking = false;
                        // Example: with three resources all cached, the counter goes 3, 2, 1, 0
                        // and the callback fires on the third with success. hasFailed can only be
                        // true at this point if a download that finished earlier had failed.
                        callBack.getContractCallBack(!hasFailed[0], hasFailed[0] ? failedMsg[0] : "resource image(s) already contained.", currentForm);
                    }
                }
                continue;
            }

            // The image is requested by ancestorResourceId but saved under the file name derived
            // from the local resource.
            binaryResourceDownloader.download("GET_CONTRACTS", currentForm.resources.get(i).ancestorResourceId, resourceFile.getAbsolutePath(), new ResponseCallBack() {
                @Override
                public void callBack(boolean isSuccess, String msg) {
                    // Each finished download counts down, as do cached files.
                    synchronized (ContractMetaDownloader.this) {
                        downloadingCounter--;
                        if(!isSuccess && !hasFailed[0]){
                            hasFailed[0] = true;
                            failedMsg[0] = msg;
                        }

                        if(downloadingCounter == 0){
                            // Any earlier failure is reported instead of the last result.
                            isWorking = false;
                            // Example: with two downloads, where the first fails with message E
                            // and the second succeeds, the callback receives false and E together
                            // with the form.
                            callBack.getContractCallBack(!hasFailed[0], hasFailed[0] ? failedMsg[0] : msg, currentForm);
                        }
                    }
                }
            });
        }
    }
}
