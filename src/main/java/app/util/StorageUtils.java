package app.util;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /** The folder that APKs are downloaded into, or null when there is no external storage. */
    public static String getDownloadDir(Context context) {
        // An app-specific folder on external storage, deleted with the app.
        File dir = context.getExternalFilesDir("mimoDownload");
        return dir == null ? null : dir.getPath();
    }
}
