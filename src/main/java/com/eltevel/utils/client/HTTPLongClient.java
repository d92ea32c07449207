package com.eltevel.utils.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP client on kept-alive connections (the JDK's HttpURLConnection pools them once a body is
 * read to its end). Timeouts are in milliseconds. A refused connection, a timeout or a non-2xx
 * status throws.
 */
public class HTTPLongClient {

	private final int connectTimeout;
	private final int soTimeout;

	private HTTPLongClient(int connectTimeout, int soTimeout) {
		this.connectTimeout = connectTimeout;
		this.soTimeout = soTimeout;
	}

	public static HTTPLongClient newInstance(int soTimeout) {
		// One value serves as both the connect timeout and the read timeout.
		return newInstance(soTimeout, soTimeout);
	}

	public static HTTPLongClient newInstance(int connectTimeout, int soTimeout) {
		return new HTTPLongClient(connectTimeout, soTimeout);
	}

	public String getUrlContent(String url, boolean isGet, String charset) throws IOException {
		return getUrlContent(url, isGet, null, charset);
	}

	/**
	 * GET when isGet, with the params added to the query; else POST with the params form-encoded
	 * in charset. The body is decoded in charset.
	 */
	public String getUrlContent(String url, boolean isGet, Map params, String charset) throws IOException {
		StringBuilder form = new StringBuilder();
		if (null != params) {
			for (Object o : params.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				// String.valueOf turns a null key or value into the text "null". Example: {a=1,
				// b="x y"} in UTF-8 gives "a=1&b=x+y".
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(e.getKey()), charset))
						.append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), charset));
			}
		}
		if (isGet && form.length() > 0) {
			// The params join an existing query with & instead of starting a second one.
			url += (url.indexOf('?') < 0 ? "?" : "&") + form;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(soTimeout);
		if (!isGet) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes(charset));
			}
		}
		int status = conn.getResponseCode();
		if (status < 200 || status >= 300) {
			// The body is not read here, so the connection is closed instead of kept for reuse.
			conn.disconnect();
			throw new IOException("HTTP " + status + " from " + url);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buf = new byte[4096];
			// Reading to the end (-1) lets the JDK keep the connection alive.
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
		}
		// Decoding once at the end keeps a multibyte character that is split across two 4096-byte
		// reads intact.
		return new String(body.toByteArray(), charset);
	}
}
