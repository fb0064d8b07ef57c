package net.fenvedex.eform.databeans;

import java.io.Serializable;
import java.util.List;

/**
 * Cover of a brochure (PDF), with the forms linked to it.
 */
public class BrochureCoverBean extends BaseCoverBean {

	private static final long serialVersionUID = 2330594217413965824L;

	/** Item type stored in the local tables; forms use "form". */
	public static final String TYPE = "brochure";

	public static class ConnectedForm implements Serializable {

		private static final long serialVersionUID = 8346227395925538816L;

		public String id;
		public String name;
	}

	/**
	 * Id of the brochure.
	 */
	public String id;
	/**
	 * Forms linked to this brochure, each with its id and name.
	 */
	public List<ConnectedForm> selectedForms;
}
