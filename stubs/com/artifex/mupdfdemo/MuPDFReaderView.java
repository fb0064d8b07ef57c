// Stand-in for the MuPDF viewer's MuPDFReaderView: the page reader with its mode (viewing pages, drawing pen strokes or
// marking highlights on the shown page) and the saved highlight groups of every page.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MuPDFReaderView extends ReaderView {

	public enum Mode {
		Viewing, Drawing, Highlighting
	}

	public interface OnTouchUpListener {
		void onTouchUp(PageView pageView, Mode currentMode);
	}

	private final SparseArray<List<List<HLItem>>>	hlItemsGroup	= new SparseArray<>();
	private Mode									mode			= Mode.Viewing;
	private OnTouchUpListener						onTouchUpListener;

	public MuPDFReaderView(Context context) {
		super(context);
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public Mode getMode() {
		return mode;
	}

	public void setOnTouchUpListener(OnTouchUpListener listener) {
		onTouchUpListener = listener;
	}

	public SparseArray<List<List<HLItem>>> getHLItemsGroup() {
		return hlItemsGroup;
	}

	/** Copies the given groups in; the caller may clear its own array afterwards. */
	public void setHLItemsGroup(SparseArray<List<List<HLItem>>> group) {
		hlItemsGroup.clear();
		for (int i = 0; i < group.size(); i++) hlItemsGroup.put(group.keyAt(i), group.valueAt(i));
		MuPDFPageView view = (MuPDFPageView) getDisplayedView();
		if (view != null) view.setHLItemGroupList(hlItemsGroup.get(view.getPage()));
	}

	/** Moves the highlights drawn on the shown page into that page's saved groups. */
	public void saveTempHLItems() {
		MuPDFPageView view = (MuPDFPageView) getDisplayedView();
		if (view == null || view.isDrawingHLItemsEmpty()) return;
		List<List<HLItem>> saved = hlItemsGroup.get(view.getPage());
		if (saved == null) hlItemsGroup.put(view.getPage(), saved = new ArrayList<>());
		saved.addAll(view.getDrawingHLGroup());
		view.setHLItemGroupList(saved);
	}

	public void removeHLItem(int page, List<HLItem> items) {
		List<List<HLItem>> saved = hlItemsGroup.get(page);
		if (saved != null) saved.remove(items);
		if (getDisplayedView() != null) getDisplayedView().invalidate();
	}

	/** Shows the page's saved groups and the given groups being drawn on the page view. */
	public void drawHLItems(MuPDFPageView view, List<List<HLItem>> drawingGroup) {
		view.setHLItemGroupList(hlItemsGroup.get(view.getPage()));
		if (drawingGroup != null) view.putAllStateHLGroup(drawingGroup, view.getSavedStatesHLGroup());
	}

	@Override
	protected void onMoveToChild(int i) {
		((MuPDFPageView) getDisplayedView()).setHLItemGroupList(hlItemsGroup.get(i));
	}

	@Override
	protected void onTap(float x, float y) {
		View view = getDisplayedView();
		if (!(view instanceof MuPDFPageView) || !((MuPDFPageView) view).selectAt(x - view.getLeft(), y - view.getTop())) onTapMainDocArea();
	}

	protected void onTapMainDocArea() {
	}

	/** Outside the viewing mode a touch draws or highlights on the shown page instead of paging. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View view = getDisplayedView();
		if (mode == Mode.Viewing || !(view instanceof MuPDFPageView)) return super.onTouchEvent(event);
		MuPDFPageView pageView = (MuPDFPageView) view;
		int action = event.getActionMasked();
		float x = event.getX() - view.getLeft(), y = event.getY() - view.getTop();
		if (mode == Mode.Drawing) pageView.draw(action, x, y);
		else pageView.highlight(action, x, y);
		if (action == MotionEvent.ACTION_UP && onTouchUpListener != null) onTouchUpListener.onTouchUp(pageView, mode);
		return true;
	}
}
