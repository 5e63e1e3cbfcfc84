/*
 * Receives listener-stats results for one item and passes the loaded stats to the activity's
 * showTrackInfo.
 */
package lex.amsterdammusic.biz;

final class TrackInfoPlaylistCallback implements ListenerStatsLoader.PlaylistCallback {
	TrackInfoPlaylistCallback(final Audio46037 audio, final AudioItem audioItem) { this.activity = audio; this.item = audioItem; }
	private final Audio46037 activity;
	private final AudioItem item;

	@Override
	public final void onStatus(final String url, final int code) {
		// Only codes -3 and -1 store the url in lastUrl; any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			activity.lastUrl = url;
			break;
		}
	}

	@Override
	public final void onStatsLoaded(final ListenerStats stats) {
		activity.showTrackInfo(item, stats);
	}
}
