// Stand-in for Volley's NoConnectionError (com.android.volley): no connection could be made; the message names the cause's class.
package com.android.volley;

public class NoConnectionError extends NetworkError {
	public NoConnectionError(Throwable cause) {
		super(cause);
	}
}
