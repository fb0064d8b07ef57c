/*
 * Drives the completed-contracts list of OnlineMainActivity under Robolectric against a local test
 * server. Setup logs in, downloads form F001, fills its name, signature and photo, sends it with
 * ContractSender and opens the completed list, so each test starts from one sent contract whose
 * root is kept in sentRoot. Helpers find the list inside the prepared-contracts fragment, tap a
 * row and a button of its sub bar, and read the server's own contract list over HTTP. Tests can
 * then compare what the screen shows with what the server stored. Replies arrive on other threads,
 * so steps wait with await and idle before asserting.
 */
package net.fenvedex.eform;

import static net.fenvedex.eform.OnlineServerTest.await;
import static net.fenvedex.eform.OnlineServerTest.field;
import static net.fenvedex.eform.main.GuestModeMainTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.main.AppSteps;
import net.fenvedex.eform.main.GuestModeMainTest;
import net.fenvedex.eform.main.OnlineMainActivity;
import net.fenvedex.eform.main.WrittenConsentDialogFragment;
import net.fenvedex.eform.main.content.prepared.AbstractPreparedContractsFragment;
import net.fenvedex.eform.model.ImageField;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.re.activities.ReFillFormResultActt;
import net.fenvedex.eform.re.activities.ReOnlineFillFormActt;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.RequestUtil;
import net.fenvedex.eform.util.network.contract.sender.ContractSender;

import stub.server.Main;

