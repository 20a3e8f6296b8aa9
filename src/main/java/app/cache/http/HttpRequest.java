package app.cache.http;

/**
 * A GET of one url.
 */
public class HttpRequest {
	/**
	 * Taken as given; fetch builds a URL from it on each call.
	 */
	public String url;

	public static HttpRequest create(String url) {
		HttpRequest request = new HttpRequest();
		request.url = url;
		return request;
	}
}
