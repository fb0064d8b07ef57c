package net.fenvedex.eform.databeans;

import java.io.Serializable;

/**
 * Timestamp service settings; resource stays null when the server has no timestamp service.
 */
public class TssBean implements Serializable {

	private static final long serialVersionUID = 5893412207715532071L;

	/**
	 * Check for null before using the timestamp service.
	 */
	public String resource;
}
