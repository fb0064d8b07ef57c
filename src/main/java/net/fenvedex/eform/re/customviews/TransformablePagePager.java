package net.fenvedex.eform.re.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * ViewPager of TransformablePages. A page keeps the touch while its content can still be dragged
 * sideways, so the pager turns pages only at the content's edges; pages left are reset.
 */
public class TransformablePagePager<V extends TransformablePage, D> extends ViewPager {

	public TransformablePagePager(Context context) {
		super(context);
		// On every page change each stored page view off the new position is reset. Only the page
		// at the new position keeps its state.
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				final TransformablePagePagerAdapter<V, D> adapter = getAdapter();
				if (adapter == null) {
					return;
				}
				for (V view : adapter.getStoredViews()) {
					if (view.getPosition() != position) {
						view.resetPage();
					}
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public TransformablePagePagerAdapter<V, D> getAdapter() {
		// The cast is unchecked against V and D. Setting any adapter that is not a
		// TransformablePagePagerAdapter fails here with ClassCastException.
		return (TransformablePagePagerAdapter<V, D>) super.getAdapter();
	}

	/** The page view at the current item, or null before the pages are made. */
	public V getCurrentView() {
		final TransformablePagePagerAdapter<V, D> adapter = getAdapter();
		return adapter == null ? null : adapter.getViewAt(getCurrentItem());
	}

	/**
	 * Destroys the adapter's page views. The adapter itself stays set on the pager.
	 */
	public void destroy() {
		final TransformablePagePagerAdapter<V, D> adapter = getAdapter();
		if (adapter != null) {
			adapter.clearStoredViews();
		}
	}
}
