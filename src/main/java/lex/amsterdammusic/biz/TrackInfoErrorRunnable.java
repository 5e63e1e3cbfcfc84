/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package lex.amsterdammusic.biz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(final Audio46037 audio) { this.activity = audio; }
	private final Audio46037 activity;

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
