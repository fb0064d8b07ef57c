// Stand-in for db4o's Db4o factory (com.db4o): a configuration and an object container on a file.
package com.db4o;

import com.db4o.config.Configuration;
import com.db4o.ext.Db4oException;

public class Db4o {

	public static Configuration newConfiguration() {
		return new Configuration();
	}

	/**
	 * Unlike db4o, this does not refuse a file that is already open.
	 */
	public static ObjectContainer openFile(Configuration configuration, String databaseFileName) throws Db4oException {
		return new ObjectContainer(databaseFileName, configuration.encryptionPassword());
	}
}
