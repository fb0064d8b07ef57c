/*
 * Gets the app's EFormApplication from a Service, an Activity or the application context itself.
 */
package net.fenvedex.eform.util;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import net.fenvedex.eform.databeans.EFormApplication;

public class EFormApplicationCaster {
    public static EFormApplication getApplicationData(Context context) {
        // Any other context, such as a wrapper, returns null; the cast throws if the application
        // class is not EFormApplication.
        if (context instanceof Service) return (EFormApplication) ((Service) context).getApplication();
		else if (context instanceof Activity) return (EFormApplication) ((Activity) context).getApplication();
		else if (context instanceof EFormApplication) return (EFormApplication) context;
		else return null;
    }
}
