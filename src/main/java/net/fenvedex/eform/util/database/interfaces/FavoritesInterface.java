/*
 * Declares favorites storage keyed by server and user ID. A user's items can be cleared either by
 * server and ID or by an integer user index, and all favorites can be cleared at once.
 */
package net.fenvedex.eform.util.database.interfaces;

import java.util.List;

import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager.FavoritesData;

public interface FavoritesInterface {
    void add(ServerDataBean serverData, String userID, FavoritesData favoritesData);
    void update(ServerDataBean serverData, String userID, FavoritesData favoritesData);
    void delete(ServerDataBean serverData, String userID, FavoritesData favoritesData);
    void deleteItems(ServerDataBean serverData, String userID);
    void deleteItems(int userIdIndex);
    void deleteAll();

    List<FavoritesData> getFavorites(ServerDataBean serverData, String userID);
}
