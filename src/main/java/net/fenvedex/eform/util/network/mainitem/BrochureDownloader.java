/*
 * Looks up a brochure's metadata on the server and makes sure its file exists in app-specific
 * external storage under /brochures, fetching it with BinaryResourceDownloader when it is absent.
 * getBrochure queries one endpoint and returns the local File through DownloadBrochureCallBack.
 * downloadBrochure queries a download endpoint, also saves the whole result JSON as <id>.json in
 * the resource folder, and reports only success and message. Both listeners read the first entry
 * of result.resources into the resourceId and fileName fields, which the download step then uses,
 * and they reject any fileName that resolves outside brochureDirPath. brochureDirPath is set by
 * init and stays null when external storage is unavailable.
 */
package net.fenvedex.eform.util.network.mainitem;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.ResourceFileController;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.BinaryResourceDownloader;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

class BrochureDownloader extends BaseNetworkModule {

    protected static final String JSON_KEY_RESOURCES = "resources";

    private static final String BROCHURE_DIR_NAME = "/brochures";
    private static final String JSON_KEY_BROCHURE_NAME = "name";

    /**
     * Filled from the first resource entry of a reply and read back when the file is fetched.
     * ContentDownloader creates a new instance for each call, so its requests do not share these
     * fields.
     */
    private String resourceId;
    private String fileName;
    private String brochureDirPath;

    public BrochureDownloader(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        // Brochures live in app-specific external storage under /brochures. getExternalFilesDir
        // can return null when that storage is unavailable, and the path is then left unset.
        File externalDir = context.getExternalFilesDir(null);

        if (externalDir == null) {
            return;
        }

        // Joins the paths by string concatenation, which yields a proper child path because
        // BROCHURE_DIR_NAME starts with a slash.
        File saveDir = new File(externalDir.getAbsoluteFile() + BROCHURE_DIR_NAME);

        // Creates the directory, with any missing parents, only when it does not already exist.
        if (!saveDir.isDirectory()) {
            saveDir.mkdirs();
        }

        // Stored as a path string so later File objects can be built from it and compared
        // canonically in isInsideBrochureDir.
        brochureDirPath = new String(saveDir.getAbsolutePath());
    }

    public void getBrochure(BrochureCoverBean brchureCover, ContentDownloader.DownloadBrochureCallBack callBack) {
        this.getBrochureInformation(brchureCover, callBack);
    }

    /**
     * Narrows the richer brochure callback to success and message, dropping the cover and the
     * File.
     */
    public void downloadBrochure(BrochureCoverBean brchureCover, final ResponseCallBack callBack) {
        this.downloadBrochureInformation(brchureCover, new ContentDownloader.DownloadBrochureCallBack() {
            @Override
            public void downloadBrochureCallBack(boolean isSuccess, String message,
                                                 BrochureCoverBean coverBean, File brochureFile) {
                callBack.callBack(isSuccess, message);
            }
        });
    }

