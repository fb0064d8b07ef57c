/*
 * Declares six getters through which a component reaches the user, offline-item, downloaded-item,
 * content-download and local and network favorites managers, so callers depend on this one
 * interface without knowing how each manager is built.
 */
package net.fenvedex.eform.main.content;

import net.fenvedex.eform.util.database.DownloadedItemManager;
import net.fenvedex.eform.util.database.FavoritesLocalManager;
import net.fenvedex.eform.util.database.OfflineItemManger;
import net.fenvedex.eform.util.database.UserManager;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;
import net.fenvedex.eform.util.network.mainitem.ContentDownloader;

/**
 * 모든 Manager들에 접속하는 커넥터로서, 모든 매니저들에 대한 Getter들을 가지고 있다.
 */

public interface ManagersConnector {
    public UserManager getUserManager();

    public OfflineItemManger getOfflineItemManger();

    public ContentDownloader getContentDownloader();

    public DownloadedItemManager getDownloadedItemManager();

    public FavoritesLocalManager getFavoritesLocalManager();

    public FavoritesNetworkManager getFavoritesNetworkManager();

}
