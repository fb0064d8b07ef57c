/*
 * Static, process-wide holder of the user properties. init stores the caller's map itself in place
 * of the current one, and getUserInfo returns that same map.
 */
package net.fenvedex.eform.databeans;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties of the logged-in user, keyed "user.&lt;name&gt;".
 */
public final class UserInfoBean {

	private static Map<String, String> userInfo = new HashMap<String, String>();

	private UserInfoBean() {
	}

	public static void init(Map<String, String> properties) {
		userInfo = properties;
	}

	public static Map<String, String> getUserInfo() {
		return userInfo;
	}
}
