/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each result through LocalBroadcastManager broadcasts. Each step's status is
 * also written to shared preferences, so other components can query it through readStatus and the
 * is... helpers without binding to the service. Callers build intents with the action and extra
 * constants, for example through createLoadIntent. A cancel intent is intercepted in
 * onStartCommand before it is queued, while a request may be running. Load and expand replace the
 * static currentPlaylist, and save writes out whichever playlist is current when the request is
 * handled.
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

public class Audio462600_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share the prefix from getActionPrefix, so ACTION_LOAD is that
     * prefix followed by action.LOAD; senders and receivers must use these constants for the
     * strings to match.
     */
    static final String  ACTION_LOAD             = getActionPrefix() + "action.LOAD";
    static final String  ACTION_EXPAND           = getActionPrefix() + "action.EXPAND";
    static final String  ACTION_SAVE             = getActionPrefix() + "action.SAVE";
    static final String  ACTION_CANCEL           = getActionPrefix() + "action.CANCEL";

    /**
     * These are sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
     * register with the local manager.
     */
    static final String  BROADCAST_PLAYLIST_LOADED        = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String  BROADCAST_PLAYLIST_NOT_LOADED    = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String  BROADCAST_PLAYLIST_EXPANDED      = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String  BROADCAST_PLAYLIST_SAVED         = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String  BROADCAST_ERROR                  = getActionPrefix() + "broadcast.ERROR";

    // Extras use a prefix without the "Audio462600" part.
    static final String  EXTRA_FILENAME                   = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME";
    static final String  EXTRA_PLAYLIST_ID                = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.PLAYLIST_ID";
    static final String  EXTRA_STATUS                     = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.STATUS";
    static final String  EXTRA_MAX_AGE_MILLIS             = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * String-array resource ids read only by the expand action; a missing extra reads as 0.
     */
    static final String  EXTRA_FILES_RES_ID               = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILES_RES_ID";
    static final String  EXTRA_TITLES_RES_ID              = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TITLES_RES_ID";
    static final String  EXTRA_DESCRIPTIONS_RES_ID        = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String  EXTRA_TRACK_TYPES_RES_ID         = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String  EXTRA_SAVE_AFTER_EXPANDING       = "com.cyreno.djremix.karnasusayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under PREF_STATUS as the enum constant's name, which readStatus turns
     * back into a PlaylistStatus with valueOf.
     */
    private static final String  PREF_NAME    = "com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager";
    private static final String  PREF_STATUS  = "STATUS";

    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist; a successful
     * load, a successful expand or setCurrentPlaylist replaces it.
     */
    private static Playlist               currentPlaylist   = null;

    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus       status;
    private volatile Playlist.PlaylistLoader        loader;
    private volatile Playlist.PlaylistBuilder       expander;
    /**
     * Set by onStartCommand when a cancel arrives, and cleared once the queued cancel intent
     * itself is handled.
     */
    private volatile boolean              cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio462600_PlaylistManager() {
        super("Audio462600_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the stored preference keeps its last value
        // until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context ctx, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio462600_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started from this
        // intent accepts a playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    // Returns null if playlist is too old (status STALE), if loading was cancelled or failed,
    // OR if the file could not be read (status NOT_FOUND or ERROR_LOADING).
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel the load while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration doesn't count
                // toward the age. For example, with a limit of 86400000 and a timestamp 90000000
                // ms before now, the age exceeds the limit and the status becomes STALE. A
                // timestamp later than now gives a negative age, which is also STALE whenever a
                // limit is set.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load sets no status here; it stays LOADING until onHandleIntent
                // records CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long ageMillis = now - loader.timestamp;

                        if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                            // The loaded playlist is new enough or no age limit is specified, go
                            // ahead and load it into a Playlist object.
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears about the playlist before the LOADED broadcast
                            // goes out in onHandleIntent.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            // The loaded playlist is too old
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Gets what the playlist manager is currently doing, or what it was last doing before
    // completing or failing, with help from shared preferences.
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Stays UNKNOWN when setStatus has never stored a value.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored name must match a PlaylistStatus constant for valueOf to succeed.
            readStatus = PlaylistStatus.valueOf(statusName);
        }

        return readStatus;
    }

    public static String getActionPrefix() {
        return "com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.";
    }

    /**
     * Lets other components replace the shared playlist, for instance before sending a save
     * action.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio462600_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        // A null playlist or a null or empty filename skips straight to the error branch below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader so that the loader's save routine writes it.
            // While status is SAVING, onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // The success broadcast carries only the filename.
                broadcaster.sendBroadcast(intent);

                error = false;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only reached if saving the file isn't successful.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Keeps the new status and stores it in shared preferences.
    private void setStatus(PlaylistStatus newStatus) {
        // commit writes synchronously, so a readStatus call from elsewhere sees the new value as
        // soon as this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    // Broadcasts an error and the current playlist manager status, but only includes non-null
    // attributes that help caller identify the playlist in question.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed, such as ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        // Reads the stored status rather than the instance field, so any component with a
        // ContextWrapper can ask, even with no service instance.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onCreate runs before any intent is handled, and every broadcast in
        // onHandleIntent depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, a pending or running loader is cancelled, so the save can
        // finish its write.
        if (status != PlaylistStatus.SAVING) {
            // If there's a current playlist load task, and it's in the process of
            // loading, cancel it by setting the load state to one in which its loops
            // will be broken out of immediately.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel the expander, if it exists, and it's running.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // IntentService queues intents and hands them to this method one at a time on its
            // worker thread, in arrival order.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation may come from three places: the flag set in onStartCommand, the
                // loader's state, or an expander left over from an earlier expand request, since
                // that field is never reset.
                if ((!cancelled) && ((loader == null) || !loader.isCancelled()) &&
                                    ((expander == null) || !expander.isCancelled())) {

                    // Only a loaded playlist is kept as the current one.
                    if (playlist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist changes only on success, so a failed load leaves
                        // the previous one in place.
                        currentPlaylist = playlist;
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(outIntent);
                    }
                    else {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(outIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expands the tracks of the current playlist from the given resource arrays,
            // and saves the result if asked to.
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field, so a concurrent setCurrentPlaylist can't
                // change the source playlist partway through the build.
                Playlist current = currentPlaylist;
                Playlist playlist = null;
                Resources res = null;
                String playlistId = null;
                String[] files = null;
                String[] titles = null;
                String[] descs = null;
                String[] tracks = null;

                if (current != null) {
                    playlistId = current.id;
                    int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a true flag and a name that isn't empty. A missing name still
                    // passes this check; savePlaylist then reports it as ERROR_SAVING.
                    boolean save = !"".equals(playlistName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        res = getResources();

                        if (res != null) {
                            // Kept in a field so onStartCommand or onDestroy can cancel the build
                            // while it runs.
                            expander = new Playlist.PlaylistBuilder(current.id,
                                    current.title);

                            if (expander != null) {
                                files = res.getStringArray(trackFilesResId);
                                titles = res.getStringArray(trackTitlesResId);
                                descs = res.getStringArray(trackDescsResId);
                                tracks = res.getStringArray(trackTypesResId);
                                // The builder starts from the current id and title and copies these
                                // fields, so only the tracks come from the resource arrays.
                                expander.description = current.description;
                                expander.artwork = current.artwork;
                                expander.author = current.author;
                                expander.category = current.category;

                                playlist = expander.addTracks(files, titles, descs, tracks).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled build reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before it becomes
                        // current and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, and the save that follows
                            // writes this same object.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(outIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, playlistName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist yet, the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is current when this request is handled, not when it
                // was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // The cancel took effect in onStartCommand; the requests queued before it have
                // ended, so later ones run again.
                cancelled = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can reach a request that is
        // running in onHandleIntent. The cancel intent is still queued by the superclass call
        // below, where it clears the flag.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // If there's a current playlist load task, cancel it by setting the load state
            // to one in which its loops will be broken out of immediately.
            if (loader != null) {
                // Unlike onDestroy, this cancels the loader even during a save.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Cancel the expander, if it exists.
            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service also leads to onDestroy, which cancels any loader or expander
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
