/*
 * Drives the brochure viewers under Robolectric. openGuestBrochure walks through guest login, the
 * main screen and a click on the first brochure cover to get the viewer intent, and each test
 * builds its viewer from that intent. The phone test checks the title, the page counter and that
 * recreation keeps the page. The tablet tests move pages with the seek bar, and add and delete a
 * pen stroke and a highlight on page 0, with touches sent straight to the reader view.
 */
package com.artifex.mupdfdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import net.fenvedex.eform.LoginActivity;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.main.OnlineMainActivity;
import net.fenvedex.eform.util.MenuContainUtil;

/**
 * The brochure viewer on a sample brochure of guest mode, opened as the brochure browser opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFViewerActivityTest {

    @Test
    public void phoneOpensBrochureAndTurnsPages() {
        ActivityController<PhonePDFViewerActivity> viewer = Robolectric.buildActivity(PhonePDFViewerActivity.class,
                openGuestBrochure(PhonePDFViewerActivity.class)).setup();
        idle();
        PhonePDFViewerActivity phone = viewer.get();
        assertEquals("eForm introduction", ((TextView) phone.findViewById(R.id.brochureTitleTextView)).getText().toString());
        // The counter pads both numbers to three characters; a three-page document opens on page
        // 1.
        assertEquals("  1 /   3", phone.pageCounterTextView.getText().toString());

        // The index is zero-based: index 2 is the third and last page, shown as 3 of 3.
        phone.muPDFReaderView.setDisplayedViewIndex(2);
        assertEquals("  3 /   3", phone.pageCounterTextView.getText().toString());
        // turning the screen keeps the open document and its page
        viewer.recreate();
        idle();
        assertEquals(2, viewer.get().muPDFReaderView.getDisplayedViewIndex());
        assertEquals("  3 /   3", viewer.get().pageCounterTextView.getText().toString());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletSeekBarMovesPages() {
        PDFViewerActivity tablet = openTabletViewer();
        assertEquals("  1 /   3", tablet.pageCounterTextView.getText().toString());

        SeekBar seekBar = (SeekBar) tablet.findViewById(R.id.pdfViewerSeekBar);
        // Setting the progress from code does not call onStopTrackingTouch, so the listener is
        // called by hand; at the maximum it moves to the last page, index 2.
        seekBar.setProgress(seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(2, tablet.muPDFReaderView.getDisplayedViewIndex());
        assertEquals("  3 /   3", tablet.pageCounterTextView.getText().toString());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletPenStrokeAndHighlightAreAddedAndDeleted() {
        PDFViewerActivity tablet = openTabletViewer();
        MuPDFReaderView reader = tablet.muPDFReaderView;
        View page = reader.getDisplayedView();
        // Centre of the displayed page in reader coordinates; the stroke is drawn above it and the
        // highlight below, so the two marks lie apart.
        float x = page.getLeft() + page.getWidth() / 2f, y = page.getTop() + page.getHeight() / 2f;
        View pen = tablet.findViewById(R.id.drawingButton), highlight = tablet.findViewById(R.id.textHighlightButton);

        pen.performClick();
        // The stroke runs from 150 to 100 pixels above the centre and passes through (x, y - 125),
        // the point tapped later to select it.
        touch(reader, MotionEvent.ACTION_DOWN, x - 40, y - 150);
        touch(reader, MotionEvent.ACTION_MOVE, x, y - 125);
        touch(reader, MotionEvent.ACTION_UP, x + 40, y - 100);
        pen.performClick();
        // Counted after the second click leaves pen mode; the stroke is one annotation of page 0.
        assertEquals(1, tablet.muPDFCore.getAnnotations(0).size());

        highlight.performClick();
        // The drag spans y + 100 to y + 140, so the later tap at y + 120 falls inside the
        // highlight.
        touch(reader, MotionEvent.ACTION_DOWN, x - 100, y + 100);
        touch(reader, MotionEvent.ACTION_UP, x + 100, y + 140);
        highlight.performClick();
        assertEquals(1, reader.getHLItemsGroup().get(0).size());

        // a tap on the stroke offers the delete button; the stroke goes in DeleteAnnotationTask
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tap(reader, x, y - 125);
        clickDeletePopup();
        idle();
        assertTrue(tablet.muPDFCore.getAnnotations(0).isEmpty());
        assertNull(((MuPDFPageView) page).getItemSelectBox());

        tap(reader, x, y + 120);
        clickDeletePopup();
        // No idle comes before this check: the highlight is gone from the page's group as soon as
        // the popup is clicked.
        assertTrue(reader.getHLItemsGroup().get(0).isEmpty());
    }

    /** Guest login, the brochure menu and a click on the first brochure: the viewer intent the main screen starts. */
    private static Intent openGuestBrochure(Class<?> expectedViewer) {
        Application app = RuntimeEnvironment.getApplication();
        AppData.isTabletDevice = AppData.isTabletDevice(app); // as the splash screen sets it
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.guestModeAccessBtn).performClick();
        OnlineMainActivity main = Robolectric.buildActivity(OnlineMainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        idle();
        main.displayContents(MenuContainUtil.CALL_ID_MENU_BROCHURE);
        idle();
        AdapterView<?> covers = coverList(main.getSupportFragmentManager().findFragmentByTag("browserFragment_Brochure").getView());
        // A ListView counts its header rows as positions, so the first cover comes after them;
        // other adapter views start at 0.
        covers.performItemClick(null, covers instanceof ListView ? ((ListView) covers).getHeaderViewsCount() : 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The viewer class depends on the screen: the default screen gives the phone viewer, and
        // the landscape tablet qualifiers give the tablet one.
        assertEquals(expectedViewer.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static PDFViewerActivity openTabletViewer() {
        PDFViewerActivity tablet = Robolectric.buildActivity(PDFViewerActivity.class,
                openGuestBrochure(PDFViewerActivity.class)).setup().get();
        idle();
        return tablet;
    }

    /**
     * Depth-first search for the first AdapterView that is shown, meaning it and all its ancestors
     * are visible; returns null when none is found.
     */
    private static AdapterView<?> coverList(View view) {
        if (view instanceof AdapterView && view.isShown()) return (AdapterView<?>) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = coverList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // past the double-tap time, so the next tap is a tap of its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void clickDeletePopup() {
        // Clicks the whole content of the most recent popup, which here is the delete button
        // offered for the selected mark.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
