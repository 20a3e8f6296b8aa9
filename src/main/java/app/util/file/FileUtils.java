/*
 * Tells whether a path is non-empty and names an existing file or folder.
 */
package app.util.file;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
