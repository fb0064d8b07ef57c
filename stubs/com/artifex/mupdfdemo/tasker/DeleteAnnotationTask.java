// Stand-in for the MuPDF viewer's DeleteAnnotationTask: deletes one ink annotation of a page from the core in the
// background and reports back on the main thread.
package com.artifex.mupdfdemo.tasker;

import android.os.AsyncTask;

import com.artifex.mupdfdemo.MuPDFCore;

public class DeleteAnnotationTask extends AsyncTask<DeleteAnnotationTask.Info, Void, Void> {

	public static class Info {
		final int	page;
		final int	index;

		public Info(int page, int index) {
			this.page = page;
			this.index = index;
		}
	}

	public interface DeletedAnnotationListener {
		void onDeleteAnnotation();
	}

	private final MuPDFCore					core;
	private final DeletedAnnotationListener	listener;

	public DeleteAnnotationTask(MuPDFCore core, DeletedAnnotationListener listener) {
		this.core = core;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Info... infos) {
		for (Info info : infos) core.deleteAnnotation(info.page, info.index);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.onDeleteAnnotation();
	}
}
