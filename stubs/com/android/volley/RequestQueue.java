// Stand-in for Volley's RequestQueue (com.android.volley): worker threads make the HTTP calls with HttpURLConnection and deliver on the main thread.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestQueue {
	private static final int THREAD_POOL_SIZE = 4;
	private static final String[] METHOD_NAMES = {"GET", "POST", "PUT", "DELETE"};

	/** Requests added and not yet finished, queued or running. */
	private final Set<Request<?>> currentRequests = new HashSet<Request<?>>();
	private final BlockingQueue<Request<?>> waitingRequests = new LinkedBlockingQueue<Request<?>>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Worker> workers = new ArrayList<Worker>();

	public void start() {
		stop();
		for (int i = 0; i < THREAD_POOL_SIZE; i++) {
			Worker worker = new Worker();
			workers.add(worker);
			worker.start();
		}
	}

	/** Stops the workers once their current call is done; queued requests wait for the next start(). */
	public void stop() {
		for (Worker worker : workers) {
			worker.quit();
		}
		workers.clear();
	}

	public <T> Request<T> add(Request<T> request) {
		synchronized (currentRequests) {
			currentRequests.add(request);
		}
		waitingRequests.add(request);
		return request;
	}

	public void cancelAll() {
		synchronized (currentRequests) {
			for (Request<?> request : currentRequests) {
				request.cancel();
			}
		}
	}

	public void cancelAll(Object tag) {
		synchronized (currentRequests) {
			for (Request<?> request : currentRequests) {
				// A null tag cancels nothing in this stub, while Volley's cancelAll(Object) throws
				// IllegalArgumentException for a null tag.
				if (tag != null && tag.equals(request.getTag())) {
					request.cancel();
				}
			}
		}
	}

	/** True while a request that was added has not been delivered or dropped. */
	public boolean isProcessing() {
		synchronized (currentRequests) {
			return !currentRequests.isEmpty();
		}
	}

	private void finish(Request<?> request) {
		synchronized (currentRequests) {
			currentRequests.remove(request);
		}
	}

	private <T> void process(final Request<T> request) {
		if (request.isCanceled()) {
			finish(request);
			return;
		}
		Response<T> parsed;
		try {
			parsed = request.parseNetworkResponse(perform(request));
		} catch (VolleyError e) {
			parsed = Response.error(e);
		} catch (Exception e) {
			parsed = Response.error(new VolleyError(e));
		}
		final Response<T> response = parsed;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!request.isCanceled()) {
					if (response.isSuccess()) {
						request.deliverResponse(response.result);
					} else {
						request.deliverError(response.error);
					}
				}
				finish(request);
			}
		});
	}

	/** Makes the call, trying again on timeouts as the request's retry policy allows. */
	private NetworkResponse perform(Request<?> request) throws VolleyError {
		RetryPolicy policy = request.getRetryPolicy();
		while (true) {
			HttpURLConnection connection = null;
			int status = -1;
			try {
				connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
				connection.setConnectTimeout(policy.getCurrentTimeout());
				connection.setReadTimeout(policy.getCurrentTimeout());
				connection.setUseCaches(false);
				connection.setRequestMethod(METHOD_NAMES[request.getMethod()]);
				for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
				int method = request.getMethod();
				byte[] body = (method == Request.Method.POST || method == Request.Method.PUT) ? request.getBody() : null;
				if (body != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", request.getBodyContentType());
					OutputStream out = connection.getOutputStream();
					out.write(body);
					out.close();
				}
				status = connection.getResponseCode();
				InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
				Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
					if (header.getKey() != null && !header.getValue().isEmpty()) {
						headers.put(header.getKey(), header.getValue().get(0));
					}
				}
				NetworkResponse response = new NetworkResponse(status, in == null ? new byte[0] : readAll(in), headers);
				if (status >= 200 && status < 300) {
					return response;
				}
				// Here 401 and 403 fail at once, while Volley's network layer retries them as
				// AuthFailureError under the request's retry policy.
				if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
					throw new AuthFailureError(response);
				}
				throw new ServerError(response);
			} catch (SocketTimeoutException e) {
				policy.retry(new TimeoutError());
			} catch (IOException e) {
				// A malformed URL also ends here as NoConnectionError, while Volley throws a
				// RuntimeException for a bad URL.
				if (status == -1) {
					throw new NoConnectionError(e);
				}
				throw new NetworkError(e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}

	private class Worker extends Thread {
		private volatile boolean quit;

		void quit() {
			quit = true;
			interrupt();
		}

		@Override
		public void run() {
			while (!quit) {
				Request<?> request;
				try {
					request = waitingRequests.take();
				} catch (InterruptedException e) {
					continue;
				}
				process(request);
			}
		}
	}
}
