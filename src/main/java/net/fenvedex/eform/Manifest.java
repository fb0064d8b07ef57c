/*
 * Holds the name of the custom permission used for C2D messaging.
 */
package net.fenvedex.eform;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "net.fenvedex.eform.service.permission.C2D_MESSAGE";
    }
}
