/*
 * Reports whether the running app was built as debuggable.
 */
package net.fenvedex.eform.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Debug {

    public static final int PRODUCT_MODE = 0x000;
    public static final int DEVELOPMENT_MODE = ApplicationInfo.FLAG_DEBUGGABLE;

    public static boolean getBuildMode(Context context) {
        // DEVELOPMENT_MODE equals the flag, so the masked value matches only when the debuggable
        // flag is set.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == DEVELOPMENT_MODE;
    }

}
