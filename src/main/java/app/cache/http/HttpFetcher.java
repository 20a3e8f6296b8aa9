/*
 * Opens a connection to the request's url with one time-out for both connecting and reading, and
 * wraps the status code, message and body stream in an HttpResponse. On any IOException it logs
 * the url and returns null.
 */
package app.cache.http;

import app.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {

	/**
	 * Performs the request and returns its response whatever the status, or null when no
	 * response came.
	 */
	public HttpResponse fetch(HttpRequest request, int timeoutMillis) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			HttpResponse response = new HttpResponse(request.url, connection.getResponseCode(),
					connection.getResponseMessage());
			// A status outside 200–299 takes its body from the error stream, which can be null
			// when no body came.
			response.inputStream = response.isSuccessful() ? connection.getInputStream() : connection.getErrorStream();
			return response;
		} catch (IOException e) {
			Logger.error("HttpFetcher", "No response for " + request.url, e);
			return null;
		}
	}
}
