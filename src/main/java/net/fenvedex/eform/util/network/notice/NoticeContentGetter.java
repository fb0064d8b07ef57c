/*
 * Requests the content of a single notice by its code and delivers success, the server message and
 * the content string through a GetNoticeContentCallBack.
 */
package net.fenvedex.eform.util.network.notice;

import android.content.Context;

import com.android.volley.Response;

import net.fenvedex.eform.R;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

class NoticeContentGetter extends BaseNetworkModule {

	public NoticeContentGetter(Context context) {
		super(context);
	}

	public void getContent(String noticeCode,
			final NoticeGetter.GetNoticeContentCallBack callBack) {
		// Uses the shared notice request tag, so it is grouped with the list requests made by
		// NoticeListGetter.
		RequestUtil.executeStringRequest(NoticeGetter.REQUEST_TAG_NOTICE_GETTER,
				URLAddressUtils.getURL(context,
						R.string.url_get_notice_content),
				EntityUtil.getNoticeContentParams(currentLoginData,
						currentServerData, noticeCode),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(
								response);
						String message = jsonParsingUtil.getResponseMessage();
						// With an invalid token the callback is never called. Success is passed
						// as-is; a missing result is passed as the empty string.
						if (DuplicateLoginUtil.isValidToken(context, message)) {
							// The result is read with getAsString, so a non-null result is
							// expected to be a JSON primitive.
							callBack.callBack(
									jsonParsingUtil.getResponseSuccess(),
									message, jsonParsingUtil.getResponseResult() == null ? ""
											: jsonParsingUtil.getResponseResult()
													.getAsString());
						}
					}
				}, new ResponseErrorWorker(context, new ResponseCallBack() {

					@Override
					public void callBack(boolean success, String message) {
						// On a transport or HTTP error the content is always the empty string, and
						// success and message are passed on from ResponseErrorWorker.
						callBack.callBack(success, message, "");
					}
				}));
	}

	@Override
	protected void init() {
	}

}
