/*
 * Logs to the Android log at debug, warn or error level, with a message made by joining the parts
 * with no separator.
 */
package app.util;

import android.util.Log;

public class LogUtil {

    public static void debug(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void warn(String tag, Object... parts) {
        Log.w(tag, join(parts));
    }

    public static void error(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    private static String join(Object... parts) {
        StringBuilder message = new StringBuilder();
        // A null part appears as "null", since StringBuilder.append writes it so.
        for (Object part : parts) {
            message.append(part);
        }
        return message.toString();
    }
}
