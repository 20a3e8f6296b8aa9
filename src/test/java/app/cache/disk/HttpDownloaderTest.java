/*
 * Tests HttpDownloader against a local HTTP server that answers each path with "body of <path>".
 * Listener callbacks go into a queue that is read with a time-out, because they can come from the
 * downloader's executor. The tests cover downloading into files, error reports for a 404 and for a
 * refused connection, retrying from the error callback, and skipping an empty path and a
 * cache-only request when there is no network.
 */
package app.cache.disk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test instance starts its own server on a free port, and stopServer stops it after the
     * test.
     */
    HttpServer server = serve();
    /**
     * A blocking, thread-safe queue, because callbacks may arrive on executor threads while the
     * test thread waits in next().
     */
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    HttpDownloader downloader = new HttpDownloader(context);

    /** Serves "body of <path>" on 127.0.0.1, and 404 for paths under /missing. */
    static HttpServer serve() {
        try {
            // Port 0 lets the system pick a free port, which url() later reads back through
            // getAddress.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
                // For example, "/missing" and "/missing/x" get 404, while "/a" gets 200 with the
                // 10-byte body "body of /a".
                int status = path.startsWith("/missing") ? 404 : 200;
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    {
        // An instance initializer runs after the field initializers above, so the downloader
        // already exists when its listener is set.
        downloader.setListener(new DownloadListener() {
            public void onComplete(String url) { events.add("complete " + url); }
            public void onError(String url, int httpStatus) { events.add("error " + url + " " + httpStatus); }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String next() throws InterruptedException {
        // Returns null if no callback comes within 20 seconds, and the assertion that compares it
        // then fails.
        return events.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void downloadsUrlsIntoFiles() throws Exception {
        String a = url(server, "/a"), b = url(server, "/b");
        String fileA = folder.getRoot() + "/a", fileB = folder.getRoot() + "/b";
        downloader.download(a, fileA, false);
        downloader.download(b, fileB, false);

        // The two results are compared as sets because the downloads may complete in either order.
        assertEquals(new HashSet<>(Arrays.asList("complete " + a, "complete " + b)),
                new HashSet<>(Arrays.asList(next(), next())));
        assertEquals("body of /a", read(fileA));
        assertEquals("body of /b", read(fileB));
    }

    @Test
    public void errorsAreReportedAndTheUrlCanBeRetried() throws Exception {
        String missing = url(server, "/missing");
        String file = folder.getRoot() + "/missing";
        downloader.download(missing, file, false);
        // The test expects -1 as the reported status even though the server answered 404.
        // Requesting the same url a second time must report the error again.
        assertEquals("error " + missing + " -1", next());
        downloader.download(missing, file, false);
        assertEquals("error " + missing + " -1", next());

        int freePort;
        // Binding port 0 and then closing the socket gives a port with no listener, so the
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + freePort + "/a";
        downloader.download(refused, file, false);
        assertEquals("error " + refused + " -1", next());
        // A failed download must leave no file at the target path.
        assertFalse(new File(file).exists());

        // A listener that retries from its error report, here after a file that can't be written.
        String a = url(server, "/a");
        downloader.setListener(new DownloadListener() {
            public void onComplete(String url) { events.add("complete " + url); }
            // Retries into a writable path from inside onError. The first attempt targets a file
            // in a folder "none" that does not exist, so only the retry can complete.
            public void onError(String url, int httpStatus) { downloader.download(url, file, false); }
        });
        downloader.download(a, folder.getRoot() + "/none/a", false);
        assertEquals("complete " + a, next());
        assertEquals("body of /a", read(file));
    }

    @Test
    public void skipsEmptyPathAndCacheOnlyWithoutNetwork() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the active network so the downloader sees no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        String a = url(server, "/a"), b = url(server, "/b");
        downloader.download(a, "", false);
        downloader.download(b, folder.getRoot() + "/cached", true);
        downloader.download(a, folder.getRoot() + "/a", false);

        // Shutting down the executor and awaiting its end lets all queued work finish, so the
        // event list is final. It must hold only a's completion: the empty path and the cache-only
        // request of b give no callback and no file.
        downloader.executor.shutdown();
        assertTrue(downloader.executor.awaitTermination(20, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("complete " + a), new ArrayList<>(events));
        assertFalse(new File(folder.getRoot(), "cached").exists());
    }
}
