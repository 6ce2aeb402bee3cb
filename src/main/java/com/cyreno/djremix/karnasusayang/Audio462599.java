/*
 * Runs an audio playlist screen. It shows the tracks of a playlist as RecyclerView rows and drives
 * playback by sending intents to a bound AudioService, while a bound AudioCacheService tracks
 * downloaded copies of each track. onStart binds both services and registers local broadcast
 * receivers, and onStop unbinds and unregisters them. A separate playlist manager service loads,
 * expands and saves the playlist and answers by broadcast, and whichever of playlist arrival and
 * service connection comes second reconciles the two playlists. Row context menus set ringtones,
 * share, manage the cache or open a track info dialog.
 */
package com.cyreno.djremix.karnasusayang;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio462599 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch background received in onToolbarSwatchReady, painted behind the music controls
     * row.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when no title view exists. It is saved in the
     * instance bundle, and updatePlaybackUi compares it with the no_track string to decide whether
     * the service's now playing text may replace it.
     */
    private String statusText;
    /**
     * Set when the audio connection is made. onStop unbinds but leaves this reference in place,
     * and only onDestroy clears it, so code that uses it checks for null.
     */
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager in onStart and dropped in onStop; null means not
     * registered, which lets onStart register it again without doubling.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache service connecting until onStop or a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Local receiver for the ringtone service's broadcasts, registered and dropped the same way as
     * audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Local receiver for the playlist manager's broadcasts; it delivers every loaded, expanded or
     * failed playlist to this screen.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache check in progress. syncCache cancels any earlier task before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is read from the dialog's scroll view when state is
     * saved and applied after the description is set; a fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six texts shown in the track info dialog. A null or empty value hides its heading,
     * divider and text together, and all six survive recreation through the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched. It is set before dialog 3 opens and cleared when the result
     * is shown, the lookup fails or is cancelled. A non-null value restored from the bundle makes
     * onCreate load the playlist file with max age 0, as an open dialog does.
     */
    AudioItem pendingItem;
    /**
     * Background lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of a stream recorded by the lookup listener. isNewHtml returns false for it, so
     * onPrepareDialog posts the track info runnable instead of starting another HtmlLoadTask for
     * that uri. Volatile, so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for expansion. The playlist then comes from the JSON file
     * through the playlist manager rather than being built in onCreate, and onStop saves it back.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, kept only while refreshNeeded holds. Its action view
     * is expanded as the progress spinner and collapsed when the work ends.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner was requested while no menu item existed yet, so onCreateOptionsMenu
     * starts it once the item is there. Saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressShown;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be open; its OK button and cancel clear it, and
     * onPrepareDialog fills nothing when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. It may be a different object from the service's playlist, and
     * isSamePlaylist decides whether both hold the same list.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from ColorUtils.getAccentColor; share texts pass it to
     * ColorUtils.getThemeName when no track text exists.
     */
    int fallbackTitleId = -1;
    /**
     * A ringtone request kept across the permission and write-settings round trips. Code 1, 2 or 3
     * picks ringtone, notification or alarm, and the index names the row; -1 in both means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast;
    /**
     * primaryColor tints the active controls and time texts, secondaryColor the inactive mode
     * indicators; applyThemeColors sets both.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * bindRequested is set when bindService is called and audioServiceBound when the connection
     * arrives. onStop unbinds if either is set, and onStart binds only if neither is, so a bind is
     * not issued twice.
     */
    private boolean audioServiceBound;
    private boolean bindRequested;
    /**
     * Switches read by the context and options menus; all start true in the constructor.
     */
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareAction;
    /**
     * Phase of the paused time blink: each tick shows or hides the current time view according to
     * this flag and then flips it.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity, and used to post dialog work back to
     * that thread.
     */
    private final Handler uiHandler;
    private int lastRotationValue;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
     * whichever of service connection and playlist load comes second, and then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Holds the toggle runnable below; startTimeBlink and stopTimeBlink start and stop it.
     */
    private BlinkController blinkController;
    private Runnable progressUpdater;

    /**
     * Sets defaults and creates the two service connections, the blink toggle and the one-second
     * progress updater. No views exist yet, so these only touch views when they later run.
     */
    public Audio462599() {
        super();
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.audioServiceBound = false;
        this.bindRequested = false;
        this.showRingtoneMenu = true;
        this.showNotificationMenu = true;
        this.showAlarmMenu = true;
        this.showShareMenu = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.lastRotationValue = -1;
        this.autoPlayTrack = -1;
        // On connect the service is taken from the binder and the controls are redrawn, then the
        // two playlists are reconciled and any pending auto play is started.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio462599.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio462599.this.audioServiceBound = true;
                Audio462599.this.updatePlaybackUi();
                isDebugLoggingEnabled();
                // A service paused on this screen's list at connect time starts the blink that
                // marks paused time.
                if (Audio462599.this.audioService != null && Audio462599.this.isPlayingCurrentPlaylist() && Audio462599.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio462599.this.startTimeBlink();
                }
                if (Audio462599.this.playlist != null && Audio462599.this.audioService != null) {
                    final Playlist playlist = Audio462599.this.audioService.getPlaylist();
                    // A service with no list or an empty one takes ours. One holding the same list
                    // gives its copy to this screen and the adapter, so the current index and
                    // playback state come from the service rather than from the freshly built
                    // list.
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio462599.this.playlist.isSamePlaylist(playlist)) {
                            Audio462599.this.playlist = playlist;
                            Audio462599.this.audioService.startPosition = 0;
                            Audio462599.this.audioService.setAutoResume(isAutoStartEnabled());
                            isAutoStartEnabled();
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio462599.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Audio462599.this.audioService.setPlaylist(Audio462599.this.playlist);
                        Audio462599.this.audioService.startPosition = 0;
                        Audio462599.this.audioService.setAutoResume(isAutoStartEnabled());
                    }
                    isAutoStartEnabled();
                    // A track index from the launching intent wins over a plain auto play request.
                    // Both are cleared after use so a later reconnect does not start playback
                    // again. refreshPlaylistAdapter reads the same fields, so whichever of service
                    // connection and playlist load completes second starts playback, under the
                    // same rule: only a stopped service, or one paused on another playlist.
                    final AudioService service = Audio462599.this.audioService;
                    // Example: a service playing any list, even another one, gives false, and so
                    // does one paused on this same list; only a stopped service, or one paused on
                    // a different list, may be told to play.
                    final boolean mayPlay = service.isStopped()
                            || (service.isPaused() && !Audio462599.this.playlist.isSamePlaylist(service.getPlaylist()));
                    if (Audio462599.this.autoPlayTrack >= 0) {
                        if (mayPlay) {
                            Audio462599.this.playTrack(Audio462599.this.autoPlayTrack);
                        }
                        Audio462599.this.autoPlayTrack = -1;
                        Audio462599.this.autoPlayPending = false;
                    } else if (Audio462599.this.autoPlayPending) {
                        if (mayPlay) {
                            Audio462599.this.playTrack(0);
                        }
                        Audio462599.this.autoPlayPending = false;
                    }
                }
                Audio462599.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio462599.this.audioServiceBound = false;
            }
        };
        // On connect the cache service is pointed at audio_cache.dat and mergeAndDelete is called
        // with the per-screen file name, before the rows are checked against the cache by
        // syncCache.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio462599.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio462599.this.cacheBound = true;
                Audio462599.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio462599.this.cacheService.mergeAndDelete("Audio462599_cache.dat");
                isAutoStartEnabled();
                syncCache();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio462599.this.cacheBound = false;
                Audio462599.this.cacheApi = null;
                isAutoStartEnabled();
            }
        };
        // Each run shows the current time view if blinkVisible is set and hides it otherwise, then
        // flips the flag, so successive runs alternate visible and invisible.
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio462599.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (Audio462599.this.blinkVisible) {
                        textView = Audio462599.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        textView = Audio462599.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    Audio462599.this.blinkVisible = !Audio462599.this.blinkVisible;
                }
            }
        });
        // Reads the service position each run and copies it to the seek bar and time text.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio462599.this.audioService != null) {
                    if (Audio462599.this.progressBar != null) {
                        final int position = Audio462599.this.audioService.getCurrentPosition();
                        // -1 from getCurrentPosition means no position, and the time text shows
                        // 0:00.
                        if (position != -1) {
                            Audio462599.this.progressBar.setProgress(position);
                            Audio462599.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio462599.this.progressBar.setProgress(position);
                            Audio462599.this.setCurrentTimeText("0:00");
                        }
                        // Reposts itself every 1000 ms only while the service is playing, so the
                        // updates end by themselves on pause or stop; updatePlaybackUi starts it
                        // again.
                        if (Audio462599.this.audioService.isPlaying()) {
                            Audio462599.this.progressBar.postDelayed(Audio462599.this.progressUpdater, 1000L);
                        }
                        return;
                    }
                    isDebugLoggingEnabled();
                }
            }
        };
    }

    private static boolean isPlaybackUiEnabled() {
        return true;
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    private static boolean isDebugLoggingEnabled() {
        return false;
    }

    /**
     * Returns false, so setAutoResume receives false wherever this value feeds it.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Builds the share text for one row. With a title it gives the title and, when any exist, a
     * bracketed list of the non-empty album, artist and year; a web link then gets its uri
     * appended. Without a title it uses the uri alone. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                final String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                text = title;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", album "Live", artist "Ann" and no year give "Song (Live,
                // Ann)"; title "Song" with only an artist "Ann" gives "Song (Ann)"; a title with
                // none of the three stays "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    text = details + ")";
                }
                // Web links get their uri appended after one space, e.g. "Song (Live, Ann)" then a
                // space then the uri.
                if (audioItem.isWebLink()) {
                    String prefix;
                    if (text.length() > 0) {
                        prefix = text + " ";
                    } else {
                        prefix = text;
                    }
                    text = prefix + audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Sets row itemIndex as ringtone (1), notification (2) or alarm (3) once writing to external
     * storage is allowed. The pending fields are stored first because the permission answer
     * arrives later in onRequestPermissionsResult, which reads them; they are cleared once the
     * request completes or is declined.
     */
    private void setRingtoneWithPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the user sees an explanation first; only OK requests the
            // permission, with the stored request code so the answer maps back to the same sound
            // type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // showConfirmDialog gives OK and Cancel the same listener, so the
                            // button is told apart by which.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio462599.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio462599.this.pendingRequestCode);
                                return;
                            default:
                                Audio462599.this.pendingRequestCode = -1;
                                Audio462599.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio462599.this.pendingRequestCode = -1;
                        Audio462599.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already held: act at once. Any code other than 1 to 3 does nothing but still
        // clears the pending request.
        switch (requestCode) {
            case 1:
                this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to read the playlist JSON file, passing millis as its maximum age.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes the receiver run expandPlaylist.
     */
    private void loadPlaylistFromFile(final long millis) {
        final Intent intent = new Intent("com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.action.LOAD", null, this, Audio462599_PlaylistManager.class);
        intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", "Audio462599_playlist.json");
        intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. A null result, or the very object
     * DialogResult.empty() returns (compared by reference), leaves only the title and description.
     * Otherwise a non-empty body follows the title after a blank line, and five lines are built:
     * online state, current and unique listeners, peak, maximum and bitrate. Artist, album and
     * year are always cleared, so their rows are hidden.
     */
    private void fillTrackInfo(final AudioItem item, final DialogResult dialogResult) {
        String shoutcast;
        if (dialogResult != null && dialogResult != DialogResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and stream title "Now" give "Radio", two line
            // separators, then "Now"; an empty stream title leaves "Radio" alone.
            this.trackInfoTitle = dialogResult.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + dialogResult.getStreamTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(dialogResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, dialogResult.currentListeners, dialogResult.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, dialogResult.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, dialogResult.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, dialogResult.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Receives a lookup result. The task and item are dropped at once, then on the UI handler the
     * progress dialog 3 is removed, the fields are filled, the scroll is reset to the top and
     * dialog 2 opens; going through uiHandler runs this work on the thread that created the
     * activity.
     */
    void showTrackInfo(final AudioItem item, final DialogResult dialogResult) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio462599.this.removeDialog(3);
                    Audio462599.this.fillTrackInfo(item, dialogResult);
                    Audio462599.this.trackInfoScrollY = 0;
                    Audio462599.this.showingTrackInfo = true;
                    Audio462599.this.showDialog(2);
                    Audio462599.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints whatever icon is set with the primary colour. SEQUENTIAL and any other value
     * put the shuffle icon back in the secondary colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, repaints the indicator,
     * stores PLAYLIST_MODE in the named preferences and shows s as a toast when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's list is shuffled only when we have no list or its order differs from ours,
        // so it is not reordered a second time, e.g. when it is the very object just shuffled
        // above.
        final Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // getShuffleMode reads this stored value, so the menu check marks and the next toggle
        // follow the new mode.
        final SharedPreferences preferences = this.getPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the primary colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through its own setRepeatMode as well as to our
     * list, then is stored as REPEAT_MODE and optionally announced.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = this.getPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * OK and Cancel share one listener, which must switch on the button; a back press or outside
     * tap reaches cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows with play gone only when playing is
     * true and the service plays this playlist. Both buttons are looked up on demand, since the
     * controls may not be inflated.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Ends the lookup: the task and the item it looks up are dropped. */
    static void cancelTrackInfoLoad(final Audio462599 owner) {
        owner.infoTask = null;
        owner.pendingItem = null;
    }

    /** The dialog that opens next shows its text from the top. */
    static void updateTrackInfoDialog(final Audio462599 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** onPrepareDialog fills the dialog's views, so nothing is left to prepare here. */
    static void prepareTrackInfoDialog(final Audio462599 owner) {
    }

    /** Checks the rows against the cache once both the playlist and the cache service are here. */
    private void syncCache() {
        // Both the list and the cache service are needed, so this runs from the cache connection
        // and again from refreshPlaylistAdapter; whichever arrives second starts the check.
        if (this.playlist == null || this.cacheService == null) {
            return;
        }
        if (this.cacheSyncTask != null) {
            // Only the latest check should report; a cancelled AsyncTask ends in onCancelled,
            // which does nothing, instead of onPostExecute.
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference from its background
        // thread.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * cache service gives for that uri.
     */
    private boolean cachedFileExists(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getCachePath(uri)).exists();
    }

    /**
     * True for any non-null uri other than the one stored in lastBadHtml; a null uri is never new.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Stores the request, then on OK opens the system screen that grants this package
     * write-settings access. The return comes to onActivityResult with request code 50, which
     * retries setRingtoneWithPermission with the stored values; Cancel or back drops them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyreno.djremix.karnasusayang"));
                        Audio462599.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio462599.this.pendingRequestCode = -1;
                        Audio462599.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio462599.this.pendingRequestCode = -1;
                Audio462599.this.pendingItemIndex = -1;
            }
        });
    }

    // Keeps the track position of the service's playlist when a newly loaded playlist replaces it.
    private void syncServicePlaylist(final Playlist playlist) {
        // Needs both a service and a new list; otherwise the service keeps whatever it holds.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds our current object, only the playback state is
                // copied before handing over the new list.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // A different list was loaded: the service is left untouched, without even
                    // receiving the new list.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item is the one the service
                    // is playing; otherwise the playing item is looked up in the new list, first
                    // as an item, then by uri. Example: the service plays the track at 4 but the
                    // new list holds it at 2, so index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an index outside the new list leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the rows and savePlaybackState show what the
                // service is really doing.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no list, so the service ends up holding the new
            // list except after the different-list return.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the controls. Active controls and time texts take primaryColor; the shuffle and
     * repeat indicators take secondaryColor.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 means no colour given: the foreground of the toolbar theme is used, and if no toolbar
        // theme is found primaryColor keeps its earlier value.
        if (primaryColor == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeResId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // secondaryColor starts equal to primary and becomes the theme's inactive variant of it
        // when a toolbar theme exists.
        this.secondaryColor = this.primaryColor;
        final int inactiveThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (inactiveThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, inactiveThemeResId), this.primaryColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones a device with telephony. The first failing check shows a long toast and stops;
     * if all pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(final int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type is refused there.
                    if (!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use and keeps it; does nothing when the controls have no total
     * time view.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts row index through the service. The PLAY intent goes through startService, so the service
     * keeps running after unbinding. If the service is not bound yet, the same intent is used to
     * bind it and the UI updates on connection. Nothing happens without an adapter row at index or a
     * service.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the view makes the next setTrackTitle look it up again, and
            // updatePlaybackUi, seeing a null view, takes the service's now playing text.
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Looks the view up on first use and keeps it, so the blink and progress updater reuse the
     * same view.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int stringId;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            stringId = R.string.notification_sound;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            stringId = R.string.alarm_sound;
        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            stringId = R.string.ringtone;
        } else {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(stringId);
    }

    /**
     * statusText is recorded even when no view exists, so it reaches the bundle and the no_track
     * comparisons.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and then save it to
     * the JSON file. The builder, with the stored shuffle and repeat modes, is set as the
     * manager's current playlist before the service starts. Its key and playlistId match the ones
     * used in onCreate for the non-expandable case. The refresh spinner runs until
     * PLAYLIST_EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING or onStop.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio462599_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio462599/playlist_890082_781143_462599";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio462599_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio462599_track_files);
        intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio462599_track_titles);
        intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio462599_track_descriptions);
        intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio462599_track_types);
        intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", "Audio462599_playlist.json");
        intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Called whenever the playlist changes. It restarts the cache check, creates the adapter once
     * or swaps its list, scrolls back to the saved row, then consumes autoPlayTrack or
     * autoPlayPending when the service is already connected.
     */
    private void refreshPlaylistAdapter() {
        this.syncCache();
        if (this.recyclerView != null) {
            // The adapter gets this activity as row click and row menu listener, so taps come back
            // to onRowClick and onCreateRowMenu.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio462599));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // listIndex is the first fully visible row stored by savePlaybackState in the
            // activity's own preferences; 0 when nothing was saved.
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Without a service nothing is consumed here; the audio connection does it when it
            // arrives.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        return;
                    }
                    final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                        this.playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. getPreferences(MODE_PRIVATE) is the
     * activity's own file and holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPreferences() {
        return this.getSharedPreferences("com.cyreno.djremix.karnasusayang.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF. The fallbacks to the playlist, the service
     * and OFF run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = this.getPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Reached only without preferences; the playlist's mode comes before the service's.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = this.getPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores, in the activity's own preferences, the first fully visible row as listIndex and,
     * with a playlist, its playback state name as playerState and current index as currentTrack.
     * Runs on pause and before a refresh so the list returns to the same place.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. an empty list, and is stored as 0.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this screen's list by isSamePlaylist, whatever its state,
     * stopped included. Service broadcasts and the seek bar are ignored unless this holds, so
     * playback of another list is not shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 (M) writing system settings needs a separate user grant; below that it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * 0 from getPhoneType is PHONE_TYPE_NONE, a device without telephony; a missing
     * TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in refreshProgressShown so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean refreshProgressShown = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshProgressShown = false;
        }
        this.refreshProgressShown = refreshProgressShown;
    }

    /**
     * Puts the seek bar and current time back to zero, looking the bar up if onStop dropped it.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner if the menu item exists and drops any request waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressShown = false;
    }

    /**
     * Rebuilds the controls from the service. The seek bar is looked up again each time because
     * onStop drops it. When the service holds our list, the bar is enabled and the times and title
     * come from the service; otherwise the controls show zeros and no_track.
     */
    private void updatePlaybackUi() {
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.progressBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    // The service text replaces the title only when no view is cached, nothing was
                    // shown yet, or no_track is shown, so an error or blank title set by a
                    // broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.progressBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Each call queues one more updater run; the runnable stops reposting once
                        // playback stops.
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }
                // Seeks only on user drags and only when the service plays our list; programmatic
                // setProgress calls arrive with fromUser false and are ignored.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio462599.this.audioService != null) {
                            if (Audio462599.this.isPlayingCurrentPlaylist()) {
                                Audio462599.this.audioService.seekTo(progress);
                            }
                            Audio462599.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Shows pause only when playing, and updatePlayButtons checks again that the
                // service plays our list.
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                // The service plays another list or none: the controls show an idle state and the
                // rows are redrawn so no row looks active.
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTimeBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.action.SAVE", null, this, Audio462599_PlaylistManager.class);
        intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", "Audio462599_playlist.json");
        Audio462599_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTimeBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    private void stopTimeBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * A negative position means no row and is ignored; otherwise the tapped row starts playing at
     * once.
     */
    @Override
    public final void onRowClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the row: 6 track info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. onContextItemSelected switches on the group and reads the row back from
     * the item id.
     */
    @Override
    public final void onCreateRowMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item, since the lookup needs it.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its switch and a device with telephony.
            if (this.showRingtoneMenu && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Playback and cache entries are added by PlaylistAdapter.addPlaybackAndCacheItems and
            // handled here in groups 11 to 19.
            PlaylistAdapter.addPlaybackAndCacheItems(menu, position, this.playlist, this.audioService, this.cacheService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio462599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code of the write-settings screen
        if (requestCode == 50) {
            // The grant is read with canWriteSettings rather than from resultCode. When granted,
            // the stored request continues into the storage permission step; when not, it is
            // dropped.
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the music controls by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands our list to the service and starts its current index, or 0 without a
            // list; startService lets the service keep playing after this screen unbinds.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    } else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays our list; otherwise they just
                // move our list's current index and redraw the rows, without starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
                // toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the row context menu. The item id carries the row index and the group id the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Item id -1 is not a row entry and goes straight to the superclass.
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean reset = false;
                // A plain break inside the inner switch reaches the code after it; break groups
                // jumps past that code to the final return true. Either way the item counts as
                // handled.
                groups:
                switch (groupId) {
                    case 1:
                        if (this.showRingtoneMenu) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.showNotificationMenu) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.showAlarmMenu) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Shares the row's text as plain text through the system chooser; a
                        // missing item or list shows a toast and still returns true.
                        if (this.showShareMenu) {
                            int messageId;
                            if (this.playlist != null) {
                                final AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    final String nowPlayingText = this.buildNowPlayingText(audioItem);
                                    // An empty text falls back to listening_to with the theme
                                    // name.
                                    final String text = nowPlayingText.length() == 0
                                            ? this.getString(R.string.listening_to, ColorUtils.getThemeName(this, this.fallbackTitleId)) : nowPlayingText;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Download then play: a play intent for this row is wrapped in a
                            // PendingIntent and handed to the download as its autoplay intent. It
                            // carries the playlist id, the manager's action prefix, the title and
                            // a PendingIntent that loads the playlist JSON.
                            case 11:
                                if (this.playlist != null) {
                                    final AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // PendingIntents that differ only in extras would be
                                        // matched and reused; a fresh request code from
                                        // IdGenerator for each keeps them apart.
                                        final int requestCode = IdGenerator.nextId();
                                        final Playlist currentPlaylist = this.playlist;
                                        final String title = audioItem.title;
                                        final Intent playIntent = new Intent("com.cyreno.djremix.karnasusayang.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_MANAGER_PREFIX", Audio462599_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Audio462599_PlaylistManager.buildLoadIntent(this, "Audio462599_playlist.json");
                                        // Flags 0 create the load PendingIntent with its own fresh
                                        // request code, so it is not matched to the play one.
                                        playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.startDownload(audioItem.uri, false, true, service);
                                                break;
                                            }
                                            // Without a bound cache service the same request goes
                                            // as a DOWNLOAD intent, which starts the cache
                                            // service, with AUTOPLAY set and the play
                                            // PendingIntent attached.
                                            final Intent downloadIntent = new Intent("com.cyreno.djremix.karnasusayang.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Download only: same checks as group 11, but no autoplay intent.
                            case 12:
                                if (this.playlist != null) {
                                    final AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.cyreno.djremix.karnasusayang.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling needs a bound cache service; without one nothing is sent.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    final AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Both groups start the row through playTrack.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            // Pause is sent only when the row is the current track of the list the
                            // service holds; for any other row nothing happens.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Resets a row's position to the start. For the current row of the
                            // service's list the service also seeks to 0; for other rows only the
                            // cache service's stored progress for the uri is zeroed, so without a
                            // bound cache service only the current row can be reset.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                                        }
                                        reset = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                                        reset = true;
                                    }
                                    if (reset) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the cached file for the row, falling back to a DELETE intent
                            // when the cache service is not bound.
                            case 19:
                                if (this.playlist != null) {
                                    final AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.cyreno.djremix.karnasusayang.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Unknown groups go to the superclass.
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls and list, restores track info and refresh state from the bundle, then
     * obtains the playlist. A non-expandable list is built from the resource arrays right away; an
     * expandable one is requested from the playlist manager unless a load is already running.
     * Theme colours are applied last, once the controls exist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio462599_activity_title);
        // The music controls are inflated from a stub; NO_ID keeps the inflated root's own id
        // instead of replacing it.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Every control that exists gets this activity as its click listener, so onClick routes
        // all of them by id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list has fixed size and a vertical LinearLayoutManager, kept in layoutManager for
        // saving and restoring the scroll row.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackTitleId == -1) {
            this.fallbackTitleId = ColorUtils.getAccentColor(this);
        }
        // The local flag also turns true for a lookup that was in progress, while the field keeps
        // only whether the dialog was open; either makes the file load use max age 0.
        boolean showingTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshProgressShown = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        // AutoPlayTrack picks a row to start once service and playlist are both ready; -1 when
        // absent.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is loading, no new request is sent and the list arrives only through
        // the receiver's broadcast.
        if (!Audio462599_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio462599_track_types, R.array.Audio462599_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillis;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    // 86400000 ms is 24 hours; with the dialog open or a lookup pending, 0 is
                    // passed instead.
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylistFromFile(maxAgeMillis);
            } else {
                // The key matches the one expandPlaylist uses, and the stored modes are applied
                // before the list is built.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio462599/playlist_890082_781143_462599";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio462599_track_files, R.array.Audio462599_track_titles, R.array.Audio462599_track_descriptions, R.array.Audio462599_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag and refresh action are worked out here; after
            // recreation they came from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio462599_track_types, R.array.Audio462599_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // A running expansion shows the spinner again, or records it until the menu exists.
            if (Audio462599_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotationValue = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the toolbar theme's foreground until
        // onToolbarSwatchReady supplies a swatch.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in a view kept in trackInfoView, and both its OK button and cancel
     * clear showingTrackInfo. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio462599.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio462599.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            // Dialog 3 is an indeterminate progress dialog. Its cancel stops the lookup task and
            // removes the dialog so it is created afresh next time.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio462599.this.infoTask != null) {
                            Audio462599.this.infoTask.cancel(true);
                            Audio462599.this.infoTask = null;
                            Audio462599.this.pendingItem = null;
                            Audio462599.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Share is pinned as an action with its icon, or removed when showShareAction is off.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshNeeded, and a spinner requested before the menu
        // existed is started now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressShown) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup task and drops the service reference, which onStop leaves set after
     * unbinding.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; handled decides whether the superclass still sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled = false;
        switch (itemId) {
            default: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat choices need a playlist and count as handled only then.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves scroll and track position first, since the expanded list replaces the
            // adapter's list and refreshPlaylistAdapter scrolls back to the saved listIndex.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Prefers the service's now playing text, ignored when it equals no_track, plus the
            // uri of a web link. Without a loaded track it builds text from our list's current
            // row, and with nothing at all it falls back to listening_to with the theme name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps the text in listening_to, so it is not
                    // wrapped again.
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, ColorUtils.getThemeName(this, this.fallbackTitleId)) : shareText;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Saves scroll and playback position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 copies the stored fields into its views; dialog 3 starts the background lookup that
     * fits the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled while the dialog is not meant to be showing or before its view was
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String trackInfoTitle;
                // An empty or null title shows track_has_no_title.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    trackInfoTitle = this.trackInfoTitle;
                } else {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(trackInfoTitle);
            }
            // Each field has a heading, a divider line and a text. All three are shown or gone
            // together, so no heading is left without its value. The same pattern repeats for
            // album, year, stream status and description.
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out; ScrollView
                    // clamps scrollTo to the content height, so an earlier scroll could stop
                    // short.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio462599.this.trackInfoScrollY);
                            }
                        });
                    }
                }
                return;
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3: each started task is stored in infoTask so the dialog's cancel or
            // onDestroy can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream is fetched as HTML unless its uri is lastBadHtml; for that uri
                // Audio462599TrackInfoRunnable is posted instead of a new fetch.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        // A stream that does not answer is remembered in lastBadHtml by the listener.
                        final HtmlLoadTask htmlLoadTask = new HtmlLoadTask(new Audio462599HtmlListener(this, item));
                        this.infoTask = htmlLoadTask;
                        htmlLoadTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.uiHandler.post(new Audio462599TrackInfoRunnable(this, item));
                    return;
                }
                // Other items are read either from the app assets or through ContentLoadTask by
                // uri, both reporting to the same LoadCallback.
                this.pendingItem = item;
                final LoadCallback contentInfoLoadListener = new Audio462599LoadCallback(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(contentInfoLoadListener);
                    this.infoTask = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist.folder;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or
                        // null folder opens the uri as is.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio462599ToastRunnable(this));
                        }
                        return;
                    }
                }
                final ContentLoadTask contentLoadTask = new ContentLoadTask(contentInfoLoadListener);
                this.infoTask = contentLoadTask;
                contentLoadTask.execute(new String[]{item.uri});
                return;
            }
            // No item to look up: the progress dialog is removed again through the handler.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio462599.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem shuffleChoice = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the Off entry.
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types passed to requestPermissions; other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A grant sets the stored row; a denial or an empty result array does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared in every case, including codes the superclass handles.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Returning to an expandable list: an EXPANDED status runs the expansion again, a SAVED one
     * reloads the file with the 24 hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio462599_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, so the track info dialog and refresh state survive
     * recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read only while the dialog is open; otherwise it is not written
        // and restores as 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressShown);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Connects to both services and the local broadcasts, then redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindService with BIND_AUTO_CREATE keeps the service only while bound; playback requests
        // use startService so the service outlives this screen's unbind.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.cyreno.djremix.karnasusayang.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it on every stop to match.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created only when absent, so a start without a stop in between does not
        // register twice.
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.cyreno.djremix.karnasusayang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.cyreno.djremix.karnasusayang.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.cyreno.djremix.karnasusayang.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.cyreno.djremix.karnasusayang.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cyreno.djremix.karnasusayang.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Redraws the controls even before the connection arrives, so a cached seek bar and title
        // are brought up to date.
        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart and saves the playlist.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving it.
        if (this.playlistExpandable && !Audio462599_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding when only a bind was requested also cancels a connection that has not arrived
        // yet.
        if (this.audioServiceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        // Unbound unconditionally because onStart always binds the cache service.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.cacheService = null;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The title view and seek bar are dropped so they are looked up again after the next
        // start.
        this.trackTitleView = null;
        this.progressBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // -1 means no swatch colour. The controls background is then left alone, but
        // foregroundColor is still applied.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // A foreground of -1 is treated by applyThemeColors as no colour and falls back to the
        // toolbar theme.
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyreno.djremix.karnasusayang.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Takes the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, hand it to the service and rebuild rows and indicators; NOT_LOADED falls back to
     * expansion; ERROR stops the spinner after a failed or cancelled expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingSame = true;
                // playingSame is decided against the old list before it is replaced, and a service
                // with no list also counts. Example: the service plays list A and the screen
                // showed A, so the new object is handed to the service below.
                if (Audio462599.this.audioService == null || Audio462599.this.audioService.getPlaylist() != null && !Audio462599.this.audioService.getPlaylist().isSamePlaylist(Audio462599.this.playlist)) {
                    playingSame = false;
                }
                // The stored modes overwrite whatever modes the loaded list holds.
                final Playlist.RepeatMode repeatMode = Audio462599.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio462599.this.getShuffleMode();
                final Playlist currentPlaylist = Audio462599_PlaylistManager.getCurrentPlaylist();
                // A null current playlist changes nothing.
                if (currentPlaylist != null) {
                    Audio462599.this.playlist = currentPlaylist;
                    Audio462599.this.playlist.repeatMode = repeatMode;
                    Audio462599.this.playlist.shuffleMode = shuffleMode;
                    Audio462599.this.syncServicePlaylist(Audio462599.this.playlist);
                    Audio462599.this.refreshPlaylistAdapter();
                    Audio462599.this.updateModeIndicators();
                    Audio462599.this.savePlaylist();
                    if (playingSame) {
                        Audio462599.this.audioService.setPlaylist(Audio462599.this.playlist);
                        Audio462599.this.audioService.startPosition = 0;
                    }
                    isPlaybackUiEnabled();
                    Audio462599.this.updatePlaybackUi();
                    isDebugLoggingEnabled();
                    if (Audio462599.this.audioService != null && Audio462599.this.isPlayingCurrentPlaylist() && Audio462599.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio462599.this.startTimeBlink();
                    }
                    isAutoStartEnabled();
                }
                return;
            }
            // No file to load: the list is built from the resource arrays instead, which also
            // saves it.
            if ("com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio462599.this.expandPlaylist();
                return;
            }
            if ("com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSame = true;
                if (Audio462599.this.audioService == null || Audio462599.this.audioService.getPlaylist() != null && !Audio462599.this.audioService.getPlaylist().isSamePlaylist(Audio462599.this.playlist)) {
                    playingSame = false;
                }
                final Playlist.RepeatMode repeatMode = Audio462599.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio462599.this.getShuffleMode();
                final Playlist currentPlaylist = Audio462599_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio462599.this.playlist = currentPlaylist;
                    Audio462599.this.playlist.repeatMode = repeatMode;
                    Audio462599.this.playlist.shuffleMode = shuffleMode;
                    Audio462599.this.syncServicePlaylist(Audio462599.this.playlist);
                    Audio462599.this.refreshPlaylistAdapter();
                    Audio462599.this.updateModeIndicators();
                    if (playingSame) {
                        Audio462599.this.audioService.setPlaylist(Audio462599.this.playlist);
                        Audio462599.this.audioService.startPosition = 0;
                    }
                    isAutoStartEnabled();
                }
                Audio462599.this.stopRefreshAnimation();
                return;
            }
            // SAVED needs no action. ERROR carries a status name, and only expansion failures
            // matter here, because they must stop the spinner.
            if (!"com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyreno.djremix.karnasusayang.Audio462599.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                    case CANCELLED_EXPANDING:
                        Audio462599.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isAutoStartEnabled();
        }
    }

    /**
     * Updates the controls from service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's list.
            if (!Audio462599.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.cyreno.djremix.karnasusayang.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.STATE");
                intent.getIntExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button at zero; Stopped resets
                // progress and clears a real title; Playing redraws everything, which also
                // restarts the progress updater; Paused shows play and blinks the time. Rows are
                // redrawn after any state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio462599.this.audioService != null) {
                            Audio462599.this.setTrackTitle(Audio462599.this.audioService.getNowPlayingText());
                        }
                        Audio462599.this.updatePlayButtons(true);
                        Audio462599.this.stopTimeBlink();
                        if (Audio462599.this.progressBar != null) {
                            Audio462599.this.progressBar.setProgress(0);
                        }
                        Audio462599.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio462599.this.resetProgress();
                        Audio462599.this.updatePlayButtons(false);
                        Audio462599.this.stopTimeBlink();
                        // An empty title, unlike no_track, is not replaced by updatePlaybackUi
                        // while the title view is cached.
                        if (Audio462599.this.statusText != null && !Audio462599.this.statusText.equals(Audio462599.this.getString(R.string.no_track))) {
                            Audio462599.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        isPlaybackUiEnabled();
                        Audio462599.this.updatePlaybackUi();
                        Audio462599.this.updatePlayButtons(true);
                        Audio462599.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio462599.this.updatePlayButtons(false);
                        Audio462599.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio462599.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.cyreno.djremix.karnasusayang.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio462599.this.progressBar != null) {
                    // Moves the bar and the time text to the seek position from the extra, 0 when
                    // absent.
                    final int seekPosition = intent.getIntExtra("com.cyreno.djremix.karnasusayang.extra.SEEK_POSITION", 0);
                    Audio462599.this.progressBar.setProgress(seekPosition);
                    Audio462599.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                isDebugLoggingEnabled();
                return;
            }
            if ("com.cyreno.djremix.karnasusayang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                // Empty text becomes no_track. Text that arrives while the service is stopped and
                // a real title is shown is blanked instead, so a stopped service does not put a
                // title back.
                String nowPlayingText = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio462599.this.audioService != null && Audio462599.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio462599.this.statusText != null
                            && !Audio462599.this.statusText.equals(Audio462599.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio462599.this.getString(R.string.no_track);
                }
                Audio462599.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR puts its message in the title.
            if (!"com.cyreno.djremix.karnasusayang.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyreno.djremix.karnasusayang.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio462599.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each row's cache record with the files on disk and with the service state, off
     * the UI thread. onPostExecute redraws the rows only when something changed and the task was
     * not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute and read directly from the background thread.
         */
        Audio462599 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean playingCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list an empty item is used, so no row matches
                    // as current.
                    final AudioItem currentItem = playingCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // Each pass checks isCancelled, so a cancelled check stops between rows.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.matches(currentItem);
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // The completed flag must match the disk: a completed record
                                // without an enabled cache or an existing file is marked
                                // incomplete; a DOWNLOADED one becomes completed when the file
                                // exists, and NONE otherwise.
                                if (cacheItem.completed) {
                                    if (!(cachingEnabled && this.activity.cachedFileExists(uri))) {
                                        this.activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.cachedFileExists(uri)) {
                                        this.activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, QUEUED rows that can be cached start
                                // downloading. A PLAYING or STREAMING mark on any row that is not
                                // the service's current track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other service state it is left
                            // as it is.
                            if (playingCurrent && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the completed and downloaded checks run, and
                    // no playback marks are touched.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    if (cachingEnabled && this.activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.cachedFileExists(uri)) {
                                        this.activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for a change, and only if the task was not cancelled and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
