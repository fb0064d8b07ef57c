/*
 * Serializable record of one sent contract: its form, status, server folders and the attachments,
 * images, signatures and voice files sent with it. The nested image and sign resources name a page
 * and a field, so AppData.initFillFormData can put their bytes back onto the matching fields.
 */
package net.fenvedex.eform.databeans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A sent (prepared) contract in the completed-contract list.
 */
public class ContractItem implements Serializable {

	/**
	 * A fixed value keeps stored or passed instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -3115498347325749248L;

	public static class AttachmentResource implements Serializable {

		private static final long serialVersionUID = 4419208011407048704L;

		public String id;
	}

	public static class ImageResource implements Serializable {

		private static final long serialVersionUID = -8861209466016292864L;

		/**
		 * Matched against a page's own id or the id of the form page it was made from.
		 */
		public String resourceId;
		public String fieldId;
		public byte[] data;
	}

	public static class SignResource implements Serializable {

		private static final long serialVersionUID = 1967334812658067456L;

		public String resourceId;
		public String fieldId;
		public byte[] data;
	}

	public static class VoiceResource implements Serializable {

		private static final long serialVersionUID = -5336311893626707968L;

		public static class Created implements Serializable {

			private static final long serialVersionUID = 7309011553428451328L;

			public long time;
		}

		public String id;
		public String fileName;
		public int order;
		public Created created;
	}

	public String formId;
	public String formName;
	public String status;
	public String contractRoot;
	public String sequenceValue;
	public long created;
	public boolean cancelRequested;
	public boolean isFullRecording;
	public boolean showGPS;
	public boolean useAuthCheck;
	public float optimizeRate;
	public ContractPathData preparedContractPath;
	public ArrayList<AttachmentResource> attachmentResourceList;
	public ArrayList<ImageResource> imageResourceList;
	public ArrayList<SignResource> signResourceList;
	public ArrayList<VoiceResource> voiceResource;
}
