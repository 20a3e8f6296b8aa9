package app.cache.disk;

/**
 * 下载监听接口
 */
public interface DownloadListener {

    /**
     * 下载完成回调
     *
     * @param url 网络地址
     */
    void onComplete(String url);

    /**
     * 下载失败
     *
     * @param url        网络地址
     * @param httpStatus http状态
     */
    void onError(String url, int httpStatus);
}
