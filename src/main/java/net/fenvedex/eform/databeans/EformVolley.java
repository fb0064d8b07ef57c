package net.fenvedex.eform.databeans;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the app.
 */
public final class EformVolley {

	private static RequestQueue requestQueue;

	private EformVolley() {
	}

	/** Creates the queue once; later calls keep it, since RequestUtil holds on to it. */
	public static void init(Context context) {
		if (requestQueue == null) {
			// Uses the application context, so the queue never holds on to an activity.
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
	}

	public static boolean isInitialized() {
		return requestQueue != null;
	}

	/**
	 * Null until init has run; isInitialized tells whether it has.
	 */
	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}
}
