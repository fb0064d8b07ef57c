package net.fenvedex.eform.model.reference.single;

import java.io.Serializable;

/**
 * Plain serializable holder of one action-event definition; every field is a raw string.
 */
public class ActionEvent implements Serializable {
	private static final long serialVersionUID = -4060583398183147030L;
	public String resourceId;
	public String fieldId;
	public String event;
	public String condition;
	public String value;
	public String action;
	public String parentFieldValue;
	public String activateMode;
	public String result;
}
