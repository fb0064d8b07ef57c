package net.fenvedex.eform.databeans;

import java.io.Serializable;

/**
 * Snapshot of the personal data confirmed by SMS certification, sent with the contract.
 */
public class SMSCertificationData implements Serializable {

	/**
	 * Sent and stored with FormBean; keep this id across compatible changes.
	 */
	private static final long serialVersionUID = -2712300581853620317L;

	public String mName;
	public String mGender;
	public String mBirthday;
	public String mPhoneNumber;
	public String mTelecommunicationCompany;
	public String mTime;
}
