/*
 * Maps a URL to file paths for writing, committing and reading.
 */
package app.cache.disk;

public interface ResourceCache {

    String getEditFileName(String url);

    boolean commit(String url, boolean success);

    String getReadFileName(String url);
}
