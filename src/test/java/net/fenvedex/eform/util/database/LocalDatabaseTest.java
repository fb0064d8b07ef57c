/*
 * Checks what the database managers keep by writing through them and reading back, often through a
 * second instance, so each result comes from the stored tables. The tests cover: saving the same
 * server twice leaves one row; a rename keeps the server's index; passwords, favorites and access
 * are keyed by server and user; favorites come back sorted by their order; apostrophes in stored
 * text survive; and login roles map to offline access flags. The login helper parses a sample
 * reply into LoginDataBean the way Gson reads it.
 */
package net.fenvedex.eform.util.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.List;

import net.fenvedex.eform.BaseLoginProcess;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.LoginDataBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.main.content.notice.NoticeItem;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager.FavoritesData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What login keeps in the app's SQLite database for servers, users, favorites and offline access. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by all tests; its name also serves as its workspace.
     */
    private final ServerDataBean acme = server("acme", "https://a.example/app");

    private static ServerDataBean server(String name, String address) {
        ServerDataBean server = new ServerDataBean();
        server.name = name;
        server.address = address;
        server.workspace = name;
        return server;
    }

    @Test
    public void loginStoresServerOnceAndRenamedServerIsUpdated() {
        BaseLoginProcess login = new BaseLoginProcess(context);
        // Saving the same server twice must leave a single row, with an index above zero.
        login.saveServerData(acme);
        login.saveServerData(acme);
        ServerManager servers = new ServerManager(context);
        assertEquals(1, servers.getServerList().size());
        int index = servers.getServerIndex(acme);
        assertTrue(index > 0 && servers.hasServerName(acme));

        // LoginActivity: a known name typed with another address updates that entry.
        ServerDataBean moved = server("acme", "https://b.example/app");
        // Replaces the address of the entry found by name. The old address is gone, and the name
        // still maps to the original index.
        servers.update(acme, moved);
        assertFalse(servers.hasServerData(acme));
        assertTrue(servers.hasServerData(moved));
        assertEquals(index, servers.getServerIndexWithName(moved));
    }

    @Test
    public void offlinePasswordIsKeptPerServerAndUser() {
        BaseLoginProcess login = new BaseLoginProcess(context);
        login.saveOfflineSupportServerData(acme);
        login.saveOfflineSupportServerData(acme);
        // Saving the same server twice keeps one offline-support entry.
        assertEquals(1, new OfflineSupportServerManager(context).getServerList().size());

        UserManager users = new UserManager(context);
        users.add(acme, "kim@corp.example");
        users.setOfflinePassword(acme, "kim@corp.example", "pw-1234");
        assertTrue(users.getUserIndex(acme, "kim@corp.example") > 0);
        assertEquals("pw-1234", users.getOfflinePassword(acme, "kim@corp.example"));
        // An unknown user, or a known user on another server, gets an empty string rather than a
        // stored password.
        assertEquals("", users.getOfflinePassword(acme, "lee@corp.example"));
        assertEquals("", users.getOfflinePassword(server("other", "https://o.example"), "kim@corp.example"));
    }

    @Test
    public void favoritesComeBackInTheirOrder() {
        new OfflineSupportServerManager(context).add(acme);
        new UserManager(context).add(acme, "kim");
        FavoritesLocalManager favorites = new FavoritesLocalManager(context);
        // Adds the favorites out of order (2, 0, 1) to show that getFavorites sorts them by their
        // order field.
        for (String idAndOrder : new String[]{"F2:2", "F0:0", "F1:1"}) {
            FavoritesData data = new FavoritesData();
            data.id = idAndOrder.split(":")[0];
            data.order = Integer.parseInt(idAndOrder.split(":")[1]);
            favorites.add(acme, "kim", data);
        }
        assertEquals("[F0, F1, F2]", ids(favorites.getFavorites(acme, "kim")));
        FavoritesData first = favorites.getFavorites(acme, "kim").get(0);
        // Deleting the first favorite leaves the rest in order, and another user of the same
        // server sees none.
        favorites.delete(acme, "kim", first);
        assertEquals("[F1, F2]", ids(favorites.getFavorites(acme, "kim")));
        assertTrue(favorites.getFavorites(acme, "lee").isEmpty());
    }

    @Test
    public void downloadedFormKeepsItsNameWithAnApostrophe() {
        new BaseLoginProcess(context).saveServerData(acme);
        FormCoverBean cover = new FormCoverBean();
        cover.id = "F7";
        cover.name = "Customer's agreement";
        cover.desc = "Kim's form";
        cover.lastModified = new BaseCoverBean.LastModifiedTime();
        // Name and description both contain an apostrophe, and the assertion below checks that
        // they come back unchanged.
        new DownloadedItemManager(context).add(acme, cover);
        BaseCoverBean stored = new DownloadedItemManager(context).getDownloadedItems(acme).get(0);
        assertEquals("Customer's agreement / Kim's form", stored.name + " / " + stored.desc);
    }

    @Test
    public void readNoticeWithAQuoteInItsIdIsKeptOnce() {
        new BaseLoginProcess(context).saveServerData(acme);
        NoticeItem notice = new NoticeItem();
        notice.noticeId = "N'1";
        notice.lastModified = 1700000000000L;
        NoticeStatesManager states = new NoticeStatesManager(context);
        states.add(acme, notice);
        // The notice id contains a quote, and adding it twice still stores a single state.
        states.add(acme, notice);
        assertEquals(1, states.getNoticeStates(acme).size());
        assertEquals("N'1", states.getNoticeStates(acme).get(0).noticeId);
    }

    @Test
    public void offlineAccessFollowsTheLoginRoles() {
        LoginDataBean uploader = login("{'admin':false,'dataUploadClient':true,'accessBrochureClient':false}");
        LoginDataBean admin = login("{'admin':true,'dataUploadClient':false,'accessBrochureClient':false}");
        LoginDataBean none = login("{'admin':false,'dataUploadClient':false,'accessBrochureClient':false}");
        // An uploader gets upload but not brochure access. An admin gets both even with both role
        // flags false. A user with no roles gets neither.
        assertTrue(uploader.hasContractUploadPermission() && !uploader.getBrochureAccessPermission());
        assertTrue(admin.hasContractUploadPermission() && admin.getBrochureAccessPermission());
        assertFalse(none.hasContractUploadPermission() || none.getBrochureAccessPermission());
        assertEquals("kim", uploader.getCurrentUserId());

        // Stored as BaseLoginProcess.login does; OfflineBrowserFragment opens items only when true.
        AccessManager access = new AccessManager(context);
        // After this, the uploader's form access reads true and brochure access false. The update
        // with the admin's values turns brochure access on, and the unknown user lee reads false.
        access.setAccessDeniedValue(acme, "kim", uploader.roleGroupInfo.dataUploadClient,
                uploader.roleGroupInfo.accessBrochureClient, uploader.isUserAdmin());
        assertTrue(access.getFormAccessDeniedValue(acme, "kim"));
        assertFalse(access.getBrochureAccessDeniedValue(acme, "kim"));
        access.update(acme, "kim", admin.roleGroupInfo.dataUploadClient,
                admin.roleGroupInfo.accessBrochureClient, admin.isUserAdmin());
        assertTrue(access.getBrochureAccessDeniedValue(acme, "kim"));
        assertFalse(access.getFormAccessDeniedValue(acme, "lee"));
    }

    /** The login reply as UserAuthOperator reads it, with the given role group. */
    private static LoginDataBean login(String roles) {
        // The reply carries a success flag, a token, the user id kim, the given roles and empty
        // user properties. Quotes are swapped before parsing.
        String reply = "{'success':true,'tokenInfo':{'oAuthToken':'t'},'userInfo':{'userId':'kim'},"
                + "'roleGroupInfo':" + roles + ",'user':{'properties':{}}}";
        return new Gson().fromJson(new JsonParser().parse(reply.replace('\'', '"')), LoginDataBean.class);
    }

    /**
     * Joins the ids as "[a, b]". An empty list yields just "]", since the opening bracket is added
     * only with the first id.
     */
    private static String ids(List<FavoritesData> list) {
        StringBuilder ids = new StringBuilder();
        for (FavoritesData data : list) {
            ids.append(ids.length() > 0 ? ", " : "[").append(data.id);
        }
        return ids.append("]").toString();
    }
}
