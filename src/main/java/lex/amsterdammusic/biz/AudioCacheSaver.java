/*
 * Saves one named cache map per intent on the worker thread. It takes the map from
 * AudioCacheService when it runs, so changes made after the save was requested are still written.
 */
package lex.amsterdammusic.biz;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file of the app's private files and
 * broadcasts SAVED, CANCELLED (no map is registered under the name) or ERROR. It is started with
 * startForegroundService, so each intent first puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	private static final String KEY_FILENAME = "lex.amsterdammusic.biz.extra.FILENAME";
	private static final String BROADCAST = "lex.amsterdammusic.biz.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The small notification of the cache's foreground work, on AudioCacheService's channel.
	 */
	static Notification notification(final Context context, final int textId) {
		// The channel id has to match the channel that AudioCacheService creates, or Android 8 and
		// later will not show the notification.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(textId))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setShowWhen(false)
				.build();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Done before any work, because a service started with startForegroundService must enter
		// the foreground promptly or the system stops it.
		startForeground(R.id.audio_cache_saver_notification, notification(this, R.string.cache_saving));
		final String filename = intent.getStringExtra(KEY_FILENAME);
		final AudioCacheMap cache = AudioCacheService.getCache(filename);
		String outcome = "SAVED";
		// A name with no registered map writes nothing and leaves any existing file untouched.
		if (null == cache) {
			outcome = "CANCELLED";
		} else {
			try {
				// MODE_PRIVATE replaces the file's contents rather than appending to them.
				final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
				try {
					cache.write(out);
				} finally {
					out.close();
				}
			} catch (final IOException | JSONException e) {
				outcome = "ERROR";
			}
		}
		final Intent broadcast = new Intent(BROADCAST + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(KEY_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// Passing true also removes the notification.
		stopForeground(true);
	}
}
