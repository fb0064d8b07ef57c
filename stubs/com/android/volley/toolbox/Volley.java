// Stand-in for Volley's toolbox.Volley (com.android.volley.toolbox): makes a started RequestQueue.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

	/** The context is taken as the app passes it; this queue keeps no disk cache. */
	public static RequestQueue newRequestQueue(Context context) {
		RequestQueue queue = new RequestQueue();
		queue.start();
		return queue;
	}
}
