/*
 * Counts up atomically from 1000, so the first id is 1001 and concurrent callers get distinct
 * values until the int wraps.
 */
package com.cyreno.djremix.karnasusayang;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that no other PendingIntent of this process uses. */
public final class IdGenerator {
	private static final AtomicInteger next = new AtomicInteger(1000);

	public static int nextId() {
		return next.incrementAndGet();
	}
}
