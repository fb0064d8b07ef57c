package net.fenvedex.eform.databeans;

import java.io.Serializable;

/**
 * Server folders of one contract, returned when the contract is opened or updated.
 */
public class ContractPathData implements Serializable {

	private static final long serialVersionUID = 3207815846219440128L;

	/**
	 * Serialized along with ContractItem as its preparedContractPath.
	 */
	public String contractRoot;
	public String originalContractRoot;
	public String chaptersFolderId;
	public String attachmentsFolderId;
	public String voiceFolderId;
	public String signFoldersFolderId;
	public String imageControlFolderId;
}
