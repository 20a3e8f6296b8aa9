/*
 * Deletes the file at the given path and ignores whether that succeeded.
 */
package app.util.cleanup;

import android.content.Context;

import java.io.File;

public class FileRemover {

    public static void remove(Context context, String path) {
        new File(path).delete();
    }
}
