/*
 * Tests the online features against the stub server and provides static helpers used by other test
 * classes: startServer, login, await, downloadForm, field and photo. Each test starts the server
 * on a free port and points the app at it through a system property. It then logs in with
 * LoginProcess and a CommonLoginCallBack, before building OnlineMainActivity and waiting for its
 * form list. Tests drive the list's rows and check the activity's views, the application's
 * formBean or a direct query to the server. Replies arrive on other threads, so await polls a
 * condition while it advances the main looper.
 */
package net.fenvedex.eform;

import static net.fenvedex.eform.main.GuestModeMainTest.idle;
import static net.fenvedex.eform.main.GuestModeMainTest.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.EformVolley;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.LoginDataBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.main.GuestModeMainTest;
import net.fenvedex.eform.main.OnlineMainActivity;
import net.fenvedex.eform.main.WrittenConsentDialogFragment;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.re.activities.ReOnlineFillFormActt;
import net.fenvedex.eform.util.ResourceFileController;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.database.ServerManager;
import net.fenvedex.eform.util.database.UserManager;
import net.fenvedex.eform.util.gps.GPSModule;
import net.fenvedex.eform.util.network.RequestUtil;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;
import net.fenvedex.eform.util.network.contract.sender.ContractSender;

import stub.server.Main;

