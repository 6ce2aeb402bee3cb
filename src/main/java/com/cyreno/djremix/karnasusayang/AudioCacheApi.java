package com.cyreno.djremix.karnasusayang;

/** What the download cache offers its clients; AudioCacheService implements it. */
public interface AudioCacheApi {
}
