/*
 * Holds the url, status code, message and body stream of one HTTP response. Any 2xx code counts as
 * success.
 */
package app.cache.http;

import java.io.InputStream;

public class HttpResponse {
	public String url;
	public int code;
	public String message;
	public InputStream inputStream;

	public HttpResponse(String url, int code, String message) {
		this.url = url;
		this.code = code;
		this.message = message;
	}

	public boolean isSuccessful() {
		return code >= 200 && code < 300;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public String toString() {
		// For example "HTTP 404 Not Found for " followed by the url.
		return "HTTP " + code + " " + message + " for " + url;
	}
}
