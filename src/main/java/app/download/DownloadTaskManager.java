/*
 * Keeps one DownloadTask per request info in a process-wide singleton, so repeated starts for the
 * same request reuse the same task. startDownload wraps the caller's listener in a ListenerProxy
 * that logs each callback, installs it on the task, and starts the download unless the task
 * already reports downloading. Lookup relies on the info objects' equals and hashCode, and nothing
 * in this class removes entries.
 */
package app.download;

import app.model.request.DownloadRequestInfo;
import app.util.LogUtil;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class DownloadTaskManager<T extends DownloadRequestInfo> {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    public static volatile DownloadTaskManager instance = null;
    /**
     * Keyed by the info objects' equals and hashCode; each key keeps its task for later calls.
     */
    public Map<T, DownloadTask> tasks = new HashMap<>();

    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            synchronized (DownloadTaskManager.class) {
                if (instance == null) {
                    instance = new DownloadTaskManager();
                }
            }
        }
        return instance;
    }

    public DownloadTask startDownload(Context context, T info, DownloadListener listener) {
        // A null listener leaves the task's current listener in place; otherwise the new proxy
        // replaces it, so only the latest caller is notified.
        ListenerProxy listenerProxy = null;
        if (listener != null) {
            listenerProxy = new ListenerProxy(listener);
        }
        DownloadTask task = this.tasks.get(info);
        if (task == null) {
            task = new DownloadTask(context);
            this.tasks.put(info, task);
        }
        if (listenerProxy != null) {
            task.setListener(listenerProxy);
        }
        // downloading becomes true only when the observer first sees RUNNING, so a repeated call
        // before that point runs startDownload again.
        if (!task.downloading) {
            task.startDownload(info.getDownloadUrl(), info.getAppName());
        }
        return task;
    }

    // Logs every callback; only download events are passed on to the wrapped listener.
    public static class ListenerProxy implements DownloadListener {
        /**
         * startDownload creates a proxy only for a non-null listener, so the methods below forward
         * without a null check.
         */
        public DownloadListener wrappedListener;

        public ListenerProxy(DownloadListener listener) {
            this.wrappedListener = listener;
        }

        /**
         * Install events and cancel are only logged here; the wrapped listener does not receive
         * them.
         */
        @Override
        public void onInstallStart() {
            LogUtil.debug("DownloadManager", "onInstallStart");
        }

        @Override
        public void onInstallFailed(int errorCode) {
            LogUtil.warn("DownloadManager", "onInstallFailed code=" + errorCode);
        }

        @Override
        public void onDownloadPaused(DownloadTask task) {
            LogUtil.debug("DownloadManager", "onDownloadPaused");
            this.wrappedListener.onDownloadPaused(task);
        }

        @Override
        public void onDownloadFailed(DownloadTask task, int errorCode) {
            LogUtil.debug("DownloadManager", "onDownloadFailed code=", errorCode);
            this.wrappedListener.onDownloadFailed(task, errorCode);
        }

        @Override
        public void onDownloadFinished(DownloadTask task, String filePath) {
            LogUtil.debug("DownloadManager", "onDownloadFinished filePath=", filePath);
            this.wrappedListener.onDownloadFinished(task, filePath);
        }

        @Override
        public void onInstallSuccess() {
            LogUtil.debug("DownloadManager", "onInstallSuccess");
        }

        @Override
        public void onDownloadStarted(DownloadTask task) {
            LogUtil.debug("DownloadManager", "onDownloadStarted");
            this.wrappedListener.onDownloadStarted(task);
        }

        @Override
        public void onDownloadProgressUpdated(DownloadTask task, int progress) {
            LogUtil.debug("DownloadManager", "onDownloadProgressUpdated progress=", progress);
            this.wrappedListener.onDownloadProgressUpdated(task, progress);
        }

        @Override
        public void onCancelDownload() {
            LogUtil.debug("DownloadManager", "onCancelDownload");
        }
    }
}
