/*
 * Shows a list of notices in a pull-to-refresh drag-sort list. In guest mode the data is one
 * notice parsed from a bundled JSON string resource; otherwise it is fetched with NoticeGetter.
 * onCreate creates the adapter and cache list, and onCreateView binds the adapter and, outside
 * guest mode only, a refresh listener. onResume either loads from index 0 or refills the adapter
 * from the cached list. Every load path ends the refresh animation, rebuilds the adapter's
 * sub-layout values and toggles the empty-list text.
 */
package net.fenvedex.eform.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.RefreshDragListView;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.IndicatorConnector;
import net.fenvedex.eform.main.content.notice.NoticeItem;
import net.fenvedex.eform.util.network.notice.NoticeGetter;

public class NoticeListFragment extends Fragment {
    public static final String TAG_NOTICE_FRAGMENT = "NOTICE_FRAGMENT";
    /**
     * Index passed to getNoticeList by every load in this class, so each load starts from the
     * first notice.
     */
    public static final int START_INDEX = 0;

    private ListView mNoticeListView;
    private RefreshDragListView mRefreshDragListView;
    private TextView mNoNoticeTextView;

    /**
     * Cache of the last network result, reused by onResume. Only the network callback writes it,
     * so in guest mode it stays empty and every resume reloads the guest notice.
     */
    private ArrayList<NoticeItem> mNoticeDataList;
    private NoticeListArrayAdapter mArrayAdapter;

    private GuestModeManager mGuestModeManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGuestModeManager = GuestModeManager.getInstance();
        mNoticeDataList = new ArrayList<>();
        mArrayAdapter = new NoticeListArrayAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notice_list_layout, container, false);

        mNoNoticeTextView = (TextView) view.findViewById(R.id.noNoticeTextView);
        mRefreshDragListView = (RefreshDragListView) view.findViewById(R.id.noticeItemListView);
        // The adapter and choice mode go on the inner list, while the refresh listener goes on the
        // wrapping RefreshDragListView.
        mNoticeListView = mRefreshDragListView.getRefreshableView();

        // With no listener in guest mode, the pull gesture triggers no load.
        if (!mGuestModeManager.isGuestMode) {
            mRefreshDragListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<DragSortListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<DragSortListView> refreshView) {
                    getNoticeList(START_INDEX);
                }
            });
        }

        mNoticeListView.setAdapter(mArrayAdapter);
        mNoticeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty cache starts a load from index 0. Otherwise the adapter is refilled from the
        // cache without a network call.
        if (mNoticeDataList == null || mNoticeDataList.size() <= 0) {
            getNoticeList(START_INDEX);
        } else {
            mArrayAdapter.clear();
            mArrayAdapter.addAll(mNoticeDataList);
            mArrayAdapter.initSubLayoutDisplayVlaueList();
            hasNotice(mNoticeDataList.size() > 0);
        }
    }

    public void getNoticeList(int index) {
        if (mGuestModeManager.isGuestMode) {
            // A single NoticeItem is parsed from a string resource, so in guest mode the adapter
            // holds at most that one item.
            String guestNoticeJson = getActivity().getString(R.string.notice_list);
            NoticeItem noticeItem = new Gson().fromJson(guestNoticeJson, NoticeItem.class);

            mArrayAdapter.clear();
            mArrayAdapter.add(noticeItem);

            // The refresh indicator is completed here as well, because a pull may have started it.
            mRefreshDragListView.onRefreshComplete();
            mArrayAdapter.initSubLayoutDisplayVlaueList();
            // If Gson yields null, the empty-list text is shown.
            hasNotice(noticeItem != null);
            return;
        }

        // The progress indicator is shown only on the network path and is hidden again at the end
        // of the callback.
        displayProgressBar(View.VISIBLE);

        NoticeGetter noticeGetter = new NoticeGetter(getActivity());
        noticeGetter.getNoticeList(index, new NoticeGetter.GetNoticeListCallBack() {
            @Override
            public void callBack(boolean isSuccess, String errorMsg, List<NoticeItem> items) {
                // The reply may arrive after the fragment has been detached. In that case views
                // and the activity are not touched, and the indicator is left as it is.
                if (!isAdded())
                    return;

                // The received list becomes the cache that onResume reuses; the cast requires the
                // getter to deliver an ArrayList.
                mNoticeDataList = (ArrayList<NoticeItem>) items;
                mArrayAdapter.clear();
                mArrayAdapter.addAll(items);

                mRefreshDragListView.onRefreshComplete();
                mArrayAdapter.initSubLayoutDisplayVlaueList();
                // An empty reply, size 0, shows the empty-list text.
                hasNotice(items.size() > 0);
                displayProgressBar(View.INVISIBLE);
            }
        });
    }

    private void hasNotice(boolean hasAny) {
        // INVISIBLE rather than GONE keeps the text's layout space in both states.
        mNoNoticeTextView.setVisibility(hasAny ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The host activity must implement IndicatorConnector, or this cast throws ClassCastException.
     */
    private void displayProgressBar(int visibility) {
        ((IndicatorConnector) getActivity()).getIndicator(null).setVisibility(visibility);
    }
}
