// Stand-in for db4o's ext.Db4oException (com.db4o.ext): the store file could not be opened, read or written.
package com.db4o.ext;

public class Db4oException extends RuntimeException {
	public Db4oException(Throwable cause) {
		super(cause);
	}
}
