/*
 * Holds the cache entries in a ConcurrentHashMap keyed by track URI; each entry is a CacheItem
 * with state, completed flag, file name and progress. Setters create an entry on first use;
 * getters never do, and for null or unknown URIs they answer "", NONE, false or CacheItem.empty().
 * read and write move the whole map to and from one JSON object in a file. setStatus is the only
 * change reported to statusListener.
 */
package com.cyreno.djremix.karnasusayang;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The download cache's index: each tracked URI with its state and file. */
public class AudioCacheMap {
	public interface OnCacheFileDeleteListener {
		void onFileDeleted(String uri, String filename, boolean ok);
	}

	/** Stands for no map; compared by identity. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	OnStatusChangeListener statusListener;
	OnCacheFileDeleteListener deleteListener;
	/**
	 * ConcurrentHashMap rejects null keys with NullPointerException, so every setter needs a
	 * non-null uri; the getters test for null first.
	 */
	final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(OnCacheFileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public boolean contains(String uri) {
		return uri != null && items.containsKey(uri);
	}

	public boolean isCached(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null && item.completed;
	}

	public String getPath(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		// An entry without a file name gives "", the same as an unknown URI, so callers test
		// length() rather than null.
		return item != null && item.fileName != null ? item.fileName : "";
	}

	public void setPath(String uri, String path) {
		entry(uri).fileName = path;
	}

	public String getDirectory() {
		return CacheSettings.getDirectory().getPath();
	}

	/** A new file in the cache folder, named after the URI's last part so that people know it. */
	public String createPath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0) {
			name = "track";
		}
		File file = new File(getDirectory(), name);
		int dot = name.lastIndexOf('.');
		// Numbers from 1 are put before the extension until a free name turns up: My_Song_.mp3,
		// then My_Song__1.mp3, then My_Song__2.mp3. No file is created, so two calls made before
		// either file exists return the same path.
		for (int i = 1; file.exists(); i++) {
			file = new File(getDirectory(), dot > 0
					? name.substring(0, dot) + "_" + i + name.substring(dot) : name + "_" + i);
		}
		return file.getPath();
	}

	public void setStatus(String uri, CacheItem.CacheState state) {
		entry(uri).state = state;
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, state);
		}
	}

	public CacheItem.CacheState getStatus(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public void setCompleted(String uri, boolean completed) {
		entry(uri).completed = completed;
	}

	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	public CacheItem getItem(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item : CacheItem.empty();
	}

	/** Reads a map that write() saved; FileNotFoundException when there is none. */
	static AudioCacheMap read(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			// The whole file goes into one array sized by its length. The loop stops early if the
			// stream ends first, and only the bytes read are decoded.
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0; ) {
				read += n;
			}
			JSONObject json = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
				String uri = uris.next();
				JSONObject entry = json.getJSONObject(uri);
				CacheItem item = new CacheItem();
				// valueOf throws IllegalArgumentException on an unknown state name; like a JSON
				// error, this becomes an IOException below. A FileNotFoundException from opening
				// the file passes through unchanged.
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.completed = entry.getBoolean("completed");
				item.fileName = entry.getString("fileName");
				item.progress = entry.getInt("progress");
				map.items.put(uri, item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("not a cache file: " + file, e);
		}
	}

	void write(File file) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// Each entry becomes {"state", "completed", "fileName", "progress"} under its URI,
				// the layout read() expects. Iterating the ConcurrentHashMap while other threads
				// change it does not throw.
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
						.put("completed", item.completed).put("fileName", item.fileName).put("progress", item.progress));
			}
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Takes the other map's entries; on a clash the other map's entry wins. */
	public void mergeFrom(AudioCacheMap other) {
		// The CacheItem objects are shared afterwards, so a setter on either map changes the entry
		// both hold.
		items.putAll(other.items);
	}
}
