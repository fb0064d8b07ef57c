package net.fenvedex.eform.databeans;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A server the user logs in to: display name, base address and workspace (service ID).
 */
public class ServerDataBean implements Serializable {

	private static final long serialVersionUID = -4566109131208167808L;

	public String name = "";
	public String address = "";
	public String workspace = "";

	/**
	 * Same server when address and workspace match; the name is only a label.
	 */
	public boolean equals(ServerDataBean other) {
		// Takes a ServerDataBean, so it overloads equals; List.contains and HashMap call
		// Object.equals instead. TextUtils.equals treats two nulls as equal.
		return other != null && TextUtils.equals(address, other.address)
				&& TextUtils.equals(workspace, other.workspace);
	}
}
