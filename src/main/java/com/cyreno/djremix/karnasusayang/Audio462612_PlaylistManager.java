/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader,
 * rejects it as stale when it is older than the requested max age, and keeps the result in a
 * static field. An expand rebuilds that stored playlist with tracks from four string-array
 * resources, and a save writes it back to a file. Every status change goes through setStatus,
 * which keeps the status in a field and in shared preferences so that static helpers can query it
 * from other components. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the running loader and builder before the cancel intent is queued.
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
 * Manages loading/expanding/saving of playlists in the background using an {@link IntentService}.
 */
public class Audio462612_PlaylistManager extends IntentService {

    /**
     * Request actions handled in onHandleIntent; ACTION_CANCEL is also intercepted in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * see them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys; unlike the action names, these do not begin with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared-preferences file and key that hold the name of the last status, which outlives this
     * service instance.
     */
    private static final String SHARED_PREFS_NAME = "com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so it survives the service stopping between requests and is shared by
     * getLoadedPlaylist, setLoadedPlaylist and the expand and save branches.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns them while onStartCommand and onDestroy read them
     * on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the status, read by broadcastError and onDestroy; each instance starts at
     * UNKNOWN while the preferences keep the last stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and cleared by the worker when the cancel intent
     * itself reaches onHandleIntent.
     */
    private volatile boolean cancelled;

    public Audio462612_PlaylistManager() {
        super("Audio462612_PlaylistManager");
    }

    /**
     * Intents built here always carry an explicit max age, so the one-day default in
     * onHandleIntent applies only to load intents built some other way.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, context, Audio462612_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // a max age of 0 disables the staleness check
        return ret;
    }

    /**
     * Loads a playlist from a file.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist ret = null;

        // Kept in a field so that a cancel arriving on the main thread can mark this loader
        // CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow read does not count toward the
                // file's age.
                final long thisMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before now, the age is 90,000,000, which is over the limit, so STALE is set
                    // and null is returned; a timestamp in the future gives a negative age and is
                    // stale unless max age is 0 or less.
                    final long ageMillisecs = thisMillisecs - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the fresh playlist here, before onHandleIntent
                        // stores it in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Reads the status from preferences rather than from the field, so any component with a
     * context can query it even when no service instance exists; it returns UNKNOWN if nothing was
     * stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                // valueOf needs an exact constant name; setStatus always stores newStatus.name(),
                // which meets this.
                ret = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return ret;
    }

    /**
     * Every request and broadcast action constant in this class starts with this prefix, so
     * receivers can match on it.
     */
    public static String getActionPrefix() {
        return "com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that expand and save will use, without a load request.
     */
    static void setLoadedPlaylist(final Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String saveFilename) {
        // A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
        // error broadcast, without touching disk.
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);

            // Replacing loader means onDestroy sees this saving loader, and it leaves it alone
            // because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, saveFilename);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
                broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFilename, null);
            }
        }
    }

    /**
     * The status field is assigned only here, which keeps the field and the preferences in
     * agreement.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString(PREFS_KEY_STATUS, newStatus.name());
        // commit writes synchronously, so the stored status is current before the caller's next
        // step, such as a broadcast.
        editor.commit();
    }

    /**
     * Error broadcasts carry the current status so receivers can tell which step failed; the
     * filename and playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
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

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since each branch can send a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel work that is still in progress, unless a save is running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // Each branch first sets an in-progress status, so static queries such as
            // isLoadingOrExpanding see the work while it runs.
            if (ACTION_LOAD.equals(action)) {

                // Load a playlist from a file
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day;
                // createLoadIntent always passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel checks come before the playlist check, so a playlist finished
                    // just before a cancel is reported as cancelled and is not stored in
                    // loadedPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls
                            // getLoadedPlaylist gets this playlist.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
                        // then holds the reason it left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static playlist, so a load, an earlier expand or
                // setLoadedPlaylist must have set it first.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String playlistId = playlist.id;

                // These ids default to 0, which names no resource, so getStringArray below would
                // throw; callers must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing filename with the save flag set still
                // yields true, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked after reading the extras but before any builder exists, so a pending
                // cancel stops this request before any work is done.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {

                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the id and title of the one it was built
                        // from.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carry the original playlist's metadata over to the expanded one
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.category = playlist.category;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                        }
                    }
                }

                // The builder may be cancelled from onStartCommand or onDestroy while addTracks or
                // build runs; that outcome wins over any playlist returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // As in the load branch, AudioService is told before loadedPlaylist is
                    // replaced and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source, so a later expand or save
                        // uses it.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs inside the same worker call, so the status moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING before the next request
                        // starts.
                        savePlaylist(expandedPlaylist, expandedFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even when savePlaylist then rejects its arguments and turns it
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load, expand or setLoadedPlaylist left; if
                // there is none, savePlaylist reports an error.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel took effect in onStartCommand; the requests queued before it have
                // ended, so later ones run again.
                cancelled = false;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stops the current request at its next check, while the loader and
                // builder flags stop work already inside them.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Each intent, including a cancel, is passed to the superclass, which queues it for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
