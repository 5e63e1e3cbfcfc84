/*
 * Reads the tags of one asset off the main thread, giving the retriever the asset's offset and
 * length because an asset descriptor can point into a larger packed file.
 */
package lex.amsterdammusic.biz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an opened asset and closes its descriptor. An unreadable asset still calls
 * back, with empty strings.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

	public AssetInfoTask(final Callback callback) {
		super(callback);
	}

	@Override
	protected ListenerStats doInBackground(final AssetFileDescriptor... files) {
		// Only the first descriptor is read.
		final AssetFileDescriptor afd = files[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			readTags(retriever);
		} catch (RuntimeException e) {
			Log.w(TAG, "no tags for asset", e);
		} finally {
			// Runs whether or not reading failed, so the retriever and descriptor are always
			// freed.
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				Log.w(TAG, e);
			}
		}
		return ListenerStats.empty();
	}
}
