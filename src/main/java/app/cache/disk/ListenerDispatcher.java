/*
 * Holds one optional DownloadListener and forwards completion and error events to it, while
 * subclasses perform the download. Setting a listener replaces the previous one, and with none
 * set, events are dropped.
 */
package app.cache.disk;

/**
 * 监听抽象类
 *
 */
public abstract class ListenerDispatcher {

    public DownloadListener listener;

    /**
     * 设置监听器
     *
     * @param listener 监听器
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void notifyComplete(String url) {
        // Reads the field once, so a concurrent setListener(null) after the null check cannot
        // cause a NullPointerException.
        DownloadListener listener = this.listener;
        if (listener != null)
            listener.onComplete(url);
    }

    public void notifyError(String url, int httpStatus) {
        DownloadListener listener = this.listener;
        if (listener != null)
            listener.onError(url, httpStatus);
    }

    /**
     * 下载
     */
    public abstract void download(String url, String filePath, boolean isCacheOnly);
}
