/*
 * Holds the login response as nested token, user, role-group and server-config parts. The
 * accessors read through these parts and tolerate any missing part: they answer null, false or ""
 * instead of throwing. Both permission checks are built on isUserAdmin, so an admin passes them
 * whatever the client flags say.
 */
package net.fenvedex.eform.databeans;

import java.io.Serializable;
import java.util.Map;

/**
 * Login response: tokens, user, role group and server settings.
 */
public class LoginDataBean implements Serializable {

	private static final long serialVersionUID = -2290744216390680576L;

	public static class TokenInfo implements Serializable {

		private static final long serialVersionUID = 2653960187362934784L;

		public String oAuthToken;
		public String refreshToken;
	}

	public static class UserInfo implements Serializable {

		private static final long serialVersionUID = -4710236716950298624L;

		public String userId;
		public String favoriteRootId;
		public String contractRootId;
		public Map<String, String> userProperties;
	}

	public static class RoleGroupInfo implements Serializable {

		private static final long serialVersionUID = 5230915227716837376L;

		public boolean admin;
		public boolean dataUploadClient;
		public boolean accessBrochureClient;
	}

	public static class ServerConfigs implements Serializable {

		private static final long serialVersionUID = -733505932624011264L;

		public static class TempStorageConfig implements Serializable {

			private static final long serialVersionUID = 1136404478185496576L;

			public boolean use;
		}

		/**
		 * Parsed as its own object, so this can be null when the response has no such entry.
		 */
		public TempStorageConfig tempStorageConfig;
	}

	public TokenInfo tokenInfo;
	public UserInfo userInfo;
	public RoleGroupInfo roleGroupInfo;
	public ServerConfigs serverConfigs;
	public String serviceUseCompanyName;
	public boolean termsPopup;

	public String getCurrentUserId() {
		// Null when the response carried no user part.
		return userInfo != null ? userInfo.userId : null;
	}

	public boolean isUserAdmin() {
		// A missing role group counts as not admin.
		return roleGroupInfo != null && roleGroupInfo.admin;
	}

	/** Admins and data-upload clients may write and send contracts. */
	public boolean hasContractUploadPermission() {
		// Example: admin=false and dataUploadClient=true gives true. With no role group at all,
		// the result is false.
		return isUserAdmin() || (roleGroupInfo != null && roleGroupInfo.dataUploadClient);
	}

	/** Admins and brochure clients may open brochures. */
	public boolean getBrochureAccessPermission() {
		return isUserAdmin() || (roleGroupInfo != null && roleGroupInfo.accessBrochureClient);
	}

	/** Value of a "user.&lt;name&gt;" property, or "" when absent. */
	public String getUserProperty(String key) {
		// A missing user part, a missing map, an absent key and a key mapped to null all end in
		// "". Callers cannot tell these cases apart from a real empty value.
		String value = null;
		if (userInfo != null && userInfo.userProperties != null) {
			value = userInfo.userProperties.get(key);
		}
		return value != null ? value : "";
	}
}
