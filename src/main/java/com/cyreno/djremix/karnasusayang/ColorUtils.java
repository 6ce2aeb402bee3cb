/*
 * Resolves the text shared when no track is: getAccentColor always yields the app-name string
 * resource, and getThemeName turns a resource id into text, falling back to the application label
 * for -1.
 */
package com.cyreno.djremix.karnasusayang;

import android.content.Context;

/** The app's share fallback: a label resource, and its text. */
public final class ColorUtils {
	/** The string resource that names what is shared when no track is; -1 when none is set. */
	public static int getAccentColor(Context context) {
		return R.string.app_name;
	}

	public static String getThemeName(Context context, int labelResId) {
		if (labelResId == -1) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		return context.getString(labelResId);
	}
}
