/*
 * Supplies a ViewPager with two fixed pages, a pull-to-refresh list and a pull-to-refresh grid,
 * both showing one shared list of covers through their own CoverItemAdapter. A pull on either page
 * asks the GetCoversHandle for fresh data; the caller then passes the result to setCoverList,
 * which fills the shared list, refreshes both adapters and ends both refresh indicators. Keyword
 * search swaps filtered adapters onto both views, and an empty keyword swaps the shared ones back.
 * The page views are built once in the constructor and reused each time the pager adds them.
 */
package net.fenvedex.eform.main.content.browser;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.util.SwipeListViewUtil;

class BrowsePagerAdapter extends PagerAdapter {
    private Context context;
    private static final int BROWSE_PAGER_ADAPTER_TOTAL_PAGE = 2;
    public static final int BROWSE_MODE_LIST = 0;
    public static final int BROWSE_MODE_THUMBNAIL = 1;

    /**
     * Owned here and shared by both main adapters and the swipe menu, so it is only cleared and
     * refilled, never replaced.
     */
    private List<BaseCoverBean> covers;
    /**
     * Holds a snapshot of matches; later changes to covers do not reach it until showKeywordItems
     * runs again.
     */
    private List<BaseCoverBean> searchItemList;
    private PullToRefreshListView itemListView;
    private PullToRefreshGridView thumbnailGridView;
    private String searchKeyword;

    private GetCoversHandle handle;
    // data view
    private CoverItemAdapter listViewAdapter;
    private CoverItemAdapter gridViewAdapter;
    // content view
    private View listTypeContent;
    private View thumbnailTypeContent;

    private CoverItemAdapter.CoverItemViewHandler coverItemViewHandler;

    public List<BaseCoverBean> getCoverItems() {
        return covers;
    }

