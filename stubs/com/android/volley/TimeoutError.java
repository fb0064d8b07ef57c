// Stand-in for Volley's TimeoutError (com.android.volley): the request timed out on every try.
package com.android.volley;

public class TimeoutError extends VolleyError {
}
