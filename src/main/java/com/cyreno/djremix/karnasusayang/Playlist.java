/*
 * Holds a list of AudioItem tracks with a cursor that next and previous move, following either row
 * order or a shuffled permutation of row indices while the rows keep their order. PlaylistBuilder
 * collects tracks from resource or string arrays, fetching M3U files for entries typed as
 * playlists, and build copies them into a new Playlist whose cursor starts at -1. PlaylistLoader
 * saves a playlist's fields and tracks as JSON in an app-private file and reads them back; its
 * state records the outcome and, once CANCELLED, makes further loads and saves do nothing.
 */
package com.cyreno.djremix.karnasusayang;

import android.content.Context;
import android.content.res.Resources;

import com.cyreno.djremix.karnasusayang.AudioItem.TrackType;
import com.cyreno.djremix.karnasusayang.AudioService.PlaybackState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with a cursor, the current index, that playback moves. With shuffle on the
 * cursor follows a random order of the rows; the rows keep their order.
 */
public class Playlist {
	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum PlaylistSource {AUTOMATIC, MANUAL}

	/** Why the cursor moves: the user asked, or the track ended. */
	public enum AdvanceReason {MANUAL, TRACK_ENDED}

	/** The path of the playlist, "Folder/name"; the folder holds its asset tracks. */
	public final String id;
	public String title;
	public String description;
	public String artwork;
	public String author;
	public String category;
	public String folder;
	public String className;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackState playbackState = PlaybackState.Stopped;

	/**
	 * Held as given, not copied; the builder and the loader each pass a fresh list.
	 */
	private final List<AudioItem> items;
	/**
	 * A permutation of 0..size-1, starting as the identity; consulted only in SHUFFLE mode, where
	 * play position p is row order.get(p).
	 */
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		// An id of "Rock/Best" gives folder "Rock"; a null id, one without a slash, or one
		// starting with a slash gives null.
		int slash = id == null ? -1 : id.indexOf('/');
		this.folder = slash > 0 ? id.substring(0, slash) : null;
		// Order is filled only here and never rebuilt, so it matches the rows only while their
		// count stays the same.
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/** True when any track of the arrays is itself a playlist, which the manager expands. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		// Only rows present in both arrays are checked, so a type beyond the end of the files
		// array is ignored.
		int count = Math.min(types.length, resources.getStringArray(filesResId).length);
		for (int i = 0; i < count; i++) {
			if (TrackType.of(types[i]) == TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Nothing to prepare: a playlist is complete once built or loaded. */
	public static void ensureLoaded() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String uriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Any out-of-range value, for example 5 in a three-track list, clears the cursor to -1
		// instead of failing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Compares by exact URI string and returns the first hit, so a URI listed twice always
			// resolves to its earlier row.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Equality of ids only; playlists with null ids never match, not even a playlist with
		// itself.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/** Same playlist with the same play order, so a shuffle of one need not be repeated. */
	public boolean hasSameOrder(Playlist other) {
		return isSamePlaylist(other) && order.equals(other.order);
	}

