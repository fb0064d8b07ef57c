/*
 * Hands a db4o ObjectContainer to an implementer, which returns any object derived from it.
 */
package net.fenvedex.eform.util.draft.obcontainer;

import com.db4o.ObjectContainer;

public interface GetObjectContainerHandle {
    Object getObjectContainer(ObjectContainer objectContainer);
}
