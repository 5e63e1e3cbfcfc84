/*
 * Base for background tag readers: a subclass's doInBackground sets url and the tag fields,
 * typically through readTags with a MediaMetadataRetriever it then hands to release, and returns
 * listener stats. onPostExecute then delivers those fields and stats to the callback on the main
 * thread, so the fields are written on the worker and read only after it ends.
 */
package lex.amsterdammusic.biz;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Reads a track's info off the main thread. Subclasses fill the fields in doInBackground and
 * return the listener stats; onPostExecute hands everything to the callback (not when cancelled).
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, ListenerStats> {

	public interface Callback {
		void onEndInfo(String url, String artist, String playlist, String title, String info, ListenerStats stats);
	}

	/**
	 * Log tag shared by subclasses in this package.
	 */
	static final String TAG = "InfoTask";

	private final Callback callback;
	/** Set by doInBackground; "" when unknown. playlist is the album, info the year. */
	String url = "", artist = "", playlist = "", title = "", info = "";

	InfoTask(final Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(final ListenerStats stats) {
		// Runs on the main thread after doInBackground has returned, so it sees the fields that
		// method set.
		callback.onEndInfo(url, artist, playlist, title, info, stats);
	}

	/** Reads the tags of the retriever's data source; a missing tag gives "". */
	final void readTags(final MediaMetadataRetriever retriever) {
		// Maps album to playlist and year to info, the roles the callback's parameters give them.
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		playlist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(final MediaMetadataRetriever retriever, final int key) {
		final String value = retriever.extractMetadata(key);
		// A null from extractMetadata, meaning the tag is absent, becomes "".
		return (value != null) ? value : "";
	}

	static void release(final MediaMetadataRetriever retriever) {
		// A failing release is logged rather than thrown, so it can be called from a finally block
		// without masking another exception.
		try {
			retriever.release();
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}
}
