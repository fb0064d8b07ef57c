/*
 * Uploads a contract's attachment byte arrays to the server, one multipart request per attachment,
 * and reports one overall result through a ResponseCallBack. registerAttachment stores the
 * callback and the attachment URL and builds every entity up front with getAttachmentEntities.
 * sendAttachment then issues all the requests at once. The entities field is shared with their
 * listeners, which remove each uploaded entity and report success once the list is empty.
 */
package net.fenvedex.eform.util.network.contract.sender;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.databeans.ContractPathData;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.RegularExpressions;
import net.fenvedex.eform.util.mime.MimeTypeUtil;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * For sending attachments.
 */
class AttachmentRegister extends BaseNetworkModule {
	private static final String FILE_NAME_ATTACHMENT_HEAD = "authentication";
	/**
	 * Entities still waiting for a successful response; each listener removes its own entity, so
	 * the size of this list is the number of uploads still outstanding.
	 */
	private List<MultipartEntity> entities;
	private ResponseCallBack callBack;
	private String targetURL;

	public AttachmentRegister(Context context) {
		super(context);
	}

	@Override
	protected void init() {

	}

	/**
	 * Sends every attachment to the server and reports the result through callBack.
	 *
	 * @throws NullPointerException
	 */
	public void registerAttachment(ContractPathData data,
								   List<byte[]> attachments,
								   final ResponseCallBack callBack)
			throws NullPointerException {
		setCallbackAndURL(callBack, data);
		// Only UnsupportedEncodingException is caught, but the return in finally also discards any
		// unchecked exception from building, so while entities is still null the caller gets the
		// failure callback instead of a throw.
		try {
			entities = getAttachmentEntities(attachments);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if (entities == null) {
				if(callBack != null) {
					callBack.callBack(false, "failed create attachment entity(entities).");
				}
				return;
			}
		}

		// An empty attachment list counts as a success, so the caller's chain goes on without
		// making any request.
		if (entities.size() > 0) {
			sendAttachment();
		}
		else {
			if(this.callBack != null) {
				this.callBack.callBack(true, "no attachment(s)");
			}
		}
	}

	private void sendAttachment() {
		// Requests are not chained: all of them are queued in this loop and may complete in any
		// order.
		for (final MultipartEntity entity : entities) {
			RequestUtil.executeMultipartRequest(ContractSender.REQUEST_TAG_SEND_CONTRACT,
					targetURL,
					entity,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							JsonParsingUtil responseParser = new JsonParsingUtil(response);
							boolean success = responseParser.getResponseSuccess();
							String msg = responseParser.getResponseMessage();
							if (success) {
								Log.i(context.getPackageName(),
										"attachment(s) send complete");
								entities.remove(entity);
								if (entities.size() == 0) {
									if (callBack != null) {
										callBack.callBack(success, "success");
									}
								}
							}
							else {
								// A false isValidToken result drops the failure without calling
								// back; any other failure is reported with the server's message.
								if (!DuplicateLoginUtil.isValidToken(context, msg)) {
									return;
								}

								Log.i(context.getPackageName(),
										"attachment(s) send failed.");
								if (callBack != null) {
									callBack.callBack(success, msg);
								}
							}
						}
					},
					new ResponseErrorWorker(context, true, callBack)
			);
		}
	}

	/**
	 * set call back and url for the attachment request.
	 */
	private void setCallbackAndURL(ResponseCallBack callBack,
								   ContractPathData data) {
		this.callBack = callBack;
		this.targetURL = ContractSender.getRegisterAttachmentURL(context, data);
	}


	/**
	 * Builds one multipart entity per attachment, named by its position and mime type.
	 *
	 * @throws UnsupportedEncodingException
	 * @see MultipartEntity
	 */
	private List<MultipartEntity> getAttachmentEntities(List<byte[]> attachments)
			throws UnsupportedEncodingException {
		List<MultipartEntity> attachmentEntities = new ArrayList<>();
		for (int i = 0; i < attachments.size(); i++) {
			// Example: for the second attachment, if its bytes resolve to a mime type whose
			// extension is png, the name is authentication2.png; the number here is one-based,
			// while the index passed to EntityUtil below stays zero-based.
			String fileName = String.format("%s%d.%s",
					FILE_NAME_ATTACHMENT_HEAD,
					(i + 1),
					RegularExpressions.getGetFileExtensionFromMimeType(
							MimeTypeUtil.getMimeTypeBy(attachments.get(i))
					)
			);
			MultipartEntity attachmentEntity =
					EntityUtil.getAttachmentByteArrayParameter(
							currentLoginData,
							currentServerData,
							attachments.get(i),
							fileName,
							i
					);
			attachmentEntities.add(attachmentEntity);
		}

		return attachmentEntities;
	}
}
