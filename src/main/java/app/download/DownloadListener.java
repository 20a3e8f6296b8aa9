package app.download;

public interface DownloadListener {
    void onCancelDownload();

    void onDownloadFailed(DownloadTask downloadTask, int i);

    void onDownloadFinished(DownloadTask downloadTask, String str);

    void onDownloadPaused(DownloadTask downloadTask);

    void onDownloadProgressUpdated(DownloadTask downloadTask, int i);

    void onDownloadStarted(DownloadTask downloadTask);

    void onInstallFailed(int i);

    void onInstallStart();

    void onInstallSuccess();
}
