// Stand-in for the app's e-form server, which cannot be had: answers the app's requests on
// <address>/mobile/<workspace>/<path> from the data folder and its own state (not part of the app).
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Main {
	/** Form data holds this in place of the server's own address, for the rule and HTTP events forms define. */
	private static final String SERVER = "@SERVER@";
	private static final List<String> ID_ROOTS = Arrays.asList("resources", "forms", "brochures", "contracts", "attachments", "folders");
	private static final List<String> ACTIONS = Arrays.asList("open", "complete", "email");
	private static final List<String> BINARY = Arrays.asList("resources/%s", "attachments/%s", "folders/%s/images/download", "folders/%s/signs/download");

	private final HttpServer http;
	private final ExecutorService executor;
	private final File files;
	private final Data data;
	private final Accounts accounts;
	private final Contracts contracts;

	/** One HTTP answer. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** Arguments: [port (default 8765)] [data folder (default stubs/server/data)]. */
	public static void main(String[] args) throws IOException {
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		final Main server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, dataDir);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.stop();
			}
		});
		log("listening on loopback port " + server.port() + ", data " + dataDir + ", received files in " + server.files);
	}

	/** Starts the server on the loopback address; port 0 takes a free port. */
	public static Main start(int port, File dataDir) throws IOException {
		return new Main(port, dataDir);
	}

	private Main(int port, File dataDir) throws IOException {
		data = new Data(dataDir);
		files = Files.createTempDirectory("eform-stub-files").toFile();
		accounts = new Accounts(data);
		contracts = new Contracts(data, files);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newFixedThreadPool(4);
		http.setExecutor(executor);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Stops the server and deletes the files it received. */
	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		delete(files);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = new Request(exchange);
			synchronized (this) {
				reply = route(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = json(500, reply(false, "server_error: " + e));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0) exchange.getResponseBody().write(reply.body);
		exchange.close();
	}

	private Reply route(Request r) throws IOException {
		int mobile = r.path.indexOf("/mobile/");
		int ext = r.path.indexOf("/ext/");
		if (mobile < 0 && ext >= 0) {
			String name = r.path.substring(ext + 5);
			if (name.equals("corticon")) return Corticon.call(r.body, data.server.getAsJsonObject("rules"));
			if (!name.equals("address")) return json(404, reply(false, "page_not_found"));
			JsonObject address = new JsonObject();
			address.addProperty("address", data.address(r.get("zipcode")));
			return json(200, address);
		}
		String rest = mobile < 0 ? "" : r.path.substring(mobile + 8);
		int slash = rest.indexOf('/');
		if (slash < 0) return json(404, reply(false, "page_not_found"));
		String base = "http://" + r.host + r.path.substring(0, mobile);
		String workspace = rest.substring(0, slash);
		String[] segments = rest.substring(slash + 1).split("/");
		String id = "";
		if (segments.length > 1 && ID_ROOTS.contains(segments[0]) && !ACTIONS.contains(segments[1])) {
			id = segments[1];
			segments[1] = "%s";
		}
		StringBuilder joined = new StringBuilder();
		for (String segment : segments) {
			joined.append(joined.length() > 0 ? "/" : "").append(segment);
		}
		String route = joined.toString();

		if (route.equals("users/register")) return json(200, accounts.registerUser(r));
		if (!workspace.equals(data.workspace)) {
			JsonObject unknown = reply(false, Accounts.LICENCE_REFUSED);
			unknown.addProperty("notExisted", true);
			return json(500, unknown);
		}
		if (route.equals("device/register")) return json(200, reply(false, Accounts.DEVICE_REFUSED));
		if (route.equals("login")) return json(200, accounts.login(r));
		String userId = accounts.session(r.get("oauth_token"));
		if (userId == null) {
			return json(BINARY.contains(route) ? 500 : 200, reply(false, "Token is not valid"));
		}
		if (BINARY.contains(route)) {
			File file = route.startsWith("resources") ? data.resources.get(id)
					: route.startsWith("attachments") ? contracts.attachment(id, userId)
					: contracts.storedImage(id, r, userId, route.contains("signs"));
			if (file == null || !file.isFile()) return json(404, reply(false, "page_not_found"));
			return new Reply(200, "application/octet-stream", Request.readAll(new FileInputStream(file)));
		}
		JsonObject answer = answer(route, id, r, userId, base);
		return answer != null ? json(200, answer) : json(404, reply(false, "page_not_found"));
	}

	private JsonObject answer(String route, String id, Request r, String userId, String base) throws IOException {
		if (route.equals("logout")) return accounts.logout(r.get("oauth_token"));
		if (route.equals("timestamp")) return reply(true, "not use timestamp.", new JsonObject());
		if (route.equals("logos")) {
			JsonObject logos = reply(true, "");
			logos.add("logos", new JsonArray());
			return logos;
		}
		if (route.equals("password/change")) return accounts.changePassword(r, userId);
		if (route.equals("select-groups")) return reply(true, "", data.server.get("selectGroups"));
		if (route.equals("forms")) return covers(data.forms, "forms", r);
		if (route.equals("brochures")) return covers(data.brochures, "brochures", r);
		if (route.equals("forms/%s") || route.equals("forms/%s/download")) {
			JsonObject form = data.forms.get(id);
			return form == null ? reply(false, "The form has been removed.") : reply(true, "", withAddress(form, base));
		}
		if (route.equals("brochures/%s") || route.equals("brochures/%s/download")) return brochure(id, userId);
		if (route.equals("notices")) return notices(r);
		if (route.equals("notices/content")) {
			for (JsonElement notice : data.server.getAsJsonArray("notices")) {
				if (notice.getAsJsonObject().get("noticeId").getAsString().equals(r.get("noticeId"))) {
					return reply(true, "", notice.getAsJsonObject().get("content"));
				}
			}
			return reply(false, "The notice does not exist.", new JsonPrimitive(""));
		}
		if (route.equals("favorites/forms")) return accounts.favorites(r, userId, false);
		if (route.equals("favorites/brochures")) return accounts.favorites(r, userId, true);
		if (route.matches("favorites/(forms|brochures)/(add|delete)")) {
			return accounts.tagFavorite(r, userId, route.contains("brochures"), route.endsWith("add"));
		}
		if (route.equals("sequences/next")) return accounts.nextSequences(r);
		if (route.equals("zipcodes/search") || route.equals("addresses/search")) {
			boolean byZipcode = route.startsWith("zipcodes");
			List<JsonElement> rows = new ArrayList<JsonElement>();
			for (JsonElement row : data.searchAddresses(byZipcode ? r.get("zipcode") : null, r.get("location"),
					r.get("cityValue"), r.get("searchKeyword"), r.get("addressType"))) {
				rows.add(row);
			}
			return reply(true, "", array(page(rows, r)));
		}
		if (route.equals("contracts")) return contracts.list(r, userId);
		if (route.equals("contracts/open")) return contracts.open(r, userId);
		if (route.equals("contracts/%s/update")) return contracts.update(id, r, userId);
		if (route.equals("contracts/%s/meta")) return withAddress(contracts.meta(id, userId), base).getAsJsonObject();
		if (route.equals("contracts/%s/cancel")) return contracts.cancel(id, userId);
		if (route.equals("contracts/complete")) return contracts.complete(r, userId);
		if (route.equals("contracts/email")) return contracts.email(r, userId);
		if (route.equals("folders/%s/chapters") || route.equals("folders/%s/renewal-chapters")) {
			return contracts.chapter(id, r, userId);
		}
		if (route.equals("folders/%s/attachments") || route.equals("folders/%s/voices")) {
			return contracts.file(id, r, userId, route.endsWith("voices"));
		}
		if (route.equals("folders/%s/signs") || route.equals("folders/%s/images")) {
			return contracts.fieldImage(id, r, userId, route.endsWith("signs"));
		}
		if (route.equals("sms/request")) return accounts.smsRequest(r);
		if (route.equals("sms/resend")) return accounts.smsResend(r);
		if (route.equals("sms/confirm")) return accounts.smsConfirm(r);
		return null;
	}

	private static JsonObject covers(Map<String, JsonObject> items, String key, Request r) {
		List<JsonElement> list = new ArrayList<JsonElement>();
		for (JsonObject item : page(new ArrayList<JsonObject>(items.values()), r)) {
			JsonObject cover = new JsonObject();
			for (String field : new String[] {"id", "name", "desc", "lastModified", "selectedForms"}) {
				if (item.has(field)) cover.add(field, item.get(field));
			}
			list.add(cover);
		}
		JsonObject result = new JsonObject();
		result.add(key, array(list));
		result.addProperty("total", items.size());
		return reply(true, "", result);
	}

	/** A brochure for users allowed to read brochures; a refusal still carries the empty result the app reads. */
	private JsonObject brochure(String id, String userId) {
		JsonObject user = accounts.user(userId);
		JsonObject brochure = data.brochures.get(id);
		if (brochure != null && (user.get("admin").getAsBoolean() || user.get("accessBrochureClient").getAsBoolean())) {
			return reply(true, "", brochure);
		}
		JsonObject empty = new JsonObject();
		empty.add("name", null);
		empty.add("resources", null);
		return reply(false, brochure == null ? "The brochure does not exist." : "No permission to read brochures.", empty);
	}

	private JsonObject notices(Request r) {
		List<JsonElement> list = new ArrayList<JsonElement>();
		for (JsonElement notice : data.server.getAsJsonArray("notices")) {
			JsonObject item = notice.getAsJsonObject().deepCopy();
			item.remove("content");
			list.add(item);
		}
		Collections.sort(list, new Comparator<JsonElement>() {
			@Override
			public int compare(JsonElement a, JsonElement b) {
				return Long.compare(b.getAsJsonObject().get("created").getAsLong(), a.getAsJsonObject().get("created").getAsLong());
			}
		});
		return reply(true, "", array(page(list, r)));
	}

	private static JsonElement withAddress(JsonElement element, String base) {
		return JsonParser.parseString(element.toString().replace(SERVER, base));
	}

	/** The slice from "start" with at most "limit" items (all when no limit is sent). */
	static <T> List<T> page(List<T> items, Request r) {
		int from = Math.min(Math.max(0, number(r.get("start"))), items.size());
		long limit = r.params.containsKey("limit") ? Math.max(0, number(r.get("limit"))) : items.size();
		return items.subList(from, (int) Math.min(items.size(), from + limit));
	}

	static int number(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JsonArray array(List<JsonElement> items) {
		JsonArray array = new JsonArray();
		for (JsonElement item : items) {
			array.add(item);
		}
		return array;
	}

	static JsonObject reply(boolean success, String msg) {
		JsonObject reply = new JsonObject();
		reply.addProperty("success", success);
		reply.addProperty("msg", msg);
		return reply;
	}

	static JsonObject reply(boolean success, String msg, JsonElement result) {
		JsonObject reply = reply(success, msg);
		reply.add("result", result);
		return reply;
	}

	private static Reply json(int status, JsonObject body) {
		return new Reply(status, "application/json; charset=UTF-8", body.toString().getBytes(Request.UTF8));
	}

	static void log(String line) {
		System.out.println("[eform stub server] " + line);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
