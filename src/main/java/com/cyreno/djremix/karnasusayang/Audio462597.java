/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback by sending intents to a bound AudioService while a bound AudioCacheService
 * keeps track of downloaded copies. The playlist is either built at once from string-array
 * resources or, when those resources make it expandable, loaded, expanded and saved by
 * Audio462597_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * releases them, so the service fields can be null and most methods check them first. Per-row
 * context menus set a track as ringtone, notification or alarm sound after system-settings and
 * storage permission steps, share it, manage its cached download, or open a track info dialog
 * filled by background load tasks. Shuffle and repeat modes are stored in a private preferences
 * file and copied onto both the local and the service playlist.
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

import com.cyreno.djremix.karnasusayang.AudioService.PlaybackState;
import com.cyreno.djremix.karnasusayang.Playlist.AdvanceReason;
import com.cyreno.djremix.karnasusayang.Playlist.PlaylistBuilder;
import com.cyreno.djremix.karnasusayang.Playlist.PlaylistSource;
import com.cyreno.djremix.karnasusayang.Playlist.RepeatMode;
import com.cyreno.djremix.karnasusayang.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons through onClick, and row taps and row context menus
 * from PlaylistAdapter, which refreshList hands this activity as context and as both listeners.
 */
public class Audio462597 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowMenuListener {
	/**
	 * -1 means no color yet; onCreate replaces it with the accent color, and the share actions
	 * pass it to ColorUtils.getThemeName for their fallback message.
	 */
	int themeColor = -1;
	/**
	 * Holds the muted swatch color from onToolbarSwatchReady, used as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;

	// Menu item options
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the toolbar share item; shareEnabled separately
	 * gates the share entry of each row menu.
	 */
	private boolean shareMenuEnabled = true;

	// Track index passed in the launch intent to be played automatically.
	private int autoPlayTrackIndex = -1;
	/**
	 * Color for the play, pause, previous and next icons and the title and time texts;
	 * applyColorTheme recomputes it and the indicator methods reuse it for a mode that is on.
	 */
	private int activeIconColor = 0xdfffffff;
	/**
	 * Color for the shuffle and repeat indicators while their mode is off; applyColorTheme derives
	 * it from the active color.
	 */
	private int inactiveIconColor = 0xdfffffff;
	/**
	 * Request codes 1, 2 and 3 stand for the ringtone, notification and alarm actions, and -1
	 * means none; this field and pendingTrackIndex carry the chosen action and row across the
	 * settings screen and the permission dialog, and every cancel, denial or finished action
	 * resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one sync task is kept: syncCache cancels the previous one before starting another,
	 * and onStop cancels and drops it.
	 */
	private PlaylistCacheSyncTask cacheTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheApi cacheApi;
	/**
	 * True when the track resources describe an expandable playlist, which makes onCreate,
	 * onRestart and onStop go through the playlist manager; it is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts once both the list and the player service are ready; refreshList
	 * and onServiceConnected clear it after the first attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the refresh spinner was asked for before the menu item existed;
	 * onCreateOptionsMenu then starts it, and showRefreshAction or hideRefreshAction clear it.
	 */
	private boolean progressPending;
	private boolean retainedInstance;
	/**
	 * Null whenever the refresh item was removed from the menu, which makes showRefreshAction only
	 * record the request.
	 */
	private MenuItem refreshMenuItem;
	// UI widgets
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; it is saved and
	 * reapplied on recreation and compared with the no_track string to decide whether the title
	 * may be overwritten.
	 */
	private String statusText;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
	 * bindService is called, so onStart does not bind playerConnection twice while a connection is
	 * on its way, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These three flags gate both the row menu entries and the matching actions in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	/**
	 * Toggled by the blinker on every run to alternate the current time between shown and hidden.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the thread that builds the activity, so runnables posted from the track info
	 * callbacks run there instead of on the thread that posts them.
	 */
	private final Handler handler = new Handler();
	// Used to detect screen rotation.
	private int lastRotation = -1;
	// Used for displaying status toasts
	private Toast toast = null;

	/**
	 * Assigned in onCreate; several methods call getAdapter on it without a null check, so it must
	 * be set before any of them run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Helper used to decide whether the parent activity can be reached.
	 */
	private static AndromoActivity.ParentChecker helper
			= new AndromoActivity.ParentChecker();

	// Blinks the current time while playback is paused.
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips the visibility of the current time once, so repeated runs by
			// BlinkController make it blink while paused; showNowPlayingIndicator stops the
			// blinker and forces the view visible again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	@Override
	public String[] getParentClassNamesArray() {
		// Supplies the class names from the activity_000_classes array to the base activity for
		// its parent handling.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static helper whether a parent can be reached, passing this activity and
		// a fixed key.
		return helper.isReachable(this, "material");
	}

	private static String getEventName() {
		// Lowercases "Audio" and appends "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A toolbar value of -1 makes the active color the foreground color of the toolbar theme,
	 * leaving the current value when no such theme is set; any other value is used as the active
	 * color directly. onCreate passes -1, and onToolbarSwatchReady passes the vibrant swatch
	 * color.
	 */
	private void applyColorTheme(int toolbar) {
		if (toolbar == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
				activeIconColor = ThemeUtils.getForegroundColor(toolbarContext);
			}
		} else {
			activeIconColor = toolbar;
		}

		// Starts equal to the active color, so without a toolbar theme the indicators match the
		// other controls.
		inactiveIconColor = activeIconColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
			inactiveIconColor = ThemeUtils.getInactiveColor(toolbarContext, activeIconColor);
		}

