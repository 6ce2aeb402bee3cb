/*
 * Holds the listener counts, bitrate and title parsed from a stream server's status page, with one
 * shared instance standing for a failed lookup.
 */
package com.cyreno.djremix.karnasusayang;

/** A live stream's status as its server's 7.html reports it. */
public class DialogResult {
	private static final DialogResult EMPTY = new DialogResult();

	public int currentListeners;
	/** 0 when the stream is offline. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String streamTitle = "";

	/** The shared result of a lookup that found nothing; compared by identity. */
	public static DialogResult empty() {
		return EMPTY;
	}

	public String getStreamTitle() {
		return streamTitle;
	}

	/**
	 * Reads the body of a 7.html page: current listeners, stream status, peak listeners, max
	 * listeners, unique listeners, bitrate and song title, separated by commas. The title may
	 * itself hold commas. Null when the page is not of that form.
	 */
	static DialogResult parse(String html) {
		// Drops everything through the last opening body tag and from the closing tag on,
		// case-insensitively and across lines; a page without body tags is used as it is.
		String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
		// The limit of 7 keeps commas inside the title: "12,1,40,100,30,128,Song, Live" gives a
		// seventh field "Song, Live".
		String[] fields = body.split(",", 7);
		// Six numeric fields are enough; the title is then empty, and any non-numeric count also
		// gives null.
		if (fields.length < 6) {
			return null;
		}
		DialogResult result = new DialogResult();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		result.streamTitle = fields.length > 6 ? fields[6].trim() : "";
		return result;
	}
}
