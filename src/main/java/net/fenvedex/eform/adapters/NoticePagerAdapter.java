/*
 * Splits a notice list into ViewPager pages of five notices each. Every page is a ListView backed
 * by its own NoticeDataAdapter, which copies that page's slice. Tapping a notice opens a detail
 * fragment with its title, creation time, id and page index. It also records the tap: guest mode
 * zeroes a counter, otherwise NoticeStatesManager stores the notice for the current server. The
 * adapter then refreshes. Each refresh recomputes the page count from the shared list and pushes
 * the number of unseen notices to the hosting context, which must implement
 * NoticeFragment.NoticeCountUpdater.
 */
package net.fenvedex.eform.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.content.notice.NoticeContentFragment;
import net.fenvedex.eform.main.content.notice.NoticeFragment;
import net.fenvedex.eform.main.content.notice.NoticeItem;
import net.fenvedex.eform.util.DateUtil;
import net.fenvedex.eform.util.database.NoticeStatesManager;

public class NoticePagerAdapter extends PagerAdapter {

	private Context 					context;
	private List<NoticeItem> 			dataList;
	/**
	 * Pages of five, rounded up: 12 notices give 12/5 + 1 = 3 pages, 10 give 2, and an empty list
	 * gives 0.
	 */
	private int 						pageCount;
	private NoticeStatesManager 		noticeStateManager;
	/**
	 * Holds the states last read for the current server; getCountNewNotices refills it outside
	 * guest mode.
	 */
	private List<NoticeItem> 			noticeStateList;
	private Fragment 					detailNoticeFragment;
	private GuestModeManager 			guestModeManager;
	private NoticeFragment.NoticeCountUpdater countUpdater;


	public NoticePagerAdapter(Context context, List<NoticeItem> dataList) {

		this.context 			= context;
		this.dataList 			= dataList;
		this.pageCount 			= (dataList.size() % 5 == 0) ? dataList.size() / 5 : dataList.size() / 5 + 1;
		this.noticeStateManager = new NoticeStatesManager(context);
		this.guestModeManager 	= GuestModeManager.getInstance();
		try {
			// Casting here makes a context without the interface fail at construction with a
			// descriptive message.
			this.countUpdater 	= (NoticeFragment.NoticeCountUpdater) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement NoticeCountUpdater interface");
		}

		// The count is reported once at construction, so the host has a value before any tap.
		countUpdater.update(getCountNewNotices());
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes ViewPager drop and re-create every page on notifyDataSetChanged, so
		// each page gets a fresh adapter over the current slice of dataList.
		return POSITION_NONE;
	}

	@Override
	public void notifyDataSetChanged() {
		// Recomputed from the list reference passed to the constructor, so changes made to that
		// list are picked up before the pager refreshes.
		pageCount = (dataList.size() % 5 == 0) ? dataList.size() / 5 : dataList.size() / 5 + 1;
		countUpdater.update(getCountNewNotices());
		super.notifyDataSetChanged();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the page view itself as its key, so an identity check is enough.
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, int position) {
		detailNoticeFragment = new NoticeContentFragment();
		View container_view = View.inflate(context, R.layout.notice_viewpager_frame, null);
		ListView listView = (ListView) container_view.findViewById(R.id.noticeDataListView);

		NoticeDataAdapter adapter = new NoticeDataAdapter(context, dataList, position);

		listView.setAdapter(adapter);
		
		// Keeps the page index for the listener, whose own position parameter is the row within
		// the page.
		final int _position = position;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if(adapterView.getAdapter() instanceof NoticeDataAdapter && context instanceof FragmentActivity) {
					NoticeItem noticeItem = ((NoticeDataAdapter) adapterView.getAdapter()).getItem(position);

					Bundle bundle = new Bundle();
					bundle.putString("title", noticeItem.title);
					bundle.putLong("created", noticeItem.created);
					bundle.putString("noticeId", noticeItem.noticeId);
					bundle.putInt("NOTICE_PAGE", _position);
					detailNoticeFragment.setArguments(bundle);

					// In guest mode nothing is stored; zeroing the guest counter makes
					// getCountNewNotices report no new notices.
					if(guestModeManager.isGuestMode) {
						guestModeManager.noticeCount = 0;
					} else {
						// These stored states are what getCountNewNotices matches by noticeId and
						// lastModified.
						noticeStateManager.add(PublicDataContainer.currentServerData, noticeItem);
					}

					FragmentTransaction transaction =  ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE );
					// Putting the transaction on the back stack lets back return from the detail
					// view to the notice list.
					transaction.addToBackStack(null);
					transaction.replace(R.id.noticeContentFrameLayout, detailNoticeFragment, "Detail Notice Tag").commit();
					// Recomputes the page count and the unseen count after the tap has been
					// recorded.
					notifyDataSetChanged();
				}
			}
		});

		container.addView(listView, 0);

		return listView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	private int getCountNewNotices() {
		if(guestModeManager.isGuestMode) {
			return guestModeManager.noticeCount;
		} else {
			noticeStateList = noticeStateManager.getNoticeStates(PublicDataContainer.currentServerData);
		}

		int newNoticeCount = dataList.size();

		// Each stored state that matches a notice by id and lastModified takes one off the total,
		// so a notice whose lastModified changed counts as new again. Example: 7 notices and 3
		// matching states give 4.
		for(NoticeItem stateItem : noticeStateList) {
			for(NoticeItem dataItem : dataList) {
				if(stateItem.noticeId.equals(dataItem.noticeId) && stateItem.lastModified == dataItem.lastModified) {
					newNoticeCount--;
				}
			}
		}

		// Clamped so the reported count never goes below zero.
		if(newNoticeCount <= 0) {
			newNoticeCount = 0;
		}
		return newNoticeCount;
	}

	class NoticeDataAdapter extends ArrayAdapter<NoticeItem> {

		private Context context;
		private int fromIndex, toIndex;
		private List<NoticeItem> dataList;

		NoticeDataAdapter(Context context, List<NoticeItem> dataList, int currentPage) {
			super(context, android.R.id.text1, new NoticeItem[0]);
			this.context = context;
			// Example: page 2 of 12 notices gives fromIndex 10 and toIndex 14, clamped to 11, so
			// the page copies items 10 and 11 and getCount returns 2.
			this.fromIndex = currentPage * 5;
			this.toIndex = fromIndex + 4;
			if(dataList.size() - 1 < toIndex) {
				this.toIndex = dataList.size() - 1;
			}

			this.dataList = new ArrayList<NoticeItem>();
			for(int i=fromIndex; i<=toIndex; i++) {
				this.dataList.add(dataList.get(i));
			}
		}

		@Override
		public int getCount() {
			return toIndex-fromIndex+1;
		}

		@Override
		public NoticeItem getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NoticeItem item = dataList.get(position);

			if(convertView == null) {
				convertView = View.inflate(context, R.layout.notice_item, null);
				// Both text views are cached as tags keyed by their ids, so recycled rows skip the
				// lookup.
				convertView.setTag(R.id.noticeDateTextView, convertView.findViewById(R.id.noticeDateTextView));
				convertView.setTag(R.id.noticeTitleTextView, convertView.findViewById(R.id.noticeTitleTextView));
			}

			((TextView) convertView.getTag(R.id.noticeDateTextView)).setText(DateUtil.getDateTo(DateUtil.DateType.yyyyMMdd, item.created));
			((TextView) convertView.getTag(R.id.noticeTitleTextView)).setText(item.title);

			return convertView;

		}
	}

}
