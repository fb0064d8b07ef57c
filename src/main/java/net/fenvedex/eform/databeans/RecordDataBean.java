/*
 * Serializable record of one voice recording file: its path, name, whether it is used, its place
 * in order and its creation data.
 */
package net.fenvedex.eform.databeans;

import java.io.Serializable;

/**
 * One voice recording attached to a contract.
 */
public class RecordDataBean implements Serializable {

	private static final long serialVersionUID = -6170412650993140384L;

	public String recordFilePath;
	public String fileName;
	public boolean isUseRecordFile;
	public int recordOrder;
	public ContractItem.VoiceResource.Created created;
}