    private void downloadBrochureInformation(final BrochureCoverBean brochureCoverBean,
                                             final ContentDownloader.DownloadBrochureCallBack callBack) {
        // The brochure id is formatted into the download URL, and the request carries
        // REQUEST_TAG_BROCHURE like the other brochure requests.
        RequestUtil.executeStringRequest(ContentDownloader.REQUEST_TAG_BROCHURE,
                URLAddressUtils.getFormattingURL(context, R.string.url_get_download_brochure,
                        brochureCoverBean.id),
                EntityUtil.getBasedParameters(currentLoginData, currentServerData), new Response.Listener<String>() {
                    public void onResponse(String responseString) {
                        JsonParsingUtil jpu = new JsonParsingUtil(responseString);
                        boolean responseSuccess = jpu.getResponseSuccess();
                        String message = jpu.getResponseMessage();

                        // On a failed token check no callback runs, so the caller gets no result
                        // for this request.
                        if (!DuplicateLoginUtil.isValidToken(context, message)) {
                            // 예외 경우 처리
                            return;
                        }

                        String jsonFileName;
                        JsonArray tempJSONArray;
                        JsonObject tempJsonObject = jpu.getResponseResult().getAsJsonObject();

                        // A JSON-null name does not stop processing; it only marks failure and
                        // extends the message, so later checks add their own lines, e.g. "OK"
                        // becomes "OK\nNo Brochure Name\nNo File Name".
                        if (tempJsonObject.get(JSON_KEY_BROCHURE_NAME).isJsonNull()) {
                            responseSuccess = false;
                            message += "\nNo Brochure Name";
                        }
                        // Null resources ends at once with failure, passing on the message built
                        // so far together with the cover.
                        if (tempJsonObject.get(JSON_KEY_RESOURCES).isJsonNull()) {
                            callBack.downloadBrochureCallBack(false, message, brochureCoverBean, null);
                            return;
                        } else {
                            tempJSONArray = tempJsonObject.getAsJsonArray(JSON_KEY_RESOURCES);
                        }

                        // A non-empty array guarantees the loop below runs its body once. The JSON
                        // is stored under the brochure id, e.g. id "b12" gives "b12.json".
                        if (tempJSONArray.size() > 0) {
                            jsonFileName = String.format("%s.json", brochureCoverBean.id);
                        } else {
                            callBack.downloadBrochureCallBack(false, message, brochureCoverBean, null);
                            return;
                        }

                        try {
                            // only the first resource is used
                            for (JsonElement myJson : tempJSONArray) {
                                JsonObject tempJO = myJson.getAsJsonObject();

                                // Both the id and the file name are checked before deciding, so
                                // the message lists every problem found in the entry.
                                if (tempJO.get("id").isJsonNull()) {
                                    resourceId = null;
                                    responseSuccess = false;
                                    message += "\nNo Resource Id";
                                } else {
                                    resourceId = tempJO.get("id").getAsString();
                                }
                                if (tempJO.get("fileName").isJsonNull()) {
                                    fileName = null;
                                    responseSuccess = false;
                                    message += "\nNo File Name";
                                } else {
                                    fileName = tempJO.get("fileName").getAsString();
                                    // The server-supplied name must resolve inside the brochure
                                    // directory: "a.pdf" passes, while "../a.pdf" resolves to the
                                    // parent directory and is rejected.
                                    if (!isInsideBrochureDir(new File(brochureDirPath, fileName))) {
                                        fileName = null;
                                        responseSuccess = false;
                                        message += "\nInvalid File Name";
                                    }
                                }

                                // The result JSON is written only when every check passed; a
                                // failed entry writes nothing.
                                if (responseSuccess) {
                                    File tempFile = new File(ResourceFileController.getResourceFolder(context)
                                                    .getAbsolutePath(),
                                            jsonFileName);
                                    // Replaces any earlier <id>.json for this brochure with the
                                    // current result.
                                    OutputStreamWriter tempOSW = new FileWriter(tempFile);

                                    tempOSW.write(jpu.getResponseResult().toString());
                                    tempOSW.close();
                                    // Built from the field, which holds the name validated above.
                                    File brochureFile = new File(brochureDirPath, BrochureDownloader.this.fileName);

                                    // Both files must exist to skip fetching. After the write
                                    // above, tempFile normally exists, so the brochure file's
                                    // presence decides.
                                    if (brochureFile.isFile() && tempFile.isFile()) {
                                        callBack.downloadBrochureCallBack(true, "already downloaded", brochureCoverBean, brochureFile);
                                    } else {
                                        // Fetches into the validated absolute path; on success the
                                        // callback receives a File for that path.
                                        downloadBrochureFile(ContentDownloader.REQUEST_TAG_BROCHURE,
                                                BrochureDownloader.this.resourceId,
                                                brochureFile.getAbsolutePath(),
                                                brochureCoverBean, callBack);
                                    }
                                } else {
                                    callBack.downloadBrochureCallBack(false, message, brochureCoverBean, null);
                                }
                                break;
                            }
                        } catch (IOException e) {
                            // Clears the base module's working flag before reporting the write
                            // failure.
                            isWorking = false;
                            Log.e(context.getPackageName(), "File Write Exception");
                            Log.e(context.getPackageName(), e.getMessage());
                            callBack.downloadBrochureCallBack(false, "File Write Exception", brochureCoverBean, null);
                            return;
                        }
                    }
                }, new ResponseErrorWorker(context, new ResponseCallBack() {
                    public void callBack(boolean isSuccess, String message) {
                        if (callBack != null) {
                            // A network error always reports false with a null cover and a null
                            // file, whatever flag the error worker passes.
                            callBack.downloadBrochureCallBack(false, message, null, null);
                        }
                    }
                })
        );
    }

