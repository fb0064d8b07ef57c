/*
 * Opens the shipped guest form in ReOnlineFillFormActt under Robolectric on a landscape
 * tablet-sized screen and checks what the user's touches do to the form model. setUp prepares the
 * guest mode manager and shared static data and makes AsyncTask bodies run inline, and tearDown
 * finishes the activity and closes the manager. Each test hands a FormBean to open(), which waits
 * until the first page's controls are drawn. The test then acts through touch events dispatched to
 * the decor view or through button clicks, and checks field values, error marks, dialogs and the
 * page's draw lists. Fields are found by id among the controls of the "guest_page_a" resource.
 */
package net.fenvedex.eform.re.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.Executor;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.guestmode.data.GuestModeDataPasser;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.re.customviews.FormPageView;

/** Filling the shipped guest form on the tablet screen, as OnlineMainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ReOnlineFillFormActtTest {

    private EFormApplication app;
    private GuestModeManager guest;
    private ActivityController<ReOnlineFillFormActt> controller;
    private ReOnlineFillFormActt activity;

    @Before
    public void setUp() {
        app = (EFormApplication) RuntimeEnvironment.getApplication();
        // These are static values that the activity's code can reach, so they are filled in here
        // before any activity is built.
        AppData.isTabletDevice = AppData.isTabletDevice(app);
        guest = GuestModeManager.getInstance();
        guest.init(app);
        PublicDataContainer.favorites = guest.getFavoriteAllList();
        // Swapping the executor makes each AsyncTask body run at once on the thread that calls
        // execute, not on a background pool, so work started through AsyncTask is done by the time
        // the call returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void tearDown() {
        // The controller is still null when a test failed before open() built the activity, and
        // activity is null with it, so this check guards both lines.
        if (controller != null) {
            activity.finish();
            controller.pause().stop().destroy();
        }
        guest.close();
    }

    /** The browser's guest path: the sample cover gives the form, handed over as moveToFillFormScreen does. */
    private FormBean shippedForm() {
        // Takes the first entry of the guest form list; an empty list throws here.
        return guest.getForm(guest.getFormList().get(0));
    }

    private void open(FormBean formBean) throws InterruptedException {
        // The form travels to the activity on the application object; the intent carries only the
        // login, server and timestamp data currently held in PublicDataContainer.
        app.formBean = formBean;
        Intent intent = new Intent(app, ReOnlineFillFormActt.class);
        intent.putExtra("LoginData", PublicDataContainer.currentLoginData);
        intent.putExtra("ServerData", PublicDataContainer.currentServerData);
        intent.putExtra("TimeStampData", PublicDataContainer.timeStampConf);
        // setup() drives the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(ReOnlineFillFormActt.class, intent).setup();
        activity = controller.get();
        // pages are decoded on the page loader thread, then built on the main thread
        AbstractField name = field("name");
        // Up to 1000 rounds, each advancing the paused main looper by 10 ms of clock time and
        // sleeping 5 ms of real time so that another thread can post its results. The loop stops
        // as soon as the name control has a view, so the wait is at most about 10 s of looper time
        // and 5 s of real time.
        for (int i = 0; i < 1000 && name.drawnView == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertNotNull("first page shown with its controls", name.drawnView);
        // One more second of looper time lets delayed main-thread work queued after the first page
        // appeared run before the test starts touching it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private AbstractField field(String fieldId) {
        // A linear scan in which the first matching id wins; an unknown id gives null, and callers
        // then fail on drawnView.
        for (AbstractField field : AppData.fieldListMap.get("guest_page_a")) {
            if (field.fieldId.equals(fieldId)) return field;
        }
        return null;
    }

    private FormPageView page(AbstractField field) {
        // Assumes each control sits two levels below its FormPageView; any other nesting fails the
        // cast.
        return (FormPageView) field.drawnView.getParent().getParent();
    }

    /** Touches the screen at a point given relative to a view on it. */
    private void touch(View on, int action, float x, float y) {
        // The offset is added to the view's window position, so a view at (200, 150) touched at
        // (5, 5) gets an event at (205, 155). Dispatching to the decor view routes it as a real
        // touch, so any view lying on top receives it first. Idling afterwards runs click
        // callbacks that were posted.
        int[] at = new int[2];
        on.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(View on, float x, float y) {
        touch(on, MotionEvent.ACTION_DOWN, x, y);
        touch(on, MotionEvent.ACTION_UP, x, y);
    }

    private void tapCenter(View view) {
        // Half the width and height are multiplied by the scale so the tap hits the middle of the
        // view as drawn; a 400 px wide view at scaleX 0.5 is tapped 100 px right of the position
        // the window reports.
        tap(view, view.getWidth() * view.getScaleX() / 2, view.getHeight() * view.getScaleY() / 2);
    }

    /** Types into a control: tap it, enter the text, tap an empty spot of the page. */
    private void type(AbstractField field, String text) {
        tapCenter(field.drawnView);
        EditText input = (EditText) field.drawnView;
        // Focus proves the tap reached the control. The later tap at (5, 5) on the page moves
        // focus away, and only after that are the callers' checks on the field's value made.
        assertTrue("tapped text control takes the input", input.hasFocus());
        input.setText(text);
        tap(page(field), 5, 5);
    }

    @Test
    public void typingIntoTextControlSetsFieldValue() throws Exception {
        open(shippedForm());
        AbstractField name = field("name");

        type(name, "Hong Gildong");

        // Both the model value and the text on screen are checked.
        assertEquals("Hong Gildong", name.value);
        assertEquals("Hong Gildong", ((TextView) name.drawnView).getText().toString());
    }

    /** The complete button's check: the app's message, no result screen, the pager on the lowest failing page. */
    private void completeFailsOnRequired(int failingPage) {
        activity.findViewById(R.id.completeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.required_fields_empty),
                ((TextView) dialog.findViewById(R.id.dialogTitleTextView)).getText().toString());
        // getNextStartedActivity is null when the button started no other screen.
        assertNull("no result screen", shadowOf(activity).getNextStartedActivity());
        // The pager is taken as the first child of contentLayout; its current page must be the one
        // holding the first failing field.
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(R.id.contentLayout)).getChildAt(0);
        assertEquals(failingPage, pager.getCurrentItem());
        // Dismissing the message leaves the form free for the taps that follow.
        dialog.findViewById(R.id.positiveButton).performClick();
    }

    @Test
    public void completeWithRequiredFieldEmptyShowsMessageAndStaysOnForm() throws Exception {
        open(shippedForm());

        // On a freshly opened form the empty name on the first page fails the check, so the pager
        // stays on page 0.
        completeFailsOnRequired(0);
        assertTrue("empty required field marked", field("name").getStateError());

        // first page done, the signature on the second page is still missing
        type(field("name"), "Hong Gildong");
        // Tapping the middle of the agree control completes the first page, so the next check
        // fails on page 1.
        tapCenter(field("agree").drawnView);
        completeFailsOnRequired(1);
        assertFalse(field("name").getStateError());
    }

    @Test
    public void calculateEventFillsItsTarget() throws Exception {
        // the shipped form with one event: users x 12 goes to the address box
        JsonObject json = JsonParser.parseReader(new InputStreamReader(
                app.getResources().openRawResource(R.raw.sample_form_eform_join), "UTF-8")).getAsJsonObject();
        // The controls of the first resource are at result.resources[0].controls in the raw form
        // JSON.
        JsonArray controls = json.getAsJsonObject("result").getAsJsonArray("resources").get(0)
                .getAsJsonObject().getAsJsonArray("controls");
        for (int i = 0; i < controls.size(); i++) {
            JsonObject control = controls.get(i).getAsJsonObject();
            if ("users".equals(control.get("fieldId").getAsString())) {
                // The added event runs when users changes. It evaluates {0}*12, where {0} is the
                // users control at index 0, rounds to 0 decimals and writes the result into the
                // address control. Typing 3 gives 3 × 12 = 36, shown as "36". If no control has
                // the id users, nothing is added and the check on address fails.
                control.add("events", JsonParser.parseString("[{\"eventActionType\":\"calculate\",\"eventType\":\"onChanged\","
                        + "\"eventDetail\":{\"targetField\":{\"resourceId\":\"guest_page_a\",\"controlId\":\"address\"},"
                        + "\"formulaText\":\"{0}*12\",\"formulaOption\":\"round\",\"formulaScale\":\"0\","
                        + "\"calculateFields\":[{\"resourceId\":\"guest_page_a\",\"controlId\":\"users\",\"index\":\"0\"}]}}]"));
            }
        }
        // The edited JSON is read back through the same GuestModeDataPasser.getForm path that the
        // shipped form takes.
        open(new GuestModeDataPasser(app).getForm(new ByteArrayInputStream(json.toString().getBytes("UTF-8"))));

        type(field("users"), "3");

        assertEquals("36", field("address").value);
        assertEquals("36", ((TextView) field("address").drawnView).getText().toString());
    }

    @Test
    public void penStrokeThenUndoAndRedoChangePageDrawing() throws Exception {
        open(shippedForm());
        ResourceBean firstPage = app.formBean.resources.get(0);

        // The pen button opens a popup, and its positive button confirms pen mode before strokes
        // are drawn.
        activity.findViewById(R.id.attachButtonPen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        FormPageView page = page(field("name"));
        // Down at (100, 100), moves to (110, 140) and (120, 200), then up, all relative to the
        // page, makes one stroke. It is expected to add one entry each to drawList and
        // drawUndoList.
        touch(page, MotionEvent.ACTION_DOWN, 100, 100);
        touch(page, MotionEvent.ACTION_MOVE, 110, 140);
        touch(page, MotionEvent.ACTION_MOVE, 120, 200);
        touch(page, MotionEvent.ACTION_UP, 120, 200);
        assertEquals(1, firstPage.drawList.size());
        assertEquals(1, firstPage.drawUndoList.size());

        activity.findViewById(R.id.undo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, firstPage.drawList.size());
        assertEquals(1, firstPage.drawRedoList.size());

        activity.findViewById(R.id.redo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, firstPage.drawList.size());
        assertEquals(0, firstPage.drawRedoList.size());
        // Identity, not equality: the map entry for the page id must be the same list object as
        // the page's drawList, not a copy.
        assertTrue(AppData.drawMap.get(firstPage.id) == firstPage.drawList);
    }
}
