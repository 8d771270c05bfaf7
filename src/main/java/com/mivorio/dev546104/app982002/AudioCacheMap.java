package com.mivorio.dev546104.app982002;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file by key (the track URI). The cache services read and write it on
 * their worker threads while AudioCacheService changes it on the main thread, so every access is
 * synchronized; listeners are called outside the lock.
 */
class AudioCacheMap {
	interface MapListener {
		void onFileDeleted(String key, String path, boolean deleted);
	}

	/** A shared empty map; listeners are never attached to it. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Written first in every file, and load rejects any other value, so a change to the record
	 * layout needs a new value.
	 */
	private static final int VERSION = 1;

	MapListener listener;
	CacheItemHolder.StatusListener statusListener;
	/**
	 * LinkedHashMap keeps insertion order, so save writes the entries in the order load added
	 * them.
	 */
	private final Map<String, CacheItem> entries = new LinkedHashMap<>();

	AudioCacheMap(MapListener listener) {
		this.listener = listener;
	}

	/** The entry for key, created when absent. The caller holds the lock. */
	private CacheItem entry(String key) {
		CacheItem item = entries.get(key);
		if (item == null) {
			item = new CacheItem();
			entries.put(key, item);
		}
		return item;
	}

	/**
	 * Each CacheItem is copied, so callers can read the result without the lock and see no later
	 * changes.
	 */
	private synchronized Map<String, CacheItem> snapshot() {
		final Map<String, CacheItem> copy = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> e : entries.entrySet())
			copy.put(e.getKey(), new CacheItem(e.getValue()));
		return copy;
	}

	/**
	 * Absorbs the entries of other; an entry already here wins. When both maps hold a downloaded
	 * copy of a key in different files, the other copy is deleted and the listener told.
	 */
	void merge(AudioCacheMap other) {
		// The other map is copied under its own lock before this one is locked, so the two locks
		// are never held together.
		final Map<String, CacheItem> others = other.snapshot();
		final List<Map.Entry<String, CacheItem>> duplicates = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : others.entrySet()) {
				final CacheItem mine = entries.get(e.getKey());
				final CacheItem theirs = e.getValue();
				// Absent keys take the snapshot copy, never the other map's own object.
				if (mine == null)
					entries.put(e.getKey(), theirs);
				else if (mine.pinned && theirs.pinned && !mine.fileName.equals(theirs.fileName) && new File(theirs.fileName).isFile())
					duplicates.add(e);
			}
		}
		for (Map.Entry<String, CacheItem> e : duplicates) {
			// A failed delete is still reported, with deleted false.
			final boolean deleted = new File(e.getValue().fileName).delete();
			if (listener != null)
				listener.onFileDeleted(e.getKey(), e.getValue().fileName, deleted);
		}
	}

	synchronized boolean contains(String key) {
		return entries.containsKey(key);
	}

	synchronized boolean isDownloaded(String key) {
		final CacheItem item = entries.get(key);
		// An entry that exists but is not pinned counts as not downloaded.
		return item != null && item.pinned;
	}

	/** The local copy of a track downloaded to the screens' shared cache, or null. */
	static String getDownloadedPath(String key) {
		final AudioCacheMap shared = AudioCacheService.getCacheMap("audio_cache.dat");
		// Null when the shared map is not registered or the key is not downloaded there.
		return shared != null && shared.isDownloaded(key) ? shared.getPath(key) : null;
	}

	synchronized void setDownloaded(String key, boolean downloaded) {
		entry(key).pinned = downloaded;
	}

	synchronized CacheItem.CacheState getStatus(String key) {
		final CacheItem item = entries.get(key);
		return item == null ? CacheItem.CacheState.NONE : item.state;
	}

	/** Creates the entry if needed and tells the status listener. */
	void setStatus(String key, CacheItem.CacheState state) {
		synchronized (this) {
			entry(key).state = state;
		}
		// The listener is read into a local once, so a change between the null check and the call
		// cannot make it null.
		final CacheItemHolder.StatusListener l = statusListener;
		if (l != null)
			l.onStatusChanged(key, state);
	}

	/** The stored path, or "". A key that is already an absolute path is returned as it is. */
	synchronized String getPath(String key) {
		if (key != null && key.startsWith("/"))
			return key;
		final CacheItem item = entries.get(key);
		return item == null ? "" : item.fileName;
	}

	synchronized void setPath(String key, String path) {
		entry(key).fileName = path;
	}

	/** Saves the playback position of a known entry. */
	synchronized void setProgress(String key, int progress) {
		// An unknown key is ignored here; no entry is created.
		final CacheItem item = entries.get(key);
		if (item != null)
			item.progress = progress;
	}

	/** A copy of the entry, or CacheItem.empty(). */
	synchronized CacheItem getItem(String key) {
		final CacheItem item = entries.get(key);
		// A copy is returned, so changes by the caller never reach the map.
		return item == null ? CacheItem.empty() : new CacheItem(item);
	}

	String getDirectory() {
		return new File(CachePreferences.appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "audio_cache").getAbsolutePath();
	}

	/**
	 * A file path in getDirectory() named from the URI's last segment. When a file or another
	 * entry already has that name, "-1", "-2", ... go before the extension.
	 */
	synchronized String createPath(String key) {
		// Example: a last segment "My Song.mp3" becomes "My_Song.mp3", then "My_Song-1.mp3" and
		// "My_Song-2.mp3" while each is taken.
		String name = Uri.parse(key).getLastPathSegment();
		name = name == null || name.isEmpty() ? "audio" : name.replaceAll("[^\\w.-]", "_");
		final int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name such as ".mp3" whole, with no extension, so the next try is
		// ".mp3-1".
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// A path held by another entry counts as taken even when no file exists there yet; the
		// key's own path does not.
		for (int i = 1; file.exists() || isTaken(key, file.getAbsolutePath()); i++)
			file = new File(getDirectory(), base + "-" + i + extension);
		return file.getAbsolutePath();
	}

	/** Another entry holds path. The caller holds the lock. */
	private boolean isTaken(String key, String path) {
		for (Map.Entry<String, CacheItem> e : entries.entrySet())
			if (!key.equals(e.getKey()) && path.equals(e.getValue().fileName))
				return true;
		return false;
	}

	/**
	 * Reads the private file into a new map without listeners. An absent file throws
	 * FileNotFoundException.
	 */
	static AudioCacheMap load(Context context, String file) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		// try-with-resources closes the stream even when a read fails partway.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)))) {
			if (in.readInt() != VERSION)
				throw new IOException("Unknown cache file version in " + file);
			// A count of zero or less reads no entries.
			for (int count = in.readInt(); count > 0; count--) {
				// entry() folds a key repeated in the file into one item, with the later fields
				// winning.
				final CacheItem item = map.entry(in.readUTF());
				item.fileName = in.readUTF();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				item.progress = in.readInt();
			}
		}
		return map;
	}

	/** Writes a snapshot to the private file, through a temporary file that is then renamed. */
	void save(Context context, String file) throws IOException {
		final File target = context.getFileStreamPath(file);
		// Writing to a ".tmp" sibling and renaming it leaves the old file whole if writing fails
		// partway.
		final File temp = new File(target.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
			// The snapshot is taken under the lock, then written without holding it.
			final Map<String, CacheItem> items = snapshot();
			out.writeInt(VERSION);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				// Field order must match load: key, fileName, state name, pinned, progress.
				out.writeUTF(e.getKey());
				out.writeUTF(e.getValue().fileName);
				out.writeUTF(e.getValue().state.name());
				out.writeBoolean(e.getValue().pinned);
				out.writeInt(e.getValue().progress);
			}
		}
		if (!temp.renameTo(target)) {
			// The temporary file is removed after a failed rename, so it does not stay behind.
			temp.delete();
			throw new IOException("Unable to write " + target);
		}
	}
}
