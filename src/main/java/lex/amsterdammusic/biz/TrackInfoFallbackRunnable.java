/*
 * Closes dialog 3, stops the progress blink, and shows the track-info dialog 2 with only the
 * item's own title and description.
 */
package lex.amsterdammusic.biz;

final class TrackInfoFallbackRunnable implements Runnable {
	TrackInfoFallbackRunnable(final Audio46037 audio, final AudioItem audioItem) { this.activity = audio; this.item = audioItem; }
	private final Audio46037 activity;
	private final AudioItem item;

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopProgressBlink();
		activity.refreshTrackInfoDisplay();
		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track do not
		// show.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
