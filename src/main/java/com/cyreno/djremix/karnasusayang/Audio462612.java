/*
 * Shows one playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives a bound AudioService by sending it start-service intents while mirroring
 * its state from local broadcasts. The playlist is either built directly from resource arrays or
 * loaded and expanded by the Audio462612_PlaylistManager service, which hands the result back
 * through a static holder and announces it by broadcast. onStart binds the audio and cache
 * services and registers the receivers; onStop saves the playlist, cancels the cache task, unbinds
 * and unregisters, so every callback that touches a service must cope with it being null. Row
 * context menus set tracks as ringtone, notification or alarm sound after a write-settings and
 * storage permission chain, share them, manage downloads, and open a track info dialog filled by
 * background lookups. CacheSyncTask reconciles the cache service's index with files on disk and
 * the current playback state, then refreshes the rows.
 */
package com.cyreno.djremix.karnasusayang;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

/**
 * Handles its own button clicks and the playlist adapter's row clicks and row context menus, so
 * the adapter is built with this activity passed as both listeners in refreshPlaylistView.
 */
public class Audio462612 extends AndromoActivity implements 
	View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
 	protected void setContentView() {
 		// The controls stub, the recycler and the ad layout that onCreate looks up all live in
 		// this layout, so it must be set before those lookups run.
 		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources r = getResources();
		// The parent class names come from a string array resource rather than from code, so
		// changing the navigation parents means editing that array.
		return r.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio462612_activity_title);
	}

	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	/**
	 * Receives the audio service's broadcasts through LocalBroadcastManager while the activity is
	 * started. All of them are dropped unless the service is playing this activity's playlist, and
	 * TRACK_CHANGED, although registered in onStart, matches none of the branches below and so has
	 * no effect.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlayingCurrentPlaylist is also false when the service is not bound yet or no
			// playlist exists, so broadcasts that arrive in those windows are ignored.
			if(!isPlayingCurrentPlaylist())
				return;

			if("com.cyreno.djremix.karnasusayang.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.STATE");
				intent.getIntExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);

				// The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other string, including a missing extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch(state) {
				// A new track is being prepared: the pause button is shown as if playing, and the
				// seek bar and elapsed time restart at zero before any position updates arrive.
				case Preparing:
					// The summary text might have changed, if so update it
					if(audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					stopTitleBlink();
					if(seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// onStop nulls seekBar, so a stop arriving after a restart looks the view up again
				// before resetting it.
				case Stopped:
					if(seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if(seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopTitleBlink();
					// The title is blanked only when it is not already the no-track text, so that
					// placeholder stays visible after a stop.
					if(statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				// updateControls rereads duration, position and title from the service and, while
				// it plays, schedules the once-a-second progress updater.
				case Playing:
					updateControls();
					// Hide the play button, show the pause button
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				case Paused:
					// Show the play button, hide the pause button
					updatePlayPauseButtons(false);

					// While paused the blinker toggles the elapsed-time label on and off; any
					// later Preparing, Stopped or Playing state calls stopTitleBlink and makes it
					// visible again.
					if(titleBlinker != null)
						titleBlinker.start();
					break;

				default:
					break;
				} 

				// Every state change redraws all rows so the adapter can show the new playing,
				// paused or stopped marker on the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();

			} else if("com.cyreno.djremix.karnasusayang.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;

				// Position updates are dropped when no seek bar is known; otherwise the same value
				// drives both the bar and the formatted elapsed-time label, with 0 used when the
				// extra is missing.
				if(seekBar != null) {
					seekPosition = intent.getIntExtra("com.cyreno.djremix.karnasusayang.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if("com.cyreno.djremix.karnasusayang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string; a real text is
				// blanked instead when the service is stopped and the title is not the no-track
				// string, matching the Stopped case above.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if(audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if("com.cyreno.djremix.karnasusayang.broadcast.ERROR".equals(action)){
				String errorText;
				errorText = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.ERROR_MESSAGE");
				// Only a non-null error message replaces the title; an error broadcast without a
				// message leaves the current title in place.
				if(errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(!"com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cyreno.djremix.karnasusayang.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager service's broadcasts. The loaded or expanded playlist is not
	 * sent in the intent; it is read from the static holder behind
	 * Audio462612_PlaylistManager.getLoadedPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist newPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				boolean needToUpdateService = true;

				// Only hand the loaded playlist to a service that has none
				// or is already using this playlist.
				if(audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))
					needToUpdateService = false;

				// The user's saved repeat and shuffle choices are read from preferences here and
				// written onto the loaded playlist, so whatever modes the stored file held are
				// replaced.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// A null result means nothing was loaded; the current playlist, the rows and the
				// service are then left untouched.
				newPlaylist = Audio462612_PlaylistManager.getLoadedPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;

					// Set the current repeat and shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist carries the service's current track into the new
					// playlist and hands it to the service when the service holds no playlist or
					// the same one.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist with the repeat and shuffle properties set.
					savePlaylist();

					// needToUpdateService was decided against the previous playlist before it was
					// replaced, so a service busy with a different playlist is not switched over.
					if(needToUpdateService) {
						if(audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}

					updateControls();

					// When the service is paused on this playlist, the elapsed-time blink is
					// resumed because updateControls stops it.
					if(audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(titleBlinker != null)
							titleBlinker.start();
					}
				}
			} else if("com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so a fresh one is expanded from the resource
				// arrays; the answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if("com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED except that nothing is saved here, because
				// expandPlaylist asked the manager to save after expanding, and controls are not
				// refreshed.
				Playlist newPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				boolean needToUpdateService = true;

				if(audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))
					needToUpdateService = false;

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				newPlaylist = Audio462612_PlaylistManager.getLoadedPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;

					// Set the current repeat and shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(needToUpdateService) {
						if(audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}
				}

				// The refresh spinner stops whether or not an expanded playlist was found.
				stopRefreshAnimation();
			} else if(!"com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The error broadcast carries a PlaylistStatus name; save and load errors are left
				// silent and only failed or cancelled expansion stops the refresh spinner.
				String statusString = intent.getStringExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf throws if the status extra is not the name of a PlaylistStatus
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
					case CANCELLED_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Build display string for text saying currently playing this song.
	 */
	private String describeItem(AudioItem item) {
		// Builds "title (artist, album, year)" from the parts that are present; for example title
		// "Song", no artist, album "Live" and year "1999" give "Song (Live, 1999)". Web links get
		// their URI appended after a space, an item without a title uses its URI alone, and the
		// result is always wrapped in the listening_to format string, so a null item yields that
		// format around an empty string.
		String string = "";

		if(item != null) {
			if(item.title != null && item.title.length() > 0) {
				String artistName, albumName, yearName;
				boolean haveAnyParts = false;

				artistName = item.artist;
				albumName = item.album;
				yearName = item.year;

				// The parentheses are added only if at least one of the three parts is non-empty,
				// so a bare title never gets an empty "()".
				haveAnyParts  = artistName != null && artistName.length() > 0;
				haveAnyParts |= albumName != null && albumName.length() > 0;
				haveAnyParts |= yearName != null && yearName.length() > 0;

				string = item.title;

				if(haveAnyParts) {
					string += " (";

					if(artistName != null && artistName.length() > 0) {
						string += artistName;

						if(albumName != null && albumName.length() > 0) {
							string += ", " + albumName;
						}
						if(yearName != null && yearName.length() > 0) {
							string += ", " + yearName;
						}
					} else {
						if(albumName != null && albumName.length() > 0) {
							string += albumName;
							if(yearName != null && yearName.length() > 0) {
								string += ", " + yearName;
							}
						} else {
							if(yearName != null && yearName.length() > 0)
								string += yearName;
						}
					}

					string += ")";
				}

				// Web links also show their address so a shared text can be followed.
				if(item.isWebLink()) {
					if(string.length() > 0)
						string += " ";
					string += item.uri;
				}

			} else {
				// If no title, use url
				if(item.uri != null && item.uri.length() > 0)
					string = item.uri;
			}
		}

		// Finally wrap the string
		string = getString(R.string.listening_to, string);

		return string;
	}

	// Permission request codes, also used as ringtone menu actions
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * Each constant is used both as the permission request code and as the pending action that
	 * onRequestPermissionsResult and ensureStoragePermissionThenSet map to a RingtoneManager type.
	 */
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, kept apart from the values 1 to 3 so
	 * onActivityResult can tell that result from the others.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private void showConfirmDialog(String messageText,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the button constant it
		// receives; back or touching outside calls the cancel listener instead.
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this);
		builder.setMessage(messageText)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private boolean canWriteSettings() {
		// Before Android M the write-settings permission is granted at install time, so only API
		// 23 and later need the runtime check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Asks the user to allow this app to modify system settings.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// The pending action and track survive the trip to the system settings screen in these
		// fields; onActivityResult reads them back when the user returns.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface aDialogInterface, int aInt) {
				switch(aInt) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The settings screen is opened for this app's own package so the user lands
					// on its write-settings toggle.
					intent.setData(Uri.parse("package:com.cyreno.djremix.karnasusayang"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					// Any button other than OK, like cancelling, drops the pending action so a
					// later result cannot act on it.
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface aDialogInterface) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Makes sure external storage may be written, then sets the track as
	 * ringtone, notification or alarm sound.
	 */
	private void ensureStoragePermissionThenSet(int requestCode,
			int trackIndex) {
		// Stored before any prompt because the grant arrives later in onRequestPermissionsResult,
		// which reads pendingTrackIndex rather than receiving the track.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionStatus = ContextCompat.checkSelfPermission(this, 
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the system says the user has already denied
			// the permission once; otherwise the system prompt is requested directly.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, 
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialogInterface, int aInt) {
						switch(aInt) {
						case DialogInterface.BUTTON_POSITIVE:
							// The pending request code doubles as the permission request code, so
							// onRequestPermissionsResult can pick the ringtone type from it.
							ActivityCompat.requestPermissions(Audio462612.this, 
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									pendingPermissionRequest);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, 
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						requestCode);
			}
		} else {
			// Permission is already held, so the work starts at once; the request code is mapped
			// to the matching RingtoneManager type and any other code does nothing.
			switch(requestCode) {
			case REQUEST_SET_RINGTONE:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Nothing is left waiting, so both pending values return to -1.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Starts the service that copies the track and sets it as the given
	 * ringtone type.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the track is not a live stream and, for ringtones only, that the device can make calls;
		// each failed check shows a long toast and stops. Only when all pass is SetRingtoneService
		// started with the item, the playlist folder and the ringtone type.
		boolean isStorageAvailable;
		isStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if(isStorageAvailable) {
			if(playlist != null) {
				AudioItem item;
				if(playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;

				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed on any device, but a ringtone
						// needs telephony, as reported by isPhoneCapable.
						if(!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent svcIntent;
							svcIntent = new Intent(this,
									SetRingtoneService.class);
							svcIntent.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.AUDIO_ITEM", item);
							svcIntent.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							svcIntent.putExtra("com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(svcIntent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage,
							this.getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreateRowMenu(ContextMenu menu, int position) {
		if(playlist != null) {
			if(playlist.isValidIndex(position)) {
				AudioItem item;

				item = playlist.getItem(position);
				if(item != null) {
					menu.setHeaderTitle(item.title);

					menu.add(Groups.TRACK_INFO,
							position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if(ringtoneMenuEnabled && isPhoneCapable()) {
					menu.add(Groups.RINGTONE,
						position, 0, R.string.audio_context_menu_ringtone);
				}
				if(notificationMenuEnabled) {
					menu.add(Groups.NOTIFICATION_SOUND,
						position, 0,
						R.string.audio_context_menu_notification_sound);
				}
				if(alarmMenuEnabled) {
				menu.add(Groups.ALARM_SOUND,
					position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if(shareMenuEnabled)
					menu.add(Groups.SHARE,
							position, 0, R.string.audio_context_menu_share);
				// PlaylistAdapter.addPlaybackAndCacheItems receives the playlist and both
				// services, which may be null while unbound, to add its own items for the same
				// position.
				PlaylistAdapter.addPlaybackAndCacheItems(menu, position, playlist, audioService, cacheService);
			}
		}
	}

	/**
	 * Each receiver field is non-null only while registered, between onStart and onStop; onStart
	 * uses null to decide whether to register again.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * At most one reconciliation runs at a time; syncCache cancels this one before starting the
	 * next and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;


	// Context menu groups
	private static class Groups {
		/**
		 * Group ids for the row context menu; TRACK_INFO is handled before the switch in
		 * onContextItemSelected and every other group goes through it.
		 */
		public static final int RINGTONE = 1;
		public static final int NOTIFICATION_SOUND = 2;
		public static final int ALARM_SOUND = 3;
		public static final int SHARE = 4;
		public static final int TRACK_INFO = 6;

		/**
		 * Playback and cache actions on a row, each matched by a case in onContextItemSelected.
		 */
		public static final int DOWNLOAD_AND_PLAY = 11;
		public static final int DOWNLOAD = 12;
		public static final int CANCEL_DOWNLOAD = 13;
		public static final int PLAY = 14;
		public static final int PLAY_TRACK = 15;
		public static final int PAUSE_TRACK = 16;
		public static final int STOP_TRACK = 17;
		public static final int RESET_POSITION = 18;
		public static final int DELETE_FILE = 19;
	}

	/**
	 * Runs on a worker thread, walks every track of the activity's playlist and corrects the cache
	 * service's records against the files on disk and the audio service's current state, returning
	 * a Boolean that says whether anything changed. onPostExecute redraws the rows only for a true
	 * result and only when the task was not cancelled.
	 */
	final class CacheSyncTask
		extends AsyncTask {

		/**
		 * Set by syncCache before execute; all reads go through this reference on the worker
		 * thread.
		 */
		Audio462612 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] parameters) {
			boolean updatedAny = false;
			Playlist lp = activity.playlist;

			// Nothing is checked until both the playlist and the cache service are present, and
			// the result is then false.
			if(lp != null && activity.cacheService != null) {
				boolean cacheEnabled, autoDownload;
				cacheEnabled = CacheSettings.isCacheEnabled();
				autoDownload = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null) {
					boolean isCurrentPlaylist;
					AudioItem playingItem;

					// The playing item comes from the service only when it holds this playlist;
					// otherwise AudioItem.empty() is compared, and the isCurrentPlaylist checks
					// below keep any row from counting as the playing one.
					isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if(isCurrentPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();

					boolean isCurrent;

					updatedAny = false;
					// Cancellation is checked once per track, so cancel(true) from syncCache or
					// onStop stops the walk early; a cancelled task never refreshes the rows.
					for(int i=0;i<trackCount;i++) {
						// Check if task was cancelled.
						if(isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							CacheItem cacheItem;
							CacheItem.CacheState state;
							String uri;

							uri = item.uri;
							isCurrent = item.matches(playingItem);

							if(activity.cacheService.isTracked(uri)) {
								cacheItem = activity.cacheService.getCacheItem(uri);

								// Check that downloaded items still exist and update
								// the cache index if they don't.
								if(cacheItem.completed) {
									// A record marked complete whose file has gone, or with the
									// cache turned off, is marked incomplete so the row no longer
									// shows it as downloaded.
									if(!(cacheEnabled && activity.cacheFileExists(uri))) {
										activity.cacheService.setCompleted(uri, false);
										updatedAny = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record not yet marked complete is confirmed if
									// its file exists and otherwise reset to NONE, and either way
									// counts as a change.
									if(cacheEnabled && activity.cacheFileExists(uri)) {
										activity.cacheService.setCompleted(uri, true);
									} else {
										// It's missing
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									updatedAny = true;
								}

								// Start queued downloads, and stop items that
								// are no longer playing.
								state = cacheItem.state;
								// With auto-download on, queued tracks start downloading here, but
								// only cacheable ones that are not live streams.
								if(autoDownload && state == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isCurrent)) {
									// Rows left in PLAYING or STREAMING that are not the service's
									// current item of this playlist are moved to STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updatedAny = true;
								}
							}

							// It's playing, set the new state
							if(isCurrentPlaylist && isCurrent) {
								AudioCacheService cacheService;
								CacheItem.CacheState newState;

								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										cacheService = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if(!activity.audioService.isPaused())
										continue;
									cacheService = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}

								cacheService.setStatus(uri, newState);
								updatedAny = true;
							}
						}
					}
				} else {
					// Without an audio service only the file checks run, with the same outcomes as
					// above: missing completed files are unmarked and DOWNLOADED records are
					// confirmed or reset.
					int trackCount = activity.playlist.size();
					updatedAny = false;
					for(int i=0;i<trackCount;i++) {
						// Check if task was cancelled.
						if(isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							CacheItem cacheItem;
							String uri;

							uri = item.uri;
							if(activity.cacheService.isTracked(uri)) {
								cacheItem = activity.cacheService.getCacheItem(uri);
								// Check that downloaded items still exist and update
								// the cache index if they don't.
								if(cacheItem.completed) {
									// A completed record whose file is present needs no change and
									// is skipped, so it does not set updatedAny.
									if(cacheEnabled && activity.cacheFileExists(uri))
										continue;

									activity.cacheService.setCompleted(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if(cacheEnabled && activity.cacheFileExists(uri)) {
										activity.cacheService.setCompleted(uri, true);
									} else {
										// It's missing
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								updatedAny = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			Boolean result = new Boolean(updatedAny);
			return result;

		}

		@Override
		protected void onPostExecute(Object object) {
			// The Boolean built at the end of doInBackground; a true value means some record
			// changed and the rows must be redrawn.
			Boolean result = (Boolean)object;

			if(!isCancelled()) {
				if(result.booleanValue()) {
					if(activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}

		}
	}

	/** Ends the lookup: the task and the item it looks up are dropped. */
	static void cancelTrackInfoLoad(Audio462612 owner) {
		// Only the references are dropped here; the task itself is not cancelled, unlike in the
		// progress dialog's cancel listener.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
	}

	/** The dialog that opens next shows its text from the top. */
	static void updateTrackInfoDialog(Audio462612 owner) {
		owner.trackInfoScrollY = 0;
	}

	/** onPrepareDialog fills the dialog's views, so nothing is left to prepare here. */
	static void prepareTrackInfoDialog(Audio462612 owner) {
	}

	/** Checks the rows against the cache once both the playlist and the cache service are here. */
	private void syncCache() {
		if(playlist == null || cacheService == null)
			return;
		// A running reconciliation is cancelled first so two tasks never write the cache index
		// together; a new task is then needed because an AsyncTask can be executed only once.
		if(cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private boolean cacheFileExists(String uri) {
		// False for a missing cache service or a null or empty URI; otherwise the file at the
		// cache service's path for that URI must exist.
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getCachePath(uri)).exists();
	}


	// Whether the ringtone, notification sound, alarm sound and share
	// menu items are shown.
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned as a toolbar action or
	 * removed.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Both colors start as the same ARGB literal and are replaced by applyToolbarColors in
	 * onCreate and again when the toolbar swatch is ready.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Texts shown by the track info dialog; showTrackInfo fills them, onPrepareDialog reads them,
	 * and they are carried across recreation through the saved state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;

	private AudioCacheApi cacheApi;

	/**
	 * May be replaced by the audio service's own instance when it holds the same playlist, or by
	 * the manager's loaded playlist, so other code must not keep an older reference.
	 */
	private Playlist playlist;

	// Activity object references.
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
	@Override
	public void run() {
		if(currentTimeView != null) {
			if(titleBlinkOn) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			titleBlinkOn = !titleBlinkOn;
		}
	}});
	private boolean titleBlinkOn = false;
	/**
	 * View references are looked up lazily; onStop and playTrack null some of them so the next
	 * setter finds them again.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton, pauseButton;
	private Toast toast = null;


	/**
	 * Created on the main thread with the activity, so runnables posted from task callbacks run
	 * where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	// Updates the seek bar and time text once a second while playing.
	private Runnable progressUpdater = new Runnable() {
	@Override
	public void run() {
		if(audioService == null)
			return;

		if(seekBar == null)
			return;

		int position;

		position = audioService.getCurrentPosition();
		// A position of -1 means the service has none; the label then reads 0:00 while the bar is
		// given -1, which ProgressBar clamps to its minimum.
		if(position != -1) {
			seekBar.setProgress(position);
			setCurrentTimeText(TimeFormatter.format(position));
		} else {
			seekBar.setProgress(position);
			setCurrentTimeText("0:00");
		}

		// The updater reschedules itself only while the service is playing, so a pause or stop
		// ends the loop until updateControls starts it again.
		if(audioService.isPlaying())
			seekBar.postDelayed(progressUpdater, ONE_SECOND);

	}};


	/**
	 * Mirrors the text last passed to setTrackTitle; comparing it with the no-track string decides
	 * whether later updates may overwrite the title, and it is restored from the saved state.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * audioServiceBinding is set before bindService so onStart does not bind twice while a
	 * connection is pending; onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;

	private ServiceConnection audioConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The binder carries a reference to the service instance, so this works only for a service
		// in the same process.
		ServiceBinder svcBinder = (ServiceBinder)service;
		audioService = (AudioService)svcBinder.serviceReference.get();
		audioServiceBound = true;

		updateControls();

		// A service that was already paused on this playlist resumes the elapsed-time blink, since
		// updateControls has just stopped it.
		if(audioService != null && isPlayingCurrentPlaylist()) {
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(titleBlinker != null) {
					titleBlinker.start();
				}
			}
		}


		if(playlist != null && audioService != null) {
			Playlist p;

			p = audioService.getPlaylist();
			// A service playlist with no tracks counts as empty, so it is replaced below by this
			// activity's playlist.
			if(p != null && p.size() != 0) {
				// Use the service's copy when it holds the same playlist.
				if(playlist.isSamePlaylist(p)) {
					// Adopting the service's instance means the activity and the service share one
					// current index and playback state from here on.
					playlist = p;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(p);
				}
			} else {
				// We just replace the entire playlist
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
			}

			// An explicit track from the intent wins over a pending play from track 0. Both are
			// cleared so they run only once. As in refreshPlaylistView, only a stopped service,
			// or one paused on another playlist, starts playing.
			boolean mayPlay = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
			// autoPlayTrack comes from the launching intent; -1 means no track was requested.
			if(autoPlayTrack >= 0) {
				if(mayPlay)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else {
				if(pendingAutoPlay) {
					if(mayPlay)
						playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		// Indicators are redrawn from preferences now that getShuffleMode and getRepeatMode can
		// also reach the service.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Only the flag is cleared; the audioService reference stays until onDestroy.
		audioServiceBound = false;
	}};

	private ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder svcBinder = (ServiceBinder)service;
		// The cache service must be connected before syncCache can start; syncCache returns early
		// while cacheService is null.
		cacheService = (AudioCacheService)svcBinder.serviceReference.get();
		cacheBound = true;

		// The shared cache index file is selected first and the entries of this activity's own
		// older file are merged into it and deleted; syncCache runs last so the task reads the
		// merged index.
		cacheService.setCurrentFile("audio_cache.dat");
		cacheService.mergeAndDelete("Audio462612_cache.dat");
		syncCache();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// cacheService itself stays set until onStop clears it; only cacheApi is dropped here.
		cacheBound = false;
		cacheApi = null;
	}};

	private void loadPlaylist(long maxPlaylistAge) {
		// Asks the playlist manager service to load PLAYLIST_FILENAME, passing a maximum age in
		// milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent svcIntent;

		// Fire an intent for the load action
		svcIntent = new Intent("com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.action.LOAD", null, this,
				Audio462612_PlaylistManager.class);
		svcIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		svcIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAge);
		startService(svcIntent);
	}

	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Holds the display rotation recorded in onCreate, or -1 when no display was found.
	 */
	private int lastRotation = -1;
	/**
	 * True when a refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu starts it then, and it is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * True while the track info dialog is meant to be open; set by showTrackInfo and cleared by
	 * the dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; the progress dialog's prepare step starts a lookup for
	 * it and it is saved so a lookup can restart after recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the HTML listener, which may run off the main thread, hence volatile; isNewHtml
	 * skips a new lookup for a URI that matches it.
	 */
	volatile String lastBadHtml;


	private View trackInfoView ;
	int trackInfoScrollY;

	/**
	 * Whether the playlist comes from the manager service rather than straight from resources;
	 * onStop, onRestart and the saved state all read it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set while the activity hands back a non-configuration instance during a configuration change
	 * and cleared in onPause.
	 */
	private boolean retainingInstance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean retainingInfo;

		// super.onCreate runs first so the layout exists before the stub and views below are
		// looked up.
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio462612_activity_title);

		// Inflate the music controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflated = viewStub.inflate();
			if(inflated == null)
				viewStub.setVisibility(View.GONE);
		}

		// Find the media controller view objects.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
			playButton.setOnClickListener(this);


		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton v;

		v = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(v != null)
			v.setOnClickListener(this);

		v = (ImageButton)findViewById(R.id.indicator_repeat);
		if(v != null)
			v.setOnClickListener(this);


		// The recycler must be present in the layout; many later methods call getAdapter on it
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the accent color has not been resolved yet.
		if(accentColor == -1) {
			accentColor = ColorUtils.getAccentColor(this);
		}

		// retainingInfo is true when the track info dialog was showing or an item was being looked
		// up, which makes the playlist load below pass a maximum age of 0 instead of one day.
		if(savedInstanceState != null) {
			retainingInfo = savedInstanceState.getBoolean(Keys.SHOWING_TRACK_INFO);
			showingTrackInfo = retainingInfo;
			lastBadHtml = savedInstanceState.getString(Keys.LAST_BAD_HTML);

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(Keys.TRACK_INFO_ITEM);
			if(trackInfoItem != null)
				retainingInfo = true;

			trackInfoTitle = savedInstanceState.getString(Keys.TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(Keys.TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(Keys.TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(Keys.TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(Keys.TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(Keys.TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(Keys.TRACK_INFO_SCROLL_POSITION, 0);

			statusText = savedInstanceState.getString(Keys.STATUS_TEXT);
			// The restored title is shown at once, before either service has connected.
			if(statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(Keys.START_PROGRESS_WHEN_VIEW_READY);
			needRefreshAction = savedInstanceState.getBoolean(Keys.NEED_REFRESH_MENU_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(Keys.PLAYLIST_EXPANDABLE);
		} else {
			retainingInfo = false;
		}

		Intent intent = getIntent();
		if(intent != null) {
			// A negative extra or no extra leaves autoPlayTrack at -1; a requested track is played
			// once the service is connected and the playlist is ready.
			autoPlayTrack = intent.getIntExtra(Keys.AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only an explicit track from the intent can auto-play; the play-from-zero path stays off.
		pendingAutoPlay = false;

		// A load or expansion already in progress, for example across a rotation, must not be
		// started twice; its broadcast will deliver the playlist instead.
		if(!Audio462612_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio462612_track_types,
					R.array.Audio462612_track_files);

			if(playlistExpandable) {
				needRefreshAction = true;
				// A fresh start accepts a saved file up to ONE_DAY old, 86,400,000 ms; when
				// restoring track info, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !retainingInfo ? ONE_DAY : 0);
			} else {
				Playlist.PlaylistBuilder builder;

				builder = new Playlist.PlaylistBuilder(this);
				// The same key string is used by expandPlaylist, so both ways of building this
				// playlist give it the same key.
				builder.key = "Audio462612/playlist_890082_781143_462612";
				builder = builder.fromResources(this,
						R.array.Audio462612_track_files,
						R.array.Audio462612_track_titles,
						R.array.Audio462612_track_descriptions,
						R.array.Audio462612_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			if(savedInstanceState == null) {
				// Without saved state the expandable flag was never set, so it is recomputed here;
				// a running expansion also gets its spinner back.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio462612_track_types, R.array.Audio462612_track_files);
			}
			if(Audio462612_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null)
			lastRotation = display.getRotation();

		// -1 makes applyToolbarColors take the controls' colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids are those in Dialogs; onPrepareDialog fills each dialog every time it is
		// shown.
		switch(id) {
		case Dialogs.TRACK_INFO_DIALOG:
		{
			LayoutInflater li;

			li = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView because onPrepareDialog fills its fields
			// and onSaveInstanceState reads its scroll position.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder;

			builder = new AlertDialog.Builder(this);
			return builder.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			}).create();
		}

		case Dialogs.GETTING_TRACK_INFO_DIALOG:
			ProgressDialog trackInfoDlg;

 			trackInfoDlg = new ProgressDialog(this);
 			trackInfoDlg.setMessage(getString(R.string.getting_track_info));
 			trackInfoDlg.setIndeterminate(true);
 			// Cancelling the progress dialog aborts the running lookup and removes the dialog so
 			// it is built fresh next time; with no task running the dialog only closes.
 			trackInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel async task, clear item
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(Dialogs.GETTING_TRACK_INFO_DIALOG);
					}
				}});
 			return trackInfoDlg;

		default:
			return super.onCreateDialog(id);
		}
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned as an action or removed, and the refresh item is kept only when
		// needRefreshAction is set.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		boolean added = false;
		if(shareActionEnabled) {
			MenuItem menuItem;
			menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that refreshMenuItem is
			// known.
			if(startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;


			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, added);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is reread on every start so changes made elsewhere apply.
		playerType = PodcastPreferences.getPlayerType(this);

		Intent bindIntent;

		// Bind to the audio service
		if(!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			bindIntent = new Intent("com.cyreno.djremix.karnasusayang.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered only when the field is null, which onStop restores, so each
		// start registers each one once.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyreno.djremix.karnasusayang.broadcast.STATE_CHANGED");
			filter.addAction("com.cyreno.djremix.karnasusayang.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyreno.djremix.karnasusayang.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyreno.djremix.karnasusayang.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyreno.djremix.karnasusayang.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyreno.djremix.karnasusayang.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyreno.djremix.karnasusayang.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		// The service is usually not connected yet, so the controls first show the no-track state;
		// onServiceConnected calls updateControls again.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving or
		// expanding, which would write the same file.
		if(playlistExpandable && !Audio462612_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Either flag means a bindService call is outstanding, so unbinding is needed even if the
		// connection never completed.
		if(audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		if(audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so the next setters look them up again after the activity restarts.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}


	@Override
	public void onRowClick(int index) {
		// A negative index means no valid row and is ignored.
		if(index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		Intent serviceIntent;

		if(view != null) {
			int id;
			id = view.getId();
			// Play hands the service this playlist and asks it to play the playlist's current
			// index, or 0 without a playlist; nothing happens until the service is connected.
			if(id == R.id.play) {
				// Start the audio service
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					serviceIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if(id == R.id.prev) {
				// When the service plays this playlist the step goes through the service;
				// otherwise only the playlist's current index moves and the rows are redrawn,
				// without starting playback.
				if(isPlayingCurrentPlaylist()) {
					serviceIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if(playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					serviceIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				// If we clicked it, then the shuffle mode is the opposite!
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));

				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Each tap steps the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// with a matching toast.
				Playlist.RepeatMode mode = getRepeatMode();

				// Off, One track, All tracks
				int message;
				switch(mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					message = R.string.repeating_current_song;
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					message = R.string.repeating_all_songs;
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					message = R.string.repeat_is_off;
					break;

				default:
					return;
				}

				setRepeatMode(mode, getString(message));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent serviceIntent;
		// The item id is the row position set in onCreateRowMenu and the group id selects the
		// action; -1 is passed to the superclass.
		int selector = item.getItemId();

		if(selector != -1) {
			int groupId = item.getGroupId();

			// Track info dialog
			if(groupId == Groups.TRACK_INFO) {
				// Showing the progress dialog triggers onPrepareDialog, which starts the lookup
				// for trackInfoItem.
				if(playlist != null) {
					AudioItem item_i;
					item_i = playlist.getItem(selector);
					if(item_i != null) {
						item_i.type.isLiveStream();
						trackInfoItem = item_i;
						showDialog(Dialogs.GETTING_TRACK_INFO_DIALOG);
					}
				}
				return true;
			}

			boolean logEvent = false;
			switch (groupId) {
			// Ringtone setting
			case Groups.RINGTONE:
				// Each sound type first needs write-settings access on API 23 and later, then
				// storage permission, then starts SetRingtoneService; the write-settings path
				// resumes in onActivityResult.
				if(ringtoneMenuEnabled) {
					if(canWriteSettings()) {
						ensureStoragePermissionThenSet(REQUEST_SET_RINGTONE, selector);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, selector);
					}
				}
				break;

			// Notification sound setting
			case Groups.NOTIFICATION_SOUND:
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						ensureStoragePermissionThenSet(REQUEST_SET_NOTIFICATION_SOUND, selector);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, selector);
					}
				}
				break;

			// Alarm sound setting
			case Groups.ALARM_SOUND:
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						ensureStoragePermissionThenSet(REQUEST_SET_ALARM_SOUND, selector);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, selector);
					}
				}
				break;

			// Share artist/track/album display name string over external shares
			case Groups.SHARE:
				if(shareMenuEnabled) {
					Intent activityIntent = null;
					if(playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(selector);
						if(audioItem != null) {
							String shareContent;
							shareContent = describeItem(audioItem);

							// An empty description is replaced by the listening_to text around the
							// theme name of the accent color.
							if(shareContent.length() == 0) {
								shareContent = getString(R.string.listening_to,
								ColorUtils.getThemeName(Audio462612.this, accentColor));
							}
							activityIntent = new Intent(Intent.ACTION_SEND);
							activityIntent.setType("text/plain");
							activityIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(activityIntent != null)
						startActivity(activityIntent);
				}
				break;

			// Download the item and play it when done
			case Groups.DOWNLOAD_AND_PLAY:
				if(playlist != null) {
					AudioItem item_i;
					item_i = playlist.getItem(selector);
					// Only cacheable tracks that are not live streams can be downloaded.
					if(item_i != null && item_i.isCacheable() && !item_i.type.isLiveStream()) {
						int identity;
						// Each PendingIntent gets its own request code from IdGenerator, because
						// getService with flags 0 hands back an existing PendingIntent for an
						// equal intent and request code, whose old extras would then be sent.
						identity = IdGenerator.nextId();

						Playlist currentPlaylist = playlist;
						String title = item_i.title;

						Intent playIntent;
						playIntent = new Intent("com.cyreno.djremix.karnasusayang.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX", selector);
						playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYER_TYPE", 0);

						if(currentPlaylist != null)
							playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_ID",
									currentPlaylist.id);

						playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_MANAGER_PREFIX",
								Audio462612_PlaylistManager.getActionPrefix());

						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TITLE", title);
						}

						// A second PendingIntent that reloads the playlist file is nested in the
						// play intent.
						serviceIntent = Audio462612_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), serviceIntent, 0));

						PendingIntent autoPlay = PendingIntent.getService(this, identity, playIntent, 0);

						if(autoPlay != null) {
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD intent carrying the same URI and
							// autoplay intent.
							if(cacheService != null) {
								cacheService.startDownload(item_i.uri, false, true, autoPlay);
							} else {
								Intent cacheIntent;

								cacheIntent = new Intent("com.cyreno.djremix.karnasusayang.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", item_i.uri);
								cacheIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY_INTENT", autoPlay);
								startService(cacheIntent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download the item
			case Groups.DOWNLOAD:
				if(playlist != null) {
					AudioItem item_i;
					item_i = playlist.getItem(selector);
					if(item_i != null && item_i.isCacheable() && !item_i.type.isLiveStream()) {
						if(cacheService != null) {
							cacheService.downloadFile(item_i.uri);
						} else {
							Intent cacheIntent;

							cacheIntent = new Intent("com.cyreno.djremix.karnasusayang.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", item_i.uri);
							cacheIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			// Cancel an active download
			case Groups.CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; with none the selection does nothing.
				if(playlist != null && cacheService != null) {
					AudioItem item_i;
					item_i = playlist.getItem(selector);
					if(item_i != null) {
						cacheService.cancelDownload(item_i.uri);
					}
				}
				break;

			case Groups.PLAY:
			case Groups.PLAY_TRACK:
				playTrack(selector);
				logEvent = true;
				break;

			case Groups.PAUSE_TRACK:
				// Pause, and stop below, act only when the row is the current track of the
				// playlist the service holds, and they turn off auto-resume first.
				if(audioService != null && playlist != null) {
					if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(selector)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						serviceIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			case Groups.STOP_TRACK:
				if(audioService != null && playlist != null) {
					if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(selector)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						serviceIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			// Rewind the track to the start
			case Groups.RESET_POSITION:
				if(audioService != null && playlist != null) {
					boolean updated = false;
					// The current track is rewound in the player and its saved progress cleared;
					// any other row only has its saved cache progress cleared, which needs a bound
					// cache service.
					if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(selector)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);
						if(cacheService != null)
							cacheService.setProgress(playlist.uriAt(selector), 0);
						updated = true;
					} else if(cacheService != null) {
						cacheService.setProgress(playlist.uriAt(selector), 0);
						updated = true;
					}

					if(updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Delete the cached file
			case Groups.DELETE_FILE:
				if(playlist != null) {
					AudioItem item_i;
					item_i = playlist.getItem(selector);
					if(item_i != null) {
						if(cacheService != null) {
							cacheService.deleteCachedFile(item_i.uri);
						} else {
							Intent cacheIntent;

							cacheIntent = new Intent("com.cyreno.djremix.karnasusayang.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.FROM_URI", item_i.uri);
							startService(cacheIntent);
						}

					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			if(logEvent) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: the saved action resumes only if access is
		// now granted and both pending values are set, and is dropped otherwise.
		if(requestCode == REQUEST_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					ensureStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is one of the REQUEST_SET values; an empty grantResults array counts as
		// denied, and other codes go to the superclass.
		switch(requestCode) {
		case REQUEST_SET_RINGTONE:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_SET_ALARM_SOUND:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared after every result, granted or not, so a stale track index can never be reused.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound, a playlist exists and the service holds the same
		// playlist by isSamePlaylist; it does not check whether anything is playing.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;

	}

	/**
	 * Points the service at the loaded playlist, carrying over the
	 * service's current track when it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service holds a different instance, it must at least be the same
				// playlist, or the service is left alone.
				if(!servicePlaylist.isSameInstance(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept if it still points at the item being played;
					// otherwise the item is searched in the new playlist, first as an item and
					// then by URI. For example, if index 3 now holds another track and the played
					// one sits at 5, indexOf returns 5.
					if(trackIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if(trackIndex == -1)
								trackIndex = newPlaylist.indexOf(currentItem.uri);
						} else {
							trackIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist takes the service's playback state so the rows show the right
				// marker.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void playTrack(int index) {
		// The index is set before handing over the playlist so the service sees the chosen track
		// as current.
		if(playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Nothing is sent unless the adapter has an item at that index and the service is
		// connected.
		if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			serviceIntent.putExtra("com.cyreno.djremix.karnasusayang.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			trackTitleView = null;
			// If the binding was lost, the same play intent is bound again and updateControls is
			// left to onServiceConnected.
			if(!audioServiceBound) {
				audioServiceBinding = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void expandPlaylist() {
		// Asks the playlist manager to expand the four resource arrays into PLAYLIST_FILENAME and
		// save it; the answer arrives as PLAYLIST_EXPANDED.
		Intent svcIntent = new Intent("com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio462612_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio462612/playlist_890082_781143_462612";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The static holder is seeded with an empty playlist carrying the key, modes and class
		// name before the service starts.
		Audio462612_PlaylistManager.setLoadedPlaylist(builder.build());

		svcIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio462612_track_files);
		svcIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio462612_track_titles);
		svcIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio462612_track_descriptions);
		svcIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio462612_track_types);
		svcIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		svcIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svcIntent);

		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The playlist is handed to the manager through its static holder, which is set before the
		// service is started so the save finds it.
		Intent svcIntent = new Intent("com.cyreno.djremix.karnasusayang.Audio462612.PlaylistManager.action.SAVE",
				null, this, Audio462612_PlaylistManager.class);
		svcIntent.putExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio462612_PlaylistManager.setLoadedPlaylist(playlist);
		startService(svcIntent);
	}

	private void saveListState() {
		if(layoutManager != null) {
			// -1 means no row is fully visible, so the first row is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					if(playlist != null) {
						// Position, playback state name and current index go to this activity's
						// private preferences, a different file from getPrefs; commit writes them
						// synchronously.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshPlaylistView() {
		if(recyclerView == null)
			return;
		// Each refresh rechecks the cache records against the current playlist.
		syncCache();

		if(recyclerView.getAdapter() == null) {
			// The adapter is created once and later only given the new playlist, so the recycler
			// keeps its adapter instance.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio462612));
		}  else {
			PlaylistAdapter adapter;

			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll back to the saved list position.
		int listIndex;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			// Scrolls back to the row saved by saveListState, or the top when none was saved.
			listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start a requested track if the service is stopped, or paused
		// on another playlist.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean isSameAsPlaying;
				isSameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// A stopped service, or one paused on another playlist, starts the requested
				// track; a service paused on this playlist keeps its place, and the request is
				// consumed either way.
				if(audioService.isStopped() || audioService.isPaused() && !isSameAsPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if(!pendingAutoPlay)
					return;

				boolean isSameAsPlaying;
				isSameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !isSameAsPlaying) {
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
		}
	}

	private void startRefreshAnimation() {
		boolean loadNow = false;

		// Without a menu item yet, the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu and the saved state.
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			loadNow = true;
		}

		// Without a menu item yet, start the animation once the menu is created.
		startProgressWhenReady = loadNow;
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			// Collapsing the refresh item's action view ends the spinner, and any request waiting
			// for the menu is dropped.
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}


	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named preferences file, separate from the
		// activity-private file used for list state.
		SharedPreferences prefs = getSharedPreferences(Keys.PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return prefs;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			// The stored name defaults to SEQUENTIAL; valueOf throws if the file holds a name that
			// is not a ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(Keys.PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// The playlist, service and SEQUENTIAL fallbacks apply only when no preferences object was
		// returned.
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		// Turning shuffle on reshuffles the activity's playlist immediately.
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist p = null;
		if(audioService != null) {
			p = audioService.getPlaylist();
		}
		if(p != null) {
			p.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when hasSameOrder says its order differs
				// from the activity's; when both are one instance, as after onServiceConnected
				// adopts the service's copy, it is not shuffled a second time.
				if(playlist != null ? !p.hasSameOrder(playlist) : true)
					p.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// The mode is saved so later getShuffleMode calls and the options menu check marks
				// follow it.
				editor.putString(Keys.PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if(toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton iconView;
		iconView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(iconView != null) {
			Drawable resource;
			int color = -1;
			// Sequential shows the shuffle icon in the inactive color; shuffle keeps the current
			// icon and uses the active color.
			switch(mode) {
			case SEQUENTIAL:
				resource =
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				iconView.setImageDrawable(resource);
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				resource =
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				iconView.setImageDrawable(resource);
				iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			// The stored name defaults to OFF; valueOf throws if the file holds a name that is not
			// a RepeatMode constant.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(Keys.REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		// The service gets the mode through its setter while the activity's playlist field is
		// written directly, so both follow the same choice.
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(Keys.REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if(toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iconView;
		iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if(iconView != null) {
			Drawable resource;
			int color = -1;
			// OFF shows the plain repeat icon in the inactive color; ALL_TRACKS and ONE_TRACK use
			// the active color, with ONE_TRACK switching to the repeat-one icon.
			switch(mode) {
			case OFF:
				resource =
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				iconView.setImageDrawable(resource);
				color = inactiveColor;
				break;

			case ALL_TRACKS:
				resource =
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				iconView.setImageDrawable(resource);
				iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			case ONE_TRACK:
				resource =
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				iconView.setImageDrawable(resource);
				color = activeColor;
				break;

			default:
				resource =
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				iconView.setImageDrawable(resource);
				iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

		iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		// Only the three RingtoneManager types used in this class are named; any other value
		// throws IllegalArgumentException.
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " +
					ringtoneType);
		}
		return typeName;
	}

	private boolean isPhoneCapable() {
		// A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE, as on devices
		// without telephony, returns false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Applies the toolbar's foreground colors to the music controls. Passing
	 * -1 takes the color from the toolbar theme.
	 */
	private void applyToolbarColors(int color) {
		// When -1 is passed and the theme has no toolbar theme, activeColor keeps whatever value
		// it had before.
		if(color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeResId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		// The inactive color equals the active one unless a toolbar theme exists, in which case
		// getInactiveColor derives it from the active color.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setTextColor(activeColor);

		TextView currentView = (TextView)findViewById(R.id.time_current);
		if(currentView != null)
			currentView.setTextColor(activeColor);

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if(prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if(nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start inactive here; updateShuffleIndicator and updateRepeatIndicator
		// retint them from the current modes.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView)findViewById(R.id.time_total);
		if(totalView != null)
			totalView.setTextColor(activeColor);
	}

	/**
	 * -1 means not resolved yet; onCreate fills it from the theme, and the share fallbacks read
	 * it.
	 */
	int accentColor = -1;
	/**
	 * -1 in both pending fields means no ringtone action is waiting for a permission.
	 */
	private int pendingTrackIndex = -1;
	private int pendingPermissionRequest = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * -1 means no track was requested by the launching intent; pendingAutoPlay asks instead for
	 * track 0 once the service and playlist are ready.
	 */
	private int autoPlayTrack = -1;
	private boolean pendingAutoPlay;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshPlaylistView can scroll back to it.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart an expandable playlist follows the manager's last status: EXPANDED
		// expands again, SAVED reloads the file with a one-day maximum age, and any other status
		// does nothing.
		if(playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio462612_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
				loadPlaylist(ONE_DAY);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(trackInfoItem != null)
			outState.putParcelable(Keys.TRACK_INFO_ITEM, trackInfoItem);
		outState.putString(Keys.LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(Keys.SHOWING_TRACK_INFO, showingTrackInfo);

		// The dialog's scroll position is read only while it is showing; otherwise the field's
		// last value is not saved and onCreate restores 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(Keys.TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
			}
		}

		outState.putString(Keys.TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(Keys.TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(Keys.TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(Keys.TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(Keys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(Keys.TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(Keys.START_PROGRESS_WHEN_VIEW_READY, startProgressWhenReady);
		outState.putBoolean(Keys.NEED_REFRESH_MENU_ACTION, needRefreshAction);
		outState.putBoolean(Keys.PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(Keys.STATUS_TEXT, statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means the swatch gave no background, so the controls keep their own; the foreground
		// color is applied either way.
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onDestroy() {
		// A lookup still running is cancelled so it does not post results to a destroyed activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;

		switch(item.getItemId()) {
		case R.id.share:
			Intent activityIntent = null;
			String shareContent = "";

			// The service's now-playing text is preferred when a track is loaded and the text is
			// not the no-track string, and web links add their URI; otherwise the playlist's
			// current item is described.
			if(audioService != null && audioService.isTrackLoaded()) {
				String currentTitle;

				currentTitle = audioService.getNowPlayingText();
				if(currentTitle != null &&
						currentTitle.length() > 0 &&
						!currentTitle.equals(getString(R.string.no_track))) {
					shareContent = getString(R.string.listening_to, currentTitle);
				}

				AudioItem audioItem;
				audioItem = audioService.getCurrentItem();
				if(audioItem != null) {
					if(audioItem.isWebLink()) {
						if(shareContent.length() > 0)
							shareContent += " ";
						shareContent += audioItem.uri;
					}
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem;
				audioItem = playlist.getCurrentItem();

				shareContent = describeItem(audioItem);

			}

			// With nothing to describe, the listening_to text uses the theme name of the accent
			// color.
			if(shareContent.length() == 0) {
				shareContent = getString(R.string.listening_to,
					ColorUtils.getThemeName(this, accentColor));
			}

			activityIntent = new Intent(Intent.ACTION_SEND);
			activityIntent.setType("text/plain");
			activityIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);

			startActivity(activityIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;


		case R.id.refresh:
			// The list position is saved before the playlist is rebuilt so the view can return to
			// it.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.stop:
			Intent intent;
			if(audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		if(handled)
			return true;

		// Items not handled above, including the two shuffle items, go on to the superclass.
		boolean val = super.onOptionsItemSelected(item);
		if(val)
			return true;
		return false;
  }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				// Check marks in the shuffle and repeat submenus are set from the saved
				// preferences each time the menu is prepared.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch(getRepeatMode()) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private static String getEventName() {
		// Lowercasing "Audio" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The track info dialog fills its title, falling back to track_has_no_title, then shows
		// each optional field with its heading and divider only when the field is non-empty.
		if(id == Dialogs.TRACK_INFO_DIALOG) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView view;

				view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(view != null) {
					String title = trackInfoTitle;

					if(title == null || title.length() == 0)
						title = getString(R.string.track_has_no_title);

					view.setText(title);
				}

				View headerView, dividerView;
				TextView fieldView;

				headerView = trackInfoView.findViewById(R.id.artist_heading);
				dividerView = trackInfoView.findViewById(R.id.artist_line);
				fieldView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(headerView != null) headerView.setVisibility(View.VISIBLE);
					if(dividerView != null) dividerView.setVisibility(View.VISIBLE);
					if(fieldView != null) {
						fieldView.setText(trackInfoArtist);
						fieldView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headerView != null) headerView.setVisibility(View.GONE);
					if(dividerView != null) dividerView.setVisibility(View.GONE);
					if(fieldView != null) fieldView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				fieldView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(headerView != null) headerView.setVisibility(View.VISIBLE);
					if(dividerView != null) dividerView.setVisibility(View.VISIBLE);
					if(fieldView != null) {
						fieldView.setText(trackInfoAlbum);
						fieldView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headerView != null) headerView.setVisibility(View.GONE);
					if(dividerView != null) dividerView.setVisibility(View.GONE);
					if(fieldView != null) fieldView.setVisibility(View.GONE);
				}


				headerView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				fieldView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(headerView != null) headerView.setVisibility(View.VISIBLE);
					if(dividerView != null) dividerView.setVisibility(View.VISIBLE);
					if(fieldView != null) {
						fieldView.setText(trackInfoYear);
						fieldView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headerView != null) headerView.setVisibility(View.GONE);
					if(dividerView != null) dividerView.setVisibility(View.GONE);
					if(fieldView != null) fieldView.setVisibility(View.GONE);
				}


				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				fieldView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(headerView != null) headerView.setVisibility(View.VISIBLE);
					if(dividerView != null) dividerView.setVisibility(View.VISIBLE);
					if(fieldView != null) {
						fieldView.setText(trackInfoShoutcast);
						fieldView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headerView != null) headerView.setVisibility(View.GONE);
					if(dividerView != null) dividerView.setVisibility(View.GONE);
					if(fieldView != null) fieldView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				fieldView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(headerView != null) headerView.setVisibility(View.VISIBLE);
					if(dividerView != null) dividerView.setVisibility(View.VISIBLE);
					if(fieldView != null) {
						fieldView.setText(trackInfoDescription);
						fieldView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Scrolling is posted so it runs after the description text has been
							// laid out, otherwise the saved offset could not be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY); } });
						}
					}
				} else {
					if(headerView != null) headerView.setVisibility(View.GONE);
					if(dividerView != null) dividerView.setVisibility(View.GONE);
					if(fieldView != null) fieldView.setVisibility(View.GONE);
				}
			}
		} else if(id == Dialogs.GETTING_TRACK_INFO_DIALOG) {
			final AudioItem item = trackInfoItem;
			if(item != null) {
				// Start a task to load the track info.
				if(item.type.isLiveStream()) {
					if(isNewHtml(item.uri)) {
						trackInfoItem = item;
						// Streams that do not answer are remembered in lastBadHtml by the listener.
						HtmlLoadTask task = new HtmlLoadTask(new Audio462612HtmlListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						handler.post(new Audio462612TrackInfoRunnable(this, item));
					}
				} else {
					trackInfoItem = item;
					LoadCallback callback = new Audio462612LoadCallback(this, item);

					// Assets are opened from the playlist's folder when it is set, so folder
					// "audio" and URI "a.mp3" open "audio/a.mp3"; other items load through
					// ContentLoadTask.
					if(item.isAsset()) {
						AssetInfoTask task;
						task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try {
							String uri = item.uri;
							String baseFolder = playlist.folder;

							if(baseFolder != null && !"".equals(baseFolder))
								uri = baseFolder + "/" + item.uri;

							AssetFileDescriptor fd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch(IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null) {
								handler.post(new Audio462612ToastRunnable(this));
							}
						}

					} else {
						ContentLoadTask task;
						task = new ContentLoadTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to look up the progress dialog is removed through a posted
				// runnable, after the prepare call has returned.
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(Dialogs.GETTING_TRACK_INFO_DIALOG); } });
					}
			}
		}
	}


	/**
	 * Returns false for a URI whose HTML previously failed to load.
	 */
	private boolean isNewHtml(String uri) {
		// False for a null URI as well as for the URI stored in lastBadHtml.
		return (uri != null && !uri.equals(lastBadHtml)) ? true : false;
	}

	void showTrackInfo(final AudioItem item, final DialogResult results) {
		// The lookup is finished, so the task and item are dropped at once; the dialog work is
		// posted to the main thread.
		trackInfoTask = null;
		trackInfoItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Dialogs.GETTING_TRACK_INFO_DIALOG);

					// Process the dialog results
					String infoString = "";
					// Stream statistics are used only when results are non-null and not the object
					// returned by DialogResult.empty(); otherwise just the item title and
					// description are shown.
					if(results != null && results != DialogResult.empty()) {
						String newline = System.getProperty("line.separator");

						// A known stream title is placed after two line breaks below the track
						// title.
						if(results.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline +
									results.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online; the listener, peak, maximum and
						// bitrate lines follow, one per line.
						infoString += getString(results.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						infoString += newline;
						infoString += getString(R.string.metadata_current_listeners,
								results.currentListeners, results.uniqueListeners);
						infoString += newline;
						infoString += getString(R.string.metadata_peak_listeners,
								results.peakListeners);
						infoString += newline;
						infoString += getString(R.string.metadata_max_listeners,
								results.maxListeners);
						infoString += newline;
						infoString += getString(R.string.metadata_bitrate,
								results.bitrate);


					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = infoString;
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for this lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Dialogs.TRACK_INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private void updateControls() {
		// The seek bar is looked up on every call, and without it nothing else is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar == null) {
			return;
		}

		// When the service is not connected or plays another playlist, every control shows the
		// idle no-track state and the rows are redrawn.
		if(audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTitleBlink();

			RecyclerView.Adapter adapter;
			adapter = recyclerView.getAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();

			return;
		}

		int progress;
		seekBar.setEnabled(true);

		if(!audioService.isTrackLoaded()) {
			seekBar.setProgress(0);
		} else {
			// The bar's maximum is the track duration, so progress values and seekTo use the same
			// units as getCurrentPosition.
			seekBar.setMax(audioService.getDuration());
			// The title is taken from the service only when it is unset or still the no-track
			// string, keeping any text a broadcast set.
			if(trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			String value;
			progress =  audioService.getCurrentPosition();
			if(progress != -1) {
				seekBar.setProgress(progress);
				value =  TimeFormatter.format(progress);
			} else {
				seekBar.setProgress(0);
				value =  "0:00";
			}
			setCurrentTimeText(value);

			progress = audioService.getDuration();
			value = (progress != -1) ? TimeFormatter.format(progress) : "0:00";
			setTotalTimeText(value);


			// Starts the once-a-second updater, which keeps rescheduling itself while the service
			// plays.
			if(audioService.isPlaying())
				// Schedule the updater to start.
				seekBar.postDelayed(progressUpdater, ONE_SECOND);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if(fromUser && audioService != null) {
					// Only jump if we're still playing the item
					if(isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) { }

			@Override
			public void onStopTrackingTouch(SeekBar bar) { }
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void setTotalTimeText(String text) {
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the title view cannot be found, so the text is still
		// saved and compared later.
		statusText = text;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean state;

		// The pause button shows only when playing and the service holds this playlist; exactly
		// one of the two buttons is visible.
		state = (isPlaying && isPlayingCurrentPlaylist());
		// Hide the play button and show the pause button while playing
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null) {
			if(state)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null) {
			if(state)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Show a toast message, reusing one toast
	 */
	private void showToast(String message) {
		// One Toast is reused so quick taps replace its text instead of queuing several toasts.
		if(message != null && message.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void stopTitleBlink() {
		// Nothing happens until the time label is known; otherwise the blink stops and the label
		// is forced visible, since it may have been left hidden.
		if(titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * ONE_DAY is 24 × 60 × 60 × 1000 = 86,400,000 ms, the playlist file age passed to the manager;
	 * ONE_SECOND is the updater's delay.
	 */
	private static final int ONE_DAY = 86400000;
	private static final int ONE_SECOND = 1000;

	/**
	 * The playlist manager loads, saves and expands this one file for this activity.
	 */
	static public final String PLAYLIST_FILENAME = "Audio462612_playlist.json";

	class Dialogs {
		/**
		 * Ids passed to showDialog and removeDialog and matched in onCreateDialog and
		 * onPrepareDialog.
		 */
		static final int TRACK_INFO_DIALOG = 2;
		static final int GETTING_TRACK_INFO_DIALOG = 3;
	}

	class Keys {
		/**
		 * Names the shared preferences file that holds the shuffle and repeat modes; the other
		 * keys are Bundle keys for saved state, except AUTO_PLAY_TRACK, which is read from the
		 * launching intent.
		 */
		private static final String PREFERENCE_NAME = "com.cyreno.djremix.karnasusayang.AudioActivity";

		private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
		private static final String REPEAT_MODE = "REPEAT_MODE";

		private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
		private static final String LAST_BAD_HTML = "LastBad7Html";
		private static final String TRACK_INFO_ITEM = "GettingTrackInfo";

		private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
		private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
		private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
		private static final String TRACK_INFO_YEAR = "TrackInfoYear";
		private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
		private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
		private static final String TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";

		private static final String START_PROGRESS_WHEN_VIEW_READY = "StartProgressWhenActionReady";
		private static final String NEED_REFRESH_MENU_ACTION = "NeedRefreshAction";
		private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

		private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

		private static final String STATUS_TEXT = "StatusText";
	}
}
