/*
 * Builds the rows for a list of brochure and form covers, in either a list or a thumbnail layout
 * chosen by viewMode at construction. initGetView inflates the layout and caches the name and
 * description views as tags on the row. It then fills in the text and marks views for the swipe
 * menu on non-tablet devices. Setup of the bookmark and download buttons goes to a
 * CoverItemViewHandler. That handler must be set before any row whose layout has both buttons is
 * drawn.
 */
package net.fenvedex.eform.main.content.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.adapters.custom.CustomBaseAdapter;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.BrochureCoverBean;

/***
 * brochure cover와 form cover가 함께 들어있으므로, 두가지 다 사용 가능.
 * 
 * 
 */
public class CoverItemAdapter extends CustomBaseAdapter<BaseCoverBean> {

	/**
	 * Called by initBookmarkAndDownloadBtn without a null check whenever a row has both button
	 * views, so setCoverItemViewHandler must run before such rows are bound.
	 */
	private CoverItemViewHandler coverItemViewHandler;
	/**
	 * Set only in the constructor; this class has no setter, so a recycled convertView always has
	 * the layout this mode selects.
	 */
	private ViewMode viewMode;

	public CoverItemAdapter(Context context, ViewMode viewMode,
			List<BaseCoverBean> coverList) {
		super(context, coverList);
		this.viewMode = viewMode;
	}

	@Override
	public BaseCoverBean getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the cover itself.
		return position;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public View initGetView(final int position, View convertView,
			final ViewGroup parent, LayoutInflater inflater) {
		BaseCoverBean currentItem = getItem(position);
		int id = R.layout.list_browse_item;

		switch (viewMode) {
		case LIST:
			id = R.layout.list_browse_item;
			break;
		case THUMBNAIL:
			id = R.layout.thumbnail_browse_item;
			break;
		}

		if (convertView == null) {
			convertView = inflater.inflate(id, parent, false);

			// Each view is stored under its own id as the tag key, so rebinding a recycled row
			// reads it back with getTag instead of searching again; a layout without that view
			// stores null, which the checks below skip.
			convertView.setTag(R.id.nameTextView,
					convertView.findViewById(R.id.nameTextView));
			convertView.setTag(R.id.descTextView,
					convertView.findViewById(R.id.descTextView));
		}

		TextView tv = (TextView) convertView.getTag(R.id.nameTextView);

		if (tv != null) {
			tv.setText(currentItem.name);
			if (!AppData.isTabletDevice) {
				// On phones, this tag constant lets SwipeMenuLayout recognise the name view;
				// tablets leave it untagged.
				tv.setTag(SwipeMenuLayout.TAG_NAME);
			}
		}

		tv = (TextView) convertView.getTag(R.id.descTextView);

		if (tv != null) {
			// An empty desc shows the no_descriptions string; otherwise the two-character sequence
			// backslash-n becomes a space, e.g. "Size\nColor" shows as "Size Color".
			tv.setText(currentItem.desc.length() > 0 ? currentItem.desc
					.replace("\\n", " ") : context
					.getString(R.string.no_descriptions));
			if (!AppData.isTabletDevice) {
				tv.setTag(SwipeMenuLayout.TAG_DESCRIPTION);
			}
		}

		ImageView bookmarkBtn = (ImageView) convertView
				.findViewById(R.id.bookmarkImageView);
		ImageView downloadBtn = (ImageView) convertView
				.findViewById(R.id.downloadImageView);

		if (!AppData.isTabletDevice) {
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.slideStateImageView);

			// The slide arrow is hidden in offline mode but still gets its tag and click handler;
			// a click opens this row's swipe menu, which relies on parent being a
			// SwipeMenuListView.
			if (imageView != null) {
				if (AppData.isOfflineMode)
					imageView.setVisibility(View.GONE);
				imageView.setTag(SwipeMenuLayout.TAG_ARROW);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((SwipeMenuListView) parent).smoothOpenMenu(position);
					}
				});
			}
		}

		initBookmarkAndDownloadBtn(bookmarkBtn, downloadBtn, currentItem);

		// Only brochure covers set the type icon, picking the selector drawable in thumbnail mode
		// and the catalog icon in list mode.
		if (currentItem instanceof BrochureCoverBean) {
			ImageView typeIconImageView = (ImageView) convertView
					.findViewById(R.id.typeIconImageView);

			if (viewMode == ViewMode.THUMBNAIL) {
				typeIconImageView
						.setImageResource(R.drawable.selector_brochure_in_browser_button);
			} else {
				typeIconImageView
						.setImageResource(R.drawable.list_browser_icon_catalog);
			}
		}

		// Only list rows on tablets get the cover-item background.
		if (viewMode == ViewMode.LIST && AppData.isTabletDevice) {
			convertView.setBackgroundResource(R.drawable.background_cover_items);
		}
		return convertView;
	}

	@Override
	public View initGetDropDownView(int position, View convertView,
			ViewGroup parent, LayoutInflater inflater) {
		// No drop-down view is provided; this adapter returns null.
		return null;
	}

	public void setCoverItemViewHandler(
			CoverItemViewHandler coverItemViewHandler) {
		this.coverItemViewHandler = coverItemViewHandler;
	}

	private void initBookmarkAndDownloadBtn(ImageView bookmarkBtn,
			ImageView downloadBtn, BaseCoverBean item) {
		// Layouts that lack either button skip the handler entirely.
		if (bookmarkBtn != null && downloadBtn != null) {
			coverItemViewHandler.bookmarkButtonHandler(item, bookmarkBtn);
			coverItemViewHandler.downloadButtonHandler(item, downloadBtn);
		}
	}

	public enum ViewMode {
		LIST, THUMBNAIL;
	}

	/**
	 * Callbacks that let the host set up and act on bookmark and download controls, both for row
	 * views and for swipe menu items; this adapter itself calls only the two button-handler
	 * methods.
	 */
	public interface CoverItemViewHandler {
		void bookmarkButtonHandler(BaseCoverBean brochureCover,
				View holderCoverView);

		void downloadButtonHandler(BaseCoverBean brochureCover,
				View holderCoverView);

		void bookmarkExecute(BaseCoverBean brochureCover, View holderCoverView);

		void downloadExecute(BaseCoverBean brochureCover, View holderCoverView);

		void initBookmarkButton(BaseCoverBean brochureCover,
				SwipeMenuItem bookmarkItem);

		void initDownloadButton(BaseCoverBean brochureCover,
				SwipeMenuItem downloadItem);

		void initDownloadButton(BaseCoverBean brochureCover,
				View holderCoverView);
	}
}
