// Part of the stand-in for the app's e-form server (see Main): contracts received, with their files kept in a temp folder.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Contracts {
	private static final String COMPLETE = "complete";
	private static final String[] FOLDERS = {"CH", "AT", "VO", "SG", "IM"};

	private final Data data;
	private final File dir;
	private final Map<String, Contract> contracts = new LinkedHashMap<String, Contract>();
	/** Attachment and voice files by id. */
	private final Map<String, File> files = new HashMap<String, File>();
	private int count;

	private static final class Contract {
		String root, userId, formId, title, sequenceName, sequenceValue, status = "writing";
		boolean cancelRequested, smsCompleted;
		long created = System.currentTimeMillis();
		JsonObject sms = new JsonObject();
		/** Pages received, as form resources with the values filled in, by the form's resource id. */
		final Map<String, JsonObject> chapters = new LinkedHashMap<String, JsonObject>();
		final JsonObject attachments = new JsonObject();
		final JsonObject voices = new JsonObject();
		final JsonObject signs = new JsonObject();
		final JsonObject images = new JsonObject();
		final List<String> emails = new ArrayList<String>();
	}

	Contracts(Data data, File dir) {
		this.data = data;
		this.dir = dir;
	}

	JsonObject open(Request r, String userId) {
		JsonObject user = data.users.get(userId);
		if (!user.get("admin").getAsBoolean() && !user.get("dataUploadClient").getAsBoolean()) {
			return Main.reply(false, "No permission to upload contracts.");
		}
		if (!Accounts.contractRoot(userId).equals(r.get("folderId"))) {
			return Main.reply(false, "The contract folder does not exist.");
		}
		if (!data.forms.containsKey(r.get("formId"))) {
			return Main.reply(false, "The form has been removed.");
		}
		Contract c = create(userId, r.get("formId"), r);
		c.sequenceName = r.get("sequence");
		JsonObject reply = Main.reply(true, "contract opened");
		reply.add("contractFolders", paths(c));
		return reply;
	}

	/** A renewal: a new version of a completed contract, which replaces it once marked complete. */
	JsonObject update(String root, Request r, String userId) {
		Contract old = own(root, userId);
		if (old == null || !COMPLETE.equals(old.status)) {
			return Main.reply(false, "The contract does not exist.");
		}
		Contract c = create(userId, old.formId, r);
		c.sequenceName = old.sequenceName;
		return Main.reply(true, "contract updated", paths(c));
	}

	private Contract create(String userId, String formId, Request r) {
		Contract c = new Contract();
		c.root = String.format("CT%04d", ++count);
		c.userId = userId;
		c.formId = formId;
		c.title = r.get("title");
		c.sequenceValue = r.get("seqValue");
		for (String key : new String[] {"smsName", "smsGender", "smsBirthday", "smsPhoneNumber", "smsTelecommunicationCompany", "smsTime"}) {
			c.sms.addProperty(key, r.get(key));
		}
		contracts.put(c.root, c);
		new File(dir, c.root).mkdirs();
		return c;
	}

	private static JsonObject paths(Contract c) {
		JsonObject p = new JsonObject();
		p.addProperty("contractRoot", c.root);
		String[] keys = {"chaptersFolderId", "attachmentsFolderId", "voiceFolderId", "signFoldersFolderId", "imageControlFolderId"};
		for (int i = 0; i < keys.length; i++) {
			p.addProperty(keys[i], c.root + "-" + FOLDERS[i]);
		}
		return p;
	}

	private Contract own(String root, String userId) {
		Contract c = contracts.get(root);
		return c != null && c.userId.equals(userId) ? c : null;
	}

	private Contract folder(String folderId, String kind, String userId) {
		int dash = folderId.lastIndexOf('-');
		if (dash < 0 || !folderId.substring(dash + 1).equals(kind)) return null;
		Contract c = own(folderId.substring(0, dash), userId);
		return c != null && !COMPLETE.equals(c.status) ? c : null;
	}

	/** One page: its rendered image and the values of its fields, applied to a copy of the form's page. */
	JsonObject chapter(String folderId, Request r, String userId) throws IOException {
		Contract c = folder(folderId, "CH", userId);
		if (c == null) return Main.reply(false, "The chapter folder does not exist.");
		JsonObject page = data.page(data.forms.get(c.formId), r.get("ancestorResourceId"));
		Request.Part image = r.files.get("@file");
		if (page == null || image == null) return Main.reply(false, "The page or its image is missing.");
		JsonObject chapter = page.deepCopy();
		JsonObject previous = c.chapters.get(r.get("ancestorResourceId"));
		chapter.addProperty("id", previous != null ? previous.get("id").getAsString() : String.format("CP%04d", ++count));
		chapter.addProperty("ancestorResourceId", r.get("ancestorResourceId"));
		chapter.addProperty("order", Main.number(r.get("resourceOrder")));
		chapter.addProperty("createdOrder", Main.number(r.get("createdOrder")));
		chapter.addProperty("isCheckedGPS", Boolean.parseBoolean(r.get("isCheckedGPS")));
		JsonObject attributes = new JsonObject();
		JsonObject status = r.params.containsKey("fieldStatus")
				? JsonParser.parseString(r.get("fieldStatus")).getAsJsonObject() : new JsonObject();
		for (JsonElement element : chapter.getAsJsonArray("controls")) {
			JsonObject control = element.getAsJsonObject();
			String type = control.get("type").getAsString();
			String fieldId = control.get("fieldId").getAsString();
			String value = r.params.get(fieldId);
			if ("check".equals(type)) {
				attributes.add(fieldId, value != null ? JsonParser.parseString(value) : new JsonArray());
			} else if ("radio".equals(type)) {
				if (value != null) attributes.addProperty(fieldId, value);
			} else if (value != null && !"sign".equals(type) && !"image".equals(type)) {
				control.addProperty("value", value);
			}
			JsonElement state = status.get(fieldId + "&" + control.get("fieldName").getAsString());
			if (state != null) {
				control.add("required", state.getAsJsonObject().get("required"));
				control.add("active", state.getAsJsonObject().get("active"));
			}
		}
		chapter.add("attributes", attributes);
		write(new File(dir, c.root + "/" + chapter.get("id").getAsString() + ".jpg"), image.data);
		c.chapters.put(r.get("ancestorResourceId"), chapter);
		return Main.reply(true, "chapter registered");
	}

	/** An attachment (photo) or a voice record, kept under a new id. */
	JsonObject file(String folderId, Request r, String userId, boolean voice) throws IOException {
		Contract c = folder(folderId, voice ? "VO" : "AT", userId);
		Request.Part part = r.files.get("@file");
		if (c == null || part == null) return Main.reply(false, "The folder or the file is missing.");
		String id = String.format(voice ? "VO%04d" : "AT%04d", ++count);
		File file = new File(dir, c.root + "/" + id + "-" + safe(part.fileName));
		write(file, part.data);
		files.put(id, file);
		JsonObject item = new JsonObject();
		item.addProperty("id", id);
		item.addProperty("fileName", part.fileName);
		item.addProperty("order", Main.number(r.get("resourceOrder")));
		if (voice) {
			JsonObject created = new JsonObject();
			created.addProperty("time", System.currentTimeMillis());
			item.add("created", created);
		}
		(voice ? c.voices : c.attachments).add(id, item);
		return Main.reply(true, voice ? "voice registered" : "attachment registered");
	}

	/** A signature or an image field's picture, kept by page and field. */
	JsonObject fieldImage(String folderId, Request r, String userId, boolean sign) throws IOException {
		Contract c = folder(folderId, sign ? "SG" : "IM", userId);
		Request.Part part = r.files.get("@file");
		if (c == null || part == null) return Main.reply(false, "The folder or the file is missing.");
		String key = r.get("resourceId") + "&" + r.get("fieldId");
		write(new File(dir, c.root + "/" + (sign ? "sign-" : "image-") + safe(key)), part.data);
		JsonObject attributes = new JsonObject();
		attributes.addProperty("resourceId", r.get("resourceId"));
		attributes.addProperty("fieldId", r.get("fieldId"));
		JsonObject item = new JsonObject();
		item.add("attributes", attributes);
		(sign ? c.signs : c.images).add(key, item);
		return Main.reply(true, sign ? "sign registered" : "image registered");
	}

	JsonObject complete(Request r, String userId) {
		Contract c = own(r.get("contractId"), userId);
		if (c == null || COMPLETE.equals(c.status)) return Main.reply(false, "The contract does not exist.");
		if (c.chapters.size() < data.forms.get(c.formId).getAsJsonArray("resources").size()) {
			return Main.reply(false, "Pages of the contract are missing.");
		}
		c.status = COMPLETE;
		c.smsCompleted = Boolean.parseBoolean(r.get("smsCompleted"));
		Contract original = own(r.get("originalContractId"), userId);
		if (original != null) original.status = "deleted (renewed by " + c.root + ")";
		Main.log("contract " + c.root + " completed by " + userId + " (" + c.title + ")");
		return Main.reply(true, "completed");
	}

	/** No mail gateway: the request is recorded on the contract and logged. */
	JsonObject email(Request r, String userId) {
		Contract c = own(r.get("contractId"), userId);
		if (c == null || r.get("email").isEmpty()) return Main.reply(false, "The contract or the address is missing.");
		c.emails.add(r.get("email"));
		Main.log("mail of contract " + c.root + " to " + r.get("email"));
		return Main.reply(true, "mail requested");
	}

	JsonObject cancel(String root, String userId) {
		Contract c = own(root, userId);
		if (c == null || !COMPLETE.equals(c.status)) return Main.reply(false, "The contract does not exist.");
		if (c.cancelRequested) return Main.reply(false, "Cancellation was already requested.");
		c.cancelRequested = true;
		return Main.reply(true, "cancellation requested");
	}

	/** Completed contracts of the user, newest first, filtered by the search and the created date (yyyy/MM/dd, inclusive). */
	JsonObject list(Request r, String userId) {
		List<Contract> found = new ArrayList<Contract>();
		String searcher = r.get("searcher").toLowerCase();
		long from, to;
		try {
			SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
			from = r.get("startDate").isEmpty() ? Long.MIN_VALUE : day.parse(r.get("startDate")).getTime();
			to = r.get("endDate").isEmpty() ? Long.MAX_VALUE : day.parse(r.get("endDate")).getTime() + 24L * 3600 * 1000 - 1;
		} catch (ParseException e) {
			return Main.reply(false, "Bad date: " + e.getMessage());
		}
		for (Contract c : contracts.values()) {
			if (!c.userId.equals(userId) || c.status.equals("writing") || c.created < from || c.created > to) continue;
			if (!r.get("formId").isEmpty() && !r.get("formId").equals(c.formId)) continue;
			String text = "folder:@title".equals(r.get("searchType")) ? c.title + " " + formName(c)
					: "folder:@sequence".equals(r.get("searchType")) ? c.sequenceValue : values(c);
			if (text.toLowerCase().contains(searcher)) found.add(c);
		}
		Collections.sort(found, new Comparator<Contract>() {
			@Override
			public int compare(Contract a, Contract b) {
				return a.created != b.created ? (a.created > b.created ? -1 : 1) : b.root.compareTo(a.root);
			}
		});
		JsonArray result = new JsonArray();
		for (Contract c : Main.page(found, r)) {
			JsonObject form = data.forms.get(c.formId);
			JsonObject item = new JsonObject();
			item.addProperty("contractRoot", c.root);
			item.addProperty("formId", c.formId);
			item.addProperty("formName", formName(c));
			item.addProperty("title", c.title);
			item.addProperty("status", c.status);
			item.addProperty("cancelRequested", c.cancelRequested);
			item.addProperty("created", c.created);
			item.addProperty("sequenceValue", c.sequenceValue);
			item.add("optimizeRate", form.get("optimizeRate"));
			item.add("showGPS", form.get("requiredGPS"));
			item.add("useAuthCheck", form.get("useAuthCheck"));
			item.add("isFullRecording", form.get("isFullRecording"));
			item.add("preparedContractPath", paths(c));
			item.add("attachments", c.attachments);
			item.add("images", c.images);
			item.add("signs", c.signs);
			item.add("voices", c.voices);
			result.add(item);
		}
		return Main.reply(true, "", result);
	}

	/** The field values of all pages, for the "meta" search. */
	private static String values(Contract c) {
		StringBuilder text = new StringBuilder();
		for (JsonObject chapter : c.chapters.values()) {
			text.append(chapter.get("attributes")).append('\n');
			for (JsonElement control : chapter.getAsJsonArray("controls")) {
				JsonElement value = control.getAsJsonObject().get("value");
				if (value != null) text.append(value.getAsString()).append('\n');
			}
		}
		return text.toString();
	}

	private String formName(Contract c) {
		return data.forms.get(c.formId).get("name").getAsString();
	}

	/** The pages of a contract with their values, for copying or renewing it. */
	JsonObject meta(String root, String userId) {
		Contract c = own(root, userId);
		if (c == null || !COMPLETE.equals(c.status)) return Main.reply(false, "The contract does not exist.");
		JsonObject form = data.forms.get(c.formId);
		JsonObject sequence = new JsonObject();
		sequence.add("formSequenceType", form.get("formSequenceType"));
		sequence.addProperty("sequence", c.sequenceName);
		if (form.has("httpOption")) sequence.add("httpOption", form.get("httpOption"));
		JsonObject reply = Main.reply(true, "", meta(c));
		reply.add("sequence", sequence);
		return reply;
	}

	private static JsonObject meta(Contract c) {
		JsonObject result = new JsonObject();
		for (JsonObject chapter : c.chapters.values()) {
			result.add(chapter.get("id").getAsString(), chapter);
		}
		return result;
	}

	/** An attachment or voice file by id, or null. */
	File attachment(String id, String userId) {
		File file = files.get(id);
		return file != null && own(file.getParentFile().getName(), userId) != null ? file : null;
	}

	/** A stored signature or image field picture, or null. */
	File storedImage(String folderId, Request r, String userId, boolean sign) {
		int dash = folderId.lastIndexOf('-');
		Contract c = dash < 0 ? null : own(folderId.substring(0, dash), userId);
		if (c == null || !folderId.endsWith(sign ? "-SG" : "-IM")) return null;
		File file = new File(dir, c.root + "/" + (sign ? "sign-" : "image-") + safe(r.get("resourceId") + "&" + r.get("fieldId")));
		return file.isFile() ? file : null;
	}

	private static String safe(String name) {
		return name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private static void write(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}
