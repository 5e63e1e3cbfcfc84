/*
 * Holds the per-URI download state (flag, path, status, progress) of one cache file, converts it
 * to and from JSON, and merges another map's entries into it. Setters create an item on first use
 * through edit, except on EMPTY. Reads of absent keys return a fresh empty item without storing
 * it. Listener calls and file deletion run outside the lock, so a listener never runs while the
 * map is locked.
 */
package lex.amsterdammusic.biz;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The download cache of one cache file: CacheItems keyed by URI. Methods are synchronized, because
 * the loader, saver and updater threads reach the maps that the service uses on the main thread.
 */
public class AudioCacheMap {
	/**
	 * Shared placeholder for "no cache loaded": it holds no item and ignores every change.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface FileDeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * Set by the owner after construction; setStatus reads it under the lock and calls it outside.
	 */
	public AudioCacheApi.StatusListener statusListener;
	public FileDeleteListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(final FileDeleteListener listener) {
		deleteListener = listener;
	}

	public synchronized boolean hasItem(final String key) {
		return items.containsKey(key);
	}

	/**
	 * The key's item, or CacheItem.empty() when there is none.
	 */
	public synchronized CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		// The empty item returned for a missing key is not stored, so changing it does not change
		// the map.
		return null != item ? item : CacheItem.empty();
	}

	public synchronized CacheItem.ItemStatus getStatus(final String key) {
		return getItem(key).status;
	}

	/**
	 * True when the item is flagged downloaded and has a path; the file itself is not looked at.
	 */
	public synchronized boolean hasFile(final String key) {
		final CacheItem item = items.get(key);
		// An empty path counts as no file even when the flag is set.
		return null != item && item.downloaded && null != item.path && item.path.length() > 0;
	}

	/**
	 * The item's path; a key that is not an item is returned as it is, so a plain path maps to
	 * itself.
	 */
	public synchronized String getPath(final String key) {
		final CacheItem item = items.get(key);
		return null != item ? item.path : key;
	}

	public synchronized void setPath(final String key, final String path) {
		final CacheItem item = edit(key);
		if (null != item) {
			item.path = path;
		}
	}

	public synchronized void setDownloaded(final String key, final boolean downloaded) {
		final CacheItem item = edit(key);
		if (null != item) {
			item.downloaded = downloaded;
		}
	}

	public synchronized void setProgress(final String key, final int progress) {
		final CacheItem item = edit(key);
		if (null != item) {
			item.progress = progress;
		}
	}

	/**
	 * Sets the status and tells statusListener, outside the lock.
	 */
	public void setStatus(final String key, final CacheItem.ItemStatus status) {
		final AudioCacheApi.StatusListener listener;
		// The listener is read inside the lock together with the status change, then called after
		// the lock is released.
		synchronized (this) {
			final CacheItem item = edit(key);
			if (null == item) {
				return;
			}
			item.status = status;
			listener = statusListener;
		}
		if (null != listener) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * The key's item, created when missing; null for EMPTY, which stays empty.
	 */
	private CacheItem edit(final String key) {
		// Compares identity, so any other map built without items still accepts changes.
		if (this == EMPTY) {
			return null;
		}
		CacheItem item = items.get(key);
		if (null == item) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * The external, app-specific folder that downloads go to.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/lex.amsterdammusic.biz/files/audio_cache").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the key's last path segment plus the key's hash, so two
	 * URIs ending in the same file name get different files; the extension is kept.
	 */
	public String createPath(final String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (null == name) {
			name = "";
		}
		// dot > 0 keeps a leading dot in the stem, so a segment ".mp3" becomes stem "_mp3" with no
		// extension.
		final int dot = name.lastIndexOf('.');
		final String stem = (dot > 0 ? name.substring(0, dot) : name).replaceAll("[^A-Za-z0-9_-]", "_");
		final String extension = dot > 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "_") : "";
		return new File(getDirectory(), stem + "_" + Integer.toHexString(key.hashCode()) + extension).getAbsolutePath();
	}

	/**
	 * Adds the items of other that this map lacks, and takes other's downloaded copy where this
	 * map's item has none (not flagged, or its file is gone). Where both hold a copy at different
	 * paths, other's file is deleted and reported to deleteListener.
	 */
	public void merge(final AudioCacheMap other) {
		if (null == other || other == this || this == EMPTY) {
			return;
		}
		// Other's items are copied under its own lock first, so the two maps are never locked
		// together and this map never shares item objects with other.
		final Map<String, CacheItem> theirs = new HashMap<>();
		synchronized (other) {
			for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				theirs.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		final List<String[]> duplicates = new ArrayList<>();
		synchronized (this) {
			for (final Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				final String key = entry.getKey();
				final CacheItem their = entry.getValue();
				final CacheItem mine = items.get(key);
				// Example: if mine is flagged but its file is gone and theirs is downloaded,
				// theirs replaces mine. If mine has an existing copy at A and theirs is downloaded
				// at B, mine stays and B is queued for deletion. If theirs is not downloaded, mine
				// is kept untouched.
				if (null == mine || (their.downloaded && !hasCopy(mine))) {
					items.put(key, their);
				} else if (their.downloaded && !ObjectUtils.equal(mine.path, their.path)) {
					duplicates.add(new String[] { key, their.path });
				}
			}
		}
		for (final String[] duplicate : duplicates) {
			// A path that no longer exists is skipped and not reported.
			final File file = new File(duplicate[1]);
			if (file.exists()) {
				final boolean deleted = file.delete();
				final FileDeleteListener listener = deleteListener;
				if (null != listener) {
					listener.onFileDeleted(duplicate[0], duplicate[1], deleted);
				}
			}
		}
	}

	private static boolean hasCopy(final CacheItem item) {
		// Unlike hasFile, this checks that the file actually exists.
		return item.downloaded && null != item.path && new File(item.path).exists();
	}

	private static CacheItem copy(final CacheItem item) {
		final CacheItem c = CacheItem.empty();
		c.downloaded = item.downloaded;
		c.path = item.path;
		c.status = item.status;
		c.progress = item.progress;
		return c;
	}

	/**
	 * Writes the items as one JSON object: key -> {downloaded, path, status, progress}.
	 */
	synchronized void write(final OutputStream out) throws IOException, JSONException {
		final JSONObject root = new JSONObject();
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			final JSONObject o = new JSONObject();
			o.put("downloaded", item.downloaded);
			o.put("path", item.path);
			// Status is stored by constant name, so renaming an ItemStatus constant makes read
			// fail on older files.
			o.put("status", item.status.name());
			o.put("progress", item.progress);
			root.put(entry.getKey(), o);
		}
		out.write(root.toString().getBytes("UTF-8"));
	}

	/**
	 * Reads what write wrote into a new map without listeners.
	 */
	static AudioCacheMap read(final InputStream in) throws IOException, JSONException {
		// The whole stream is buffered before parsing, since JSONObject needs the full text; the
		// stream is left open for the caller to close.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		final JSONObject root = new JSONObject(bytes.toString("UTF-8"));
		final AudioCacheMap map = new AudioCacheMap(null);
		final Iterator<String> keys = root.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			final JSONObject o = root.getJSONObject(key);
			final CacheItem item = CacheItem.empty();
			// A missing field or wrong type throws JSONException, so one bad entry fails the whole
			// read.
			item.downloaded = o.getBoolean("downloaded");
			item.path = o.getString("path");
			item.status = CacheItem.ItemStatus.valueOf(o.getString("status"));
			item.progress = o.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}
}