	/** A new random play order that starts with the current track. */
	public void shuffle() {
		// Reorders in place whatever the mode; the new order takes effect only while shuffleMode
		// is SHUFFLE.
		Collections.shuffle(order, new Random());
		if (currentIndex != -1) {
			// Integer.valueOf selects remove(Object), removing that row value rather than the
			// element at that index; moving the current row to position 0 makes next continue with
			// order.get(1) instead of replaying it.
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	private int playPosition() {
		// Maps the current row to its play position and back: with order [2,0,1] and row 0 current
		// the position is 1, and position 2 is row 1.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	private int atPlayPosition(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * Moves the cursor to the next track. An ended track repeats with ONE_TRACK; past the last
	 * track the cursor wraps with ALL_TRACKS, and otherwise stays, returning false.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only an ended track repeats; a MANUAL skip moves on even with ONE_TRACK, and with no
		// current track the cursor starts normally.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// With no current track play starts at position 0, which in SHUFFLE mode is row
		// order.get(0).
		int position = currentIndex == -1 ? 0 : playPosition() + 1;
		if (position >= items.size()) {
			// OFF or ONE_TRACK leaves the cursor on the last track: three rows, row 2 current, OFF
			// returns false and the index stays 2.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// ALL_TRACKS wraps: from position 2 of 3, playback goes back to position 0.
			position = 0;
		}
		currentIndex = atPlayPosition(position);
		return true;
	}

	/** Moves the cursor to the previous track, wrapping to the last with ALL_TRACKS. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track previous also lands on position 0, the first track, rather than on
		// the last.
		int position = currentIndex == -1 ? 0 : playPosition() - 1;
		if (position < 0) {
			// ONE_TRACK has no effect here; only ALL_TRACKS wraps, to the last position, for
			// example 2 for three tracks.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = atPlayPosition(position);
		return true;
	}

	/**
	 * Builds a playlist: on a screen from its resource arrays, in a manager from the arrays'
	 * strings, where entries of type playlist are fetched and replaced by their tracks. The
	 * manager's build can be cancelled from another thread.
	 */
	public static class PlaylistBuilder {
		public String key;
		public String className;
		public String title;
		public String description;
		public String artwork;
		public String author;
		public String category;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Both are volatile because cancel may be called from another thread while addTracks runs;
		 * cancelled is never reset, so a cancelled builder adds nothing more.
		 */
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String key, String title) {
			this.key = key;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Marks the builder busy for isRunning; the finally block clears the mark on any exit.
			running = true;
			try {
				// Checked before every row, so a cancel stops the build between entries and keeps
				// the rows already added.
				for (int i = 0; i < files.length && !cancelled; i++) {
					// Shorter titles, descriptions or types arrays give an empty title, an empty
					// description, or a null type handed to TrackType.of.
					TrackType type = TrackType.of(i < types.length ? types[i] : null);
					String trackTitle = i < titles.length ? titles[i] : "";
					String trackDescription = i < descriptions.length ? descriptions[i] : "";
					if (type == TrackType.PLAYLIST) {
						// The entry itself is not added; the tracks fetched synchronously from its
						// address take its place in the order.
						addRemotePlaylist(files[i]);
					} else {
						items.add(new AudioItem(trackTitle, files[i], trackDescription, type));
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		/** Adds the tracks of an M3U playlist file; one that cannot be read adds none. */
		private void addRemotePlaylist(String address) {
			try {
				// Timeouts of 10 s bound each connect and each read, so a silent server cannot
				// hold the build indefinitely.
				HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
					String title = null;
					for (String line; (line = reader.readLine()) != null && !cancelled; ) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							// The text after the first comma is the title: "#EXTINF:215,Artist -
							// Song" gives "Artist - Song".
							title = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							String uri = new URL(new URL(address), line).toString();
							if (title == null) {
								// Without a preceding #EXTINF the title is the last path segment,
								// for example "song.mp3".
								title = uri.substring(uri.lastIndexOf('/') + 1);
							}
							items.add(new AudioItem(title, uri, "", TrackType.REMOTE));
							// Reset so one #EXTINF names only the entry right after it.
							title = null;
						}
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				// A connection or read failure, or an entry that cannot form a URL, ends this file
				// quietly; tracks added before it remain.
				e.printStackTrace();
			}
		}

		public boolean isPending() {
			return false;
		}

		public boolean isRunning() {
			return running;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public Playlist build() {
			// Copies the rows so tracks added to the builder later do not change this playlist;
			// each build gets its own cursor at -1 and an identity order.
			Playlist playlist = new Playlist(key, new ArrayList<AudioItem>(items));
			playlist.title = title;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.category = category;
			playlist.className = className;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a private file of the app, with the time it was saved.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

		/**
		 * Volatile so other threads see the latest value; begin and end change it under the
		 * loader's lock.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Refuses to start once the state is CANCELLED; otherwise marks RUNNING, even after an
		 * earlier DONE or FAILED, so a loader can be reused.
		 */
		private boolean begin() {
			synchronized (this) {
				if (state == LoaderState.CANCELLED) {
					return false;
				}
				state = LoaderState.RUNNING;
				return true;
			}
		}

		private void end(LoaderState result) {
			synchronized (this) {
				// A result never replaces CANCELLED, so a cancel during a load or save outlasts
				// its finish.
				if (state != LoaderState.CANCELLED) {
					state = result;
				}
			}
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			if (!begin()) {
				return;
			}
			LoaderState result = LoaderState.FAILED;
			// A missing file's FileNotFoundException and other read errors reach the caller, while
			// the finally block leaves the state FAILED.
			try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = json.getLong("savedAt");
				playlist = read(json);
				result = LoaderState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				end(result);
			}
		}

		/** The playlist the last load read, or null when it failed. */
		public Playlist getPlaylist(Context context) {
			// Null after a failure or cancel; a loader built with a playlist returns it after a
			// successful save as well as after a load.
			return state == LoaderState.DONE ? playlist : null;
		}

		private static Playlist read(JSONObject json) throws JSONException {
			// The tracks array, the id, and each track's uri and type are required; a missing one
			// throws JSONException.
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.optString("title"), track.getString("uri"),
						track.optString("description"), TrackType.valueOf(track.getString("type")));
				// These default to null because save never writes null values: org.json's put
				// removes the key, so an absent key means null.
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			Playlist loaded = new Playlist(json.getString("id"), items);
			loaded.title = json.optString("title", null);
			loaded.description = json.optString("description", null);
			loaded.artwork = json.optString("artwork", null);
			loaded.author = json.optString("author", null);
			loaded.category = json.optString("category", null);
			loaded.className = json.optString("className", null);
			// Absent enum fields fall back to the same defaults as the builder; a present but
			// unknown name throws IllegalArgumentException.
			loaded.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
			loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			return loaded;
		}

		public void save(Context context, String filename) throws IOException {
			if (!begin()) {
				return;
			}
			LoaderState result = LoaderState.FAILED;
			try {
				JSONObject out = new JSONObject();
				// Needs a playlist from the constructor; the cursor, the shuffle permutation and
				// playbackState are not written, so a loaded playlist starts at -1 with an
				// identity order.
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("artwork", playlist.artwork);
				out.put("author", playlist.author);
				out.put("category", playlist.category);
				out.put("className", playlist.className);
				out.put("source", playlist.source.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				timestamp = System.currentTimeMillis();
				out.put("savedAt", timestamp);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("uri", item.uri);
					track.put("description", item.description);
					track.put("type", item.type.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				out.put("tracks", tracks);
				try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					file.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				result = LoaderState.DONE;
			} catch (JSONException e) {
				// JSON errors reach the caller as IOException, so save reports every failure one
				// way, with the state left FAILED.
				throw new IOException(e);
			} finally {
				end(result);
			}
		}
	}
}
