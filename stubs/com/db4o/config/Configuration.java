// Stand-in for db4o's config.Configuration (com.db4o.config): encryption password of the store; field indexes are accepted and not needed.
package com.db4o.config;

public class Configuration {
	private boolean encrypt;
	private String password;

	public ObjectClass objectClass(Class<?> clazz) {
		return new ObjectClass();
	}

	public void encrypt(boolean flag) {
		encrypt = flag;
	}

	public void password(String pass) {
		password = pass;
	}

	/** The password when encryption is on, else null. */
	public String encryptionPassword() {
		return encrypt ? password : null;
	}

	public static class ObjectClass {
		public ObjectField objectField(String fieldName) {
			return new ObjectField();
		}
	}

	/** Queries scan the objects in memory, so an index would change nothing. */
	public static class ObjectField {
		public void indexed(boolean flag) {
		}
	}
}
