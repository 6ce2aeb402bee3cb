/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. Each step's status is persisted in
 * SharedPreferences, so other components can query progress through readStatus and the is… helpers
 * without a service instance. The static loadedPlaylist links the actions: a load sets it, an
 * expand reads it as the source and replaces it, and a save writes it out. A cancel request acts
 * at once in onStartCommand, and its queued copy later clears the flag in onHandleIntent.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background playlist service. Handles long and/or blocking operations related to loading, expanding and saving a playlist.
 */
public class Audio462598_PlaylistManager extends IntentService  {

	/**
	 * Shared by every service instance and the static accessors: set by a successful load or
	 * expand, or by setLoadedPlaylist, and read by expand and save.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Serves both as the SharedPreferences file name and as the prefix of every action and
	 * broadcast name.
	 */
	private static final String PREFSFILE = "com.cyreno.djremix.karnasusayang.Audio462598.PlaylistManager";
	// Intent extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.cyreno.djremix.karnasusayang.PlaylistManager";
	public static final String ACTION_LOAD_PLAYLIST = PREFSFILE + ".action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = PREFSFILE + ".action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = PREFSFILE + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFSFILE + ".action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFSFILE + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFSFILE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFSFILE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFSFILE + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFSFILE + ".broadcast.ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default max age for a load intent without
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long TWENTYFOUR_HOURS_MILLISECS = 24L * 60L * 60L * 1000L;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, so it is
	 * volatile to make the change visible between them.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel whichever operation is in
	 * progress.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	public Audio462598_PlaylistManager() {
		super("Audio462598_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so a file loaded through this intent is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio462598_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio462598_PlaylistManager.class);
		intent.putExtra(Audio462598_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio462598_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only on the FRESH path; stale, failed, missing, unreadable or cancelled
	 * loads return null. A cancelled load that did not fail sets no status here, so the caller
	 * detects it through loader.isCancelled().
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so fileAge is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.hasFailed() && !loader.isCancelled()) {
					long fileAge = now - loader.timestamp;
					// maxAgeMillis <= 0 accepts any age. A negative age, meaning timestamp is ahead
					// of the clock, is treated as stale. Example: maxAge 86,400,000 and a file
					// loaded 25 h earlier gives fileAge 90,000,000, which is STALE.
					if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFSFILE, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The common prefix of every action and broadcast name, including the trailing dot.
	 */
	public static String getPackagePrefix() {
		return PREFSFILE + ".";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without writing anything.
	 * It replaces the loader field, so a cancel during the save targets this loader, while
	 * onDestroy leaves it alone because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;

			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;

				} catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}

		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call from elsewhere sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFSFILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so every caller sets the error status first, as each call
	 * site here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These read the persisted status, not the instance field, so they work from any
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so an in-progress save is not marked cancelled;
		// a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Shared by the branches below; it holds the load, expand or save result.
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the extra is absent, while createLoadIntent passes 0,
				// which disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTYFOUR_HOURS_MILLISECS); // 24 hrs
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Any of these counts as a cancelled load: the cancel flag, a cancelled loader,
					// or a cancelled expander.
					if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, and that status travels
						// in the broadcast so receivers can tell which case happened.
						if (playlist == null) {
							Intent failedBroadcastIntent = new Intent();
							failedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							failedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							failedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
							failedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(failedBroadcastIntent);

						} else if (playlist != null) {
							Intent successBroadcastIntent = new Intent();
							successBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							successBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so a receiver that calls
							// getLoadedPlaylist sees the new playlist.
							Audio462598_PlaylistManager.loadedPlaylist = playlist;
							successBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							successBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(successBroadcastIntent);
						}
					}
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expansion always starts from loadedPlaylist, so a load or setLoadedPlaylist must
				// come first, or it ends in ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = loadedPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					String playlistId = source.id;
					// All four resource ids must come from the caller; a missing extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: the flag is true and filename is null, so save is true and
					// savePlaylist then reports ERROR_SAVING; an empty filename turns save off.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel seen before building ends here and leaves loadedPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;

					} else {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;

						} else {
							// The new builder keeps the source id and title, copies the remaining
							// metadata, and adds tracks from four parallel string arrays.
							expander = new Playlist.PlaylistBuilder(source.id, source.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.description = source.description;
								builder.artwork = source.artwork;
								builder.author = source.author;
								builder.category = source.category;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						}
					}
					// A cancel that arrives during building wins even when build() returned a
					// playlist, and the result is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent successBroadcastIntent = new Intent();
								successBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								successBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the source, so a later save or
								// expand uses it.
								Audio462598_PlaylistManager.loadedPlaylist = playlist;
								successBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(successBroadcastIntent);
							}
							// When chained, the status goes EXPANDED, then SAVING, then SAVED or
							// ERROR_SAVING.
							if(save) {
								savePlaylist(playlist, filename);
								return;
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again; the save writes whatever loadedPlaylist holds
				// when this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// The requests queued before the cancel have ended; later ones run again.
				cancelled = false;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cleared when the cancel intent itself is handled, after the requests before it.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Asks the service to stop; onDestroy then cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent clears the flag with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