    /**
     * Runs the same checks as downloadBrochureInformation but against url_get_brochure, and saves
     * no result JSON; an existing local file is returned without a network fetch.
     */
    private void getBrochureInformation(final BrochureCoverBean brochureCoverBean,
                                        final ContentDownloader.DownloadBrochureCallBack callBack) {
        RequestUtil.executeStringRequest(ContentDownloader.REQUEST_TAG_BROCHURE,
                URLAddressUtils.getFormattingURL(context, R.string.url_get_brochure,
                        brochureCoverBean.id),
                EntityUtil.getBasedParameters(currentLoginData, currentServerData), new Response.Listener<String>() {
                    public void onResponse(String responseString) {
                        JsonParsingUtil jpu = new JsonParsingUtil(responseString);
                        boolean responseSuccess = jpu.getResponseSuccess();
                        String message = jpu.getResponseMessage();

                        if (!DuplicateLoginUtil.isValidToken(context, message)) {
                            return;
                        }

                        JsonObject tempJsonObject = jpu.getResponseResult().getAsJsonObject();

                        if (tempJsonObject.get(JSON_KEY_BROCHURE_NAME).isJsonNull()) {
                            responseSuccess = false;
                            message += "\nNo Brochure Name";
                        }
                        if (tempJsonObject.get(JSON_KEY_RESOURCES).isJsonNull()) {
                            callBack.downloadBrochureCallBack(false, message, brochureCoverBean, null);
                            return;
                        }

                        JsonArray tempJSONArray = tempJsonObject.getAsJsonArray(JSON_KEY_RESOURCES);

                        // An empty array counts as failure, and the check also guarantees the loop
                        // below has an element to read.
                        if (tempJSONArray.size() == 0) {
                            callBack.downloadBrochureCallBack(false, message, brochureCoverBean, null);
                            return;
                        }

                        // only the first resource is used
                        for (JsonElement myJson : tempJSONArray) {
                            JsonObject tempJO = myJson.getAsJsonObject();

                            if (tempJO.get("id").isJsonNull()) {
                                resourceId = null;
                                responseSuccess = false;
                                message += "\nNo Resource Id";
                            } else {
                                resourceId = tempJO.get("id").getAsString();
                            }
                            if (tempJO.get("fileName").isJsonNull()) {
                                fileName = null;
                                responseSuccess = false;
                                message += "\nNo File Name";
                            } else {
                                fileName = tempJO.get("fileName").getAsString();
                                if (!isInsideBrochureDir(new File(brochureDirPath, fileName))) {
                                    fileName = null;
                                    responseSuccess = false;
                                    message += "\nInvalid File Name";
                                }
                            }

                            if (responseSuccess) {
                                // Only the brochure file's presence is tested here, so a file
                                // fetched earlier through either path skips the network.
                                File tempFile = new File(brochureDirPath, BrochureDownloader.this.fileName);

                                if (tempFile.isFile()) {
                                    callBack.downloadBrochureCallBack(true, "already downloaded", brochureCoverBean, tempFile);
                                } else {
                                    downloadBrochureFile(ContentDownloader.REQUEST_TAG_BROCHURE,
                                            BrochureDownloader.this.resourceId,
                                            tempFile.getAbsolutePath(),
                                            brochureCoverBean, callBack);
                                }
                            } else {
                                callBack.downloadBrochureCallBack(false, message, brochureCoverBean, null);
                            }
                            break;
                        }
                    }
                }, new ResponseErrorWorker(context, new ResponseCallBack() {
                    public void callBack(boolean isSuccess, String message) {
                        if (callBack != null) {
                            callBack.downloadBrochureCallBack(false, message, null, null);
                        }
                    }
                })
        );
    }

    /**
     * Compares canonical paths, which resolves ".." segments, and requires the base plus a
     * separator as prefix, so for base /x/brochures the path /x/brochures2/a is rejected. Returns
     * false when the directory path was never set or when resolving a path throws.
     */
    private boolean isInsideBrochureDir(File file) {
        try {
            if (brochureDirPath == null) {
                return false;
            }
            String base = new File(brochureDirPath).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uses a new BinaryResourceDownloader for each fetch and maps its two-value result onto the
     * brochure callback, adding a File for the target only on success.
     */
    private void downloadBrochureFile(Object tag, String resourceId, final String target,
                                      final BrochureCoverBean brochureCoverBean,
                                      final ContentDownloader.DownloadBrochureCallBack callBack) {
        new BinaryResourceDownloader(context).download(tag, resourceId, target,
                new ResponseCallBack() {
                    public void callBack(boolean isSuccess, String message) {
                        if (callBack != null) {
                            callBack.downloadBrochureCallBack(isSuccess, message, brochureCoverBean,
                                    isSuccess ? new File(target) : null);
                        }
                    }
                });
    }
}
