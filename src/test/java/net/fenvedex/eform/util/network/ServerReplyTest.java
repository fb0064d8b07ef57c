/*
 * Runs a JDK HttpServer on a free loopback port for each test. Its single handler answers any path
 * from the replies map and keeps the URL-decoded body of the last request. The tests send requests
 * through RequestUtil, with ResponseErrorWorker handling the errors, or drive
 * ZipcodeSearchActivity against that server. They check the body handed on, the error code for
 * each kind of failure and the rows listed on screen. Results come back off the test's own flow,
 * so the helpers poll by idling the main looper and sleeping until a result or an adapter appears.
 */
package net.fenvedex.eform.util.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.LoginDataBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.phone.ZipcodeSearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Replies of a loopback server as the request code and the screens receive them. */
@RunWith(RobolectricTestRunner.class)
public class ServerReplyTest {

    /** Path to {status, content type or null, body}. */
    private final Map<String, String[]> replies = new HashMap<String, String[]>();
    private volatile String lastRequestBody;
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read and form-decoded before the reply is chosen, so
            // lastRequestBody holds text such as searchKeyword=Main.
            lastRequestBody = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
            // Every path a test requests must be in replies; for a missing path reply is null and
            // no answer is sent.
            String[] reply = replies.get(exchange.getRequestURI().getPath());
            byte[] body = reply[2].getBytes("UTF-8");
            if (reply[1] != null) exchange.getResponseHeaders().set("Content-Type", reply[1]);
            // For an empty body, -1 tells HttpServer that no body follows; 0 would mean a chunked
            // body. So "/gone" with "" is sent with -1.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The base URL comes from the address and port the server actually bound.
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void jsonRequestPassesOnlyJsonOrTextBodies() throws Exception {
        // The mixed-case "Application/JSON" type must still pass as JSON.
        replies.put("/json", new String[]{"200", "Application/JSON; charset=UTF-8", "{\"success\":true}"});
        replies.put("/text", new String[]{"200", "text/plain", "ok"});
        replies.put("/html", new String[]{"200", "text/html", "<html/>"});
        // A reply with no Content-Type header is treated like HTML: NOT_JSON_TYPE.
        replies.put("/none", new String[]{"200", null, "{}"});
        assertEquals("{\"success\":true}", jsonReply("/json"));
        assertEquals("ok", jsonReply("/text"));
        assertEquals(RequestUtil.NOT_JSON_TYPE, jsonReply("/html"));
        assertEquals(RequestUtil.NOT_JSON_TYPE, jsonReply("/none"));
    }

