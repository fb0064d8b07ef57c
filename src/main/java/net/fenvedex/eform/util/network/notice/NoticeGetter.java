/*
 * Entry point for notice requests: each call creates a new list or content getter bound to the
 * stored context. It also holds the request tag and page size constants that those getters share.
 */
package net.fenvedex.eform.util.network.notice;

import android.content.Context;

import java.util.List;

import net.fenvedex.eform.main.content.notice.NoticeItem;

public class NoticeGetter {
	
	/**
	 * Added to the start index to make the request limit; for example, start 0 gives limit 100000.
	 */
	protected static final int DEFAULT_INCREASE_COUNT = 100000;
	public static final String REQUEST_TAG_NOTICE_GETTER = "NOTICE_GETTER";
	
	private Context context;

	public NoticeGetter(Context context) {
		this.context = context;
	}

	public void getNoticeList(int start, GetNoticeListCallBack callBack) {
		new NoticeListGetter(context).getList(start, callBack);
	}

	public void getNoticeContent(String noticeCode, GetNoticeContentCallBack callBack) {
		new NoticeContentGetter(context).getContent(noticeCode, callBack);
	}

	public interface GetNoticeListCallBack {
		void callBack(boolean success, String message,
				List<NoticeItem> noticeItemList);
	}

	public interface GetNoticeContentCallBack {
		void callBack(boolean success, String message, String content);
	}
}