    private PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {
        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
            handle.getCoversHandle();
        }
    };

    public BrowsePagerAdapter(Context context, CoverItemAdapter.CoverItemViewHandler coverItemViewHandler, GetCoversHandle handle) {
        this.context = context;
        this.handle = handle;
        this.coverItemViewHandler = coverItemViewHandler;
        covers = new ArrayList<BaseCoverBean>();
        // Both adapters must exist before the init methods, which set their handlers and attach
        // them to the views.
        listViewAdapter = new CoverItemAdapter(context, CoverItemAdapter.ViewMode.LIST, covers);
        gridViewAdapter = new CoverItemAdapter(context, CoverItemAdapter.ViewMode.THUMBNAIL, covers);

        initListTypeContent();
        initThumbnailTypeContent();
    }

    private void initListTypeContent() {
        listViewAdapter.setCoverItemViewHandler(coverItemViewHandler);
        gridViewAdapter.setCoverItemViewHandler(coverItemViewHandler);
        // Offline phones get a separate list layout; the swipe menu is set up only for online
        // phones.
        if (!AppData.isTabletDevice && AppData.isOfflineMode) {
            listTypeContent = View.inflate(context, R.layout.list_browse_phone_offline_layout, null);
        } else {
            listTypeContent = View.inflate(context, R.layout.list_browse_layout, null);
        }
        itemListView = (PullToRefreshListView) listTypeContent.findViewById(R.id.itemListView);
        itemListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        itemListView.setOnRefreshListener(refreshListener);
        itemListView.setAdapter(listViewAdapter);
        itemListView.getRefreshableView().setDividerHeight((int) context.getResources().getDimension(R.dimen.list_browser_item_divide_height));

        if (!AppData.isTabletDevice && !AppData.isOfflineMode) {
            initSwipeListView();
        }

    }

    private void initSwipeListView() {
        SwipeListViewUtil swipeListViewUtil = new SwipeListViewUtil(context, covers, coverItemViewHandler);
        // Hidden in offline or guest mode; otherwise hidden only when login data exists and its
        // temp-storage config is in use.
        boolean isLocalSaveHidden = (AppData.isOfflineMode || GuestModeManager.getInstance().isGuestMode) ? true :
                PublicDataContainer.currentLoginData != null && PublicDataContainer.currentLoginData.serverConfigs.tempStorageConfig.use;
        // Menu type 0 when there is no login or local save is hidden, else 1; e.g. logged in,
        // online, not guest, temp storage off gives type 1.
        int type = (PublicDataContainer.currentLoginData == null || isLocalSaveHidden) ? 0 : 1;
        SwipeMenuListView menuListView = (SwipeMenuListView) itemListView.getRefreshableView();
        menuListView.setMenuCreator(swipeListViewUtil.getMenuCreator(type));
        // The context must be a SlidingFragmentActivity, or this cast fails.
        final SlidingMenu slidingMenu = ((SlidingFragmentActivity) context).getSlidingMenu();
        menuListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Sliding is disabled from touch-down to touch-up or cancel so a horizontal swipe
                // opens the row menu instead of the sliding menu; returning false lets the list
                // still handle the event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    slidingMenu.setSlidingEnabled(false);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    slidingMenu.setSlidingEnabled(true);
                }
                return false;
            }
        });
        menuListView.setOnMenuItemClickListener(swipeListViewUtil.getOnMenuItemClickListener(type));
    }

    private void initThumbnailTypeContent() {
        thumbnailTypeContent = View.inflate(context, R.layout.thumbnail_browse_layout, null);
        thumbnailGridView = (PullToRefreshGridView) thumbnailTypeContent.findViewById(R.id.thumbnailGridView);
        thumbnailGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        thumbnailGridView.setOnRefreshListener(refreshListener);
        thumbnailGridView.setAdapter(gridViewAdapter);
    }

    @Override
    public int getCount() {
        return BROWSE_PAGER_ADAPTER_TOTAL_PAGE;
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return v == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Position 1 gives the thumbnail page; any other position gives the list page. The same
        // view object is returned each time and doubles as the page key checked by
        // isViewFromObject.
        switch (position) {
            case BROWSE_MODE_THUMBNAIL:
                container.addView(thumbnailTypeContent);
                return thumbnailTypeContent;
            default:
                container.addView(listTypeContent);
                return listTypeContent;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setRefreshable(boolean refreshable) {
        // Overrides the PULL_FROM_START mode set during construction; false turns pull-to-refresh
        // off on both pages.
        itemListView.setMode(refreshable ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.DISABLED);
        thumbnailGridView.setMode(refreshable ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.DISABLED);
    }

    public void setCoverList(List<BaseCoverBean> coverList) {
        covers.clear();
        // Copies the items into the shared list instead of keeping the caller's list, so later
        // changes to the caller's list do not reach the adapters.
        covers.addAll(coverList);
        listViewAdapter.notifyDataSetChanged();
        gridViewAdapter.notifyDataSetChanged();
        // Re-attaches the shared adapters when a view holds another one, such as a search adapter,
        // so new data leaves the search view and shows the full list.
        if (itemListView.getRefreshableView().getAdapter() != listViewAdapter)
            itemListView.setAdapter(listViewAdapter);
        if (thumbnailGridView.getRefreshableView().getAdapter() != gridViewAdapter)
            thumbnailGridView.setAdapter(gridViewAdapter);
        itemListView.onRefreshComplete();
        thumbnailGridView.onRefreshComplete();
    }

    @Override
    public void notifyDataSetChanged() {
        listViewAdapter.notifyDataSetChanged();
        gridViewAdapter.notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    public void showKeywordItems(String keyword) {
        this.searchKeyword = keyword;
        if (searchItemList == null) {
            searchItemList = new ArrayList<BaseCoverBean>();
        }
        searchItemList.clear();

        boolean isNeedUpdateCount = false;
        // A null or empty keyword restores the shared adapters; otherwise matching is a
        // case-insensitive substring test on the name, so "tax" matches "Annual Tax Form".
        if (searchKeyword != null && searchKeyword.length() > 0) {
            for (BaseCoverBean itemBean : covers) {
                if (itemBean instanceof FormCoverBean && !isNeedUpdateCount) {
                    isNeedUpdateCount = true;
                }
                if (itemBean.name.toLowerCase().contains(searchKeyword.toLowerCase())) {
                    searchItemList.add(itemBean);
                }
            }
            // New adapters over searchItemList, with the same item-view handler, replace the
            // shared ones on both views until the keyword is cleared or setCoverList runs.
            CoverItemAdapter listViewAdapter = new CoverItemAdapter(context, CoverItemAdapter.ViewMode.LIST, searchItemList);
            listViewAdapter.setCoverItemViewHandler(coverItemViewHandler);
            itemListView.setAdapter(listViewAdapter);

            CoverItemAdapter gridViewAdapter = new CoverItemAdapter(context, CoverItemAdapter.ViewMode.THUMBNAIL, searchItemList);
            gridViewAdapter.setCoverItemViewHandler(coverItemViewHandler);
            thumbnailGridView.setAdapter(gridViewAdapter);
        } else {
            itemListView.setAdapter(listViewAdapter);
            thumbnailGridView.setAdapter(gridViewAdapter);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemListView.setOnItemClickListener(listener);
        thumbnailGridView.setOnItemClickListener(listener);
    }

    public int getCoversSize() {
        return covers.size();
    }

    /**
     * Ends the refresh indicator on one page only, the grid when true and the list when false.
     */
    public void onRefreshComplete(boolean isThumbnail) {
        if (isThumbnail)
            thumbnailGridView.onRefreshComplete();
        else
            itemListView.onRefreshComplete();
    }

    public static interface GetCoversHandle {
        void getCoversHandle();
    }
}
