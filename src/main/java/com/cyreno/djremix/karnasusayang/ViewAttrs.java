package com.cyreno.djremix.karnasusayang;

/** The attribute arrays the app's custom views read, as aapt declares them. */
public final class ViewAttrs {
	public static final class Styleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
