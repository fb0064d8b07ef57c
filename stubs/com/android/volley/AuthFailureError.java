// Stand-in for Volley's AuthFailureError (com.android.volley): the server answered 401 or 403, or a request could not build its auth data.
package com.android.volley;

public class AuthFailureError extends VolleyError {
	public AuthFailureError(NetworkResponse response) {
		super(response);
	}
}
