/*
 * Drives each Audio screen under Robolectric the way a person would use it. @Before registers the
 * shared cache file, makes every media player report 90 s, starts a ServiceHost and builds the
 * activity. Helpers lay the recycler out to get row views and build a row's context menu as a long
 * press does, picking an item by group. waitFor polls background work. The tests cover playback
 * controls, repeat and shuffle, sharing, track-info dialogs, setting default sounds, and downloads
 * through AudioCacheService. Tests that need HTTP wrap their steps in a MediaHostProcess.
 */
package com.cyreno.djremix.karnasusayang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.os.Looper;
import android.widget.SeekBar;

import java.io.IOException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.nio.file.Files;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import org.robolectric.shadows.ShadowEnvironment;
import java.io.InputStream;
import java.net.URL;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import java.time.Duration;

/** Each screen as a person uses it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static List<Object[]> screens() {
		// Each row is one screen number. The constructor turns it into the class "Audio" + number.
		return java.util.Arrays.asList(new Object[][]{{"462597"}, {"462598"}, {"462599"}, {"462600"}, {"462612"}});
	}

	private final String number;
	private final Class<? extends AndromoActivity> type;
	private ServiceHost host;
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity screen;
	private String[] titles;

	@SuppressWarnings("unchecked")
	public ScreenTest(String number) throws ClassNotFoundException {
		this.number = number;
		this.type = (Class<? extends AndromoActivity>) Class.forName("com.cyreno.djremix.karnasusayang.Audio" + number);
	}

	private int resource(String name, String kind) {
		// Resources are looked up by name, so one test body serves every screen, for example
		// "Audio" + number + "_track_titles".
		return screen.getResources().getIdentifier(name, kind, screen.getPackageName());
	}

	private String remote() {
		// This is the uri of row 2, the remote track; theRemoteTrackStreamsFromTheMediaHost
		// expects it under the host's /files/ path.
		return screen.getString(resource("remote_track_" + number, "string"));
	}

	private String asset() {
		// The asset played by row 0, read in the track-info and ringtone tests.
		return "Audio" + number + "/remix_" + number + "_1.wav";
	}

	@Before
	public void start() {
		// Registered before any service starts, so the cache uses audio_cache.dat;
		// theCacheMapIsRestored test reads that file.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// Each source reports 90000 ms, which is why the total time reads "1:30" and a track ends
		// after 90 s of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		host = new ServiceHost();
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		host.settle();
		// Read after setup; the titles array gives the texts the rows are expected to show.
		titles = screen.getResources().getStringArray(resource("Audio" + number + "_track_titles", "array"));
	}

	private View row(int index) {
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// The recycler is measured and laid out at 480 by 2000 so that it creates holders for the
		// visible rows. findViewHolderForAdapterPosition returns null for a row that is not laid
		// out, and then itemView throws.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 2000);
		return rows.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void startsWithTitleAndTheRowsOfItsArrays() {
		assertEquals(screen.getString(resource("Audio" + number + "_activity_title", "string")), screen.getSupportActionBar().getTitle());
		// Two of the screens show one row fewer than their titles array; the others show one row
		// per title.
		assertEquals(number.equals("462598") || number.equals("462612") ? titles.length - 1 : titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.title_text)).getText().toString());
		// Before any tap, no track is loaded, so the title shows "No track".
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatToggleShowTheirStateAndKeepIt() {
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		ColorFilter shuffleOff = shuffle.getColorFilter();
		// A shuffle click changes the button's tint, and one repeat click switches to the
		// repeat-one icon.
		shuffle.performClick();
		repeat.performClick();
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// The activity is destroyed and a new one is built; both modes must still show, so they
		// are kept outside the activity.
		controller.pause().stop().destroy();
		screen = Robolectric.buildActivity(type).setup().get();
		host.settle();
		shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// Two more clicks move repeat away from repeat-one, and the plain repeat icon comes back.
		repeat.performClick();
		repeat.performClick();
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareSendsTheCurrentTrack() {
		// Share needs a current track, so row 0 is played first. The shared text is "Listening to
		// " followed by its title.
		row(0).performClick();
		host.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to " + titles[0], sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowIt() {
		row(0).performClick();
		host.settle();
		// A tap on a row plays it. The pause button replaces play, and the total time shows 1:30
		// from the 90000 ms duration.
		assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(titles[0], text(R.id.track_title));
		assertEquals("1:30", text(R.id.time_total));
		// After 3100 ms of main-looper time, the seek bar reads about 3000 ms, within 200, and the
		// elapsed time shows "0:03".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 200);
		assertEquals("0:03", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View elapsed = screen.findViewById(R.id.time_current);
		// While paused, the elapsed time blinks, so its visibility changes within 500 ms.
		int shown = elapsed.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(shown, elapsed.getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
		// Resuming keeps the paused position, within 600 ms.
		assertEquals(3000, player().getCurrentPosition(), 600);

		click(R.id.next);
		assertEquals(1, player().getPlaylist().getCurrentIndex());
		assertEquals(titles[1], text(R.id.track_title));
		click(R.id.prev);
		assertEquals(0, player().getPlaylist().getCurrentIndex());

		// Stop from the options menu resets the elapsed time to "0:00" and shows the play button
		// again.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndAnEndedTrackFollowTheRepeatMode() {
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		row(3).performClick();
		host.settle();
		// With repeat off, next on row 3 leaves the cursor at 3.
		click(R.id.next);
		assertEquals(3, player().getPlaylist().getCurrentIndex());

		// Two clicks from off reach repeat-all, and next then wraps from row 3 to 0.
		repeat.performClick();
		repeat.performClick();
		click(R.id.next);
		assertEquals(0, player().getPlaylist().getCurrentIndex());

		// Two more clicks reach repeat-one. After 91 s the 90 s track has ended and restarts on
		// row 0, still playing.
		repeat.performClick();
		repeat.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
		host.settle();
		assertEquals(0, player().getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
	}

	@Test
	public void aTrackThatCannotBeOpenedEndsInAnErrorOnScreen() {
		String remote = remote();
		// The shadow player throws for the remote source. Playback ends stopped, and the title
		// shows the track's title followed by ": " and the exception message.
		ShadowMediaPlayer.addException(DataSource.toDataSource(remote), new IOException("connection refused"));
		row(2).performClick();
		host.settle();
		assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
		assertEquals(titles[2] + ": connection refused", text(R.id.track_title));
	}

	@Test
	public void theRemoteTrackStreamsFromTheMediaHost() {
		row(2).performClick();
		host.settle();
		assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
		assertTrue(player().isStreaming());
		// Row 2 is played from its remote uri, so isStreaming is true; no MediaHostProcess is
		// opened for it.
		assertEquals("http://127.0.0.1:18080/files/remote_" + number + ".wav", player().getCurrentItem().uri);
	}

	/** The row's context menu item of a group, as a long press shows it. */
	private MenuItem rowMenuItem(int index, int group) {
		// createContextMenu goes through RowHolder to the screen's menu listener, the same path a
		// long press takes. The first item of the group is returned, or null when the menu has
		// none.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private View trackInfo(int index) {
		// Group 6 starts the track-info lookup. The scroll view is returned only if the latest
		// dialog is showing and is not the progress dialog, otherwise null.
		screen.onContextItemSelected(rowMenuItem(index, 6));
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog.findViewById(R.id.scrollview) : null;
	}

	private static String text(View view, int id) {
		View v = view.findViewById(id);
		// Any view that is not VISIBLE reads as null, so a hidden field is asserted as null.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrack() throws IOException {
		// An asset file descriptor turns into the source "asset@" + offset. Metadata keyed on this
		// asset's start offset then reaches the retriever that opens it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		long offset = screen.getAssets().openFd(asset()).getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Cyreno");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remixes");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		View info = trackInfo(0);
		assertEquals(titles[0], text(info, R.id.title_text));
		assertEquals("DJ Cyreno", text(info, R.id.artist_text));
		assertEquals("Remixes", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals("Slow bass remix.", text(info, R.id.description_text));
		// An asset track has no server status, so that view is hidden.
		assertEquals(null, text(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoShowsTheLiveStreamsStatusFromItsServer() throws Exception {
		try (MediaHostProcess mediaHost = new MediaHostProcess();
				InputStream listener = new URL(screen.getString(R.string.live_stream)).openStream()) {
			// Reading one byte makes sure the listener connection is open before the lookup, so
			// the status page counts one listener.
			listener.read();
			View info = trackInfo(3);
			assertEquals("DJ Remix Live\n\nDJ Remix Live", text(info, R.id.title_text));
			// Each status field from the server's page fills one line of this text, with the
			// bitrate given in kbps.
			assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 100\nBitrate: 64 kbps",
					text(info, R.id.shoutcast_text));
		}
	}

	@Test
	public void aStreamWhoseServerDoesNotAnswerIsNotAskedAgain() throws Exception {
		// Without the host the status request fails; only the title shows, and the status stays
		// hidden.
		View info = trackInfo(3);
		assertEquals("DJ Remix Live", text(info, R.id.title_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();
		try (MediaHostProcess mediaHost = new MediaHostProcess()) {
			info = trackInfo(3);
			assertEquals("DJ Remix Live", text(info, R.id.title_text));
			Thread.sleep(300);
			// With the host now running, a second lookup of the same stream sends no request, so
			// the host logs nothing within 300 ms.
			assertTrue(mediaHost.log.toString(), mediaHost.log.isEmpty());
		}
	}

	@Test
	public void anAssetThatCannotBeOpenedClosesTheProgressDialog() {
		((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "missing.wav";
		assertEquals(null, trackInfo(1));
		assertEquals(null, shadowOf(screen).getDialogById(3));
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
		// The socket on 18080 never answers, so the live-stream lookup is still waiting when its
		// progress dialog is cancelled.
		try (java.net.ServerSocket silent = new java.net.ServerSocket(18080, 5, java.net.InetAddress.getLoopbackAddress())) {
			screen.onContextItemSelected(rowMenuItem(3, 6));
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			progress.cancel();
			host.settle();
			// The progress dialog is still the latest dialog, so no info dialog opened after the
			// cancel.
			assertTrue(ShadowDialog.getLatestDialog() == progress);
		}
	}

	private void allowSounds() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted storage and both permissions let the screens go straight to SetRingtoneService.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private Uri defaultSound(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
	}

	@Test
	public void aTrackBecomesTheRingtoneNotificationSoundAndAlarm() throws IOException {
		allowSounds();
		byte[] track = new byte[8044];
		try (InputStream in = screen.getAssets().open(asset())) {
			// The asset is 8044 bytes. A read of length 0 returns 0, so the sum checks that the
			// first read got every byte.
			assertEquals(track.length, in.read(track, 0, track.length) + in.read(track, 0, 0));
		}
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Groups 1, 2 and 3 set the ringtone, the notification sound and the alarm, in the order
		// of the types array.
		for (int group = 1; group <= 3; group++) {
			assertEquals(null, defaultSound(types[group - 1]));
			screen.onContextItemSelected(rowMenuItem(0, group));
			host.settle();
			assertTrue(String.valueOf(defaultSound(types[group - 1])), defaultSound(types[group - 1]) != null);
			// The buffer has one extra byte, so a copy longer than the asset would read more than
			// 8044 bytes.
			byte[] copy = new byte[track.length + 1];
			try (InputStream in = screen.getContentResolver().openInputStream(defaultSound(types[group - 1]))) {
				assertEquals(track.length, in.read(copy));
			}
			assertTrue(java.util.Arrays.equals(track, java.util.Arrays.copyOf(copy, track.length)));
		}
	}

	@Test
	public void nothingIsSetWithoutStorageOnALiveStreamOrForARingtoneWithoutTelephony() {
		allowSounds();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, the notification item only shows a toast.
		screen.onContextItemSelected(rowMenuItem(0, 2));
		host.settle();
		assertEquals("No external storage to set the notification sound.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 3 is a live stream, and it is refused as an alarm sound.
		screen.onContextItemSelected(rowMenuItem(3, 3));
		host.settle();
		assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

		shadowOf((TelephonyManager) screen.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The item is built by hand because, without telephony, the row's menu offers no group 1,
		// as the last assert shows.
		MenuItem ringtone = new ContextMenuBuilder(screen).add(1, 0, 0, "ringtone");
		screen.onContextItemSelected(ringtone);
		host.settle();
		assertEquals("This device cannot use a ringtone.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, defaultSound(RingtoneManager.TYPE_RINGTONE));
		assertEquals(null, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(null, defaultSound(RingtoneManager.TYPE_ALARM));
		assertEquals(null, rowMenuItem(0, 1));
	}

	@Test
	public void deniedStoragePermissionSetsNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.onContextItemSelected(rowMenuItem(1, 3));
		// Without the storage grant, the screen asks for it with request code 3. A denial then
		// sets nothing.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		host.settle();
		assertEquals(null, defaultSound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void grantedWriteSettingsRunsThePendingAction() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		android.app.AppOpsManager appOps = (android.app.AppOpsManager) screen.getSystemService(android.content.Context.APP_OPS_SERVICE);
		// An errored WRITE_SETTINGS app-op makes the screen ask first. The dialog's positive
		// button opens ACTION_MANAGE_WRITE_SETTINGS for a result.
		shadowOf(appOps).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
				screen.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
		screen.onContextItemSelected(rowMenuItem(1, 3));
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
				screen.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
		// Once the op is allowed and the settings screen returns OK, the pending action goes on to
		// request storage. Granting it sets the alarm.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertTrue(defaultSound(RingtoneManager.TYPE_ALARM) != null);
	}

	private void waitFor(BooleanSupplier condition) {
		// Polls for up to 10000 ms and settles the host between checks, as in PlaylistManagerTest.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.settle();
		}
	}

	private List<String> cacheStates() {
		final List<String> states = new ArrayList<String>();
		IntentFilter filter = new IntentFilter("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.cyreno.djremix.karnasusayang.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.STATUS");
				// Each broadcast adds its status, or "ERROR " plus the error message. The receiver
				// stays registered for the rest of the test.
				states.add(status != null ? status : "ERROR " + intent.getStringExtra("com.cyreno.djremix.karnasusayang.extra.ERROR_MESSAGE"));
			}
		}, filter);
		return states;
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	@Test
	public void aRemoteTrackIsDownloadedSavedInTheCacheMapAndDeleted() throws Exception {
		String uri = remote();
		List<String> states = cacheStates();
		try (MediaHostProcess mediaHost = new MediaHostProcess()) {
			screen.onContextItemSelected(rowMenuItem(2, 12));
			// While the download runs, the cache service is in the foreground with a notification.
			// The wait lasts until the file is cached and the foreground has stopped.
			assertTrue(shadowOf(cache()).getLastForegroundNotification() != null);
			waitFor(() -> cache().isCached(uri) && shadowOf(cache()).isForegroundStopped());
			// Asking for an already cached uri again must not bring the service back to the
			// foreground.
			cache().downloadFile(uri);
			assertTrue(shadowOf(cache()).isForegroundStopped());
		}
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
		File file = new File(cache().getCachePath(uri));
		// The cached file must match the host's file byte for byte.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/mediahost/files/remote_" + number + ".wav").toPath()),
				Files.readAllBytes(file.toPath())));
		waitFor(() -> screen.getFileStreamPath("audio_cache.dat").exists());
		// The cache map is written to audio_cache.dat, and once the file is cached row 2 no longer
		// offers download-and-play (group 11).
		assertTrue(AudioCacheMap.read(screen.getFileStreamPath("audio_cache.dat")).isCached(uri));
		assertEquals(null, rowMenuItem(2, 11));

		// Delete (group 19) removes the file, and the row offers download (group 12) again.
		screen.onContextItemSelected(rowMenuItem(2, 19));
		waitFor(() -> !cache().isCached(uri));
		assertTrue(!file.exists());
		assertTrue(rowMenuItem(2, 12) != null);
	}

	@Test
	public void downloadAndPlayPlaysTheTrackFromItsFile() throws Exception {
		String uri = remote();
		try (MediaHostProcess mediaHost = new MediaHostProcess()) {
			screen.onContextItemSelected(rowMenuItem(2, 11));
			// Group 11 downloads the track and then plays it from the file, so isStreaming is
			// false.
			waitFor(() -> player().isPlaying());
		}
		assertEquals(uri, player().getCurrentItem().uri);
		assertTrue(!player().isStreaming());
		assertTrue(cache().isCached(uri));
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() throws Exception {
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
		// The host's /live path keeps the download running, so it can be cancelled with group 13
		// while in DOWNLOADING.
		item.uri = "http://127.0.0.1:18080/live";
		try (MediaHostProcess mediaHost = new MediaHostProcess()) {
			screen.onContextItemSelected(rowMenuItem(2, 12));
			waitFor(() -> cache().getCacheItem(item.uri).state == CacheItem.CacheState.DOWNLOADING);
			screen.onContextItemSelected(rowMenuItem(2, 13));
			waitFor(() -> cache().getCacheItem(item.uri).state == CacheItem.CacheState.CANCELLED);
		}
		assertTrue(!new File(cache().getCachePath(item.uri)).exists());
		assertTrue(!cache().isCached(item.uri));
	}

	@Test
	public void aServerAnsweringHtmlIsRefused() throws Exception {
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
		// The host answers this path with HTML. The cache refuses it with an error naming
		// text/html and keeps no file.
		item.uri = "http://127.0.0.1:18080/7.html";
		List<String> states = cacheStates();
		try (MediaHostProcess mediaHost = new MediaHostProcess()) {
			screen.onContextItemSelected(rowMenuItem(2, 12));
			waitFor(() -> cache().getCacheItem(item.uri).state == CacheItem.CacheState.ERROR);
		}
		assertEquals("ERROR " + item.uri + ": refused type text/html", states.get(states.size() - 1));
		assertTrue(!new File(cache().getCachePath(item.uri)).exists());
	}

	@Test
	public void theCacheMapIsRestoredAndAnOldScreenCacheMergedAndDeleted() throws Exception {
		// The activity is torn down before the cache files are rewritten on disk.
		controller.pause().stop().destroy();
		host.settle();
		AudioCacheService.registerCache("audio_cache.dat", null);
		String uri = remote();
		File track = new File(screen.getFilesDir(), "remote_" + number + ".wav");
		Files.write(track.toPath(), new byte[]{1, 2, 3});
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.setPath(uri, track.getPath());
		saved.setCompleted(uri, true);
		// The saved map holds a finished entry for the remote uri, pointing at a 3-byte file.
		saved.write(screen.getFileStreamPath("audio_cache.dat"));
		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus("http://127.0.0.1:18080/files/old.wav", CacheItem.CacheState.CANCELLED);
		// The per-screen file holds a CANCELLED entry that must be merged into the shared map.
		old.write(screen.getFileStreamPath("Audio" + number + "_cache.dat"));
		// as on a device that kept the old file from before the shared cache
		screen.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();

		host = new ServiceHost();
		// an entry made before any screen names the cache file
		cache().setStatus("http://127.0.0.1:18080/files/early.wav", CacheItem.CacheState.QUEUED);
		screen = Robolectric.buildActivity(type).setup().get();
		// The old per-screen file is deleted after the merge, and this wait ends when it is gone.
		waitFor(() -> !screen.getFileStreamPath("Audio" + number + "_cache.dat").exists());
		assertTrue(cache().isTracked("http://127.0.0.1:18080/files/early.wav"));
		assertTrue(cache().isCached(uri));
		assertTrue(cache().isTracked("http://127.0.0.1:18080/files/old.wav"));
		// The restored entry makes row 2 offer delete (group 19).
		assertTrue(rowMenuItem(2, 19) != null);
	}
}
