package app.model.request;

/**
 * One APK download: its url and the app's name, the title of the system download.
 */
public class DownloadRequestInfo {
    public String downloadUrl;
    public String appName;

    /**
     * Both values are stored as given, with no check for a null or empty url.
     */
    public DownloadRequestInfo(String downloadUrl, String appName) {
        this.downloadUrl = downloadUrl;
        this.appName = appName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getAppName() {
        return appName;
    }
}
