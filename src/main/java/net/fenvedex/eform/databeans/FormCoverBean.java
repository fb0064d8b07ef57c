package net.fenvedex.eform.databeans;

/**
 * Cover of a form.
 */
public class FormCoverBean extends BaseCoverBean {

	private static final long serialVersionUID = -7005611446408544256L;

	/**
	 * Form id; the other cover fields come from BaseCoverBean.
	 */
	public String id;
}
