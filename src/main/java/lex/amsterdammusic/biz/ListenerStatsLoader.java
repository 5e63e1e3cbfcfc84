/*
 * Fetches the 7.html page of a stream's server on the calling thread, matches its body against a
 * status-line pattern and turns the groups into ListenerStats. load always reports twice, a status
 * code and then the stats, whatever happens, so callers can rely on both calls.
 */
package lex.amsterdammusic.biz;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status line of a SHOUTcast stream from its server's http://host:port/7.html.
 */
public class ListenerStatsLoader {

	public interface PlaylistCallback {
		/**
		 * url is the stream's. code -1: the server can't be reached, -3: the answer is not a
		 * status line, else the HTTP code.
		 */
		void onStatus(String url, int code);

		void onStatsLoaded(ListenerStats stats);
	}

	private static final String TAG = "ListenerStatsLoader";
	/**
	 * Applies to the connect and to each read, so a silent server fails within about five seconds
	 * per step.
	 */
	private static final int TIMEOUT_MS = 5000;
	/** The page body: current, status, peak, max, unique, bitrate[, song title (may hold commas)]. */
	private static final Pattern STATUS_LINE = Pattern.compile(
			"<body[^>]*>\\s*(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9})(?:,(.*?))?\\s*</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final PlaylistCallback callback;

	public ListenerStatsLoader(final PlaylistCallback callback) {
		this.callback = callback;
	}

	/** Fetches the 7.html of the stream url's server on the calling thread, then reports to the callback. */
	public void load(final String url) {
		ListenerStats stats = ListenerStats.empty();
		int code;
		try {
			final Uri stream = Uri.parse(url);
			final URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
			final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				// SHOUTcast answers with the stream itself unless it takes the client for a browser.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				// Any code other than 200 is reported as is, with the stats left empty.
				code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					stats = parse(read(connection.getInputStream()));
					// Identity, not equality: only the shared empty instance means the body held
					// no status line.
					if (stats == ListenerStats.empty()) {
						code = -3;
					}
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.w(TAG, "no answer from " + url, e);
			// Covers unreachable hosts, timeouts and malformed URLs alike.
			code = -1;
		}
		// Both calls happen on every path, in this order, on the caller's thread.
		callback.onStatus(url, code);
		callback.onStatsLoaded(stats);
	}

	/** The stats of a 7.html page, ListenerStats.empty() when it holds no status line. */
	static ListenerStats parse(final String page) {
		// E.g. a body of "12,1,40,100,9,128,Artist - Song" gives current 12, status 1, peak 40,
		// max 100, unique 9, bitrate 128 and that title; CASE_INSENSITIVE matches <BODY> and
		// DOTALL lets the title span lines.
		final Matcher m = STATUS_LINE.matcher(page);
		if (!m.find()) {
			return ListenerStats.empty();
		}
		// Each number is at most nine digits, so 999999999 stays below Integer.MAX_VALUE and
		// parseInt cannot overflow.
		return new ListenerStats(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
				Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
				Integer.parseInt(m.group(6)), (m.group(7) != null) ? m.group(7) : "");
	}

	private static String read(final InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Reads the whole body before decoding it as UTF-8, so multi-byte characters split
			// across buffers are not broken.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
