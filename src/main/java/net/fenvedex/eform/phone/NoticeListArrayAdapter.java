/*
 * List adapter for notices in which each row shows a date and title and can expand to show the
 * notice body in a WebView, with at most one row open at a time. The open state lives in a Boolean
 * list that runs parallel to the items. initSubLayoutDisplayVlaueList must be called after the
 * items are loaded and before binding, because getView indexes that list by position. Tapping a
 * row toggles its flag, records the notice as opened unless guest mode is on, and calls
 * notifyDataSetChanged so every row rebinds. In guest mode the body is a fixed string resource;
 * otherwise NoticeGetter fetches it on every bind.
 */
package net.fenvedex.eform.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.main.content.notice.NoticeItem;
import net.fenvedex.eform.util.DateUtil;
import net.fenvedex.eform.util.database.NoticeStatesManager;
import net.fenvedex.eform.util.network.notice.NoticeGetter;

public class NoticeListArrayAdapter extends ArrayAdapter<NoticeItem> {

	/**
	 * One flag per item, true when that row's sub layout is shown; its size is fixed at the item
	 * count each time it is rebuilt.
	 */
	private ArrayList<Boolean> mSubLayoutDisplayValueList;
	private Context mContext;

	public NoticeListArrayAdapter(Context context) {
		// The built-in layout only satisfies the constructor; getView inflates notice_item_layout
		// itself.
		super(context, android.R.layout.simple_list_item_1);
		this.mContext = context;
	}

	/**
	 * Rebuilds the list as all false, which collapses every row; a click also calls it to close
	 * other rows before opening one.
	 */
	public void initSubLayoutDisplayVlaueList() {
		ArrayList<Boolean> tempList = new ArrayList<Boolean>();
		int size = this.getCount();
		for (int i = 0; i < size; i++) {
			tempList.add(false);
		}
		this.mSubLayoutDisplayValueList = tempList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.notice_item_layout, null);
			// Child views are cached as tags keyed by their own ids, so a recycled row skips the
			// findViewById lookups.
			view.setTag(R.id.noticeDateTextView, view.findViewById(R.id.noticeDateTextView));
			view.setTag(R.id.noticeTitleTextView, view.findViewById(R.id.noticeTitleTextView));
			view.setTag(R.id.subViewLayoutStateImageView, view.findViewById(R.id.subViewLayoutStateImageView));
			view.setTag(R.id.noticeSublayout, view.findViewById(R.id.noticeSublayout));
			view.setTag(R.id.noticeWebView, view.findViewById(R.id.noticeWebView));
		}

		final NoticeItem item = getItem(position);
		if (item != null) {
			TextView dateTitleTextView = (TextView) view.getTag(R.id.noticeDateTextView);
			TextView noticeTitleTextView = (TextView) view.getTag(R.id.noticeTitleTextView);
			final ImageView subViewLayoutStateImageView = (ImageView) view.getTag(R.id.subViewLayoutStateImageView);
			final ViewGroup noticeSubView = (ViewGroup) view.getTag(R.id.noticeSublayout);
			final WebView noticeWebView = (WebView) view.getTag(R.id.noticeWebView);

			// The date line shows item.created formatted in the yyyyMMdd pattern.
			dateTitleTextView.setText(DateUtil.getDateTo(DateUtil.DateType.yyyyMMdd, item.created));
			noticeTitleTextView.setText(item.title);

			// set more layout
			subViewLayoutStateImageView.setImageResource((mSubLayoutDisplayValueList.get(position)) ? R.drawable.icon_green_arrow_drop_up : R.drawable.icon_green_arrow_drop_down);
			noticeSubView.setVisibility((mSubLayoutDisplayValueList.get(position)) ? View.VISIBLE : View.GONE);

			// set notice content text
			noticeWebView.setTag(item);
			if (GuestModeManager.getInstance().isGuestMode == true) {
				// In guest mode no network call is made, and every notice shows the same resource
				// text.
				noticeWebView.loadData(mContext.getString(R.string.notice_contents), "text/html; charset=UTF-8", "UTF-8");
			} else {
				// The content is fetched again on every bind; the callback only writes into this
				// WebView if it is still bound to the same item when the reply returns.
				// The result flag is not checked.
				new NoticeGetter(mContext).getNoticeContent(item.noticeId, new NoticeGetter.GetNoticeContentCallBack() {
					@Override
					public void callBack(boolean result, String reason, String noticeContent) {
						if (noticeWebView.getTag() != item)
							return;
						noticeWebView.loadData(noticeContent, "text/html; charset=UTF-8", "UTF-8");
					}
				});
			}

			// view touch and longClick event not use
			noticeWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// On press the parent is told not to intercept touches, so the WebView can
					// scroll its own content inside the list; on release interception is allowed
					// again. Returning false leaves the event to the WebView's own handling.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						noticeWebView.getParent().requestDisallowInterceptTouchEvent(true);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						noticeWebView.getParent().requestDisallowInterceptTouchEvent(false);
					}
					return false;
				}
			});

			// Returning true consumes long clicks, so no default long-press action runs on the
			// WebView.
			noticeWebView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			noticeWebView.setLongClickable(false);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is the one captured when this row was bound; the rebind after
					// notifyDataSetChanged replaces this listener with a new one.
					boolean isExpanded = mSubLayoutDisplayValueList.get(position);

					if (GuestModeManager.getInstance().isGuestMode == false) {
						// Only opening is recorded; collapsing a row writes nothing to the local
						// store.
						if (!isExpanded)
							// store the opened notice's state in the local DB
							new NoticeStatesManager(mContext).add(PublicDataContainer.currentServerData, getItem(position));
					}

					if (isExpanded == true) {
						// visible값 변경
						mSubLayoutDisplayValueList.set(position, Boolean.valueOf(false));
						subViewLayoutStateImageView.setImageResource(R.drawable.icon_green_arrow_drop_down);
					} else {
						// Clearing all flags before setting this one closes any other open row.
						// For example, with row 2 open, a tap on row 5 leaves every flag false
						// except index 5.
						initSubLayoutDisplayVlaueList();
						mSubLayoutDisplayValueList.set(position, Boolean.valueOf(true));
						subViewLayoutStateImageView.setImageResource(R.drawable.icon_green_arrow_drop_up);
					}

					// Rebinds all visible rows so the other rows show their collapsed state and
					// this row's sub layout visibility and arrow are set again from the flags.
					notifyDataSetChanged();
				}
			});

		}

		return view;
	}

}
