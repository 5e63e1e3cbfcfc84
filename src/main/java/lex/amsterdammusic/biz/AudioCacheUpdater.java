/*
 * Handles one finished download per intent. It finds the map of the named cache file, marks the
 * key downloaded with its path and status, writes the whole map back and registers it so later
 * readers see the change. The autoplay extras are copied unchanged into the broadcast, so the
 * receiver can start playback once the record is saved.
 */
package lex.amsterdammusic.biz;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records a finished download in a cache file other than the service's current
 * one: the map registered under AUDIO_CACHE_FILENAME (else the file, else a new map) gets KEY
 * downloaded at PATH, is written to the file and registered; then SAVED or ERROR is broadcast
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String KEY_AUDIO_CACHE_FILENAME = "lex.amsterdammusic.biz.extra.AUDIO_CACHE_FILENAME";
	private static final String KEY_KEY = "lex.amsterdammusic.biz.extra.KEY";
	private static final String KEY_PATH = "lex.amsterdammusic.biz.extra.PATH";
	private static final String KEY_AUTOPLAY = "lex.amsterdammusic.biz.extra.AUTOPLAY";
	private static final String KEY_AUTOPLAY_INTENT = "lex.amsterdammusic.biz.extra.AUTOPLAY_INTENT";
	private static final String BROADCAST = "lex.amsterdammusic.biz.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this, R.string.cache_updating));
		final String filename = intent.getStringExtra(KEY_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(KEY_KEY);
		final String path = intent.getStringExtra(KEY_PATH);
		String outcome = "SAVED";
		try {
			// A map that is already registered is changed in place, so its status listener hears
			// DOWNLOADED.
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (null == cache) {
				// With neither a registered map nor a file, the new map starts empty, so the file
				// ends up holding just this one item.
				cache = new AudioCacheMap(null);
				final File file = getFileStreamPath(filename);
				if (file.exists()) {
					final InputStream in = new FileInputStream(file);
					try {
						cache = AudioCacheMap.read(in);
					} finally {
						in.close();
					}
				}
			}
			// Flag and path are set before status, so a listener told DOWNLOADED already sees
			// hasFile true for the key.
			cache.setDownloaded(key, true);
			cache.setPath(key, path);
			cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
			final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				cache.write(out);
			} finally {
				out.close();
			}
			// Registered only after a successful write; on error, a map read from the file is
			// dropped.
			AudioCacheService.registerCache(filename, cache);
		} catch (final IOException | JSONException | IllegalArgumentException e) {
			outcome = "ERROR";
		}
		final Intent broadcast = new Intent(BROADCAST + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(KEY_AUDIO_CACHE_FILENAME, filename);
		broadcast.putExtra(KEY_KEY, key);
		broadcast.putExtra(KEY_PATH, path);
		broadcast.putExtra(KEY_AUTOPLAY, intent.getBooleanExtra(KEY_AUTOPLAY, false));
		// A missing autoplay intent is passed on as a null extra.
		final Parcelable autoplayIntent = intent.getParcelableExtra(KEY_AUTOPLAY_INTENT);
		broadcast.putExtra(KEY_AUTOPLAY_INTENT, autoplayIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
