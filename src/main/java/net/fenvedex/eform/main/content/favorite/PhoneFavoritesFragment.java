/*
 * Phone version of the favorites screen, which wires the inherited list, adapter and network
 * helpers to a normal title bar and an edit-mode title bar. In normal mode a tap downloads the
 * item and pull-to-refresh is on. Edit mode turns on multiple choice, dragging, select-all and
 * delete. When favorites are already held in PublicDataContainer the adapter is built at once;
 * otherwise the guest path or a network load reports back through onStored or
 * FavoriteStoredListener. initEditMode switches all parts of the two modes together.
 */
package net.fenvedex.eform.main.content.favorite;

import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.favorites.FavoriteStoredListener;

public class PhoneFavoritesFragment extends AbstractFavoritesFragment {

    private RelativeLayout defaultSubTitleLayout;
    private RelativeLayout editModeSubTitleLayout;

    private TextView editButton;
    private TextView selectAllBtn;
    private TextView confirmButton;

    /**
     * Looks up the title-bar views, then either builds the adapter from held favorites or starts
     * loading them. Last, it applies the current edit flag to the list's choice mode and dragging.
     */
    @Override
    protected void customOnCreateView(Bundle savedInstanceState) {

        defaultSubTitleLayout = (RelativeLayout) returnView.findViewById(R.id.defaultSubTitleLayout);
        editModeSubTitleLayout = (RelativeLayout) returnView.findViewById(R.id.editModeSubTitleLayout);
        editButton = (TextView) returnView.findViewById(R.id.editButton);
        selectAllBtn = (TextView) returnView.findViewById(R.id.selectAllButton);
        confirmButton = (TextView) returnView.findViewById(R.id.confirmButton);

        // Confirm only leaves edit mode, restoring the normal title bar, pull-to-refresh and
        // single choice. It sends no request.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initEditMode(false);
            }
        });


        // Held favorites are first split into formItems and brochureItems by the base helper and
        // then shown directly. The edit button is wired only on this path.
        if(PublicDataContainer.favorites != null) {
            filteringFavorites(formItems, brochureItems);
            itemAdapter = new PhoneFavoriteItemAdapter(context, PublicDataContainer.favorites);
            itemAdapter.useEditMode(useEditMode);
            refreshViewContainer.setAdapter(itemAdapter);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks are reset with false before the mode changes. This is the same
                    // call that select-all uses to undo a full selection.
                    initDragSortListView(false);
                    initEditMode(true);
                }
            });
        }
        else {
            // Guests skip the network, and onStored(true) is called directly as if a load had
            // finished. Other users see the progress indicator while FavoriteStoredListener
            // receives the result with this fragment as its target.
            if(guestModeManager.isGuestMode) {
                onStored(true);
            }
            else {
                indicatorConnector.getIndicator(null).setVisibility(View.VISIBLE);
                favoritesNetworkManager.getList(new FavoriteStoredListener(context, favoritesLocalManager, this));
            }
        }

        // Puts the current edit flag onto the adapter and the list, so a view rebuilt in edit mode
        // keeps multiple choice and dragging.
        if(useEditMode) {
            itemAdapter.useEditMode(useEditMode);
            mDragSortListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mDragSortListView.setDragEnabled(useEditMode);
        }
        else {
            mDragSortListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // In normal mode the counter shows how many rows the list holds at this moment.
            itemCounterTextView.setText(String.format(context.getString(R.string.registered_bookmarks), mDragSortListView.getCount()));
        }
    }

    @Override
    protected View.OnClickListener getSelectAllBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares checked rows with the adapter's row count. When every row is checked,
                // the tap clears them all and the label goes back to select-all; otherwise it
                // checks every row. For example, with 3 of 5 checked, all 5 become checked and the
                // button offers cancel.
                if(mDragSortListView.getCheckedItemCount() == mDragSortListView.getInputAdapter().getCount()) {
                    selectAllBtn.setText(R.string.select_all);
                    initDragSortListView(false);
                }
                else {
                    selectAllBtn.setText(R.string.select_all_cancel);
                    initDragSortListView(true);
                }
            }
        };
    }

    @Override
    protected AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                if(useEditMode) {
                    // In edit mode a tap only toggles the row's check through the list's choice
                    // mode. The select-all label is then kept in step with whether every row is
                    // now checked.
                    if(mDragSortListView.getCheckedItemCount() == mDragSortListView.getInputAdapter().getCount())
                        selectAllBtn.setText(R.string.select_all_cancel);
                    else
                        selectAllBtn.setText(R.string.select_all);
                }
                else {
                    favoriteItemDownload(listView, position);
                }
            }
        };
    }

    @Override
    protected View.OnClickListener getDeleteBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isCheckOfListView reports no checked row, a dialog is shown and the method
                // returns before removeFavoriteList.
                if(!isCheckOfListView()) {
                    CustomAlertDialog dlg = new CustomAlertDialog(getActivity());
                    dlg.setTitle(R.string.no_has_selected_all);
                    dlg.setMessage(R.string.please_select_all_and_try_again);
                    dlg.setPositiveButton(android.R.string.ok, null);
                    dlg.show();
                    return;
                }
                removeFavoriteList();
            }
        };
    }

    @Override
    protected void updateItemCount(int listItemCount) {
        itemCounterTextView.setText(String.format(context.getString(R.string.registered_bookmarks), listItemCount));
    }

    @Override
    protected View.OnDragListener getOnDragListener() {
        return new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                event.getAction();
                return false;
            }
        };
    }

    @Override
    protected BaseNetworkModule.ResponseCallBack getRemoveFavoritesCallBack() {
        return new BaseNetworkModule.ResponseCallBack() {
            @Override
            public void callBack(boolean flag, String message) {
                // The response hides the indicator and refreshes the counter from the adapter
                // count. A success then reloads the list, and a failure shows the failure dialog.
                indicatorConnector.getIndicator(null).setVisibility(View.INVISIBLE);
                itemCounterTextView.setText(String.format(context.getString(R.string.registered_bookmarks), itemAdapter.getCount()));
                if(flag) {
                    initFavoriteList();
                }
                else {
                    showFailedRemoveBookmarkDlg(getActivity());
                }
            }
        };
    }

    private void initEditMode(boolean flag) {
        // useEditMode is stored first so that the adapter and the list read the same value.
        // Pull-to-refresh is disabled in edit mode, so a pull cannot reload the list during
        // selection or dragging.
        useEditMode = flag;
        defaultSubTitleLayout.setVisibility(flag ? View.GONE : View.VISIBLE);
        editModeSubTitleLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
        refreshViewContainer.setMode(flag ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_FROM_START);
        itemAdapter.useEditMode(useEditMode);
        mDragSortListView.setChoiceMode(flag ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        mDragSortListView.setDragEnabled(useEditMode);
    }
}
