/*
 * Keeps the app's record of cached audio downloads in an AudioCacheMap and drives the helper
 * services that fill it and persist it. FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write named cache files, and AudioCacheUpdater records downloads made
 * for a cache file that is no longer current. Requests arrive as start intents or as direct calls
 * on the bound instance. Each helper reports back through local broadcasts caught by the receivers
 * registered in onCreate, which update the map and re-announce results as AudioCache broadcasts.
 * Name fields track the current, loading and saving file; a pending set and a counter track
 * downloads in flight and keep the service in the foreground; change and save timestamps decide
 * whether a save is needed.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	LocalBroadcastManager localBroadcastManager;
	/**
	 * URIs whose download this service started or saw begin. The field is reset to null whenever
	 * the set empties, and isPending treats null as nothing pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Download requests not yet finished. Each startDownload call that gets past the pending check
	 * adds one, and finishDownload takes one away.
	 */
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private OnStatusChangeListener listener;
	/**
	 * lastChangeTime and lastSaveTime are compared in hasUnsavedChanges. saveStartTime is copied
	 * into lastSaveTime when the matching save completes.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * Name of the cache file the current map belongs to. It stays empty until switchCache sets it.
	 */
	private String currentFilename = "";
	/**
	 * Name most recently handed to the loader. Loader results for other names are ignored, and the
	 * field is cleared when that load ends.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	private String pendingFilename = "";

	/**
	 * Name being saved. It blocks a second save of the same name and filters saver results; it is
	 * cleared by each saver outcome.
	 */
	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Shared by every instance and created on the first registration. Keys are cache-file names.
	 */
	private static Map<String, AudioCacheMap> caches;
	private static final String PREFS_NAME = "AudioCacheService";

	/**
	 * Registering a null map removes the name. A null or empty name is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (cacheMap != null) {
					caches.put(filename, cacheMap);
				}
				else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) {
			return caches.get(filename);
		}
		return null;
	}

	// Marks a cache file as gone so that mergeAndDelete skips it.
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// The flag is stored under notfound_ plus the name and written asynchronously
					// by apply.
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Turns delete results reported by a cache map into DELETED or ERROR broadcasts, the same ones
	 * deleteCachedFile sends.
	 */
	private AudioCacheMap.OnCacheFileDeleteListener mapListener = new AudioCacheMap.OnCacheFileDeleteListener() {

		@Override
		public void onFileDeleted(String uri, String filename, boolean ok) {
			if (ok) {
				broadcastDeleted(uri, filename);
			}
			else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
			}
		}

	};

	/**
	 * Built with the instance. onCreate replaces it only if it is null or the shared EMPTY map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Attached to whichever map is current. Each status change counts as an unsaved change, so the
	 * next ONLY_IF_CHANGED save or the last finishDownload writes it. The change is sent as
	 * STATUS_CHANGE with the state's enum name before it reaches listener.
	 */
	private OnStatusChangeListener statusListener = new OnStatusChangeListener() {

		@Override
		public void onStatusChanged(String filename, CacheItem.CacheState status) {
			markChanged();
			Intent intent = new Intent();
			intent.setAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cyreno.djremix.karnasusayang.extra.STATUS", status.name());
			intent.putExtra("com.cyreno.djremix.karnasusayang.extra.FILE", filename);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(filename, status);
			}
		}

	};

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)AudioCacheService.this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist from Android 8.0 on. The id audio_cache must match the one given to the
		// notification builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", AudioCacheService.this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		// Status changes reach the STATUS_CHANGE broadcast only after this listener is attached.
		cacheMap.statusListener = statusListener;
		// Each receiver is registered once. The null checks here and the resets in onDestroy keep
		// every registration paired with an unregistration.
		if (downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.cyreno.djremix.karnasusayang.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.cyreno.djremix.karnasusayang.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.cyreno.djremix.karnasusayang.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.cyreno.djremix.karnasusayang.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.cyreno.djremix.karnasusayang.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.cyreno.djremix.karnasusayang.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.cyreno.djremix.karnasusayang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.cyreno.djremix.karnasusayang.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.cyreno.djremix.karnasusayang.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.cyreno.djremix.karnasusayang.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.cyreno.djremix.karnasusayang.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so no helper broadcast arrives after the
		// state below is cleared.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Starts a saver only when changes are newer than the last completed save.
		saveCurrentCache();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// With the map gone, the public accessors fall back to their empty results.
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this instance through the ServiceBinder wrapper and call its public
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both the intent and its action must be non-null here. START_NOT_STICKY means the system
		// does not recreate the service with a null intent after killing it.
		String action = intent.getAction();
		if (action.equals("com.cyreno.djremix.karnasusayang.AudioCache.action.START")) {
		}
		else if (action.equals("com.cyreno.djremix.karnasusayang.AudioCache.action.SAVE_CACHE")) {
			// An absent or empty name falls back to the current file. If there is no current file,
			// startSaver ignores the empty name.
			String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.cyreno.djremix.karnasusayang.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, nothing is saved unless a change was marked after the last
			// completed save.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.cyreno.djremix.karnasusayang.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// loadFile ignores empty names and a repeat of the load already in progress.
			loadFile(filename);
		}
		else if (action.equals("com.cyreno.djremix.karnasusayang.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.cyreno.djremix.karnasusayang.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.cyreno.djremix.karnasusayang.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY_INTENT");
			// The outcome comes back through FileDownloaderReceiver as DOWNLOADING, PROGRESS and
			// then DOWNLOADED, ERROR or CANCELLED.
			startDownload(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.cyreno.djremix.karnasusayang.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI");
			// The delete result is announced as a DELETED or ERROR broadcast.
			deleteCachedFile(uri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Makes filename the current cache file. The first name given merges the entries gathered so
	 * far into that file's map. A later switch first registers and saves the outgoing map under
	 * its old name, then switches without merging. The name must be non-null; an empty name or the
	 * current name does nothing.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				// Example: currentFilename is empty and filename is a.cache, so the map built so
				// far is merged into, or reused as, the map for a.cache instead of being
				// discarded.
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				// Registering before saving keeps the outgoing map reachable under its old name
				// after cacheMap is replaced.
				registerCache(currentFilename, cacheMap);
				saveCache(currentFilename);
			}
			// Also reached with a null map, which skips the save and starts from a fresh or
			// registered map.
			switchCache(filename, false);
		}
	}

	private void switchCache(String filename, boolean mergeCurrent) {
		AudioCacheMap cache = getCache(filename);
		// No map registered under this name: an empty one, or with merge on the current one,
		// becomes current at once and the loader fills it. The result arrives as a LOADED
		// broadcast.
		if (cache == null) {
			if (!mergeCurrent || cacheMap == null) {
				cacheMap = new AudioCacheMap(mapListener);
			}
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			loadFile(filename);
		}
		else {
			// The map came from the registry rather than from this service, so both listeners are
			// pointed at this service before it becomes current.
			cache.deleteListener = mapListener;
			cache.statusListener = statusListener;
			// Entries of the outgoing map are merged into the registered one only when merging is
			// requested and the two are different objects.
			if (mergeCurrent && cacheMap != null && cache != cacheMap) {
				cache.mergeFrom(cacheMap);
			}
			cacheMap = cache;
		}
		// Set on both branches, so loader results for this name now pass the currentFilename
		// check.
		currentFilename = filename;
	}

	/**
	 * Convenience form with no overwrite and no autoplay.
	 */
	public final boolean downloadFile(String fromUri) {
		boolean overwrite = false;
		boolean isAutoplay = false;
		PendingIntent autoplayIntent = null;
		return startDownload(fromUri, overwrite, isAutoplay, autoplayIntent);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or
	 * handed to FileDownloader. Returns false when the URI is empty, no map exists or storage is
	 * not ready. Example: two queued downloads raise activeDownloads to 2. The first result lowers
	 * it to 1 and the service stays in the foreground. The second lowers it to 0, saves any
	 * changes and stops the foreground state.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean isAutoplay, PendingIntent autoplayIntent) {
		// A pending URI returns before the counter rises, so a repeated request needs no second
		// finish.
		if (isPending(fromUri)) {
			return true;
		}
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// activeDownloads is lowered in finishDownload, which leaves the foreground state when the
		// count reaches zero; a request that starts no download lowers it at once.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		if (fromUri != null && fromUri.length() > 0) {
			if (cacheMap != null) {
				// A tracked entry whose file is gone from disk falls through and is downloaded
				// again.
				if (!overwrite && cacheMap.isCached(fromUri)) {
					String toPath = cacheMap.getPath(fromUri);
					if (new File(toPath).exists()) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
						Intent intent = new Intent();
						intent.setAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", fromUri);
						intent.putExtra("com.cyreno.djremix.karnasusayang.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(intent);
						finishDownload();
						return true;
					}
				}
				// The status goes to QUEUED before the downloader starts, so cancelDownload can
				// act on it at once.
				if (CacheSettings.isStorageReady()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
					File pathDir = new File(cacheMap.getDirectory());
					pathDir.mkdirs();
					String toPath = cacheMap.createPath(fromUri);
					// The stored path is the one the downloader receives as TO_PATH below.
					cacheMap.setPath(fromUri, toPath);
					ArrayList<String> unacceptableTypesList = new ArrayList<String>();
					unacceptableTypesList.add("text/html");
					String acceptMimeType = "audio/*";
					Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
					downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", fromUri);
					downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TO_PATH", cacheMap.getPath(fromUri));
					downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.ACCEPT_HEADER", acceptMimeType);
					downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY", isAutoplay);
					// The current name travels with the download and comes back in its broadcasts.
					// That is how FileDownloaderReceiver tells downloads for this file from
					// downloads for an earlier one.
					downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUDIO_CACHE_FILENAME", currentFilename);
					downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// The downloader is always sent OVERWRITE false. The overwrite argument only
					// decides whether the cached shortcut above is tried.
					downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.OVERWRITE", false);
					downloadIntent.putStringArrayListExtra("com.cyreno.djremix.karnasusayang.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypesList);
					AudioCacheService.this.startService(downloadIntent);
					// Marked pending so that its result broadcast lowers activeDownloads.
					addPendingDownload(fromUri);
					return true;
				}
			}
		}
		// Undoes the increment for a request that started nothing.
		finishDownload();
		return false;
	}

	/**
	 * Only asks FileDownloader to stop. The CANCELLED broadcast later sets the status and lowers
	 * the counter. Entries in other states are left alone.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				CacheItem.CacheState status = cacheMap.getStatus(fromUri);
				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
					Intent intent = new Intent("com.cyreno.djremix.karnasusayang.FileDownloader.action.CANCEL", null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", fromUri);
					intent.putExtra("com.cyreno.djremix.karnasusayang.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true when the URI is cached in the current map, even if its file is already gone or
	 * has no path. Returns false when there is no map, the URI is empty, storage is not ready or
	 * the URI is not cached. An existing file is deleted on a background task, and the result
	 * arrives later.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cacheMap == null) {
			return false;
		}
		if (fromUri != null && fromUri.length() > 0 && CacheSettings.isStorageReady()) {
			if (cacheMap.isCached(fromUri)) {
				final String filename = cacheMap.getPath(fromUri);
				// An empty stored path leaves the entry unchanged.
				if (filename == null || filename.length() <= 0) {
					return true;
				}
				if (new File(filename).exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.OnFileDeleteListener() {

						@Override
						public void onDeleted(boolean ok) {
							if (ok) {
								// The entry stays in the map with its completed flag cleared and
								// status READY.
								cacheMap.setCompleted(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, filename);
							}
							else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
							}
						}

					});
					task.execute(filename);
				}
				else {
					// A file already missing from disk only resets the entry; no DELETED broadcast
					// is sent.
					cacheMap.setCompleted(fromUri, false);
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Used by onDestroy and when the last download finishes, so unchanged caches are not
	 * rewritten.
	 */
	private void saveCurrentCache() {
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Saves the current map under the given name whether or not it changed. startSaver skips the
	 * save if that name is already being saved.
	 */
	private void saveCache(String filename) {
		AudioCacheMap map = cacheMap;
		startSaver(filename, map);
	}

	/**
	 * Without a map, the accessors return an empty item, false or an empty path, and the setters
	 * do nothing.
	 */
	public final CacheItem getCacheItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean isTracked(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.contains(fromUri);
		}
		return false;
	}

	public final boolean isCached(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	public final String getCachePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getPath(fromUri);
		}
		return "";
	}

	public final void setProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	public final void setCompleted(String fromUri, boolean completed) {
		if (cacheMap != null) {
			cacheMap.setCompleted(fromUri, completed);
		}
	}

	public final void setStatus(String fromUri, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	/**
	 * Asks AudioCacheLoader to load another cache file so its entries can be merged into the
	 * current one. The result arrives in AudioCacheLoaderReceiver with MERGE_AND_DELETE set. Names
	 * flagged as not found, and the current name, are skipped. The name must be non-null.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
			if (!notFound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME", filename);
				intent.putExtra("com.cyreno.djremix.karnasusayang.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Generic error with an empty FILE extra, used when no message is available.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FILE", "");
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(loadedIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(cancelledIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", fromUri);
		downloadedIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(downloadedIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.DELETED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", fromUri);
		downloadedIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(downloadedIntent);
	}

	/**
	 * Receives AudioCacheLoader results. Plain loads count only while the name matches the current
	 * or loading file, so results of superseded loads are dropped. Merge-and-delete results are
	 * handled whatever the loading name is.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyreno.djremix.karnasusayang.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.cyreno.djremix.karnasusayang.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// A merge counts as a change, so the merged entries are later saved under
						// the current name.
						if (mergeLoadedCache(filename)) {
							markChanged();
							broadcastLoaded(filename);
						}
					}
					else {
						if (filename.equals(currentFilename)) {
							// If the registry now holds a different map under this name, the
							// current entries are merged into it and it becomes current. If it
							// still holds the current map, only the listeners are reset.
							switchCache(filename, true);
							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}
							markChanged();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.cyreno.djremix.karnasusayang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME");
				// Only the load still in progress reports a cancel.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.cyreno.djremix.karnasusayang.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyreno.djremix.karnasusayang.extra.MERGE_AND_DELETE", false);
				// A file missing during a merge is flagged so that mergeAndDelete will not ask for
				// it again; no error is broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.cyreno.djremix.karnasusayang.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyreno.djremix.karnasusayang.extra.MERGE_AND_DELETE", false);
				// Merge loads that fail send no error broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}

	}

	/**
	 * Receives AudioCacheSaver results. Each result is ignored unless its name is the save in
	 * progress. Each of the three outcomes clears savingFilename, so the same name can be saved
	 * again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyreno.djremix.karnasusayang.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}
					markSaved();
					// The saver's SAVED result is re-sent as the AudioCache SAVED broadcast.
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
			}
			else if ("com.cyreno.djremix.karnasusayang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}
					broadcastCancelled(filename);
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
			}
			else if ("com.cyreno.djremix.karnasusayang.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}
					broadcastError();
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
			}
		}

	}


	/**
	 * Receives AudioCacheUpdater results for downloads recorded into a cache file other than the
	 * current one. The KEY extra carries the download URI and PATH carries the file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyreno.djremix.karnasusayang.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY", false);
				if (autoplay) {
					// A cancelled PendingIntent is ignored, and autoplay is then skipped.
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						}
						catch(PendingIntent.CanceledException e) {
						}
					}
				}
				// A URI still pending here was not settled by FileDownloaderReceiver, because its
				// URI was not in the current map. In that case the updater result removes it and
				// lowers the counter; otherwise only DOWNLOADED is sent.
				if (!isPending(key)) {
					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", key);
					downloadedIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TO_PATH", filename);
					localBroadcastManager.sendBroadcast(downloadedIntent);
					return;
				}
				removePending(key);
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.DOWNLOADED");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadedIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", key);
				downloadedIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TO_PATH", filename);
				localBroadcastManager.sendBroadcast(downloadedIntent);
				finishDownload();
			}
			else if ("com.cyreno.djremix.karnasusayang.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				// Cancel and error only settle a still-pending download; nothing is broadcast.
				if (!isPending(key)) {
					return;
				}
				removePending(key);
				finishDownload();
			}
			else if ("com.cyreno.djremix.karnasusayang.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (!isPending(key)) {
					return;
				}
				removePending(key);
				finishDownload();
			}
		}

	}

	/**
	 * Starts AudioCacheLoader for filename. The outcome arrives in AudioCacheLoaderReceiver, which
	 * matches it against the loadingFilename set here. Empty names and a repeat of the load in
	 * progress are ignored.
	 */
	final void loadFile(String filename) {
		if ((filename == null) || (filename.length() <= 0) || (filename.equals(loadingFilename))) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/**
	 * Registers the map under filename before starting AudioCacheSaver, so getCache(filename)
	 * returns the map being saved. The start time is kept for markSaved. ContextCompat picks the
	 * foreground-start call that suits the platform version.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if ((filename != null) && (filename.length() > 0)) {
			if ((cacheMap != null) && (!filename.equals(savingFilename))) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerCache(filename, cacheMap);
				intent.putExtra("com.cyreno.djremix.karnasusayang.extra.FILENAME", filename);
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	final boolean isPending(String fromUri) {
		if ((pendingDownloads == null) || (fromUri == null) || (!pendingDownloads.contains(fromUri))) {
			return false;
		}
		return true;
	}

	/**
	 * Drops the set once it is empty, so an idle service holds no set.
	 */
	private void removePending(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Called for every status change and for each load or merge.
	 */
	private void markChanged() {
		long now = System.currentTimeMillis();
		lastChangeTime = now;
	}

	/** The save covers the changes made before it started, not those made while it ran. */
	private void markSaved() {
		lastSaveTime = saveStartTime;
	}

	/**
	 * Timestamps are in milliseconds and both start at 0, so a fresh service reports no changes. A
	 * change in the millisecond a save starts counts as saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}


	/**
	 * Receives FileDownloader progress and results. A broadcast counts as being for the current
	 * file when its AUDIO_CACHE_FILENAME extra equals currentFilename. Otherwise it is applied
	 * only if the current map already tracks the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentFilename = false;
			// A download started before a switch carries the old name, so it fails this test.
			if (filename != null && filename.equals(currentFilename)) {
				forCurrentFilename = true;
			}
			if ("com.cyreno.djremix.karnasusayang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (!forCurrentFilename) {
					if (!cacheMap.contains(fromUri)) {
						return;
					}
				}
				String toPath = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.TO_PATH");
				cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
				// Marking it pending lets its result call finishDownload. The set ignores
				// duplicates.
				addPendingDownload(fromUri);
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TO_PATH", toPath);
				localBroadcastManager.sendBroadcast(downloadingIntent);
			}
			if ("com.cyreno.djremix.karnasusayang.FileDownloader.broadcast.DOWNLOADED".equals(action))  {
				String fromUri = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (forCurrentFilename || cacheMap.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.TO_PATH");
					cacheMap.setCompleted(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e) {
							}
						}
					}
					// Read before removePending, which would otherwise hide whether this download
					// was counted.
					boolean wasActiveDownload = forCurrentFilename || isPending(fromUri);
					removePending(fromUri);
					broadcastDownloaded(fromUri, toPath);
					if (wasActiveDownload) {
						finishDownload();
					}
				}
				// Downloads for another cache file are recorded in that file by the updater.
				if (!forCurrentFilename) {
					String toPath = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.TO_PATH");
					// startUpdater ignores a null name or path.
					startUpdater(filename, fromUri, toPath, intent);
				}
			}
			else if ("com.cyreno.djremix.karnasusayang.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (!forCurrentFilename) {
					if (!cacheMap.contains(fromUri)) {
						return;
					}
				}
				long progress = intent.getLongExtra("com.cyreno.djremix.karnasusayang.extra.PROGRESS_BYTES", 0);
				long size = intent.getLongExtra("com.cyreno.djremix.karnasusayang.extra.TOTAL_BYTES", 0);
				String toPath = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.TO_PATH");
				// Example: a TO_PATH of /x/cache/song.mp3 shows song.mp3.
				String displayName = toPath != null ? fileNameOf(toPath) : "";
				// The shared builder is updated in place and re-posted under the foreground
				// notification's id, which replaces its content.
				Notification notification = getNotificationBuilder()
					.setContentText(displayName)
					.setProgress((int)size, (int)progress, false)
					.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.cyreno.djremix.karnasusayang.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (!forCurrentFilename) {
					if (!cacheMap.contains(fromUri)) {
						return;
					}
				}
				cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					broadcastErrorMessage(fromUri, errorMessage);
				}
				else {
					broadcastError();
				}
				// For the current file the counter is lowered even when the URI is not in the
				// pending set. finishDownload keeps the counter from going below zero.
				if (forCurrentFilename || isPending(fromUri)) {
					removePending(fromUri);
					finishDownload();
				}
			}
			else if ("com.cyreno.djremix.karnasusayang.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (!forCurrentFilename) {
					if (!cacheMap.contains(fromUri)) {
						return;
					}
				}
				cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				if (forCurrentFilename || isPending(fromUri)) {
					removePending(fromUri);
					finishDownload();
				}
			}
		}

	}

	/**
	 * Hands a finished download for another cache file to AudioCacheUpdater. It copies the
	 * downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, and adds the file name, KEY and
	 * PATH. The reply arrives in AudioCacheUpdaterReceiver. Any empty argument stops the call.
	 */
	private void startUpdater(String filename, String fromUri, String toPath, Intent parentIntent) {
		if (filename == null || filename.isEmpty() ||
				fromUri == null || fromUri.isEmpty() ||
				toPath == null || toPath.isEmpty()) {
			return;
		}
		Intent intent = new Intent("com.cyreno.djremix.karnasusayang.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (parentIntent != null) {
			intent.putExtras(parentIntent.getExtras());
		}
		intent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUDIO_CACHE_FILENAME", filename);
		intent.putExtra("com.cyreno.djremix.karnasusayang.extra.KEY", fromUri);
		intent.putExtra("com.cyreno.djremix.karnasusayang.extra.PATH", toPath);
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Built once and reused, so each progress update changes the same builder. The channel id
	 * matches the one created in onCreate, and setOnlyAlertOnce keeps updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Clamping at zero absorbs finishes for downloads that were never counted. When the last
	 * download ends, pending changes are saved and the notification goes away with the foreground
	 * state.
	 */
	private void finishDownload() {
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrentCache();
			stopForeground(true);
		}
	}

	// Merges the current entries into the loaded cache, makes it current and removes its file.
	private boolean mergeLoadedCache(String filename) {
		// Returns false when the name is empty or current, or when nothing is registered under it;
		// the LOADED broadcast is then not re-sent.
		if (filename == null || filename.length() <= 0) {
			return false;
		}
		if (filename.equals(currentFilename)) {
			return false;
		}
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			return false;
		}
		cache.deleteListener = mapListener;
		cache.statusListener = statusListener;
		if (cacheMap != null && cache != cacheMap) {
			cache.mergeFrom(cacheMap);
		}
		cacheMap = cache;
		// The merged map is registered under the current name, replacing the old current map
		// there.
		registerCache(currentFilename, cacheMap);
		{
			// getFileStreamPath resolves the name inside the app's private files directory. The
			// delete result is ignored.
			File cacheFile = getFileStreamPath(filename);
			final String cacheFileName = cacheFile.getAbsolutePath();
			if (cacheFile.exists()) {
				new FileDeleteTask(new FileDeleteTask.OnFileDeleteListener() {

					@Override
					public void onDeleted(boolean ok) {
					}

				}).execute(cacheFileName);
			}
		}
		// The name is flagged and unregistered so that later mergeAndDelete calls skip it.
		markNotFound(AudioCacheService.this, filename);
		if (caches != null) {
			caches.remove(filename);
		}
		return true;
	}


	/**
	 * Returns the part after the last forward slash, or after the last backslash if there is no
	 * forward slash. For C:\a\b.mp3 that is b.mp3; a path with neither comes back whole.
	 */
	private static String fileNameOf(String path) {
		if (path == null) {
			return "";
		}
		int pos = path.lastIndexOf('/');
		if (pos < 0) {
			pos = path.lastIndexOf('\\');
		}
		if (pos >= 0) {
			path = path.substring(pos + 1);
		}
		return path;
	}

}
