/*
 * Requests a range of notices and converts each element of the result array into a NoticeItem with
 * Gson. The outcome is reported through a GetNoticeListCallBack.
 */
package net.fenvedex.eform.util.network.notice;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.main.content.notice.NoticeItem;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

class NoticeListGetter extends BaseNetworkModule {

	public NoticeListGetter(Context context) {
		super(context);
	}

	public void getList(int start, final NoticeGetter.GetNoticeListCallBack callback) {
		// The limit is the start plus DEFAULT_INCREASE_COUNT; for example, start 20 gives limit
		// 100020.
		int limit = start + NoticeGetter.DEFAULT_INCREASE_COUNT;
		RequestUtil.executeStringRequest(NoticeGetter.REQUEST_TAG_NOTICE_GETTER,
				URLAddressUtils.getURL(context, R.string.url_notices),
				EntityUtil.getNoticesListParameters(currentLoginData, currentServerData, start, limit),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						List<NoticeItem> noticeList = new ArrayList<NoticeItem>();
						JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(response);
						boolean success = jsonParsingUtil.getResponseSuccess();
						// Stays empty on success, so callers get "" together with the parsed list.
						String message = "";
						if (success) {
							for (JsonElement element : jsonParsingUtil
									.getResponseResult().getAsJsonArray()) {
								NoticeItem noticeItem = new Gson().fromJson(
										element, NoticeItem.class);
								noticeList.add(noticeItem);
							}
						} else {
							// Any exception while reading the message or checking the token turns
							// the message into "unknown". An invalid token returns without calling
							// back.
							try {
								message = jsonParsingUtil.getResponseMessage();
								if (!DuplicateLoginUtil.isValidToken(context, message)) {
									return;
								}
							} catch (Exception e) {
								message = "unknown";
							}
						}
						// On failure the list passed here is empty, not null.
						callback.callBack(success, message, noticeList);
					}
				}, new ResponseErrorWorker(context, new ResponseCallBack() {

					@Override
					public void callBack(boolean success, String message) {
						// Transport errors always report false with an empty list, whatever
						// success flag ResponseErrorWorker passes.
						callback.callBack(false, message, new ArrayList<NoticeItem>());
					}
				}));
	}

	@Override
	protected void init() {
	}
}
