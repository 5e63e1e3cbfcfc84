/*
 * Runs each requested download on its own Download thread, keyed by source URI in a map that only
 * the main thread touches. onStartCommand adds or cancels entries; the thread fetches into a
 * sibling .part file, renames it into place and broadcasts its outcome locally, then posts back to
 * the main thread so finished drops the entry and stops the service when none are left. Cancelling
 * sets a flag the read loop polls and disconnects the connection from a separate thread.
 */
package lex.amsterdammusic.biz;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET on a worker thread per download, through a
 * TO_PATH.part file renamed at the end. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * and ERROR, each carrying all extras of the start intent. Action CANCEL with FROM_URI stops that
 * download. The service stops itself once no download is left.
 */
public class FileDownloader extends Service {
	private static final String ACTION_CANCEL = "lex.amsterdammusic.biz.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "lex.amsterdammusic.biz.FileDownloader.broadcast.";
	private static final String KEY_FROM_URI = "lex.amsterdammusic.biz.extra.FROM_URI";
	private static final String KEY_TO_PATH = "lex.amsterdammusic.biz.extra.TO_PATH";
	private static final String KEY_ACCEPT_HEADER = "lex.amsterdammusic.biz.extra.ACCEPT_HEADER";
	private static final String KEY_OVERWRITE = "lex.amsterdammusic.biz.extra.OVERWRITE";
	private static final String KEY_UNACCEPTABLE_MIME_TYPES = "lex.amsterdammusic.biz.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String KEY_ERROR_MESSAGE = "lex.amsterdammusic.biz.extra.ERROR_MESSAGE";
	private static final String KEY_PROGRESS_BYTES = "lex.amsterdammusic.biz.extra.PROGRESS_BYTES";
	private static final String KEY_TOTAL_BYTES = "lex.amsterdammusic.biz.extra.TOTAL_BYTES";
	/**
	 * Shortest time between two PROGRESS broadcasts of one download.
	 */
	private static final long PROGRESS_INTERVAL_MS = 250;

	/**
	 * Running downloads by FROM_URI; touched on the main thread only.
	 */
	private final Map<String, Download> downloads = new HashMap<>();
	/**
	 * Main-looper handler through which worker threads hand finished back to the main thread,
	 * keeping the map single-threaded.
	 */
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	/**
	 * A start for a URI already downloading is ignored; CANCEL for a URI not downloading does
	 * nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String fromUri = intent.getStringExtra(KEY_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			final Download download = downloads.get(fromUri);
			if (null != download) {
				download.cancel();
			}
		} else if (!downloads.containsKey(fromUri)) {
			final Download download = new Download(intent);
			downloads.put(fromUri, download);
			download.start();
		}
		// A CANCEL that finds nothing leaves the map empty, so a service started only for that
		// stops at once.
		if (downloads.isEmpty()) {
			stopSelf();
		}
		// START_NOT_STICKY: if the process is killed the service is not recreated, so interrupted
		// downloads are not resumed.
		return START_NOT_STICKY;
	}

	private void finished(final Download download) {
		// Removes the entry only if it still belongs to this download, so another Download stored
		// under the same URI is left alone.
		if (downloads.get(download.fromUri) == download) {
			downloads.remove(download.fromUri);
		}
		if (downloads.isEmpty()) {
			stopSelf();
		}
	}

	private final class Download extends Thread {
		final Intent start;
		final String fromUri;
		/**
		 * volatile because cancel writes it on the main thread while this thread's read loop polls
		 * it.
		 */
		volatile boolean cancelled;
		/**
		 * Set by fetch on the download thread and read by the cancel thread; null until fetch
		 * opens the connection.
		 */
		volatile HttpURLConnection connection;
		private final AtomicBoolean disconnected = new AtomicBoolean();

		Download(final Intent start) {
			super("FileDownloader");
			this.start = start;
			fromUri = start.getStringExtra(KEY_FROM_URI);
		}

