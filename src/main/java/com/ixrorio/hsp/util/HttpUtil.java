/*
 * Blocking HTTP helpers that share a 10-second connect and read timeout. One is a GET that returns
 * the status and the body text; the other is a stream reader that the mashup client also uses.
 */
package com.ixrorio.hsp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Calls REST APIs over HttpURLConnection.
 */
public class HttpUtil {

	/** Connect and read timeout of the SDK's HTTP calls. */
	public static final int TIMEOUT_MILLIS = 10000;

	public enum ResponseType {
		STRING
	}

	public static class HttpResult {
		private final int mStatusCode;
		private final Object mContent;

		HttpResult(int statusCode, Object content) {
			mStatusCode = statusCode;
			mContent = content;
		}

		public int getStatusCode() {
			return mStatusCode;
		}

		public Object getContent() {
			return mContent;
		}
	}

	/**
	 * Sends a GET with the given headers (may be null); the body comes back as a String.
	 */
	public static HttpResult queryRESTUrlWithGET(String url, Map<String, String> headers,
			ResponseType type) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			int statusCode = connection.getResponseCode();
			// For status 400 and up the error stream is read, so the caller gets the server's
			// error body with the status instead of an exception. A null error stream gives an
			// empty string.
			InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			return new HttpResult(statusCode, new String(readAll(in), "UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads a stream to its end; null gives no bytes.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			// read gives -1 at the end of the stream. Only the n bytes read are copied out,
			// because a read may fill the buffer only partly.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}
}
