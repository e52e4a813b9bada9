/*
 * Sends one ApiRequest over HttpURLConnection and returns the decoded body of a 2xx answer; any
 * other status or a failed connection becomes an IOException. request fills in defaults for
 * charset, method and body, then passes the address through serviceUrl so the system property can
 * redirect it. It then attaches the body either as the query (GET) or as a fixed-length form body
 * (POST). read drains and closes whichever stream the answer came on, and the finally block always
 * disconnects.
 */
package com.ixvavo.api.client.http;

import com.ixvavo.api.client.json.ApiRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP工具
 * <p>
 * Sends an ApiRequest over HttpURLConnection and returns the answer's body. GET appends the body
 * to the address as its query (the addresses end with '?' for that); POST sends it as a form.
 * <p>
 * The service address: when the system property {@value #BASE_URL_PROPERTY} is set (for example
 * "http://127.0.0.1:8825"), it replaces the scheme, host and port of every address before the
 * request is made, and the path and query are kept; runs and tests set it to the stand-in
 * violation server on this machine. When it is not set, the address is used as the caller gave it.
 */
public final class HttpUtil {

	/** 服务地址设置(系统属性) */
	public static final String BASE_URL_PROPERTY = "com.ixvavo.api.client.base_url";

	//连接超时(毫秒)
	private static final int CONNECT_TIMEOUT = 10000;
	//读取超时(毫秒)
	private static final int READ_TIMEOUT = 30000;

	private HttpUtil() {
	}

	/**
	 * 发送请求
	 * @param req 请求
	 * @return 响应正文
	 * @throws IOException 连接失败或HTTP状态不是2xx
	 */
	public static String request(ApiRequest req) throws IOException {
		String charset = req.getCharset() != null ? req.getCharset() : "utf-8";
		// Any method other than POST in any case, including a null method, is sent as GET.
		boolean post = "POST".equalsIgnoreCase(req.getMethod());
		String body = req.getBody() != null ? req.getBody() : "";
		String url = serviceUrl(req.getUrl());
		if (!post && body.length() > 0) {
			// Picks the joiner: "?" when the address has no query yet, nothing when it already
			// ends in "?" or "&", otherwise "&"; so ".../p?a=1" with body "b=2" gives
			// ".../p?a=1&b=2".
			url = url + (url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&")) + body;
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept-Charset", charset);
			if (post) {
				byte[] data = body.getBytes(charset);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
				// The length is the encoded byte count, not the character count, so multi-byte
				// text is measured correctly for Content-Length.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(data);
				} finally {
					out.close();
				}
			} else {
				conn.setRequestMethod("GET");
			}

			// getResponseCode sends the request; for a non-2xx status getErrorStream may be null,
			// in which case the message carries the status and address only.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				InputStream err = conn.getErrorStream();
				String text = err != null ? read(err, charset) : "";
				throw new IOException("HTTP " + code + " from " + url + (text.length() > 0 ? ": " + text : ""));
			}
			return read(conn.getInputStream(), charset);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The address to call: the setting's base in place of the scheme, host and port, if set.
	 */
	private static String serviceUrl(String url) {
		String base = System.getProperty(BASE_URL_PROPERTY);
		if (base == null || base.trim().length() == 0) {
			return url;
		}
		base = base.trim();
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		// path is the first "/" after the host, searched only past "://", so a slash inside the
		// scheme part is never taken as the path.
		int scheme = url.indexOf("://");
		int path = scheme < 0 ? -1 : url.indexOf('/', scheme + 3);
		if (scheme < 0) {
			// A relative address: put it under the base.
			return base + (url.startsWith("/") ? url : "/" + url);
		}
		if (path < 0) {
			int query = url.indexOf('?', scheme + 3);
			return base + "/" + (query < 0 ? "" : url.substring(query));
		}
		return base + url.substring(path);
	}

	private static String read(InputStream in, String charset) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			// With a 4096-byte buffer, read never returns 0, so the loop ends only at end of
			// stream (-1).
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			return new String(buf.toByteArray(), charset);
		} finally {
			in.close();
		}
	}

}
