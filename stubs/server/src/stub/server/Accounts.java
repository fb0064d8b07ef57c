// Part of the stand-in for the app's e-form server (see Main): users, sessions, passwords, favorites and SMS certification.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Accounts {
	/** Device registration and user registration stand in for a licence server, which this stand-in does not have. */
	static final String DEVICE_REFUSED = "Exceeded the number of licensed devices.";
	static final String LICENCE_REFUSED = "License has not existed";

	private static final long SMS_VALID_MS = 3 * 60 * 1000;
	private static final int SMS_MAX_RESENDS = 3;
	private static final int SMS_MAX_MISSES = 5;

	private final Data data;
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Set<String>> favorites = new HashMap<String, Set<String>>();
	private final Map<String, Sms> sms = new HashMap<String, Sms>();
	private final SecureRandom random = new SecureRandom();
	private int smsCount;

	private static final class Sms {
		String number;
		String phone;
		long issued;
		int resends;
		int misses;
	}

	Accounts(Data data) {
		this.data = data;
	}

	/** The user id of a valid token, or null. */
	String session(String token) {
		return sessions.get(token);
	}

	JsonObject user(String userId) {
		return data.users.get(userId);
	}

	/** A user registration: an id in use is refused as such, any other is refused by the licence check. */
	JsonObject registerUser(Request r) {
		return Main.reply(false, data.users.containsKey(r.get("userId")) ? "existed userId" : LICENCE_REFUSED);
	}

	/** The login (the app asks it only after a device registration, which is refused). */
	JsonObject login(Request r) {
		JsonObject user = data.users.get(r.get("userId"));
		if (user == null || !user.get("password").getAsString().equals(r.get("passwd"))) {
			return Main.reply(false, "Could not verify the user ID or password.");
		}
		if (!user.get("active").getAsBoolean()) {
			return Main.reply(false, "This ID is no longer available.");
		}
		String userId = r.get("userId");
		if (sessions.containsValue(userId) && !"true".equals(r.get("autoLogin"))) {
			return Main.reply(false, "The number of logins is exceeded.");
		}
		sessions.values().remove(userId);
		String token = UUID.randomUUID().toString();
		sessions.put(token, userId);

		JsonObject reply = Main.reply(true, "login success");
		JsonObject tokenInfo = new JsonObject();
		tokenInfo.addProperty("oAuthToken", token);
		tokenInfo.addProperty("refreshToken", UUID.randomUUID().toString());
		reply.add("tokenInfo", tokenInfo);
		JsonObject userInfo = new JsonObject();
		userInfo.addProperty("userId", userId);
		userInfo.addProperty("favoriteRootId", favoriteRoot(userId));
		userInfo.addProperty("contractRootId", contractRoot(userId));
		reply.add("userInfo", userInfo);
		JsonObject roles = new JsonObject();
		for (String role : new String[] {"admin", "dataUploadClient", "accessBrochureClient"}) {
			roles.add(role, user.get(role));
		}
		reply.add("roleGroupInfo", roles);
		JsonObject tempStorage = new JsonObject();
		tempStorage.add("use", data.server.get("tempStorage"));
		JsonObject configs = new JsonObject();
		configs.add("tempStorageConfig", tempStorage);
		reply.add("serverConfigs", configs);
		reply.add("serviceUseCompanyName", data.server.get("companyName"));
		reply.add("termsPopup", data.server.get("termsPopup"));
		JsonObject userObject = new JsonObject();
		userObject.addProperty("userId", userId);
		userObject.add("properties", user.get("properties"));
		reply.add("user", userObject);
		return reply;
	}

	static String favoriteRoot(String userId) {
		return "FAV-" + userId;
	}

	static String contractRoot(String userId) {
		return "CON-" + userId;
	}

	JsonObject logout(String token) {
		sessions.remove(token);
		return Main.reply(true, "logout");
	}

	JsonObject changePassword(Request r, String userId) {
		JsonObject user = data.users.get(userId);
		if (!userId.equals(r.get("userId")) || !user.get("password").getAsString().equals(r.get("oldPassword"))) {
			return Main.reply(false, "The current password is wrong.");
		}
		if (r.get("newPassword").isEmpty()) {
			return Main.reply(false, "The new password is empty.");
		}
		user.addProperty("password", r.get("newPassword"));
		return Main.reply(true, "password changed");
	}

	/** The favorites list of forms or brochures, in the order they were added. */
	JsonObject favorites(Request r, String userId, boolean brochure) {
		if (!favoriteRoot(userId).equals(r.get("favoriteRootId"))) {
			return Main.reply(false, "The favorites folder does not exist.");
		}
		JsonArray list = new JsonArray();
		for (String id : favoriteSet(userId)) {
			JsonObject item = (brochure ? data.brochures : data.forms).get(id);
			if (item == null) continue;
			JsonObject entry = new JsonObject();
			entry.addProperty(brochure ? "brochureId" : "id", id);
			entry.add("name", item.get("name"));
			entry.add("desc", item.get("desc"));
			entry.addProperty("type", brochure ? "brochure" : "form");
			entry.add("selectedForms", item.has("selectedForms") ? item.get("selectedForms") : new JsonArray());
			list.add(entry);
		}
		JsonObject result = new JsonObject();
		result.add(brochure ? "brochures" : "forms", list);
		return Main.reply(true, "", result);
	}

	JsonObject tagFavorite(Request r, String userId, boolean brochure, boolean add) {
		String id = r.get("identifier");
		if (!favoriteRoot(userId).equals(r.get("favoriteRootId"))) {
			return Main.reply(false, "The favorites folder does not exist.");
		}
		if (!(brochure ? data.brochures : data.forms).containsKey(id)) {
			return Main.reply(false, "The item does not exist.");
		}
		Set<String> set = favoriteSet(userId);
		if (add ? !set.add(id) : !set.remove(id)) {
			return Main.reply(false, add ? "The item is already a favorite." : "The item is not a favorite.");
		}
		return Main.reply(true, add ? "added" : "deleted");
	}

	private Set<String> favoriteSet(String userId) {
		Set<String> set = favorites.get(userId);
		if (set == null) {
			set = new LinkedHashSet<String>();
			favorites.put(userId, set);
		}
		return set;
	}

	/** Issues a certification number; with no SMS gateway the number goes to the server's log. */
	JsonObject smsRequest(Request r) {
		if (r.get("name").isEmpty() || !r.get("birthday").matches("\\d{8}")) return smsReply("B150", "");
		if (!r.get("mbphnNo").matches("01\\d{8,9}")) return smsReply("B151", "");
		Sms s = new Sms();
		s.phone = r.get("mbphnNo");
		String seq = String.format("S%05d", ++smsCount);
		sms.put(seq, s);
		issue(seq, s);
		return smsReply("B000", seq);
	}

	JsonObject smsResend(Request r) {
		String seq = r.get("svcTxSeqno");
		Sms s = sms.get(seq);
		if (s == null || !s.phone.equals(r.get("mbphnNo"))) return smsReply("B100", seq);
		if (s.resends >= SMS_MAX_RESENDS) return smsReply("B120", seq);
		s.resends++;
		issue(seq, s);
		return smsReply("B000", seq);
	}

	JsonObject smsConfirm(Request r) {
		String seq = r.get("svcTxSeqno");
		Sms s = sms.get(seq);
		if (s == null || !s.phone.equals(r.get("mbphnNo"))) return smsReply("B100", seq);
		if (System.currentTimeMillis() - s.issued > SMS_VALID_MS) return smsReply("B129", seq);
		if (!s.number.equals(r.get("confirmNumber"))) {
			if (++s.misses < SMS_MAX_MISSES) return smsReply("B131", seq);
			sms.remove(seq);
			return smsReply("B130", seq);
		}
		sms.remove(seq);
		JsonObject reply = smsReply("B000", seq);
		reply.getAsJsonObject("result").addProperty("smsCertificationTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		return reply;
	}

	private void issue(String seq, Sms s) {
		s.number = String.format("%06d", random.nextInt(1000000));
		s.issued = System.currentTimeMillis();
		Main.log("SMS to " + s.phone + ": certification number " + s.number + " (svcTxSeqno " + seq + ")");
	}

	private static JsonObject smsReply(String retcode, String seq) {
		JsonObject result = new JsonObject();
		result.addProperty("retcode", retcode);
		result.addProperty("svcTxSeqno", seq);
		return Main.reply(true, retcode, result);
	}

	/** Next values of comma-separated sequence names, counting up from the data folder's start values. */
	JsonObject nextSequences(Request r) {
		JsonObject sequences = data.server.getAsJsonObject("sequences");
		JsonArray values = new JsonArray();
		for (String name : r.get("sequenceName").split(",")) {
			if (name.trim().isEmpty()) continue;
			JsonElement sequence = sequences.get(name.trim());
			if (sequence == null) return Main.reply(false, "The sequence does not exist: " + name);
			JsonObject s = sequence.getAsJsonObject();
			int next = s.get("next").getAsInt();
			s.addProperty("next", next + 1);
			values.add(String.format("%s%05d", s.get("prefix").getAsString(), next));
		}
		JsonObject reply = Main.reply(true, "");
		reply.add("nextValue", values);
		return reply;
	}
}