/**
 * The tablet's completed-contracts screen against the stand-in server (stubs/server), after kim sent form F001:
 * copy, renewal and cancel request of the sent contract; and the SMS certification of the send screen for F002.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class CompletedContractsTest {

    /**
     * Signature bytes shared by the whole class; the renewal test compares the carried-over
     * signature against these exact bytes, so nothing may change them.
     */
    private static final byte[] SIGN = png();
    /**
     * Photo bytes from OnlineServerTest, compared byte for byte after a renewal in the same way as
     * SIGN.
     */
    private static final byte[] PHOTO = OnlineServerTest.photo();

    private Main server;
    private OnlineMainActivity main;
    private EFormApplication app;
    /**
     * Root of the contract sent in setup; the renewal and cancel tests use it to pick that
     * contract out of serverList.
     */
    private String sentRoot;

    @Before
    public void sendContractAndOpenList() throws Exception {
        // The server must be running before login, since the login request goes to it.
        server = OnlineServerTest.startServer();
        assertTrue(OnlineServerTest.login(OnlineServerTest.openLogin(), "kim", "kim1234").succeeded);
        // The application object carries formBean, which the fill screens read and which tests
        // inspect after a copy or renewal tap.
        app = (EFormApplication) RuntimeEnvironment.getApplication();
        // setup() runs the activity through create, start and resume, so its fragments exist
        // before the form is downloaded.
        main = Robolectric.buildActivity(OnlineMainActivity.class).setup().get();
        FormBean form = download("F001");
        field(form, "name").value = "Hong Gildong";
        ((SignField) field(form, "sign")).signData = SIGN;
        ((ImageField) field(form, "photo")).imageData = PHOTO;
        send(form);
        // contractPath is filled in on the form only by a successful send, so it is read after
        // send has asserted success.
        sentRoot = form.contractPath.contractRoot;

        GuestModeMainTest.open(main, R.string.inquire_completed_forms);
        // Seeing the sent form's title means the list has loaded at least that contract.
        GuestModeMainTest.awaitText(main, "Membership application");
    }

    @After
    public void stopServer() {
        // Pending requests are cancelled before the server stops, so none is left running against
        // it.
        RequestUtil.cancelAllRequests();
        OnlineServerTest.stop(server);
    }

    private FormBean download(String formId) throws InterruptedException {
        FormCoverBean cover = new FormCoverBean();
        cover.id = formId;
        // The download callback runs on another thread; the AtomicReference makes the form it sets
        // visible to the polling test thread.
        AtomicReference<FormBean> form = new AtomicReference<FormBean>();
        main.getContentDownloader().getForm(cover, (success, message, formBean) -> form.set(formBean));
        await(() -> form.get() != null);
        // If the callback never set a form, this assert reports it instead of returning null to
        // the caller.
        assertNotNull("form downloaded", form.get());
        return form.get();
    }

    /** Sends as OnlineServerTest.sentContractWithPhotoShowsInCompletedList does; returns the sender, which holds the new contract's path. */
    private ContractSender send(FormBean form) throws InterruptedException {
        // The callback appends "success: message"; exactly one entry "[true: success]" is
        // expected, so a second callback or a failure both fail the assert.
        List<String> results = new ArrayList<String>();
        ContractSender sender = new ContractSender(main, true);
        sender.sendContract(form, new ArrayList<byte[]>(), new ArrayList<File>(), null, true,
                (success, message) -> results.add(success + ": " + message));
        await(() -> !results.isEmpty());
        assertEquals("[true: success]", results.toString());
        return sender;
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40x20 bitmap; PNG is lossless, so the quality argument of 100 has no effect on
        // the bytes.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private View listView() {
        // The completed list is hosted by the fragment under TAG_PREPARED_CONTRACTS; if that
        // screen is not open the lookup is null and getView throws.
        Fragment list = main.getSupportFragmentManager().findFragmentByTag(AbstractPreparedContractsFragment.TAG_PREPARED_CONTRACTS);
        return list.getView();
    }

    private ListView contracts() {
        // The pull-to-refresh widget wraps the real ListView; getRefreshableView returns it, and
        // its adapter positions count header views too.
        return ((PullToRefreshListView) listView().findViewById(R.id.contractListView)).getRefreshableView();
    }

    /** The contracts the screen lists, by contract root. */
    private List<String> listedRoots() {
        List<String> roots = new ArrayList<String>();
        // The adapter count includes header views, and only ContractItem entries are kept; with
        // one header and one contract the count is 2 and the result holds one root.
        for (int i = 0; i < contracts().getAdapter().getCount(); i++) {
            Object item = contracts().getItemAtPosition(i);
            if (item instanceof ContractItem) roots.add(((ContractItem) item).contractRoot);
        }
        return roots;
    }

    /** Taps the sent contract's row, then a button of its sub bar; waits for the fill screen. */
    private Intent tapRowButton(int buttonId) throws InterruptedException {
        tapRow(buttonId);
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one-element array keeps it
        // for the asserts, as a lambda can only assign into an effectively final holder.
        await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertNotNull("fill screen started", started[0]);
        assertEquals(ReOnlineFillFormActt.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private void tapRow(int buttonId) {
        ListView list = contracts();
        // The first contract row follows the header views; its child index is the adapter position
        // minus the first visible position, so with one header and no scrolling it is child 1.
        int position = list.getHeaderViewsCount();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The row is clicked only while its sub bar is hidden, so a row already opened by an
        // earlier call is not clicked again.
        if (row.findViewById(R.id.contractSubBarLayout).getVisibility() != View.VISIBLE) {
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            idle();
        }
        // The sub bar must be showing, or the button click below would hit a hidden view.
        assertEquals(View.VISIBLE, row.findViewById(R.id.contractSubBarLayout).getVisibility());
        row.findViewById(buttonId).performClick();
        idle();
        if (buttonId == R.id.copyButton) {
            // A copy takes no signature or picture: the notice about them is agreed to.
            ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
            idle();
        }
        // The written-consent dialog is confirmed only if it appeared; otherwise the tap goes
        // straight on.
        Fragment consent = main.getSupportFragmentManager().findFragmentByTag(WrittenConsentDialogFragment.TAG);
        if (consent != null) consent.getView().findViewById(R.id.confirmBtn).performClick();
    }

    /** The server's own completed list of kim, unfiltered, by contract root. */
    private Map<String, JsonObject> serverList() throws Exception {
        // The token of the current login names the user, so this must run after a successful
        // login.
        URL url = new URL(URLAddressUtils.getURL(app, R.string.url_get_prepared_list) + "?searchType=meta&oauth_token="
                + PublicDataContainer.currentLoginData.tokenInfo.oAuthToken);
        Map<String, JsonObject> contracts = new HashMap<String, JsonObject>();
        try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
            // Entries are keyed by contractRoot; a root listed twice keeps its last entry.
            for (JsonElement item : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("result")) {
                contracts.put(item.getAsJsonObject().get("contractRoot").getAsString(), item.getAsJsonObject());
            }
        }
        return contracts;
    }

    @Test
    public void copyOpensFillScreenWithNewContractHoldingSentValues() throws Exception {
        tapRowButton(R.id.copyButton);
        FormBean copy = app.formBean;
        assertEquals(ContractStatus.COPY, copy.contractStatus);
        assertEquals("F001", copy.id);
        // A copy is a new contract: it has no path of its own until it is sent.
        assertNull("a new contract", copy.contractPath);
        assertEquals("Hong Gildong", field(copy, "name").value);
    }

    @Test
    public void copyTheServerFailedCanBeTappedAgain() throws Exception {
        // A port nothing listens on: the request fails as with no network.
        String address = PublicDataContainer.currentServerData.address;
        int closedPort;
        // Port 0 makes the system choose a free port; the socket closes when the try block ends,
        // leaving that port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The replace needs the address to contain ":port/"; any other form leaves the address
        // unchanged and the request would not fail.
        PublicDataContainer.currentServerData.address = address.replace(":" + server.port() + "/", ":" + closedPort + "/");
        tapRow(R.id.copyButton);
        await(() -> ShadowDialog.getLatestDialog().isShowing());
        // The dialog text is the assert message, so a different dialog shows what it said.
        assertTrue(AppSteps.latestDialogText(), AppSteps.latestDialogText().contains(main.getString(R.string.valied_data_load_failed)));

        // The row takes taps a second apart.
        PublicDataContainer.currentServerData.address = address;
        // 1100 ms clears the one-second gap with a margin.
        Thread.sleep(1100);
        tapRowButton(R.id.copyButton);
        assertEquals(ContractStatus.COPY, app.formBean.contractStatus);
    }

    @Test
    public void renewalSentReplacesTheOriginalOnServerAndInList() throws Exception {
        // The renewal opens on the fill screen with the sign and image boxes of the row checked.
        Robolectric.buildActivity(ReOnlineFillFormActt.class, tapRowButton(R.id.renewalButton)).setup();
        FormBean renewal = app.formBean;
        assertEquals(ContractStatus.RENEWAL, renewal.contractStatus);
        // Until it is sent, the renewal keeps the original contract's root.
        assertEquals(sentRoot, renewal.contractPath.contractRoot);
        assertEquals("Hong Gildong", field(renewal, "name").value);
        assertArrayEquals("the signature carried over", SIGN, ((SignField) field(renewal, "sign")).signData);
        assertArrayEquals("the picture carried over", PHOTO, ((ImageField) field(renewal, "photo")).imageData);

        field(renewal, "name").value = "Hong Gildong Jr";
        // The renewal's new root comes from the sender's contract path data after the send
        // succeeds.
        String newRoot = send(renewal).getContractPathData().contractRoot;
        Map<String, JsonObject> onServer = serverList();
        // The server keeps the original but marks it deleted, naming the root that replaced it.
        assertEquals("deleted (renewed by " + newRoot + ")", onServer.get(sentRoot).get("status").getAsString());
        assertEquals("complete", onServer.get(newRoot).get("status").getAsString());
        // One signature and one image on the new contract show the carried-over data was uploaded
        // again.
        assertEquals(1, onServer.get(newRoot).getAsJsonObject("signs").size());
        assertEquals(1, onServer.get(newRoot).getAsJsonObject("images").size());

        // The search button reloads the list from the server.
        listView().findViewById(R.id.searchButton).performClick();
        await(() -> listedRoots().equals(List.of(newRoot)));
        assertEquals("the replaced original is left out", List.of(newRoot), listedRoots());
    }

    @Test
    public void scrollingToTheEndAddsTheNextPageOnce() throws Exception {
        List<String> roots = new ArrayList<String>();
        roots.add(sentRoot);
        // Twelve more sends make thirteen contracts; each new root goes to the front, so roots
        // runs newest first and ends with sentRoot.
        for (int i = 1; i <= 12; i++) {
            FormBean form = download("F001");
            field(form, "name").value = "Member " + i;
            send(form);
            roots.add(0, form.contractPath.contractRoot);
        }
        listView().findViewById(R.id.searchButton).performClick();
        await(() -> listedRoots().size() == 12);
        // The first page holds twelve rows, so the oldest contract, sentRoot, is left for the next
        // page.
        assertEquals("the first page", roots.subList(0, 12), listedRoots());

        // A slow swipe up the list, to its end.
        ListView list = contracts();
        long start = SystemClock.uptimeMillis();
        // Fractions of the list height from near the bottom to near the top; the last point
        // repeats so the finger lifts where it stopped.
        float[] ys = {0.9f, 0.7f, 0.5f, 0.3f, 0.1f, 0.1f};
        for (int i = 0; i < ys.length; i++) {
            // First event presses, last lifts, the ones between move.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 500 ms apart at the horizontal centre, making the drag slow rather than a
            // fling.
            MotionEvent event = MotionEvent.obtain(start, start + i * 500, action, list.getWidth() / 2f, list.getHeight() * ys[i], 0);
            list.dispatchTouchEvent(event);
            // recycle hands the event back to the pool once the list has handled it.
            event.recycle();
        }
        await(() -> listedRoots().size() > 12);
        // Letting pending work finish before the assert catches a page that would be loaded a
        // second time, which would give more than thirteen rows.
        idle();
        assertEquals("each contract once, in order", roots, listedRoots());
    }

    @Test
    public void cancelRequestOfSelectedContractMarksItOnServerAndDropsItFromList() throws Exception {
        View view = listView();
        // In edit mode a row click selects the row instead of opening its sub bar.
        view.findViewById(R.id.editModeButton).performClick();
        idle();
        ListView list = contracts();
        int position = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        // Exactly the one sent contract is selected before the cancel request.
        assertEquals(1, list.getCheckedItemCount());

        view.findViewById(R.id.cancelRequestButton).performClick();
        assertTrue(AppSteps.latestDialogText().contains("will be removed"));
        // The server still shows no cancel request while the confirm dialog is open.
        assertFalse("nothing sent before OK", serverList().get(sentRoot).get("cancelRequested").getAsBoolean());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // After OK the list reloads without the contract.
        await(() -> listedRoots().isEmpty());
        assertEquals("cancel-requested contract left out", List.of(), listedRoots());
        assertTrue(serverList().get(sentRoot).get("cancelRequested").getAsBoolean());
    }

    @Test
    public void smsCertificationOnSendScreenThenSendGoesThrough() throws Exception {
        FormBean form = download("F002");
        // F002 turns on the authentication check, which leads the send screen to the SMS
        // certification.
        assertTrue(form.useAuthCheck);
        field(form, "name").value = "Kim Jiwoo";
        // The fill screen reads the form from the application, so it is set before the activity is
        // built.
        app.formBean = form;
        Intent fill = new Intent(app, ReOnlineFillFormActt.class);
        fill.putExtra("LoginData", PublicDataContainer.currentLoginData);
        fill.putExtra("ServerData", PublicDataContainer.currentServerData);
        ReOnlineFillFormActt fillScreen = Robolectric.buildActivity(ReOnlineFillFormActt.class, fill).setup().get();
        // The name field gets a drawn view once the form is laid out; the signature is set only
        // after that.
        await(() -> field(form, "name").drawnView != null);
        ((SignField) field(form, "sign")).signData = SIGN;
        fillScreen.findViewById(R.id.completeButton).performClick();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(fillScreen).getNextStartedActivity()) != null);
        // Completing the form starts the result screen, which is built next from the started
        // intent.
        assertEquals(ReFillFormResultActt.class.getName(), started[0].getComponent().getClassName());

        ReFillFormResultActt sendScreen = Robolectric.buildActivity(ReFillFormResultActt.class, started[0]).setup().get();
        idle();
        sendScreen.findViewById(R.id.titleLayout).findViewById(R.id.sendButton).performClick();
        idle();
        // The first popup offers certification methods; this picks the cell phone one, which opens
        // the SMS popup read next.
        popup().getContentView().findViewById(R.id.cellPhoneCertificationBtn).performClick();
        idle();
        View sms = popup().getContentView();
        ((EditText) sms.findViewById(R.id.nameEditText)).setText("Kim Jiwoo");
        ((EditText) sms.findViewById(R.id.birthdayEditText)).setText("19900101");
        ((EditText) sms.findViewById(R.id.cellPhoneNumEditText)).setText("01012345678");
        sms.findViewById(R.id.agreeToAllTermsAndConditionsCheckBox).performClick();

        String issued = requestCertificationNumber(sms, "01012345678");
        // Waits for the screen to lock the name field after the request before typing the number
        // in.
        await(() -> !sms.findViewById(R.id.nameEditText).isEnabled());
        ((EditText) sms.findViewById(R.id.inputCertificationNumEditText)).setText(issued);
        sms.findViewById(R.id.confirmAndSendButton).performClick();

        // The send screen finishes once the certified send completes.
        await(sendScreen::isFinishing);
        assertTrue("sent and closed", sendScreen.isFinishing());
        // The phone number of the certification is stored on the form.
        assertEquals("01012345678", form.smsCertificationData.mPhoneNumber);
        JsonObject sent = serverList().get(form.contractPath.contractRoot);
        assertEquals("F002", sent.get("formId").getAsString());
        assertEquals("complete", sent.get("status").getAsString());
    }

    /** Taps the SMS screen's request button; with no SMS gateway, the stand-in server logs the number it issues. */
    static String requestCertificationNumber(View sms, String phone) throws InterruptedException {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The tee still writes everything to the console while copying it into log; autoflush
        // makes each line reach log at once.
        System.setOut(new PrintStream(new TeeOutputStream(out, log), true));
        try {
            sms.findViewById(R.id.requestCertificationNumButton).performClick();
            await(() -> log.toString().contains("certification number"));
        } finally {
            // Restored in finally, so a failed wait does not leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        // The number is six digits; with phone 01012345678 a log line "SMS to 01012345678:
        // certification number 123456" yields 123456.
        Matcher issued = Pattern.compile("SMS to " + phone + ": certification number (\\d{6})").matcher(log.toString());
        assertTrue(log.toString(), issued.find());
        return issued.group(1);
    }

    private static PopupWindow popup() {
        // The latest popup is taken from the application shadow; it must still be showing, or the
        // screen has moved on.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }
}
