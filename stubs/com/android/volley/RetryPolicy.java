// Stand-in for Volley's RetryPolicy (com.android.volley): the timeout of a request and whether to try again.
package com.android.volley;

public interface RetryPolicy {
	int getCurrentTimeout();

	/** Prepares the next try, or throws the error when no try is left. */
	void retry(VolleyError error) throws VolleyError;
}
