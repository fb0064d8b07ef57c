/*
 * Checks that contracts which fail to send while the server is down are kept in the application's
 * temp store fail list and are later delivered. Each test starts the stub server, logs in through
 * OnlineServerTest's helpers and builds the main activity. saveFailedContracts downloads form
 * F001, stops the server, sends and saves each failure, then restarts the server on the same port
 * and logs in again. Resends go through the send-failures fragment's buttons or through
 * ContractResendService. Assertions read the store's fail list and ask the server for its
 * completed contracts.
 */
package net.fenvedex.eform;

import static net.fenvedex.eform.OnlineServerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.ContractItem;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.main.AppSteps;
import net.fenvedex.eform.main.GuestModeMainTest;
import net.fenvedex.eform.main.OnlineMainActivity;
import net.fenvedex.eform.main.content.resend.AbstractSendFailFragment;
import net.fenvedex.eform.services.ContractResendService;
import net.fenvedex.eform.util.draft.SaveContractDataWorker;
import net.fenvedex.eform.util.draft.SimpleCryptoUtil;
import net.fenvedex.eform.util.draft.TemporaryContractData;
import net.fenvedex.eform.util.network.RequestUtil;
import net.fenvedex.eform.util.network.contract.getter.ContractGetter;
import net.fenvedex.eform.util.network.contract.sender.ContractSender;

import stub.server.Main;

