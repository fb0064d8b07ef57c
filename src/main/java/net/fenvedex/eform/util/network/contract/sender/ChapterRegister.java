/*
 * Builds the main contract chapters of a form as multipart entities and uploads them to the
 * chapter URL one request at a time. A register method stores the callback and picks the URL from
 * the form's contract status. It then hands the form to ContractEntitiesCreator with this object
 * as listener. onCreatedChapterEntities copies the entities into currentEntities, and
 * sendContractData works from the end of that list, sending the next entity only after the
 * previous one succeeded. callBack must be non-null, because the creation-failure, empty-result,
 * success and reported-failure paths all call it without a check.
 */
package net.fenvedex.eform.util.network.contract.sender;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.databeans.ContractPathData;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.util.ContractEntitiesCreator;
import net.fenvedex.eform.util.gps.GPSModule;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Sending main contract part to server.
 */
class ChapterRegister extends BaseNetworkModule
		implements ContractEntitiesCreator.CreateEntitiesListener {
	/**
	 * Only assigned in init; the register methods need it to be set before they run.
	 */
	private ContractEntitiesCreator entitiesCreator;
	private ResponseCallBack callBack;
	/**
	 * Working copy of the created entities; an entity is removed once the server accepts it, and
	 * an empty list means every chapter was sent.
	 */
	private List<MultipartEntity> currentEntities;

	private String targetURL;

	public ChapterRegister(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		entitiesCreator = new ContractEntitiesCreator(context);
	}

	public void registerChapter(ContractPathData data,
									  FormBean targetForm,
									  final ResponseCallBack callBack) {
		registerChapter(data, targetForm, null, callBack);
	}

	public void registerChapter(ContractPathData data,
									  FormBean targetForm,
									  GPSModule.GPSDataBean gpsData,
									  final ResponseCallBack callBack) {
		this.callBack = callBack;
		// A missing status is written back into the form as NORMAL, so this call changes the
		// caller's form.
		if(targetForm.contractStatus == null) {
			targetForm.contractStatus = ContractStatus.NORMAL;
		}
		// RENEWAL and COPY use the renewal chapter URL
		switch (targetForm.contractStatus) {
			case RENEWAL :
			case COPY :
				targetURL = ContractSender.getRegisterRenewalChapterURL(context, data);
				break;
			case NORMAL:
			default:
				targetURL = ContractSender.getRegisterChapterURL(context, data);
				break;
		}
		//create contract data.
		entitiesCreator.create(targetForm, gpsData, this);
	}

	public void registerChapterFormViewVersion(ContractPathData data,
						    FormBean targetForm,
						    final ResponseCallBack callBack) {
		registerChapterFormViewVersion(data, targetForm, null, callBack);
	}

	/**
	 * Differs from registerChapter only in calling createFormViewVersion to build the entities.
	 */
	public void registerChapterFormViewVersion(ContractPathData data,
											   FormBean targetForm,
											   GPSModule.GPSDataBean gpsData,
							    final ResponseCallBack callBack) {
		this.callBack = callBack;
		if(targetForm.contractStatus == null) {
			targetForm.contractStatus = ContractStatus.NORMAL;
		}
		// RENEWAL and COPY use the renewal chapter URL
		switch (targetForm.contractStatus) {
			case RENEWAL :
			case COPY :
				targetURL = ContractSender.getRegisterRenewalChapterURL(context, data);
				break;
			case NORMAL:
			default:
				targetURL = ContractSender.getRegisterChapterURL(context, data);
				break;
		}
		//create contract data.
		entitiesCreator.createFormViewVersion(targetForm, gpsData, this);
	}


	@Override
	public void onCreatedChapterEntities(boolean success, List<MultipartEntity> entities) {
		// A creation failure and an empty result both end the send here, before any request is
		// made.
		if (!success) {
			callBack.callBack(false, "failed to create entities.");
			return;
		}
		if (entities.size() <= 0) {
			callBack.callBack(false, "entities are empty");
			return;
		}

		Log.i(context.getPackageName(), "creating entities complete.");
		// A new list is used so that removals during sending leave the list passed in by the
		// creator untouched.
		currentEntities = new ArrayList<>();
		currentEntities.addAll(entities);
		sendContractData(getLastChapterEntity());
	}

	/**
	 * Functions for send contract data.
	 * Sends the entities one by one, starting from the last.
	 */
	private void sendContractData(final MultipartEntity entity) {
		// Example: with entities [a, b, c], c is sent first, then b after c succeeds, then a;
		// success is reported after the response for a.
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
							Log.i(context.getPackageName(), "chapter(s) send complete.");
							currentEntities.remove(entity);
							Log.i(context.getPackageName(),
									String.format("Entities Size : %d", currentEntities.size()));
							if (currentEntities.size() <= 0) {
								callBack.callBack(success, "success");
							}
							else {
								sendContractData(getLastChapterEntity());
							}
						}
						else {
							// An invalid token stops the send without calling back; any other
							// failure reports the server message and leaves the remaining entities
							// unsent.
							if (!DuplicateLoginUtil.isValidToken(context, msg)) {
								return;
							}

							callBack.callBack(success, msg);
							Log.e(context.getPackageName(), "chapter(s) send failed.");
						}
					}
				},
				new ResponseErrorWorker(context, true, callBack)
		);
	}

	private MultipartEntity getLastChapterEntity() {
		// Requires a non-empty list; both callers reach this only after checking the size.
		return currentEntities.get(currentEntities.size() - 1);
	}
}
