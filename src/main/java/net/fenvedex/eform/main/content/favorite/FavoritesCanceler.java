/*
 * Deletes a batch of favorites one item at a time. Each item is removed on the server through
 * removeFavoriteTag. Only after that succeeds is it removed from the local store, from
 * PublicDataContainer.favorites and from the batch list. The next request is started inside the
 * previous success response, and the caller's callback is called once the chain ends, with success
 * or with the first failure.
 */
package net.fenvedex.eform.main.content.favorite;

import android.content.Context;

import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.util.database.FavoritesLocalManager;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

/**
 * processor class according to favorite delete operations
 */
class FavoritesCanceler {

    private Context context;

    private FavoritesNetworkManager manager;

    private FavoritesLocalManager favoritesLocalManager;

    /**
     * Holds the caller's list itself, not a copy. deleteProcess removes finished items from it, so
     * after a failure the caller's list keeps only the items not yet deleted.
     */
    private List<FavoritesNetworkManager.FavoritesData> cancelItems;

    /**
     * Both managers are built from the given context and reused for every item of every batch.
     */
    public FavoritesCanceler(Context context) {
        this.context = context;
        this.manager = new FavoritesNetworkManager(this.context);
        this.favoritesLocalManager = new FavoritesLocalManager(this.context);
    }

    /**
     * favorite list cancel processing
     * @param cancelItems cancel target list
     * @param callBack callback interface
     */
    public void cancelItems(final List<FavoritesNetworkManager.FavoritesData> cancelItems,
                            final BaseNetworkModule.ResponseCallBack callBack) {

        this.cancelItems = cancelItems;

        // An empty list reports success with "no_item" and makes no network call. Items are taken
        // from the end, so [A, B, C] is deleted in the order C, B, A.
        if (cancelItems.size() > 0) {
            FavoritesNetworkManager.FavoritesData cancelItem = cancelItems.get(cancelItems.size() - 1);
            deleteProcess(cancelItem, callBack);

        } else {
            callBack.callBack(true, "no_item");
        }
    }

    /**
     * delete and cancel processing by business logic network
     * @param currentItem cancel favorite
     * @param callBack callback interface
     */
    private void deleteProcess(final FavoritesNetworkManager.FavoritesData currentItem,
                               final BaseNetworkModule.ResponseCallBack callBack) {
        // create dummy CoverBean for the remove request
        BaseCoverBean coverBean;

        // Only the id and type of the favorite are carried over. Any type other than
        // BrochureCoverBean.TYPE is sent as a form.
        if (currentItem.type.equals(BrochureCoverBean.TYPE)) {
            coverBean = new BrochureCoverBean();
        } else {
            coverBean = new FormCoverBean();
        }
        if (coverBean instanceof BrochureCoverBean) {
            ((BrochureCoverBean)coverBean).id = currentItem.id;
        } else {
            ((FormCoverBean)coverBean).id = currentItem.id;
        }

        // call removeFavoriteTag api
        manager.removeFavoriteTag(coverBean, new BaseNetworkModule.ResponseCallBack() {

            @Override
            public void callBack(boolean isSuccess, String errorMessage) {

                // The local delete is keyed by the current server data and the logged-in user id.
                // The item is then removed by object from both the shared favorites list and the
                // batch list.
                if (isSuccess) {

                    ServerDataBean serverDataBean = PublicDataContainer.currentServerData;
                    String userName = PublicDataContainer.currentLoginData.getCurrentUserId();

                    // local favorite delete
                    favoritesLocalManager.delete(serverDataBean, userName, currentItem);
                    PublicDataContainer.favorites.remove(currentItem);
                    cancelItems.remove(currentItem);

                    // recursive function for consecutive deletions
                    if (cancelItems.size() > 0) {
                        FavoritesNetworkManager.FavoritesData cancelItem = cancelItems.get(cancelItems.size() - 1);
                        deleteProcess(cancelItem, callBack);

                    } else {
                        callBack.callBack(true, "no_item");
                    }
                } else {
                    // The first failure stops the chain. Items deleted before it stay deleted, and
                    // this item and the rest stay in cancelItems.
                    callBack.callBack(false, errorMessage);
                }
            }
        });
    }
}
