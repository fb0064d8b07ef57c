/*
 * Fetches a form definition from the server and makes sure each of its resource files is on local
 * storage, then reports the result through a DownloadFormCallBack. getForm parses the response on
 * a FormFieldCreate background task, which builds field objects, attaches control events and sorts
 * the resources before getResourceImages runs. downloadForm instead saves the raw result JSON as
 * "<id>.json" in the resource folder, then runs the same resource step. The downloadingCounter,
 * allResourcesReady and failedMessage fields belong to the instance and are reset at the start of
 * each getResourceImages run. The isWorking flag from the base class is set when a request starts
 * and cleared on several completion paths.
 */
package net.fenvedex.eform.util.network.mainitem;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Map;

import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.main.AbstractMainActivity;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.factory.FieldFactory;
import net.fenvedex.eform.model.reference.eventfactories.BaseEvent;
import net.fenvedex.eform.model.reference.eventfactories.EmailEvent;
import net.fenvedex.eform.model.reference.eventfactories.EventFactory;
import net.fenvedex.eform.model.reference.eventfactories.HttpTouchEvent;
import net.fenvedex.eform.model.reference.eventfactories.PostTouchEvent;
import net.fenvedex.eform.util.EntityUtil;
import net.fenvedex.eform.util.ResourceFileController;
import net.fenvedex.eform.util.URLAddressUtils;
import net.fenvedex.eform.util.network.BaseNetworkModule;
import net.fenvedex.eform.util.network.BinaryResourceDownloader;
import net.fenvedex.eform.util.network.DuplicateLoginUtil;
import net.fenvedex.eform.util.network.RequestUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FormDownloader extends BaseNetworkModule {

	/**
	 * Number of resources still outstanding in the current getResourceImages run; the callback
	 * fires when it reaches zero.
	 */
	private int downloadingCounter;
	/**
	 * Starts true for each run and becomes false once any resource download reports failure.
	 */
	private boolean allResourcesReady;
	/**
	 * Message from the most recent failed download, reported in place of a success message when
	 * allResourcesReady is false.
	 */
	private String failedMessage;
	Context context;


	public FormDownloader(Context context) {
		super(context);
		this.context = context;
	}

	public void getForm(FormCoverBean item, ContentDownloader.DownloadFormCallBack callBack) {
		getFormInformation(item, callBack);
	}

	/**
	 * Uses the same flow as downloadFormInformation but hands the caller only success and message;
	 * the FormBean is dropped.
	 */
	public void downloadForm(FormCoverBean item, final ResponseCallBack callBack) {
		downloadFormInformation(item,
				new ContentDownloader.DownloadFormCallBack() {

					@Override
					public void downloadFormCallBack(boolean success,
							String message, FormBean formBean) {
						callBack.callBack(success, message);
					}
				});
	}

	/**
	 * Only the HTTP request is made here; parsing and field building run in FormFieldCreate. On a
	 * network error the callback receives a null FormBean.
	 */
	private void getFormInformation(FormCoverBean item,
			final ContentDownloader.DownloadFormCallBack callBack) {
		isWorking = true;
		RequestUtil
				.executeStringRequest(
						"CONTENT_DOWNLOADER_FORM",
						URLAddressUtils.getFormattingURL(context,
								R.string.url_get_form, item.id),
						EntityUtil.getBasedParameters(
								currentLoginData, currentServerData),
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								new FormFieldCreate(callBack)
										.execute(response);
							}
						}, new ResponseErrorWorker(
								context, new ResponseCallBack() {

									@Override
									public void callBack(boolean success,
											String message) {
										isWorking = false;
										callBack.downloadFormCallBack(
												success, message, null);
									}
								}));
	}

	private void downloadFormInformation(FormCoverBean item,
			final ContentDownloader.DownloadFormCallBack callBack) {
		// For example, item.id "42" gives the local file name "42.json".
		final String currentFormInfoFileName = String.format("%s.json",
				item.id);
		isWorking = true;
		RequestUtil
				.executeStringRequest(
						"CONTENT_DOWNLOADER_FORM",
						URLAddressUtils.getFormattingURL(context,
								R.string.url_download_form, item.id),
						EntityUtil.getBasedParameters(
								currentLoginData, currentServerData),
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {

								JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(
										response);
								// The image folder is created before parsing, so it exists whether
								// or not the form has resources.
								if (jsonParsingUtil.getResponseSuccess()) {
									ResourceFileController
											.createFormResourceImageFolder(context);
									try {

										JsonElement responseResultElement = jsonParsingUtil
												.getResponseResult();

										final FormBean formBean = new Gson()
												.fromJson(responseResultElement,
														FormBean.class);

										// The JSON is saved and resources fetched only when there
										// is at least one resource; an empty list is reported as
										// "noResource" with a null bean.
										if (formBean.resources.size() > 0) {
											File file = new File(
													ResourceFileController
															.getResourceFolder(
																	context)
															.getAbsolutePath(),
													currentFormInfoFileName);

											// Writes only the result element's JSON text, not the
											// whole server response, and replaces any earlier file
											// with the same name.
											OutputStreamWriter streamWriter = new FileWriter(
													file);
											streamWriter
													.write(jsonParsingUtil
															.getResponseResult()
															.toString());
											streamWriter.close();

											getResourceImages(
													"CONTENT_DOWNLOADER_FORM",
													formBean,
													callBack);
										} else {
											callBack.downloadFormCallBack(
													false, "noResource",
													null);
										}
									} catch (IOException e) {
										isWorking = false;
										Log.e(context.getPackageName(),
												"File Write Exception");
										Log.e(context.getPackageName(),
												e.getMessage());
										callBack.downloadFormCallBack(
												false, "fileWriteErr",
												null);
									}
								} else {
									String message = jsonParsingUtil
											.getResponseMessage();

									// When isValidToken returns false, no callback is made at all
									// on this path.
									if (DuplicateLoginUtil
											.isValidToken(context, message)) {
										callBack.downloadFormCallBack(
												false, message, null);
									}
								}
							}
						}, new ResponseErrorWorker(
								context, new ResponseCallBack() {

									@Override
									public void callBack(boolean success,
											String message) {
										isWorking = false;
										callBack.downloadFormCallBack(
												success, message, null);
									}
								}));
	}

	/**
	 * The callback fires once, when every resource has been found on disk or its download has
	 * finished. Files already present are not re-downloaded.
	 */
	private void getResourceImages(Object tag, final FormBean formBean,
			final ContentDownloader.DownloadFormCallBack callBack) {
		// A single downloader instance serves every missing file of this form.
		BinaryResourceDownloader binaryResourceDownloader = new BinaryResourceDownloader(
				context);

		// The counter starts at the full resource count and is decremented for each resource found
		// on disk and for each finished download.
		downloadingCounter = formBean.resources.size();
		allResourcesReady = true;
		failedMessage = null;

		for (int i = 0; i < formBean.resources.size(); i++) {
			String resourceFileName = ResourceFileController
					.getResourceFileName(formBean.resources.get(i));
			// The local path is the resource folder plus the name that ResourceFileController
			// derives from the resource bean, so a later run finds the same file.
			File resourceFile = new File(
					ResourceFileController.getResourceFolder(context),
					resourceFileName);
			if (resourceFile.isFile()) {
				Log.i(context.getPackageName(),
						"resource image(s) already contained.");
				// Fires only when this is the last resource still outstanding. Downloads count
				// down on the main thread while this loop may run on a worker thread.
				synchronized (FormDownloader.this) {
					if (--downloadingCounter == 0) {
						isWorking = false;
						callBack.downloadFormCallBack(allResourcesReady, allResourcesReady
								? "resource image(s) already contained." : failedMessage, formBean);
					}
				}
			} else {
				// Each missing file is requested by the resource id and written to the absolute
				// path checked above.
				binaryResourceDownloader.download(tag,
						formBean.resources.get(i).id,
						resourceFile.getAbsolutePath(), new ResponseCallBack() {
							@Override
							public void callBack(boolean success, String message) {
								// Any failed download makes the whole result a failure, reported
								// with the message of the last failure.
								synchronized (FormDownloader.this) {
									if (!success) {
										allResourcesReady = false;
										failedMessage = message;
									}
									downloadingCounter--;
									if (downloadingCounter == 0)
										callBack.downloadFormCallBack(allResourcesReady,
												allResourcesReady ? message : failedMessage,
												formBean);
								}

							}
						});
			}
		}
	}

	/**
	 * AsyncTask that turns the raw form response into a FormBean with built fields and events. The
	 * callback is called from doInBackground, so on parse errors and "noResource" it runs on the
	 * worker thread. The returned string is not used, because onPostExecute only calls super.
	 */
	class FormFieldCreate extends AsyncTask<String, Void, String> {

		ContentDownloader.DownloadFormCallBack callBack;

		public FormFieldCreate(ContentDownloader.DownloadFormCallBack callBack) {
			this.callBack = callBack;
		}


		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The cast requires the context passed to the constructor to be an
			// AbstractMainActivity; any other context throws ClassCastException here.
			AbstractMainActivity mainActivity = (AbstractMainActivity) context;
			mainActivity.getIndicator(null).setVisibility(RelativeLayout.INVISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			JsonParsingUtil jsonParsingUtil = new JsonParsingUtil(
					params[0]);
			if (jsonParsingUtil.getResponseSuccess()) {
				ResourceFileController
						.createFormResourceImageFolder(context);
				try {
					JsonElement responseResultElement = jsonParsingUtil
							.getResponseResult();

					final FormBean formBean = new Gson()
							.fromJson(responseResultElement,
									FormBean.class);

					// Set before field creation because fieldFactory.create receives this status.
					formBean.contractStatus = ContractStatus.NORMAL;

					// Every top-level key of the result object is copied into the form properties,
					// so the factory can read them through setFormProperties.
					JsonObject propBean = responseResultElement.getAsJsonObject();
					for (Map.Entry<String, JsonElement> entry : propBean.entrySet()) {
						formBean.addFormProperty(entry.getKey(), entry.getValue());
					}

					// Properties must be set on the factory before create is called for any
					// resource.
					FieldFactory fieldFactory = new FieldFactory(formBean.fontSize);
					fieldFactory.setFormProperties(formBean.formProperties);

					JsonArray resourceArray = responseResultElement
							.getAsJsonObject()
							.getAsJsonArray("resources");
					// Each resource JSON is matched by its "id" to a bean resource, and that
					// resource's "controls" array is converted to an org.json JSONArray for the
					// factory.
					for (JsonElement source : resourceArray) {
						String sourceId = source.getAsJsonObject().get(
								"id").getAsString();

						for (ResourceBean resource : formBean.resources) {
							// Runs for every bean resource on every pass of the outer loop, so
							// each resource ends up with ancestorResourceId equal to its own id.
							resource.ancestorResourceId = resource.id;
							if (resource.id.equals(sourceId)) {
								JSONArray jsonArray = new JSONArray(source
										.getAsJsonObject()
										.get("controls")
										.toString());

								resource.fieldList = fieldFactory.create(
										jsonArray, resource,
										formBean.contractStatus);
                                // The group is read from the factory right after create, so it
                                // belongs to this resource's fields.
                                resource.group = fieldFactory
                                        .getCheckBaseGroup();

								// attach the events declared on each control to the matching fields
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject element = jsonArray
											.getJSONObject(i);
									// A control without an "events" key makes getJSONArray throw
									// JSONException, and the whole form is then reported as
									// "parsingErr".
									JSONArray event = element
											.getJSONArray("events");
									// fieldValue defaults to "", so a control with fieldId "a" and
									// no fieldValue matches only a field whose fieldId is "a" and
									// whose fieldValue is "".
									String fieldId, fieldValue = "";
									if (event.length() > 0) {
										fieldId = element
												.getString("fieldId");
										if (element.has("fieldValue")) {
											fieldValue = element
                                                    .getString("fieldValue");
										}
										for (AbstractField field : resource.fieldList) {
											if (field.fieldId.equals(fieldId)
													&& field.fieldValue
															.equals(fieldValue)) {
												for (int j = 0; j < event
														.length(); j++) {
													EventFactory eventFactory = new EventFactory();
													BaseEvent baseEvent = eventFactory
															.create(event
																	.getJSONObject(j));
													// Null events are skipped. HttpTouch and PostTouch
													// events both mark the field as touchable. Email
													// events go to sendEvent, HttpTouch events to
													// touchEvents, and every other type, PostTouch
													// included, goes to fieldEvents.
													if (baseEvent != null) {
														if (baseEvent instanceof HttpTouchEvent
																|| baseEvent instanceof PostTouchEvent) {
															field.isTouch = true;
														}
														if (baseEvent instanceof EmailEvent) {
															field.sendEvent
																	.add(baseEvent);
														} else if (baseEvent instanceof HttpTouchEvent) {
															field.touchEvents
																	.add(baseEvent);
														} else {
                                                            field.fieldEvents
																	.add(baseEvent);
														}
													}
												}
											}
										}
									}

								}
							}
						}

					}

					// The sequence name is kept only when the sequence type is exactly "INTERNAL";
					// any other value clears it.
					if (!formBean.formSequenceType.equals("INTERNAL")) {
						formBean.sequenceName = null;
					}

					if (formBean.resources.size() > 0) {
						// Sorted before image download, so resources are in page order.
						Collections.sort(formBean.resources);
						getResourceImages(
								"CONTENT_DOWNLOADER_FORM",
								formBean, callBack);
					} else {
						isWorking = false;
						callBack.downloadFormCallBack(
								false, "noResource", null);
					}

				} catch (JsonParseException e) {
					e.printStackTrace();
					isWorking = false;
					Log.e(context.getPackageName(), "JSON Parsing Exception");
					Log.e(context.getPackageName(), e.getMessage());
					callBack.downloadFormCallBack(false,
							"parsingErr", null);

				} catch (JSONException e) {
					e.printStackTrace();
					isWorking = false;
					Log.e(context.getPackageName(), "JSON Parsing Exception");
					Log.e(context.getPackageName(), e.getMessage());
					callBack.downloadFormCallBack(false,
							"parsingErr", null);

				}
			} else {
				String message = jsonParsingUtil
						.getResponseMessage();
				// With an invalid token the task returns "" without calling back; otherwise the
				// server message is passed on with a null bean.
				if (!DuplicateLoginUtil.isValidToken(context, message)) {
					return "";
				}
				callBack.downloadFormCallBack(false, message,
						null);
			}
			return null;
		}
	}

	/**
	 * Nothing to initialise; the shared login and server data come from the base class.
	 */
	@Override
	protected void init() {
	}

}
