/*
 * Each send builds the form body from the parameters, writes it, and reports to the callback given
 * at construction. The finally block disconnects whenever a connection was opened, including after
 * a failure.
 */
package com.zenrofen.push.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A form-encoded POST, sent on the caller's thread; a null value is sent empty. An HTTP status of
 * 400 or more, or an IO failure, goes to onFailure.
 */
public class HttpRequest {

	private final String url;
	private final List<NameValuePair> params;
	private final HttpCallback callback;

	public HttpRequest(String url, List<NameValuePair> params, HttpCallback callback) {
		this.url = url;
		this.params = params;
		this.callback = callback;
	}

	public void send() {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair p : params) {
				// Separators go only between pairs, so name=a and id=2 give name=a&id=2, and an
				// empty list sends an empty body.
				if (body.length() > 0) {
					body.append('&');
				}
				// URLEncoder turns spaces into + and reserved characters into percent codes: "a
				// b&c" becomes a+b%26c.
				body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(p.getValue() == null ? "" : URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			byte[] data = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Content-Length is taken from the byte count, not the character count, so multibyte
			// UTF-8 text is measured correctly.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			// Reading the status waits for the reply; any code below 400 goes on to read the body.
			int status = conn.getResponseCode();
			if (status >= 400) {
				callback.onFailure("HTTP " + status);
				return;
			}
			// read is evaluated before onSuccess, so an IO error while reading the body reaches
			// onFailure instead.
			callback.onSuccess(read(conn.getInputStream()));
		} catch (IOException e) {
			callback.onFailure(e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		// Copies 4 KB chunks until end of stream, then decodes the whole body at once so a UTF-8
		// character split across chunks stays intact.
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}
}
