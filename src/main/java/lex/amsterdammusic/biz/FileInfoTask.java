/*
 * Fills the inherited tag fields from a MediaMetadataRetriever, choosing the setDataSource form by
 * the source's scheme.
 */
package lex.amsterdammusic.biz;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a file path, file:// URI or http(s) URL. An unreadable source still calls
 * back, with empty strings.
 */
public class FileInfoTask extends InfoTask<String> {

	public FileInfoTask(final Callback callback) {
		super(callback);
	}

	@Override
	protected ListenerStats doInBackground(final String... uris) {
		url = uris[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// Remote sources go through the URL-and-headers form; an empty header map sends no
				// extra headers.
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
			}
			readTags(retriever);
		} catch (RuntimeException e) {
			Log.w(TAG, "no tags for " + url, e);
		} finally {
			release(retriever);
		}
		// Local files carry no listener stats, so this is always the shared empty instance.
		return ListenerStats.empty();
	}
}
