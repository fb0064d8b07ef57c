/*
 * Turns the bundled guest-mode JSON resources into app beans. Each public method takes an already
 * opened raw stream, reads it fully into a string and parses it with Gson, mostly under a
 * top-level "result" object. The list parsers mark favorites by comparing ids against
 * PublicDataContainer.favorites. getForm also builds fields and events for each resource through
 * FieldFactory and EventFactory, and getBrochure copies the referenced PDF into internal storage.
 * Parse exceptions caught inside the try blocks end parsing, and the result built so far is
 * returned.
 */
package net.fenvedex.eform.guestmode.data;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.main.content.resend.AbstractSendFailFragment;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.factory.FieldFactory;
import net.fenvedex.eform.model.reference.eventfactories.BaseEvent;
import net.fenvedex.eform.model.reference.eventfactories.EmailEvent;
import net.fenvedex.eform.model.reference.eventfactories.EventFactory;
import net.fenvedex.eform.model.reference.eventfactories.HttpTouchEvent;
import net.fenvedex.eform.model.reference.eventfactories.PostTouchEvent;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestModeDataPasser {
    /**
     * JSON keys shared by the parsers; the list and form documents are read from under RESULT.
     */
    public static final String RESULT = "result";
    public static final String FORMS = "forms";
    public static final String BROCHURES = "brochures";

    public static final String ID = "id";
    public static final String RESOURCES = "resources";
    public static final String CONTROLS = "controls";
    public static final String EVENTS = "events";

    public static final String FIELD_ID = "fieldId";
    public static final String FIELD_VALUE = "fieldValue";

    //Brochure Form 구분을 위한 ID
    public static final String BROCHURE_ID = "brochureId";

    /**
     * for open file by resource name
     */
    public static final String FILE_NAME = "fileName";

    /**
     * Used only by copyPDFFile, to find raw resources and to write into internal storage.
     */
    private Context context;

    public GuestModeDataPasser(Context context) {
        this.context = context;
    }

    /**
     * Gson maps the whole document straight onto SendFailItem, without unwrapping RESULT as the
     * list parsers do.
     */
    public AbstractSendFailFragment.SendFailItem getSendFailList(InputStream rawInputStream) {
        Gson gson = new Gson();
        String jsonString = getStringOfInputStream(rawInputStream);

        return gson.fromJson(jsonString, AbstractSendFailFragment.SendFailItem.class);
    }

    public ContractItem getRegisterFormList(InputStream rawInputStream) {
        Gson gson = new Gson();
        String jsonString = getStringOfInputStream(rawInputStream);

        return gson.fromJson(jsonString, ContractItem.class);
    }

    /**
     * Reads result.forms and sets each entry's order to its index, so the first form gets 0. A
     * JsonParseException keeps only the entries parsed before it.
     */
    public List<FavoritesNetworkManager.FavoritesData> getFormFavoriteList(InputStream rawInputStream) {
        String jsonString = getStringOfInputStream(rawInputStream);
        List<FavoritesNetworkManager.FavoritesData> favoritesDatas = new ArrayList<>();

        JsonObject jsonObject = (JsonObject) new JsonParser().parse(jsonString);
        Gson gson = new Gson();
        try {
            JsonElement jsonElement = jsonObject.get(RESULT).getAsJsonObject().get("forms");
            for(int i=0; i<jsonElement.getAsJsonArray().size(); i++) {
                JsonElement jsonForm = jsonElement.getAsJsonArray().get(i);
                FavoritesNetworkManager.FavoritesData formFavorite = gson.fromJson(jsonForm, FavoritesNetworkManager.FavoritesData.class);

                formFavorite.order = i;
                favoritesDatas.add(formFavorite);
            }
        } catch (JsonParseException e) {
            String errorMessage = e.getMessage();
        }

        return favoritesDatas;
    }

    /**
     * firstOrder offsets the orders so brochures continue after forms: firstOrder 3 gives 3, 4, 5.
     * Each id is taken from the entry's brochureId key, and the type is set to the brochure type.
     */
    public List<FavoritesNetworkManager.FavoritesData> getBrochureFavoriteList(InputStream rawInputStream, int firstOrder) {
        String jsonString = getStringOfInputStream(rawInputStream);
        List<FavoritesNetworkManager.FavoritesData> favoritesDatas = new ArrayList<>();

        JsonObject jsonObject = (JsonObject) new JsonParser().parse(jsonString);
        Gson gson = new Gson();
        try {
            JsonElement jsonElement = jsonObject.get(RESULT).getAsJsonObject().get(BROCHURES);
            for(int i=0; i<jsonElement.getAsJsonArray().size(); i++) {
                JsonElement jsonBrochure = jsonElement.getAsJsonArray().get(i);
                FavoritesNetworkManager.FavoritesData brochureFavorite = gson.fromJson(jsonBrochure, FavoritesNetworkManager.FavoritesData.class);
                brochureFavorite.id = jsonBrochure.getAsJsonObject().get(BROCHURE_ID).getAsString();
                brochureFavorite.order = firstOrder + i;
                brochureFavorite.type = BrochureCoverBean.TYPE;

                favoritesDatas.add(brochureFavorite);
            }
        } catch (JsonParseException e) {
            String message = e.getMessage();
        }

        return favoritesDatas;
    }

    /**
     * A cover's isFavorite is true only if some entry in PublicDataContainer.favorites has an
     * equal id, and the inner loop stops at the first hit. The favorites list must be non-null,
     * since it is iterated directly.
     */
    public List<FormCoverBean> getFormList(InputStream rawInputStream) {
        String jsonString = getStringOfInputStream(rawInputStream);

        JsonObject jsonObject = (JsonObject) new JsonParser().parse(jsonString);
        List<FormCoverBean> formCoverBeens = new ArrayList<FormCoverBean>();

        JsonElement resultElement = jsonObject.get(RESULT);
        JsonElement forms = resultElement.getAsJsonObject().get(FORMS);

        Gson gson = new Gson();

        for (JsonElement formElement : forms.getAsJsonArray()) {
            FormCoverBean formCoverBean = gson.fromJson(formElement, FormCoverBean.class);

            // set favorite
            formCoverBean.isFavorite = false;
            for (FavoritesNetworkManager.FavoritesData favoritesData : PublicDataContainer.favorites) {
                if (favoritesData.id.equals(formCoverBean.id)) {
                    formCoverBean.isFavorite = true;
                    break;
                }
            }
            formCoverBeens.add(formCoverBean);
        }
        return formCoverBeens;
    }

    /**
     * Same favorite marking as getFormList, applied to result.brochures.
     */
    public List<BrochureCoverBean> getBrochureList(InputStream rawInputStream) {

        String jsonString = getStringOfInputStream(rawInputStream);
        JsonObject jsonObject = (JsonObject) new JsonParser().parse(jsonString);
        List<BrochureCoverBean> brochureCoverBeens = new ArrayList<BrochureCoverBean>();

        JsonElement jsonElement = jsonObject.get(RESULT).getAsJsonObject().get(BROCHURES);
        Gson gson = new Gson();

        for (JsonElement formElement : jsonElement.getAsJsonArray()) {
            BrochureCoverBean brochureCoverBean = gson.fromJson(formElement, BrochureCoverBean.class);
            // set favorite
            brochureCoverBean.isFavorite = false;
            for (FavoritesNetworkManager.FavoritesData favoritesData : PublicDataContainer.favorites) {
                if (favoritesData.id.equals(brochureCoverBean.id)) {
                    brochureCoverBean.isFavorite = true;
                    break;
                }
            }
            brochureCoverBeens.add(brochureCoverBean);
        }

        return brochureCoverBeens;
    }

    /**
     * Builds a complete form in three steps. Gson fills the bean from result, every top-level
     * property is also stored as a form property, and then fields and events are attached per
     * resource. The contract status is forced to NORMAL before FieldFactory receives it.
     */
    public FormBean getForm(InputStream rawInputStream) {
        String jsonString = getStringOfInputStream(rawInputStream);

        JsonElement jsonElement = new JsonParser().parse(jsonString);
        jsonElement = ((JsonObject) jsonElement).get(RESULT);
        Gson gson = new Gson();

        FormBean formBean = gson.fromJson(jsonElement, FormBean.class);

        formBean.contractStatus = ContractStatus.NORMAL;
        // The raw JsonElements are stored so FieldFactory can read any property, including ones
        // FormBean has no field for.
        for (Map.Entry<String, JsonElement> jsonProperty1 : jsonElement.getAsJsonObject().entrySet()) {
            formBean.addFormProperty(jsonProperty1.getKey(), jsonProperty1.getValue());
        }

        try {
            // One factory serves all resources; its font size and form properties are set once
            // here.
            FieldFactory fieldFactory = new FieldFactory(formBean.fontSize);
            fieldFactory.setFormProperties(formBean.formProperties);
            JsonArray jsonResources = jsonElement.getAsJsonObject().getAsJsonArray(RESOURCES);
            //resources
            for (JsonElement resourceElement : jsonResources) {
                String resourceId = resourceElement.getAsJsonObject().get(ID).getAsString();
                // set resource bean
                List<ResourceBean> resourceBeans = formBean.resources;
                // This inner loop runs over every bean for each JSON resource, so after the loop
                // every bean's ancestorResourceId equals its own id; with an empty JSON resources
                // array it never runs.
                for (ResourceBean resourceBean : resourceBeans) {
                    // ancestorResourceId 값을 자신의 id 로 고정 시킴
                    resourceBean.ancestorResourceId = resourceBean.id;

                    if (resourceBean.id.equals(resourceId)) {
                        //controls
                        JSONArray jsonControlArray = new JSONArray(resourceElement.getAsJsonObject().get(CONTROLS).toString());
                        // The group is read right after create for this same resource, so these
                        // two calls must stay in this order.
                        resourceBean.fieldList = fieldFactory.create(jsonControlArray, resourceBean, formBean.contractStatus);
                        resourceBean.group = fieldFactory.getCheckBaseGroup();
                        //events
                        for (int j = 0; j < jsonControlArray.length(); j++) {
                            JSONObject jsonControlObject = jsonControlArray.getJSONObject(j);
                            JSONArray jsonEvents = jsonControlObject.getJSONArray(EVENTS);
                            if (jsonEvents.length() > 0) {

                                // Events bind to every created field whose fieldId and fieldValue
                                // both match the control. A missing fieldValue is compared as the
                                // empty string, so controls that share an id but differ in value
                                // keep separate events.
                                String fieldId = jsonControlObject.getString(FIELD_ID);
                                String fieldValue = jsonControlObject.has(FIELD_VALUE) ? jsonControlObject.getString(FIELD_VALUE) : "";
                                for (AbstractField field : resourceBean.fieldList) {
                                    if (!(field.fieldId.equals(fieldId) && field.fieldValue.equals(fieldValue)))
                                        continue;
                                    for (int k = 0; k < jsonEvents.length(); k++) {

                                        // A new EventFactory is made for each event, and a null
                                        // result is skipped.
                                        EventFactory eventFactory = new EventFactory();
                                        BaseEvent baseEvent = eventFactory.create(jsonEvents.getJSONObject(k));

                                        if (baseEvent != null) {
                                            // HTTP and POST touch events mark the field as
                                            // touchable. Email events go to sendEvent and all
                                            // others to fieldEvents, so a touch event also lands
                                            // in fieldEvents.
                                            if (baseEvent instanceof HttpTouchEvent || baseEvent instanceof PostTouchEvent) {
                                                field.isTouch = true;
                                            }
                                            if (baseEvent instanceof EmailEvent) {
                                                field.sendEvent.add(baseEvent);
                                            } else {
                                                field.fieldEvents.add(baseEvent);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The sequence name is kept only for the INTERNAL sequence type; any other type clears
            // it.
            if (!formBean.formSequenceType.equals("INTERNAL")) {
                formBean.sequenceName = null;
            }

            if(formBean.resources.size() > 0) {
                // Resources are sorted by ResourceBean's natural ordering after their fields are
                // attached.
                Collections.sort(formBean.resources);
            }
        }catch (JsonParseException e) {
            String message = e.getMessage();
        }catch(JSONException e) {
            String message = e.getMessage();
        }

        return formBean;
    }

    /**
     * Only the first entry of result.resources is used. Its fileName minus the last four
     * characters ("guide.pdf" becomes "guide") serves as both the raw resource name and the
     * internal file name. With no resources the result is null.
     */
    public File getBrochure(InputStream rawInputStream) {
        String jsonString = getStringOfInputStream(rawInputStream);
        JsonObject jsonObject = (JsonObject) new JsonParser().parse(jsonString);

        JsonElement resultElement = jsonObject.get(RESULT);
        Iterator<JsonElement> resourceIterator = resultElement.getAsJsonObject().getAsJsonArray(RESOURCES).iterator();

        if (resourceIterator.hasNext()) {
            String fileName = resourceIterator.next().getAsJsonObject().get(FILE_NAME).getAsString();
            fileName = fileName.substring(0, fileName.length() - 4); // fileName에서 extension 빼고 넣어야 함.
            return this.copyPDFFile(fileName);
        } else {
            return null;
        }
    }

    /**
     * raw 리소스의 PDF 를 내부 저장소로 복사한 후 반환한다.
     */
    private File copyPDFFile(String pdfName) {
        // The copy goes to getFilesDir under the name without its extension, and each call writes
        // the file again.
        File result = new File(context.getFilesDir(), pdfName);
        try {
            //get file from resources raw directory
            Resources resources = context.getResources();
            int inputResId = resources.getIdentifier(pdfName, "raw", context.getPackageName());
            InputStream in = resources.openRawResource(inputResId);

            OutputStream out = context.openFileOutput(result.getName(), Context.MODE_WORLD_READABLE);

            // The buffer is sized from available() and filled with one read, and only as many
            // bytes as that read returned are written.
            byte[] buffer = new byte[in.available()];
            int count = in.read(buffer);

            out.write(buffer, 0, count);
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            String message = e.getMessage();
            result = null;
        }
        return result;
    }

    /**
     * Reads in chunks of 1024*1024 chars using the platform default charset. A full chunk is
     * appended whole and a partial one char by char. An IOException returns null.
     */
    private String getStringOfInputStream(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();

        int BUFFER = 1024*1024;
        char[] buffer = new char[BUFFER];
        int count;
        try {
            while(true)
            {
                count = reader.read(buffer);
                if(count == -1)
                    break;

                if(count == BUFFER) {
                    builder.append(buffer);
                } else {
                    for(int i=0; i<count; i++) {
                        builder.append(buffer[i]);
                    }
                }
            }
            return builder.toString();
        } catch (IOException e) {
            String message = e.getMessage();
            return null;
        }
    }
}
