/*
 * Holds one Playlist and at most one MediaPlayer at a time. Commands arrive as start intents
 * routed by onStartCommand. Bound screens reach the instance through ServiceBinder, and playlist
 * managers reach it through the static running reference. playTrack picks each track's source: an
 * asset, a completed download from the shared cache, or a stream. Every state change passes
 * through setState, and the player callbacks move on to the next track or to Stopped.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyreno.djremix.karnasusayang.Playlist.AdvanceReason;
import com.cyreno.djremix.karnasusayang.Playlist.RepeatMode;
import com.cyreno.djremix.karnasusayang.Playlist.ShuffleMode;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a screen's playlist with MediaPlayer: from the assets, from a finished
 * download of the cache, or streamed from the track's address. Screens bind it, start it with the
 * play, pause, stop, previous and next actions, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	private static final String PACKAGE = "com.cyreno.djremix.karnasusayang.";
	private static final String ACTION = PACKAGE + "audio.action.";
	private static final String EXTRA = PACKAGE + "extra.";
	private static final String BROADCAST = PACKAGE + "broadcast.";
	/** The cache file of downloads that every screen shares. */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Set in onCreate and cleared in onDestroy; being weak, the reference points at the service
	 * without keeping it alive.
	 */
	private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

	/** Where a newly started track begins, in ms; the screens reset it before each action. */
	public int startPosition;

	/**
	 * onPlaylistLoaded posts its work here, so the playlist and player change only on the main
	 * thread, the same thread onStartCommand runs on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only between onPrepared and the next releasePlayer; without it, getDuration,
	 * getCurrentPosition and seekTo do not touch the player.
	 */
	private boolean trackLoaded;
	private boolean streaming;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String awaitedPlaylistId;
	private int awaitedIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		running = new WeakReference<AudioService>(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		running.clear();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			// A PLAY intent naming a playlist the service does not hold waits for it; without an
			// id, or with the held id, it plays now. For example, holding "a", the id "b" starts a
			// load, while "a" plays the index at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				awaitPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		// After the process is killed, the system does not recreate the service until another
		// start intent comes.
		return START_NOT_STICKY;
	}

	/** A playlist this service does not hold: ask its manager to load it, and play it then. */
	private void awaitPlaylist(String playlistId, int index, PendingIntent loadIntent) {
		// Only the latest request is kept: a second request made before the first playlist loads
		// replaces it, and the first playlist is then dropped when it arrives.
		awaitedPlaylistId = playlistId;
		awaitedIndex = index;
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				broadcastError(e.toString());
			}
		}
	}

	/** Called by a playlist manager, on its worker thread, with a playlist it loaded. */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = running.get();
		if (service == null || loaded == null) {
			return;
		}
		// Runs on the main thread. A playlist whose id is not the awaited one is ignored, for
		// example a late "a" after "b" was requested.
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				if (loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
					service.awaitedPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.awaitedIndex);
				}
			}
		});
	}

	/** Called by a playlist manager, on its worker thread, with a playlist it expanded. */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	/** Plays a track of the playlist; -1 resumes a paused track or starts the current one. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// Index -1, or the paused track's own index, resumes a paused player where it stopped;
		// otherwise -1 starts the current track, or track 0 when none is current. For example,
		// paused on 3, play(3) resumes while play(5) starts track 5.
		if (index == -1 || (state == PlaybackState.Paused && index == playlist.getCurrentIndex())) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
				return;
			}
			index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
		}
		playTrack(index);
	}

	private void playTrack(int index) {
		AudioItem item = playlist.getItem(index);
		// The old player is released first, so at most one player exists and trackLoaded stays
		// false while the new one prepares.
		releasePlayer();
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		playlist.setCurrentIndex(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			String cached = cachedPath(item);
			streaming = false;
			if (item.isAsset()) {
				// Asset paths are relative to the playlist's folder when it has one; for example,
				// folder "music" and uri "a.mp3" open "music/a.mp3".
				String asset = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(asset);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor may be closed once setDataSource has returned.
				fd.close();
			} else if (cached != null) {
				player.setDataSource(cached);
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}
			// setState(Preparing) must come before broadcastNowPlaying: getNowPlayingText reads
			// getCurrentItem, which is null while Stopped, so the new title would otherwise go out
			// as "".
			setState(PlaybackState.Preparing);
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			broadcastNowPlaying();
			player.prepareAsync();
		} catch (Exception e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(item.title + ": " + e.getMessage());
		}
	}

	/** The finished download of the track, or null when it has none. */
	static String cachedPath(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
		// A track plays from the cache only when it is cacheable, its entry is completed and its
		// file still exists; a completed entry whose file was deleted is streamed instead.
		if (cache == null || !item.isCacheable() || !cache.isCached(item.uri)) {
			return null;
		}
		String path = cache.getPath(item.uri);
		return path.length() > 0 && new File(path).exists() ? path : null;
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastNowPlaying();
	}

	private void releasePlayer() {
		trackLoaded = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		trackLoaded = true;
		// startPosition is not reset here, so every later track also begins there until a screen
		// changes it.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(AdvanceReason.TRACK_ENDED)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Read before setState(Stopped), since getCurrentItem returns null afterwards.
		AudioItem item = getCurrentItem();
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError((item != null ? item.title + ": " : "") + "playback error " + what + "/" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void broadcastNowPlaying() {
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist) {
		// Switching to a different playlist while a track is preparing, playing or paused stops it
		// first; the same playlist, per isSamePlaylist, keeps playing, and a null playlist is
		// taken without stopping.
		if (newPlaylist != null && playlist != null && !newPlaylist.isSamePlaylist(playlist)
				&& state != PlaybackState.Stopped) {
			stop();
		}
		playlist = newPlaylist;
		if (playlist != null) {
			playlist.playbackState = state;
			repeatMode = playlist.repeatMode;
		}
	}

	/** The screens always pass false: a paused track resumes only when asked. */
	public void setAutoResume(boolean autoResume) {
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		// Null while Stopped, even though the playlist keeps its current index.
		return playlist != null && state != PlaybackState.Stopped ? playlist.getCurrentItem() : null;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	public boolean isTrackLoaded() {
		return trackLoaded;
	}

	/** The title of the current track, or "" when none plays. */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return item != null && item.title != null ? item.title : "";
	}

	public int getDuration() {
		return trackLoaded ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return trackLoaded ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (trackLoaded) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		// The full action is "com.cyreno.djremix.karnasusayang.audio.action.PLAY"; intents must
		// carry these exact strings for onStartCommand to match them.
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}
}
