/*
 * Fetches the timestamp server settings using the base login and server parameters, and stores
 * them in PublicDataContainer.timeStampConf as a TssBean parsed from the response's result part. A
 * failed response passes its flag and message to the callback.
 */
package net.fenvedex.eform.util.network.authorize;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.Gson;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.TssBean;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.RequestUtil;

class TimeStampDownloader extends BaseNetworkModule {

	public TimeStampDownloader(final Context context) {
		super(context);
	}

	@Override
	protected void init() {
		// do nothing.
	}

	public void getTimeStamp(final ResponseCallBack callBack) {
		getTSInformation(callBack);
	}

	private void getTSInformation(final ResponseCallBack callBack) {
		final String url = URLAddressUtils.getURL(context, R.string.url_get_timestamp);
		RequestUtil.executeStringRequest(url, EntityUtil.getBasedParameters(currentLoginData, currentServerData),
				new Response.Listener<String>() {
					@Override
					public void onResponse(final String response) {
						JsonParsingUtil jsonParsing = new JsonParsingUtil(response);
						boolean result = jsonParsing.getResponseSuccess();
						String message = jsonParsing.getResponseMessage();

						if(result) {
							Gson gson = new Gson();
							// On success the stored settings are replaced, even if they later turn
							// out to be unused.
							PublicDataContainer.timeStampConf = gson.fromJson(jsonParsing.getResponseResult(), TssBean.class);

							// resource가 null인경우는 tss 사용 서버가 아닌경우 response가 들어오고 이때 resource는 null이 된다.
							if(PublicDataContainer.timeStampConf.resource == null) {
								callBack.callBack(true, "not use timestamp.");
								return;
							}
						} else {
							callBack.callBack(result, message);
						}
					}
				},
				new ResponseErrorWorker(context, callBack));
	}
}
