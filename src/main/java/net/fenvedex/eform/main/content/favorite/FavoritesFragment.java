/*
 * Shows favorites in one of three views (all, forms only, brochures only) and lets the user open
 * an item, or in edit mode check several items, delete them, or move one up or down. Each view
 * switch builds a new FavoriteItemAdapter over PublicDataContainer.favorites, formItems or
 * brochureItems. Reordering rewrites the shared favorites list, renumbers every order and, outside
 * guest mode, stores each item locally. The current view and the checked positions are saved in
 * the instance state and applied again in customOnCreateView once favorites are available.
 */
package net.fenvedex.eform.main.content.favorite;

import android.graphics.Color;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mobeta.android.dslv.DragSortListView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.favorites.FavoriteStoredListener;
import net.fenvedex.eform.util.network.favorites.FavoritesNetworkManager;

public class FavoritesFragment extends AbstractFavoritesFragment {

    /**
     * Identifiers for the three views, saved under LATEST_VIEW_MODE. Every switch on the mode
     * sends any other value to the all-items branch.
     */
    private static final int VIEW_ALL = 21;
    private static final int VIEW_FORM = 22;
    private static final int VIEW_BROCHURE = 23;

    /**
     * Bundle keys for the checked-position map and the current view mode.
     */
    private static String FAVORITES_CHECK_LIST = "FAVORITES_CHECK_LIST";
    private static String LATEST_VIEW_MODE = "latestViewMode";
    private TextView selectedCounterTextView;
    private ToggleButton editButton;

    /**
     * Restored in onCreate and set by switchViewMode. It picks the counter text, the select-all
     * label and the empty-selection dialog texts.
     */
    private int currentViewMode;

    private ImageView showAllImageView;
    private ImageView formImageView;
    private ImageView brochureImageView;

    /**
     * Clears every check before switching, because the ListView keeps checks by position and the
     * next adapter shows a different list. Otherwise checks would land on unrelated items.
     */
    private View.OnClickListener modesListener = new View.OnClickListener() {
        public void onClick(View view) {
            // initialize mDragSortListView choice mode
            for (int i = 0; i < mDragSortListView.getInputAdapter().getCount(); i++) {
                mDragSortListView.setItemChecked(i, false);
            }

            switch (view.getId()) {
            	case R.id.showAllImageView:
                    switchViewMode(VIEW_ALL);
                    break;

                case R.id.formFavoritesImageView:
                    switchViewMode(VIEW_FORM);
                    break;

                case R.id.brochureFavoritesImageView:
                    switchViewMode(VIEW_BROCHURE);
                    break;

                // Any other clicked view falls back to the all-items view.
                default:
                    switchViewMode(VIEW_ALL);
                    break;
            }
        }
    };

    /**
     * Applies or leaves edit mode: toolbar visibility, pull-to-refresh, adapter edit flag, choice
     * mode, dragging and which counter text is shown.
     */
    private CompoundButton.OnCheckedChangeListener useEditModeButtonChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Leaving edit mode unchecks all rows, so no selection carries over into single-choice
            // mode.
            if (!isChecked) {
                // initialize mDragSortListView choice mode
            	for (int i = 0; i < mDragSortListView.getInputAdapter().getCount(); i++) {
            		mDragSortListView.setItemChecked(i, false);
            	}
            }
            useEditMode = isChecked;

            returnView.findViewById(R.id.editToolBarLayout).setVisibility(useEditMode ? View.VISIBLE : View.GONE);
            // Pull-to-refresh is disabled while editing, so a pull cannot interfere with checking
            // and reordering rows.
            refreshViewContainer.setMode(useEditMode ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_FROM_START);
            itemAdapter.useEditMode(useEditMode);

