/*
 * Builds one multipart upload body per page resource of a form, off the main thread. Each resource
 * is first rendered to a JPEG in a temporary folder, by FormPageView when the form-view variant is
 * chosen and by OverlapCreator otherwise, and may be stamped with GPS EXIF tags. createEntity then
 * packs the image with the login token, workspace, resource ids, field values and a JSON map of
 * field status. The finished list goes to the listener on the main thread, and a null list with
 * isComplete false means any resource failed. Login and server data are read from
 * PublicDataContainer when the task is built, not when it runs.
 */
package net.fenvedex.eform.util;

import android.content.Context;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.customviews.OverlapCreator;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.LoginDataBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.databeans.SelectValueBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.ImageField;
import net.fenvedex.eform.model.RadioField;
import net.fenvedex.eform.model.SelectField;
import net.fenvedex.eform.model.SelectOption;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.re.customviews.FormPageView;
import net.fenvedex.eform.util.gps.GPSModule;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class ContractEntitiesCreator {

    private Context context;

    public ContractEntitiesCreator(Context context) {
        this.context = context;
    }

    /**
     * Renders pages through the OverlapCreator path; the callback fires once, after every resource
     * has been handled or the first one fails.
     */
    public void create(FormBean currentForm, GPSModule.GPSDataBean gpsData, CreateEntitiesListener callBack) {
        new Executor(context, currentForm, gpsData, callBack).execute();
    }

    /**
     * Same as create, but pages are rendered with FormPageView.makeSendingPage, which also
     * receives the form's isUseDraw flag.
     */
    public void createFormViewVersion(FormBean currentForm, GPSModule.GPSDataBean gpsData, CreateEntitiesListener callBack) {
        new Executor(context, currentForm, gpsData, callBack, true).execute();
    }

    /**
     * A new instance is made per request, since an AsyncTask can run only once; every failure path
     * ends with doInBackground returning null.
     */
    private static class Executor extends AsyncTask<Void, Void, List<MultipartEntity>> {

        private Context context;
        private FormBean currentForm;
        private GPSModule.GPSDataBean gpsData;
        private ServerDataBean currentServerData;
        private LoginDataBean currentLoginData;
        private boolean isFormViewVersion = false;
        private String tempDirPath;
        private CreateEntitiesListener callBack;

        /**
         * Names of the fixed multipart parts; field values are added under their own fieldId
         * instead.
         */
        private static final String OAUTH_TOKEN = "oauth_token";
        private static final String WORKSPACE_ID = "workspace_id";
        private static final String COMMON_FILE = "@file";
        private static final String ORIGINAL_RESOURCE_ID = "originalResourceId";
        private static final String ANCESTOR_RESOURCE_ID = "ancestorResourceId";
        private static final String RESOURCE_ORDER = "resourceOrder";
        private static final String CREATE_ORDER = "createdOrder";
        private static final String LAST_MODIFIED = "lastModified";
        private static final String FIELD_STATUS = "fieldStatus";
        private static final String REQUIRED = "required";
        private static final String ACTIVE = "active";
        private static final String GPS = "isCheckedGPS";


        Executor(Context context, FormBean currentForm, GPSModule.GPSDataBean gpsData, CreateEntitiesListener callBack) {
            this.context = context;
            this.currentForm = currentForm;
            this.gpsData = gpsData;
            this.callBack = callBack;
            isFormViewVersion = false;
            init();
        }

        Executor(Context context, FormBean currentForm, GPSModule.GPSDataBean gpsData, CreateEntitiesListener callBack, boolean isFormViewVersion) {
            this.context = context;
            this.currentForm = currentForm;
            this.gpsData = gpsData;
            this.callBack = callBack;
            this.isFormViewVersion = isFormViewVersion;
            init();
        }

        /**
         * Runs on the calling thread inside the constructor, so the token and workspace sent are
         * the ones current when create was called. The folder is created only if it is not already
         * a directory, and its path is kept either way.
         */
        private void init() {
            currentLoginData = PublicDataContainer.currentLoginData;
            currentServerData = PublicDataContainer.currentServerData;
            File tempDir = ResourceFileController.getTemporaryFolder(context);
            if (!tempDir.isDirectory()) ResourceFileController.createContractTemporaryImageFolder(context);
            tempDirPath = tempDir.getAbsolutePath();
        }

        /**
         * Any failure aborts the whole batch: with three resources and an error on the second, the
         * entity built for the first is dropped and null is returned. Image files already written
         * stay in the temporary folder.
         */
        @Override
        protected List<MultipartEntity> doInBackground(Void... params) {
            List<MultipartEntity> entityList = new ArrayList<MultipartEntity>();
            for(ResourceBean resourceBean : currentForm.resources) {
                File imageFile;
                try {
                    if (isFormViewVersion) {
                        // The output name is what RegularExpressions.getFileNameDivExtension
                        // returns for the resource file name, plus ".jpg", in the shared temporary
                        // folder.
                        String distImagePath = new File(tempDirPath, String.format("%s.jpg",
                                RegularExpressions.getFileNameDivExtension(resourceBean.fileName))).getAbsolutePath();
                        imageFile = FormPageView.makeSendingPage(context, currentForm.isUseDraw, resourceBean, distImagePath, currentForm.optimizeRate);
                    } else {
                        byte[] bytes = OverlapCreator.createBytes(context, resourceBean, currentForm.optimizeRate);
                        // bytesToFile opens a FileOutputStream, so an existing file with the same
                        // name is overwritten.
                        imageFile = ConvertUtils.bytesToFile(bytes, tempDirPath , String.format("%s.jpg",
                                                            RegularExpressions.getFileNameDivExtension(resourceBean.fileName)));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(context.getPackageName(), "failed to create contract image.");
                    return null;
                } catch (OutOfMemoryError oome) {
                    oome.printStackTrace();
                    Log.e(context.getPackageName(), "Out of memory : this contract image was big.." + resourceBean.fileName);
                    return null;
                }
                // EXIF is written only for non-null, non-empty GPS data; a failure there is only
                // logged and the image is still sent.
                if (gpsData != null && !gpsData.isEmpty()) {
                    setGPSDataToContractImage(imageFile);
                }
                MultipartEntity entity = createEntity(resourceBean, imageFile);
                if (entity != null) {
                    entityList.add(entity);
                } else {
                    Log.e(context.getPackageName(), "failed to create contract entity.");
                    return null;
                }
            }
            return entityList;
        }

        /**
         * Returns null only when building a StringBody throws UnsupportedEncodingException. Field
         * parts follow the fixed parts in fieldList order, with fieldStatus added last.
         */
        private MultipartEntity createEntity(final ResourceBean resourceBean, File contractImage) {

            try {
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
                entity.addPart(GPS, new StringBody(String.valueOf(currentForm.requiredGPS), Charset.forName("UTF-8")));
                entity.addPart(OAUTH_TOKEN, new StringBody(currentLoginData.tokenInfo.oAuthToken, Charset.forName("UTF-8")));
                entity.addPart(WORKSPACE_ID, new StringBody(currentServerData.workspace, Charset.forName("UTF-8")));
                // The image goes under the shared part name with a fixed image/jpeg type and its
                // file name as the upload name.
                entity.addPart(COMMON_FILE, new FileBody(contractImage, contractImage.getName(), "image/jpeg", "UTF-8"));
                entity.addPart(ORIGINAL_RESOURCE_ID, new StringBody(resourceBean.id, Charset.forName("UTF-8")));
                entity.addPart(ANCESTOR_RESOURCE_ID, new StringBody(resourceBean.ancestorResourceId, Charset.forName("UTF-8")));
                entity.addPart(RESOURCE_ORDER, new StringBody(Integer.toString(resourceBean.order), Charset.forName("UTF-8")));
                entity.addPart(CREATE_ORDER, new StringBody(Integer.toString(resourceBean.createdOrder), Charset.forName("UTF-8")));
                entity.addPart(LAST_MODIFIED, new StringBody(Long.toString(resourceBean.touch), Charset.forName("UTF-8")));

                // Holds the fieldIds of checkbox groups already sent, so a group whose boxes share
                // one fieldId becomes a single part.
                Map<String, List<String>> checkGroups = new HashMap<String, List<String>>();
                Map<String, Map<String, Boolean>> fieldStatusMap = new HashMap<String, Map<String, Boolean>>(); //{fieldId&fieldName : {required, active}}

                //<------GSON------>
                Gson gson = new Gson();

                //<------ChapterField------>
                ContractStatus contractStatus = currentForm.contractStatus;
                // Text-like fields send their value, select fields a JSON object, checkbox groups
                // a JSON array and radio fields only the checked value. Sign and image fields send
                // no value here, only a status entry.
                for (AbstractField field : resourceBean.fieldList) {
                    if (!(field instanceof SignField) && !(field instanceof ImageField) && !(field instanceof CheckBase)) {
                        if (field instanceof SelectField) {
                            SelectValueBean selectValueBean = new SelectValueBean();
                            selectValueBean.text = ((SelectField) field).text;
                            selectValueBean.value = ((SelectField) field).value;

                            // keyList and textList are filled in the same order, so the same index
                            // pairs an option's value with its text.
                            for(SelectOption option : ((SelectField) field).currentOptionList) {
                                selectValueBean.keyList.add(option.value);
                                selectValueBean.textList.add(option.text);
                            }

                            String selectValueBeanJson = gson.toJson(selectValueBean);
                            entity.addPart(field.fieldId, new StringBody(selectValueBeanJson, Charset.forName("UTF-8")));

                        } else {
                            entity.addPart(field.fieldId, new StringBody(field.value, Charset.forName("UTF-8")));
                        }
                    }

                    // Example: boxes of group g1 with values a, b, c where a and c are checked
                    // give one part g1 = ["a","c"]. When later boxes of g1 hit the continue, they
                    // also skip the sign reset and the status entry below.
                    if (field instanceof CheckBase) {
                        if (!(field instanceof RadioField)) {
                            List<String> checkedValues = checkGroups.get(field.fieldId);
                            // 이미 처리한 체크 그룹은 건너뜀
                            if (checkedValues != null) {
                                continue;
                            }
                            checkedValues = new ArrayList<String>();
                            checkGroups.put(field.fieldId, checkedValues);
                            // The group list holds every box sharing this fieldId, including the
                            // current field, so checked states are read from all of them at once.
                            List<CheckBase> chapterFieldList = resourceBean.group.get(field.fieldId);
                            for (CheckBase checkBase : chapterFieldList) {
                                if (checkBase.isChecked) {
                                    checkedValues.add(checkBase.value);
                                }
                            }
                            String[] array = new String[checkedValues.size()];
                            checkedValues.toArray(array);
                            entity.addPart(field.fieldId, new StringBody(gson.toJson(array), Charset.forName("UTF-8")));
                        } else if (((RadioField) field).isChecked) { //라디오박스는 선택된 값만 별도 처리.
                            entity.addPart(field.fieldId, new StringBody(field.value, Charset.forName("UTF-8")));
                        }
                    }

                    // 리뉴얼일 경우 값이 있는 사인필드를 초기 상태로 되돌림
                    if (field instanceof SignField && contractStatus == ContractStatus.RENEWAL) {
                        // This changes the form model itself: after the entities are built, a
                        // renewal form no longer holds its earlier signatures. The status entry
                        // below then reflects the restored required and visible flags.
                        if (field.hasValue()) {
                            field.init(field.initIsRequired, field.initIsVisible);
                        }
                    }

                    //<------FieldStatus------>
                    Map<String, Boolean> statusMap = new HashMap<String, Boolean>();
                    // Keys combine fieldId and fieldName, so two fields with the same pair leave
                    // only the later status.
                    statusMap.put(REQUIRED, field.isRequired);
                    statusMap.put(ACTIVE, field.isVisible);
                    fieldStatusMap.put(field.fieldId + "&" + field.fieldName, statusMap);
                }

                //<------FieldStatus------>
                String fieldStatusJson = gson.toJson(fieldStatusMap);
                entity.addPart(FIELD_STATUS, new StringBody(fieldStatusJson, Charset.forName("UTF-8")));
                return entity;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Writes the location into the JPEG on disk; saveAttributes rewrites the file in place.
         */
        private void setGPSDataToContractImage(File imageFile) {
            try {
                ExifInterface exifInterface = new ExifInterface(imageFile.getAbsolutePath());

                GPSModule.setExifLocation(exifInterface, gpsData.latitude, gpsData.longitude, gpsData.timestamp);

                exifInterface.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(context.getPackageName(), "contract image is not created.");
            }
        }

        @Override
        protected void onPostExecute(List<MultipartEntity> entityList) {
            // An empty resource list still counts as complete and yields an empty list.
            boolean isComplete = (entityList != null) ? true : false;
            this.callBack.onCreatedChapterEntities(isComplete, entityList);
            super.onPostExecute(entityList);
        }

    }


    /**
     * Called on the main thread; entityList is null whenever isComplete is false.
     */
    public interface CreateEntitiesListener {
        public void onCreatedChapterEntities(boolean isComplete, List<MultipartEntity> entityList);
    }
}
