/*
 * Checks DialogResult.parse on status pages. The fields are read in order from the body's comma
 * list, and a page that does not match gives null.
 */
package com.cyreno.djremix.karnasusayang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** How a live stream's 7.html status page is read. */
public class DialogResultTest {
	@Test
	public void readsTheStatusLineWithATitleThatHoldsCommas() {
		// The numbers 3,1,9,100,2,128 map in order to current listeners, status, peak, max, unique
		// listeners and bitrate. Everything after the sixth comma is the title, so its own commas
		// are kept.
		DialogResult result = DialogResult.parse("<HTML><meta http-equiv=\"Pragma\"><body>3,1,9,100,2,128,Song, Live, Remix</body></html>");
		assertEquals(3, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(9, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(2, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Song, Live, Remix", result.getStreamTitle());
	}

	@Test
	public void aPageThatIsNoStatusLineGivesNothing() {
		assertNull(DialogResult.parse("<html><body>not found</body></html>"));
		// An "x" in the peak field makes the page fail as a whole; parse returns null instead of a
		// partly filled result.
		assertNull(DialogResult.parse("<html><body>1,1,x,100,1,64,Title</body></html>"));
	}
}