            mDragSortListView.setChoiceMode(useEditMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
            mDragSortListView.setDragEnabled(useEditMode);
            itemCounterTextView.setVisibility(!useEditMode ? View.VISIBLE : View.GONE);

            // In edit mode the counter shows the number of checked rows; otherwise the item
            // counter shows the list's row count.
            if (useEditMode) {
                selectedCounterTextView.setText(
                        String.format(context.getString(R.string.total_count_items_of_list_selected), mDragSortListView.getCheckedItemCount() ));
            } else {
                itemCounterTextView.setText(
                            String.format(context.getString(R.string.registered_bookmarks), mDragSortListView.getCount()));
            }
        }
    };

    /**
     * Called by the adapter with a row position and that row's up and down buttons. Each click
     * swaps the row's item with its neighbour in the displayed list, then reapplies the global
     * order.
     */
    private FavoriteItemAdapter.MoveControllerListener controllerListener = new FavoriteItemAdapter.MoveControllerListener() {
        @Override
        public void controlListener(final int position, View upBtn, View downBtn) {
            upBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is kept in descending order, so the item with order o sits at index
                    // size - (o + 1). For example, with size 4, [F1(3), B1(2), F2(1), B2(0)] and
                    // the form view [F1, F2], moving F2 up gives [B1, F2, F1, B2] and then [F2,
                    // B1, F1, B2]. The two forms trade global slots and the brochures stay put.
                    // This relies on every order matching its index beforehand.
                    int favoriteSize = PublicDataContainer.favorites.size();
                    if (position > 0) {
                        FavoritesNetworkManager.FavoritesData lastFavorite = itemAdapter.getItem(position - 1);
                        FavoritesNetworkManager.FavoritesData item = itemAdapter.getItem(position);

                        PublicDataContainer.favorites.remove(lastFavorite);
                        PublicDataContainer.favorites.add(favoriteSize - (item.order + 1), lastFavorite);
                        PublicDataContainer.favorites.remove(item);
                        PublicDataContainer.favorites.add(favoriteSize - (lastFavorite.order + 1), item);

                        // Renumbers every item so index 0 gets size - 1 and the last gets 0,
                        // restoring the index/order rule for the next move. Each item is written
                        // locally only outside guest mode.
                        int index = 0;
                        for (FavoritesNetworkManager.FavoritesData favoritesData : PublicDataContainer.favorites) {
                            int lastOrder = PublicDataContainer.favorites.size() - (index + 1);
                            PublicDataContainer.favorites.get(index).order = lastOrder;
                            if (guestModeManager.isGuestMode == false) {
                                favoritesLocalManager.update(PublicDataContainer.currentServerData, PublicDataContainer.currentLoginData.getCurrentUserId(), PublicDataContainer.favorites.get(index));
                            }
                            index++;
                        }
                        // Re-run with the per-type lists that the form and brochure adapters
                        // display, then the check marks are swapped so they follow the moved item.
                        filteringFavorites(formItems, brochureItems);
                        setMoveToTopFavoriteCheckData(position);
                        itemAdapter.notifyDataSetChanged();
                    }
                }
            });

            downBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int favoriteSize = PublicDataContainer.favorites.size();
                    // The bottom row has no next neighbour, so its down button does nothing.
                    if (position < itemAdapter.getCount() - 1) {
                        FavoritesNetworkManager.FavoritesData item = itemAdapter.getItem(position);
                        FavoritesNetworkManager.FavoritesData lastFavorite = itemAdapter.getItem(position + 1);

                        PublicDataContainer.favorites.remove(lastFavorite);
                        PublicDataContainer.favorites.add(favoriteSize - (item.order + 1), lastFavorite);
                        PublicDataContainer.favorites.remove(item);
                        PublicDataContainer.favorites.add(favoriteSize - (lastFavorite.order + 1), item);

                        int index = 0;
                        for (FavoritesNetworkManager.FavoritesData favoritesData : PublicDataContainer.favorites) {
                            int lastOrder = PublicDataContainer.favorites.size() - (index + 1);
                            PublicDataContainer.favorites.get(index).order = lastOrder;
                            if (guestModeManager.isGuestMode == false) {
                                favoritesLocalManager.update(PublicDataContainer.currentServerData, PublicDataContainer.currentLoginData.getCurrentUserId(), PublicDataContainer.favorites.get(index));
                            }
                            index++;
                        }
                        filteringFavorites(formItems, brochureItems);
                        setMoveToBottomFavoriteCheckData(position);
                        itemAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * create onCreate view processing
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored fragment reopens in its last view; otherwise, or if the key is absent, it
        // starts with all items.
        if (savedInstanceState != null) {
            currentViewMode = savedInstanceState.getInt(LATEST_VIEW_MODE, VIEW_ALL);
        } else {
            currentViewMode = VIEW_ALL;
        }
    }

    /**
     * Binds the three view buttons first, since switchViewMode updates their images. If favorites
     * are already loaded, the lists, checks, view and edit button are restored at once. Otherwise
     * they are fetched: in guest mode onStored(true) is called directly, and otherwise from the
     * server with the progress indicator shown.
     */
    protected void customOnCreateView(Bundle savedInstanceState) {

        showAllImageView = (ImageView) returnView.findViewById(R.id.showAllImageView);
        showAllImageView.setOnClickListener(modesListener);

        formImageView = (ImageView) returnView.findViewById(R.id.formFavoritesImageView);
        formImageView.setOnClickListener(modesListener);


        brochureImageView = (ImageView) returnView.findViewById(R.id.brochureFavoritesImageView);
        brochureImageView.setOnClickListener(modesListener);

        selectedCounterTextView = (TextView) returnView.findViewById(R.id.selectedCounterTextView);

        // restore items state
        if (PublicDataContainer.favorites != null) {
            filteringFavorites(formItems, brochureItems);
            // recovery check state to select in edit mode
            setFavoriteCheckList(savedInstanceState);
            // get current mode viewType
            switchViewMode(currentViewMode);

            // first refresh, then set listener
            editButton = (ToggleButton) returnView.findViewById(R.id.editButton);
            editButton.setOnCheckedChangeListener(useEditModeButtonChangeListener);
            // Editing is only offered when there is at least one favorite.
            if (PublicDataContainer.favorites.size() > 0) {
                editButton.setEnabled(true);
            } else {
                editButton.setEnabled(false);
            }
            // Called after the listener is attached, so turning the button on runs the same
            // edit-mode setup as a user tap.
            editButton.setChecked(useEditMode);

        } else {

            if (guestModeManager.isGuestMode == true) {
        		// guest mode
                onStored(true);
            } else {
            	// connect to server
            	indicatorConnector.getIndicator(null).setVisibility(View.VISIBLE);
                favoritesNetworkManager.getList(new FavoriteStoredListener(context, favoritesLocalManager, this));
            }
        }

        // Applies the edit-mode layout directly, which also covers the path where favorites are
        // still being fetched.
        if (useEditMode) {
            returnView.findViewById(R.id.editToolBarLayout).setVisibility(View.VISIBLE);
            itemAdapter.useEditMode(useEditMode);
            itemCounterTextView.setVisibility(View.GONE);
            selectedCounterTextView.setText(
                    String.format(context.getString(R.string.total_count_items_of_list_selected), mDragSortListView.getCheckedItemCount()));
        } else {
            itemCounterTextView.setText(String.format(context.getString(R.string.registered_bookmarks), mDragSortListView.getCount()));
        }
    }

    /**
     * edit state recovery processing
     * @param savedInstanceState state information load
     */
    private void setFavoriteCheckList(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Old checks are cleared before the saved map is applied. Each key is a row position
            // as a decimal string, as written by saveFavoriteCheckList.
            mDragSortListView.clearChoices();
            DragSortListView dragSortListView = mDragSortListView;
            Map<String, Boolean> checkSaveData =
                    (Map<String, Boolean>) savedInstanceState.getSerializable(FAVORITES_CHECK_LIST);
            for (final String key : checkSaveData.keySet()) {
                boolean isChecked = checkSaveData.get(key);
                dragSortListView.setItemChecked(Integer.valueOf(key), isChecked);
            }
        }
    }

    /**
     * select all button ClickListener
     * @return View.OnClickListener return
     */
    protected View.OnClickListener getSelectAllBtnOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles between all and none. If every row is checked, all are unchecked and the
                // label returns to select-all. Otherwise, for example 3 of 5 checked, all rows are
                // checked and the label becomes unselect-all.
                if (mDragSortListView.getCheckedItemCount() == mDragSortListView.getInputAdapter().getCount()) {
                    initDragSortListView(false);
                    setSelectAllBtnText();

                } else {
                    initDragSortListView(true);
                    setUnSelectAllBtnText();
                }
                selectedCounterTextView.setText(String.format(context.getString(R.string.total_count_items_of_list_selected), mDragSortListView.getCheckedItemCount() ));
            }
        };
    }

    /**
     * view drag loader processing
     * @return View.OnDragListener
     */
    @Override
    protected View.OnDragListener getOnDragListener() {
        return new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                // Only the move-free view reacts. It shows its released image on a drop and its
                // pressed image for every other drag action.
                if (view.getId() == R.id.moveFree) {
                    if (dragEvent.getAction() == DragEvent.ACTION_DROP) {
                        // finger is off the screen : release the on-image
                        ((ImageView) view).setImageResource(R.drawable.move_free);
                    } else {
                        // finger is on the screen : select the on-image
                        ((ImageView) view).setImageResource(R.drawable.move_free_on);
                    }
                }
                return false;
            }
        };
    }

    /**
     * Turns all three view buttons off, then turns on the chosen one and builds a new adapter over
     * that view's list. Any unknown mode is treated as all items.
     */
    private void switchViewMode(int changeMode) {
        showAllImageView.setImageResource(R.drawable.icon_all_browse_view_off);
        showAllImageView.setBackgroundResource(R.drawable.contents_navi_background);
        formImageView.setImageResource(R.drawable.icon_form_view_off);
        formImageView.setBackgroundResource(R.drawable.contents_navi_background);
        brochureImageView.setImageResource(R.drawable.icon_brochure_view_off);
        brochureImageView.setBackgroundResource(R.drawable.contents_navi_background);

        switch (changeMode) {
            case VIEW_FORM:
                TextView formTextView = (TextView) returnView.findViewById(R.id.selectAllButton);
                formTextView.setText(R.string.form_select_all);
                formImageView.setImageResource(R.drawable.icon_form_view_on);
                formImageView.setBackgroundColor(Color.TRANSPARENT);
                itemAdapter = new FavoriteItemAdapter(context, formItems, controllerListener);
                currentViewMode = VIEW_FORM;
                break;

            case VIEW_BROCHURE:
                TextView brochureTextView = (TextView) returnView.findViewById(R.id.selectAllButton);
                brochureTextView.setText(R.string.brochure_select_all);
                brochureImageView.setImageResource(R.drawable.icon_brochure_view_on);
                brochureImageView.setBackgroundColor(Color.TRANSPARENT);
                itemAdapter = new FavoriteItemAdapter(context, brochureItems, controllerListener);
                currentViewMode = VIEW_BROCHURE;
                break;

            default:
                TextView allButtonTextView = (TextView) returnView.findViewById(R.id.selectAllButton);
                allButtonTextView.setText(R.string.favorite_select_all);
                showAllImageView.setImageResource(R.drawable.icon_all_browse_view_on);
                showAllImageView.setBackgroundColor(Color.TRANSPARENT);
                itemAdapter = new FavoriteItemAdapter(context, PublicDataContainer.favorites, controllerListener);
                currentViewMode = VIEW_ALL;
                break;
        }

        // The new adapter gets the current edit flag so its rows match the edit state immediately.
        updateItemCount(itemAdapter.getCount());
        itemAdapter.useEditMode(useEditMode);
        refreshViewContainer.setAdapter(itemAdapter);

        // The background calls above can replace a view's padding with the drawable's own, so the
        // fixed padding is set again on all three buttons.
        int padding =(int)getResources().getDimension(R.dimen.content_navi_button_padding);

        showAllImageView.setPadding(padding, 0, padding, 0);
        formImageView.setPadding(padding, 0, padding, 0);
        brochureImageView.setPadding(padding, 0, padding, 0);

        selectedCounterTextView.setText(String.format(context.getString(R.string.total_count_items_of_list_selected), mDragSortListView.getCheckedItemCount() ));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // saving current viewMode and adapter state
        outState.putInt(LATEST_VIEW_MODE, currentViewMode);
        // Saves one entry per adapter row, so the map can be replayed by setFavoriteCheckList in
        // the same view.
        outState.putSerializable(FAVORITES_CHECK_LIST, saveFavoriteCheckList());
        super.onSaveInstanceState(outState);
    }

    /**
     * store list selection state preservation
     * @return Map state selection
     */
    private Serializable saveFavoriteCheckList() {
        DragSortListView dragSortListView = mDragSortListView;
        Map<String, Boolean> checkSaveData = new HashMap<String, Boolean>();

        // Each row is stored as position string to flag, with unchecked rows stored as false. A
        // HashMap is Serializable, so the cast for the Bundle holds.
        for(int i = 0; i < dragSortListView.getInputAdapter().getCount(); i++) {
            if (dragSortListView.isItemChecked(i)) {
                checkSaveData.put(String.valueOf(i), true);
            } else {
                checkSaveData.put(String.valueOf(i), false);
            }
        }
        return (Serializable) checkSaveData;
    }

    /**
     * list item view click listener
     * @return AdapterView.OnItemClickListener
     */
    protected AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // in-use edit mode
                if (useEditMode) {
                    if (mDragSortListView.getCheckedItemCount() == mDragSortListView.getInputAdapter().getCount()) {
                        setUnSelectAllBtnText();
                    } else {
                        setSelectAllBtnText();
                    }
                    selectedCounterTextView.setText(String.format(
                            context.getString(R.string.total_count_items_of_list_selected), mDragSortListView.getCheckedItemCount() ));

                } else {
                    // Outside edit mode a click opens the item instead of checking it.
                    favoriteItemDownload(parent, position);
                }
            }
        };
    }

    /**
     * current view item count update
     * @param itemCount display item count
     */
    protected void updateItemCount(int itemCount) {
        // Picks the counter text for the current view, with any unknown mode using the
        // all-favorites text.
        switch (currentViewMode) {
            case VIEW_FORM:
                itemCounterTextView.setText(
                        String.format(context.getString(R.string.bookmarked_form), itemCount));
                break;
            case VIEW_BROCHURE:
                itemCounterTextView.setText(
                        String.format(context.getString(R.string.bookmarked_brochures), itemCount));
                break;
            default:
                itemCounterTextView.setText(
                        String.format(context.getString(R.string.registered_bookmarks), itemCount));
                break;
        }
    }

    /**
     * delete button onClick listener
     * @return View.OnClickListener return listener
     */
    protected View.OnClickListener getDeleteBtnOnClickListener() {
    	return new View.OnClickListener() {
    		public void onClick(View v) {
    			// With nothing checked, a dialog worded for the current view is shown with a plain
    			// OK button and nothing is removed.
    			if (isCheckOfListView() == false) {
                    CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
                    switch (currentViewMode) {
                        case VIEW_FORM:
                            alertDialog.setTitle(R.string.no_has_selected_items);
                            alertDialog.setMessage(R.string.please_select_items_and_try_again);
                            break;

                        case VIEW_BROCHURE:
                            alertDialog.setTitle(R.string.no_has_selected_brochure);
                            alertDialog.setMessage(R.string.please_select_brochure_and_try_again);
                            break;

                        default :
                            alertDialog.setTitle(R.string.no_has_selected_all);
                            alertDialog.setMessage(R.string.please_select_all_and_try_again);
                            break;
                    }
                    alertDialog.setPositiveButton(android.R.string.ok, null);
                    alertDialog.show();

    			} else {
    				removeFavoriteList();
    			}
    		}
    	};
    }

    /**
     * local favorite remove processing call-back
     * @return ResponseCallBack remove favorite store listener
     */
    protected BaseNetworkModule.ResponseCallBack getRemoveFavoritesCallBack() {
        return new BaseNetworkModule.ResponseCallBack() {
            public void callBack(boolean isSuccess, String errorMessage) {
                // Runs after a delete batch ends. Unchecking the edit button leaves edit mode
                // through its listener and clears the checks, and editing stays available only
                // while favorites remain.
                indicatorConnector.getIndicator(null).setVisibility(View.INVISIBLE);
                editButton.setChecked(false);
                if (PublicDataContainer.favorites.size() > 0) {
                    editButton.setEnabled(true);
                } else {
                    editButton.setEnabled(false);
                }
                // The counter is reset with the all-favorites wording whatever the current view,
                // and shown again after edit mode hid it.
                itemCounterTextView.setText(
                        String.format(context.getString(R.string.registered_bookmarks), itemAdapter.getCount()));
                itemCounterTextView.setVisibility(View.VISIBLE);
                // A successful batch reloads the list; a failed one shows the failed-removal
                // dialog.
                if (isSuccess == true) {
                    initFavoriteList();
                } else {
                    showFailedRemoveBookmarkDlg(getActivity());
                }
            }
        };
    }

    /**
     * Swaps the check flags of position and position - 1 so the check mark moves with the item
     * shifted up.
     */
    private void setMoveToTopFavoriteCheckData(int position) {
        DragSortListView dragSortListView = mDragSortListView;
        boolean lastViewFlag = dragSortListView.isItemChecked(position - 1);
        boolean viewFlag = dragSortListView.isItemChecked(position);
        dragSortListView.setItemChecked(position, lastViewFlag);
        dragSortListView.setItemChecked(position - 1, viewFlag);
    }

    /**
     * Swaps the check flags of position and position + 1 so the check mark moves with the item
     * shifted down.
     */
    private void setMoveToBottomFavoriteCheckData(final int position) {
        DragSortListView dragSortListView = mDragSortListView;
        boolean viewFlag = dragSortListView.isItemChecked(position);
        boolean nextViewFlag = dragSortListView.isItemChecked(position + 1);
        dragSortListView.setItemChecked(position + 1, viewFlag);
        dragSortListView.setItemChecked(position, nextViewFlag);
    }

    /**
     * select-all button switch on unselect-all
     */
    private void setUnSelectAllBtnText() {
        // Shows the unselect-all label worded for the current view.
        switch (currentViewMode) {
            case VIEW_FORM:
                TextView formTextView = (TextView)returnView.findViewById(R.id.selectAllButton);
                formTextView.setText(R.string.form_unselect_all);
                break;
            case VIEW_BROCHURE:
                TextView brochureTextView = (TextView)returnView.findViewById(R.id.selectAllButton);
                brochureTextView.setText(R.string.brochure_unselect_all);
                break;
            default:
                TextView allButtonTextView = (TextView)returnView.findViewById(R.id.selectAllButton);
                allButtonTextView.setText(R.string.favorite_unselect_all);
                break;
        }
    }

    /**
     * un-select-all button switch on select-all
     */
    private void setSelectAllBtnText() {
        // Restores the select-all label for the current view. The reassignments keep VIEW_FORM and
        // VIEW_BROCHURE unchanged and set any other value to VIEW_ALL.
        switch (currentViewMode) {
            case VIEW_FORM:
                TextView formTextView = (TextView)returnView.findViewById(R.id.selectAllButton);
                formTextView.setText(R.string.form_select_all);
                currentViewMode = VIEW_FORM;
                break;
            case VIEW_BROCHURE:
                TextView brochureTextView = (TextView)returnView.findViewById(R.id.selectAllButton);
                brochureTextView.setText(R.string.brochure_select_all);
                currentViewMode = VIEW_BROCHURE;
                break;
            default:
                TextView allButtonTextView = (TextView)returnView.findViewById(R.id.selectAllButton);
                allButtonTextView.setText(R.string.favorite_select_all);
                currentViewMode = VIEW_ALL;
                break;
        }
    }
}