    @Test
    public void serverErrorsBecomeTheCodesLoginShows() throws Exception {
        replies.put("/missing", new String[]{"500", "application/json", "{\"message\":\"Target user is missing\"}"});
        replies.put("/expired", new String[]{"500", "application/json",
                "{\"message\":\"x\",\"isExpiredLicense\":true,\"endDate\":\"2020/01/10\",\"period\":\"30\"}"});
        replies.put("/nocode", new String[]{"500", "application/json", "{\"notExisted\":true}"});
        replies.put("/broken", new String[]{"500", "text/html", "oops"});
        replies.put("/gone", new String[]{"404", "text/html", ""});
        // The flag is set before the activity is built, which shows the error dialogs.
        AppData.isTabletDevice = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 500 with a JSON message yields that message as the code. A JSON body without a message
        // yields "serviceCodeError". A non-JSON 500 yields the unknown code, and a 404 yields the
        // page-not-found code.
        assertEquals("Target user is missing", errorCode(activity, "/missing"));
        assertEquals("serviceCodeError", errorCode(activity, "/nocode"));
        assertEquals(BaseNetworkModule.ResponseErrorWorker.RESPONSE_ERR_UNKNOWN, errorCode(activity, "/broken"));
        assertEquals(BaseNetworkModule.ResponseErrorWorker.RESPONSE_ERR_PAGE_NOT_FOUND, errorCode(activity, "/gone"));

        // For an expired license the dialog must show the endDate with dots for slashes, and the
        // date period days after it; with period 30 that is 30 days on.
        assertEquals("periodError", errorCode(activity, "/expired"));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("2020.01.10")
                && message.getText().toString().contains("2020.02.09"));
    }

    @Test
    public void zipcodeReplyIsListedOnTheSearchScreen() throws Exception {
        GuestModeManager.getInstance().isGuestMode = false;
        PublicDataContainer.currentServerData = new ServerDataBean();
        // Pointing the server address at the loopback base sends the search to the test server;
        // the "acme" workspace makes the expected path /mobile/acme/addresses/search.
        PublicDataContainer.currentServerData.address = base;
        PublicDataContainer.currentServerData.workspace = "acme";
        PublicDataContainer.currentLoginData = new LoginDataBean();
        PublicDataContainer.currentLoginData.tokenInfo = new LoginDataBean.TokenInfo();
        replies.put("/mobile/acme/addresses/search", new String[]{"200", "application/json", "{\"success\":true,\"result\":["
                + "{\"addressType\":\"2\",\"zipcode1\":\"123\",\"zipcode2\":\"45\",\"newAddress\":\"Main St 1\"},"
                + "{\"addressType\":\"2\",\"zipcode1\":\"678\",\"zipcode2\":\"90\",\"newAddress\":\"Main St 2\"}]}"});

        Intent intent = new Intent().putExtra(ZipcodeSearchActivity.LOCATION, "korea");
        Activity screen = Robolectric.buildActivity(ZipcodeSearchActivity.class, intent).setup().get();
        // Choosing the road search is expected to send addressType=2, checked in the request body
        // below.
        screen.findViewById(R.id.roadRadio).performClick();
        ((EditText) screen.findViewById(R.id.searchEditText)).setText("Main");
        screen.findViewById(R.id.searchBtn).performClick();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Up to 2000 rounds of idle plus 5 ms, about 10 s of real time, until the screen sets the
        // list's adapter.
        for (int i = 0; i < 2000 && list.getAdapter() == null; i++) {
            waitABit();
        }

        assertTrue(lastRequestBody.contains("searchKeyword=Main") && lastRequestBody.contains("addressType=2"));
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 joins zipcode1 and zipcode2: "678" and "90" give "67890".
        assertEquals("67890", ((TextView) row.findViewById(R.id.zipcode)).getText().toString());
        assertEquals("Main St 2", ((TextView) row.findViewById(R.id.zipname)).getText().toString());
        // Once the reply is listed the progress bar must be hidden and the search field usable
        // again.
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertTrue(screen.findViewById(R.id.searchEditText).isEnabled());
    }

    private String jsonReply(String path) throws Exception {
        AtomicReference<String> result = new AtomicReference<String>();
        // With the null first argument, a success stores the body passed on and any error stores
        // "error".
        RequestUtil.executeJsonRequest(null, base + path, new HashMap<String, String>(), result::set, e -> result.set("error"));
        return await(result);
    }

    private String errorCode(Activity activity, String path) throws Exception {
        AtomicReference<String> result = new AtomicReference<String>();
        // A success stores "success"; a failure stores the code that ResponseErrorWorker hands to
        // its callback.
        RequestUtil.executeStringRequest(base + path, new HashMap<String, String>(), r -> result.set("success"),
                new BaseNetworkModule.ResponseErrorWorker(activity, (isSuccess, code) -> result.set(code)));
        return await(result);
    }

    /** The reply comes on a worker thread and is delivered through the main looper. */
    private static String await(AtomicReference<String> result) throws InterruptedException {
        // Polls up to 2000 times, idling and sleeping 5 ms each time; it returns null if nothing
        // arrived in about 10 s.
        for (int i = 0; i < 2000 && result.get() == null; i++) {
            waitABit();
        }
        return result.get();
    }

    private static void waitABit() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }
}
