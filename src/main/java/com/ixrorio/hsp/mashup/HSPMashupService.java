/*
 * Does one blocking POST of encoded bytes to the address held by HSPServiceDomain and returns the
 * body. It uses the connect and read timeouts that HttpUtil sets for all SDK calls.
 */
package com.ixrorio.hsp.mashup;

import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.util.HttpUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the HSP mashup server: one encoded message posted, one encoded answer back.
 */
public class HSPMashupService {

	/**
	 * Posts the request to the mashup server's address and returns the answer's bytes, or null
	 * when the server gave no answer. A timeout passes out as SocketTimeoutException.
	 */
	public static byte[] requestSync(byte[] reqData) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				HSPServiceDomain.getMashupServerUrl()).openConnection();
		try {
			connection.setConnectTimeout(HttpUtil.TIMEOUT_MILLIS);
			connection.setReadTimeout(HttpUtil.TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = connection.getOutputStream();
			out.write(reqData);
			out.close();
			int statusCode = connection.getResponseCode();
			// A non-200 status throws IOException, which the caller turns into 61441, not the 4098
			// used for timeouts and empty answers.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Mashup service answered HTTP " + statusCode);
			}
			byte[] resData = HttpUtil.readAll(connection.getInputStream());
			// A 200 with an empty body gives null, which the caller reports as 4098.
			return resData.length > 0 ? resData : null;
		} finally {
			// Runs on success and on every exception, so the connection is released either way.
			connection.disconnect();
		}
	}
}
