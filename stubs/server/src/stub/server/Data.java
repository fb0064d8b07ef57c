// Part of the stand-in for the app's e-form server (see Main): the data folder it serves (users, forms, brochures, notices, zip codes).
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Data {
	final JsonObject server;
	final String workspace;
	final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
	final Map<String, JsonObject> forms = new LinkedHashMap<String, JsonObject>();
	final Map<String, JsonObject> brochures = new LinkedHashMap<String, JsonObject>();
	/** Page images and brochure PDFs by resource id. */
	final Map<String, File> resources = new HashMap<String, File>();
	/** Rows of zipcodes.csv: country, zipcode, city, address1, address2, road. */
	final List<String[]> zipcodes = new ArrayList<String[]>();

	Data(File dir) throws IOException {
		server = read(new File(dir, "server.json")).getAsJsonObject();
		workspace = server.get("workspace").getAsString();
		for (JsonElement user : server.getAsJsonArray("users")) {
			users.put(user.getAsJsonObject().get("userId").getAsString(), user.getAsJsonObject());
		}
		load(new File(dir, "forms"), forms);
		load(new File(dir, "brochures"), brochures);
		String[] lines = new String(Request.readAll(new FileInputStream(new File(dir, "zipcodes.csv"))), Request.UTF8).split("\r?\n");
		for (int i = 1; i < lines.length; i++) {
			if (!lines[i].trim().isEmpty()) zipcodes.add(lines[i].split(",", -1));
		}
	}

	private void load(File folder, Map<String, JsonObject> into) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File file : files) {
			if (!file.getName().endsWith(".json")) continue;
			JsonObject item = read(file).getAsJsonObject();
			into.put(item.get("id").getAsString(), item);
			for (JsonElement resource : item.getAsJsonArray("resources")) {
				JsonObject r = resource.getAsJsonObject();
				resources.put(r.get("id").getAsString(), new File(folder, r.get("fileName").getAsString()));
			}
		}
	}

	static JsonElement read(File file) throws IOException {
		return JsonParser.parseString(new String(Request.readAll(new FileInputStream(file)), Request.UTF8));
	}

	/** The form's page with this resource id, or null. */
	JsonObject page(JsonObject form, String resourceId) {
		for (JsonElement resource : form.getAsJsonArray("resources")) {
			if (resource.getAsJsonObject().get("id").getAsString().equals(resourceId)) return resource.getAsJsonObject();
		}
		return null;
	}

	/**
	 * Address rows in the shapes the app lists: Japanese rows (zipcode, city and two address parts) or Korean
	 * rows (addressType, the two halves of the zip code and the lot or road address).
	 */
	JsonArray searchAddresses(String zipcode, String location, String city, String keyword, String addressType) {
		JsonArray rows = new JsonArray();
		boolean japan = zipcode != null || "japan".equals(location);
		String key = keyword == null ? "" : keyword.toLowerCase();
		for (String[] z : zipcodes) {
			if (!z[0].equals(japan ? "jp" : "kr")) continue;
			JsonObject row = new JsonObject();
			if (zipcode != null) {
				if (!z[1].startsWith(zipcode.replace("-", ""))) continue;
			} else if (japan) {
				if (!z[2].equalsIgnoreCase(city) || !(z[3] + z[4]).toLowerCase().contains(key)) continue;
			} else if ("2".equals(addressType) ? !z[5].toLowerCase().contains(key)
					: !z[1].startsWith(key) && !(z[3] + " " + z[4]).toLowerCase().contains(key)) {
				continue;
			}
			if (japan) {
				row.addProperty("zipcode", z[1]);
				row.addProperty("city_kanji", z[2]);
				row.addProperty("ad1_kanji", z[3]);
				row.addProperty("ad2_kanji", z[4]);
			} else {
				row.addProperty("addressType", addressType);
				row.addProperty("zipcode1", z[1].substring(0, 3));
				row.addProperty("zipcode2", z[1].substring(3));
				row.addProperty("newAddress", z[2] + " " + z[3] + " " + ("2".equals(addressType) ? z[5] : z[4]));
			}
			rows.add(row);
		}
		return rows;
	}

	/** The full address of an exact zip code, or "". */
	String address(String zipcode) {
		for (String[] z : zipcodes) {
			if (z[1].equals(zipcode.replace("-", ""))) {
				return z[2] + " " + z[3] + " " + (z[5].isEmpty() ? z[4] : z[5]);
			}
		}
		return "";
	}
}
