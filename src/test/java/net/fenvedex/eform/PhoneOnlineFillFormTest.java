/*
 * Tests the phone layout's online form screens under the default configuration, which has no
 * tablet qualifiers. Setup starts the server, logs in, and opens the main screen. Downloading F001
 * there leads to OnlinePreViewActivity, which the setup builds. fill starts CardFillFormActivity
 * from the preview's intent and turns the pager to one field's card, and type enters text and
 * leaves the card. The tests cover the rule service, an auto-saved draft, and SMS certification
 * and sending across activity recreation.
 */
package net.fenvedex.eform;

import static net.fenvedex.eform.OnlineServerTest.await;
import static net.fenvedex.eform.OnlineServerTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.fillform.PhoneResultViewerActivity;
import net.fenvedex.eform.fillform.sms.SMSCertificationActivity;
import net.fenvedex.eform.main.AppSteps;
import net.fenvedex.eform.main.GuestModeMainTest;
import net.fenvedex.eform.main.OnlineMainActivity;
import net.fenvedex.eform.phone.CardFillFormActivity;
import net.fenvedex.eform.phone.OnlinePreViewActivity;
import net.fenvedex.eform.phone.OnlinePreViewActivityTest;
import net.fenvedex.eform.util.network.RequestUtil;

import stub.server.Main;

