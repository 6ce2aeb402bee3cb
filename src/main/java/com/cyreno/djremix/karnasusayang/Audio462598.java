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

/**
 * Handles the control-button clicks and the row click and row context-menu callbacks of
 * PlaylistAdapter, which refreshPlaylistView creates with this activity as its listener.
 */
public class Audio462598
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowMenuListener {
	private static boolean debugEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the material
	 * key.
	 */
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background color from the toolbar swatch, applied to the control panel in
	 * onToolbarSwatchReady.
	 */
	private int swatchColor;
	/**
	 * Last text given to setTrackTitle. It is saved under StatusText, and compared with the
	 * no_track string to decide whether a new title may replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache service connects, cleared on disconnect and in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync is kept; syncCache cancels the previous one before starting another, and
	 * onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, saved from the dialog's ScrollView and reapplied after
	 * layout in onPrepareDialog; reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings fill dialog 2; any of them that is null or empty hides its section
	 * there.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched behind dialog 3. It is saved as GettingTrackInfo, so a
	 * recreated activity knows a lookup was running.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Compared by differsFromLastHtml; volatile makes a write from any thread visible to the next
	 * read.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the resource arrays must be expanded; only then is the
	 * list saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once service and playlist are both present; onCreate sets it false
	 * and each use clears it.
	 */
	private boolean autoPlayOnConnect;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the busy indicator was requested before the options menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; when false the item is removed.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; OK or cancel clears it, and it is saved across recreation.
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
	 * -1 means not yet computed; onCreate fills it from ColorUtils and share texts name its theme.
	 */
	int accentColor = -1;
	/**
	 * -1 means no pending request. The pair holds the sound type (1 ringtone, 2 notification, 3
	 * alarm) and the row index across the permission prompt and the settings screen round trip.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queueing
	 * another toast.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tints until applyToolbarColors replaces them with theme or swatch colors.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Set only in onServiceConnected; cleared on disconnect and in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set once bindService has been called, so onStart does not bind twice and onStop unbinds even
	 * a connection that has not arrived yet.
	 */
	private boolean serviceBindRequested = false;
	private boolean enableRingtoneMenu = true;
	private boolean enableNotificationMenu = true;
	private boolean enableAlarmMenu = true;
	private boolean enableShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blink step; it picks the visibility for the next step.
	 */
	private boolean blinkOn = false;
	/**
	 * A Handler built without a Looper uses the one of the constructing thread, here the main
	 * thread, so runnables posted to it touch views there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row index from the launch intent's AutoPlayTrack extra, -1 for none; used once service and
	 * playlist are ready, then reset.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the running AudioService; audioService stays null
			// until this callback runs.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service already paused on this playlist makes the time label blink at once.
			if (Audio462598.this.audioService != null && isPlayingThisPlaylist()
					&& Audio462598.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio462598.this.startBlinking();
			}
			// Reconciles the two playlists. A non-empty service list that is the same playlist
			// replaces this activity's copy, so both share one current index and state and the
			// rows show the service's version; an empty or missing service list is given this one
			// instead. A service busy with a different list is left alone.
			if (playlist != null && Audio462598.this.audioService != null) {
				Playlist servicePlaylist = Audio462598.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						Audio462598.this.audioService.startPosition = 0;
						Audio462598.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio462598.this.audioService.setPlaylist(playlist);
					Audio462598.this.audioService.startPosition = 0;
					Audio462598.this.audioService.setAutoResume(false);
				}
				// A track index passed in the launch intent wins over the play-from-start flag.
				// Both are cleared once used, so a reconnect does not replay. As in
				// refreshPlaylistView, only a stopped service, or one paused on another playlist,
				// starts playing.
				boolean mayPlay = Audio462598.this.audioService.isStopped() || (Audio462598.this.audioService.isPaused()
						&& !playlist.isSamePlaylist(Audio462598.this.audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnConnect = false;
				} else if (autoPlayOnConnect) {
					if (mayPlay) {
						playTrackAt(0);
					}
					autoPlayOnConnect = false;
				}
			}
			// Runs even without a playlist, because the icons are drawn from the modes stored
			// through getPrefs.
			Audio462598.this.updateShuffleIcon(Audio462598.this.getShuffleMode());
			Audio462598.this.updateRepeatIcon(Audio462598.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// syncCache returns early while cacheService is null, so it is started here, after the
			// cache file has been chosen.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio462598_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheApi = null;
		}
	};
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run flips blinkOn, so successive runs alternate the label between VISIBLE (0)
			// and INVISIBLE. The view comes from setCurrentTimeText, so nothing blinks before that
			// has run once.
			if (currentTimeView != null) {
				TextView target = currentTimeView;
				int visibility = blinkOn ? 0 : View.INVISIBLE;
				target.setVisibility(visibility);
				blinkOn = !blinkOn;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs once a second while playing. Position -1 means the service knows no position,
			// and the label then reads 0:00. The runnable reposts itself only while isPlaying is
			// true, so pausing or stopping ends the loop and refreshPlaybackUi has to post it
			// again.
			if (Audio462598.this.audioService == null || seekBar == null) {
				return;
			}
			int playbackPosition = Audio462598.this.audioService.getCurrentPosition();
			if (playbackPosition != -1) {
				seekBar.setProgress(playbackPosition);
				Audio462598.this.setCurrentTimeText(TimeFormatter.format(playbackPosition));
			} else {
				seekBar.setProgress(playbackPosition);
				Audio462598.this.setCurrentTimeText("0:00");
			}
			if (Audio462598.this.audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Treats a missing TelephonyManager as a phone; only phone type 0 (PHONE_TYPE_NONE) gives
	 * false. False hides the ringtone row-menu entry and makes setRingtoneFromItem refuse
	 * TYPE_RINGTONE.
	 */
	private boolean hasVoiceTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != 0;
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the result is true;
	 * from M on it asks Settings.System.canWrite. Callers send the user to the system settings
	 * screen when it is false.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Null gives false, as does a string equal to lastBadHtml; onPrepareDialog then skips the HTML
	 * load and posts Audio462598TrackInfoRunnable instead.
	 */
	private boolean differsFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/** Ends the lookup: the task and the item it looks up are dropped. */
	static void cancelTrackInfoLoad(Audio462598 owner) {
		owner.trackInfoLoader = null;
		owner.pendingTrackItem = null;
	}

	/** The dialog that opens next shows its text from the top. */
	static void updateTrackInfoDialog(Audio462598 owner) {
		owner.trackInfoScrollY = 0;
	}

	/** onPrepareDialog fills the dialog's views, so nothing is left to prepare here. */
	static void prepareTrackInfoDialog(Audio462598 owner) {
	}

	/**
	 * False while the cache service is unbound or the uri is null or empty; otherwise asks the
	 * service for the local path of fromUri and checks that a file exists there. CacheSyncTask
	 * calls it from its background thread.
	 */
	private boolean cacheFileExists(String fromUri) {
		return cacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(cacheService.getCachePath(fromUri)).exists();
	}

	/**
	 * Builds the share label of one track. With a title, album, artist and year follow in
	 * parentheses in that order, joined by commas: title Song, artist Band, year 1999 and no album
	 * give Song (Band, 1999). A web-link item then gets a space and its uri. Without a title the
	 * uri alone is used, with no parentheses. A null item gives an empty name. The result is
	 * wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String label = item.title;
			if (label == null || label.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0) {
					trackName = item.uri;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					label = label + " (";
					if (hasAlbum) {
						label = label + album;
						if (hasArtist) {
							label = label + ", " + artist;
						}
						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasArtist) {
						label = label + artist;
						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasYear) {
						label = label + year;
					}
					label = label + ")";
				}
				if (item.isWebLink()) {
					if (label.length() > 0) {
						label = label + " ";
					}
					label = label + item.uri;
				}
				trackName = label;
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * The type and row are stored first, because the rationale dialog and
	 * onRequestPermissionsResult read them from the fields after this method returns.
	 */
	private void saveAsSoundWithPermission(int typeRequested, int trackIndex) {
		this.permissionRequestCode = typeRequested;
		this.permissionTrackIndex = trackIndex;
		// Storage access that is not granted still has to be asked for.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// This is true when the user has refused before without choosing not to be asked
			// again; the explanation comes first and only OK goes on to the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The positive (OK) button is the only answer that goes on to the
							// system permission prompt.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio462598.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				// The sound type doubles as the request code, so onRequestPermissionsResult maps
				// code 1, 2 or 3 back to the same sound.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						typeRequested);
			}
		} else {
			// Permission already held: the sound is set at once and the pending pair cleared. A
			// type outside 1 to 3 does nothing but is still cleared.
			switch (typeRequested) {
				case 1:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// The menu and permission request code for alarm is 3, but the sound type
					// passed on is TYPE_ALARM, which getSoundTypeName and SetRingtoneService expect.
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON list. The reply is a
	 * PLAYLIST_LOADED broadcast, which installs it, or PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand the list from resources. onCreate and onRestart pass one day,
	 * 86400000 ms (24 × 60 × 60 × 1000), and onCreate passes 0 while track info is shown or
	 * loading.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent i = new Intent(
				"com.cyreno.djremix.karnasusayang" + ".Audio462598" + ".PlaylistManager.action" + ".LOAD",
				null, this, Audio462598_PlaylistManager.class);
		String fileName = "Audio462598_playlist.json";
		i.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Receives the outcome of a track-info lookup. The lookup fields are cleared at once, and the
	 * dialog work is posted to handler so the views are changed on the main thread even when the
	 * caller runs elsewhere.
	 */
	void showTrackInfo(final AudioItem item, final DialogResult result) {
		this.trackInfoLoader = null;
		this.pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Closes the progress dialog (id 3) before the info dialog (id 2) opens;
					// removeDialog discards it, so the next showDialog(3) builds a new one.
					Audio462598.this.removeDialog(3);
					String shoutcastText = "";
					// Without a stream result the title is the item's title alone. Otherwise a
					// non-empty stream title follows after a blank line, and the server block
					// lists online or offline (any status other than 0 counts as online), current
					// and unique listeners, peak, maximum and bitrate, one per line.
					if (result == null || result == DialogResult.empty()) {
						Audio462598.this.trackInfoTitle = item.title;
					} else {
						String separator = System.getProperty("line.separator");
						Audio462598.this.trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + separator
								+ separator + result.getStreamTitle() : item.title;
						shoutcastText = (Audio462598.this.getString(result.status != 0 ? R.string
								.metadata_status_online : R.string.metadata_status_offline) + separator) + Audio462598
								.this.getString(R.string.metadata_current_listeners, result.currentListeners,
								result.uniqueListeners) + separator
								+ Audio462598.this.getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ separator + Audio462598.this.getString(R.string.metadata_max_listeners,
								result.maxListeners) + separator + Audio462598.this.getString(R.string.metadata_bitrate,
								result.bitrate);
					}
					Audio462598.this.trackInfoShoutcast = shoutcastText;
					// Artist, album and year are emptied, so onPrepareDialog hides those sections
					// and only title, server block and description can show.
					Audio462598.this.trackInfoArtist = "";
					Audio462598.this.trackInfoAlbum = "";
					Audio462598.this.trackInfoYear = "";
					Audio462598.this.trackInfoDescription = item.description;
					// The new text starts at the top; showingTrackInfo lets onPrepareDialog fill
					// the views and is saved across recreation.
					Audio462598.this.trackInfoScrollY = 0;
					Audio462598.this.showingTrackInfo = true;
					Audio462598.this.showDialog(2);
					Audio462598.this.differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Only SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other
	 * value reset the shuffle drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode which) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (which) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * Applies the mode to both lists; the activity's list, when loaded, is reshuffled each time
	 * SHUFFLE is chosen.
	 */
	private void setShuffleMode(Playlist.ShuffleMode which, String message) {
		if (playlist != null) {
			playlist.shuffleMode = which;
			if (which == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist2 = null;
		if (audioService != null) {
			playlist2 = audioService.getPlaylist();
		}
		// The service's list takes the mode too, but is reshuffled only when there is no activity
		// list or hasSameOrder reports an order different from the activity's list.
		if (playlist2 != null) {
			playlist2.shuffleMode = which;
			if (which == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playlist2.hasSameOrder(playlist))) {
				playlist2.shuffle();
			}
		}
		updateShuffleIcon(which);
		// Stored under PLAYLIST_MODE in the shared file; commit writes synchronously, so
		// getShuffleMode reads the new value right after.
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", which.name());
				editor.commit();
			}
		}
		// Menu choices pass null and stay silent; the shuffle button passes a message that is
		// shown as a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown values use the plain repeat drawable with the inactive tint, ALL_TRACKS uses
	 * it with the active tint, and ONE_TRACK switches to the repeat-one drawable, also active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode which) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (which) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * Unlike shuffle, the service is told through its own setRepeatMode rather than by writing its
	 * playlist; then the activity's list, the icon and the REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode which, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(which);
		}
		if (playlist != null) {
			playlist.repeatMode = which;
		}
		updateRepeatIcon(which);
		SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", which.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument (BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE); back or a touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface
			.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when the caller says playback runs and
	 * the service plays this playlist, so with the service on another playlist play stays visible.
	 * Both buttons are looked up once and kept.
	 */
	private void updatePlayButtons(boolean isPlayingCallback) {
		boolean showPlayIfPlaying = !isPlayingCallback || !isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlayIfPlaying) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (!showPlayIfPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Remembers type and row, then on OK opens the system screen that grants this package
	 * write-settings access, with request code 50. onActivityResult checks canWriteSettings again
	 * and, if granted with both pending values still set, continues with
	 * saveAsSoundWithPermission. Cancel or back clears them.
	 */
	private void requestWriteSettingsPermission(int typeRequested, int trackIndex) {
		this.permissionRequestCode = typeRequested;
		this.permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cyreno.djremix.karnasusayang"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	// Hands the service the loaded playlist, keeping the current track when the service plays the same list.
	private void syncPlaylist(Playlist file) {
		// Nothing happens without a service or a list; a service with no playlist simply receives
		// file.
		if (audioService != null && file != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service holds another instance than the activity's list, a list that is
				// not the same playlist as file is left untouched and the method returns. For the
				// same playlist the current track carries over into file: the service list's own
				// index if it still points at the item being played, else that item's index in
				// file, found by item and then by uri.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(file)) {
						return;
					}
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							playlistIndex = file.indexOf(currentTrackItem);
							if (playlistIndex == -1) {
								playlistIndex = file.indexOf(currentTrackItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					// -1 or an out-of-range index leaves file's own current index as it was.
					if (file.isValidIndex(playlistIndex)) {
						file.setCurrentIndex(playlistIndex);
					}
				}
				// file copies the service's playback state before it replaces the service's list,
				// so the new list reports the same state.
				file.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(file);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * textColor -1 means no swatch color: the active color then comes from the toolbar theme's
	 * foreground when the toolbar_theme attribute is set, else the previous value stays. The
	 * inactive color starts equal to it and is derived from that theme when present.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor != -1) {
			this.activeColor = textColor;
		} else {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		this.inactiveColor = this.activeColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId),
					this.activeColor);
		}
		// Transport buttons and time labels take the active color; the shuffle and repeat
		// indicators get the inactive tint here, and updateShuffleIcon and updateRepeatIcon tint
		// them by mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks run in order and each failure ends with a long toast: external storage not mounted,
	 * no playlist, invalid index or null item, a live stream, or a ringtone on a device without
	 * telephony. Otherwise SetRingtoneService starts with the item, the playlist folder and the
	 * RingtoneManager type, and answers with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtoneFromItem(int index, int which) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasVoiceTelephony() && which == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.AUDIO_ITEM",
							item);
					serviceIntent.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService" + ".AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_TYPE",
							which);
					startService(serviceIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG)
				.show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Starts one row. The item is taken from the adapter, so nothing plays before
	 * refreshPlaylistView has created it, and recyclerView must already exist.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playlistItem = adapter != null ? adapter.getItem(index) : null;
		if (playlistItem != null && audioService != null) {
			// The service gets this playlist, starts at position 0 without auto-resume, and learns
			// the row from the TRACK_INDEX extra of the PLAY intent.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX", index);
			startService(intent);
			// refreshPlaybackUi rewrites the title from the service's now-playing text whenever
			// trackTitleView is null, so clearing it makes the next refresh show the new track.
			trackTitleView = null;
			// Binds with the same intent when no binding exists; onServiceConnected then refreshes
			// the controls. serviceBindRequested keeps onStart from binding a second time.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Lower-cases Audio and appends _event, giving audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to the display name used in setRingtoneFromItem's toasts; any
	 * type other than alarm, ringtone or notification throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int whichResId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					whichResId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					whichResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			whichResId = R.string.alarm_sound;
		}
		return getString(whichResId);
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState saves it and
	 * the no_track comparisons see it.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Rebuilds the list from resource arrays through the manager service. An empty builder
	 * playlist with the same key and the stored modes is placed in the manager's static slot
	 * first, then the EXPAND intent names the four arrays and the file to save to.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.cyreno.djremix.karnasusayang.Audio462598.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio462598_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio462598/playlist_890082_781143_462598";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio462598_PlaylistManager.setLoadedPlaylist(newPlaylist);
		intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio462598_track_files);
		intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio462598_track_titles);
		intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio462598_track_descriptions);
		intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio462598_track_types);
		intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME",
				"Audio462598_playlist.json");
		intent.putExtra(
				"com.cyreno.djremix.karnasusayang" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The busy indicator stays until PLAYLIST_EXPANDED, or an expansion error or cancel, hides
		// it.
		showRefreshAction();
	}

	/** Checks the rows against the cache once both the playlist and the cache service are here. */
	private void syncCache() {
		if (playlist == null || cacheService == null) {
			return;
		}
		// A running sync is cancelled, and its loop stops at its next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The sync reads playlist, cacheService and audioService through this reference.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Needs the RecyclerView. The adapter is created once, with this activity as its first three
	 * arguments since it implements both row listener interfaces; later calls only swap the
	 * playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		syncCache();
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio462598
			);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row saved under listIndex by savePlaybackPosition, 0 on the first
		// run.
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int i = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
		// Same rule as onServiceConnected: the requested row, or row 0 when autoPlayOnConnect is
		// set, plays only if the service is stopped or paused on another playlist. With neither
		// request pending the method returns without touching the flags.
		if (!(playlist == null || audioService == null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayOnConnect) {
				return;
			} else {
				boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
					playTrackAt(0);
				}
			}
			autoPlayOnConnect = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this shared, app-wide file. The list scroll position and
	 * current track use getPreferences(MODE_PRIVATE), which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.cyreno.djremix.karnasusayang" + ".AudioActivity", 0);
	}

	/**
	 * With preferences the stored name is used, default OFF; Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is no RepeatMode. The playlist, service and
	 * OFF fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sharedPrefs = getPrefs();
		Playlist.RepeatMode rm = sharedPrefs != null ? Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null;
		if (rm == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			rm = Playlist.RepeatMode.OFF;
		}
		return rm;
	}

	/**
	 * Same lookup as getRepeatMode for the PLAYLIST_MODE key, default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences sharedPrefs = getPrefs();
		Playlist.ShuffleMode sm = sharedPrefs != null ? Playlist.ShuffleMode.valueOf(sharedPrefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (sm == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			sm = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return sm;
	}

	/**
	 * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the
	 * playlist's state name and current index, in this activity's private preferences.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int firstListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstListItem == -1) {
				firstListItem = 0;
			}
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstListItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service's playlist is the same playlist as the one shown; many
	 * controls talk to the service only in that case.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Expands the refresh item's action view as the busy indicator; before the menu exists the
	 * request is kept in progressPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
			return;
		}
		this.progressPending = true;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is looked up each call because onStop clears it. With no service, or one on
	 * another playlist, every control is reset: disabled bar, 0:00 times, no_track title, play
	 * button, no blinking.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			this.seekBar.setEnabled(true);
			// With a track loaded the bar's maximum is the duration and its progress the position,
			// in the units TimeFormatter formats; -1 from either shows 0:00. progressUpdater is
			// started only while playing.
			if (this.audioService.isTrackLoaded()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is replaced by the now-playing text only when no title view is cached,
				// nothing was set yet, or it still says no_track, so a message already shown
				// stays.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R
						.string.no_track))) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int seekPosition = this.audioService.getCurrentPosition();
				if (seekPosition != -1) {
					this.seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = this.audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			// Each call installs a new listener. User drags move playback only while this playlist
			// plays; the time label follows the drag either way.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && Audio462598.this.audioService != null) {
						if (isPlayingThisPlaylist()) {
							Audio462598.this.audioService.seekTo(progress);
						}
						Audio462598.this.setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Puts the current list in the manager's static slot, then asks the service to write it to the
	 * JSON file; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.cyreno.djremix.karnasusayang" + ".Audio462598" + ".PlaylistManager.action.SAVE",
				null, this, Audio462598_PlaylistManager.class);
		String fileName = "Audio462598_playlist.json";
		intent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra" + ".FILENAME", fileName);
		Audio462598_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (this.blinkTask != null) {
			this.blinkTask.start();
		}
	}

	/**
	 * Acts only once the time view has been found, and leaves the label visible so stopping in an
	 * invisible phase does not hide it.
	 */
	private void stopBlinking() {
		if (this.blinkTask != null && currentTimeView != null) {
			this.blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onRowClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row index, and onContextItemSelected reads both back. The ringtone
	 * entry also needs telephony. Further playback and cache entries come from PlaylistAdapter.
	 */
	@Override
	public final void onCreateRowMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.enableRingtoneMenu && hasVoiceTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.enableNotificationMenu) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.enableAlarmMenu) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.enableShareMenu) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			PlaylistAdapter.addPlaybackAndCacheItems(menu, index, this.playlist, this.audioService, this.cacheService);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the screen and decides where the playlist comes from; the services are bound later,
	 * in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio462598_activity_title);
		// The music_controls stub is inflated before the buttons are looked up below.
		// setInflatedId(NO_ID) makes ViewStub leave the inflated root with the id from its own
		// layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = ColorUtils.getAccentColor(this);
		}
		// Set when the saved state held an item whose lookup was running; with showingTrackInfo it
		// changes the load age below.
		boolean alreadyGettingTrackInfo = false;
		// Restores the dialog text, lookup item, title and menu flags written by
		// onSaveInstanceState; the saved title is shown at once.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				alreadyGettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A launch extra can name a row to play.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayOnConnect = false;
		// While the manager is not already loading or expanding, an expandable list is loaded from
		// its saved file and arrives later by broadcast; otherwise the list is built synchronously
		// from the four resource arrays with the stored modes and shown at once.
		if (!Audio462598_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio462598_track_types, R.array.Audio462598_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 0 is passed instead of one day (86400000 ms) while track info is shown or its
				// lookup was running.
				long maxAge = (this.showingTrackInfo || alreadyGettingTrackInfo) ? 0L : 86400000L;
				loadPlaylistFile(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio462598/playlist_890082_781143_462598";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						this, R.array.Audio462598_track_files, R.array.Audio462598_track_titles,
						R.array.Audio462598_track_descriptions, R.array.Audio462598_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is busy, so its broadcast will deliver the list. A fresh start works out
			// the expandable flags; a recreated activity keeps those restored above. The busy
			// indicator shows only for an expansion.
			if (savedInstanceState == null) {
				this.needRefreshAction = Playlist.isExpandable(
						this, R.array.Audio462598_track_types, R.array.Audio462598_track_files);
				this.playlistExpandable = this.needRefreshAction;
			}
			if (Audio462598_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 means no swatch yet, so theme colors apply until onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio462598_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingConfig stays true until the next onPause.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// not written and onCreate restores 0.
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View trackInfoScroller = this.trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScroller != null) {
				this.trackInfoScrollY = trackInfoScroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running lookup with interruption allowed (cancel(true)) and drops the lookup
		// and service references.
		if (this.trackInfoLoader != null) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Share shows as an action with its icon when showShareAction is set, else is removed. The
	 * refresh item is kept and stored for showRefreshAction only when needRefreshAction is set,
	 * and an indicator request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Check marks mirror the stored modes each time the menu opens: shuffle on for anything but
	 * SEQUENTIAL; repeat single, all, or off for any other value.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem itemToCheck = null;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemToCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				} else {
					itemToCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				MenuItem itemToCheck = null;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						itemToCheck = repeatSubMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						itemToCheck = repeatSubMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						itemToCheck = repeatSubMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// goto_current_track only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position and track are saved before the list is rebuilt.
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat items act only with a loaded playlist; without one the item falls through to
			// the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Share text, in order of preference: the service's now-playing text when a track
				// is loaded (skipping empty or no_track), plus the uri of a web-link item; else
				// the label of the playlist's current item; if still empty, listening_to with the
				// theme name of the accent color.
				String nowPlaying = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackTitle = audioService.getNowPlayingText();
					if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string
							.no_track)))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (!(currentItem == null || !currentItem.isWebLink())) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				} else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
					nowPlaying = buildTrackLabel(playlist.getCurrentItem());
				}
				String shareText = nowPlaying.length() == 0 ? getString(
						R.string.listening_to, ColorUtils.getThemeName(this, this.accentColor)
				) : nowPlaying;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				// Stop is sent to the service as an intent; without a bound service nothing
				// happens, yet the item still counts as handled.
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds the playback service with its START action and player type 0 unless a binding
		// exists or is pending; onServiceConnected completes the setup.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent serviceIntent = new Intent(
					"com.cyreno.djremix.karnasusayang" + ".audio.action.START", null, this,
					AudioService.class
			);
			serviceIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered with the local broadcast manager only when its field is
		// null; onStop unregisters and nulls them, so they are registered once per start.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.cyreno.djremix.karnasusayang"
							+ ".broadcast.STATE_CHANGED");
			filter.addAction("com.cyreno.djremix.karnasusayang.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyreno.djremix.karnasusayang.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.cyreno.djremix.karnasusayang.broadcast" + ".TRACK_CHANGED");
			filter.addAction("com.cyreno.djremix.karnasusayang.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.cyreno.djremix.karnasusayang" + ".SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyreno.djremix.karnasusayang" + ".SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.cyreno.djremix.karnasusayang" + ".Audio462598" + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.cyreno.djremix.karnasusayang" + ".Audio462598" + ".PlaylistManager.broadcast" +
							".PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.cyreno.djremix.karnasusayang" + ".Audio462598" + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.cyreno.djremix.karnasusayang" + ".Audio462598" + ".PlaylistManager.broadcast" +
							".PLAYLIST_EXPANDED");
			filter.addAction("com.cyreno.djremix.karnasusayang" + ".Audio462598" + ".PlaylistManager" +
					".broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// Draws the controls from what is known now; the service callbacks and broadcasts refresh
		// them again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is written to its file unless the manager is already saving or
		// expanding; onRestart reads the manager status to choose how to reload.
		if (this.playlistExpandable && !Audio462598_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// A running cache sync is cancelled before cacheService is cleared below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds a pending or completed connection. Both flags are cleared so the next onStart
		// binds again.
		if (this.serviceBound || this.serviceBindRequested) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		unbindService(this.cacheConnection);
		this.cacheBound = false;
		this.cacheService = null;
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and current track are stored on every pause.
		savePlaybackPosition();
		this.retainingConfig = false;
	}

	/**
	 * Codes 1 to 3 come from saveAsSoundWithPermission. A grant sets the sound for the stored row;
	 * a denial does nothing. The pending pair is cleared whatever the outcome, also for codes
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen. Without the grant the request is dropped; with it
		// and a pending type and row, the storage permission step runs next.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				this.permissionRequestCode = -1;
				this.permissionTrackIndex = -1;
			} else if (!(this.permissionRequestCode == -1 || this.permissionTrackIndex == -1)) {
				saveAsSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable list is reloaded: after an expansion it is expanded again, after a
		// save it is loaded from file with a one-day limit, and any other status leaves it.
		if (this.playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio462598_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands the service this playlist and the current index, 0 without a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
		// A background of -1 leaves the panel color as it is; the text color is applied either
		// way, -1 falling back to theme colors.
		if (backgroundColor != -1) {
			this.swatchColor = backgroundColor;
			LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (controlPanel != null) {
				controlPanel.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(swatchTextColor);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index set in onCreateRowMenu; -1 goes to the superclass.
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Sound types 1 to 3 first need write-settings access, then storage permission, and
			// only then start SetRingtoneService; each returns true even when its menu is
			// disabled.
			case 1:
				if (this.enableRingtoneMenu) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, itemIndex);
					} else {
						saveAsSoundWithPermission(1, itemIndex);
					}
				}
				return true;
			case 2:
				if (this.enableNotificationMenu) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, itemIndex);
					} else {
						saveAsSoundWithPermission(2, itemIndex);
					}
				}
				return true;
			case 3:
				if (this.enableAlarmMenu) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, itemIndex);
					} else {
						saveAsSoundWithPermission(3, itemIndex);
					}
				}
				return true;
			// Shares the buildTrackLabel text of this row's item, with the same theme-name
			// fallback as the menu share.
			case 4:
				if (this.enableShareMenu) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(itemIndex);
						if (playlistItem != null) {
							String trackLabel = buildTrackLabel(playlistItem);
							String shareText = trackLabel.length() == 0 ? getString(
									R.string.listening_to, ColorUtils.getThemeName(this, this.accentColor)
							) : trackLabel;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			// Records the item and opens the progress dialog; onPrepareDialog for id 3 starts the
			// lookup.
			case 6:
				if (this.playlist != null) {
					AudioItem playlistItem = this.playlist.getItem(itemIndex);
					if (playlistItem != null) {
						playlistItem.type.isLiveStream();
						this.pendingTrackItem = playlistItem;
						showDialog(3);
					}
				}
				return true;
			// Download-then-play for a cacheable, non-live item. A PLAY intent for AudioService
			// carries index, player type, playlist id, manager prefix, an optional title and a
			// PendingIntent that reloads the playlist file; it is wrapped in a PendingIntent for
			// the cache service to fire. Fresh request codes from IdGenerator keep each
			// PendingIntent distinct instead of matching an earlier one.
			case 11:
				if (this.playlist != null) {
					AudioItem playlistItem = this.playlist.getItem(itemIndex);
					if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
						int requestCode = IdGenerator.nextId();
						Playlist playlist1 = this.playlist;
						String trackTitle = playlistItem.title;
						Intent playIntent = new Intent(
								"com.cyreno.djremix.karnasusayang" + ".audio.action.PLAY", null,
								this, AudioService.class
						);
						playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra" + ".PLAYER_TYPE", 0);
						if (playlist1 != null) {
							playIntent.putExtra(
									"com.cyreno.djremix.karnasusayang.extra.PLAYLIST_ID",
									playlist1.id);
						}
						playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra"
								+ ".PLAYLIST_MANAGER_PREFIX", Audio462598_PlaylistManager.getPackagePrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio462598_PlaylistManager.createLoadIntent(
								this, "Audio462598_playlist.json");
						playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// The bound service is called directly; without it the same request
							// goes out as a DOWNLOAD intent with AUTOPLAY set.
							if (this.cacheService != null) {
								this.cacheService.startDownload(playlistItem.uri, false, true, autoPlayIntent);
							} else {
								Intent serviceIntent = new Intent(
										"com.cyreno.djremix.karnasusayang" + ".AudioCache.action" + ".DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class
								);
								serviceIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI",
										playlistItem.uri);
								serviceIntent.putExtra("com.cyreno.djremix.karnasusayang" + ".extra.AUTOPLAY",
										true);
								serviceIntent.putExtra("com.cyreno.djremix.karnasusayang" + ".extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(serviceIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			// Download only; on the intent path AUTOPLAY is false.
			case 12:
				if (this.playlist != null) {
					AudioItem playlistItem = this.playlist.getItem(itemIndex);
					if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadFile(playlistItem.uri);
						} else {
							Intent downloadIntent = new Intent(
									"com.cyreno.djremix.karnasusayang" + ".AudioCache.action" + ".DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class
							);
							downloadIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI",
									playlistItem.uri);
							downloadIntent.putExtra("com.cyreno.djremix.karnasusayang" + ".extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			// Cancelling needs the bound cache service; there is no intent path.
			case 13:
				if (!(this.playlist == null || this.cacheService == null)) {
					AudioItem playlistItem = this.playlist.getItem(itemIndex);
					if (playlistItem != null) {
						this.cacheService.cancelDownload(playlistItem.uri);
					}
				}
				return true;
			// Both groups play the row.
			case 14:
			case 15:
				playTrackAt(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the row is the current track of the playlist the
			// service plays.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(
							this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					Intent stopIntent = new Intent(
							this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
				return true;
			// Start over: the current track of the playing list seeks to 0 and its stored cache
			// progress is reset; any other row only has its stored progress reset, which needs the
			// cache service. Rows redraw when something changed.
			case 18:
				if (!(this.audioService == null || this.playlist == null)) {
					boolean updated = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.uriAt(itemIndex), 0);
						}
						updated = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.uriAt(itemIndex), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes the cached copy, directly or, when unbound, through a DELETE intent.
			case 19:
				if (this.playlist != null) {
					AudioItem playlistItem = this.playlist.getItem(itemIndex);
					if (playlistItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(playlistItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.cyreno.djremix.karnasusayang" + ".AudioCache.action" + ".DELETE", null,
									getApplicationContext(), AudioCacheService.class
							);
							deleteIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI",
									playlistItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info; the inflated view is kept in trackInfoView so onPrepareDialog
		// and onSaveInstanceState can reach its children. Closing it either way clears
		// showingTrackInfo.
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			// Dialog 3 is the indeterminate wait during a lookup. Cancelling it cancels the lookup
			// and removes the dialog, but only while a loader is set.
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio462598.this.trackInfoLoader != null) {
							Audio462598.this.trackInfoLoader.cancel(true);
							Audio462598.this.trackInfoLoader = null;
							Audio462598.this.pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing, so dialog 2 is refilled from the trackInfo fields each time.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Artist, album, year, server block and description each show heading, rule and text
			// only when their field is non-empty, and are hidden otherwise; a missing title shows
			// track_has_no_title.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R
							.string.track_has_no_title) : this.trackInfoTitle;
					titleText.setText(title);
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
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
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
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
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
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
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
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
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
						// Only a shown description restores the saved scroll offset, posted so it
						// applies after layout, and the method returns after posting it.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restores the scroll position once the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio462598.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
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
				}
			}
		} else if (id == 3) {
			// Starts the lookup for the item chosen from the row menu, choosing a loader by the
			// item's kind.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				// Live streams fetch the stream's page through HtmlLoadTask unless the uri equals
				// lastBadHtml, in which case Audio462598TrackInfoRunnable is posted with no
				// network load.
				if (item.type.isLiveStream()) {
					if (differsFromLastHtml(item.uri)) {
						this.pendingTrackItem = item;
						HtmlLoadTask htmlLoadTask = new HtmlLoadTask(new Audio462598HtmlListener(this, item));
						this.trackInfoLoader = htmlLoadTask;
						htmlLoadTask.execute(new String[]{item.uri});
						return;
					}
					handler.post(new Audio462598TrackInfoRunnable(this, item));
					return;
				}
				this.pendingTrackItem = item;
				LoadCallback fileCallback = new Audio462598LoadCallback(this, item);
				// Asset items open a file descriptor under the playlist folder: folder music and
				// name a.mp3 give music/a.mp3, and a null or empty folder uses the name alone.
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
					this.trackInfoLoader = assetInfoTask;
					try {
						String assetName = item.uri;
						String folder = this.playlist.folder;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoLoader = null;
						this.pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio462598ToastRunnable(this));
						}
						return;
					}
				}
				// Any other item is read by uri through ContentLoadTask.
				ContentLoadTask contentLoadTask = new ContentLoadTask(fileCallback);
				this.trackInfoLoader = contentLoadTask;
				contentLoadTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to look up, so the progress dialog is removed
			// in a post that runs after this call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cyreno.djremix.karnasusayang.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager service's replies. Loaded and expanded lists replace playlist, keep the
	 * stored repeat and shuffle modes, are reconciled with the service by syncPlaylist and are
	 * shown.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyreno.djremix.karnasusayang.Audio462598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: the service is updated when it has no
				// playlist or plays the same one as the old list, and left alone when busy with
				// another.
				boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService
						.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio462598_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved straight back; the time label blinks again when the
					// service is paused on it.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.cyreno.djremix.karnasusayang.Audio462598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources.
				expandPlaylist();
			} else if ("com.cyreno.djremix.karnasusayang.Audio462598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService
						.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio462598_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The expansion is over, so the busy indicator goes.
				hideRefreshAction();
			} else if (!"com.cyreno.djremix.karnasusayang.Audio462598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.cyreno.djremix.karnasusayang.Audio462598.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; its STATUS extra tells which step
				// failed.
				String status = intent.getStringExtra("com.cyreno.djremix.karnasusayang" + ".PlaylistManager" +
						".extra.STATUS");
				if (status != null) {
					// The STATUS extra must hold a PlaylistStatus name, because valueOf throws on
					// any other text. A failed or cancelled expansion hides the progress indicator.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
						case CANCELLED_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from the playback service's broadcasts.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service plays this playlist, so playback of
			// another list never changes these controls.
			if (isPlayingThisPlaylist()) {
				if ("com.cyreno.djremix.karnasusayang.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.STATE");
					intent.getIntExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState. Preparing resets the position and
					// shows pause; Stopped resets everything and blanks a real title; Playing
					// redraws from the service; Paused shows play and blinks the time.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							refreshPlaybackUi();
							updatePlayButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.cyreno.djremix.karnasusayang.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts move the bar and label directly, 0 when the extra is
					// missing.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.cyreno.djremix.karnasusayang.extra" +
								".SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.cyreno.djremix.karnasusayang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.cyreno.djremix.karnasusayang" + ".extra" +
							".NOW_PLAYING_TEXT");
					// Empty text shows no_track; while the service is stopped a real title is
					// blanked instead of replaced.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
					setTrackTitle(trackTitle);
				} else if ("com.cyreno.djremix.karnasusayang.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message leaves it.
					String message = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra" +
							".ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files on disk and the player.
	final class CacheSyncTask
			extends AsyncTask {
		/**
		 * Set by syncCache before execute.
		 */
		Audio462598 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs off the main thread and reads the activity's fields directly; each loop checks
			// isCancelled so a cancelled sync stops at the next row.
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With a player, the current track of the active playlist also gets a live state.
				if (activity.audioService != null) {
					boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); track++) {
						AudioItem trackItem = activity.playlist.getItem(track);
						if (trackItem != null) {
							String fromUri = trackItem.uri;
							boolean isCurrentTrack = trackItem.matches(currentAudioItem);
							// For tracked uris: a completed entry whose file is gone, or with
							// caching off, loses completed; a DOWNLOADED entry becomes completed
							// when caching is on and the file exists, else goes to NONE.
							if (activity.cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.completed) {
									if (!(cachingEnabled && activity.cacheFileExists(fromUri))) {
										activity.cacheService.setCompleted(fromUri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cacheFileExists(fromUri)) {
										activity.cacheService.setCompleted(fromUri, true);
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries start downloading when auto-download is on, which
								// is not counted as a change; a PLAYING or STREAMING entry that is
								// not the current track of the active playlist becomes STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isActivePlaylist || !isCurrentTrack)) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused, and is left alone in any other state.
							if (isActivePlaylist && isCurrentTrack) {
								CacheItem.CacheState playingState;
								if (activity.audioService.isPlaying()) {
									playingState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playingState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(fromUri, playingState);
								modified = true;
							}
						}
					}
				} else {
					// Without a player only the completed and DOWNLOADED checks run, against the
					// file on disk and the caching setting.
					int trackCount = activity.playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); track++) {
						AudioItem trackItem = activity.playlist.getItem(track);
						if (trackItem != null) {
							String fromUri = trackItem.uri;
							if (activity.cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.completed) {
									if (cachingEnabled && activity.cacheFileExists(fromUri)) {
										continue;
									}
									activity.cacheService.setCompleted(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.cacheFileExists(fromUri)) {
										activity.cacheService.setCompleted(fromUri, true);
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}
			// True when any entry was changed.
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only for a finished, uncancelled sync that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
