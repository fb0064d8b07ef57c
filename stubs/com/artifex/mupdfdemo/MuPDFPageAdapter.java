// Stand-in for the MuPDF viewer's MuPDFPageAdapter: makes the MuPDFPageView of each page of the core, with the
// handler that offers deletion of the items selected on it (null: nothing is selectable).
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MuPDFPageAdapter extends BaseAdapter {

	public interface PageViewAnnotationHandler {
		MuPDFPageView.HandleDeleteHLItemDlg getHLItemDeleteHandler();

		MuPDFPageView.HandleDeletePenItemDlg getPenItemDeleteHandler();
	}

	private final Context						context;
	private final MuPDFCore						core;
	private final PageViewAnnotationHandler		annotationHandler;

	/** No page here has form fields to pick files for, so the picker support is not kept. */
	public MuPDFPageAdapter(Context context, FilePicker.FilePickerSupport filePickerSupport, MuPDFCore core, PageViewAnnotationHandler annotationHandler) {
		this.context = context;
		this.core = core;
		this.annotationHandler = annotationHandler;
	}

	/** The reader lays the pages out inside its own pad (ReaderView.setViewPad), so this only keeps the call chain. */
	public MuPDFPageAdapter setViewPad(int left, int top, int right, int bottom) {
		return this;
	}

	@Override
	public int getCount() {
		return core.countPages();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MuPDFPageView pageView = convertView != null ? (MuPDFPageView) convertView : new MuPDFPageView(context, core, annotationHandler);
		pageView.setPage(position, core.getPageSize(position));
		return pageView;
	}
}
