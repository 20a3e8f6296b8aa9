/*
 * Downloads one APK through the system DownloadManager and turns its status changes into listener
 * callbacks. startDownload checks for a download directory and an existing file, enqueues a
 * request and registers a DownloadStatusObserver on the downloads provider. On each change
 * notification the observer queries the download by id and reports it as started, progress,
 * paused, finished or failed. The observer and the task share the downloading flag, status and
 * filePath, and the observer unregisters itself once the download succeeds or fails. Callbacks
 * raised by the observer run on the main thread, because it is bound to a main-looper handler.
 */
package app.download;

import app.util.FileNameUtil;
import app.util.LogUtil;
import app.util.StorageUtils;
import app.util.cleanup.FileRemover;
import app.util.file.FileUtils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class DownloadTask {
    public Context context;
    /**
     * Set true by the observer on the first RUNNING status, not by startDownload, and cleared on
     * success or failure; a pause leaves it true.
     */
    public boolean downloading;
    /**
     * Id returned by enqueue for the latest request; the observer keeps its own copy.
     */
    public long downloadId;
    public DownloadManager downloadManager;
    /**
     * Set only when a download finishes or is found already on disk; deleteDownloadedFile acts on
     * it.
     */
    public String filePath;
    public Handler handler;
    public DownloadListener listener;
    /**
     * Last status read from the provider; it starts as pending and is overwritten after every
     * query that finds the row.
     */
    public int status = DownloadManager.STATUS_PENDING;

    // Watches the system download provider and forwards status changes of one download to the listener.
    public class DownloadStatusObserver extends ContentObserver {
        /**
         * Name of the file inside the download directory, used to build the finished path.
         */
        public String fileName;
        /**
         * Download id to query; reset to 0 once the download has succeeded or failed.
         */
        public long id;

        public DownloadStatusObserver(long id, String fileName) {
            // Binding to the task's main-looper handler makes onChange, and every callback it
            // triggers, run on the main thread.
            super(DownloadTask.this.handler);
            this.id = id;
            this.fileName = fileName;
        }

        /**
         * Reads the download's row by id and maps its status onto listener calls; a null or empty
         * cursor leaves all state unchanged.
         */
        public final void queryStatus() {
            Cursor cursor = null;
            long bytesSoFar = 0;
            long total = 0;
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(this.id);
                cursor = DownloadTask.this.downloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    LogUtil.debug("DownloadTask", "downloadStatus: ", status);
                    switch (status) {
                        case DownloadManager.STATUS_RUNNING:
                            LogUtil.debug("DownloadTask", "STATUS_RUNNING");
                            // The first RUNNING change only reports the start; progress is sent
                            // from the next RUNNING change on.
                            if (!DownloadTask.this.downloading) {
                                DownloadTask.this.downloading = true;
                                DownloadTask.this.notifyStarted();
                                break;
                            }
                            LogUtil.debug("DownloadTask", "downloadedBytes: ", bytesSoFar, " totalBytes: ", total);
                            // The total size can be unknown (not positive), so progress is skipped
                            // then to avoid dividing by zero. Example: 2,500,000 of 10,000,000
                            // bytes gives 100*2,500,000/10,000,000 = 25; the product is computed
                            // as a long, so it cannot overflow int before the cast.
                            if (total > 0) {
                                DownloadTask.this.notifyProgress((int) ((100 * bytesSoFar) / total));
                                break;
                            }
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            DownloadTask.this.notifyPaused();
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            DownloadTask.this.downloading = false;
                            // Clearing the id and unregistering end this observer's work; filePath
                            // is rebuilt from the download directory and the file name given at
                            // start.
                            this.id = 0;
                            LogUtil.error("DownloadTask", "STATUS_SUCCESSFUL in");
                            String folder = StorageUtils.getDownloadDir(DownloadTask.this.context);
                            // Without a download directory no finished callback is sent, but the
                            // observer is still unregistered below.
                            if (folder != null) {
                                DownloadTask.this.filePath = folder + "/" + this.fileName;
                                DownloadTask.this.notifyFinished(DownloadTask.this.filePath);
                            }
                            DownloadTask.this.context.getContentResolver().unregisterContentObserver(this);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            DownloadTask.this.downloading = false;
                            this.id = 0;
                            DownloadTask.this.notifyFailed();
                            DownloadTask.this.context.getContentResolver().unregisterContentObserver(this);
                            break;
                    }
                    // Recorded for every status read, including pending and any state the switch
                    // does not handle.
                    DownloadTask.this.status = status;
                }
                // The cursor is closed on the normal path, after any Exception, and before any
                // other Throwable is rethrown; failures in close are only logged.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        LogUtil.error("DownloadTask", "updateDownloadStatus close exception e : ", e);
                    }
                }
            } catch (Exception e2) {
                LogUtil.error("DownloadTask", "updateDownloadStatus e : ", e2);
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e3) {
                        LogUtil.error("DownloadTask", "updateDownloadStatus close exception e : ", e3);
                    }
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e4) {
                        LogUtil.error("DownloadTask", "updateDownloadStatus close exception e : ", e4);
                    }
                }
                throw th;
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            queryStatus();
        }
    }

    public DownloadTask(Context context) {
        // The application context is kept so the task does not hold a caller's shorter-lived
        // context, such as an activity.
        this.context = context.getApplicationContext();
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloading = false;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void startDownload(String url, String appName) {
        // A missing download directory or an empty URL fails at once with -100, and nothing is
        // enqueued.
        if (StorageUtils.getDownloadDir(this.context) == null || TextUtils.isEmpty(url)) {
            if (this.listener != null) {
                this.listener.onDownloadFailed(this, -100);
            }
        } else if (!isAlreadyDownloaded(url)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            if (TextUtils.isEmpty(appName)) {
                // An empty title is replaced by the current time in milliseconds.
                appName = String.valueOf(System.currentTimeMillis());
            }
            request.setTitle(appName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // The saved name is the URL's file name plus .apk; the observer and
            // isAlreadyDownloaded build the same name, so all three must stay in step.
            request.setDestinationInExternalFilesDir(this.context, "mimoDownload", FileNameUtil.getFileName(url) + ".apk");
            this.downloadId = this.downloadManager.enqueue(request);
            // Each call registers a new observer, which removes itself only on success or failure,
            // so a download that never ends keeps its observer registered.
            this.context.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, new DownloadStatusObserver(this.downloadId, FileNameUtil.getFileName(url) + ".apk"));
        }
    }

    // Reports an already downloaded file as finished instead of downloading it again.
    public final boolean isAlreadyDownloaded(String url) {
        String fileName = FileNameUtil.getFileName(url) + ".apk";
        String folder = StorageUtils.getDownloadDir(this.context);
        if (folder == null) {
            return false;
        }
        String path = folder + "/" + fileName;
        if (!FileUtils.exists(path)) {
            return false;
        }
        // Recording the path here lets deleteDownloadedFile remove a file that was already on
        // disk.
        this.filePath = path;
        notifyFinished(path);
        return true;
    }

    public final void notifyStarted() {
        if (this.listener != null) {
            this.listener.onDownloadStarted(this);
        }
    }

    public final void notifyProgress(int progress) {
        if (this.listener != null) {
            this.listener.onDownloadProgressUpdated(this, progress);
        }
    }

    public final void notifyFinished(String filePath) {
        if (this.listener != null) {
            this.listener.onDownloadFinished(this, filePath);
        }
    }

    public final void notifyPaused() {
        if (this.listener != null) {
            this.listener.onDownloadPaused(this);
        }
    }

    /**
     * Acts on filePath, which is set only when a download finishes or its file already existed.
     */
    public void deleteDownloadedFile() {
        if (FileUtils.exists(this.filePath)) {
            FileRemover.remove(this.context, this.filePath);
        }
    }

    /**
     * Provider failures are reported with -100, the same code startDownload uses when its own
     * checks fail.
     */
    public final void notifyFailed() {
        LogUtil.warn("DownloadTask", "notifyDownloadFailed");
        if (this.listener != null) {
            this.listener.onDownloadFailed(this, -100);
        }
    }
}
