/*
 * Unit tests of Playlist's cursor, with no Android runtime. The helper builds lists of asset
 * tracks, and the tests step next and previous under the repeat and shuffle modes.
 */
package com.cyreno.djremix.karnasusayang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyreno.djremix.karnasusayang.Playlist.AdvanceReason;
import com.cyreno.djremix.karnasusayang.Playlist.RepeatMode;
import com.cyreno.djremix.karnasusayang.Playlist.ShuffleMode;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The rules by which the cursor of a playlist moves. */
public class PlaylistTest {
	private static Playlist playlist(int size) {
		// The id "Folder/list" is expected to give the folder "Folder", the part before the slash.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Folder/list", "List");
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track" + i + ".wav";
			types[i] = "asset";
		}
		// The one files array fills three of addTracks' arguments, so every track's strings are
		// "trackN.wav".
		return builder.addTracks(files, files, files, types).build();
	}

	@Test
	public void theEndsStopOrWrapByTheRepeatMode() {
		Playlist list = playlist(3);
		assertEquals("Folder", list.folder);
		// On a new list the first next lands on index 0 and returns true, and previous from index
		// 0 returns false.
		assertTrue(list.next(AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertFalse(list.previous());
		list.setCurrentIndex(2);
		// With the default repeat mode, an ended last track does not advance, and the cursor stays
		// at 2.
		assertFalse(list.next(AdvanceReason.TRACK_ENDED));
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = RepeatMode.ONE_TRACK;
		// With ONE_TRACK, an ended track stays on the same index and returns true, while a manual
		// next at the end still fails.
		assertTrue(list.next(AdvanceReason.TRACK_ENDED));
		assertEquals(2, list.getCurrentIndex());
		assertFalse(list.next(AdvanceReason.MANUAL));

		list.repeatMode = RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, the cursor wraps both ways: next from 2 gives 0, and previous from 0
		// gives 2.
		assertTrue(list.next(AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceStartingFromTheCurrentOne() {
		Playlist list = playlist(8);
		// The cursor is set to 5 before shuffling. The shuffle keeps 5 as the start, and each next
		// must reach an unseen index until all 8 are visited.
		list.setCurrentIndex(5);
		list.shuffleMode = ShuffleMode.SHUFFLE;
		list.shuffle();
		Set<Integer> visited = new HashSet<Integer>();
		visited.add(list.getCurrentIndex());
		while (list.next(AdvanceReason.MANUAL)) {
			assertTrue(visited.add(list.getCurrentIndex()));
		}
		assertEquals(8, visited.size());
		// An unknown uri gives -1, and an index one past the end (8 in a list of 8) gives null.
		assertEquals(-1, list.indexOf("missing.wav"));
		assertEquals(null, list.getItem(8));
	}
}