/**
 * The phone's online form screens against the stand-in server (stubs/server): kim logged in behind the licence
 * check, form F001 tapped in the browser, its preview, then "Fill" opens the cards.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneOnlineFillFormTest {

    /**
     * Stopped after each test together with cancelling the pending requests.
     */
    private Main server;
    /**
     * The application's formBean after the download; field lookups read its values as the cards
     * change them.
     */
    private FormBean form;
    private OnlinePreViewActivity preview;
    /**
     * Set only by fill, so teardown finishes the cards only when they were opened.
     */
    private CardFillFormActivity cards;

    @Before
    public void openPreview() throws Exception {
        server = OnlineServerTest.startServer();
        assertTrue(OnlineServerTest.login(OnlineServerTest.openLogin(), "kim", "kim1234").succeeded);
        // The main screen must show two registered forms before a row can be tapped.
        OnlineMainActivity main = Robolectric.buildActivity(OnlineMainActivity.class).setup().get();
        GuestModeMainTest.awaitText(main, main.getString(R.string.registered_form, 2));
        Intent next = OnlineServerTest.downloadForm(main, "F001");
        // On the phone the consent leads to the preview, not to the fill screen.
        assertEquals(OnlinePreViewActivity.class.getName(), next.getComponent().getClassName());
        form = ((EFormApplication) RuntimeEnvironment.getApplication()).formBean;
        preview = Robolectric.buildActivity(OnlinePreViewActivity.class, next).setup().get();
        // 100 ms of looper time lets the preview finish what it posted on opening.
        idle(Duration.ofMillis(100));
    }

    @After
    public void stopServer() {
        // The cards keep their fields in a static list until they finish.
        if (cards != null) cards.finish();
        // Requests are cancelled before the server stops.
        RequestUtil.cancelAllRequests();
        OnlineServerTest.stop(server);
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock by the given time, running whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** "Fill" on the preview: the cards, one a field, on the given field's card. */
    private void fill(String fieldId) {
        // Tapping "Fill" starts the cards activity, which is built from the preview's last started
        // intent.
        preview.findViewById(R.id.fillFormTextView).performClick();
        cards = Robolectric.buildActivity(CardFillFormActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) cards.findViewById(R.id.resourceViewPager);
        // There is one card per field, so the field's index in the first page's list is also its
        // card's index in the pager.
        pager.setCurrentItem(form.resources.get(0).fieldList.indexOf(field(form, fieldId)));
        idle(Duration.ofMillis(100));
    }

    /** Types into the shown card's text box and leaves it, as a tap on the card's title does. */
    private void type(String text) {
        // Works on the card shown now, so fill must have turned the pager to it first.
        View card = OnlinePreViewActivityTest.currentCard(cards).getView();
        EditText input = (EditText) card.findViewById(R.id.editText);
        input.requestFocus();
        input.setText(text);
        // Tapping the card's title moves focus away, which commits the value as leaving the box
        // does.
        card.findViewById(R.id.fieldName).performClick();
    }

    @Test
    public void ageTypedOnCardGetsItsGradeFromTheRuleService() throws Exception {
        fill("age");
        type("12");
        // Waits until the rule service's reply sets the grade, for up to 20 seconds.
        await(() -> "minor".equals(field(form, "grade").value));
        assertEquals("12", field(form, "age").value);
        assertEquals("minor", field(form, "grade").value);
    }

    @Test
    public void ageTypedWhileTheRuleServiceIsDownKeepsTheGrade() throws Exception {
        fill("age");
        type("12");
        await(() -> "minor".equals(field(form, "grade").value));
        // The server is stopped only after a first grade has arrived, so the grade already holds a
        // value.
        server.stop();
        type("30");
        // The rule call runs on the serial AsyncTask executor; this runs once it is done.
        CountDownLatch called = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(called::countDown);
        // The call is bounded at 20 seconds; after it, idle lets the failure's callbacks run.
        assertTrue(called.await(20, TimeUnit.SECONDS));
        idle(Duration.ofMillis(100));
        // The typed age is kept, and the failed call leaves the earlier grade as it was.
        assertEquals("30", field(form, "age").value);
        assertEquals("minor", field(form, "grade").value);
    }

    @Test
    public void autoSaveWhileCardsAreOpenKeepsTypedValueForTheMainScreensQuestion() throws Exception {
        fill("name");
        type("Hong Gildong");
        // The preview saves the form a second after it opens, then every 15 s (the default interval).
        idle(Duration.ofSeconds(16));

        // The app opened again: the main screen asks about the auto-saved draft.
        OnlineMainActivity main = Robolectric.buildActivity(OnlineMainActivity.class).setup().get();
        // A new main screen opens a dialog whose text starts with the temporary_data_saving_exists
        // string.
        assertTrue(AppSteps.latestDialogText().startsWith(main.getString(R.string.temporary_data_saving_exists)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming reopens the preview with the draft loaded into the application's formBean.
        idle(Duration.ofMillis(100));
        Intent reopened = shadowOf(main).getNextStartedActivity();
        assertEquals(OnlinePreViewActivity.class.getName(), reopened.getComponent().getClassName());
        FormBean draft = ((EFormApplication) RuntimeEnvironment.getApplication()).formBean;
        // The draft holds the value typed on the card before the auto-save.
        assertEquals("Hong Gildong", field(draft, "name").value);
    }

    @Test
    public void smsCertificationTurnedAfterTheNumberStillConfirms() throws Exception {
        // The SMS screen is built on its own with no intent, then given a name, a birth date, a
        // phone number and consent to all terms.
        ActivityController<SMSCertificationActivity> sms = Robolectric.buildActivity(SMSCertificationActivity.class).setup();
        View screen = sms.get().getWindow().getDecorView();
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Kim Jiwoo");
        ((EditText) screen.findViewById(R.id.birthdayEditText)).setText("19900101");
        ((EditText) screen.findViewById(R.id.cellPhoneNumEditText)).setText("01012345678");
        screen.findViewById(R.id.agreeToAllTermsAndConditionsCheckBox).performClick();
        // The helper requests a number for the phone and returns the one issued.
        String issued = CompletedContractsTest.requestCertificationNumber(screen, "01012345678");
        // The name box is disabled once the number has been requested.
        await(() -> !screen.findViewById(R.id.nameEditText).isEnabled());

        // The screen is recreated after the number was issued, and the new activity must still
        // accept that number.
        sms.recreate();
        SMSCertificationActivity turned = sms.get();
        ((EditText) turned.findViewById(R.id.inputCertificationNumEditText)).setText(issued);
        turned.findViewById(R.id.confirmAndSendButton).performClick();
        await(turned::isFinishing);
        // The recreated screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(turned).getResultCode());
    }

    @Test
    public void sendTurnedBeforeTheServerAnswersStillFinishes() throws Exception {
        // A result screen built from a bare intent sends the current formBean when Send is
        // confirmed.
        ActivityController<PhoneResultViewerActivity> result = Robolectric.buildActivity(PhoneResultViewerActivity.class,
                new Intent(preview, PhoneResultViewerActivity.class)).setup();
        result.get().findViewById(R.id.sendButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling for zero time runs only the tasks already due without moving the clock, and the
        // activity is recreated next.
        idle(Duration.ZERO);

        result.recreate();
        PhoneResultViewerActivity turned = result.get();
        // The recreated screen must still finish, with RESULT_OK, once the send completes.
        await(turned::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(turned).getResultCode());
    }
}
