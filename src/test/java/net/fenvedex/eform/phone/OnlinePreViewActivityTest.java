/*
 * Fills the guest form shipped with the app on the phone screens, driven with Robolectric using
 * native graphics so that real pixels are drawn. The setup starts guest mode and loads its
 * favorites, and the teardown finishes any preview that was opened and closes guest mode. The
 * first test taps a field on the preview page and types into the card screen that opens. It then
 * hands the card's result back and checks both the field value and the dark pixels drawn on the
 * page bitmap. The second test checks the JPEG page OverlapCreator renders, including its size at
 * half scale, and the third draws a signature on the pad and checks the bytes stored on the field.
 */
package net.fenvedex.eform.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.EFormImageView;
import net.fenvedex.eform.customviews.OverlapCreator;
import net.fenvedex.eform.customviews.SignView;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SignField;
import net.fenvedex.eform.model.TextBase;
import net.fenvedex.eform.util.FieldUtil;

/** Filling the shipped guest form on the phone screens, as OnlineMainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlinePreViewActivityTest {

    private EFormApplication app;
    private GuestModeManager guest;
    private OnlinePreViewActivity preview;
    /**
     * Holds the intent of the last activity started through startNext, so its result can be routed
     * back to the matching request.
     */
    private Intent lastStarted;

    @Before
    public void setUp() {
        app = (EFormApplication) RuntimeEnvironment.getApplication();
        // The tablet flag is worked out from the test device's configuration before any screen
        // reads it.
        AppData.isTabletDevice = AppData.isTabletDevice(app);
        guest = GuestModeManager.getInstance();
        guest.init(app);
        PublicDataContainer.favorites = guest.getFavoriteAllList();
    }

    @After
    public void tearDown() {
        // The preview is only opened by tests that call openPreview, so it may still be null here.
        if (preview != null) {
            preview.finish();
        }
        guest.close();
    }

    private FormBean shippedForm() {
        return guest.getForm(guest.getFormList().get(0));
    }

    private void openPreview() {
        // The form reaches the preview through the application's formBean field, while the intent
        // only carries login, server and timestamp data from PublicDataContainer.
        app.formBean = shippedForm();
        Intent intent = new Intent(app, OnlinePreViewActivity.class);
        intent.putExtra("LoginData", PublicDataContainer.currentLoginData);
        intent.putExtra("ServerData", PublicDataContainer.currentServerData);
        intent.putExtra("TimeStampData", PublicDataContainer.timeStampConf);
        // setup() runs create, start and resume, and the idle that follows runs any work those
        // steps posted.
        preview = Robolectric.buildActivity(OnlinePreViewActivity.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The field returned is the same object the fill screens update, so tests can read its value
     * directly afterwards.
     */
    private static AbstractField field(String resourceId, String fieldId) {
        return FieldUtil.searchField(resourceId, fieldId, "");
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling after each touch runs whatever work the touch posted before the next event
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pixels darker than mid grey inside rect: where text or strokes are drawn. */
    private static int darkPixels(Bitmap bitmap, Rect rect) {
        int count = 0;
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int c = bitmap.getPixel(x, y);
                // A pixel counts when its channel sum is below 330: black (0) counts, white (765)
                // does not, and grey 120,120,120 (360) does not.
                if (Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 110) count++;
            }
        }
        return count;
    }

    /** Starts the activity the given one asked for, as the system would. */
    private <A extends Activity> A startNext(Activity from, Class<A> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        lastStarted = next;
        assertEquals(type.getName(), next.getComponent().getClassName());
        // windowFocusChanged(true) also delivers window focus, which setup() does not do by
        // itself.
        A started = Robolectric.buildActivity(type, next).setup().windowFocusChanged(true).get();
        idle();
        return started;
    }

    public static Fragment currentCard(CardFillFormActivity card) {
        ViewPager pager = (ViewPager) card.findViewById(R.id.resourceViewPager);
        return card.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.resourceViewPager + ":" + pager.getCurrentItem());
    }

    @Test
    public void textTypedOnCardShowsOnPage() {
        openPreview();
        EFormImageView page = (EFormImageView) ((ViewGroup) preview.findViewById(R.id.previewViewPager)).getChildAt(0);
        // The test keeps the bitmap the page is showing and reads it again at the end, so drawing
        // into it shows up without fetching it a second time.
        Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
        AbstractField name = field("guest_page_a", "name");
        Rect rect = name.getRect();
        int darkBefore = darkPixels(shown, rect);

        // a tap on the field opens its card
        float[] at = {rect.exactCenterX(), rect.exactCenterY()};
        // The field rect is in page-bitmap coordinates, and the image matrix maps it to view
        // coordinates so the tap lands on the field.
        page.getImageMatrix().mapPoints(at);
        touch(page, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(page, MotionEvent.ACTION_UP, at[0], at[1]);
        idle();
        CardFillFormActivity card = startNext(preview, CardFillFormActivity.class);
        View cardView = currentCard(card).getView();
        EditText input = (EditText) cardView.findViewById(R.id.editText);
        input.requestFocus();
        input.setText("Hong Gildong");
        cardView.findViewById(R.id.fieldName).performClick();
        card.findViewById(R.id.completeBtn).performClick();
        assertTrue(card.isFinishing());
        // Robolectric does not deliver activity results by itself, so the card's result code is
        // passed to the preview against the intent that started the card.
        shadowOf(preview).receiveResult(lastStarted, shadowOf(card).getResultCode(), null);

        assertEquals("Hong Gildong", name.value);
        // More than 20 extra dark pixels inside the field rect show that the typed text was drawn
        // on the shown page.
        assertTrue("value drawn on the page", darkPixels(shown, rect) > darkBefore + 20);
    }

    @Test
    public void sentPageJpegHoldsFieldValue() {
        // No activity is opened: the resource and its fields are taken straight from the form
        // data.
        ResourceBean resource = shippedForm().resources.get(0);
        TextBase name = null;
        for (AbstractField f : resource.fieldList) {
            if (f.fieldId.equals("name")) name = (TextBase) f;
        }
        Rect rect = name.getRect();

        // The empty page is rendered before the value is set, to give a baseline for the
        // dark-pixel count.
        byte[] emptyJpeg = OverlapCreator.createBytes(app, resource, 1f);
        Bitmap empty = BitmapFactory.decodeByteArray(emptyJpeg, 0, emptyJpeg.length);
        name.setValueToSave("Hong Gildong");
        byte[] jpeg = OverlapCreator.createBytes(app, resource, 1f);
        Bitmap filled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        byte[] half = OverlapCreator.createBytes(app, resource, 0.5f);
        Bitmap small = BitmapFactory.decodeByteArray(half, 0, half.length);

        // A JPEG starts with the start-of-image marker, the bytes 0xFF 0xD8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(600, filled.getWidth());
        assertEquals(848, filled.getHeight());
        assertTrue(darkPixels(filled, rect) > darkPixels(empty, rect) + 20);
        // A scale of 0.5 halves both sides: 600×848 becomes 300×424.
        assertEquals(300, small.getWidth());
        assertEquals(424, small.getHeight());
    }

    @Test
    public void signatureDrawnByTouchComesBack() {
        openPreview();
        SignField sign = (SignField) field("guest_page_b", "signature");
        // The card is started directly with the field's resource and field ids, while the opened
        // preview still supplies the form.
        Intent toCard = new Intent(preview, CardFillFormActivity.class);
        toCard.putExtra("resourceId", sign.resourceId);
        toCard.putExtra("fieldId", sign.fieldId);
        CardFillFormActivity card = Robolectric.buildActivity(CardFillFormActivity.class, toCard).setup().get();
        idle();
        View signButton = currentCard(card).getView().findViewById(R.id.signBtn);

        // completed with nothing drawn: no signature
        signButton.performClick();
        DrawSignActivity pad = startNext(card, DrawSignActivity.class);
        pad.findViewById(R.id.completeTextView).performClick();
        assertTrue(pad.isFinishing());
        // Finishing the pad with nothing drawn leaves signData null.
        assertNull(sign.signData);

        signButton.performClick();
        pad = startNext(card, DrawSignActivity.class);
        ViewGroup container = (ViewGroup) pad.findViewById(R.id.signViewContainer);
        SignView signView = null;
        // The SignView is found among the container's children, where it is added only after the
        // pad is laid out.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof SignView) {
                signView = (SignView) container.getChildAt(i);
            }
        }
        assertNotNull("pad made once laid out", signView);
        touch(signView, MotionEvent.ACTION_DOWN, 20, 20);
        touch(signView, MotionEvent.ACTION_MOVE, 80, 40);
        touch(signView, MotionEvent.ACTION_MOVE, 160, 30);
        touch(signView, MotionEvent.ACTION_UP, 200, 60);
        Bitmap drawn = signView.returnSign();
        // The stroke drawn from (20,20) to (200,60) has to leave some non-transparent pixels in
        // the bitmap the view returns.
        assertTrue(opaquePixels(drawn) > 0);
        pad.findViewById(R.id.completeTextView).performClick();

        assertNotNull(sign.signData);
        // The saved bytes are decoded again to show that they form an image that still holds the
        // stroke.
        assertTrue(opaquePixels(BitmapFactory.decodeByteArray(sign.signData, 0, sign.signData.length)) > 0);
        card.finish();
    }

    /**
     * Counts non-transparent pixels, which works on a signature drawn on a transparent background,
     * where darkPixels would not.
     */
    private static int opaquePixels(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) count++;
            }
        }
        return count;
    }
}
