/*
 * Immutable-titled value object of the seven status-line fields; the shared EMPTY instance doubles
 * as the "no stats" marker.
 */
package lex.amsterdammusic.biz;

/**
 * A SHOUTcast server's status line (7.html): listener counts, status, bitrate and song title.
 */
public class ListenerStats {

	/**
	 * ListenerStatsLoader compares results to this instance by identity to tell a page with no
	 * status line from real stats.
	 */
	private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

	public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
	/**
	 * Final and never null as built here: parse passes "" when the title group is absent.
	 */
	private final String streamTitle;

	ListenerStats(final int currentListeners, final int status, final int peakListeners, final int maxListeners,
			final int uniqueListeners, final int bitrate, final String streamTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/** The song playing, "" when none. */
	public String getStreamTitle() {
		return streamTitle;
	}

	/** The one instance that stands for "no stats". */
	public static ListenerStats empty() {
		return EMPTY;
	}
}
