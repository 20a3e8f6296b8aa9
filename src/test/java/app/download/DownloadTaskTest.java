/*
 * Tests DownloadTaskManager and DownloadTask using Robolectric's shadow of the system
 * DownloadManager. Starting a download enqueues a request, and play() drives it by setting its
 * status and byte counts and notifying the content observer, while the listener records each
 * callback as a string. The tests cover the destination path, progress and pause reports, a
 * listener joining a running request, deleting the APK, a failed download, an empty url, and an
 * APK already on disk.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import app.model.request.DownloadRequestInfo;
import app.util.FileNameUtil;
import app.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    Context context = RuntimeEnvironment.getApplication();
    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    /**
     * Callbacks append to this list in order. play() idles the main looper after each change, so
     * they have run before any assertion.
     */
    List<String> events = new ArrayList<>();

    DownloadListener listener = new DownloadListener() {
        // The cancel and install callbacks record nothing, since these tests check only download
        // events.
        public void onCancelDownload() {}
        public void onDownloadFailed(DownloadTask task, int code) { events.add("failed " + code); }
        public void onDownloadFinished(DownloadTask task, String path) { events.add("finished " + path); }
        public void onDownloadPaused(DownloadTask task) { events.add("paused"); }
        public void onDownloadProgressUpdated(DownloadTask task, int percent) { events.add("progress " + percent); }
        public void onDownloadStarted(DownloadTask task) { events.add("started"); }
        public void onInstallFailed(int code) {}
        public void onInstallStart() {}
        public void onInstallSuccess() {}
    };

    DownloadTask start(String url) {
        return DownloadTaskManager.getInstance().startDownload(context, new DownloadRequestInfo(url, "App"), listener);
    }

    /** Plays the system's download: sets its status and tells the observer as the provider would. */
    void play(DownloadTask task, int status, long bytesSoFar, long total) {
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(task.downloadId);
        shadowOf(request).setStatus(status);
        shadowOf(request).setBytesSoFar(bytesSoFar);
        shadowOf(request).setTotalSize(total);
        // Notifies the uri of this one download, and idling the main looper then delivers the
        // change to observers handled there.
        context.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + task.downloadId), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String apkPath(String url) {
        // The expected path is the download folder, then the url's MD5 as 32 hex digits, then
        // ".apk".
        return StorageUtils.getDownloadDir(context) + "/" + FileNameUtil.getFileName(url) + ".apk";
    }

    @Test
    public void downloadsApkThroughDownloadManager() {
        String url = "http://localhost/app.apk";
        DownloadTask task = start(url);
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(task.downloadId);
        // The request must save straight into that file.
        assertEquals(Uri.fromFile(new File(apkPath(url))), shadowOf(request).getDestination());

        play(task, DownloadManager.STATUS_RUNNING, 0, 0);
        play(task, DownloadManager.STATUS_RUNNING, 50, 200);
        play(task, DownloadManager.STATUS_PAUSED, 50, 200);
        play(task, DownloadManager.STATUS_SUCCESSFUL, 200, 200);
        // The first RUNNING state, with a total of 0, yields only "started". 50 of 200 bytes
        // yields 25 percent (50 * 100 / 200). PAUSED yields "paused", and SUCCESSFUL yields the
        // APK path.
        assertEquals(Arrays.asList("started", "progress 25", "paused", "finished " + apkPath(url)), events);
    }

    @Test
    public void aNewListenerOfARunningRequestGetsItsCallbacks() {
        DownloadRequestInfo info = new DownloadRequestInfo("http://localhost/again.apk", "App");
        // The first start has no listener. Starting the same info again attaches the listener to
        // the running task, which then receives later progress but not the earlier start.
        DownloadTask task = DownloadTaskManager.getInstance().startDownload(context, info, null);
        play(task, DownloadManager.STATUS_RUNNING, 0, 0);
        DownloadTaskManager.getInstance().startDownload(context, info, listener);
        play(task, DownloadManager.STATUS_RUNNING, 50, 200);
        assertEquals(Arrays.asList("progress 25"), events);
    }

    @Test
    public void deletesDownloadedApk() throws Exception {
        String url = "http://localhost/delete.apk";
        DownloadTask task = start(url);
        play(task, DownloadManager.STATUS_SUCCESSFUL, 10, 10);
        File apk = new File(apkPath(url));
        // The test creates the APK itself, so the delete has a file to remove.
        apk.createNewFile();

        task.deleteDownloadedFile();
        assertFalse(apk.exists());
    }

    @Test
    public void failedEmptyUrlAndAlreadyDownloaded() throws Exception {
        DownloadTask failing = start("http://localhost/failing.apk");
        play(failing, DownloadManager.STATUS_FAILED, 0, 0);
        // A failed status is reported with code -100.
        assertEquals(Arrays.asList("failed -100"), events);

        events.clear();
        int enqueued = shadowOf(downloadManager).getRequestCount();
        // An empty url must fail with the same -100 code.
        start("");
        assertEquals(Arrays.asList("failed -100"), events);

        events.clear();
        String url = "http://localhost/done.apk";
        File apk = new File(apkPath(url));
        apk.createNewFile();
        // When the APK already exists, starting reports it finished at once and enqueues nothing,
        // as the unchanged request count shows.
        DownloadTask done = start(url);
        assertEquals(Arrays.asList("finished " + apk.getPath()), events);
        assertEquals(enqueued, shadowOf(downloadManager).getRequestCount());
        done.deleteDownloadedFile();
        assertFalse(apk.exists());
    }
}
