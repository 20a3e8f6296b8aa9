package app.util;

/**
 * Static values only; 5000 ms is five seconds.
 */
public class Constants {
    /** The base network time-out in milliseconds. */
    public static final int BASE_TIMEOUT = 5000;
}
