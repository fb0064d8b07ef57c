/*
 * Data holder for one notice, filled from JSON by Gson.
 */
package net.fenvedex.eform.main.content.notice;

public class NoticeItem {

	public String noticeId;
	public String title;
	public long created;
	public long lastModified;
	
}
