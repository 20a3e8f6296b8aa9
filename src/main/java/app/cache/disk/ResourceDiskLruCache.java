/*
 * Wraps a DiskLruCache, keyed by a hash of each URL, so that resources can be written and read by
 * file path. A writer calls getEditFileName to get a path, writes the file, and then calls commit
 * with the outcome. The editors map keeps each open editor between those two calls.
 * getReadFileName returns the path of a committed entry.
 */
package app.cache.disk;

import app.util.HashUtils;
import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceDiskLruCache implements ResourceCache {
	public DiskLruCache cache;
	public ConcurrentHashMap<String, DiskLruCache.Editor> editors = new ConcurrentHashMap<>();

	/**
	 * Returns null if opening fails, so callers must check the result.
	 */
	public static ResourceDiskLruCache open(String directory, long maxSize) {
		try {
			ResourceDiskLruCache resourceLruCache = new ResourceDiskLruCache();
			// Uses app version 1 and one value per entry, which is why index 0 is used below.
			resourceLruCache.cache = DiskLruCache.open(new File(directory), 1, 1, maxSize);
			return resourceLruCache;
		} catch (IOException e) {
			Logger.error("ResourceDiskLruCache", "Failed to open DiskLruCache", e);
			return null;
		}
	}

	@Override
	public String getEditFileName(String url) {
		try {
			if(cache == null) return null;

			DiskLruCache.Editor editor = cache.edit(toKey(url));
			// Only the first caller for a URL gets a path; a URL that already has an editor in the
			// map gets null.
			if (editor != null && editors.putIfAbsent(url, editor) == null) {
				return editor.getFilePath(0);
			}
		} catch (IOException e) {
			Logger.error("ResourceDiskLruCache", "Failed to get edit filename", e);
		}
		return null;
	}

	@Override
	public boolean commit(String url, boolean success) {
		DiskLruCache.Editor editor = editors.get(url);
		// The editor is removed before commit or abort, so a URL is freed even when those calls
		// throw.
		editors.remove(url);
		if (editor != null) {
			try {
				if (success) {
					editor.commit();
				} else {
					editor.abort();
				}
				if(cache == null) return false;
				cache.flush();
			} catch (IOException | IllegalStateException e) {
				Logger.error("ResourceDiskLruCache", "Fail to commit file cache", e);
				return false;
			}
		}
		// Also returns true when no editor was held for the URL.
		return true;
	}

	@Override
	public String getReadFileName(String url) {
		String filePath = null;
		try {
			if(cache == null) return null;
			DiskLruCache.Snapshot snapshot = cache.get(toKey(url));
			if (snapshot != null) {
				filePath = snapshot.getFilePath(0);
				snapshot.close();
				cache.flush();
			}
		} catch (IOException e) {
			Logger.error("ResourceDiskLruCache", "getReadFileName IOException:",e);
		}
		return filePath;
	}

	public final String toKey(String url) {
		return HashUtils.hash(url);
	}
}
