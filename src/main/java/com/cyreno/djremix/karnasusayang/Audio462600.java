/*
 * Shows a playlist of audio tracks in a RecyclerView under a play, pause, seek, shuffle and repeat
 * bar. Playback runs through a bound AudioService, and a bound AudioCacheService tracks downloaded
 * copies. The playlist is built from resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by the Audio462600_PlaylistManager service, which answers with local
 * broadcasts and hands the result over through its static current-playlist slot. Playback state,
 * position and errors also arrive as local broadcasts and are mirrored into the controls and rows.
 * Each row's context menu offers track info, tone setting after permission checks, sharing and
 * cache actions. Bindings and receivers live from onStart to onStop.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio462600 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowMenuListener {
    /**
     * Managed dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     * The loading dialog starts the lookup, and the result later opens the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_LOAD_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * tone request that was waiting for that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu group ids
    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as runtime permission request
     * codes and as pendingRequestCode values. onRequestPermissionsResult and setToneWithPermission
     * switch on the same numbers, so changing one value means changing it everywhere.
     */
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int AUDIO_INFO_GROUP_ID = 6;
    /**
     * onCreateRowMenu never adds items with the group ids from here down itself. It calls
     * PlaylistAdapter.addPlaybackAndCacheItems, and onContextItemSelected handles whatever of
     * these groups reaches it.
     */
    private static final int AUDIO_PLAY_GROUP_ID = 11;
    private static final int AUDIO_DOWNLOAD_GROUP_ID = 12;
    private static final int AUDIO_CANCEL_GROUP_ID = 13;
    private static final int AUDIO_START_GROUP_ID = 14;
    private static final int AUDIO_RESTART_GROUP_ID = 15;
    private static final int AUDIO_PAUSE_GROUP_ID = 16;
    private static final int AUDIO_STOP_GROUP_ID = 17;
    private static final int AUDIO_NOT_STARTED_GROUP_ID = 18;
    private static final int AUDIO_DELETE_GROUP_ID = 19;

    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it about this activity.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set when serviceConnection connects. It is cleared only in onDestroy and not in onStop, so
     * it can still point at the earlier service after an unbind. Nearly every use checks it for
     * null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection and cleared in onStop. The cache-related menu actions fall back to
     * startService intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * The running cache reconciliation task, if any. syncCache cancels the previous task before
     * starting a new one, so at most one task is kept here, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for the info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's text. It is saved across recreation, restored by
     * a posted scrollTo, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, saved in onSaveInstanceState and read
     * back in onCreate, so a recreated activity can show the same dialog content again. An empty
     * or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. When it is found in the saved state, onCreate treats
     * the restart as a rotation during a lookup. Each end of the lookup (success, failure or
     * cancel) sets it back to null.
     */
    AudioItem pendingTrackItem;
    /**
     * The background lookup feeding the info dialog. It is cancelled when the loading dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri that isNewTrackHtml treats as already tried, so live-stream metadata is not fetched
     * again for it. Volatile makes a write on any thread visible to the main-thread check. It is
     * saved and restored under its own key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service and not straight from resources. It
     * controls the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter and onServiceConnected start track 0 once the service is available.
     * onCreate clears it.
     */
    private boolean startPlaybackPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the inflated menu keeps the refresh action. startRefreshAnimation needs
     * it to expand the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu existed. onCreateOptionsMenu starts it
     * once refreshMenuItem is found, and it survives recreation through the saved state.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh action. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. Both of its close paths reset it. onCreate reads the
     * restored value to choose a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set to the theme accent colour when still -1. It is passed to ColorUtils.getThemeName when a
     * share has no track text.
     */
    int sourceId = -1;
    /**
     * A tone request that is waiting for a permission: the group id as the type and the row index.
     * -1 means no request is waiting. Each path that finishes or abandons the request resets both
     * fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a quick series of mode changes updates the shown message instead of
     * stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Tints for the control icons. applyThemeColors recomputes both, and the shuffle and repeat
     * indicators choose between them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceStarting is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when neither is set, and onStop unbinds when either is set,
     * which keeps binds and unbinds paired.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These flags gate both the row menu items and their handlers. An action whose flag is off is
     * neither offered nor run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility phase of the elapsed-time text. The blinker flips it on each run.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it. The dialog
     * steps posted here are run there as a result.
     */
    private final Handler handler = new Handler();

    private int screenRotationValue = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra. Whichever of refreshAdapter or
     * onServiceConnected first has both playlist and service reads it and sets it back to -1, so
     * it plays at most once.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio462600_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager must exist before onStart registers receivers with it.
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio462600_activity_title);
        // Inflates the control bar into its stub. NO_ID lets the inflated root keep the id from
        // its own layout, so findViewById(R.id.music_controls) later finds the bar itself.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields because updatePlayPauseButtons toggles them. The null
        // checks let a layout without a given control still work.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of its own bounds when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = ColorUtils.getAccentColor(this);
        }
        boolean isScreenRotation = false;
        // Restores the dialog and refresh state that onSaveInstanceState wrote. The key strings
        // must match those used there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup means the activity was recreated while the loading dialog was
            // open. The flag later forces a max age of 0 for the playlist load.
            if (pendingTrackItem != null) {
                isScreenRotation = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title shown back in the control bar right away, before the service
                // reconnects.
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // When the manager service is not already busy, the playlist is loaded or built now. When
        // it is busy, as after a rotation during a load, this instance waits for the manager's
        // broadcast instead. The flags are then recomputed only on a fresh start, because the
        // saved state already holds them.
        if (!Audio462600_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio462600_track_types, R.array.Audio462600_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms, that is 24 hours, is passed as the allowed age of the saved
                // playlist file. A max age of 0 is passed instead when the info dialog was open or
                // a lookup was pending.
                long maxAge = 86400000;
                if (showingTrackInfo || isScreenRotation) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same key string for the playlist it builds.
                builder.key = "Audio462600/playlist_890082_781143_462600";
                builder = builder.fromResources(this, R.array.Audio462600_track_files, R.array.Audio462600_track_titles, R.array.Audio462600_track_descriptions, R.array.Audio462600_track_types);
                // The shuffle and repeat modes come from the persisted preferences, so a rebuilt
                // playlist keeps the user's last choice.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio462600_track_types, R.array.Audio462600_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion still running from before, because this new
            // instance has not started one itself.
            if (Audio462600_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotationValue = display.getRotation();
        }
        // As an int, 0xffffffff equals -1. applyThemeColors therefore takes its branch that
        // derives the active colour from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar whenever it is visible, and removed from the
        // menu completely otherwise.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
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
        // Keeps refreshMenuItem only while the refresh action exists. A spinner requested earlier
        // (startProgressPending) is started here, now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the persisted mode each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks the on item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Any repeat mode outside these three cases leaves the off item checked.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        String title;
        Intent intent;
        // Unhandled items go to the base class. The shuffle cases leave handled false, so those
        // items are also passed to super.onOptionsItemSelected.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The scroll position is saved before expansion, so refreshAdapter can scroll back to
            // it when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text is built from the first source that has something: the service's
            // now-playing text plus the uri for web links, then the playlist's current item, and
            // finally a listening_to text with the theme name. For example, now-playing "Song" on
            // a web link "u" gives the listening_to text for "Song" followed by " u".
            case R.id.share:
                message = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getThemeName(this, sourceId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll index, playback state and current track on every pause, so
        // refreshAdapter can restore the scroll position after recreation.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only when a lookup is running. onCreate reads its presence
        // as a sign of a rotation.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate then reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on each start because the preference may have changed while
        // the screen was stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action intent. BIND_AUTO_CREATE creates the service if needed. The
        // guard stops a second bind while one is already pending or held.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.cyreno.djremix.karnasusayang.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, which pairs with the unconditional unbind in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only once between onStart and onStop. onStop unregisters it
        // and sets the field to null, so the next start registers it again.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyreno.djremix.karnasusayang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyreno.djremix.karnasusayang.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyreno.djremix.karnasusayang.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyreno.djremix.karnasusayang.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyreno.djremix.karnasusayang.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Draws the controls right away, in the idle state if no service is connected yet. The
        // connection callback redraws them later.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back to its file on stop, unless the manager is
        // already saving or expanding it.
        if (playlistExpandable && !Audio462600_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            // Unbinds even when only serviceStarting is set, because bindService was already
            // called. Both flags are then cleared so onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next lookups find fresh views.
        // stopRefreshAnimation also clears startProgressPending.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no swatch colour, and the controls keep their current background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A foregroundColor of -1 makes applyThemeColors use the toolbar theme instead.
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled before teardown so it cannot deliver a result to this activity
        // after it is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Catches up with manager work that finished while the screen was stopped. EXPANDED starts
        // another expansion and SAVED reloads the saved file with the 24-hour max age. Any other
        // status does nothing here.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio462600_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public void onCreateRowMenu(ContextMenu menu, int index) {
        // Nothing is added for an index outside the playlist, so the menu stays empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Every item stores the row index as its item id and the action as its group id.
            // onContextItemSelected reads both back from the selected item.
            menu.add(AUDIO_INFO_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Setting a ringtone is offered only on a device that reports a phone radio.
        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(RINGTONE_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_SOUND_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_SOUND_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_share);
        }
        PlaylistAdapter.addPlaybackAndCacheItems(menu, index, playlist, audioService, audioCacheService);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 does not carry a row index, so such items go to the base class
        // untouched.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == AUDIO_INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // The info action opens only the loading dialog. onPrepareDialog reads
                    // pendingTrackItem and starts the matching lookup.
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_TRACK_LOAD_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            case RINGTONE_GROUP_ID:
                if (!ringtoneEnabled) {
                    break;
                }
                // Each tone action first needs system write-settings access, which is always
                // granted below Android M. setToneWithPermission then also checks storage
                // permission. Otherwise the request is parked and the settings screen is offered.
                if (canWriteSettings()) {
                    setToneWithPermission(RINGTONE_GROUP_ID, position);
                } else {
                    requestWriteSettingsPermission(RINGTONE_GROUP_ID, position);
                }
                return true;
            case NOTIFICATION_SOUND_GROUP_ID:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setToneWithPermission(NOTIFICATION_SOUND_GROUP_ID, position);
                } else {
                    requestWriteSettingsPermission(NOTIFICATION_SOUND_GROUP_ID, position);
                }
                return true;
            case ALARM_SOUND_GROUP_ID:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setToneWithPermission(ALARM_SOUND_GROUP_ID, position);
                } else {
                    requestWriteSettingsPermission(ALARM_SOUND_GROUP_ID, position);
                }
                return true;
            case SHARE_GROUP_ID:
                if (!shareEnabled) {
                    break;
                }
                // Builds a share text for the row's item, whether or not it is playing. A missing
                // playlist or item shows an error toast instead, and the case then breaks to the
                // final return true.
                String text = "";
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, ColorUtils.getThemeName(this, sourceId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;
            case AUDIO_PLAY_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable, non-live items can be played this way: the file is
                    // downloaded into the cache, and an autoplay PendingIntent starts playback
                    // afterwards.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Separate ids from IdGenerator give the play PendingIntent and the load
                        // PendingIntent different request codes, so the system keeps them as
                        // distinct PendingIntents.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.cyreno.djremix.karnasusayang.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_MANAGER_PREFIX", Audio462600_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TITLE", title);
                        }
                        // The service also gets a PendingIntent that can reload the saved playlist
                        // file through the manager.
                        Intent loadIntent = Audio462600_PlaylistManager.createLoadIntent(this, "Audio462600_playlist.json");
                        playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same download,
                        // with autoplay on, is requested through a startService intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.cyreno.djremix.karnasusayang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case AUDIO_DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Same split as playing: a direct call when bound, otherwise an intent
                        // with autoplay turned off.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.cyreno.djremix.karnasusayang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            case AUDIO_CANCEL_GROUP_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case AUDIO_START_GROUP_ID:
            case AUDIO_RESTART_GROUP_ID:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case AUDIO_PAUSE_GROUP_ID:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing. For any other row the case breaks and still returns true.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case AUDIO_STOP_GROUP_ID:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case AUDIO_NOT_STARTED_GROUP_ID:
                // Resets a track to not started. For the current track it also seeks the player to
                // 0. In either case the stored cache progress becomes 0, and then the rows are
                // redrawn.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case AUDIO_DELETE_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.cyreno.djremix.karnasusayang.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached when a known action is disabled or has nothing to act on. Returning true still
        // marks the menu item as consumed.
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Hands this screen's playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                String event = getAnalyticsEvent();
                String title = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this playlist, previous and next are sent to it. Otherwise
            // only the local selection moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE. Any mode other than
            // SEQUENTIAL counts as on, so the button turns it off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step shows
            // a toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Back from the system write-settings screen: a parked tone request resumes only
                // if access was granted, and is dropped otherwise.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setToneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the tone group id that setToneWithPermission passed in. A grant runs
        // the parked request for pendingTrackIndex. The pending fields are cleared afterwards,
        // whatever the result.
        switch (requestCode) {
            case RINGTONE_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, shoutcast, description) is shown with its heading and
        // rule only when its text is non-empty, and hidden otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String displayTitle;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        displayTitle = trackInfoTitle;
                    } else {
                        displayTitle = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(displayTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Ends here once the description is set, so the other branches of this
                        // method are skipped.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_LOAD_PROGRESS) {
            // Three lookup routes: live streams fetch page metadata, packaged assets read their
            // file descriptor, and everything else loads from its uri. Each listener later reports
            // the result back to this activity.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // Live streams are only queried when their uri differs from lastBadHtml.
                // Otherwise the dialog opens at once with an empty result, which shows only the
                // title and description.
                if (track.type.isLiveStream()) {
                    if (isNewTrackHtml(track.uri)) {
                        pendingTrackItem = track;
                        HtmlLoadTask liveTask = new HtmlLoadTask(new Audio462600HtmlListener(this, track));
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{track.uri});
                        return;
                    }
                    handler.post(new Audio462600TrackInfoRunnable(this, track));
                    return;
                }
                pendingTrackItem = track;
                LoadCallback listener = new Audio462600LoadCallback(this, track);
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist.folder;
                        // Asset paths get the playlist folder as a prefix. Folder "music" with uri
                        // "a.mp3" opens "music/a.mp3", while a null or empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio462600ToastRunnable(this));
                        }
                        return;
                    }
                }
                ContentLoadTask httpTask = new ContentLoadTask(listener);
                trackInfoTask = httpTask;
                httpTask.execute(new String[]{track.uri});
                return;
            }
            // Without a pending item there is nothing to load. Removal is posted so that it runs
            // after onPrepareDialog has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_LOAD_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            default:
                return super.onCreateDialog(dialogId);
            case DIALOG_TRACK_INFO:
                // No parent is passed to the inflater. The dialog adopts this view, and
                // onPrepareDialog fills it each time.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            case DIALOG_TRACK_LOAD_PROGRESS:
                ProgressDialog loadDialog = new ProgressDialog(this);
                loadDialog.setMessage(getString(R.string.getting_track_info));
                loadDialog.setIndeterminate(true);
                // Cancelling the loading dialog stops the task and removes the dialog. After
                // removeDialog, the next showDialog builds a new one.
                loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_LOAD_PROGRESS);
                        }
                    }
                });
                return loadDialog;
        }
    }

    void showTrackInfo(final AudioItem item, final DialogResult result) {
        // Clears the lookup state at once. The dialog changes are posted to the handler, so they
        // run on the main thread whichever thread delivers the result.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the loading dialog goes first, the fields are filled before
                    // showDialog, and onPrepareDialog then reads them with the scroll reset to the
                    // top.
                    removeDialog(DIALOG_TRACK_LOAD_PROGRESS);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, DialogResult result) {
        String listenerText;
        // Uses the stream metadata only for a real result, compared by identity with
        // DialogResult.empty(). A non-empty stream title is appended after a blank line: title "T"
        // with stream title "S" gives "T", newline, newline, "S".
        if (result != null && result != DialogResult.empty()) {
            String newlineText = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + newlineText + newlineText + result.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online. Listener counts, peak,
            // maximum and bitrate follow, one per line.
            listenerText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            listenerText += newlineText + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            listenerText += newlineText + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            listenerText += newlineText + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            listenerText += newlineText + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            listenerText = "";
        }
        trackInfoShoutcast = listenerText;
        // Artist, album and year are set empty, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.action.SAVE", null, this, Audio462600_PlaylistManager.class);
        saveIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", "Audio462600_playlist.json");
        // The playlist is put in the manager's static slot before the service starts. The save
        // intent itself carries only the file name.
        Audio462600_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio462600_PlaylistManager.class);
        // This playlist holds only the key and modes. The manager fills it from the resource
        // arrays named in the extras, saves it because SAVE_AFTER_EXPANDING is true, and the
        // result comes back as a PLAYLIST_EXPANDED broadcast.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio462600/playlist_890082_781143_462600";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audio462600_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        expandIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio462600_track_files);
        expandIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio462600_track_titles);
        expandIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio462600_track_descriptions);
        expandIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio462600_track_types);
        expandIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", "Audio462600_playlist.json");
        expandIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
        // receiver expands on the second.
        Intent loadIntent = new Intent("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.action.LOAD", null, this, Audio462600_PlaylistManager.class);
        loadIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", "Audio462600_playlist.json");
        loadIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureLoaded();
                // If the service already plays another instance that is not the same playlist as
                // newPlaylist, the method returns without handing anything over. An identical
                // instance skips the index work.
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // Keeps the service's index only if it still points at the service's current
                    // item. Otherwise it searches newPlaylist by item, then by uri. If the current
                    // item is found only by uri at row 3, row 3 becomes current. No match leaves
                    // the index at -1, and nothing is set.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so its rows show the
                // right status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Reconciles cache states first. The task redraws the rows when it finishes.
        syncCache();
        // The adapter is created once. Later playlists replace its contents, so the RecyclerView
        // keeps the same adapter object.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio462600));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the first fully visible row that saveListPosition stored, or to row
            // 0 if none was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean sameList;
            // A launch auto-play index wins over startPlaybackPending. Either starts playback only
            // if the service is stopped, or paused on a different playlist, so it does not
            // interrupt this playlist.
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && sameList == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!startPlaybackPending) {
                return;
            } else {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && sameList == false)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    @Override
    public void onRowClick(int selectedRow) {
        // Negative positions, such as a row being removed, are ignored.
        if (selectedRow < 0) {
            return;
        }
        playTrack(selectedRow);
        String event = getAnalyticsEvent();
        String title = getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The selection is set before the adapter lookup, so the highlighted row and the index
            // sent to the service agree.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the service is not bound yet, the play intent is also used to bind.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void startRefreshAnimation() {
        boolean needStart = true;
        // Without a refresh menu item the request is kept in startProgressPending, and
        // onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needStart = false;
        }
        startProgressPending = needStart;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE only recolours the indicator and leaves its current drawable in
                    // place.
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The screen's playlist is reordered whenever shuffle is turned on. The service's
            // playlist is reordered only if its order is not already the same, for example when it
            // is the very same object that was just shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (!(playlist != null && serviceList.hasSameOrder(playlist))) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads first. New
        // playlists therefore start in this mode.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The repeat mode goes to both the service and the local playlist, and is persisted under
        // REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The stored text is the enum name written by setShuffleMode, and SEQUENTIAL is used
            // when nothing is stored. valueOf throws IllegalArgumentException for a string that is
            // not a constant name. The fallbacks below apply only when no preferences object is
            // returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Same rule as getShuffleMode: the stored REPEAT_MODE name, or OFF when nothing is
            // stored.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, as in an empty list, and that case is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Also records the playback state name and the current index, which is -1 when
                    // nothing is selected.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even without a view, because it is saved for recreation and compared
        // with the no_track text elsewhere.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void applyThemeColors(int theme) {
        // -1 means take the toolbar theme's foreground colour. If no toolbar theme is set,
        // activeColor keeps its previous value.
        if (theme == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                theme = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = theme;
            }
        } else {
            activeColor = theme;
        }
        // inactiveColor starts equal to activeColor and becomes the theme's inactive variant of it
        // when a toolbar theme exists.
        inactiveColor = activeColor;
        int barTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (barTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, barTheme), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same playlist as the
        // screen's. Controls and broadcasts depend on this test.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, because onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // Replaces the title only when none is shown yet or it shows no_track, so a
                    // newer broadcast title is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    position = audioService.getDuration();
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop. progressUpdater reschedules itself
                        // while the track plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist. The service's
                        // own position updates do not feed back into a seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: controls disabled, times at 0:00, title no_track, blinking stopped and
            // rows redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    private void setToneWithPermission(int type, int index) {
        // Parks the request first, because the permission dialog and its callbacks read the
        // pending fields.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        // With storage permission the tone is set now and the parked request cleared. If a
        // rationale is due, a dialog explains first. Otherwise the system request starts at once,
        // with the group id as request code, and onRequestPermissionsResult finishes it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case RINGTONE_GROUP_ID:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_GROUP_ID:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_GROUP_ID:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The parked group id serves as the request code, so
                                    // onRequestPermissionsResult knows which tone type to set.
                                    ActivityCompat.requestPermissions(Audio462600.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen that grants this package write-settings
                                // access. onActivityResult resumes or drops the parked request
                                // when the user returns.
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.cyreno.djremix.karnasusayang"));
                                startActivityForResult(manageIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which value. A cancel
        // goes to the separate cancel listener.
        new AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        AudioItem audioItem;
        // Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and for ringtones a phone radio. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, its folder and the tone type. Its outcome
                        // comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNewTrackHtml(String html) {
        boolean newTrack;
        // A null uri counts as not new. With lastBadHtml "u1", "u1" returns false and "u2" returns
        // true.
        if (html == null) {
            newTrack = false;
        } else if (html.equals(lastBadHtml)) {
            newTrack = false;
        } else {
            newTrack = true;
        }
        return newTrack;
    }

    /** Ends the lookup: the task and the item it looks up are dropped. */
    static void cancelTrackInfoLoad(Audio462600 owner) {
        // Only drops the references. The task itself is not cancelled here.
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
    }

    /** The dialog that opens next shows its text from the top. */
    static void updateTrackInfoDialog(Audio462600 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** onPrepareDialog fills the dialog's views, so nothing is left to prepare here. */
    static void prepareTrackInfoDialog(Audio462600 owner) {
    }

    /** Checks the rows against the cache once both the playlist and the cache service are here. */
    private void syncCache() {
        if (playlist == null || audioCacheService == null) {
            return;
        }
        // A newer pass replaces the running one, which is asked to stop between rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * False when the name is null or empty, or the cache service is not bound.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCachePath(uri)).exists();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only while playing this screen's
        // playlist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getToneTypeName(int ringtoneType) {
        int strId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used here are valid. Any other type throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strId);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void startBlinking() {
        // The blinker is a final field initialised in declaration order, after the fields above
        // it, so the null check covers a call during construction.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also makes the time text visible again, so a pause cannot leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasCellularPhone() {
        boolean hasPhone = false;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE
        // means no phone.
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }
        return hasPhone;
    }

    private boolean canWriteSettings() {
        boolean hasPermission;
        // Write-settings access is a runtime grant only from Android M on. Earlier versions always
        // report true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    private SharedPreferences getAudioPrefs() {
        // A named file that holds the shuffle and repeat modes, separate from the getPreferences
        // file that holds the scroll and track position.
        return getSharedPreferences("com.cyreno.djremix.karnasusayang.AudioActivity", MODE_PRIVATE);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int seekPosition;
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another playlist's playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cyreno.djremix.karnasusayang.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.STATE");
                intent.getIntExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name. valueOf throws if the extra is missing or not
                // a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title, unless the title already shows
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's status icon follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyreno.djremix.karnasusayang.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.cyreno.djremix.karnasusayang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.cyreno.djremix.karnasusayang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty one is blanked while the
                // player is stopped and some other title is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.cyreno.djremix.karnasusayang.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyreno.djremix.karnasusayang.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // samePlayer is computed against the old playlist before it is replaced. If the
            // service has no playlist or the same one, it is switched to the newly loaded
            // instance.
            if ("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlayer;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    samePlayer = audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist);
                } else {
                    samePlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio462600_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    // The manager's playlist is adopted, and the persisted modes override whatever
                    // it carried. It is then synced to the service, drawn, and saved back.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (samePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this playlist makes the elapsed time blink, as after
                    // connecting.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources through an
                // expansion.
                expandPlaylist();
            } else {
                if ("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean samePlayer;
                    if (audioService != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        samePlayer = audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist);
                    } else {
                        samePlayer = false;
                    }
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Same adoption as for a loaded playlist, but without saving, because
                    // expandPlaylist already asked for a save after expanding. The spinner stops
                    // in every case.
                    Playlist managerPlaylist = Audio462600_PlaylistManager.getCurrentPlaylist();
                    if (managerPlaylist != null) {
                        playlist = managerPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshAdapter();
                        updateModeIndicators();
                        if (samePlayer) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    stopRefreshAnimation();
                } else {
                    if ("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    } else {
                        if ("com.cyreno.djremix.karnasusayang.Audio462600.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusValue = intent.getStringExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.STATUS");
                            if (statusValue != null) {
                                // The status arrives as a PlaylistStatus name. valueOf throws for
                                // any other text.
                                PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                                switch (status) {
                                    // A failed or cancelled expansion leaves the refresh spinner
                                    // running, so it is stopped here.
                                    case ERROR_EXPANDING:
                                    case CANCELLED_EXPANDING:
                                        stopRefreshAnimation();
                                        break;
                                    case ERROR_LOADING:
                                    case ERROR_SAVING:
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyreno.djremix.karnasusayang.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service in serviceReference. serviceBound is set before the UI
            // update, and playTrack checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's. If it already
                // plays the same playlist, this screen adopts the service's instance, so both
                // share the current index and state.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Plays a track requested before binding finished: an auto-play index from the
                // launch intent, or else track 0 when startPlaybackPending is set. Both are
                // cleared so the request runs only once. As in refreshAdapter, only a stopped
                // service, or one paused on another playlist, starts playing.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
            // The indicators are redrawn after connecting, because the modes may now come from the
            // service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The current cache file is set before the per-screen file is merged into it and
            // deleted. Then, with both the playlist and the cache present, reconciliation can run.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio462600_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheBound is cleared here, while audioCacheService is cleared only in onStop.
            cacheApi = null;
        }
    };

    // Toggles the elapsed time on and off while playback is paused
    private final BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each run flips the phase, so successive runs alternate between visible and
                // invisible.
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar from the service and schedules itself again one second later
            // while playing. Once playback stops, the loop ends until updatePlaybackUi starts it
            // again.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private String buildNowPlayingText(AudioItem audioItem) {
        String itemText = "";
        // Without a title, the text falls back to the uri, or to an empty string, and is still
        // wrapped in the listening_to format.
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "T", artist "A", no album, year "C" and uri "u"
                // give "T (A, C) u" inside the listening_to text.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // Web links get their uri appended after a space, so the shared text can be
                // followed.
                if (audioItem.isWebLink()) {
                    itemText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    itemText = title;
                }
            } else {
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    itemText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    private static String getAnalyticsEvent() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute. doInBackground reads the playlist, services and cache
         * through it.
         */
        Audio462600 owner;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only when this pass changed a state and was not cancelled.
            if (!this.isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist p = owner.playlist;
            if (p != null && owner.audioCacheService != null) {
                // Both cache settings are read once per pass and used for every row.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // The service's current item is used for matching only when the service plays
                    // this playlist. Otherwise every row is compared with AudioItem.empty().
                    boolean same = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem current = same ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    updated = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameAsCurrent = item.matches(current);
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A completed entry whose file is gone, or whose cache is
                                // disabled, is marked incomplete. A DOWNLOADED entry becomes
                                // completed if its file exists and returns to NONE otherwise.
                                if (cacheItem.completed) {
                                    if (!(cacheEnabled && owner.isCachedFileAvailable(uri))) {
                                        owner.audioCacheService.setCompleted(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(uri)) {
                                        owner.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading. Rows left in PLAYING or STREAMING that are not the
                                // service's current track are set to STOPPED.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!same || !sameAsCurrent)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the player plays,
                            // or PAUSED while it is paused. A stopped player leaves that row as it
                            // was.
                            if (same && sameAsCurrent) {
                                CacheItem.CacheState playState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, playState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player only completion is reconciled, by the same rules as above,
                    // and play states are not touched.
                    int count = owner.playlist.size();
                    updated = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isCachedFileAvailable(uri)) {
                                        owner.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // The Boolean result reaches onPostExecute on the main thread.
            return new Boolean(updated);
        }
    }
}
