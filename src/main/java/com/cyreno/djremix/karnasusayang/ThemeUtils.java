/*
 * Reads colours and resource ids from a context's theme. The colour helpers go through
 * obtainStyledAttributes on that context, so a context from createThemedContext returns the
 * wrapped theme's values. getInactiveColor combines two resolved colours.
 */
package com.cyreno.djremix.karnasusayang;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {
	public static int resolveColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		// The default 0 (transparent black) is returned when the theme does not set the attribute.
		// TypedArrays are pooled, so the array is recycled as soon as it has been read.
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}

	/** The resource a reference attribute points at, or 0 when the theme does not set it. */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs set to true follows attribute references until it reaches the final
		// resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a (themed) context. */
	public static int getForegroundColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The foreground colour dimmed towards the theme's primary colour, for modes that are off. */
	public static int getInactiveColor(Context context, int foregroundColor) {
		int background = resolveColor(context, R.attr.colorPrimary);
		// Each colour channel is the average of the two colours, with integer division: red 255
		// and 51 give (255 + 51) / 2 = 153. The alpha is taken only from the foreground colour.
		return Color.argb(Color.alpha(foregroundColor),
				(Color.red(foregroundColor) + Color.red(background)) / 2,
				(Color.green(foregroundColor) + Color.green(background)) / 2,
				(Color.blue(foregroundColor) + Color.blue(background)) / 2);
	}
}
