/*
 * Downloads each URL on a four-thread pool, writes the HTTP body to the given file path, and
 * reports the outcome through the inherited listener. The shared pending set holds URLs whose task
 * is queued or running, and download skips any URL already in it, so repeated calls for one URL
 * run a single task. A task takes its URL out of pending before it notifies, so a listener
 * callback can start a new download of the same URL. Failures always report status -1, never the
 * HTTP code.
 */
package app.cache.disk;

import app.cache.http.HttpFetcher;
import app.cache.http.HttpRequest;
import app.cache.http.HttpResponse;
import app.util.Constants;
import app.util.Logger;
import app.util.io.IoUtils;
import app.util.net.NetworkUtils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpDownloader extends ListenerDispatcher {
	public static final int timeoutMillis = Constants.BASE_TIMEOUT * 3;
	public Context context;
	public ExecutorService executor = Executors.newFixedThreadPool(4);
	public Set<String> pending = Collections.synchronizedSet(new HashSet<>());

	public HttpDownloader(Context context) {
		// Only the application context is kept, so the context passed in is not held by this
		// object.
		this.context = context.getApplicationContext();
	}

	@Override
	public void download(String url, String filePath, boolean isCacheOnly) {
		// A URL that is already queued or running is dropped without any listener call.
		if (pending.contains(url)) {
			return;
		}
		// 本地网络不可用时不添加下载任务
		if(isCacheOnly && (!NetworkUtils.isNetworkAvailable(context))){
			return;
		}
		// A null or empty path is rejected before the URL enters pending, so nothing is left to
		// remove.
		if(TextUtils.isEmpty(filePath)){
			return;
		}
		// The URL is added before the task is submitted, so later calls see it as pending at once.
		pending.add(url);
		executor.execute(new DownloadTask(url, filePath));
	}

	public class DownloadTask implements Runnable {
		public String url;
		public String filePath;

		public DownloadTask(String url, String filePath) {
			this.url = url;
			this.filePath = filePath;
		}

		@Override
		public void run() {
			HttpResponse response = new HttpFetcher().fetch(HttpRequest.create(url), timeoutMillis);
			// A null or unsuccessful response skips the copy and goes to the error report below.
			if (response != null && response.isSuccessful()) {
				InputStream inputStream = response.getInputStream();
				FileOutputStream outputStream = null;
				if(inputStream != null){
					try {
						// On API 26 and above, Files.copy overwrites any existing file, and
						// outputStream stays null; older versions copy through the manual buffer
						// loop.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							Files.copy(inputStream, Paths.get(filePath),
									StandardCopyOption.REPLACE_EXISTING);
						} else {
							byte[] buffer = new byte[8192];
							int byteCount;
							outputStream = new FileOutputStream(filePath);
							while ((byteCount = inputStream.read(buffer, 0, 1024)) != -1) {
								outputStream.write(buffer, 0, byteCount);
							}
						}
					} catch (IOException e) {
						// The finally block still closes both streams and clears pending before
						// this return takes effect.
						Logger.error( "HttpURLConnectionDownloader", "Failed to download and save file", e);
						pending.remove(url);
						notifyError(url,-1);
						return;
					} finally {
						IoUtils.closeQuietly(outputStream);
						IoUtils.closeQuietly(inputStream);
						// The url leaves pending when its task ends, here or before each report,
						// so a later download of it runs again.
						if (pending != null && !pending.isEmpty()) {
							pending.remove(url);
						}
					}
				}
				// Reached after the copy finishes without an IOException.
				pending.remove(url);
				notifyComplete(url);
				return;
			}
			if (response == null) {
				Logger.error( "HttpURLConnectionDownloader", "response is null");
			} else {
				Logger.error( "HttpURLConnectionDownloader", response.toString());
			}
			// Clears pending before notifying, as on the success path.
			pending.remove(url);
			notifyError(url,-1);
		}


	}


}
