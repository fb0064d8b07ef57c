package net.fenvedex.eform.databeans;

import java.util.ArrayList;

/**
 * Attachment images (JPEG bytes) of the form being written.
 */
public class AttachmentDataBean {

	/**
	 * One JPEG per entry, kept in list order.
	 */
	public ArrayList<byte[]> attachmentList = new ArrayList<byte[]>();
}