		// Each view is looked up and null-checked separately, so a layout without one of these ids
		// just skips it.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeIconColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeIconColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators start in the inactive color; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the active color when their mode is on.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeIconColor);
		}
	}

	private boolean canWriteSettings() {
		// Below Android 6.0 the write-settings permission is granted at install time, so only API
		// 23 and later ask Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager
				= (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
		// false, which hides the ringtone row entry and refuses the ringtone type.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Asks the user to allow writing system settings before running a ringtone action.
	 *
	 * @param requestCode The permission request code to use.
	 * @param trackIndex The track index of the track to run the ringtone action on.
	 */
	private void requestWriteSettingsAction(final int requestCode, final int trackIndex) {
		// Stored first so onActivityResult can resume the same action for the same row once the
		// settings screen returns under request code 50.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The negative button, any other button and a cancel all reset the pending pair,
				// so a later settings result cannot run an action the user declined.
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings screen for this package; the outcome is
						// read again through canWriteSettings in onActivityResult, not taken from
						// the result code.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cyreno.djremix.karnasusayang"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Runs the ringtone action once the storage permission is granted, asking for it if needed.
	 *
	 * @param requestCode The permission request code to use.
	 * @param trackIndex The track index of the track to run the audio-as-sound action on.
	 */
	private void applyAudioAsSound(int requestCode, int trackIndex) {
		// With storage permission already granted the action runs and the pending pair is reset at
		// once. Without it, a rationale dialog comes first when the platform asks for one, and the
		// permission request then reports back to onRequestPermissionsResult under the same
		// request code, which looks up pendingTrackIndex.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode equals the requestCode argument stored just
								// above, so the permission result returns under the action's own
								// code.
								ActivityCompat.requestPermissions(Audio462597.this, new
										String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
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
				ActivityCompat.requestPermissions(this, new
						String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request codes map onto RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
			// TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4); any other code runs nothing but still
			// resets the pending pair.
			switch (requestCode) {
				case 1:
					performRingtoneAction(trackIndex, 1);
					break;
				case 2:
					performRingtoneAction(trackIndex, 2);
					break;
				case 3:
					performRingtoneAction(trackIndex, 4);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,

			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or a
		// touch outside goes to the cancel listener.
		AlertDialog dialog

				= new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first result is checked because a single permission is requested; an empty
		// array, from an interrupted request, counts as denied. The pending pair is reset after
		// every result, including codes passed on to the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					performRingtoneAction(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					performRingtoneAction(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					performRingtoneAction(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// For request code 50 the pending action is retried through applyAudioAsSound, which may
		// now ask for storage permission as the second step; it retries only when both pending
		// values are set.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						applyAudioAsSound(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);

	}

	/**
	 * menuItemId is the playlist position taken from the row menu item id. The checks run in
	 * order: storage mounted, playlist present, valid index, not a live stream, telephony for a
	 * ringtone; only then does SetRingtoneService start with the item, the playlist folder and the
	 * type, and its outcome comes back as broadcasts to SetRingtoneReceiver.
	 */
	private void performRingtoneAction(int menuItemId, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// getSoundTypeName throws IllegalArgumentException for any type other than 1, 2 or 4;
			// the callers here pass only those three.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist != null) {
			if (playlist.isValidIndex(menuItemId)) {
				item = playlist.getItem(menuItemId);
			}

			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// In case we got a live playlist item...
		if (item.type.isLiveStream()) {
			String noSoundName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, noSoundName), Toast.LENGTH_LONG).show();
			return;
		}

		// A device without telephony can't use a ringtone.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent service = new Intent(this, SetRingtoneService.class);
		service.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.AUDIO_ITEM", item);
		service.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		service.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_TYPE", type);
		startService(service);
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON copy no older than maxAgeMillis; the answer
	 * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
	 * expand the playlist from resources instead.
	 */
	private void refreshPlaylist(long maxAgeMillis) {
		Intent service = new Intent(
				"com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.action.LOAD",
				null,
				this,
				Audio462597_PlaylistManager.class);
		service.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME", "Audio462597_playlist.json");
		service.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(service);
	}

	/**
	 * The background task loading info for the track info dialog; cancelling the progress dialog
	 * or destroying the activity cancels it.
	 */
	private TrackInfoTask pendingTask;
	/**
	 * The item whose info is being loaded; it is set before showDialog(3) so onPrepareDialog can
	 * read it, and saved so onCreate can restore it after recreation.
	 */
	private AudioItem pendingTrackItem;
	/**
	 * isNewHtml compares a live stream's URI with this value; when they are equal, onPrepareDialog
	 * skips the HTML load and shows the dialog through Audio462597TrackInfoRunnable. It is saved
	 * under the key "LastBad7Html", which onCreate must read with the same spelling.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is up; its OK button and its cancel clear it, and it is
	 * saved so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, read from the live view in onSaveInstanceState and
	 * applied by onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by onPrepareDialog; an empty or null value hides that section with its heading
	 * and divider, and all of them are saved and restored with the activity.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Posts its work to the handler, so callers on any thread end up running the dialog calls on
	 * the handler's thread. It removes the progress dialog, fills the track info fields and shows
	 * dialog 2; with no result, or the shared empty result, only the title is set and the stream
	 * section stays hidden.
	 */
	void showTrackInfo(final AudioItem item, final DialogResult dialogResult) {
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// == compares against the instance returned by DialogResult.empty(), so only
					// that exact object, or null, counts as no result.
					if (dialogResult == null || dialogResult == DialogResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						// With item title "Intro" and stream title "Live Set" the title becomes
						// "Intro", two line separators, then "Live Set"; an empty stream title
						// leaves just "Intro".
						if (dialogResult.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + dialogResult.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A status of 0 selects the offline text; every other value selects
						// online.
						int statusResId = dialogResult.status == 0 ?
								R.string.metadata_status_offline :
								R.string.metadata_status_online;
						String status = getString(statusResId);

						String currentListeners = getString(
								R.string.metadata_current_listeners,
								dialogResult.currentListeners,
								dialogResult.uniqueListeners);
						String peakListeners = getString(
								R.string.metadata_peak_listeners,
								dialogResult.peakListeners);
						String maxListeners = getString(
								R.string.metadata_max_listeners,
								dialogResult.maxListeners);
						String bitRate = getString(R.string.metadata_bitrate, dialogResult.bitrate);

						// Five lines joined with the platform line separator, shown under the
						// stream heading.
						trackInfoShoutcast = status + newLine +
								currentListeners + newLine +
								peakListeners + newLine +
								maxListeners + newLine +
								bitRate;
					}
					// No artist, album or year info is available here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog opens at the top; onSaveInstanceState later records where the
					// user scrolled.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/** Ends the lookup: the task and the item it looks up are dropped. */
	static void cancelTrackInfoLoad(Audio462597 owner) {
		owner.pendingTask = null;
		owner.pendingTrackItem = null;
	}

	/** The dialog that opens next shows its text from the top. */
	static void updateTrackInfoDialog(Audio462597 owner) {
		owner.trackInfoScrollY = 0;
	}

	/** onPrepareDialog fills the dialog's views, so nothing is left to prepare here. */
	static void prepareTrackInfoDialog(Audio462597 owner) {
	}

	private boolean isCachedFileExisting(String fromUri) {
		// False with no cache service or an empty or null URI; otherwise checks whether the file
		// exists at the path the cache service gives for that URI. PlaylistCacheSyncTask calls it
		// from its background thread.
		return audioCacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(audioCacheService.getCachePath(fromUri)).exists();
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and,
	 * when the player is bound, with current playback, all on a background thread; it returns
	 * whether any record changed so onPostExecute can redraw the rows. It reads the activity's
	 * fields directly through activity, which syncCache sets before execute.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio462597 activity;

		@Override
		protected Boolean doInBackground(Object... args) {
			// Two passes exist: with the player service bound the loop also starts queued
			// downloads and mirrors playback states; without it only download completion is
			// checked against the files.
			boolean playlistChanged = false;

			if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
					boolean keepCache = CacheSettings.isCacheEnabled();
					boolean batchDownload = CacheSettings.isAutoDownloadEnabled();

					AudioItem current = null;
					boolean playlistIsCurrentPlaylist = false;
					int playlistSize = 0;
					AudioItem playlistItem = null;
					String id = null;
					boolean currentItem = false;

					// When the service holds another playlist the current item is the empty item,
					// which no row matches, so every PLAYING or STREAMING record below is set to
					// STOPPED.
					if (activity.audioService != null) {
						playlistIsCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
						if (playlistIsCurrentPlaylist) {
							current = activity.audioService.getCurrentItem();
						} else {
							current = AudioItem.empty();
						}

						playlistSize = activity.playlist.size();
						for (int i = 0; i < playlistSize; i++) {
							// Cancellation is checked once per item, so cancel(true) from
							// syncCache or onStop ends the loop early.
							if (isCancelled()) {
								break;
							}

							playlistItem = activity.playlist.getItem(i);
							if (playlistItem == null) {
								continue;
							}

							id = playlistItem.uri;
							currentItem = playlistItem.matches(current);

							if (activity.audioCacheService.isTracked(id)) {
								CacheItem cached = activity.audioCacheService.getCacheItem(id);
								boolean exists;

								// Completed downloads whose file is gone are marked incomplete.
								if (cached.completed) {
									// keepCache false makes every file count as missing, so
									// turning caching off marks each completed entry incomplete.
									exists = keepCache && activity.isCachedFileExisting(id);

									if (!exists) {
										activity.audioCacheService.setCompleted(id, false);
										playlistChanged = true;
									}
								} else {
									// A DOWNLOADED record without the completed flag is settled
									// either way: completed if its file is there, otherwise reset
									// to NONE.
									if (cached.state == CacheItem.CacheState.DOWNLOADED) {
										exists = keepCache && activity.isCachedFileExisting(id);

										if (exists) {
											activity.audioCacheService.setCompleted(id, true);
										} else {
											activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
										}

										playlistChanged = true;
									}
								}

								CacheItem.CacheState state = cached.state;

								// With automatic download on, a queued item that is cacheable and
								// not a live stream starts downloading here.
								if (batchDownload && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(id);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// Rows still marked playing or streaming that are not the
									// service's current item of this playlist are set to STOPPED.
									if (!playlistIsCurrentPlaylist || !currentItem) {
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}

							// The current item's record mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves it as it
							// is.
							if (playlistIsCurrentPlaylist && currentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
									}

									playlistChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					} else {
						playlistSize = activity.playlist.size();

						for (int i = 0; i < playlistSize; i++) {
							if (isCancelled()) {
								break;
							}

							playlistItem = activity.playlist.getItem(i);
							if (playlistItem == null) {
								continue;
							}

							id = playlistItem.uri;

							if (activity.audioCacheService.isTracked(id)) {
								CacheItem cached = activity.audioCacheService.getCacheItem(id);
								boolean exists;

								// Completed downloads whose file is gone are marked incomplete.
								if (cached.completed) {
									// In this pass each continue skips the change flag, so only
									// records that were actually updated count as a change.
									exists = keepCache && activity.isCachedFileExisting(id);

									if (!exists) {
										activity.audioCacheService.setCompleted(id, false);
									} else {
										continue;
									}
								} else {
									if (cached.state == CacheItem.CacheState.DOWNLOADED) {
										exists = keepCache && activity.isCachedFileExisting(id);

										if (exists) {
											activity.audioCacheService.setCompleted(id, true);
										} else {
											activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}

								playlistChanged = true;
							}
						}
					}
				}
			}

			// Boxed for AsyncTask's Boolean result; onPostExecute unboxes it.
			return new Boolean(playlistChanged);
		}

		@Override
		protected void onPostExecute(Boolean b) {
			// Results from a cancelled run are dropped. onStop cancels cacheTask.
			if (isCancelled()) {
				return;
			}
			// False means no record changed, so the list is left alone; a missing list view also
			// ends here.
			if (!b || activity.recyclerView == null) {
				return;
			}

			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				// The whole list is redrawn because any row's cache state may have changed.
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and uses the inactive color; SHUFFLE keeps the current
	 * icon in the active color; any other mode is drawn like SEQUENTIAL.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator == null) {
			return;
		}

		int color;

		switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveIconColor;
				break;

			case SHUFFLE:
				color = activeIconColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveIconColor;
				shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
		}

		shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the local playlist, shuffling it for SHUFFLE, then to the service
	 * playlist, then to the indicator, the stored preference and an optional toast. The service
	 * playlist is reshuffled only when its order differs from the freshly shuffled local one, or
	 * when there is no local playlist.
	 */
	private void setPlaylistMode(ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				} else {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name; getShuffleMode reads it back with valueOf, which throws
				// IllegalArgumentException for a name that is no longer a constant.
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes the preference synchronously before returning.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, ALL_TRACKS the plain icon in the active color; any other mode is drawn like
	 * OFF.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator == null) {
			return;
		}

		int color;

		switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveIconColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeIconColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeIconColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveIconColor;
				repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
		}

		repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The service gets the mode through setRepeatMode, the local playlist through its field; then
	 * the indicator, the REPEAT_MODE preference and an optional toast follow.
	 */
	private void setRepeatMode(RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Builds "title (artist, album, year)", skipping empty parts: title "Intro", artist "Band",
	 * album "Live" gives "Intro (Band, Live)", and a web link then appends a space and its URI.
	 * With no title only the URI is used, and a null item gives empty text.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				if ((artist != null && artist.length() > 0) ||
						(album != null && album.length() > 0) ||
						(year != null && year.length() > 0)) {
					title += " (";

					if (artist != null && artist.length() > 0) {
						title += artist;

						if (album != null && album.length() > 0) {
							title += ", " + album;
						}

						if (year != null && year.length() > 0) {
							title += ", " + year;
						}
					} else if (album != null && album.length() > 0) {
						title += album;

						if (year != null && year.length() > 0) {
							title += ", " + year;
						}
					} else if (year != null && year.length() > 0) {
						title += year;
					}

					title += ")";
				}

				// Append the track URI for web links.
				if (item.isWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				text = title;
			} else {
				String trackUri = item.uri;

				if (trackUri != null && trackUri.length() > 0) {
					text = item.uri;
				}
			}
		}

		// The text is always wrapped in the listening_to string, even when empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Binds the playlist to the list and starts any pending auto-play.
	 */
	private void refreshList() {
		// The first call creates the adapter, later calls only swap its playlist. It restores the
		// scroll position saved by savePlaylistState, starts a cache sync, and runs any pending
		// auto-play when the player service is already bound; otherwise onServiceConnected runs
		// it.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio462597);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is this activity's own preferences file, separate from the file getPrefs
		// returns.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndexInt = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndexInt);
			}
		}

		if (playlist == null) {
			return;
		}
		syncCache();

		if (audioService == null) {
			return;
		}

		// Auto-play one specific track
		if (autoPlayTrackIndex >= 0) {
			boolean playlistSwitch = playlist.isSamePlaylist(audioService.getPlaylist());
			// Auto-play starts only when the service is stopped or paused on another playlist, so
			// a service playing or paused on this playlist is left alone; the request is cleared
			// either way, so it runs at most once.
			if (audioService.isStopped() || (audioService.isPaused() && !playlistSwitch)) {
				playTrack(autoPlayTrackIndex);
			}

			autoPlayTrackIndex = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean playlistSwitch = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistSwitch)) {
				playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/** Checks the rows against the cache once both the playlist and the cache service are here. */
	private void syncCache() {
		// Needs both the playlist and the cache service, so it does nothing until the second of
		// refreshList and cacheConnection arrives; a new task always replaces the previous one.
		if (playlist == null || audioCacheService == null) {
			return;
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new PlaylistCacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null URI counts as new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Shows a toast, reusing the one already showing.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}

		// A single Toast is created on first use and reused, each call replacing its text before
		// showing it.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, together with the playback state name
	 * and current index, into this activity's own preferences; refreshList reads the row back as
	 * listIndex.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int topPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPos == RecyclerView.NO_POSITION) {
				topPos = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topPos);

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
	 * True only when the service is bound, a playlist is loaded and the service holds the same
	 * playlist; it does not look at the playback state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service has no playlist the new one is installed directly. If it holds a
		// different playlist nothing changes. If it holds another instance of the same playlist,
		// the current track is carried over into newPlaylist, the playback state copied, and
		// newPlaylist installed.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			Playlist.ensureLoaded();
			// Callers assign newPlaylist to the field playlist first, so this checks whether the
			// service already holds that exact object, in which case no index search is needed.
			if (!audioServicePlaylist.isSameInstance(playlist)) {
				if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				int currentTrackNumberInt = audioServicePlaylist.getCurrentIndex();

				// Try by index first, then by item, then by URI.
				if (currentTrackNumberInt == -1 ||
						!AudioItem.areSame(
								audioServicePlaylist.getItem(currentTrackNumberInt),
								audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentTrackNumberInt = newPlaylist.indexOf(currentItem);

						if (currentTrackNumberInt == -1) {
							currentTrackNumberInt = newPlaylist.indexOf(currentItem.uri);
						}
					} else {
						currentTrackNumberInt = -1;
					}
				}

				// An index that is still -1 or out of range leaves the new playlist's own current
				// index in place.
				if (newPlaylist.isValidIndex(currentTrackNumberInt)) {
					newPlaylist.setCurrentIndex(currentTrackNumberInt);
				}
			}
			// The playback state is copied even when the track search fails.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Looks the seek bar up again each time. When the service holds this playlist it enables the
	 * bar, sets max, position and time texts, sets the title if none is shown, starts the
	 * one-second progress polling while playing and installs the seek listener; otherwise
	 * everything resets to the no_track state.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());

				// The title is overwritten only when no title view is cached yet, no status is
				// set, or the status is the no_track text, so broadcast and error texts stay.
				if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				String text = "";
				int currentTimeInt = audioService.getCurrentPosition();

				// A position of -1 means unknown and is shown as 0:00 at the start of the bar.
				if (currentTimeInt != -1) {
					seekBar.setProgress(currentTimeInt);
					text = TimeFormatter.format(currentTimeInt);
				} else {
					seekBar.setProgress(0);
					text = "0:00";
				}

				setCurrentTimeText(text);

				int totalTimeInt = audioService.getDuration();
				text = "0:00";

				if (totalTimeInt != -1) {
					text = TimeFormatter.format(totalTimeInt);
				}

				setTotalTimeText(text);

				if (audioService.isPlaying()) {
					// progressUpdater reposts itself every 1000 ms while playback continues;
					// posting it through the seek bar ties each run to that view.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// setProgress calls from the updater and the receivers also reach this
					// callback with fromUser false and are ignored, so only a drag seeks.
					if (!fromUser) {
						return;
					}

					if (audioService == null) {
						return;
					}

					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			});

			updatePlayButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);

			seekBar.setProgress(0);
			updatePlayButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			showNowPlayingIndicator();

			// The rows are redrawn so none keeps a now-playing mark.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio462597_activity_title);

		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			// With View.NO_ID the inflated root keeps the id from its own layout instead of taking
			// the stub's.
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsViewStub.inflate();
			if (inflated == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

		// Each control forwards its click to onClick, which dispatches on the view id.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Adapter changes do not change the list's own size, so the RecyclerView skips relayout of
		// itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = com.cyreno.djremix.karnasusayang.ColorUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The lookup counts as being restored when the dialog was showing or a track item was
			// still loading; either makes the load below ignore the saved copy's age.
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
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
				// Reapplies the last title text, which also sets statusText again.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read the launch intent's auto-play track.
		Intent intent = getIntent();
		if (intent != null) {
			// An index of 0 or more is played once the list and the service are ready; the default
			// -1 means none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading or expanding, as after a rotation, no new load
		// starts; the running one delivers the playlist by broadcast, and the spinner shows again
		// if it is expanding.
		if (!Audio462597_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio462597_track_types,
					R.array.Audio462597_track_files);

			// Load an expandable playlist; the saved copy may be up to a day old
			// unless track info is being shown.
			if (playlistExpandable) {
				needRefreshAction = true;
				// The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				refreshPlaylist(
						(!showingTrackInfo &&
								!restoringTrackInfo) ?
								86400000L : 0L);
			} else {
				// A plain playlist is built at once from four parallel string arrays with the
				// stored modes, so refreshList can bind it right away.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.key = "Audio462597/playlist_890082_781143_462597";
				PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio462597_track_files,
						R.array.Audio462597_track_titles,
						R.array.Audio462597_track_descriptions,
						R.array.Audio462597_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio462597_track_types,
						R.array.Audio462597_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio462597_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 derives the colors from the toolbar theme; onToolbarSwatchReady may recolor later.
		applyColorTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
		// A muted color of -1 leaves the controls background as it is; the icons are still
		// recolored with the vibrant color, and a vibrant -1 falls back to the toolbar theme.
		if (mutedColor != -1) {
			toolbarColor = mutedColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(vibrantColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called when the activity is about to be recreated for a configuration change; the flag
		// records that, and the base class's retained object is returned unchanged.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running track info lookup and drops the item and service references; service
		// bindings and receivers were already released in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a lookup is in progress; onCreate restores it and treats the track info
		// as being restored.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view so that the reopened dialog resumes
		// at the same spot.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean(
				"StartProgressWhenActionReady",
				progressPending);
		outState.putBoolean(
				"NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean(
				"PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists act here: status EXPANDED starts a new expansion through
		// expandPlaylist, status SAVED loads the saved copy, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio462597_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// 86400000 ms is 24 hours.
				refreshPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info in an inflated view kept in trackInfoView for onPrepareDialog
		// and onSaveInstanceState; dialog 3 is an indeterminate progress dialog whose cancel stops
		// the lookup. Other ids go to the base class.
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							// removeDialog drops the managed instance, so the next showDialog(3)
							// creates it afresh and onPrepareDialog starts a new lookup.
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) { // Track Info dialog
			// Each of the five sections shows its heading, divider line and text when the text is
			// non-empty and hides all three otherwise; an empty title shows track_has_no_title
			// instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (v != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						v.setText(trackInfoTitle);
					} else {
						v.setText(getString(R.string.track_has_no_title));
					}
				}

				View h = trackInfoView.findViewById(R.id.artist_heading);
				View l = trackInfoView.findViewById(R.id.artist_line);
				v = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (h != null) h.setVisibility(View.VISIBLE);
					if (l != null) l.setVisibility(View.VISIBLE);
					if (v != null) {
						v.setText(trackInfoArtist);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (h != null) h.setVisibility(View.GONE);
					if (l != null) l.setVisibility(View.GONE);
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				h = trackInfoView.findViewById(R.id.album_heading);
				l = trackInfoView.findViewById(R.id.album_line);
				v = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (h != null) h.setVisibility(View.VISIBLE);
					if (l != null) l.setVisibility(View.VISIBLE);
					if (v != null) {
						v.setText(trackInfoAlbum);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (h != null) h.setVisibility(View.GONE);
					if (l != null) l.setVisibility(View.GONE);
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				h = trackInfoView.findViewById(R.id.year_heading);
				l = trackInfoView.findViewById(R.id.year_line);
				v = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (h != null) h.setVisibility(View.VISIBLE);
					if (l != null) l.setVisibility(View.VISIBLE);
					if (v != null) {
						v.setText(trackInfoYear);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (h != null) h.setVisibility(View.GONE);
					if (l != null) l.setVisibility(View.GONE);
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				h = trackInfoView.findViewById(R.id.shoutcast_heading);
				l = trackInfoView.findViewById(R.id.shoutcast_line);
				v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (h != null) h.setVisibility(View.VISIBLE);
					if (l != null) l.setVisibility(View.VISIBLE);
					if (v != null) {
						v.setText(trackInfoShoutcast);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (h != null) h.setVisibility(View.GONE);
					if (l != null) l.setVisibility(View.GONE);
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}

				h = trackInfoView.findViewById(R.id.description_heading);
				l = trackInfoView.findViewById(R.id.description_line);
				v = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (h != null) h.setVisibility(View.VISIBLE);
					if (l != null) l.setVisibility(View.VISIBLE);
					if (v != null) {
						v.setText(trackInfoDescription);
						v.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the text has its height
							// and scrollTo can reach the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (h != null) h.setVisibility(View.GONE);
					if (l != null) l.setVisibility(View.GONE);
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) { // Getting Track Info dialog
			// Each showing of dialog 3 starts a lookup for pendingTrackItem: a live stream loads
			// its HTML unless its URI equals lastBadHtml, in which case the info shows directly;
			// an asset is read through a file descriptor; anything else is loaded by URI. The
			// listener objects get this activity and the item.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						HtmlLoadTask task = new HtmlLoadTask(new Audio462597HtmlListener(this, item));
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						handler.post(new Audio462597TrackInfoRunnable(this, item));
					}
				} else {
					pendingTrackItem = item;

					LoadCallback listener = new Audio462597LoadCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String assetFile = item.uri;
							String folder = playlist.folder;
							// With folder "tracks" and URI "a.mp3" the asset path is
							// "tracks/a.mp3"; a null or empty folder uses the URI alone.
							if (folder != null && !"".equals(folder)) {
								assetFile = folder + "/" + assetFile;
							}

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
						} catch (IOException ioe) {
							ioe.printStackTrace();

							pendingTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Audio462597ToastRunnable(this));
							}
						}
					} else {
						ContentLoadTask task = new ContentLoadTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item the progress dialog is removed at once, posted so the
				// removal runs after the current dialog preparation ends.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		// Hands the local playlist to the service and starts its play action for the playlist's
		// current index, or 0 with no playlist; startService keeps the service running beyond this
		// activity's binding.
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent service = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			service.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX",
					playlist != null ?
							playlist.getCurrentIndex() :
							0);
			service.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
			startService(service);

			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}

			Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(service);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist it moves tracks itself; otherwise only the
			// local cursor moves and the rows are redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(service);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(service);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes based on the stored setting, not on the playlist's
			// field.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();

			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onCreateRowMenu(ContextMenu menu, int position) {
		// Every entry uses the row position as its item id, so onContextItemSelected recovers the
		// row from getItemId; the group id picks the action: 6 track info, 1 ringtone, 2
		// notification, 3 alarm, 4 share. PlaylistAdapter adds the playback and cache entries, and
		// groups 11 to 19 in onContextItemSelected handle those.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem selectedItem = playlist.getItem(position);

		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6,
					position,
					0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			// The ringtone entry is offered only on devices with telephony.
			if (hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

		PlaylistAdapter.addPlaybackAndCacheItems(menu, position, playlist, audioService, audioCacheService);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		// An item id of -1 did not come from a row menu and goes to the base class.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent = null;

		// Groups 1 to 3 first need the system write-settings permission, through a dialog and the
		// settings screen, then storage permission, before SetRingtoneService starts; a disabled
		// action breaks out and still reports the item as handled.
		switch (groupId) {
			case 1:
				if (!ringtoneEnabled) {
					break;
				}
				if (canWriteSettings()) {
					applyAudioAsSound(1, position);
				} else {
					requestWriteSettingsAction(1, position);
				}
				return true;

			case 2:
				if (!notificationEnabled) {
					break;
				}
				if (canWriteSettings()) {
					applyAudioAsSound(2, position);
				} else {
					requestWriteSettingsAction(2, position);
				}
				return true;

			case 3:
				if (!alarmEnabled) {
					break;
				}
				if (canWriteSettings()) {
					applyAudioAsSound(3, position);
				} else {
					requestWriteSettingsAction(3, position);
				}
				return true;

			case 4:
				if (!shareEnabled) {
					break;
				}

				if (playlist != null) {
					AudioItem sharedItem = playlist.getItem(position);
					if (sharedItem != null) {
						String sharedMessage = getNowPlayingText(sharedItem);
						// An empty message falls back to listening_to with the theme name.
						if (sharedMessage.length() == 0) {
							sharedMessage = getString(
									R.string.listening_to,
									com.cyreno.djremix.karnasusayang.ColorUtils.getThemeName(this, themeColor));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
					return true;
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingTrackItem = trackItem;
						// Opening dialog 3 makes onPrepareDialog read pendingTrackItem and start
						// the lookup.
						showDialog(3);
					}
				}
				break;

			// Download and play: builds a PendingIntent for AudioService's play action with row
			// index, playlist id, manager prefix, title and a nested PendingIntent to reload the
			// playlist, and hands it to the cache service with autoplay on. Without a bound cache
			// service the same request goes out as a DOWNLOAD intent to AudioCacheService.
			case 11: {
				if (playlist == null) {
					break;
				}
				AudioItem downloadAndPlayItem = playlist.getItem(position);
				if (!(downloadAndPlayItem != null && downloadAndPlayItem.isCacheable()
						&& !downloadAndPlayItem.type.isLiveStream())) {
					break;
				}
				// Distinct request codes from IdGenerator keep each PendingIntent from matching an
				// earlier one with an equal intent, which with flags 0 would be returned with its
				// old extras.
				int uid = IdGenerator.nextId();

				Playlist currentPlaylist = playlist;
				String trackTitle = downloadAndPlayItem.title;

				Intent playService = new Intent(
						"com.cyreno.djremix.karnasusayang.audio.action.PLAY",
						null,
						this,
						AudioService.class);
				playService.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX", position);
				playService.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					playService.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playService.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_MANAGER_PREFIX",
						Audio462597_PlaylistManager.getPrefix());
				if (trackTitle != null && !trackTitle.isEmpty()) {
					playService.putExtra("com.cyreno.djremix.karnasusayang.extra.TITLE", trackTitle);
				}
				Intent loadIntent = Audio462597_PlaylistManager.buildLoadIntent(this, "Audio462597_playlist.json");
				playService.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

				PendingIntent playIntent = PendingIntent.getService(this, uid, playService, 0);
				if (playIntent == null) {
					Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}

				if (audioCacheService != null) {
					audioCacheService.startDownload(
							downloadAndPlayItem.uri,
							false,
							true,
							playIntent);
				} else {
					intent = new Intent(
							"com.cyreno.djremix.karnasusayang.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", downloadAndPlayItem.uri);
					intent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY", true);
					intent.putExtra(
							"com.cyreno.djremix.karnasusayang.extra.AUTOPLAY_INTENT",
							playIntent);
					startService(intent);
				}

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Download only: cacheable, non-live items go to the bound cache service or, when
			// unbound, to a DOWNLOAD intent with autoplay off.
			case 12: {
				if (playlist == null) {
					break;
				}
				AudioItem downloadItem = playlist.getItem(position);
				if (!(downloadItem != null && downloadItem.isCacheable()
						&& !downloadItem.type.isLiveStream())) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.downloadFile(downloadItem.uri);
					return true;
				}
				intent = new Intent(
						"com.cyreno.djremix.karnasusayang.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", downloadItem.uri);
				intent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY", false);
				startService(intent);
				return true;
			}

			// Cancelling a download needs the bound cache service; otherwise nothing is done.
			case 13: {
				if (!(playlist != null && audioCacheService != null)) {
					break;
				}
				AudioItem cancelledItem = playlist.getItem(position);
				if (cancelledItem == null) {
					break;
				}
				audioCacheService.cancelDownload(cancelledItem.uri);
				return true;
			}

			// Both groups play the chosen row.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pauses only when the row is the service's current track of this playlist, with
			// auto-resume turned off.
			case 16: {
				if (!(audioService != null &&
						playlist != null)) {
					break;
				}
				if (!(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))) {
					break;
				}
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent service = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(service);
				return true;
			}

			case 17: {
				if (!(audioService != null &&
						playlist != null)) {
					break;
				}
				if (!(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))) {
					break;
				}
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent service = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(service);
				return true;
			}

			// For the service's current track this seeks to 0 and clears the stored progress; for
			// any other row only the stored progress is cleared, which needs the cache service.
			case 18: {
				if (!(audioService != null &&
						playlist != null)) {
					break;
				}
				boolean updated = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.uriAt(position),
								0);
					}
					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(
							playlist.uriAt(position),
							0);
					updated = true;
				}

				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			}

			// Deletes the cached file through the bound cache service, or through a DELETE intent
			// to AudioCacheService when it is not bound.
			case 19: {
				if (playlist == null) {
					break;
				}
				AudioItem deletedItem = playlist.getItem(position);
				if (deletedItem == null) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(deletedItem.uri);
					return true;
				}
				intent = new Intent(
						"com.cyreno.djremix.karnasusayang.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", deletedItem.uri);
				startService(intent);
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Groups that break out land here and still report the item as handled, so the base class
		// never sees them.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Shows share as an always-visible action with its icon.
		if (shareMenuEnabled) {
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

		// The refresh item exists only when the playlist is expandable; a spinner asked for before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/* ********** MENU OPTION METHODS ********** */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				MenuItem item = null;
				ShuffleMode mode = getShuffleMode();

				item = submenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				MenuItem item = null;
				RepeatMode mode = getRepeatMode();

				int resId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}

				item = submenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns the shuffle mode saved in the preferences, falling back to the
	 * playlist's or the audio service's setting and then to sequential mode.
	 */
	private ShuffleMode getShuffleMode() {
		// The stored name defaults to SEQUENTIAL and goes through valueOf, which throws for a name
		// that is not a constant; the playlist, service and SEQUENTIAL fallbacks apply only when
		// getPrefs returns null.
		ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getShuffleMode, with REPEAT_MODE and OFF as default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	private SharedPreferences getPrefs() {
		// Mode settings live in this named file, separate from this activity's getPreferences file
		// that holds the list position.
		return getSharedPreferences("com.cyreno.djremix.karnasusayang.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// The repeat entries need a playlist while the shuffle entries do not; any id left
		// unhandled goes to the base class.
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.goto_current_track:
				// Always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				// Saves scroll position and state, then rebuilds the playlist; the spinner runs
				// until the expansion result arrives.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;

			case R.id.share: {
				// Prefers the service's now-playing text when a track is loaded, skipping the
				// no_track text and adding a web link's URI; without a loaded track it uses the
				// local current item; an empty result falls back to the theme name.
				String sharedMessage = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						sharedMessage = getString(R.string.listening_to, title);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.isWebLink()) {
						if (sharedMessage.length() > 0) {
							sharedMessage += " ";
						}
						sharedMessage += nowPlaying.uri;
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							sharedMessage = getNowPlayingText(currentItem);
						}
					}
				}
				if (sharedMessage.length() == 0) {
					sharedMessage = getString(
							R.string.listening_to,
							com.cyreno.djremix.karnasusayang.ColorUtils.getThemeName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
				startActivity(intent);
				result = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
		}

		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		}

		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind while the first connection is on its way;
		// BIND_AUTO_CREATE creates the service when it is not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.cyreno.djremix.karnasusayang.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every onStart, matching the unconditional unbind in
		// onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers go through LocalBroadcastManager, so they receive only broadcasts sent inside
		// this process; onStop nulls them so the next onStart registers them again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cyreno.djremix.karnasusayang.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cyreno.djremix.karnasusayang.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cyreno.djremix.karnasusayang.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cyreno.djremix.karnasusayang.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cyreno.djremix.karnasusayang.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Draws the player state at once; onServiceConnected refreshes again once the player is
		// bound.
		refreshPlayerUi();
	}

	/**
	 * Stopping the blinker alone could leave the time hidden mid-blink, so the view is forced
	 * visible.
	 */
	private void showNowPlayingIndicator() {
		if (titleBlinker != null &&
				currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio462597_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stops the sync task before the cache service is unbound and its field cleared below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding a connection that was never bound throws IllegalArgumentException, so the
		// player is unbound only when bound or requested.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these view references makes the next refresh look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	private void updatePlayButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this playlist; every other case
		// shows play.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// Recorded even when no title view is found, so the text is still saved and reapplied.
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Stops rescheduling once the service, the seek bar or playback is gone; onStop nulls the seek
	 * bar, which ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int currentPosition = audioService.getCurrentPosition();
			String text = "";

			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				text = TimeFormatter.format(currentPosition);
			} else {
				seekBar.setProgress(currentPosition);
				text = "0:00";
			}

			setCurrentTimeText(text);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(Audio462597.this.progressUpdater, 1000);
			}
		}
	};

	/**
	 * Registers a playlist built with only key, modes and class name as the manager's current
	 * playlist, then asks it to expand from the four track arrays and save to the JSON file; the
	 * result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent service = new Intent(
				"com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio462597_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.key = "Audio462597/playlist_890082_781143_462597";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio462597_PlaylistManager.setCurrentPlaylist(builder.build());
		service.putExtra(
				"com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio462597_track_files);
		service.putExtra(
				"com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio462597_track_titles);
		service.putExtra(
				"com.cyreno.djremix.karnasusayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio462597_track_descriptions);
		service.putExtra(
				"com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio462597_track_types);
		service.putExtra(
				"com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME",
				"Audio462597_playlist.json");
		service.putExtra(
				"com.cyreno.djremix.karnasusayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(service);
		// The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast of a failed or cancelled expansion.
		showRefreshAction();
	}

	/**
	 * The manager picks up the playlist through the static setCurrentPlaylist, so it is set before
	 * the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent service = new Intent(
				"com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.action.SAVE",
				null,
				this,
				Audio462597_PlaylistManager.class);
		service.putExtra(
				"com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME",
				"Audio462597_playlist.json");
		Audio462597_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	@Override
	public void onRowClick(int position) {
		// A negative position means the row has no adapter position and is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the local index, reads the item through the adapter, hands the playlist to the service
	 * and sends the play action for that index; with no service bound nothing plays and only the
	 * index moves.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playable = (adapter != null ?
				adapter.getItem(position) :
				null);

		if (playable == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			service.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX", position);

			startService(service);
			// The cached title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;

			// When not yet bound, the same play intent also binds the service, and
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	// ********** EVENT HANDLING ********** //

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// We aren't interested in player notifications unless we're in
			// playlist mode.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.cyreno.djremix.karnasusayang.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.STATE");
				intent.getIntExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				PlaybackState stateValue = PlaybackState.valueOf(state);

				// Preparing shows the title and pause button and resets the bar; Playing refreshes
				// everything; Paused starts the blinking time; Stopped resets bar and time.
				switch (stateValue) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						showNowPlayingIndicator();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlayerUi();
						updatePlayButtons(true);
						showNowPlayingIndicator();
						break;

					case Paused:
						updatePlayButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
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
						showNowPlayingIndicator();
						// The title is blanked unless it shows the no_track text, which stays.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Every state change redraws the rows so their playback marks follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.cyreno.djremix.karnasusayang.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.cyreno.djremix.karnasusayang.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.cyreno.djremix.karnasusayang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String notificationText = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; while the service is stopped and some other title is
				// shown, the title is blanked instead.
				if (notificationText == null || notificationText.length() == 0) {
					notificationText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlaybackState() == PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						notificationText = "";
					}
				}
				setTrackTitle(notificationText);
			} else if ("com.cyreno.djremix.karnasusayang.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing
			} else if ("com.cyreno.djremix.karnasusayang.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing
			} else if ("com.cyreno.djremix.karnasusayang.SetRingtoneService.ERROR".equals(action)) {
				// Nothing
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// reset is decided before the playlist is replaced: true when the service is bound
				// and holds no playlist or the same one as the old local playlist. Then stored
				// modes are applied, the service synced, the list rebound, the indicators updated,
				// the playlist saved, and the UI refreshed, blinking again when paused.
				boolean reset = true;

				if (audioService == null) {
					reset = false;
				} else {
					Playlist urlList = audioService.getPlaylist();
					if (urlList != null && !urlList.isSamePlaylist(playlist)) {
						reset = false;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio462597_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (reset) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, so the playlist is built from resources.
				expandPlaylist();
			} else if ("com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED minus the save and UI refresh, since expandPlaylist
				// asks for saving through SAVE_AFTER_EXPANDING; the spinner stops at the end.
				boolean reset = true;

				if (audioService == null) {
					reset = false;
				} else {
					Playlist urlList = audioService.getPlaylist();
					if (urlList != null && !urlList.isSamePlaylist(playlist)) {
						reset = false;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio462597_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (reset) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing
			} else if ("com.cyreno.djremix.karnasusayang.Audio462597.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status name. A failed or cancelled expansion stops
					// the spinner; save and load errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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

	private void showRefreshAction() {
		// Start the progress animation now, or once the menu item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
	 * not start the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/* ********** AnalyticsEvent LABEL METHODS ********** */

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics label is the same string as the toolbar title.
		return getString(R.string.Audio462597_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the ad into the same container after the base class's delayed handling.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Takes the service from the binder's serviceReference, then refreshes the UI and
			// resumes the blink when paused on this playlist.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null &&
					isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist urlList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets the local playlist; one
				// holding the same playlist is adopted, so both sides share one object; any other
				// playlist is left untouched.
				if (urlList == null ||
						urlList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(urlList)) {
						playlist = urlList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(urlList);
						}
					}
				}

				// Runs the auto-play deferred by refreshList because the service was not yet
				// bound, under the same rule: only a stopped service, or one paused on another
				// playlist, starts it.
				boolean mayPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrackIndex >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						if (mayPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}

			// The indicators are drawn from the stored modes once the service is here.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value and bindRequested
			// stays set, so onStop still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Selects the shared audio_cache.dat file, calls mergeAndDelete with this activity's
			// own cache file name, and then starts a sync if the playlist is already loaded.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio462597_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// audioCacheService keeps its value here; onStop clears it.
			cacheApi = null;
		}
	};

}
