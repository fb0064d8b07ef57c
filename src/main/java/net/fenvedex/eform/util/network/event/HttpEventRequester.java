/*
 * Sends an HTTP event request through RequestUtil as a JSON request and reports the string answer
 * to a GetResponseListener. A body containing the marker "__NOT_JSON_TYPE__" is reported as
 * NotJsonType with no URL, any other body as Ok with the body passed as the URL, and a Volley
 * error as NetworkError.
 */
package net.fenvedex.eform.util.network.event;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;

/**
 * <li>HTTP 이벤트 실행시 요청 원서버의 응답이 url String으로 날라올때 사용하는 리스너 클래스
 */
public class HttpEventRequester extends BaseNetworkModule implements Response.Listener<String>, Response.ErrorListener {
    private static final String NETWORK_TAG = "HTTP_EVENT_REQUESTER";

    /**
     * Replaced by each request() call, so answers arriving after a newer request go to the newer
     * listener.
     */
    private GetResponseListener listener;

    public HttpEventRequester(final Context context) {
        super(context);
    }

    public void request(String url, Map<String, String> params, GetResponseListener listener) {
        this.listener = listener;

        // This object serves as both the success listener and the error listener for the request.
        RequestUtil.executeJsonRequest(getNetworkTag(), url, params, this, this);
    }

    @Override
    public void onResponse(String response) {
        if (response.contains("__NOT_JSON_TYPE__")) {
            listener.onHttpEventResponse(false, States.NotJsonType, null);
        } else {
            listener.onHttpEventResponse(true, States.Ok, response);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        listener.onHttpEventResponse(false, States.NetworkError, null);
    }

    public String getNetworkTag() {
        return NETWORK_TAG;
    }

    @Override
    protected void init() {

    }

    public interface GetResponseListener {
        public void onHttpEventResponse(boolean isConnected, States states, String url);
    }

    public enum States {
        Ok, NotJsonType, NetworkError;
    }
}
