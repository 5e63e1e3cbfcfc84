/*
 * Has a single method, so a lambda can receive the tags.
 */
package lex.amsterdammusic.biz;

/** Receives a track's tags; null when there are none. */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
