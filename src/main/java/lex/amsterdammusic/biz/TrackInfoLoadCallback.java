/*
 * Fills the activity's track-info fields from a fetched TrackInfo and the audio item, closes
 * dialog 3, stops the blink, refreshes the views and shows dialog 2.
 */
package lex.amsterdammusic.biz;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	TrackInfoLoadCallback(final Audio46037 audio, final AudioItem audioItem) { this.activity = audio; this.item = audioItem; }
	private final Audio46037 activity;
	private final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopProgressBlink();
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping a previous track's
		// values.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoDisplay();
		activity.showDialog(2);
	}
}
