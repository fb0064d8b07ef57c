package net.fenvedex.eform.databeans;

import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenvedex.eform.util.network.sequence.HttpSequence;

/**
 * A form (or a contract being written from it) with its pages, as read from the server's form JSON.
 */
public class FormBean implements Serializable {

	private static final long serialVersionUID = 2869570394436616192L;

	public String id;
	public String name;
	public String tempName;
	public int fontSize;
	public float optimizeRate;

	/** "INTERNAL" or "EXTERNAL". */
	public String formSequenceType;
	public String sequenceName;
	public String sequenceValue;
	public HttpSequence httpOption;

	public boolean isFullRecording;
	public boolean isUseDraw;
	public boolean isDrawUsed;
	public boolean requiredGPS;
	public boolean useAuthCheck;

	public ArrayList<ResourceBean> resources;
	public ContractStatus contractStatus;
	public ContractPathData contractPath;

	/**
	 * sendingTargetEmail and emails start empty, never null.
	 */
	public String sendingTargetEmail = "";
	public List<String> emails = new ArrayList<String>();
	public List<RecordDataBean> recordList;
	/** Empty until SMS certification fills it; the contract is opened with its values either way. */
	public SMSCertificationData smsCertificationData = new SMSCertificationData();

	/** Raw top-level values of the form JSON, for "${form.key}" in control values. */
	public HashMap<String, String> formProperties = new HashMap<String, String>();

	/** Primitives are kept as their text; arrays and objects as their JSON text. */
	public void addFormProperty(String key, JsonElement value) {
		// Absent or JSON null values are stored as "", not left out of the map.
		String text = "";
		if (value != null && !value.isJsonNull()) {
			// getAsString drops the quotes of a JSON string, while toString keeps them: "abc" is
			// stored as abc.
			text = value.isJsonPrimitive() ? value.getAsString() : value.toString();
		}
		// A repeated key replaces the earlier value.
		formProperties.put(key, text);
	}
}