		/**
		 * Called on the main thread. Disconnecting ends a read that waits for data, but it may
		 * itself wait for that read, so it runs on a thread of its own.
		 */
		void cancel() {
			cancelled = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// If fetch has not yet opened a connection this does nothing, and the
					// cancelled flag alone stops the read loop before its first read.
					disconnect(connection);
				}
			}, "FileDownloader.cancel").start();
		}

		/**
		 * The connection is disconnected once, by cancel or at the end of fetch.
		 */
		private void disconnect(final HttpURLConnection c) {
			if (null != c && disconnected.compareAndSet(false, true)) {
				c.disconnect();
			}
		}

		/**
		 * With OVERWRITE false, a file already at TO_PATH is kept and reported as DOWNLOADED.
		 */
		@Override
		public void run() {
			final File target = new File(start.getStringExtra(KEY_TO_PATH));
			// Writing to .part keeps a half-written file from ever appearing at TO_PATH.
			final File part = new File(target.getPath() + ".part");
			String outcome = "DOWNLOADED";
			String message = null;
			send("DOWNLOADING", null);
			if (start.getBooleanExtra(KEY_OVERWRITE, false) || !target.exists()) {
				try {
					message = fetch(part);
				} catch (final IOException e) {
					message = e.toString();
				}
				// A cancel usually makes the blocked read throw; that exception text is dropped so
				// the outcome is CANCELLED, not ERROR.
				if (cancelled) {
					outcome = "CANCELLED";
					message = null;
				} else if (null == message && !part.renameTo(target)) {
					message = getString(R.string.download_error_rename, target.getPath());
				}
				if (null != message) {
					outcome = "ERROR";
				}
				// After a successful rename no .part file remains; otherwise this removes the
				// partial or empty file.
				part.delete();
			}
			send(outcome, message);
			// finished must run on the main thread because only that thread touches the downloads
			// map.
			handler.post(new Runnable() {
				@Override
				public void run() {
					finished(Download.this);
				}
			});
		}

		/**
		 * Writes the response body to part; returns null when it was written, else why not.
		 */
		private String fetch(final File part) throws IOException {
			final HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
			connection = c;
			try {
				c.setRequestProperty("Accept", start.getStringExtra(KEY_ACCEPT_HEADER));
				final int code = c.getResponseCode();
				// Any status outside 2xx, e.g. 404 or an unfollowed 3xx, ends with ERROR before
				// the body is read.
				if (code < 200 || code > 299) {
					return getString(R.string.download_error_http, code, c.getResponseMessage());
				}
				final String contentType = c.getContentType();
				// Drops parameters and case, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg";
				// entries of the unacceptable list must match that form exactly.
				final String mimeType = null == contentType ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
				final List<String> unacceptable = start.getStringArrayListExtra(KEY_UNACCEPTABLE_MIME_TYPES);
				if (null != unacceptable && unacceptable.contains(mimeType)) {
					return getString(R.string.download_error_type, mimeType);
				}
				// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES 0 means
				// unknown, not empty.
				final long total = Math.max(c.getContentLength(), 0);
				final InputStream in = c.getInputStream();
				final OutputStream out = new FileOutputStream(part);
				try {
					final byte[] buffer = new byte[8192];
					long done = 0;
					// elapsedRealtime is never negative, so with now at 0 the difference is 0 -
					// (-250) = 250, which meets the test below.
					long lastProgress = -PROGRESS_INTERVAL_MS; // the first chunk is reported
					int n;
					// The flag is tested before each read, so a cancel between chunks stops
					// without another read; fetch then returns null and run still reports
					// CANCELLED.
					while (!cancelled && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						final long now = SystemClock.elapsedRealtime();
						// Throttles per download, e.g. chunks at 0, 100 and 260 ms send PROGRESS
						// at 0 and 260 only.
						if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
							lastProgress = now;
							final Intent progress = broadcast("PROGRESS");
							progress.putExtra(KEY_PROGRESS_BYTES, done);
							progress.putExtra(KEY_TOTAL_BYTES, total);
							broadcastManager.sendBroadcast(progress);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				return null;
			} finally {
				// Runs on every exit path, including early error returns; the compareAndSet in
				// disconnect keeps this and cancel from both disconnecting.
				disconnect(c);
			}
		}

		private Intent broadcast(final String outcome) {
			final Intent intent = new Intent(BROADCAST + outcome);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Copies every start extra, so each broadcast, e.g. action broadcast.PROGRESS, carries
			// FROM_URI and TO_PATH for listeners to match on.
			intent.putExtras(start);
			return intent;
		}

		private void send(final String outcome, final String message) {
			final Intent intent = broadcast(outcome);
			if (null != message) {
				intent.putExtra(KEY_ERROR_MESSAGE, message);
			}
			broadcastManager.sendBroadcast(intent);
		}
	}
}
