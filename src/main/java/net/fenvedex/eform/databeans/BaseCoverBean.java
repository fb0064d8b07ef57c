package net.fenvedex.eform.databeans;

import java.io.Serializable;

/**
 * Common part of a form or brochure cover in the browser lists.
 */
public class BaseCoverBean implements Serializable {

	private static final long serialVersionUID = 6121860351442153984L;

	public enum SaveStatus {
		DOWNLOADED, NEED_UPDATE, NO_DATA
	}

	public static class LastModifiedTime implements Serializable {

		private static final long serialVersionUID = -1874457025138106880L;

		public long time;
	}

	public String name;
	public String desc;
	public boolean isFavorite;
	/**
	 * Holds the download state, not a true or false flag.
	 */
	public SaveStatus needUpdate;
	public LastModifiedTime lastModified;
}
