/*
 * Enumerates the player handoff modes; STREAM is the only one.
 */
package com.cyreno.djremix.karnasusayang;

/** How the screens hand tracks to the player; the app streams. */
public enum PlayerType {
	STREAM
}
