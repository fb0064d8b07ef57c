package net.fenvedex.eform.databeans;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.CheckBase;
import net.fenvedex.eform.model.ImageField;
import net.fenvedex.eform.model.SignField;

/**
 * App-wide state: device class, online/offline mode, and the fields, check groups and pen strokes
 * of the form being filled, keyed by resource (page) id.
 */
public final class AppData {

	public static boolean isTabletDevice;
	public static boolean isOfflineMode;

	/**
	 * Keyed by resource id. The values are the page's own lists, so changes through either side
	 * show in both.
	 */
	public static HashMap<String, ArrayList<AbstractField>> fieldListMap = new HashMap<String, ArrayList<AbstractField>>();
	public static HashMap<String, HashMap<String, ArrayList<CheckBase>>> checkBaseGroupMap = new HashMap<String, HashMap<String, ArrayList<CheckBase>>>();

	public static HashMap<String, ArrayList<DrawData>> drawMap = new HashMap<String, ArrayList<DrawData>>();
	public static HashMap<String, ArrayList<DrawData>> drawUndoMap = new HashMap<String, ArrayList<DrawData>>();
	public static HashMap<String, ArrayList<DrawData>> drawRedoMap = new HashMap<String, ArrayList<DrawData>>();

	private AppData() {
	}

	/** Tablet when the smallest screen width is at least 600dp. */
	public static boolean isTabletDevice(Context context) {
		// 600dp is the usual tablet threshold.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Registers each page's fields and check groups, as built by FieldFactory, and its pen stroke
	 * lists, so fields, events and drafts find them by resource id and share the page's lists.
	 */
	public static void initFillFormData(Activity activity, List<ResourceBean> resources) {
		if (drawMap == null) drawMap = new HashMap<String, ArrayList<DrawData>>();
		if (drawUndoMap == null) drawUndoMap = new HashMap<String, ArrayList<DrawData>>();
		if (drawRedoMap == null) drawRedoMap = new HashMap<String, ArrayList<DrawData>>();
		// The application must be an EFormApplication, or this cast throws.
		EFormApplication app = (EFormApplication) activity.getApplication();
		for (ResourceBean resource : resources) {
			// A page id seen again replaces its earlier entries.
			fieldListMap.put(resource.id, resource.fieldList);
			checkBaseGroupMap.put(resource.id, resource.group);
			drawMap.put(resource.id, resource.drawList);
			drawUndoMap.put(resource.id, resource.drawUndoList);
			drawRedoMap.put(resource.id, resource.drawRedoList);
			// A renewal's downloaded signatures and image-field pictures go onto their fields, named by
			// the page they were sent from: this page or the form page it was made from.
			for (AbstractField field : resource.fieldList) {
				for (ContractItem.SignResource sign : app.signList) {
					// Each match overwrites, so a later list entry for the same field wins.
					if (field instanceof SignField && isSentFrom(resource, field, sign.resourceId, sign.fieldId)) ((SignField) field).signData = sign.data;
				}
				for (ContractItem.ImageResource image : app.imageList) {
					if (field instanceof ImageField && isSentFrom(resource, field, image.resourceId, image.fieldId)) ((ImageField) field).imageData = image.data;
				}
			}
		}
		// Applied once, so a screen made again keeps what was signed since.
		app.signList.clear();
		app.imageList.clear();
	}

	private static boolean isSentFrom(ResourceBean resource, AbstractField field, String resourceId, String fieldId) {
		// resourceId must not be null. The field must match by id, sent from this page or from its
		// ancestorResourceId.
		return field.fieldId.equals(fieldId) && (resourceId.equals(resource.id) || resourceId.equals(resource.ancestorResourceId));
	}
}
