/*
 * Drives the playlist managers of two screens in Robolectric; each parameter names an Audio
 * activity class, which is loaded by reflection. start registers a local receiver for the
 * manager's broadcasts before it builds the activity, so everything sent during setup ends up in
 * events as "ACTION" or "ACTION STATUS". stop tears the activity down and clears events.
 * ServiceHost.settle follows each step, so that started services and posted work run before the
 * asserts. Tests that need HTTP hold a MediaHostProcess open.
 */
package com.cyreno.djremix.karnasusayang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The managers of the screens whose playlist is expanded: load, expand, save, refresh, cancel. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static List<Object[]> screens() {
		// Each row is one constructor argument, and the name pattern shows it in reports as Audio
		// followed by the number.
		return Arrays.asList(new Object[][]{{"462598"}, {"462612"}});
	}

	private final String number;
	private final String prefix;
	private final Class<? extends AndromoActivity> type;
	private final List<String> events = new ArrayList<String>();
	private ServiceHost host;
	private ActivityController<? extends AndromoActivity> controller;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String number) throws ClassNotFoundException {
		this.number = number;
		// Each manager action is this prefix + "broadcast." + the event name, and the receiver
		// strips both parts again.
		this.prefix = "com.cyreno.djremix.karnasusayang.Audio" + number + ".PlaylistManager.";
		this.type = (Class<? extends AndromoActivity>) Class.forName("com.cyreno.djremix.karnasusayang.Audio" + number);
	}

	private AndromoActivity start() {
		host = new ServiceHost();
		IntentFilter filter = new IntentFilter();
		for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + event);
		}
		// The manager's broadcasts carry CATEGORY_DEFAULT, so the filter must list it to match
		// them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.cyreno.djremix.karnasusayang.PlaylistManager.extra.STATUS");
				// For example, action prefix + "broadcast.PLAYLIST_NOT_LOADED" with status
				// NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND". Without a status
				// extra, only the event name is recorded.
				events.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
			}
		}, filter);
		// The receiver is already registered here, so broadcasts sent during create, start and
		// resume are caught.
		controller = Robolectric.buildActivity(type).setup();
		host.settle();
		return controller.get();
	}

	private void stop() {
		// A full teardown lets a later start build a fresh activity. Clearing events means the
		// next start sees only its own broadcasts.
		controller.pause().stop().destroy();
		host.settle();
		events.clear();
	}

	private File playlistFile() {
		// The manager's saved copy, one file per screen in the app's files directory.
		return host.app.getFileStreamPath("Audio" + number + "_playlist.json");
	}

	private List<String> rows(AndromoActivity screen) {
		// This needs the screen's recycler to use a PlaylistAdapter; otherwise the cast fails.
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}

	private void waitFor(BooleanSupplier condition) {
		// Polls for up to 10000 ms and settles the host between checks. On timeout, the failure
		// message lists the events seen so far.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
			assertTrue("timed out: " + events, System.currentTimeMillis() < end);
			host.settle();
		}
	}

	@Test
	public void expandsWhenNoSavedCopyThenLoadsItUntilItIsADayOld() throws Exception {
		try (MediaHostProcess mediaHost = new MediaHostProcess()) {
			AndromoActivity screen = start();
			// On the first start there is no saved file, so loading reports NOT_FOUND. The
			// playlist is then expanded and saved, giving six rows.
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
			List<String> expanded = rows(screen);
			assertEquals(6, expanded.size());
			assertTrue(playlistFile().exists());
			stop();

			screen = start();
			// A saved copy younger than a day is loaded instead of expanded, and then saved again.
			assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
			assertEquals(expanded, rows(screen));
			stop();

			String saved = new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8);
			// savedAt is set to 2 * 86400000 ms before now. The copy then loads as STALE and is
			// expanded again with the same rows.
			long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
			Files.write(playlistFile().toPath(), saved.replaceAll("\"savedAt\":\\d+", "\"savedAt\":" + twoDaysAgo)
					.getBytes(StandardCharsets.UTF_8));
			screen = start();
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
			assertEquals(expanded, rows(screen));
			stop();

			// Renaming the "tracks" key makes the file unreadable as a playlist. That is reported
			// as ERROR_LOADING and followed by a fresh expansion.
			Files.write(playlistFile().toPath(), saved.replace("\"tracks\"", "\"trucks\"").getBytes(StandardCharsets.UTF_8));
			screen = start();
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
			assertEquals(expanded, rows(screen));
		}
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerShownUntilExpanded() {
		AndromoActivity screen = start();
		events.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item's action view, the spinner, stays expanded while the expansion runs and
		// collapses once PLAYLIST_EXPANDED has arrived.
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertEquals("PLAYLIST_EXPANDED", events.get(0));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void cancelEndsARunningExpansionAsCancelled() throws Exception {
		AndromoActivity screen = start();
		events.clear();
		// The socket is bound on 18080 and never accepts. Connections queue in its backlog of 5
		// and get no answer, so the expansion stays running until the CANCEL intent ends it.
		try (ServerSocket silent = new ServerSocket(18080, 5, InetAddress.getLoopbackAddress())) {
			shadowOf(screen).clickMenuItem(R.id.refresh);
			host.settle();
			// The CANCEL action goes to the class named after the screen with "_PlaylistManager"
			// appended, loaded through the screen class's loader.
			screen.startService(new Intent(prefix + "action.CANCEL", null, screen, type.getClassLoader()
					.loadClass(type.getName() + "_PlaylistManager")));
			host.settle();
		}
		// A cancel ends as the ERROR broadcast with status CANCELLED_EXPANDING, and the spinner
		// collapses with it.
		waitFor(() -> events.contains("ERROR CANCELLED_EXPANDING"));
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());

		// Once the socket is closed, a new refresh expands normally, so a cancel does not block
		// later expansions.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		waitFor(() -> events.contains("PLAYLIST_EXPANDED"));
	}

	@Test
	public void leavingTheScreenSavesThePlaylist() {
		start();
		// The file is deleted first, so only a save made while the screen pauses and stops can
		// bring it back.
		assertTrue(playlistFile().delete());
		controller.pause().stop();
		host.settle();
		assertTrue(playlistFile().exists());
	}

	@Test
	public void thePlayerLoadsAPlaylistItDoesNotHoldAndPlaysIt() throws Exception {
		try (MediaHostProcess mediaHost = new MediaHostProcess()) {
			AndromoActivity screen = start();
			// Every media source then reports a 90000 ms duration, so playback can start without
			// real decoding.
			org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
					source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(90000, 0));
			AudioService player = host.service(AudioService.class);
			// With the player's playlist cleared, the menu action must first load the screen's
			// playlist before it can play.
			player.setPlaylist(null);
			// Group 11 with item id 2 is the "download and play" item for row 2, which is the
			// layout addPlaybackAndCacheItems uses.
			screen.onContextItemSelected(new com.android.internal.view.menu.ContextMenuBuilder(screen).add(11, 2, 0, "download and play"));
			waitFor(() -> player.isPlaying());
			assertTrue(events.contains("PLAYLIST_LOADED"));
			// The player now holds the screen's playlist with its cursor on row 2, and isStreaming
			// false shows it plays the downloaded file.
			assertEquals("Audio" + number + "/playlist_890082_781143_" + number, player.getPlaylist().id);
			assertEquals(2, player.getPlaylist().getCurrentIndex());
			assertFalse(player.isStreaming());
		}
	}
}
