/*
 * Keeps the records of one cache file in memory and adds an entry the first time any setter names
 * a URI. When the map outgrows its size, unlocked low-priority entries are dropped along with
 * their files. Every change runs under the map's monitor, while the listener and the delete
 * callback are read from volatile fields. Status listeners are called after the lock is released;
 * delete callbacks are called while it is held. save and load turn the map into and out of a JSON
 * array in the app's private files, and mergeFrom copies in another map's entries.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.daldavan.lagunostalgia.vannyvabiola.AudioCacheListener.AudioCacheStatusListener;
import com.daldavan.lagunostalgia.vannyvabiola.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The items of one cache file, keyed by URI. Each method holds the map's lock, so the service's main
 * thread and the saver's worker thread can share it. Past maxSize items, the unlocked item of lowest
 * priority is dropped and its file deleted. A cache file holds the items as a JSON array.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDeleted(String fromUri, String destPath, boolean success);
	}

	/**
	 * Built once, when the class is first used, with the service's default size and no delete
	 * callback.
	 */
	public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

	/**
	 * Read once per call into a local in setStatus, so a listener swapped in from another thread
	 * is either fully used or not used at all.
	 */
	volatile AudioCacheStatusListener statusListener;
	volatile DeleteCallback deleteCallback;

	private final int maxSize;
	/**
	 * Insertion order is kept, so save writes items in the order they were first added. Because
	 * trim only replaces its candidate on a strictly smaller priority, a tie among the lowest
	 * drops the earliest added item.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(final int maxSize, final DeleteCallback deleteCallback) {
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean hasItem(final String uri) {
		return items.containsKey(uri);
	}

	/**
	 * True while the item holds a downloaded file, which the service marks by locking it.
	 */
	public synchronized boolean isCached(final String uri) {
		final CacheItem item = items.get(uri);
		return item != null && item.locked;
	}

	public synchronized CacheItem getItem(final String uri) {
		final CacheItem item = items.get(uri);
		// Hands out a copy, so callers can't change the shared item without the lock. An unknown
		// URI gives an item whose uri is empty, never null.
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized String getItemPath(final String uri) {
		final CacheItem item = items.get(uri);
		// An unknown URI gives an empty path, and no entry is created.
		return item != null ? item.path : "";
	}

	public String getItemFileName(final String uri) {
		return new File(getItemPath(uri)).getName();
	}

	public synchronized void setItemPath(final String uri, final String path) {
		// item() creates a missing entry, so setting the path of a new URI adds it and may trim
		// another item out of a full map.
		item(uri).path = path;
	}

	/**
	 * The folder that downloads go to.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	/**
	 * A new path in the download folder, named after the URI's last segment.
	 */
	public String createTempPath(final String uri) {
		final String name = Uri.parse(uri).getLastPathSegment();
		// The nanoTime prefix keeps two downloads of the same name apart, as in <nanos>_song.mp3.
		// A URI with no path segment gets the name audio.
		return new File(getDirectory(), System.nanoTime() + "_" + (name != null ? name : "audio")).getAbsolutePath();
	}

	public void setStatus(final String uri, final CacheItemStatus status) {
		// The change is decided under the lock, but the listener is called after it is released.
		// Setting the same status twice notifies only once. A new item starts READY, so setting
		// READY on an unknown URI creates the item without telling the listener.
		final boolean changed;
		synchronized (this) {
			final CacheItem item = item(uri);
			changed = item.status != status;
			item.status = status;
		}
		final AudioCacheStatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	public synchronized void setPriority(final String uri, final int priority) {
		item(uri).priority = priority;
	}

	/**
	 * The priority and the status are set under two separate lock holds, so another thread can see
	 * the new priority before the status.
	 */
	public void setPriorityAndStatus(final String uri, final int priority, final CacheItemStatus status) {
		setPriority(uri, priority);
		setStatus(uri, status);
	}

	public synchronized void setLocked(final String uri, final boolean locked) {
		item(uri).locked = locked;
	}

	/**
	 * Puts the other map's items into this one, in place of those with the same URI.
	 */
	public void mergeFrom(final AudioCacheMap other) {
		// Copies are taken under the other map's lock and stored under this one's, so the two
		// locks are never held at once.
		final List<CacheItem> copies = new ArrayList<CacheItem>();
		synchronized (other) {
			for (final CacheItem item : other.items.values()) {
				copies.add(new CacheItem(item));
			}
		}
		synchronized (this) {
			for (final CacheItem item : copies) {
				items.put(item.uri, item);
			}
			// Nothing is spared here: a merge that goes over maxSize may drop any unlocked item,
			// including one just merged in.
			trim(null);
		}
	}

	private CacheItem item(final String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
			// The new URI is spared, so the item just asked for survives even if it has the lowest
			// priority, for example a new item with the default priority 0 in a full map.
			trim(uri);
		}
		return item;
	}

	/**
	 * Drops unlocked items of lowest priority, never the one named keep, until at most maxSize remain.
	 */
	private void trim(final String keep) {
		// Each pass drops one item. When every remaining item is locked or is keep, the loop stops
		// with the map still over maxSize.
		while (items.size() > maxSize) {
			CacheItem lowest = null;
			for (final CacheItem item : items.values()) {
				// Among unlocked items other than keep, the strictly lowest priority wins.
				if (!item.locked && !item.uri.equals(keep) && (lowest == null || item.priority < lowest.priority)) {
					lowest = item;
				}
			}
			if (lowest == null) {
				return;
			}
			items.remove(lowest.uri);
			final File file = new File(lowest.path);
			final DeleteCallback callback = deleteCallback;
			// The callback fires only for a path that exists. An item with the empty default path
			// is dropped silently. A path that can't be deleted, such as a folder with files in
			// it, is reported with success false.
			if (file.exists()) {
				final boolean deleted = file.delete();
				if (callback != null) {
					callback.onDeleted(lowest.uri, lowest.path, deleted);
				}
			}
		}
	}

	/**
	 * Writes the items to the app's private file.
	 */
	public void save(final Context context, final String filename) throws IOException {
		// The JSON is built under the lock and written after the lock is released, so file I/O
		// doesn't hold up other threads that use the map.
		final JSONArray array = new JSONArray();
		try {
			synchronized (this) {
				for (final CacheItem item : items.values()) {
					array.put(new JSONObject().put("uri", item.uri).put("path", item.path)
							.put("status", item.status.name()).put("priority", item.priority).put("locked", item.locked));
				}
			}
		} catch (final JSONException e) {
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier file of that name.
		final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a file that save wrote: FileNotFoundException when there is none, an IOException when it
	 * holds no cache record.
	 */
	static AudioCacheMap load(final Context context, final String filename) throws IOException {
		final InputStream in = context.openFileInput(filename);
		try {
			// The \A delimiter makes next() return the whole stream as one token. An empty file
			// yields no token, and the empty text then fails to parse.
			final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			final JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");
			// The loaded map has no delete callback. Items are put in directly, so a file with
			// more than maxSize items is only trimmed when the next new URI is added.
			final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			for (int i = 0; i < array.length(); i++) {
				final JSONObject object = array.getJSONObject(i);
				final CacheItem item = new CacheItem(object.getString("uri"));
				item.path = object.getString("path");
				// valueOf throws IllegalArgumentException for a status name the enum lacks, and it
				// is caught below along with the JSON errors.
				item.status = CacheItemStatus.valueOf(object.getString("status"));
				item.priority = object.getInt("priority");
				item.locked = object.getBoolean("locked");
				map.items.put(item.uri, item);
			}
			return map;
		} catch (final JSONException | IllegalArgumentException e) {
			// A file holding a JSON object instead of an array also ends here, so callers see one
			// IOException for any content that isn't a cache record.
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
