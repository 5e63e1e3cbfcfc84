/*
 * Runs one intent at a time on the IntentService worker thread. onHandleIntent opens the source
 * through openSource and builds the MediaStore values. It then stores the copy in one of two ways:
 * from Q on, MediaStore creates the entry first and copy fills its output stream; before Q, copy
 * writes the file first and the entry is inserted with the file's path afterwards. getDirectory
 * picks the target folder from the ringtone type. Every run ends with exactly one local broadcast.
 */
package lex.amsterdammusic.biz;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an audio item the default ringtone, notification or alarm sound: copies it (an asset
 * under AUDIO_FOLDER, a downloaded copy or a file:// URI) into the public Ringtones,
 * Notifications or Alarms folder as a MediaStore audio entry of that kind, and sets it through
 * RingtoneManager. Broadcasts RINGTONE_SET, or ERROR
 * when the source is missing or a step fails.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "lex.amsterdammusic.biz.SetRingtoneService.";
	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// action starts as ERROR and changes only after setActualDefaultRingtoneUri returns, so a
		// null source, a null insert result or any caught exception all broadcast ERROR.
		String action = PREFIX + "ERROR";
		try {
			final InputStream in = openSource(item, folder);
			if (in != null) {
				final String dirName = getDirectory(type);
				// The copy is named after the last path segment of the item's URI, so
				// "a/b/song.mp3" gives "song.mp3", and the MIME type is guessed from that name's
				// extension.
				final String name = Uri.parse(item.uri).getLastPathSegment();
				final ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
				// For the three RingtoneManager types exactly one of these kind flags is true;
				// IS_MUSIC is false, so the entry is not marked as music.
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				final ContentResolver resolver = getContentResolver();
				final Uri uri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Scoped storage: MediaStore places the file in the folder and hands out its stream.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
					uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					copy(in, resolver.openOutputStream(uri));
				} else {
					// Before Q the file is written straight into the public folder, which is
					// created if missing, and it is registered only afterwards, with its absolute
					// path in DATA.
					final File dir = Environment.getExternalStoragePublicDirectory(dirName);
					dir.mkdirs();
					final File file = new File(dir, name);
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				}
				// The default sound is set only once MediaStore has returned an entry URI.
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					action = PREFIX + "RINGTONE_SET";
				}
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "cannot set " + type, e);
		}
		// Receivers must list CATEGORY_DEFAULT in their filters, because every category an intent
		// carries has to appear in the filter for it to match.
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** The item's audio: the asset, else its downloaded copy, else a file:// URI; null for none. */
	private InputStream openSource(final AudioItem item, final String folder) throws IOException {
		if (item.isAsset()) {
			// A non-empty folder is prefixed, so folder "audio" and uri "a.mp3" open the asset
			// "audio/a.mp3"; a null or empty folder opens "a.mp3".
			return getAssets().open(((folder != null) && (folder.length() > 0)) ? (folder + "/" + item.uri) : item.uri);
		}
		// The downloaded copy is used only when a cache is registered under this file name, flags
		// the URI as having a file, and that file is still on disk.
		final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if ((cache != null) && cache.hasFile(item.uri) && new File(cache.getPath(item.uri)).exists()) {
			return new FileInputStream(cache.getPath(item.uri));
		}
		final Uri uri = Uri.parse(item.uri);
		// Any other scheme, for example http, yields null, and onHandleIntent then reports ERROR.
		return "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : null;
	}

	/**
	 * TYPE_RINGTONE and any value not listed go to the Ringtones folder.
	 */
	private static String getDirectory(final int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Both streams are always closed, out first and then in, even when read, write or out.close
	 * throws; the data moves in 8192-byte chunks until read returns -1.
	 */
	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		try {
			try {
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
