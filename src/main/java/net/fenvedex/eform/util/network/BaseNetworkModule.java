/*
 * Shared base for the app's Volley-based network modules. Its constructor copies the current
 * login, server and record-list references from PublicDataContainer and then calls the subclass's
 * init(). ResponseErrorWorker is the Volley error listener these modules pass along. It turns a
 * VolleyError into a string code, shows a license dialog for an expired-license 500 reply, and
 * reports failure through a ResponseCallBack. JsonParsingUtil wraps one JSON reply and reads its
 * success, result and msg entries.
 */
package net.fenvedex.eform.util.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.LoginDataBean;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.util.DialogUtil;
import net.fenvedex.eform.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseNetworkModule {

    protected Context context;
    protected boolean isWorking;

    /**
     * Keys of the reply envelope that JsonParsingUtil and subclasses read.
     */
    protected static final String JSON_KEY_SUCCESS = "success";
    protected static final String JSON_KEY_RESULT = "result";
    protected static final String JSON_KEY_ID = "id";
    protected static final String JSON_KEY_RESOURCE = "resource";
    protected static final String JSON_KEY_FILE_NAME = "fileName";

    protected static final String JSON_KEY_MESSAGE = "msg";

    /**
     * References taken once in the constructor; if PublicDataContainer is later given new objects,
     * this module keeps the old ones.
     */
    protected LoginDataBean currentLoginData;
    protected ServerDataBean currentServerData;
    protected List<RecordDataBean> currentRecordList;



    /**
     * On failure errorCode is either one of the codes in ResponseErrorWorker or the text the
     * server sent as its message.
     */
    public interface ResponseCallBack {
        void callBack(boolean isSuccess, String errorCode);
    }
    public static class ResponseErrorWorker implements Response.ErrorListener {

        private static final String REASON = "Reason : %s";

        public static final String RESPONSE_ERR_DISCONNECTED = "disconnected";

        /* Server side error : 500 */
        public static final String RESPONSE_ERR_SERVER_ERROR = "server_error";
        /* Page not found : 404 */
        public static final String RESPONSE_ERR_PAGE_NOT_FOUND = "page_not_found";
        public static final String RESPONSE_ERR_TIME_OUT = "timeout";
        public static final String RESPONSE_ERR_UNKNOWN = "unknown";
        public static final String WORKSPACE_ERR_UNKNOWN_WORKSPACE = "License has not existed";

        private static final int HTTP_STATES_PAGE_NOT_FOUND = 404;
        private static final int HTTP_STATES_SERVER_ERROR = 500;

        private Context c;
        /**
         * When true, a failure also cancels every pending request after the callback has run.
         */
        private boolean isFromLogin;
        private ResponseCallBack callBack;

        public ResponseErrorWorker (Context context, ResponseCallBack callBack) {
            c = context;
            this.callBack = callBack;
            isFromLogin = false;
        }

        public ResponseErrorWorker (Context context, boolean isFromLogin, ResponseCallBack callBack) {
            c = context;
            this.callBack = callBack;
            this.isFromLogin = isFromLogin;
        }

        @Override
        public void onErrorResponse (VolleyError error) {

            // Stays empty unless the error carries a body whose JSON has a msg string; a non-JSON
            // body or a missing key only prints the JSONException.
            String response_msg = "";


            try {
                if (error.networkResponse != null) {
                    String response_str = new String(error.networkResponse.data);
                    JSONObject obj = new JSONObject(response_str);
                    response_msg = obj.getString("msg");
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }


            Log.e(c.getPackageName(), "network error.");
            String errorCode = RESPONSE_ERR_UNKNOWN;

            NetworkResponse error_response = error.networkResponse;
            try {
                // A 500 reply is read as a JSON reason: its message, when present, becomes the
                // code, and the two flags below can replace it. A body that is not JSON throws
                // into the outer catch and yields unknown.
                if (error_response != null && error_response.statusCode == 500) {

                    String respString = new String(error_response.data, Charset.forName("UTF-8"));
                    JSONObject jreason = new JSONObject(respString);

                    errorCode = jreason.has("message") ? jreason.getString("message") : errorCode;
                    // A missing flag defaults to false, which leaves the message-derived code in
                    // place.
                    boolean isExpiredLicense = JSONUtil.getBoolean(jreason, "isExpiredLicense", false);

                    if (isExpiredLicense) {
                        errorCode = "periodError";
                        String periodEndDate = JSONUtil.getString(jreason, "endDate", "");
                        String myServiceCode = JSONUtil.getString(jreason, "period", "");

                        // endDate is parsed as yyyy/MM/dd and shown as yyyy.MM.dd; period is read
                        // as a count of days.
                        SimpleDateFormat parseDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                        SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy.MM.dd");

                        // An unparseable endDate here or a non-numeric period below throws before
                        // the dialog, so the code falls back to unknown and nothing is shown.
                        Date endDate = parseDateFormat.parse(periodEndDate);

                        long pEndDateMillis = endDate.getTime();
                        long servicePeriod = Long.valueOf(myServiceCode);
                        long oneDayMillis = 1000 * 60 * 60 * 24;

                        // For period "30": 30 × 86,400,000 = 2,592,000,000 ms is added to the end
                        // date to give the extended date; servicePeriod being a long keeps the
                        // product in long arithmetic.
                        long servicePeriodMilliseconds = servicePeriod * oneDayMillis;
                        long pExtendedDateMillis = pEndDateMillis + servicePeriodMilliseconds;

                        Date extendedDate = new Date(pExtendedDateMillis);

                        // license_error receives the period text, the end date and the extended
                        // date, in that order.
                        String licenseExpiredMessage = String.format(c.getString(R.string.license_error), myServiceCode, outputDateFormat.format(endDate), outputDateFormat.format(extendedDate));

                        CustomAlertDialog dialog = (new CustomAlertDialog(c))
                                .setTitle(R.string.license_title)
                                .setMessage(licenseExpiredMessage);
                        DialogUtil.setDialogMessageAboutError(dialog, "periodError");
                        dialog.show();
                    }

                    // 해당 서비스 코드가 존재하지 않음
                    boolean isNotExistedLicense = JSONUtil.getBoolean(jreason, "notExisted", false);
                    // Checked after the expiry branch, so serviceCodeError wins when both flags
                    // are set.
                    if (isNotExistedLicense) {
                        errorCode = "serviceCodeError";
                    }

                } else {
                    // Without a 500 reply the code comes from the Volley error subclass;
                    // NoConnectionError is a NetworkError subtype in Volley, so it is tested
                    // inside this branch.
                    if (error instanceof NetworkError) {
                        if (error instanceof NoConnectionError) {
                            // Only a message naming SocketException counts as disconnected; a null
                            // message throws and ends as unknown in the outer catch.
                            if (error.getMessage().toString().contains("SocketException")) {
                                Log.e(c.getPackageName(), String.format(REASON, "Socket error"));
                                errorCode = RESPONSE_ERR_DISCONNECTED;
                            } else {
                                Log.e(c.getPackageName(), String.format(REASON, "Unknown ; NoConnection"));
                                errorCode = RESPONSE_ERR_UNKNOWN;
                            }
                        } else {
                            Log.e(c.getPackageName(), String.format(REASON, "Unknown ; NetworkError"));
                            errorCode = RESPONSE_ERR_UNKNOWN;
                        }
                    }
                    if (error instanceof TimeoutError) {
                        Log.e(c.getPackageName(), String.format(REASON, "Timeout"));
                        errorCode = RESPONSE_ERR_TIME_OUT;
                    }
                    // A ServerError here has a status other than 500; with no networkResponse the
                    // switch throws and the catch gives unknown.
                    if (error instanceof ServerError) {
                        switch (error.networkResponse.statusCode) {
                            case HTTP_STATES_PAGE_NOT_FOUND :
                                Log.e(c.getPackageName(), String.format(REASON, "Page not found"));
                                errorCode = RESPONSE_ERR_PAGE_NOT_FOUND;
                                break;
                            case HTTP_STATES_SERVER_ERROR :
                                boolean isDuplicated = !DuplicateLoginUtil.isValidToken(c, response_msg);
                                if (isDuplicated) {
                                    return;
                                }
                                else {
                                    if(response_msg.equals(WORKSPACE_ERR_UNKNOWN_WORKSPACE)) {
                                        Log.e(c.getPackageName(), String.format(REASON, "Workspace Error"));
                                        errorCode = WORKSPACE_ERR_UNKNOWN_WORKSPACE;
                                    }
                                    else {
                                        Log.e(c.getPackageName(), String.format(REASON, "Server Error"));
                                        errorCode = RESPONSE_ERR_SERVER_ERROR;
                                    }
                                }
                                break;
                            // Any other status, such as 403, maps to unknown.
                            default :
                                Log.e(c.getPackageName(), String.format(REASON, "Unknown ; ServerError"));
                                errorCode = RESPONSE_ERR_UNKNOWN;
                                break;
                        }
                    }

                }

            } catch (Exception e) {
                // Any exception during the mapping, including the parse failures above, still
                // reaches the callback, with the code unknown.
                Log.e(c.getPackageName(), String.format(REASON, "Unknown ; VolleyError"));
                errorCode = RESPONSE_ERR_UNKNOWN;
            }

            // Reports failure with the mapped code; a null callback only skips this report.
            if (callBack != null)
                callBack.callBack(false, errorCode);

            if (isFromLogin)
                RequestUtil.cancelAllRequests();
        }

        /**
         * Substring test, not equality, so any code containing one of these words matches.
         * "server_error" and "timeout" give true, while "periodError" or "serviceCodeError" give
         * false. A null code throws NullPointerException.
         */
        public static boolean messageFromNetworkError(String errorCode) {

            return errorCode.contains(RESPONSE_ERR_DISCONNECTED) ||
                    errorCode.contains(RESPONSE_ERR_PAGE_NOT_FOUND) ||
                    errorCode.contains(RESPONSE_ERR_SERVER_ERROR) ||
                    errorCode.contains(RESPONSE_ERR_TIME_OUT) ||
                    errorCode.contains(RESPONSE_ERR_UNKNOWN);
        }
    }

    /**
     * init() runs inside this constructor, before a subclass's own field initializers and
     * constructor body, so init() must not rely on them.
     */
    public BaseNetworkModule(Context context) {
        this.context = context;

        currentLoginData = PublicDataContainer.currentLoginData;
        currentServerData = PublicDataContainer.currentServerData;
        currentRecordList = PublicDataContainer.recordDataList;
        init();
    }

    protected abstract void init();

    public static class JsonParsingUtil {

        private Gson gsonSerializer;
        private JsonObject jsonObject;

        /**
         * The reply must be a JSON object: any other JSON value fails the cast with
         * ClassCastException, and malformed text fails in the parser.
         */
        public JsonParsingUtil(String firstStringData) {
            gsonSerializer = new Gson();
            JsonParser p = new JsonParser();
            jsonObject = (JsonObject)p.parse(firstStringData);

        }

        public boolean getResponseSuccess () {
            return gsonSerializer.fromJson(jsonObject.get(JSON_KEY_SUCCESS), boolean.class);
        }

        /**
         * Returns null when the reply has no result entry.
         */
        public JsonElement getResponseResult () {
            return jsonObject.get(JSON_KEY_RESULT);
        }

        /**
         * Falls back to "no message." when msg is missing, null or not readable as a string; the
         * exception is swallowed.
         */
        public String getResponseMessage () {
            try {
                String response_msg = gsonSerializer.fromJson(jsonObject.get(JSON_KEY_MESSAGE), String.class);
                if (response_msg != null)
                    return response_msg;
            } catch (Exception e) {
            }
            return "no message.";
        }

        /**
         * Raw access for keys beyond the envelope; returns null when the key is absent.
         */
        public JsonElement getElement (String key) {
            return jsonObject.get(key);
        }
    }

}