/**
 * Online jobs behind the licence check against the stand-in server (stubs/server): the app's own login of
 * BaseLoginProcess, then the main screen's form list, a form download, a contract sent and listed, favorites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class OnlineServerTest {

    /**
     * Stopped and its address property cleared after each test.
     */
    private Main server;
    /**
     * Set only by openMain; tests that do not call it leave it null.
     */
    private OnlineMainActivity main;

    /** Login results as the app's CommonLoginCallBack reports them. */
    static final class LoginResult {
        /**
         * Set on any answer, success or failure, through commonActionBeforeCallback.
         */
        boolean answered;
        /**
         * Set only by successLogin, so it stays false when the login is answered but refused.
         */
        boolean succeeded;
    }

    @Before
    public void logIn() throws Exception {
        // Every test begins logged in; a failed login stops the test here.
        server = startServer();
        LoginActivity login = openLogin();
        LoginResult result = login(login, "kim", "kim1234");
        assertTrue("login succeeds", result.succeeded);
    }

    @After
    public void stopServer() {
        // Requests are cancelled before the server stops, so no reply outlives the test.
        RequestUtil.cancelAllRequests();
        stop(server);
    }

    static Main startServer() throws Exception {
        // Port 0 lets the server take any free port; the data folder path is relative to the
        // working directory.
        Main server = Main.start(0, new File("stubs/server/data"));
        // The address uses the loopback host, the chosen port and the /app path; stop clears it
        // again.
        System.setProperty("eform.server.address",
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.port() + "/app");
        EFormApplication app = (EFormApplication) RuntimeEnvironment.getApplication();
        // The tablet flag is computed from the configured screen qualifiers.
        AppData.isTabletDevice = AppData.isTabletDevice(app);
        // The draft store opens on the serial AsyncTask executor at application start.
        CountDownLatch storeOpened = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(storeOpened::countDown);
        assertTrue(storeOpened.await(10, TimeUnit.SECONDS));
        return server;
    }

    static void stop(Main server) {
        // The property is cleared so later code does not use a stopped server's address.
        server.stop();
        System.clearProperty("eform.server.address");
    }

    static LoginActivity openLogin() {
        // setup() runs the activity through create, start and resume; idle then runs what those
        // steps posted.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return login;
    }

    /** The server the login screen builds from service ID "demo" (LoginActivity.getServerData). */
    static ServerDataBean demoServer() {
        // A new bean on each call, built the way the login screen builds it from service ID
        // "demo".
        ServerDataBean server = new ServerDataBean();
        server.address = URLAddressUtils.getServerAddress();
        server.name = "demo";
        server.workspace = "demo";
        return server;
    }

    /** The online login past the device registration: BaseLoginProcess.login with LoginActivity's callback. */
    static LoginResult login(final LoginActivity login, String user, String password) throws InterruptedException {
        final LoginResult result = new LoginResult();
        // The current server must be set before the login request is built; successLogin sets it
        // again with a fresh bean.
        PublicDataContainer.currentServerData = demoServer();
        // The app's Volley queue is set up with the login activity before any request is sent.
        EformVolley.init(login);
        new LoginProcess(login).login(user, password, new CommonLoginCallBack(login, new CommonLoginCallBack.Handle() {
            @Override
            public void commonActionBeforeCallback(boolean inProcess) {
                result.answered = true;
            }

            @Override
            public void successLogin() {
                PublicDataContainer.currentServerData = demoServer();
                result.succeeded = true;
            }
        }));
        // await also returns on timeout, so the assertion below reports a login that was never
        // answered.
        await(() -> result.answered);
        assertTrue("login answered", result.answered);
        return result;
    }

    /** Replies arrive on the app's request threads: waits, bounded, running the main looper meanwhile. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 seconds of real time; the condition is checked before each round, so
        // a condition that already holds returns at once.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            // Sleeping in real time lets the request threads deliver; advancing the looper by 50
            // ms of its own clock then runs any callbacks they posted. On timeout the method
            // returns quietly and the caller's assertion reports it.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void awaitText(String text) throws InterruptedException {
        await(() -> shownTexts(main).contains(text));
        // The failure message lists every text on screen, so a mismatch shows what was there.
        assertTrue(shownTexts(main).toString(), shownTexts(main).contains(text));
    }

    private OnlineMainActivity openMain() throws InterruptedException {
        main = Robolectric.buildActivity(OnlineMainActivity.class).setup().get();
        // Waits for the registered_form string with a count of 2, the number of forms the server's
        // data offers.
        awaitText(main.getString(R.string.registered_form, 2));
        return main;
    }

    static ListView formList(OnlineMainActivity main) {
        // The browser fragment wraps its list in a PullToRefreshListView, and the rows live in the
        // inner refreshable ListView.
        Fragment browser = main.getSupportFragmentManager().findFragmentByTag("browserFragment_Form");
        return ((PullToRefreshListView) browser.getView().findViewById(R.id.itemListView)).getRefreshableView();
    }

    static int formRow(OnlineMainActivity main, String formId) {
        ListView list = formList(main);
        // A linear scan that skips items which are not FormCoverBean, such as header rows, and
        // throws if the id is missing.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof FormCoverBean && ((FormCoverBean) item).id.equals(formId)) return i;
        }
        throw new AssertionError("no row for " + formId);
    }

    /** Taps the form's row, agrees to the written consent, and waits for the fill screen to start. */
    static Intent downloadForm(OnlineMainActivity main, String formId) throws InterruptedException {
        ListView list = formList(main);
        int row = formRow(main, formId);
        // getChildAt counts only the views on screen, so the row's adapter position is reduced by
        // the first visible position.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        idle();
        // The tap opens a written-consent dialog fragment, and the download starts only after its
        // confirm button is pressed.
        Fragment consent = main.getSupportFragmentManager().findFragmentByTag(WrittenConsentDialogFragment.TAG);
        consent.getView().findViewById(R.id.confirmBtn).performClick();
        final Intent[] started = new Intent[1];
        // The assignment inside the condition stores each started intent; a one-slot array is used
        // because the lambda can only capture an effectively final variable.
        await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertTrue("fill screen started", started[0] != null);
        return started[0];
    }

    @Test
    public void loginFillsStateThenMainScreenListsFormsAndDownloadsOne() throws Exception {
        // The login fills the shared state: the user id, a non-empty OAuth token and the user name
        // property.
        assertEquals("kim", PublicDataContainer.currentUserId);
        assertFalse(PublicDataContainer.currentLoginData.tokenInfo.oAuthToken.isEmpty());
        assertEquals("Kim Minsu", PublicDataContainer.currentLoginData.getUserProperty("user.userName"));
        EFormApplication app = (EFormApplication) RuntimeEnvironment.getApplication();
        // The login also stores the server row and the user row in the local database.
        assertTrue("server row saved", new ServerManager(app).hasServerData(demoServer()));
        assertNotEquals("user row saved", -1, new UserManager(app).getUserIndex(demoServer(), "kim"));

        openMain();
        assertTrue(shownTexts(main).toString(), shownTexts(main).containsAll(List.of("Membership application", "Consent form")));

        Intent fill = downloadForm(main, "F001");
        assertEquals(ReOnlineFillFormActt.class.getName(), fill.getComponent().getClassName());
        // The fill screen receives the login data in its intent under "LoginData".
        assertEquals("kim", ((LoginDataBean) fill.getSerializableExtra("LoginData")).getCurrentUserId());
        FormBean form = app.formBean;
        assertEquals("F001", form.id);
        // F001's first page has 13 fields, and its page image is downloaded to a non-empty file in
        // the resource folder.
        assertEquals(13, form.resources.get(0).fieldList.size());
        assertTrue("page image downloaded", new File(ResourceFileController.getResourceFolder(app),
                ResourceFileController.getResourceFileName(form.resources.get(0))).length() > 0);
    }

    /** A JPEG photo as the camera and gallery screens hand it on. */
    public static byte[] photo() {
        // A 40 by 30 ARGB bitmap compressed as JPEG at quality 90.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** Sends the form as the result screen does; returns what the sender reported. */
    private String send(FormBean form, List<byte[]> attachments, GPSModule.GPSDataBean gps) throws InterruptedException {
        // Each callback adds "success: message", so a single success returns "[true: success]".
        final List<String> results = new ArrayList<String>();
        new ContractSender(main, true).sendContract(form, attachments, new ArrayList<File>(), gps, true,
                (success, message) -> results.add(success + ": " + message));
        // Waits for the first report only.
        await(() -> !results.isEmpty());
        return results.toString();
    }

    @Test
    public void sentContractWithPhotoShowsInCompletedList() throws Exception {
        openMain();
        downloadForm(main, "F001");
        FormBean form = ((EFormApplication) RuntimeEnvironment.getApplication()).formBean;
        field(form, "name").value = "Hong Gildong";

        assertEquals("[true: success]", send(form, List.of(photo()), null));

        GuestModeMainTest.open(main, R.string.inquire_completed_forms);
        awaitText("Membership application");
        ListView contracts = ((PullToRefreshListView) main.getSupportFragmentManager()
                .findFragmentByTag("CONTRACT_LIST_MENU_FRAGMENT").getView().findViewById(R.id.contractListView)).getRefreshableView();
        // The first contract sits after the list's header views, which take the first positions.
        ContractItem listed = (ContractItem) contracts.getItemAtPosition(contracts.getHeaderViewsCount());
        assertEquals("F001", listed.formId);
        // The listed contract matches the sent form by its contract root, and it carries one
        // attachment for the single photo.
        assertEquals(form.contractPath.contractRoot, listed.contractRoot);
        assertEquals("the photo reached the server", 1, listed.attachmentResourceList.size());
    }

    @Test
    public void sentPagesCarryTheGpsFixInExif() throws Exception {
        openMain();
        downloadForm(main, "F001");
        FormBean form = ((EFormApplication) RuntimeEnvironment.getApplication()).formBean;
        GPSModule.GPSDataBean fix = new GPSModule.GPSDataBean();
        // A fixed GPS fix; assertHoldsTheFix checks the same three values.
        fix.latitude = 37.5665;
        fix.longitude = 126.978;
        fix.timestamp = 1700000000000L;

        assertEquals("[true: success]", send(form, new ArrayList<byte[]>(), fix));
        // The stand-in server keeps each page it received as <its files>/<contract root>/<page id>.jpg.
        File[] pages = null;
        // Every temporary folder whose name starts with eform-stub-files is searched, and a later
        // match overwrites an earlier one.
        for (File files : new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("eform-stub-files"))) {
            File contract = new File(files, form.contractPath.contractRoot);
            if (contract.isDirectory()) pages = contract.listFiles((dir, name) -> name.endsWith(".jpg"));
        }
        // F001 has one page, so one JPEG is expected.
        assertEquals(1, pages.length);
        assertHoldsTheFix(new ExifInterface(pages[0].getAbsolutePath()));
    }

    /** The GPS tags of a JPEG hold the fix lat 37.5665, lon 126.978 taken at 1700000000000 ms. */
    public static void assertHoldsTheFix(ExifInterface exif) {
        float[] latLong = new float[2];
        // getLatLong returns false when the GPS tags are absent.
        assertTrue("GPS tags written", exif.getLatLong(latLong));
        assertEquals(37.5665, latLong[0], 1e-4);
        assertEquals(126.978, latLong[1], 1e-4);
        // TAG_GPS_TIMESTAMP holds only the time of day of the fix.
        assertEquals("22:13:20", exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
    }

    @Test
    public void ageTypedOnTabletFormGetsItsGradeFromTheRuleService() throws Exception {
        openMain();
        Intent fill = downloadForm(main, "F001");
        FormBean form = ((EFormApplication) RuntimeEnvironment.getApplication()).formBean;
        // Building the fill activity draws the fields; drawnView is set once the age field has
        // been drawn.
        Robolectric.buildActivity(ReOnlineFillFormActt.class, fill).setup();
        await(() -> field(form, "age").drawnView != null);

        EditText age = (EditText) field(form, "age").drawnView;
        age.requestFocus();
        age.setText("25");
        // The done action commits the typed age and triggers the rule call, which sets the grade
        // from its reply.
        age.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> "adult".equals(field(form, "grade").value));
        assertEquals("25", field(form, "age").value);
        assertEquals("adult", field(form, "grade").value);
    }

    static AbstractField field(FormBean form, String fieldId) {
        // Only the first page's fields are searched, and a missing id throws.
        for (AbstractField field : form.resources.get(0).fieldList) {
            if (field.fieldId.equals(fieldId)) return field;
        }
        throw new AssertionError("no field " + fieldId);
    }

    @Test
    public void bookmarkOfFormRowTagsFavoriteOnServerAndUntagsIt() throws Exception {
        openMain();
        // The cover object comes from the adapter, and the bookmark flips its isFavorite flag in
        // place, which lets await poll it.
        FormCoverBean cover = (FormCoverBean) formList(main).getItemAtPosition(formRow(main, "F002"));
        assertFalse(cover.isFavorite);

        // A first tap tags F002 as a favorite on the server; a second tap removes the tag.
        bookmark("F002");
        await(() -> cover.isFavorite);
        assertTrue(cover.isFavorite);
        assertEquals("[F002]", serverFavorites().toString());

        bookmark("F002");
        await(() -> !cover.isFavorite);
        assertFalse(cover.isFavorite);
        assertEquals("[]", serverFavorites().toString());
    }

    private void bookmark(String formId) {
        ListView list = formList(main);
        // The bookmark icon inside the row's visible child view is tapped.
        list.getChildAt(formRow(main, formId) - list.getFirstVisiblePosition()).findViewById(R.id.bookmarkImageView).performClick();
    }

    /** The favorites list the app asks the server for at login (FavoritesListGetter). */
    private List<String> serverFavorites() throws InterruptedException {
        // The callback fills ids and sets got; await bounds the wait, and the assertion reports a
        // missing reply.
        final List<String> ids = new ArrayList<String>();
        final boolean[] got = new boolean[1];
        new FavoritesNetworkManager(main).getList((connected, message, favorites) -> {
            // A failed connection fails the test with the server's message.
            assertTrue(message, connected);
            for (FavoritesNetworkManager.FavoritesData data : favorites) ids.add(data.id);
            got[0] = true;
        });
        await(() -> got[0]);
        assertTrue(got[0]);
        return ids;
    }
}
