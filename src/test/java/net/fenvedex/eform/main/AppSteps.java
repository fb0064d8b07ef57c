package net.fenvedex.eform.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import net.fenvedex.eform.LoginActivity;
import net.fenvedex.eform.LoginProcess;
import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.EformVolley;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.LoginDataBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.content.browser.ItemInfoManager;
import net.fenvedex.eform.util.MenuContainUtil;
import net.fenvedex.eform.util.ResourceFileController;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.database.AccessManager;
import net.fenvedex.eform.util.database.OfflineItemManger;
import net.fenvedex.eform.util.database.UserManager;

/**
 * Steps through the app's own screens and managers shared by the offline, menu and auto-save tests.
 */
public final class AppSteps {

    public static final String SERVICE = "svc01";
    public static final String USER = "kim@example.com";

    /** The device class, as IntroSplashAct decides it; no server: requests stay queued. */
    public static void setUpApp() {
        Application app = RuntimeEnvironment.getApplication();
        AppData.isTabletDevice = AppData.isTabletDevice(app);
        clearSharedState();
        EformVolley.init(app);
        EformVolley.getRequestQueue().stop();
    }

    /** Drops the queued requests and the process-wide state the screens leave. */
    public static void tearDownApp() {
        EformVolley.getRequestQueue().cancelAll();
        EformVolley.getRequestQueue().start();
        clearSharedState();
    }

    private static void clearSharedState() {
        AppData.isOfflineMode = false;
        GuestModeManager.getInstance().isGuestMode = false;
        GuestModeManager.getInstance().isSavedSampleStorage = false;
        PublicDataContainer.clearAll();
        PublicDataContainer.currentUserId = null;
    }

    /**
     * What BaseLoginProcess.login leaves after a successful online login of USER: shared login
     * state, the server, the offline-support server (temp storage on), the user row and its access.
     */
    public static ServerDataBean priorOnlineLogin(boolean tempStorage) {
        Application app = RuntimeEnvironment.getApplication();
        ServerDataBean server = new ServerDataBean();
        server.address = URLAddressUtils.getServerAddress();
        server.name = SERVICE;
        server.workspace = SERVICE;
        PublicDataContainer.currentServerData = server;
        LoginDataBean login = new Gson().fromJson("{tokenInfo:{oAuthToken:'t1'},"
                + "userInfo:{userId:'" + USER + "'},roleGroupInfo:{dataUploadClient:true,accessBrochureClient:true},"
                + "serverConfigs:{tempStorageConfig:{use:" + tempStorage + "}}}", LoginDataBean.class);
        PublicDataContainer.currentLoginData = login;
        PublicDataContainer.currentUserId = login.getCurrentUserId();

        // The same upserts as the login, so a second login adds no rows.
        LoginProcess process = new LoginProcess(app);
        process.saveServerData(server);
        if (tempStorage) {
            process.saveOfflineSupportServerData(server);
        } else {
            process.removeOfflineSupportServerData(server);
        }
        UserManager users = new UserManager(app);
        if (users.getUserIndex(server, USER) == -1) {
            users.add(server, USER);
        }
        AccessManager access = new AccessManager(app);
        if (access.hasAccessDeniedValue(server, USER)) {
            access.update(server, USER, login.roleGroupInfo.dataUploadClient,
                    login.roleGroupInfo.accessBrochureClient, login.isUserAdmin());
        } else {
            access.setAccessDeniedValue(server, USER, login.roleGroupInfo.dataUploadClient,
                    login.roleGroupInfo.accessBrochureClient, login.isUserAdmin());
        }
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All texts shown in the latest dialog. */
    public static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    public static void type(Activity activity, int id, String text) {
        EditText edit = (EditText) activity.findViewById(id);
        edit.setText(text);
        edit.requestFocus();
        shadowOf(activity).setCurrentFocus(edit);
    }

    /** Types into the login screen and presses its offline button; returns the screen. */
    public static LoginActivity offlineLogin(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        type(login, R.id.serviceIdEditText, SERVICE);
        type(login, R.id.userIDEditText, USER);
        type(login, R.id.userPasswordEditText, password);
        login.findViewById(R.id.offlineModeButton).performClick();
        idle();
        return login;
    }

    public static Intent assertStarted(Class<?> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The view with this id in the latest dialog. */
    public static View inLatestDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The call ids of a menu list, in the order it shows them. */
    public static List<Integer> callIds(ListView list) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((MenuContainUtil.MenuDataBean) list.getAdapter().getItem(i)).callID);
        }
        return ids;
    }

    /** Taps the menu entry with this call id. */
    public static void clickMenu(ListView list, int callId) {
        int position = callIds(list).indexOf(callId);
        assertTrue("no menu entry " + callId, position >= 0);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    public static ListView sideMenu(AbstractMainActivity main) {
        return (ListView) main.menuListFragment.getView().findViewById(R.id.menuListView);
    }

    /** Opens the settings from the side menu; returns the settings fragment. */
    public static Fragment openSettings(AbstractMainActivity main) {
        clickMenu(sideMenu(main), MenuContainUtil.CALL_ID_MENU_SETTING);
        return main.getSupportFragmentManager().findFragmentByTag("SETTING_MENU_FRAGMENT");
    }

    /** The login screen's guest entry; the main it starts. */
    public static OnlineMainActivity guestMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.guestModeAccessBtn).performClick();
        OnlineMainActivity main = Robolectric.buildActivity(OnlineMainActivity.class,
                assertStarted(OnlineMainActivity.class)).setup().get();
        idle();
        return main;
    }

    /** Offline login as the login screen does it, then the offline main it starts. */
    public static OfflineMainActivity loginOffline(String password) {
        offlineLogin(password);
        Intent next = assertStarted(OfflineMainActivity.class);
        OfflineMainActivity main = Robolectric.buildActivity(OfflineMainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /**
     * What downloading the shipped sample form leaves (FormDownloader, then OnlineMainActivity.saveItem):
     * its json under resource/, its cover in the item tables and in USER's offline items. Another
     * user of the device has downloaded a second form.
     */
    public static JsonObject downloadSampleForm(ServerDataBean server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JsonObject form = new JsonParser().parse(new InputStreamReader(
                app.getResources().openRawResource(R.raw.sample_form_eform_join))).getAsJsonObject()
                .getAsJsonObject("result");
        File resource = ResourceFileController.getResourceFolder(app);
        resource.mkdirs();
        FileWriter writer = new FileWriter(new File(resource, form.get("id").getAsString() + ".json"));
        writer.write(form.toString());
        writer.close();
        FormCoverBean cover = new FormCoverBean();
        cover.id = form.get("id").getAsString();
        cover.name = "Membership";
        cover.desc = "Join";
        cover.lastModified = new BaseCoverBean.LastModifiedTime();
        cover.lastModified.time = 1500000000000L;
        new ItemInfoManager(app, null).saveItem(cover);
        new OfflineItemManger(app).add(server, USER, cover);
        FormCoverBean other = new FormCoverBean();
        other.id = "other-form";
        other.name = "Other";
        other.desc = "";
        other.lastModified = cover.lastModified;
        new ItemInfoManager(app, null).saveItem(other);
        new UserManager(app).add(server, "lee");
        new OfflineItemManger(app).add(server, "lee", other);
        return form;
    }

    /** Runs AsyncTasks at once on the calling thread. */
    public static void runAsyncTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }
}
