/*
 * Handles one cache load per intent on the service's worker thread, in arrival order. The outcome
 * is the last segment of the broadcast action. The filename and merge flag are echoed as extras so
 * the receiver can match the reply to its request.
 */
package lex.amsterdammusic.biz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's private files into an AudioCacheMap, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	private static final String KEY_FILENAME = "lex.amsterdammusic.biz.extra.FILENAME";
	private static final String KEY_MERGE_AND_DELETE = "lex.amsterdammusic.biz.extra.MERGE_AND_DELETE";
	private static final String BROADCAST = "lex.amsterdammusic.biz.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(KEY_FILENAME);
		String outcome = "LOADED";
		try {
			final InputStream in = new FileInputStream(getFileStreamPath(filename));
			try {
				// Registers only a fully parsed map; a failure leaves any earlier registration
				// under this name in place.
				AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
			} finally {
				in.close();
			}
		} catch (final FileNotFoundException e) {
			outcome = "FILE_NOT_FOUND";
		} catch (final IOException | JSONException | IllegalArgumentException e) {
			outcome = "ERROR";
		}
		final Intent broadcast = new Intent(BROADCAST + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(KEY_FILENAME, filename);
		broadcast.putExtra(KEY_MERGE_AND_DELETE, intent.getBooleanExtra(KEY_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
