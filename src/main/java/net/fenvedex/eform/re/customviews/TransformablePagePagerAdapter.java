package net.fenvedex.eform.re.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a TransformablePagePager. Page views are made by makeNewView, kept in the stored views
 * and used again for other positions; every page gets the parent size and padding to fit into.
 */
public abstract class TransformablePagePagerAdapter<V extends TransformablePage, D> extends PagerAdapter {

	private final Context context;
	private final ArrayList<V> storedViews = new ArrayList<V>();
	/**
	 * Stored views that are currently added to the container. A stored view not in this list is
	 * free to be bound to another position.
	 */
	private final ArrayList<V> usedViews = new ArrayList<V>();
	private List<D> datas;
	private int parentWidth = 0;
	private int parentHeight = 0;
	private final Rect parentPadding = new Rect();

	public TransformablePagePagerAdapter(Context context) {
		this.context = context;
	}

	public abstract V makeNewView(Context context);

	public void setDatas(List<D> datas) {
		this.datas = datas;
	}

	/**
	 * Applies to every stored view at once, used or free. Views made later get the same frame in
	 * instantiateItem.
	 */
	public void setParentSize(int width, int height) {
		parentWidth = width;
		parentHeight = height;
		for (V view : storedViews) {
			view.setParentFrame(parentWidth, parentHeight, parentPadding);
		}
	}

	public void setParentPadding(int left, int top, int right, int bottom) {
		parentPadding.set(left, top, right, bottom);
		for (V view : storedViews) {
			view.setParentFrame(parentWidth, parentHeight, parentPadding);
		}
	}

	/**
	 * Returns the live list, not a copy. Changes to it change which views the adapter reuses and
	 * resets.
	 */
	public ArrayList<V> getStoredViews() {
		return storedViews;
	}

	/** Destroys every page view; the pager makes new ones on the next data change. */
	public TransformablePagePagerAdapter<V, D> clearStoredViews() {
		for (V view : storedViews) {
			view.destroy();
		}
		storedViews.clear();
		usedViews.clear();
		return this;
	}

	public void resetPageOnResumeOfStoredViews() {
		for (V view : storedViews) {
			view.resetPageOnResume();
		}
	}

	/** The page view showing position, or null when none does. */
	V getViewAt(int position) {
		for (V view : usedViews) {
			if (view.getPosition() == position) {
				return view;
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		// With no data set, the pager shows no pages.
		return datas == null ? 0 : datas.size();
	}

	public D getDataAt(int position) {
		// An out-of-range position gives null, and bind then receives null data.
		if (datas == null || position < 0 || position >= datas.size()) {
			return null;
		}
		return datas.get(position);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A free stored view is taken first. A new one is made only when every stored view is in
		// use, so storedViews grows to the most pages ever alive at once.
		V view = null;
		for (V stored : storedViews) {
			if (!usedViews.contains(stored)) {
				view = stored;
				break;
			}
		}
		if (view == null) {
			view = makeNewView(context);
			storedViews.add(view);
		}
		usedViews.add(view);
		// Until setParentSize is called, the parent size is 0 by 0.
		view.setParentFrame(parentWidth, parentHeight, parentPadding);
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.bind(position, getDataAt(position));
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		// The view stays in storedViews for reuse. Only clearStoredViews destroys it.
		usedViews.remove(object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/** Every page is made again on a data change, as the data behind a position may have changed. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
