/*
 * Tests ResourceDiskLruCache, which keeps one file per url. A caller writes to the path from
 * getEditFileName, then commits with true to publish the file or with false to drop it, and reads
 * published files through getReadFileName. The tests also cover a second edit while one is open,
 * eviction by size, reopening the same folder, and filling the cache through HttpDownloader.
 */
package app.cache.disk;

import static app.cache.disk.HttpDownloaderTest.read;
import static app.cache.disk.HttpDownloaderTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceDiskLruCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void put(ResourceDiskLruCache cache, String url, String body) throws Exception {
        // Writes the edit path directly, then expects the commit to succeed.
        String path = cache.getEditFileName(url);
        Files.write(Paths.get(path), body.getBytes(StandardCharsets.UTF_8));
        assertTrue(cache.commit(url, true));
    }

    @Test
    public void keepsResourcesByUrl() throws Exception {
        ResourceDiskLruCache cache = ResourceDiskLruCache.open(folder.getRoot().getPath(), 1000);
        put(cache, "http://host/a", "aaaa");
        assertEquals("aaaa", read(cache.getReadFileName("http://host/a")));

        Files.write(Paths.get(cache.getEditFileName("http://host/b")), new byte[] {1});
        // Committing with false still returns true, but the url must stay unreadable.
        assertTrue(cache.commit("http://host/b", false));
        assertNull(cache.getReadFileName("http://host/b"));
    }

    @Test
    public void busyEditEmptyCommitEvictionAndReopen() throws Exception {
        String dir = folder.getRoot().getPath();
        ResourceDiskLruCache cache = ResourceDiskLruCache.open(dir, 10);
        assertNotNull(cache.getEditFileName("http://host/new"));
        // A second edit of the same url while the first is still open gets null.
        assertNull(cache.getEditFileName("http://host/new"));
        // Committing a new entry with nothing written returns false and leaves the url unreadable.
        assertFalse(cache.commit("http://host/new", true));
        assertNull(cache.getReadFileName("http://host/new"));

        // The budget is 10 bytes. Entries 1 and 2 take 8, and reading 1 makes 2 the least recently
        // used. Adding 3 raises the size to 12, which is over 10, so 2 is evicted and 8 bytes
        // remain.
        put(cache, "http://host/1", "1111");
        put(cache, "http://host/2", "2222");
        assertNotNull(cache.getReadFileName("http://host/1"));
        put(cache, "http://host/3", "3333");
        assertNull(cache.getReadFileName("http://host/2"));

        // Opening a new cache on the same folder must recover 1 and 3 with their contents, and not
        // the evicted 2.
        ResourceDiskLruCache reopened = ResourceDiskLruCache.open(dir, 10);
        assertEquals("1111", read(reopened.getReadFileName("http://host/1")));
        assertEquals("3333", read(reopened.getReadFileName("http://host/3")));
        assertNull(reopened.getReadFileName("http://host/2"));
    }

    @Test
    public void downloadsUrlIntoCache() throws Exception {
        HttpServer server = HttpDownloaderTest.serve();
        ResourceDiskLruCache cache = ResourceDiskLruCache.open(folder.getRoot().getPath(), 1000);
        BlockingQueue<String> ended = new LinkedBlockingQueue<>();
        HttpDownloader downloader = new HttpDownloader(RuntimeEnvironment.getApplication());
        downloader.setListener(new DownloadListener() {
            // The listener commits on both outcomes, publishing the body on completion and
            // dropping the edit on error, and then signals the test.
            public void onComplete(String url) { cache.commit(url, true); ended.add(url); }
            public void onError(String url, int httpStatus) { cache.commit(url, false); ended.add(url); }
        });
        String url = url(server, "/image"), missing = url(server, "/missing");
        downloader.download(url, cache.getEditFileName(url), false);
        downloader.download(missing, cache.getEditFileName(missing), false);
        // Waits for both downloads to end. The results of the polls are ignored, and a time-out
        // only lets the assertions run.
        ended.poll(20, TimeUnit.SECONDS);
        ended.poll(20, TimeUnit.SECONDS);
        server.stop(0);

        assertEquals("body of /image", read(cache.getReadFileName(url)));
        assertNull(cache.getReadFileName(missing));
    }
}
