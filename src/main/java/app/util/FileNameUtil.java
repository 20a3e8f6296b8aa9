package app.util;

public class FileNameUtil {

    /** A file name, without extension, that stands for the url. */
    public static String getFileName(String url) {
        // The same url always gives the same 32-digit name, with no extension.
        return HashUtils.hash(url);
    }
}
