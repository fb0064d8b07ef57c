// Stand-in for Volley's ServerError (com.android.volley): the server answered with an error status; networkResponse holds its body.
package com.android.volley;

public class ServerError extends VolleyError {
	public ServerError(NetworkResponse response) {
		super(response);
	}
}
