/*
 * Holds one stored contract entry. The form, attachments and recordings are kept as separately
 * encrypted serialized byte arrays, alongside plain metadata and pen drawing maps, and compareTo
 * orders entries by saveTime.
 */
package net.fenvedex.eform.util.draft;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import net.fenvedex.eform.databeans.DrawData;
import net.fenvedex.eform.databeans.ServerDataBean;

public class TemporaryContractData implements Serializable, Comparable<TemporaryContractData> {
	
    private static final long serialVersionUID = -8697516152710803232L;
	/**
	 * 0 means not yet stored, and TempStoreManager.save assigns a new id; 1 and 2 are the
	 * auto-save and guest sample slots.
	 */
	public long id;
    public String userId;
    public String tempName;
    public String name;
    /**
     * A non-zero value marks an entry that failed to send; getFailList selects only those.
     */
    public long failedSendingTimeStamp;
    public long saveTime;

    /**
     * Written by SimpleCryptoUtil.byteEncrypt.
     */
    public byte[] contractForm;
    public byte[] attachments;
    public byte[] records;

    public ServerDataBean serverDataBean;
    public boolean isOfflineWritten;
    public boolean isSMSCompleted;
    public boolean isUpdatingContract;
    public String sequenceValue;
    public HashMap<String, ArrayList<DrawData>> drawMap;
    public HashMap<String, ArrayList<DrawData>> drawUndoMap;
    public HashMap<String, ArrayList<DrawData>> drawRedoMap;
    public Integer contractResendCount;

    /**
     * @param another another object of editable contract data for type comparing
     * @return -1 : saved earlier than argument. 1 : saved later than argument. 0 : equal.
     */
	public int compareTo(TemporaryContractData another) {
		if (saveTime < another.saveTime) {
			return -1;
		} else if (saveTime > another.saveTime) {
			return 1;
		} else {
			return 0;
		}
	}
}
