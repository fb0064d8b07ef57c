/*
 * Builds the swipe menus and their click handling for a SwipeMenuListView of covers, in two
 * layouts chosen by an int type: download, bookmark and close, or just bookmark and close. A
 * creator adds the buttons to each row's menu and asks the shared CoverItemViewHandler to set up
 * the download and bookmark buttons for the cover at that row. The matching listener maps a tapped
 * button index back to the same handler's execute methods. The caller should pass the same type to
 * both getters, because each listener's indexes rely on the order in which its creator adds items.
 */
package net.fenvedex.eform.util;

import android.content.Context;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.main.content.browser.CoverItemAdapter;

public class SwipeListViewUtil {
    /**
     * Layout codes for getMenuCreator and getOnMenuItemClickListener; any other value falls back
     * to the DEFAULT layout.
     */
    public final static int DEFAULT = 0;
    public final static int NOT_USE_STORAGE = 1;

    private Context mContext;
    /**
     * Indexed by the row position the list view reports, so it must hold the covers in the same
     * order as the adapter's rows.
     */
    private List<BaseCoverBean> mCovers;
    private CoverItemAdapter.CoverItemViewHandler mCoverItemViewHandler;

    public SwipeListViewUtil(Context context, List<BaseCoverBean> covers, CoverItemAdapter.CoverItemViewHandler coverItemViewHandler) {
        mContext = context;
        mCovers = covers;
        mCoverItemViewHandler = coverItemViewHandler;
    }

    /**
     * Mixing types breaks the index mapping: with a NOT_USE_STORAGE creator but a DEFAULT
     * listener, tapping the bookmark button (index 0) would run downloadExecute.
     */
    public SwipeMenuCreator getMenuCreator(int type) {
        switch (type) {
            case NOT_USE_STORAGE:
                return getNotUseStorageSwipeMenu();
            case DEFAULT:
            default:
                return getDefaultSwipeMenu();
        }
    }

    public SwipeMenuListView.OnMenuItemClickListener getOnMenuItemClickListener(int type) {
        switch (type) {
            case NOT_USE_STORAGE:
                return getNotUseStorgeMenuItemClickListener();
            case DEFAULT:
            default:
                return getDefaultMenuItemClickListener();
        }
    }

    private SwipeMenuListView.OnMenuItemClickListener getDefaultMenuItemClickListener() {
        return new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Indexes follow the add order in getDefaultSwipeMenu: 0 is download, 1 is
                // bookmark and 2 is close.
                switch (index) {
                    case 0:
                        mCoverItemViewHandler.downloadExecute(mCovers.get(position), menu.getParentViewItem(index));
                        break;
                    case 1:
                        mCoverItemViewHandler.bookmarkExecute(mCovers.get(position), menu.getParentViewItem(index));
                        break;
                    case 2:
                        //닫기 버튼 선택시 SwipeListView를 숨긴다.
                        return false;
                    default:
                        break;
                }
                // Download and bookmark return true, so the library leaves the menu open after the
                // action.
                return true;
            }
        };
    }

    private SwipeMenuListView.OnMenuItemClickListener getNotUseStorgeMenuItemClickListener() {
        return new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Indexes follow the add order in getNotUseStorageSwipeMenu: 0 is bookmark and 1
                // is close.
                switch (index) {
                    case 0:
                        mCoverItemViewHandler.bookmarkExecute(mCovers.get(position), menu.getParentViewItem(index));
                        break;
                    case 1:
                        //닫기 버튼 선택시 SwipeListView를 숨긴다.
                        return false;
                    default:
                        break;
                }
                return true;
            }
        };
    }

    private SwipeMenuCreator getDefaultSwipeMenu() {
        return new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu, int position) {
                menu.addMenuItem(getDownLoadMenuItem(position));
                menu.addMenuItem(getFavoriteMenuItem(position));
                menu.addMenuItem(getCloseMenuItem());
            }
        };
    }

    private SwipeMenuCreator getNotUseStorageSwipeMenu() {
        return new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu, int position) {
                menu.addMenuItem(getFavoriteMenuItem(position));
                menu.addMenuItem(getCloseMenuItem());
            }
        };
    }

    private SwipeMenuItem getDownLoadMenuItem(int position) {
        SwipeMenuItem menuItem = new SwipeMenuItem(mContext);
        // getDimension returns pixels as a float, and the cast truncates it for setWidth.
        menuItem.setWidth((int) mContext.getResources().getDimension(R.dimen.swipe_list_view_item_width));

        // No icon or background is set here, so the handler supplies this button's whole look for
        // the cover.
        mCoverItemViewHandler.initDownloadButton(mCovers.get(position), menuItem);

        return menuItem;
    }

    private SwipeMenuItem getFavoriteMenuItem(int position) {
        SwipeMenuItem menuItem = new SwipeMenuItem(mContext);
        // Starts with the off icon; initBookmarkButton runs afterward, so the handler can change
        // it for the cover.
        menuItem.setIcon(R.drawable.favorite_bookmark_off);
        menuItem.setWidth((int) mContext.getResources().getDimension(R.dimen.swipe_list_view_item_width));

        mCoverItemViewHandler.initBookmarkButton(mCovers.get(position), menuItem);

        return menuItem;
    }

    /**
     * Does not depend on the row, so the close button looks the same in every menu; no width is
     * set, only padding around its icon.
     */
    private SwipeMenuItem getCloseMenuItem() {
        SwipeMenuItem menuItem = new SwipeMenuItem(mContext);
        menuItem.setBackground(R.color.base_green_color);
        menuItem.setIcon(R.drawable.icon_white_arrow_right);
        menuItem.setPaddingLeft((int) mContext.getResources().getDimension(R.dimen.swipe_list_view_close_item_left_padding));
        menuItem.setPaddingRight((int) mContext.getResources().getDimension(R.dimen.swipe_list_view_close_item_right_padding));

        return menuItem;
    }
}
