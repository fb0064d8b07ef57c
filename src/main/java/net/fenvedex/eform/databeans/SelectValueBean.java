package net.fenvedex.eform.databeans;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved value of a select field: the chosen text and value, plus the keys and texts of the
 * options.
 */
public class SelectValueBean {

	public String text;
	public String value;
	/**
	 * Both lists start empty, never null.
	 */
	public List<String> keyList = new ArrayList<String>();
	public List<String> textList = new ArrayList<String>();
}
