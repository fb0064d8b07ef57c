// Stand-in for Volley's NetworkError (com.android.volley): the connection failed after it was made.
package com.android.volley;

public class NetworkError extends VolleyError {
	public NetworkError(Throwable cause) {
		super(cause);
	}
}
