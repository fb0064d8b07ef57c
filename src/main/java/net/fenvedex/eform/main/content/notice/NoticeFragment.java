/*
 * Pages through the notice list in a ViewPager, with a "n / total" counter and refresh and close
 * buttons. The list lives in a static field, so it outlives a rebuilt view and is dropped on
 * detach only when no instance state was saved. getNoticeList fills the list, for guests by
 * parsing a JSON string resource with Gson and otherwise through NoticeGetter. updateList then
 * creates or refreshes the adapter and restores the page. The host activity must implement
 * NoticeFrameEventListener.
 */
package net.fenvedex.eform.main.content.notice;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.adapters.NoticePagerAdapter;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.util.network.RequestUtil;
import net.fenvedex.eform.util.network.notice.NoticeGetter;

public class NoticeFragment extends Fragment {

	public static final String TAG_NOTICE_FRAGMENT = "NOTICE_FRAGMENT";
	/**
	 * NOW_PAGE holds the current page in saved state. onCreate reads the "RETURN_PAGE" argument,
	 * the same key as NoticeContentFragment.RETURN_NOTICE_PAGE.
	 */
	public static final String NOW_PAGE = "NOW_PAGE";
	public static final String BUNDLE_TAG_NOTICE_FRAGMENT_VISIBLE = "NOTICE_FRAGMENT_VISIBLE";

	public static final String HAS_SAVED_INSTANCE = "HAS_SAVED_INSTANCE";

	/**
	 * An offset of 0 means a fresh load: the list is cleared first and the fallback page is 0.
	 */
	private static final int DEFAULT_START_COUNT = 0;

	private ViewPager viewPager;
	private TextView noNoticeTextView;
	private TextView noticeCounterTextView;
	private TextView currentNoticePageTextView;
	private NoticeFrameEventListener closeListener;
	private NoticePagerAdapter pagerAdapter;

	/**
	 * Set in onSaveInstanceState and read in onDetach to decide whether the static list is kept.
	 */
	private boolean hasSavedInstance;
	private Integer noticePage;
    private GuestModeManager guestModeManager;

	/**
	 * Static, so it is shared by every instance and reused when onResume finds it non-empty.
	 */
	private static ArrayList<NoticeItem> noticeDataList;
    private NoticeGetter noticeGetter;

	/**
	 * Implemented by the host activity. Both this fragment's close button and
	 * NoticeContentFragment's close button call onClose.
	 */
	public static interface NoticeFrameEventListener {
		public void onClose();
		public void onOpen();
	}
	
	public static interface NoticeCountUpdater {
		public void update(int count);
	}

	private View returnView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			closeListener = (NoticeFrameEventListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NoticeFrameEventListener interface");
		}
		
		if(noticeDataList==null)
			noticeDataList = new ArrayList<NoticeItem>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		
		// Saved state takes priority over arguments. getInt returns 0 for a missing key, so the
		// null check below only applies when both bundles are null.
		if(savedInstanceState != null)
			noticePage = savedInstanceState.getInt(NOW_PAGE);
		else if(args != null)
			noticePage = args.getInt("RETURN_PAGE");
		
		if(noticePage == null)
			noticePage = 0;

