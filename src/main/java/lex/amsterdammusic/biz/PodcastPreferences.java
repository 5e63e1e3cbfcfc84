/*
 * Reads the mode from a private preferences file; a stored name that is not a StreamMode constant
 * makes valueOf throw IllegalArgumentException.
 */
package lex.amsterdammusic.biz;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback preferences kept in shared preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The stored stream mode, STREAM when none is stored.
	 */
	static StreamMode getStreamMode(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("lex.amsterdammusic.biz.PodcastPreferences", Context.MODE_PRIVATE);
		return StreamMode.valueOf(prefs.getString("STREAM_MODE", StreamMode.STREAM.name()));
	}
}
