/*
 * Orders ResourceBean items by ascending order field, returning 0 when both order values are
 * equal.
 */
package net.fenvedex.eform.util;

import java.util.Comparator;

import net.fenvedex.eform.databeans.ResourceBean;

class OrderCompare implements Comparator<ResourceBean>{

	@Override
	public int compare(ResourceBean item1, ResourceBean item2) {
		return (item1.order < item2.order) ? -1 : (item1.order > item2.order) ? 1:0;
	}
}