/**
 * Failed sends against the stand-in server (stubs/server): a contract sent while the server is down and saved for
 * resend, then resent from the send-failures list, or by ContractResendService, once the server is back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ContractResendTest {

    private Main server;
    /**
     * Kept so tests can pause, resume or recreate the activity; after recreate, main must be read
     * again from the controller.
     */
    private ActivityController<OnlineMainActivity> controller;
    private OnlineMainActivity main;

    @Before
    public void logInAndOpenMain() throws Exception {
        // startServer also sets the app's server address property and waits until the draft store
        // has opened.
        server = OnlineServerTest.startServer();
        // The login has to succeed before the main activity is built, because the main screen's
        // own requests run under it.
        assertTrue(OnlineServerTest.login(OnlineServerTest.openLogin(), "kim", "kim1234").succeeded);
        controller = Robolectric.buildActivity(OnlineMainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void stopServer() {
        // Pending requests are cancelled first, so replies still in flight do not reach the next
        // test.
        RequestUtil.cancelAllRequests();
        OnlineServerTest.stop(server);
    }

    /**
     * Form F001 sent COUNT times while the server is down, each failure saved for resend as the result screen does
     * it (ReAbsFillFormResultActt.saveFailedSendingContract); then the server is back and kim logs in again.
     */
    private void saveFailedContracts(int count) throws Exception {
        // A count of 3 gives the ids F001, F001, F001, which the varargs overload treats as three
        // separate failures.
        String[] formIds = new String[count];
        Arrays.fill(formIds, "F001");
        saveFailedContracts(formIds);
    }

    /** As above, one failure a form id, oldest first: F001's form sent under each id (an unknown one is removed). */
    private void saveFailedContracts(String... formIds) throws Exception {
        FormCoverBean cover = new FormCoverBean();
        cover.id = "F001";
        AtomicReference<FormBean> form = new AtomicReference<FormBean>();
        // The callback runs on a reply; await polls for it for up to 20 seconds, and the assertion
        // below catches a timeout.
        main.getContentDownloader().getForm(cover, (success, message, formBean) -> form.set(formBean));
        await(() -> form.get() != null);
        assertNotNull("form downloaded", form.get());

        // The port is remembered so the restarted server listens at the same address the app
        // already points to.
        int port = server.port();
        server.stop();
        for (String formId : formIds) {
            // The same FormBean is reused, so setting its id makes each send and each saved copy
            // name that id; an id the server does not know fails again on resend.
            form.get().id = formId;
            AtomicReference<Boolean> sent = new AtomicReference<Boolean>();
            ArrayList<byte[]> attachments = new ArrayList<byte[]>();
            // Sent with no attachments and no GPS fix; with the server stopped the callback
            // reports false.
            new ContractSender(main, true).sendContract(form.get(), attachments, new ArrayList<File>(), null, true,
                    (success, message) -> sent.set(success));
            await(() -> sent.get() != null);
            assertEquals("send fails while the server is down", Boolean.FALSE, sent.get());

            AtomicReference<Boolean> saved = new AtomicReference<Boolean>();
            // The saved flag is checked below without await, so the save callback must already
            // have run by the time this call returns.
            new SaveContractDataWorker(main).saveFailedSendingContractWithPen(0L, form.get().name, form.get(), attachments,
                    new ArrayList<File>(), System.currentTimeMillis(), true, AppData.drawMap, AppData.drawUndoMap,
                    AppData.drawRedoMap, (success, message) -> saved.set(success));
            assertEquals(Boolean.TRUE, saved.get());
        }

        // A new server on the old port with the same data folder; the field is reassigned so
        // teardown stops this one.
        server = Main.start(port, new File("stubs/server/data"));
        // A fresh login against the restarted server comes before any resend is tried.
        assertTrue(OnlineServerTest.login(OnlineServerTest.openLogin(), "kim", "kim1234").succeeded);
    }

    private List<TemporaryContractData> failList() {
        // Read again on every call, so the await loops see each change to the store.
        return ((EFormApplication) RuntimeEnvironment.getApplication()).getTempStoreManager().getFailList();
    }

    /** The server's completed contracts, as the completed-forms screen asks for them (ContractListGetter). */
    private List<ContractItem> serverContracts() throws InterruptedException {
        // Empty filters with start 0 and limit 20 ask for up to 20 contracts of any form, which
        // covers the three at most that these tests make.
        ContractGetter.ContractSearchProperties search = new ContractGetter.ContractSearchProperties();
        search.formId = "";
        search.searchType = "meta";
        search.searcher = "";
        search.startDate = "";
        search.endDate = "";
        search.start = "0";
        search.limit = "20";
        AtomicReference<List<ContractItem>> contracts = new AtomicReference<List<ContractItem>>();
        new ContractGetter(main).getContractList(search, (success, list) -> contracts.set(list));
        await(() -> contracts.get() != null);
        assertNotNull(contracts.get());
        return contracts.get();
    }

    /** The failures are gone from the store and the restarted server has COUNT completed contracts of F001. */
    private void assertSent(int count) throws InterruptedException {
        // await returns after 20 seconds even if failures remain, so the size check below reports
        // a timeout as "drafts gone".
        await(() -> failList().isEmpty());
        assertEquals("drafts gone", 0, failList().size());
        List<ContractItem> contracts = serverContracts();
        // The server's contract count must match exactly, so a failure sent twice would break this
        // check.
        assertEquals(count, contracts.size());
        for (ContractItem contract : contracts) {
            assertEquals("F001", contract.formId);
            assertEquals("complete", contract.status);
        }
    }

    @Test
    public void failuresListedWithCountThenOneDeletedAndTheRestResentFromTheList() throws Exception {
        // Three failures of F001 are saved, then the list is opened and must show three.
        saveFailedContracts(3);
        View view = openFailures(3);
        assertTrue(GuestModeMainTest.shownTexts(main).contains("Membership application"));

        ListView rows = (ListView) view.findViewById(R.id.sendFailListView);
        // Edit mode lets a tap check a row; checking row 0 and deleting removes one failure from
        // both the store and the adapter.
        view.findViewById(R.id.editModeButton).performClick();
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        view.findViewById(R.id.deleteButton).performClick();
        GuestModeMainTest.awaitText(main, "2 send failures");
        assertEquals(2, failList().size());
        assertEquals(2, rows.getAdapter().getCount());

        // Edit mode is switched off before Resend, and the test expects both remaining failures to
        // be sent.
        view.findViewById(R.id.editModeButton).performClick();
        view.findViewById(R.id.resendButton).performClick();
        assertSent(2);
        GuestModeMainTest.awaitText(main, "0 send failures");
        assertEquals(0, rows.getAdapter().getCount());
        // The main activity's send-failure list backs the menu badge and must drop to zero as
        // well.
        assertEquals("menu badge count", 0, main.getSendFailureList().size());
    }

    /** The send-failures list as the menu opens it, back on the main screen, whose resume counts the failures again. */
    private View openFailures(int count) throws InterruptedException {
        // Pausing and resuming makes main count again the failures saved after setup; await then
        // waits for the expected count.
        controller.pause().resume();
        await(() -> main.getSendFailureList().size() == count);
        // Opened through the menu entry's string; the heading text shows the count.
        GuestModeMainTest.open(main, R.string.transmission_failure_list);
        GuestModeMainTest.awaitText(main, count + " send failures");
        // The list fragment is found by its tag, and its root view holds the list and the buttons.
        return main.getSupportFragmentManager().findFragmentByTag(AbstractSendFailFragment.TAG_SEND_FAIL_LIST).getView();
    }

    @Test
    public void resendPassTriesEachFailureOnceWhenALaterOneIsSent() throws Exception {
        // The older failure names a form the server has since removed, so it fails again.
        saveFailedContracts("F009", "F001");
        // Two failures are resent: F009 fails again and F001 is sent, after which a dialog opens.
        openFailures(2).findViewById(R.id.resendButton).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog text starts with the resend_fail string followed by a newline.
        assertTrue(AppSteps.latestDialogText().startsWith(main.getString(R.string.resend_fail) + "\n"));
        // Only the F009 failure remains; its stored form is decrypted back to a FormBean to read
        // its id.
        assertEquals(1, failList().size());
        assertEquals("F009", ((FormBean) SimpleCryptoUtil.byteDecrypt(failList().get(0).contractForm)).id);
        // A resend count of 1 shows that the pass tried F009 only once, even though a later
        // failure was sent.
        assertEquals(Integer.valueOf(1), failList().get(0).contractResendCount);
    }

    @Test
    public void turnedListShowsFailuresSavedMeanwhileAndKeepsTheCheckedOne() throws Exception {
        // Two failures are saved, the second row is checked, and then a third failure is saved
        // while the list stays open.
        saveFailedContracts(2);
        View view = openFailures(2);
        ListView rows = (ListView) view.findViewById(R.id.sendFailListView);
        view.findViewById(R.id.editModeButton).performClick();
        // The item id is recorded before the tap so the same failure can be found again after the
        // activity is recreated.
        long checked = ((AbstractSendFailFragment.SendFailItem) rows.getItemAtPosition(1)).id;
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        saveFailedContracts(1);

        // Recreation rebuilds the activity and its fragment, which must reload the list from the
        // store and restore the checked row.
        controller.recreate();
        main = controller.get();
        GuestModeMainTest.awaitText(main, "3 send failures");
        rows = (ListView) main.findViewById(R.id.sendFailListView);
        // Three rows are shown and exactly one is checked.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals(1, rows.getCheckedItemCount());
        // Newest first: the one saved meanwhile leads, and the checked one is still the last.
        assertEquals(checked, ((AbstractSendFailFragment.SendFailItem) rows.getItemAtPosition(2)).id);
        // The checked row is index 2, the last, because the failure saved meanwhile was added at
        // the top.
        assertTrue(rows.isItemChecked(2));
    }

    @Test
    public void resendOnAnEmptyListLeavesResendWorkingForALaterFailure() throws Exception {
        // Resend is tapped while there are no failures; the later resend must still work.
        openFailures(0).findViewById(R.id.resendButton).performClick();
        saveFailedContracts(1);
        controller.recreate();
        main = controller.get();
        // After recreation the list shows the one failure saved meanwhile.
        GuestModeMainTest.awaitText(main, "1 send failures");
        main.findViewById(R.id.resendButton).performClick();
        assertSent(1);
    }

    @Test
    public void signedInMainStartsResendServiceWhichSendsTheFailure() throws Exception {
        // The queue of started services is drained until the resend service's intent turns up, or
        // until it is empty and the loop gives null.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(ContractResendService.class.getName()));
        assertNotNull("resend service started", started);
        saveFailedContracts(1);
        assertEquals(1, failList().size());

        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and its start command is called directly.
        Robolectric.buildService(ContractResendService.class, started).create().startCommand(0, 1);
        assertSent(1);

        // A failure saved later goes on the service's next run, a minute on (the restarted server starts empty).
        saveFailedContracts(1);
        // Advancing the main looper by a minute runs the service's scheduled next pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // A count of 1 again, because saveFailedContracts restarted the server, which holds no
        // contracts after a restart.
        assertSent(1);
    }
}
