/*
 * Asks the server to open a new contract for a form and turns the JSON reply into a
 * ContractPathData that holds the server folder ids used by later uploads. The request carries the
 * login and server data, the form and the attachment count. The listener reads success, then
 * parses either the contractFolders object or the error message, and reports through
 * GetContractDataCallBack with a null path on every failure.
 */
package net.fenvedex.eform.util.network.contract.sender;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ContractPathData;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

class ContractCreator extends BaseNetworkModule {
	/**
	 * Any server message containing removed is replaced by exactly this value, so callers can
	 * compare the message against the constant.
	 */
	public static final String FORM_REMOVED = "removed";
	public ContractCreator(Context context) {
		super(context);
	}

	@Override
	public void init() {}

	public interface GetContractDataCallBack {
		void callback(boolean success, String msg, ContractPathData contractPathData);
	}

	public final void getOpenContractData(FormBean targetForm,
										  int attachmentFileSize,
										  final GetContractDataCallBack callback) {
		RequestUtil.executeStringRequest(
				ContractSender.REQUEST_TAG_SEND_CONTRACT,
				URLAddressUtils.getURL(context, R.string.url_open_contract),
				EntityUtil.getOpenContractParameters(
						PublicDataContainer.currentLoginData,
						PublicDataContainer.currentServerData,
						targetForm,
						attachmentFileSize
				),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Gson gson = new Gson();
						// A non-object or malformed body is reported to the callback as a failure.
						JsonObject jobj;
						try {
							jobj = (JsonObject) new JsonParser().parse(response);
						} catch (Exception e) {
							e.printStackTrace();
							if (callback != null) {
								callback.callback(false, "no message", null);
							}
							return;
						}
						boolean success = gson.fromJson(jobj.get("success"),
								Boolean.class);
						String tempMessage = null;
						ContractPathData contractPathData = null;
						if (success) {
							try {
								contractPathData = gson.fromJson(jobj.get("contractFolders"),
										ContractPathData.class);
								Log.v(
										context.getPackageName(),
										"success to getting contract paths id"
								);
							} catch (Exception e) {
								// A contractFolders value that Gson cannot map turns the reply
								// into a failure with a fixed message.
								success = false;
								tempMessage = "parsing error";
								Log.e(
										context.getPackageName(),
										"failed to getting contract paths id"
								);
								Log.e(
										context.getPackageName(),
										"parsing err"
								);
							}
						}
						else {
							tempMessage = gson.fromJson(jobj.get("msg"), String.class);
							// When the token check fails, the callback is not called at all.
							if (!DuplicateLoginUtil.isValidToken(context, tempMessage)) {
								return;
							}

							// A null msg makes contains throw; the catch and finally turn that
							// into no message instead of ending the listener.
							try {
								if (tempMessage.contains("removed")) {
									tempMessage = FORM_REMOVED;
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if(tempMessage == null) {
									tempMessage = "no message";
								}
							}
							Log.e(
									context.getPackageName(),
									"failed to getting contract paths id"
							);
						}
						if (callback != null) {
							callback.callback(success, tempMessage, contractPathData);
						}
					}
				},
				new ResponseErrorWorker(context, new ResponseCallBack() {
				@Override
				public void callBack(boolean success, String msg) {
					if(callback != null) {
						callback.callback(false, msg, null);
					}
				}
			})
		);
	}
}
