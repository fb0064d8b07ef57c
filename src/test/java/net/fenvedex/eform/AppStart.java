/*
 * The phone and tablet tests run the same walk under different screen qualifiers. start builds
 * each screen with show from the intent the previous screen started, so each step needs the one
 * before it to have launched its successor. waitForNetwork drains the main looper while real
 * background calls finish. show and print only write to standard output and to PNG files.
 */
package net.fenvedex.eform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.fenvedex.eform.databeans.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start in its host, Robolectric (README: "Start"): the launcher intent of the manifest, the splash, the
 * login screen, on a phone- and a tablet-sized screen. Each screen reached is printed with its texts and saved as a
 * PNG under target/start/. With -Dstart.user, -Dstart.password and -Dstart.service (and -Deform.server.address
 * pointing at the stand-in server) it goes on to the login attempt, and behind the licence check to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void phone() throws Exception {
        start("phone");
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tablet() throws Exception {
        start("tablet");
    }

    private void start(String size) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = show(launch, size + "-1");
        // Advances the paused looper's clock by three seconds, so work the splash posted with a
        // delay of up to that long runs before its started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity login = show(shadowOf(splash).getNextStartedActivity(), size + "-2");
        System.out.println("[start] tablet screens: " + AppData.isTabletDevice);

        String user = System.getProperty("start.user");
        // Without -Dstart.user the walk ends at the login screen, and only the first two screens
        // are saved.
        if (user == null) {
            return;
        }
        ((EditText) login.findViewById(R.id.serviceIdEditText)).setText(System.getProperty("start.service", ""));
        ((EditText) login.findViewById(R.id.userIDEditText)).setText(user);
        ((EditText) login.findViewById(R.id.userPasswordEditText)).setText(System.getProperty("start.password", ""));
        login.findViewById(R.id.loginButton).performClick();
        waitForNetwork();
        // A dialog raised by the login click is printed, then dismissed so it does not cover the
        // screens that follow.
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("[start] login attempt answered with a dialog:");
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
            ShadowDialog.getLatestDialog().dismiss();
        }

        // Behind the licence check: the app's own login of BaseLoginProcess, then the screen it opens.
        final Activity from = login;
        // successLogin starts the main screen from the login activity, so a success shows up as
        // the login screen's next started intent.
        new LoginProcess(login).login(user, System.getProperty("start.password", ""),
                new CommonLoginCallBack(login, new CommonLoginCallBack.Handle() {
                    @Override
                    public void commonActionBeforeCallback(boolean inProcess) {
                    }

                    @Override
                    public void successLogin() {
                        from.startActivity(new Intent(from, net.fenvedex.eform.main.OnlineMainActivity.class));
                    }
                }));
        waitForNetwork();
        Intent next = shadowOf(login).getNextStartedActivity();
        // null means no activity was started from the login screen during the wait, so
        // successLogin did not run; any dialog left by the refusal is printed.
        if (next == null) {
            System.out.println("[start] login refused; no main screen");
            if (ShadowDialog.getLatestDialog() != null) {
                print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
            }
            return;
        }
        Activity main = show(next, size + "-3");
        waitForNetwork();
        // The app's logout ends the server session, so the next start can log in again.
        ((net.fenvedex.eform.main.OnlineMainActivity) main).getLogoutClickListener().onClick(null);
        waitForNetwork();
        // Reads the intent that the logout started; the walk expects logout to open another
        // screen.
        System.out.println("[start] logged out, next: " + shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void waitForNetwork() throws InterruptedException {
        // Forty rounds of idle plus 100 ms of real sleep, about four seconds in all, let
        // background threads finish and post their results, and each round runs what has arrived;
        // the last idle picks up whatever came in during the final sleep.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity show(Intent intent, String name) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible; the idle
        // that follows runs the work the screen posted while starting.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        System.out.println("[start] " + name + ": " + type.getName());
        print(root, "  ");
        // Bitmap.createBitmap rejects a zero width or height, so a root that was never measured
        // still gets a 1 × 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        // With the native graphics mode set on the class, the draw produces real pixels in the
        // PNG.
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] saved " + file.getAbsolutePath());
        return activity;
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are TextViews too, so fields and buttons are listed.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty view shows its hint in parentheses; a null hint concatenates to "(null)",
            // and such views are left out.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            if (!shown.equals("(null)")) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