        guestModeManager = GuestModeManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		returnView =  inflater.inflate(R.layout.notice_layout, container);
		viewPager = (ViewPager)returnView.findViewById(R.id.noticeViewPager);
		noNoticeTextView = (TextView)returnView.findViewById(R.id.noNoticeTextView);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setPageIndexToIndicator(position, viewPager.getAdapter().getCount());
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		returnView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeListener.onClose();
			}
		});
		
		returnView.findViewById(R.id.refreshButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh records the current page before reloading from offset 0, so updateList
				// moves back to that page.
				noticePage =  viewPager.getCurrentItem();
				getNoticeList(DEFAULT_START_COUNT);
			}
		});
		
		// An empty click listener makes the root clickable, so taps on blank areas are consumed
		// here rather than reaching views behind it.
		returnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		noticeCounterTextView = (TextView)returnView.findViewById(R.id.noticeCounterTextView);
		currentNoticePageTextView = (TextView)returnView.findViewById(R.id.currentNoticePageTextView);
		
		return returnView;
	}

	@Override
	public void onResume() {
		if(noticeGetter == null)
			noticeGetter = new NoticeGetter(getActivity());

		// A missing or empty list starts a fresh load. Otherwise the list kept from an earlier
		// instance is shown at once, with no request.
		if(noticeDataList == null || noticeDataList.size() == 0)
			getNoticeList(DEFAULT_START_COUNT);
		else
			updateList(null);

		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(NOW_PAGE, viewPager.getCurrentItem());
		hasSavedInstance = true;
	}
	
	@Override
	public void onDestroyView() {
        if(!guestModeManager.isGuestMode && !guestModeManager.isGuestModeLogingout)
            RequestUtil.cancelRequest("NOTICE_GETTER");
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		// Without a saved state the static list is discarded so that the next instance loads
		// fresh. After a save it is kept for the recreated fragment.
		if(!hasSavedInstance)
			noticeDataList = null;
		super.onDetach();
	}

	public void getNoticeList(final int startCount) {
        // In guest mode a single NoticeItem parsed from a string resource becomes the whole list,
        // replacing whatever it held.
        if(guestModeManager.isGuestMode) {
            String returnData = getActivity().getString(R.string.notice_list);

            Gson gson = new Gson();
            NoticeItem guideNotice = gson.fromJson(returnData, NoticeItem.class);

            boolean hasNotice = guideNotice != null ? true : false;
            displayListView(hasNotice);
            noticeDataList.clear();
            noticeDataList.add(guideNotice);
            updateList(startCount == DEFAULT_START_COUNT ? 0 : null);
        }
        else {
            noticeGetter.getNoticeList(startCount, new NoticeGetter.GetNoticeListCallBack() {
                @Override
                public void callBack(boolean flag, String message, List<NoticeItem> items) {
                    // A response that arrives after the fragment was removed is dropped before it
                    // touches any view.
                    if(!isAdded())
                        return;
                    // Offset 0 replaces the list, and any other offset appends the new items after
                    // the earlier ones.
                    if(startCount == DEFAULT_START_COUNT)
                        noticeDataList.clear();
                    displayListView(items.size() > 0 ? true : false);
                    noticeDataList.addAll(items);
                    // nullPage is 0 for fresh loads and null for appends. It is used only when
                    // noticePage is null.
                    updateList(startCount == DEFAULT_START_COUNT ? 0 : null);
                }
            });
        }
	}

	private void updateList(Integer nullPage) {
		try {
			
			// The adapter is created once over the shared list. Later loads change that same list
			// and then call notifyDataSetChanged.
			if(pagerAdapter == null) {
				pagerAdapter = new NoticePagerAdapter(getActivity(), noticeDataList);
				viewPager.setAdapter(pagerAdapter);
				displayListView(noticeDataList.size() > 0);
			}
			else
				pagerAdapter.notifyDataSetChanged();
			
			setPageIndexToIndicator(viewPager.getCurrentItem(), viewPager.getAdapter().getCount());
			
			// noticePage wins over nullPage. If both are null, unboxing throws and the catch below
			// shows the no-notice text.
			int selectedPage;
			if(noticePage != null)
				selectedPage = noticePage;
			else
				selectedPage = nullPage;
			
			viewPager.setCurrentItem(selectedPage);
			
		} catch (Exception e) {
			// Any exception while building or paging shows the "no registered notice" text. The
			// pager's visibility is left as it was.
			noNoticeTextView.setVisibility(View.VISIBLE);
			noNoticeTextView.setText(R.string.there_is_no_registered_notice);
		}
	}
	
	private void setPageIndexToIndicator(int selectedIndex, int pageCount) {
		// Turns the 0-based index into a 1-based one, or 0 when there are no pages. Index 2 of 5
		// shows "3 / 5", and an empty list shows "0 / 0".
		selectedIndex = pageCount == 0 ? 0 : selectedIndex + 1;
		int currentPageIndex = pageCount != 0 ? selectedIndex : 0;
		
		noticeCounterTextView.setText(String.format("%d / %d", selectedIndex, pageCount));
		currentNoticePageTextView.setText(Integer.toString(currentPageIndex));
	}

	private void displayListView(boolean hasList) {
		// INVISIBLE keeps the pager's layout space while the empty message is shown.
		viewPager.setVisibility(hasList ? View.VISIBLE : View.INVISIBLE);
		noNoticeTextView.setVisibility(hasList ? View.INVISIBLE : View.VISIBLE);
	}
}
