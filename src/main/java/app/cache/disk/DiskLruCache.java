package app.cache.disk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A cache of files in one folder, kept within a byte budget: past it the least recently used
 * entries go first. Each entry holds valueCount files; value i of a key is the file "key.i", and
 * an edit writes "key.i.tmp" until it is committed. A journal in the folder, written by flush(),
 * lists the committed keys from the least to the most recently used.
 */
public final class DiskLruCache {
	static final String JOURNAL_FILE = "journal";

	private final File directory;
	private final int appVersion;
	private final int valueCount;
	private final long maxSize;
	private long size = 0;
	/**
	 * Access order: iteration runs from the least to the most recently used entry, and get or put
	 * moves an entry to the end. Both flush and trimToSize depend on this order.
	 */
	private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(0, 0.75f, true);

	private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
		this.directory = directory;
		this.appVersion = appVersion;
		this.valueCount = valueCount;
		this.maxSize = maxSize;
	}

	public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
			throws IOException {
		// An existing folder is checked first, because mkdirs returns false when there is nothing
		// to create.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot create " + directory);
		}
		DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
		File journal = new File(directory, JOURNAL_FILE);
		if (journal.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(journal))) {
				// A journal written with another appVersion or valueCount is ignored, so the cache
				// opens empty.
				if (cache.header().equals(reader.readLine())) {
					// Keys are put in journal order, which rebuilds the order of use.
					for (String key; (key = reader.readLine()) != null; ) {
						cache.readEntry(key);
					}
				}
			}
		}
		return cache;
	}

	private String header() {
		return appVersion + " " + valueCount;
	}

	/**
	 * A key missing any of its files is skipped and adds nothing to size.
	 */
	private void readEntry(String key) {
		Entry entry = new Entry(key);
		for (int i = 0; i < valueCount; i++) {
			File clean = entry.cleanFile(i);
			if (!clean.isFile()) {
				return;
			}
			entry.lengths[i] = clean.length();
		}
		entry.readable = true;
		for (long length : entry.lengths) {
			size += length;
		}
		entries.put(key, entry);
	}

	/** Returns null while another edit of the key is open. */
	public synchronized Editor edit(String key) throws IOException {
		Entry entry = entries.get(key);
		// A new key is not readable until its first commit, so get returns null for it meanwhile.
		if (entry == null) {
			entry = new Entry(key);
			entries.put(key, entry);
		} else if (entry.currentEditor != null) {
			return null;
		}
		entry.currentEditor = new Editor(entry);
		return entry.currentEditor;
	}

	/** Returns null when the key has no committed value; else the entry becomes the most recently used. */
	public synchronized Snapshot get(String key) throws IOException {
		Entry entry = entries.get(key);
		if (entry == null || !entry.readable) {
			return null;
		}
		return new Snapshot(entry);
	}

	/**
	 * The journal is written beside the old one and renamed over it, so a failed write leaves the
	 * previous journal in place.
	 */
	public synchronized void flush() throws IOException {
		File tmp = new File(directory, JOURNAL_FILE + ".tmp");
		try (Writer writer = new FileWriter(tmp)) {
			writer.write(header() + "\n");
			for (Entry entry : entries.values()) {
				if (entry.readable) {
					writer.write(entry.key + "\n");
				}
			}
		}
		if (!tmp.renameTo(new File(directory, JOURNAL_FILE))) {
			throw new IOException("Cannot write the journal in " + directory);
		}
	}

	private synchronized void completeEdit(Editor editor, boolean success) {
		Entry entry = editor.entry;
		entry.currentEditor = null;
		// A first commit needs every value written; otherwise the edit is aborted and the commit
		// throws.
		if (success && !entry.readable) {
			for (int i = 0; i < valueCount; i++) {
				if (!entry.dirtyFile(i).exists()) {
					editor.abort();
					throw new IllegalStateException("New entry " + entry.key + " has no value " + i);
				}
			}
		}
		for (int i = 0; i < valueCount; i++) {
			File dirty = entry.dirtyFile(i);
			// On success, a value left unwritten keeps its old file.
			if (!success) {
				dirty.delete();
			} else if (dirty.exists()) {
				File clean = entry.cleanFile(i);
				// The old file goes first, since File.renameTo may not replace an existing file on
				// every platform.
				clean.delete();
				dirty.renameTo(clean);
				long length = clean.length();
				// Size moves by the difference; e.g. a 4-byte value replaced by 10 bytes adds 6.
				size += length - entry.lengths[i];
				entry.lengths[i] = length;
			}
		}
		if (success) {
			entry.readable = true;
			entries.get(entry.key); // makes it the most recently used
		} else if (!entry.readable) {
			// Only a never-committed entry is dropped; aborting an edit of a committed one keeps
			// its old values.
			entries.remove(entry.key);
		}
		trimToSize();
	}

	/** Removes the least recently used entries, but those being edited, until the files fit maxSize. */
	private void trimToSize() {
		Iterator<Entry> it = entries.values().iterator();
		// Runs from the least recently used. With maxSize 10 and three 4-byte entries, size is 12,
		// and the oldest entry that is not being edited goes.
		while (size > maxSize && it.hasNext()) {
			Entry entry = it.next();
			if (entry.currentEditor != null) {
				continue;
			}
			for (int i = 0; i < valueCount; i++) {
				entry.cleanFile(i).delete();
				size -= entry.lengths[i];
			}
			it.remove();
		}
	}

	private final class Entry {
		final String key;
		/**
		 * Bytes of each committed file, as counted in size.
		 */
		final long[] lengths = new long[valueCount];
		boolean readable;
		Editor currentEditor;

		Entry(String key) {
			this.key = key;
		}

		File cleanFile(int index) {
			return new File(directory, key + "." + index);
		}

		File dirtyFile(int index) {
			return new File(directory, key + "." + index + ".tmp");
		}
	}

	public final class Editor {
		private final Entry entry;

		private Editor(Entry entry) {
			this.entry = entry;
		}

		/** The path to write value index into; it becomes readable on commit. */
		public String getFilePath(int index) {
			return entry.dirtyFile(index).getPath();
		}

		public void commit() {
			completeEdit(this, true);
		}

		public void abort() {
			completeEdit(this, false);
		}
	}

	public final class Snapshot {
		private final Entry entry;

		private Snapshot(Entry entry) {
			this.entry = entry;
		}

		/** The path of the readable file of value index. */
		public String getFilePath(int index) {
			return entry.cleanFile(index).getPath();
		}

		/** Holds nothing open: a snapshot gives paths, not streams. */
		public void close() {
		}
	}
}
