/*
 * Runs one HTTP request on the thread that calls run. It opens the connection, adds headers,
 * cookies and an optional body, then reads the status and merges Set-Cookie answers into the
 * shared cookie set. The response stream is wrapped in a Response, and that Response, or the
 * exception that stopped the request, goes to the observers as a Pair with the ticket. The
 * connection is closed only after the observers return. forceStop may come from another thread:
 * the volatile flag and connection let it abort the request before or during the exchange.
 */
package com.inqbarna.datasource;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.inqbarna.datasource.bodybuilder.BodyBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Set;

/**
 * <p>Executes one http request in the thread that runs it and notifies its observers
 * with the pair (ticket, {@link Response}) or (ticket, {@link Exception}). The
 * response stream is open only while the observers are notified.</p>
 */
class QueryRunner extends Observable implements Runnable, Comparable<QueryRunner> {

	private static final String TAG = "QueryRunner";

	private final int priority;
	private final String url;
	private final String method;
	private final List<Pair<String, String>> headers;
	private final String charset;
	private final BodyBuilder bodyBuilder;
	private final boolean forceNoCache;
	private final Object ticket;
	private final boolean debug;

	/**
	 * Shared with other runners and locked on itself while read or rewritten; setCookies must be
	 * called before run for cookies to be sent or stored.
	 */
	private Set<String> cookies = null;
	private volatile boolean stopped = false;
	private volatile HttpURLConnection connection = null;

	QueryRunner(Context ctxt, int priority, String url, String method, List<Pair<String, String>> headers,
			String charset, BodyBuilder bodyBuilder, boolean forceNoCache, Object ticket, boolean debug,
			boolean trustCertificates) {
		this.priority = priority;
		this.url = url;
		this.method = method;
		this.headers = headers;
		this.charset = charset;
		this.bodyBuilder = bodyBuilder;
		this.forceNoCache = forceNoCache;
		this.ticket = ticket;
		this.debug = debug;
	}

	void setCookies(Set<String> cookies) {
		this.cookies = cookies;
	}

	void forceStop() {
		stopped = true;
		// Read once into a local so the null check and the disconnect act on the same connection.
		HttpURLConnection conn = connection;
		if (conn != null)
			conn.disconnect();
	}

	@Override
	public int compareTo(QueryRunner another) {
		// Higher priority sorts first: with this at 5 and another at 3 the result is -1.
		return another.priority < priority ? -1 : (another.priority == priority ? 0 : 1);
	}

	@Override
	public void run() {
		Object data;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			// checked once the connection is known, so that a stop never misses it
			if (stopped)
				throw new InterruptedException("Request stopped");
			conn.setRequestMethod(method);
			if (headers != null)
				for (Pair<String, String> header : headers)
					conn.addRequestProperty(header.first, header.second);
			if (forceNoCache) {
				conn.setUseCaches(false);
				conn.addRequestProperty("Cache-Control", "no-cache");
			}
			if (cookies != null) {
				synchronized (cookies) {
					for (String cookie : cookies)
						conn.addRequestProperty("Cookie", cookie);
				}
			}
			if (bodyBuilder != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", bodyBuilder.getContentType());
				OutputStream os = conn.getOutputStream();
				bodyBuilder.writeBody(os);
				os.close();
			}

			int code = conn.getResponseCode();
			if (debug)
				Log.d(TAG, code + " <- " + method + " " + url);
			List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
			if (cookies != null && setCookies != null) {
				synchronized (cookies) {
					for (String cookie : setCookies) {
						// For "sid=abc; Path=/" the kept pair is "sid=abc" and the name matched
						// against stored cookies is "sid=".
						String pair = cookie.split(";", 2)[0];
						String name = pair.split("=", 2)[0] + "=";
						// a new value replaces the one kept for the same name
						for (Iterator<String> it = cookies.iterator(); it.hasNext(); )
							if (it.next().startsWith(name))
								it.remove();
						cookies.add(pair);
					}
				}
			}
			// Statuses of 400 and above are read from the error stream, which can be null when
			// there is no body.
			InputStream is = code >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
			if (is == null)
				is = new ByteArrayInputStream(new byte[0]);

			String mimeType = null;
			String responseCharset = null;
			String contentType = conn.getContentType();
			if (contentType != null) {
				// For text/html; charset="UTF-8" the mime type is text/html and the charset UTF-8;
				// the charset prefix is matched in any case.
				String[] parts = contentType.split(";");
				mimeType = parts[0].trim();
				for (int i = 1; i < parts.length; i++) {
					String part = parts[i].trim();
					if (part.toLowerCase().startsWith("charset="))
						responseCharset = part.substring("charset=".length()).replace("\"", "");
				}
			}
			// Falls back to the charset given at construction when the server names none.
			if (responseCharset == null)
				responseCharset = charset;
			data = new Response(url, code, is, responseCharset, mimeType);
		} catch (Exception e) {
			// Any failure, including the stop raised above, becomes the payload sent to the
			// observers.
			data = e;
		}

		try {
			// Observable notifies only after setChanged, so without it the observers would never
			// hear of the result.
			setChanged();
			notifyObservers(new Pair<Object, Object>(ticket, data));
		} finally {
			// Disconnecting only after notifyObservers keeps the response stream readable while
			// the observers run.
			if (conn != null)
				conn.disconnect();
		}
	}
}
