/*
 * Manages the downloaded covers and their content for the current server, as kept by
 * DownloadedItemManager. getBrochureItems and getFormItems filter the stored covers by type. Any
 * cover lacking a name or description gets it from "<id>.json" in the resource folder and is saved
 * back; covers whose file fails are dropped. loadItem runs LoadItem in the background, which
 * parses the same JSON and reports through OnLoadItemListener: a brochure resolves to a file under
 * the external "brochures" directory, and a form becomes a FormBean with fields and events.
 * ItemLoader runs one of the two list methods off the main thread. Every store access is scoped by
 * PublicDataContainer.currentServerData.
 */
package net.fenvedex.eform.main.content.browser;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.factory.FieldFactory;
import net.fenvedex.eform.model.reference.eventfactories.BaseEvent;
import net.fenvedex.eform.model.reference.eventfactories.EventFactory;
import net.fenvedex.eform.util.ResourceFileController;
import net.fenvedex.eform.util.database.DownloadedItemManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfoManager {

	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_RESOURCES = "resources";
	private static final String JSON_KEY_RESULT = "result";
	private static final String JSON_KEY_SUCCESS = "success";
	private static final String JSON_KEY_MESSAGE = "msg";
	/**
	 * The name and desc keys are also used for form covers, not only brochures.
	 */
	private static final String JSON_KEY_BROCHURE_NAME = "name";
	private static final String JSON_KEY_BROCHURE_DESC = "desc";
	private static final String JSON_KEY_RESOURCE = "resource";
	private static final String JSON_KEY_FILE_NAME = "fileName";

	/**
	 * Appended to the app's external files directory in loadBrochure.
	 */
	private static final String BROCHURE_DIR_NAME = "/brochures";

	private Context context;
	private OnLoadItemListener loadItemListener;
	DownloadedItemManager itemManager;

	public ItemInfoManager(Context context, OnLoadItemListener loadItemListener) {
		this.context = context;
		this.loadItemListener = loadItemListener;
		itemManager = new DownloadedItemManager(this.context);
	}

	/**
	 * Inserts the cover or updates it, depending on whether the store already has it for this
	 * server. It then always calls addInfo; the declared IOException reaches the caller.
	 */
	public void saveItem(BaseCoverBean baseCoverBean) throws IOException {
		if (itemManager.hasItem(PublicDataContainer.currentServerData,
				baseCoverBean)) {
			itemManager.update(PublicDataContainer.currentServerData,
					baseCoverBean);
		} else {
			itemManager.add(PublicDataContainer.currentServerData,
					baseCoverBean);
		}

		itemManager.addInfo(PublicDataContainer.currentServerData,
				baseCoverBean);
	}

	/**
	 * Both type-specific getters remove entries from the returned list in place.
	 */
	private List<BaseCoverBean> getItemList() {
		return itemManager
				.getDownloadedItems(PublicDataContainer.currentServerData);
	}

	public List<BaseCoverBean> getBrochureItems() {
		List<BaseCoverBean> beans = getItemList();

		// Walks backwards so that removing index i does not shift any index still to be visited.
		for (int i = beans.size() - 1; i >= 0; i--) {
			if (beans.get(i) instanceof FormCoverBean) {
				beans.remove(i);
			}
		}

		for (int i = beans.size() - 1; i >= 0; i--) {
			// The cast relies on the first pass having removed every form cover.
			BrochureCoverBean brochureCoverBean = (BrochureCoverBean) beans
					.get(i);
			// Covers that already have both name and desc are kept without reading any file.
			if (brochureCoverBean.name == null || brochureCoverBean.desc == null) {
				String fileName = String.format("%s.json",
						brochureCoverBean.id);
				File resourceFile = new File(ResourceFileController
						.getResourceFolder(context).getAbsolutePath(), fileName);

				try {
					JsonObject json = (JsonObject) new JsonParser()
							.parse(new FileReader(resourceFile));

					// A cover survives only if its JSON has a non-empty resources array, a
					// non-null name and a non-null desc. The filled fields are saved with addInfo
					// so later calls skip the file. For example, {"resources": [], ...} removes
					// the cover.
					if (json.getAsJsonArray(JSON_KEY_RESOURCES).size() > 0) { // resources.length > 0
						if (!json.get(JSON_KEY_BROCHURE_NAME).isJsonNull()) { // name is not null
							brochureCoverBean.name = json.get(
									JSON_KEY_BROCHURE_NAME).getAsString();
							if (!json.get(JSON_KEY_BROCHURE_DESC).isJsonNull()) { // desc is not null
								brochureCoverBean.desc = json.get(
										JSON_KEY_BROCHURE_DESC).getAsString();
								itemManager.addInfo(
										PublicDataContainer.currentServerData,
										brochureCoverBean);
							} else {
								// desc is null
								beans.remove(i);
							}
						} else {
							// name is null
							beans.remove(i);
						}
					} else {
						// resources is empty
						beans.remove(i);
					}
				} catch (IOException e) {
					// json file could not be read
					e.printStackTrace();
					// A missing or unreadable resource file drops the cover from the result.
					beans.remove(i);
				} catch (JsonParseException e) {
					e.printStackTrace();
					// A malformed JSON file also drops the cover.
					beans.remove(i);
				}
			}
		}

		return beans;
	}

	/**
	 * Returns only form covers, filling a missing name or desc from "<id>.json"; a file that can't
	 * be read or parsed, or has a JSON null name or desc, drops the cover.
	 */
	public List<BaseCoverBean> getFormItems() {
		List<BaseCoverBean> beans = getItemList();

		for (int i = beans.size() - 1; i >= 0; i--) {
			if (beans.get(i) instanceof BrochureCoverBean) {
				beans.remove(i);
			}
		}

		for (int i = beans.size() - 1; i >= 0; i--) {
			BaseCoverBean current = beans.get(i);
			FormCoverBean formCoverBean = (FormCoverBean) current;
			// Unlike brochures, the resources array is not checked here; only name and desc are
			// read.
			if (current.name == null || current.desc == null) {
				String fileName = String.format("%s.json", formCoverBean.id);
				File resourceFile = new File(ResourceFileController
						.getResourceFolder(context).getAbsolutePath(), fileName);

				try {
					JsonParser parser = new JsonParser();
					JsonObject jsonObject = parser.parse(
							new FileReader(resourceFile)).getAsJsonObject();

					formCoverBean.name = jsonObject.get(JSON_KEY_BROCHURE_NAME)
							.getAsString();
					formCoverBean.desc = jsonObject.get(JSON_KEY_BROCHURE_DESC)
							.getAsString();

					// Saving the filled values means the next listing does not need to read this
					// file again.
					itemManager.addInfo(
							PublicDataContainer.currentServerData, formCoverBean);

				} catch (IOException e) {
					e.printStackTrace();
					beans.remove(i);
				} catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
					// malformed content, or a JSON null name or desc
					e.printStackTrace();
					beans.remove(i);
				}
			}
		}

		return beans;
	}

	/**
	 * Returns immediately; the result arrives only through the OnLoadItemListener callbacks.
	 */
	public void loadItem(BaseCoverBean coverBean) {
		new LoadItem().execute(coverBean);
	}

	class LoadItem extends AsyncTask<BaseCoverBean, Void, BaseCoverBean> {
		/**
		 * Set in doInBackground and read again by onCancelled to report a failure of the matching
		 * type.
		 */
		private BaseCoverBean currentItem;
		private boolean isBrochureType;

		@Override
		protected BaseCoverBean doInBackground(BaseCoverBean... params) {
			currentItem = params[0];

			isBrochureType = currentItem instanceof BrochureCoverBean;

			// The id field is read from the concrete cover type, since BaseCoverBean is used here
			// without one.
			String fileName = isBrochureType ? String.format("%s.json",
					((BrochureCoverBean) currentItem).id) : String.format(
					"%s.json", ((FormCoverBean) currentItem).id);

			File resourceFile = new File(
					ResourceFileController.getResourceFolder(context)
							.getAbsolutePath(), fileName);

			JsonParser parser = new JsonParser();
			JsonElement jsonElement = null;

			// Any failure leaves jsonElement null, which the branches below report as an
			// unsuccessful load.
			try {
				jsonElement = parser.parse(new FileReader(resourceFile));
			} catch (Exception e) {
				// resource file missing or unreadable; handled below as a failed load.
			}

			if (isBrochureType) {
				if (jsonElement == null) {
					loadItemListener.onLoadBrochure(false,
							(BrochureCoverBean) currentItem, null);
				} else {
					loadBrochure((BrochureCoverBean) currentItem, jsonElement);
				}
			} else {
				if (jsonElement == null) {
					loadItemListener.onLoadForm(false, null);
				} else {
					loadForm(jsonElement);
				}
			}

			// The return value is unused; the outcome has already been sent through the listener
			// calls above.
			return null;
		}

		@Override
		protected void onPostExecute(BaseCoverBean baseCoverBean) {
			super.onPostExecute(baseCoverBean);

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// If cancellation comes before doInBackground sets the fields, isBrochureType is still
			// false, so a form failure is reported.
			if (isBrochureType) {
				loadItemListener.onLoadBrochure(false,
						(BrochureCoverBean) currentItem, null);
			} else {
				loadItemListener.onLoadForm(false, null);
			}
		}
	}

	private void loadBrochure(BrochureCoverBean brochureCoverBean,
			JsonElement jsonElement) {
		JsonArray resourceArray = jsonElement.getAsJsonObject().getAsJsonArray(
				JSON_KEY_RESOURCES);

		File externalDir = context.getExternalFilesDir(null);
		// With no external storage directory available, the brochure load is reported as failed.
		if (externalDir == null) {
			loadItemListener.onLoadBrochure(false, brochureCoverBean, null);
			return;
		}
		File dir = new File(externalDir.getAbsoluteFile()
				+ BROCHURE_DIR_NAME);
		String dirPath = new String(dir.getAbsolutePath());

		Iterator<JsonElement> iterator = resourceArray.iterator();
		// Only the first resource entry's fileName is used. With an empty resources array neither
		// branch runs and no listener call is made.
		if (iterator.hasNext()) {
			JsonObject object = iterator.next().getAsJsonObject();
			String fileName = object.get(JSON_KEY_FILE_NAME).getAsString();
			File brochureFile = new File(dirPath, fileName);

			// The brochure must already exist as a regular file in the brochures directory to
			// count as loaded.
			if (brochureFile.isFile()) {
				loadItemListener.onLoadBrochure(true, brochureCoverBean,
						brochureFile);
			} else {
				loadItemListener.onLoadBrochure(false, brochureCoverBean, null);
			}
		}
	}

	private void loadForm(JsonElement jsonElement) {

		try {
			Gson gson = new Gson();
			// Gson maps the top-level object onto FormBean. The contract status is set to NORMAL
			// before any fields are built, because fieldFactory.create receives it.
			FormBean formBean = gson.fromJson(jsonElement, FormBean.class);
			formBean.contractStatus = ContractStatus.NORMAL;

			// Every top-level key is also kept as a form property and passed to the FieldFactory.
			for (Map.Entry<String, JsonElement> entry : jsonElement
					.getAsJsonObject().entrySet()) {
				formBean.addFormProperty(entry.getKey(), entry.getValue());
			}

			// Field만들기
			FieldFactory fieldFactory = new FieldFactory(formBean.fontSize);
			fieldFactory.setFormProperties(formBean.formProperties);

			JsonArray resources = jsonElement.getAsJsonObject().getAsJsonArray(
					ItemInfoManager.JSON_KEY_RESOURCES);

			// Each resource object in the JSON is matched by id to a ResourceBean. The inner loop
			// also sets ancestorResourceId to the bean's own id on every pass.
			for (JsonElement resource : resources) {
				String resourceId = resource.getAsJsonObject()
						.get(JSON_KEY_ID).getAsString();

				for (ResourceBean r : formBean.resources) {
					r.ancestorResourceId = r.id;
					if (r.id.equals(resourceId)) {
						// The controls are re-parsed with org.json because both
						// FieldFactory.create and the event wiring below take a JSONArray.
						JSONArray controls = new JSONArray(resource
								.getAsJsonObject()
								.get("controls").toString());

						// field 리스트 만들기
						r.fieldList = fieldFactory.create(controls, r,
								formBean.contractStatus);

						// control들의 group ArrayList 가져오기
						r.group = fieldFactory.getCheckBaseGroup();

						// fieldId와 fieldValue가 같은 field에 events를 연결
						for (int j = 0; j < controls.length(); j++) {
							JSONObject o = controls.getJSONObject(j);

							// events 있으면, 만들어서 등록
							JSONArray events = o
									.getJSONArray("events");
							// Every control must have an "events" array; getJSONArray throws
							// JSONException when it is missing, and that fails the whole load.
							if (events.length() > 0) {
								String fieldId = o
										.getString("fieldId");
								// A missing fieldValue defaults to "", so such a control matches
								// fields whose value is empty.
								String fieldValue = o
										.has("fieldValue") ? o
										.getString("fieldValue")
										: "";

								for (AbstractField f : r.fieldList) {
									// Every field whose id and value both match gets its own
									// freshly created event objects.
									if (f.fieldId.equals(fieldId)
											&& f.fieldValue.equals(fieldValue)) {
										// 해당 field에 event들를 연결
										for (int k = 0; k < events.length(); k++) {
											EventFactory eventFactory = new EventFactory();
											BaseEvent event = eventFactory
													.create(events
															.getJSONObject(k));
											f.fieldEvents.add(event);
										}
									}
								}
							}
						}
					}
				}
			}
			// Orders resources by ResourceBean's natural ordering before the bean is handed over.
			Collections.sort(formBean.resources);

			loadItemListener.onLoadForm(true, formBean);
		} catch (JSONException e) {
			loadItemListener.onLoadForm(false, null);
		}
	}

	public interface OnLoadItemListener {
		void onLoadForm(boolean isSuccess, FormBean formBean);

		void onLoadBrochure(boolean isSuccess,
				BrochureCoverBean brochureCoverBean, File brochureFile);
	}

	/**
	 * Lists covers in the background: a browse type of 0 selects forms and any other value selects
	 * brochures. The result is delivered in onPostExecute.
	 */
	static class ItemLoader extends AsyncTask<Void, Void, List<BaseCoverBean>> {

		private ItemInfoManager infoManager;
		private int currentBrowseType;
		private OnItemsLoadListener itemsLoadListener;

		interface OnItemsLoadListener {
			void onItemsLoad(List<BaseCoverBean> itemList);
		}

		ItemLoader(ItemInfoManager infoManager, int currentBrowseType,
				OnItemsLoadListener itemsLoadListener) {
			this.infoManager = infoManager;
			this.currentBrowseType = currentBrowseType;
			this.itemsLoadListener = itemsLoadListener;
		}

		@Override
		protected List<BaseCoverBean> doInBackground(Void... params) {
			return currentBrowseType == 0 ? infoManager.getFormItems()
					: infoManager.getBrochureItems();
		}

		@Override
		protected void onPostExecute(List<BaseCoverBean> beans) {
			itemsLoadListener.onItemsLoad(beans);
		}
	}
}
