/*
 * Declares the callbacks a download task reports: start, progress, pause, a finish with a file
 * path and a failure with an error code, plus cancel and install events.
 */
package app.download;

public interface DownloadListener {
    void onCancelDownload();

    void onDownloadFailed(DownloadTask downloadTask, int errorCode);

    void onDownloadFinished(DownloadTask downloadTask, String filePath);

    void onDownloadPaused(DownloadTask downloadTask);

    void onDownloadProgressUpdated(DownloadTask downloadTask, int progress);

    void onDownloadStarted(DownloadTask downloadTask);

    void onInstallFailed(int errorCode);

    void onInstallStart();

    void onInstallSuccess();
}
