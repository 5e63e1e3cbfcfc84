/*
 * Maps a screen index to a display title by building a string-resource name at run time and
 * falling back to the app name.
 */
package lex.amsterdammusic.biz;

import android.content.Context;
import android.content.res.Resources;

/**
 * Names of the app's screens, by their index in R.array.activity_000_classes.
 */
final class ClassNames {
	private ClassNames() {
	}

	/**
	 * The title of the screen at index ("CLASS_activity_title"), or the app's name for an index
	 * that names no screen.
	 */
	static String getName(final Context context, final int index) {
		final Resources resources = context.getResources();
		final String[] classNames = resources.getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length) {
			// Resolves the title by name, e.g. an entry "main" looks up the string
			// main_activity_title; getIdentifier gives 0 when no such string exists, which falls
			// through to the app name.
			final int resId = resources.getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
			if (resId != 0) {
				return resources.getString(resId);
			}
		}
		return resources.getString(R.string.app_name);
	}
}
