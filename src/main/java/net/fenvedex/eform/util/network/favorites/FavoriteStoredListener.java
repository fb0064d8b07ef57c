/*
 * Receives the server's favorites list and stores it in PublicDataContainer.favorites, keeping the
 * local database in step with it. If the local store already holds entries for the current server
 * and user, it is reconciled with the server list: missing entries are added, entries the server
 * dropped are removed, and the rest are renumbered. The stored order is then copied onto the
 * server entries. An empty local store is filled from the server list instead. A failed fetch
 * shows an error dialog. OnStoredListener is told the outcome in every case.
 */
package net.fenvedex.eform.util.network.favorites;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.util.database.FavoritesLocalManager;
import net.fenvedex.eform.util.network.BaseNetworkModule;

/**
 * <li>즐겨찾기 정보를 저장할때 사용하는 class.
 */
public class FavoriteStoredListener implements FavoritesNetworkManager.GetFavoritesListCallBack {
    private Context context;
    private FavoritesLocalManager localManager;
    private OnStoredListener storedListener;

    /**
     * <li>생성자
     * @param context
     * @param manager
     * @param listener
     */
    public FavoriteStoredListener(final Context context, FavoritesLocalManager manager, OnStoredListener listener) {
        this.context = context;
        localManager = manager;
        storedListener = listener;
    }

    @Override
    public void getFavorites(boolean isConnected, String message, List<FavoritesNetworkManager.FavoritesData> favorites) {
        // Clears the busy flag that FavoritesListGetter sets when the fetch starts.
        FavoritesNetworkManager.REQUEST_TAG_USING = false;
        if (isConnected) {
            if (PublicDataContainer.favorites == null) {
                PublicDataContainer.favorites = new ArrayList<>();
            }

            // The shared list is emptied before refilling, so entries from an earlier fetch don't
            // remain.
            PublicDataContainer.clearFavorites();

            if (PublicDataContainer.currentServerData != null) {
                List<FavoritesNetworkManager.FavoritesData> data = localManager.getFavorites(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId);
                if (data.size() > 0) {
                    filteredData(favorites, data);

                    // The store is read again after the renumbering, and its order values are
                    // copied onto the server entries matched by id. Entries with no match keep the
                    // order the getter gave them.
                    List<FavoritesNetworkManager.FavoritesData> orderInfos = localManager.getFavorites(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId);

                    for (FavoritesNetworkManager.FavoritesData order : orderInfos) {
                        for (FavoritesNetworkManager.FavoritesData fav : favorites) {
                            if (fav.id.equals(order.id)) {
                                fav.order = order.order;
                            }
                        }
                    }
                } else {
                    // When the local store is empty, the server entries are saved with the order
                    // the getter assigned.
                    if (favorites.size() != 0) {
                        for (FavoritesNetworkManager.FavoritesData data1 : favorites) {
                            localManager.add(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId, data1);
                        }
                    }
                }

                // When currentServerData is null, nothing is added, so the shared list stays empty
                // even on success.
                PublicDataContainer.favorites.addAll(favorites);
                // Sorting uses FavoritesData.compareTo, which sorts by ascending order value.
                Collections.sort(PublicDataContainer.favorites);
            }
        } else {
            CustomAlertDialog dialog = new CustomAlertDialog(context);
            // A network failure message picks the connection dialog; any other failure picks the
            // data-load dialog.
            if (BaseNetworkModule.ResponseErrorWorker.messageFromNetworkError(message)) {
                dialog.setTitle(R.string.connection_failed);
                dialog.setMessage(R.string.failed_to_connect_server);
            } else {
                dialog.setTitle(R.string.valied_data_load_failed);
                dialog.setMessage(R.string.valied_data_load_description);
            }
            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show();
        }
        // Runs on success, on failure, and also when no server data is set.
        storedListener.onStored(isConnected);
    }

    /**
     * <li>내부 저장소의 즐겨찾기 목록을 서버에서 받은 목록에 맞춰 추가/삭제한 뒤 순서를 다시 매긴다.
     * @param lastRequest
     * @param stored
     */
    private void filteredData(List<FavoritesNetworkManager.FavoritesData> lastRequest, List<FavoritesNetworkManager.FavoritesData> stored) {
        for (FavoritesNetworkManager.FavoritesData data : lastRequest) {
            // contains relies on FavoritesData.equals, which compares ids only.
            if (!stored.contains(data)) {
                stored.add(data);
            }
        }
        // The loop runs backwards, so removing an item doesn't shift the indexes not yet checked.
        for (int i = stored.size() - 1; i >= 0; i--) {
            if (!lastRequest.contains(stored.get(i))) {
                stored.remove(stored.get(i));
            }
        }

        Collections.sort(stored);
        reOrderItems(stored);
    }

    /**
     * <li>목록의 위치를 순서 값으로 지정하고 내부 저장소에 반영하는 함수.
     * @param data 정렬된 즐겨찾기 데이터
     */
    private void reOrderItems(List<FavoritesNetworkManager.FavoritesData> data) {
        for (FavoritesNetworkManager.FavoritesData fav : data) {
            // After sorting, the list position becomes the new order. For example, stored orders
            // 5, 2, 9 sort to 2, 5, 9 and are saved as 0, 1, 2.
            fav.order = data.indexOf(fav);
            localManager.update(PublicDataContainer.currentServerData, PublicDataContainer.currentUserId, fav);
        }
    }

    /**
     * <li>리스너
     */
    public interface OnStoredListener {
        public void onStored(boolean successed);
    }
}
