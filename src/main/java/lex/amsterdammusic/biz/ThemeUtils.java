/*
 * Resolves theme attributes to resources or colors, and picks or blends colors arithmetically from
 * their RGB channels.
 */
package lex.amsterdammusic.biz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colors read from the theme, and colors derived from them.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource an attribute of the context's theme points at, 0 when it points at none.
	 */
	static int getAttrResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// The true argument follows references, so an attribute that points at another attribute
		// still ends at a resource id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The colorPrimary of the given theme.
	 */
	static int getThemeColor(final Context context, final int themeResId) {
		final TypedArray array = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
		final int color = array.getColor(0, Color.BLACK);
		// The color is read before recycle because a recycled TypedArray must not be read again;
		// Color.BLACK is returned when the theme lacks colorPrimary.
		array.recycle();
		return color;
	}

	/**
	 * Black or white, whichever reads better on rgb.
	 */
	static int getContrastColor(final int rgb) {
		// Weighted luma scaled to 0..1. Yellow (255,255,0) gives 0.886, so the result is BLACK;
		// blue (0,0,255) gives 0.114, so it is WHITE. Alpha is ignored.
		final double luminance = (0.299 * Color.red(rgb) + 0.587 * Color.green(rgb) + 0.114 * Color.blue(rgb)) / 255;
		return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The active color blended half way toward the swatch.
	 */
	static int getMutedColor(final int swatch, final int active) {
		// Each channel is averaged with integer division, so red 201 and 100 give 150; Color.rgb
		// makes the result opaque whatever the inputs' alpha.
		return Color.rgb((Color.red(swatch) + Color.red(active)) / 2,
				(Color.green(swatch) + Color.green(active)) / 2,
				(Color.blue(swatch) + Color.blue(active)) / 2);
	}

	static int getAttrColor(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// A nonzero resourceId means the attribute points at a color resource, which ContextCompat
		// reads; otherwise data holds the color literal itself.
		return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}
}
