/*
 * Shows the user's favorites as a reorderable, selectable list backed by the shared
 * PublicDataContainer.favorites, split in place into form and brochure lists for the adapter.
 * Outside guest mode, pull-to-refresh fetches the list from the server, reorders are saved to the
 * local database and deletions go through FavoritesCanceler; in guest mode the list comes from
 * GuestModeManager and edits stay in memory. Dropping a row rewrites the order numbers of the
 * shared list, re-filters, and restores check marks by id. Tapping a row opens a form (after any
 * written-consent dialog) or a brochure through the host activity's download callbacks. Subclasses
 * supply the adapter, click and drag listeners, and the item counter.
 */
package net.fenvedex.eform.main.content.favorite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mobeta.android.dslv.DragSortListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.customviews.RefreshDragListView;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.AbstractWrittenConsentDialogFragment;
import net.fenvedex.eform.main.IndicatorConnector;
import net.fenvedex.eform.main.WrittenConsentDialogFragment;
import net.fenvedex.eform.main.content.ManagersConnector;
import net.fenvedex.eform.util.database.FavoritesLocalManager;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;
import net.fenvedex.eform.util.network.favorites.FavoriteStoredListener;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager.FavoritesData;
import net.fenvedex.eform.util.network.mainitem.ContentDownloader;

/**
 * Subclasses must assign itemAdapter and supply the listeners below; the base class only calls
 * notifyDataSetChanged and getCount on it and never creates it.
 */
