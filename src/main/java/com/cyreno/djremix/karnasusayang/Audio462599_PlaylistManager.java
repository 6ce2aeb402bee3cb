/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step goes through setStatus, which
 * keeps the status in a volatile field and also commits it to SharedPreferences, so the static
 * helpers such as isLoading can read it from other components. The static currentPlaylist is the
 * shared hand-off: a successful load or expand sets it, and EXPAND and SAVE work on it, so one of
 * those, or setCurrentPlaylist, must come first. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the request and cancels the active loader and builder.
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

public class Audio462599_PlaylistManager extends IntentService {
	/**
	 * Only the broadcast actions use this prefix; the command actions below use ACTION_PREFIX_,
	 * which ends in ".PlaylistManager." and not ".PlaylistManager.broadcast.".
	 */
	private static final String ACTION_PREFIX =
		"com.cyreno.djremix.karnasusayang.Audio462599.";
	private static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "PlaylistManager.broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_PREFIX_ = "com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX_ + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX_ + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX_ + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX_ + "action.CANCEL";
	/**
	 * Extra keys use a prefix without the Audio462599 segment, so senders must use these constants
	 * and not build keys from either action prefix.
	 */
	private static final String INTENT_EXTRA_PREFIX =
		"com.cyreno.djremix.karnasusayang.PlaylistManager.";
	public static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		INTENT_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		INTENT_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		INTENT_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * 60 * 60 * 24 = 86,400 seconds, so the default is 86,400,000 ms (one day); it applies only
	 * when a LOAD intent carries no max-age extra.
	 */
	private static final long SECS_IN_DAY = 60 * 60 * 24;
	private static final long DEFAULT_MAXIMUM_AGE_MILLISECS = SECS_IN_DAY * 1000;
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;

	public Audio462599_PlaylistManager() {
		super("Audio462599_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX_;
	}

	/**
	 * The max age is set to 0, which loadPlaylist treats as no limit, so these intents accept a
	 * saved playlist of any age instead of the one-day default.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent;

		intent = new Intent(
				ACTION_LOAD, null, context, Audio462599_PlaylistManager.class);
		intent.putExtra(Audio462599_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio462599_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Returns null for cancel, failure, stale or missing file, leaving the reason in status.
	 * Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms ago, age exceeds the
	 * limit and the status is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist;
		PlaylistStatus newStatus;

		playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime;

				// The time is taken before the load, so the time spent loading does not count
				// toward the playlist's age.
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without setting a status. onHandleIntent then
				// checks for cancellation.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				// A non-positive maximum age accepts a saved playlist of any age
				long age = currentTime - loader.timestamp;
				// A negative age, meaning a timestamp later than now, is also treated as stale.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// AudioService is told here, but currentPlaylist is only assigned later in
				// onHandleIntent.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fileNotFound) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioException) {
				ioException.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}

		return playlist;
	}

	/**
	 * Only setStatus writes "STATUS", always as an enum name, so valueOf gets a known constant; a
	 * file with no entry yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		SharedPreferences sharedPreferences;

		status = PlaylistStatus.UNKNOWN;
		sharedPreferences = contextWrapper.getSharedPreferences(
				"com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status;

		status = readStatus(contextWrapper);

		// EXPANDING counts as both loading and saving, because an expand may end in a save.
		return (status == PlaylistStatus.LOADING) ||
		(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status;

		status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING) ||
		(status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING plus
	 * an error broadcast. The loader field is replaced by one that wraps this playlist, so a
	 * CANCEL during the save targets it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				{
					Intent intent;

					intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio462599_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);

					return;
				}
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; the system calls onCreate before it delivers intents
		// to onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while SAVING, so stopping the service does not cut off a save
		// in progress; the builder is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and leaves the status as it was.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before validation, so isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);

				{
					Intent intent_;
					String filename;
					long maxAgeMillis;

					filename = intent.getStringExtra(EXTRA_FILENAME);
					maxAgeMillis = intent.getLongExtra(
																						 EXTRA_MAX_AGE_MILLISECS,
																						 DEFAULT_MAXIMUM_AGE_MILLISECS);
					if ((filename == null) || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						return;
					}

					{
						Playlist playlist = loadPlaylist(filename, maxAgeMillis);

						// Cancellation wins even if the load returned a playlist, giving
						// CANCELLED_LOADING and no PLAYLIST_LOADED.
						if (cancelRequested ||
								((loader != null) && loader.isCancelled()) ||
								((expander != null) && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						}

						if (playlist != null) {
							if (playlist == null)
								return;

							intent_ = new Intent();
							intent_.setAction(ACTION_PLAYLIST_LOADED);
							intent_.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							intent_.putExtra(EXTRA_FILENAME, filename);
							intent_.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent_);

							return;
						}

						intent_ = new Intent();
						intent_.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intent_.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason the load gave nothing, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						intent_.putExtra(EXTRA_STATUS, status.name());
						intent_.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent_);

						return;
					}
				}
			}

			if (ACTION_EXPAND.equals(action)) {
				String filename;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				boolean saveAfterExpanding;
				Playlist sourcePlaylist;

				setStatus(PlaylistStatus.EXPANDING);

				sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					Playlist playlist = null;
					String playlistId = sourcePlaylist.id;
					// Missing ids default to 0, which is no valid resource, so getStringArray
					// below throws Resources.NotFoundException; callers must pass all four.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
																								 EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
																							 EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still
					// triggers savePlaylist, which then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the source playlist's id, title and metadata, and
							// adds tracks from four string arrays read as parallel lists.
							expander = new Playlist.PlaylistBuilder(
									sourcePlaylist.id, sourcePlaylist.title);
							if (expander == null) {
								playlist = null;
							} else {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.artwork = sourcePlaylist.artwork;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build, because onStartCommand or onDestroy may cancel the
					// builder while it runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which currentPlaylist becomes.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intent_ = new Intent();
							intent_.setAction(ACTION_PLAYLIST_EXPANDED);
							intent_.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent_.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent_);
						}

						// PLAYLIST_EXPANDED has already been sent, and the save reports its own
						// PLAYLIST_SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
							return;
						} else {
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {
				String filename;

				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;

			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel took effect in onStartCommand; the requests queued before it have
				// ended, so later ones run again.
				cancelRequested = false;
				return;
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread as each intent arrives, so CANCEL acts at once
	 * instead of waiting behind the running intent. cancelRequested is cleared when the cancel
	 * intent itself reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and builder as well.
				stopSelf();
			}
		}

		// The superclass queues the intent, CANCEL included, for delivery to onHandleIntent on the
		// worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a readStatus call after setStatus returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences sharedPreferences;

		this.status = status;
		sharedPreferences = getSharedPreferences(
				"com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so each caller sets the error status first, and every call
		// site here does so.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