public abstract class AbstractFavoritesFragment extends Fragment
        implements FavoriteStoredListener.OnStoredListener, AbstractWrittenConsentDialogFragment.ConsentHandler {

    public static final String TAG_FAVORITES = "Favorites";

    // for layout
    protected View returnView;
    protected static int LAYOUT_ID = R.layout.favorites_layout;
    /**
     * Bundle key for useEditMode, written in onSaveInstanceState and read back in onCreate.
     */
    private static String USE_EDIT_MODE = "useEditMode";
    protected Context context;
    protected GuestModeManager guestModeManager;

    // For list view
    protected List<FavoritesData> formItems;
    protected List<FavoritesData> brochureItems;
    protected AbstractFavoriteItemAdapter itemAdapter;
    protected TextView itemCounterTextView;
    /**
     * Enables dragging and multiple choice on the list when the view is created; it is false on a
     * fresh start.
     */
    protected boolean useEditMode;
    protected RefreshDragListView refreshViewContainer;
    protected DragSortListView mDragSortListView;
    /**
     * Maps each row's item id to its checked state across a drop, because the rows change position
     * during the reorder while ids stay with their items.
     */
    protected Map<String, Boolean> mTempFavoriteCheckDataList;

    // Interface to the host activity.
    protected IndicatorConnector indicatorConnector;

    // Manager classes.
    protected ContentDownloader downloader;
    protected ManagersConnector managersConnector;
    protected FavoritesNetworkManager favoritesNetworkManager;
    protected FavoritesLocalManager favoritesLocalManager;

    protected ContentDownloader.DownloadFormCallBack downloadFormCallback;
    protected ContentDownloader.DownloadBrochureCallBack downloadBrochureCallBack;

    /**
     * Sends the checked items to the server for removal outside guest mode and reports the outcome
     * to removeFavoritesCallBack.
     */
    protected FavoritesCanceler canceler;
    protected BaseNetworkModule.ResponseCallBack removeFavoritesCallBack;

    /**
     * This listener called when a list item has been drop.
     *
     */
    protected DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        // Nothing happens when an item is dropped at its own position, so check state and stored
        // orders stay as they are.
        @Override
        public void drop(DragSortListView from, int fromPosition, int toPosition) {
            // Create a sequence of favorites_layout index which sort as new order.
            int favoritesSize = PublicDataContainer.favorites.size();
            // Collects the order numbers of the favorites that sit between fromPosition and
            // toPosition in the adapter, so they can be rotated one step.
            List<Integer> indexList = new ArrayList<Integer>();
            // True when the row was dragged upward, to a smaller position.
            boolean fromPositionTop = fromPosition > toPosition ? true : false;

            if (toPosition != fromPosition) {
                // Temporary save checked item's list.
                tempSaveFavoriteCheckDataList();

                // Create a List as new order.
                for (int i = 0; i < favoritesSize; i++) {
                    // Walks every adapter row in the dragged span, starting at fromPosition,
                    // looking for the favorite at index i.
                    for (int seek = 0;
                         seek <= (fromPositionTop ? fromPosition - toPosition : toPosition - fromPosition);
                         seek++) {
                        // A favorite is treated as the row when compareTo returns 0. Upward drags
                        // prepend each match and downward drags append it, so the dragged item's
                        // order ends up first in indexList and it is carried across the span by
                        // the swaps below.
                        if (fromPositionTop
                                && PublicDataContainer.favorites.get(i).compareTo(
                                itemAdapter.getItem(fromPosition - seek)) == 0) {
                            indexList.add(0, PublicDataContainer.favorites.get(i).order);
                            break;
                        } else if (!fromPositionTop
                                && PublicDataContainer.favorites.get(i).compareTo(
                                itemAdapter.getItem(fromPosition + seek)) == 0) {
                            indexList.add(PublicDataContainer.favorites.get(i).order);
                            break;
                        }
                    }
                }

                // Update original favoriteData by new order.
                for (int j = 1; j < indexList.size(); j++) {
                    // Index size - (order + 1) locates an order in the shared list, assuming index
                    // k holds order size-1-k as the renumbering below sets. Example: orders
                    // 3,2,1,0 hold A,B,C,D; dragging A from 0 to 2 gives indexList [3,2,1]; the
                    // first swap gives B,A,C,D and the second B,C,A,D.
                    final FavoritesData src = PublicDataContainer.favorites.get(favoritesSize - (indexList.get(j - 1) + 1));
                    final FavoritesData target = PublicDataContainer.favorites.get(favoritesSize - (indexList.get(j) + 1));

                    // The target is moved first and then the source; each pair sits at adjacent
                    // indexes, so the two remove/add steps swap them.
                    PublicDataContainer.favorites.remove(target);
                    PublicDataContainer.favorites.add(favoritesSize - (indexList.get(j - 1) + 1), target);
                    PublicDataContainer.favorites.remove(src);
                    PublicDataContainer.favorites.add(favoritesSize - (indexList.get(j) + 1), src);
                }

                // Set order numbering by sorted favorites_layout.
                for (int k = 0; k < PublicDataContainer.favorites.size(); k++) {
                    // Renumbers the whole shared list so the first entry gets the highest order,
                    // size-1, down to 0 for the last.
                    final FavoritesData data = PublicDataContainer.favorites.get(k);
                    data.order = favoritesSize - (k + 1);
                    // Guest favorites live only in memory, so only a logged-in user's new orders
                    // are written to the local database, which filteringFavorites reads back next.
                    if(!guestModeManager.isGuestMode){
                        favoritesLocalManager.update(PublicDataContainer.currentServerData,
                                PublicDataContainer.currentLoginData.getCurrentUserId(),
                                PublicDataContainer.favorites.get(k));
                    }
                }

                // Re-initialize and refresh view list.
                filteringFavorites(formItems, brochureItems);

                // Replace checked temp list data and clear temp list.
                setFavoriteCheckDataList();
                // setFavoriteCheckDataList restores checks before the adapter redraws, so rows
                // reappear with their previous check state at their new positions.
                itemAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        context = activity;

        // Interface to the host activity.

        try {
            // Each cast makes attaching fail at once with a ClassCastException when the host
            // activity lacks one of the four interfaces, rather than failing later on first use.
            downloadFormCallback = (ContentDownloader.DownloadFormCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement DownloadFormCallBack.");
        }

        try {
            downloadBrochureCallBack = (ContentDownloader.DownloadBrochureCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement DownloadBrochureCallBack.");
        }

        try {
            indicatorConnector = (IndicatorConnector) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement DownloadBrochureCallBack.");
        }

        try {
            managersConnector = (ManagersConnector) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement UtilitiesConnector.");
        }
        // The managers come from the host activity, so they are only usable after onAttach has
        // run.
        downloader = managersConnector.getContentDownloader();
        favoritesNetworkManager = managersConnector.getFavoritesNetworkManager();
        favoritesLocalManager = managersConnector.getFavoritesLocalManager();

        canceler = new FavoritesCanceler(context);
        // onDetach cancels pending favorites requests only while this static flag is false, so it
        // is reset to false on every attach.
        FavoritesNetworkManager.REQUEST_TAG_USING = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores edit mode after recreation; a first start always begins in normal mode.
        if (savedInstanceState != null) {
            useEditMode = savedInstanceState.getBoolean(USE_EDIT_MODE, false);
        } else {
            useEditMode = false;
        }

        guestModeManager = GuestModeManager.getInstance();
        removeFavoritesCallBack = getRemoveFavoritesCallBack();

        formItems = new ArrayList<FavoritesData>();
        brochureItems = new ArrayList<FavoritesData>();

        // In guest mode the shared list is cleared and refilled in place with the guest list, so
        // every holder of that list object sees the guest favorites. Nothing is replaced when
        // either list is null.
        if(PublicDataContainer.favorites != null && guestModeManager.isGuestMode) {
            List<FavoritesData> tempFavoriteList = guestModeManager.getCurrentFavoriteList();
            if(tempFavoriteList != null) {
                PublicDataContainer.favorites.clear();
                PublicDataContainer.favorites.addAll(tempFavoriteList);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        returnView = inflater.inflate(LAYOUT_ID, container, false);

        // For list view.
        refreshViewContainer = (RefreshDragListView) returnView.findViewById(R.id.favoriteItemListView);

        // Pull-to-refresh is wired only for logged-in users; the result arrives in onStored
        // through FavoriteStoredListener.
        if(!guestModeManager.isGuestMode) {
            refreshViewContainer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DragSortListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<DragSortListView> refreshView) {
                    // Show progress indicator.
                    indicatorConnector.getIndicator(null).setVisibility(View.VISIBLE);

                    // Pull to refresh favorites_layout list.
                    favoritesNetworkManager.getList(
                            new FavoriteStoredListener(context, favoritesLocalManager, AbstractFavoritesFragment.this));
                }
            });
        } else {
            // Guest mode on a tablet shows an explanatory text instead of enabling refresh.
            if (AppData.isTabletDevice) {
                returnView.findViewById(R.id.menuExplanTextView).setVisibility(View.VISIBLE);
            }
        }

        mDragSortListView = refreshViewContainer.getRefreshableView();
        mDragSortListView.setOnItemClickListener(getOnItemClickListener());
        // Dragging and multiple choice follow edit mode; in normal mode rows can be tapped but not
        // moved.
        mDragSortListView.setDragEnabled(useEditMode);
        mDragSortListView.setChoiceMode(useEditMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        mDragSortListView.setDropListener(dropListener);
        mDragSortListView.setOnDragListener(getOnDragListener());
        mDragSortListView.setDividerHeight((int) context.getResources().getDimension(R.dimen.list_browser_item_divide_height));
        itemCounterTextView = (TextView) returnView.findViewById(R.id.itemsCounterTextView);

        returnView.findViewById(R.id.selectAllButton).setOnClickListener(getSelectAllBtnOnClickListener());
        returnView.findViewById(R.id.deleteButton).setOnClickListener(getDeleteBtnOnClickListener());

        // Called last so subclasses can rely on every view and listener above being set up.
        customOnCreateView(savedInstanceState);

        return returnView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the edit-mode flag; the lists are rebuilt from the shared favorites.
        outState.putBoolean(USE_EDIT_MODE, useEditMode);
    }

    @Override
    public void onDestroyView() {
        // Hide reload indicator.
        if (indicatorConnector.getIndicator(null) != null) {
            // The host's indicator stays visible after this view goes away unless it is hidden
            // here.
            indicatorConnector.getIndicator(null).setVisibility(View.INVISIBLE);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        downloader = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Requests are not cancelled in guest mode or while a guest logout is in progress.
        if (!guestModeManager.isGuestMode && !guestModeManager.isGuestModeLogingout) {
            if (!FavoritesNetworkManager.REQUEST_TAG_USING)
                RequestUtil.cancelRequest("FAVORITE_NETWORK_MANAGER");
        }
        super.onDetach();
    }

    /**
     * Temporary save favorite item's check state.
     */
    private void tempSaveFavoriteCheckDataList() {
        // Builds a fresh map of every row's id and checked state before positions change; with
        // duplicate ids the last row's state wins.
        Map<String, Boolean> tempFavoriteCheckDataList = new HashMap<String, Boolean>();
        DragSortListView dragSortListView = mDragSortListView;

        AbstractFavoriteItemAdapter adapter = (AbstractFavoriteItemAdapter) dragSortListView.getInputAdapter();
        int listSize = adapter.getCount();

        for (int i = 0; i < listSize; i++) {
            if (dragSortListView.isItemChecked(i)) {
                tempFavoriteCheckDataList.put(adapter.getItem(i).id, true);
            } else {
                tempFavoriteCheckDataList.put(adapter.getItem(i).id, false);
            }
        }
        mTempFavoriteCheckDataList = tempFavoriteCheckDataList;
    }

    /**
     * Set favorite item's check state. This is a part of drop logic.
     */
    private void setFavoriteCheckDataList() {
        // Reads the map saved by tempSaveFavoriteCheckDataList, so it must only run after that
        // method within the same drop.
        Map<String, Boolean> tempFavoriteCheckDataList = mTempFavoriteCheckDataList;
        DragSortListView dragSortListView = mDragSortListView;
        // Clearing first leaves any row whose id is not in the map unchecked.
        dragSortListView.clearChoices();

        AbstractFavoriteItemAdapter adapter = (AbstractFavoriteItemAdapter) dragSortListView.getInputAdapter();
        int listSize = adapter.getCount();

        for (int i = 0; i < listSize; i++) {
            // Matches each row's id against every saved key, so restoring costs rows times keys
            // comparisons.
            for (String key : tempFavoriteCheckDataList.keySet()) {
                if (key.equals(adapter.getItem(i).id)) {
                    dragSortListView.setItemChecked(i, tempFavoriteCheckDataList.get(key));
                }
            }
        }
        // Emptied after use so the next drop starts from a fresh snapshot.
        mTempFavoriteCheckDataList.clear();
    }

    /**
     * Divide favorites_layout list into form or brochure.
     *
     * @param formBookmarks     List which form items will be stored.
     * @param brochureBookmarks List which brochure items will be stored.
     */
    protected void filteringFavorites(List<FavoritesData> formBookmarks, List<FavoritesData> brochureBookmarks) {
        // The lists are cleared and refilled in place instead of replaced, so an adapter built on
        // them sees the new content after notifyDataSetChanged.
        formBookmarks.clear();
        brochureBookmarks.clear();

        for (FavoritesData item : PublicDataContainer.favorites) {
            // Outside guest mode each item takes its order from the matching local database row by
            // id, keeping the order just saved by a drop; items with no local row keep their
            // current order.
            if(!guestModeManager.isGuestMode) {
                // Refresh item order from DB.
                for (FavoritesData localItem : favoritesLocalManager.getFavorites(
                        PublicDataContainer.currentServerData, PublicDataContainer.currentLoginData.getCurrentUserId())) {
                    if (item.id.equals(localItem.id)) {
                        item.order = localItem.order;
                        break;
                    }
                }
            }

            // Any type other than "form" is treated as a brochure.
            if (item.type.equals("form")) {
                formBookmarks.add(item);
            } else {
                brochureBookmarks.add(item);
            }
        }

        // Sort.
        Collections.sort(PublicDataContainer.favorites);
        // Each list is sorted by its natural ordering and then reversed, giving the descending
        // layout that the drop logic's index formula expects.
        Collections.sort(formBookmarks);
        Collections.sort(brochureBookmarks);

        // Reverse for descending order.
        Collections.reverse(PublicDataContainer.favorites);
        Collections.reverse(formBookmarks);
        Collections.reverse(brochureBookmarks);
    }

    /**
     * Call back method for get list of bookmarks from server.
     * Filtering by type(form or brochure).
     *
     * @param succeeded
     */
    @Override
    public void onStored(boolean succeeded) {
        // Runs once the server list has been stored; the indicator and the pull spinner are
        // cleared whether or not the refresh succeeded.
        indicatorConnector.getIndicator(null).setVisibility(View.GONE);
        refreshViewContainer.onRefreshComplete();

        // Re-filters even on failure, so the view still shows whatever the shared list now holds.
        filteringFavorites(formItems, brochureItems);

        if (!succeeded) {
            Log.e(context.getPackageName(), "Failed to stored bookmark items.");
        }

        itemAdapter.notifyDataSetChanged();
        updateItemCount(itemAdapter.getCount());
    }

    /**
     * Initialize favorites_layout list.
     */
    protected void initFavoriteList() {
        // Unchecks every row before rebuilding the lists.
        initDragSortListView(false);
        filteringFavorites(formItems, brochureItems);
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Setting select all or cancel action by select all button.
     *
     * @param checkState is to select all(true) or cancel(false).
     */
    protected void initDragSortListView(boolean checkState) {
        DragSortListView dragSortListView = mDragSortListView;

        int headerViewsCount = 0;
        int listSize = dragSortListView.getInputAdapter().getCount();

        // Covers positions 0 to count-1 of the input adapter, so header rows are not counted; an
        // empty list changes nothing.
        for (int i = headerViewsCount; i < listSize; i++) {
            dragSortListView.setItemChecked(i, checkState);
        }
    }

    /**
     * Show failed to remove bookmark dialog.
     * This called when error occurred or failed to remove bookmarks in server.
     *
     * @param context
     */
    protected void showFailedRemoveBookmarkDlg(Context context) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.request_error);
        dialog.setMessage(R.string.failed_to_remove_bookmarks);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    /**
     * Check item is checked state.
     *
     * @return true when item is checked exists.
     */
    protected boolean isCheckOfListView() {
        DragSortListView dragSortListView = mDragSortListView;

        int headerViewsCount = 0;
        int listSize = dragSortListView.getInputAdapter().getCount();

        for (int i = headerViewsCount; i < listSize; i++) {
            // Returns as soon as one checked row is found; an empty list returns false.
            if (dragSortListView.isItemChecked(i)) return true;
        }
        return false;
    }

    /**
     * Removes every checked row from favorites: locally in guest mode, through the server
     * otherwise. Both paths finish in removeFavoritesCallBack.
     */
    protected void removeFavoriteList() {
        DragSortListView dragSortListView = mDragSortListView;
        if (guestModeManager.isGuestMode) {
            List<FavoritesData> tempGuestList = PublicDataContainer.favorites;
            // Walks the rows from last to first and removes each checked item directly from the
            // shared list.
            for (int i = dragSortListView.getInputAdapter().getCount() - 1; i >= 0; i--) {
                if (dragSortListView.isItemChecked(i)) {
                    tempGuestList.remove(dragSortListView.getInputAdapter().getItem(i));
                }
            }
            // Guest removal cannot fail, so success is reported synchronously without a network
            // call.
            removeFavoritesCallBack.callBack(true, null);
        }else{
            // Shows the indicator with a delete message; removeFavoritesCallBack is expected to
            // hide it when the server replies.
            indicatorConnector.getIndicator(getString(R.string.delete_favorite)).setVisibility(View.VISIBLE);
            List<FavoritesData> temps = new ArrayList<FavoritesData>();
            int listSize = dragSortListView.getInputAdapter().getCount();
            for (int i = 0; i < listSize; i++) {
                if (dragSortListView.isItemChecked(i)) {
                    temps.add((FavoritesData) dragSortListView.getInputAdapter().getItem(i));
                }
            }
            // Only the checked items are sent, and the canceler reports the result to
            // removeFavoritesCallBack.
            canceler.cancelItems(temps, removeFavoritesCallBack);
        }
    }

    protected void showFormAccessPermissionDlg(Context context) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.permission_error);
        dialog.setMessage(R.string.you_are_not_allowed_to_fill_form);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    protected void showBrochureAccessPermissionDlg(Context context) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.permission_error);
        dialog.setMessage(R.string.you_are_not_allowed_to_brochure);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    /**
     * Guest mode hands the locally held form to the host callback at once. Logged-in users need
     * contract upload permission; without it the indicator is hidden again and a dialog is shown
     * instead of downloading.
     */
    public final void onFormItemClick(final FormCoverBean cover) {
        indicatorConnector.getIndicator(null).setVisibility(View.VISIBLE);
        if(guestModeManager.isGuestMode) {
            downloadFormCallback.downloadFormCallBack(true, null, guestModeManager.getForm(cover));
        } else {
            if (!PublicDataContainer.currentLoginData.hasContractUploadPermission()) {
                indicatorConnector.getIndicator(null).setVisibility(View.GONE);
                showFormAccessPermissionDlg(context);
                return;
            }
            // The downloader reports the result to the host activity's form callback, which owns
            // hiding the indicator afterwards.
            downloader.getForm(cover, downloadFormCallback);
        }
    }

    /**
     * Follows the same flow as onFormItemClick, but checks brochure access permission and passes
     * the cover along with the guest brochure.
     */
    public final void onBrochureItemClick(final BrochureCoverBean cover) {
        indicatorConnector.getIndicator(null).setVisibility(View.VISIBLE);
        if(guestModeManager.isGuestMode) {
            downloadBrochureCallBack.downloadBrochureCallBack(true, null, cover, guestModeManager.getBrochure(cover));
        } else {
            if (!PublicDataContainer.currentLoginData.getBrochureAccessPermission()) {
                indicatorConnector.getIndicator(null).setVisibility(View.GONE);
                showBrochureAccessPermissionDlg(context);
                return;
            }
            downloader.getBrochure(cover, downloadBrochureCallBack);
        }
    }

    /**
     * Subclasses return the list's drag listener, set in onCreateView.
     */
    protected abstract View.OnDragListener getOnDragListener();

    protected abstract AdapterView.OnItemClickListener getOnItemClickListener();

    protected abstract View.OnClickListener getDeleteBtnOnClickListener();

    protected abstract void customOnCreateView(Bundle savedInstanceState);

    protected abstract View.OnClickListener getSelectAllBtnOnClickListener();

    /**
     * Called by onStored with the adapter's count after each server refresh.
     */
    protected abstract void updateItemCount(int count);

    /**
     * Called once in onCreate; the result receives the outcome of every removeFavoriteList call.
     */
    protected abstract BaseNetworkModule.ResponseCallBack getRemoveFavoritesCallBack();

    /**
     * Turns a tapped favorite into a cover bean and opens it as a form or a brochure.
     */
    protected void favoriteItemDownload(AdapterView<?> parent, int position) {
        // A visible indicator means a request is still running, so taps are ignored until it
        // finishes.
        if (indicatorConnector.getIndicator("").getVisibility() == View.VISIBLE) {
            return;
        }

        FavoritesData item = (FavoritesData) parent.getAdapter().getItem(position);
        // Form covers carry only the id; the form itself is fetched by id.
        if (item.type.equals("form")) {

            FormCoverBean formCoverBean = new FormCoverBean();
            formCoverBean.id = item.id;

            // Check consent agreement, if need to agree, show 'agreement' screen
            final FragmentActivity activity = getActivity();
            // When consent is needed the dialog is shown with the cover and nothing is opened yet;
            // otherwise writing starts at once.
            if (WrittenConsentDialogFragment.shouldDisplayed(activity)) {
                WrittenConsentDialogFragment.show(activity, formCoverBean);
            }
            else {
                startWriting(formCoverBean);
            }
        } else {
            // Brochure covers carry the id, name and forms selected with the brochure, copied from
            // the favorite.
            BrochureCoverBean brochureCoverBean = new BrochureCoverBean();
            brochureCoverBean.id = item.id;
            brochureCoverBean.name = item.name;
            brochureCoverBean.selectedForms = item.selectedFormsWithBrochure;
            onBrochureItemClick(brochureCoverBean);
        }
    }

    /**
     * ConsentHandler entry point; the cover is always a FormCoverBean, since favoriteItemDownload
     * only passes form covers here.
     */
    @Override
    public void startWriting(Serializable cover) {
        onFormItemClick((FormCoverBean) cover);
    }

}
