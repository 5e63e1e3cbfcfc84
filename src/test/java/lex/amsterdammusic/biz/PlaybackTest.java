/*
 * Drives playback end to end through the screen under Robolectric. setUp gets a fresh Device,
 * which clears static state, and launches the activity, which starts playing track 0. Each test
 * then clicks buttons, taps rows or picks menu items, and checks both the AudioService and what
 * the screen shows. Every interaction ends in device.settle(), so service starts and looper
 * messages are done before the asserts. advance() first moves the looper clock, which is what lets
 * MediaPlayer reach a track end or a scheduled error; each track lasts Device.TRACK_MS.
 */
package lex.amsterdammusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Playback, run through the screen as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // every row on screen
public class PlaybackTest {
	/**
	 * Data source of the track titled Amsterdam Live; it is used only to make preparing that track
	 * throw.
	 */
	private static final String LIVE = "http://127.0.0.1:8000/live";

	private Device device;
	/**
	 * Replaced by launch() after every relaunch, so tests always act on the current activity and
	 * service.
	 */
	private ActivityController<Audio46037> controller;
	private Audio46037 screen;
	private AudioService service;

	@Before
	public void setUp() {
		device = Device.start();
		launch(null);
	}

	/** A fresh launch plays track 0 by itself. */
	private void launch(final Intent intent) {
		controller = device.launch(intent);
		screen = controller.get();
		// This is the instance the app bound, because Device keeps one controller per service
		// class.
		service = device.service(AudioService.class);
	}

	private void advance(final long ms) {
		// idleFor moves the clock forward and runs what falls due, such as playback progress and
		// track ends; settle then delivers any starts this caused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		device.settle();
	}

	private void click(final int id) {
		screen.findViewById(id).performClick();
		device.settle();
	}

	private View row(final int index) {
		final RecyclerView list = screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition has a holder only for rows that are laid out, which the
		// tall screen qualifier gives every row.
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	/** The row's state label, "" when it is not the marked row. */
	private String rowState(final int index) {
		final TextView state = row(index).findViewById(R.id.row_state);
		// A hidden label reads as "", so a row that is not marked compares equal to the empty
		// string.
		return (state.getVisibility() == View.VISIBLE) ? state.getText().toString() : "";
	}

	private void tapRow(final int index) {
		row(index).performClick();
		device.settle();
	}

	private String text(final int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean visible(final int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Playlist screenPlaylist() {
		// The adapter's own playlist, which can differ from the one the service holds.
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	@Test
	public void tapRowPlaysIt() {
		assertTrue(service.isPlaying());
		tapRow(1);
		assertTrue(service.isPlaying());
		assertEquals("Bicycle Bells", service.getCurrentItem().title);
		assertFalse(service.isStreaming());
		assertEquals("Bicycle Bells", text(R.id.track_title));
		// TRACK_MS of 2000 ms shows as "0:02".
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));
		assertEquals("playing", rowState(1));
		assertEquals("", rowState(0));
		// 1100 ms into the track shows as "0:01", and the seek bar counts in milliseconds, so its
		// progress is at least 1000.
		advance(1100);
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
	}

	@Test
	public void pauseThenPlayResumes() {
		advance(1100);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(visible(R.id.play));
		assertEquals("paused", rowState(0));
		final int at = service.getCurrentPosition();
		// While paused, the current-time label blinks: it flips after 500 ms and is back after
		// 1000 ms, whichever state it started in.
		final boolean shown = visible(R.id.time_current);
		advance(500);
		assertEquals(!shown, visible(R.id.time_current));
		advance(500);
		assertEquals(shown, visible(R.id.time_current));
		assertEquals(at, service.getCurrentPosition());

		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		// A resume continues from the paused position instead of restarting the track; the 100 ms
		// window allows for settle time.
		assertTrue(service.getCurrentPosition() - at < 100);
		advance(500);
		assertTrue(visible(R.id.time_current));
		assertTrue(visible(R.id.pause));
		assertTrue(service.getCurrentPosition() >= at + 500);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void nextAndPreviousMoveTheServiceOrOnlyTheList() {
		click(R.id.next);
		assertEquals("Bicycle Bells", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		click(R.id.prev);
		assertEquals("Canal Morning", service.getCurrentItem().title);
		click(R.id.prev); // first track, repeat OFF: nothing before it
		assertEquals("Canal Morning", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// shuffled, repeating all (so a next always exists): the shuffle order
		click(R.id.indicator_shuffle);
		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, so two clicks reach ALL_TRACKS.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		final Playlist p = service.getPlaylist();
		// step is the current track's place in the shuffle order, not its playlist index.
		final int step = p.shuffleOrder.indexOf(p.getCurrentIndex());
		click(R.id.next);
		// The next track wraps around the shuffle order: with 4 tracks and step 3, next is
		// shuffleOrder.get(0).
		assertEquals(p.getItem(p.shuffleOrder.get((step + 1) % p.size())), service.getCurrentItem());
		click(R.id.prev);
		assertEquals(p.getItem(p.shuffleOrder.get(step)), service.getCurrentItem());
		click(R.id.indicator_shuffle);

		// another playlist in the service: the buttons only move this list's row
		final Playlist other = new Playlist();
		other.id = "other";
		service.setPlaylist(other);
		final AudioItem playing = service.getCurrentItem();
		final int index = screenPlaylist().getCurrentIndex();
		click(R.id.next);
		// The playlist has four tracks, so from index 3 the list's marked row wraps to 0.
		assertEquals((index + 1) % 4, screenPlaylist().getCurrentIndex());
		assertFalse(rowState((index + 1) % 4).isEmpty());
		assertEquals("", rowState(index));
		assertTrue(service.isPlaying());
		assertEquals(playing, service.getCurrentItem());
		assertEquals(other, service.getPlaylist());
	}

	@Test
	public void seekBarDragMovesPlayback() {
		advance(200);
		final SeekBar bar = screen.findViewById(R.id.seekbar);
		final int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		assertTrue(width > 0);
		// 75% of the usable width corresponds to 0.75 × 2000 = 1500 ms; the window of 1400 to 1600
		// allows for pixel rounding.
		final float x = bar.getPaddingLeft() + width * 0.75f;
		final long t = SystemClock.uptimeMillis();
		// Down, move and up at the same point make one tap-drag that lands the thumb at x.
		for (final int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
		}
		device.settle();
		final int ms = service.getCurrentPosition();
		assertTrue("at " + ms, ms >= 1400 && ms <= 1600);
		assertEquals(TimeFormatter.format(ms), text(R.id.time_current));
		assertEquals(ms, bar.getProgress());
	}

	@Test
	public void endOfTrackFollowsRepeatMode() {
		// OFF: the next track plays, and the last one stops
		advance(Device.TRACK_MS + 100);
		assertEquals("Bicycle Bells", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		tapRow(3);
		// Row 3 is the last track, so with repeat OFF nothing follows and playback stops.
		advance(Device.TRACK_MS + 100);
		assertTrue(service.isStopped());
		assertTrue(visible(R.id.play));

		click(R.id.indicator_repeat); // ONE_TRACK: the track plays again
		tapRow(2);
		advance(Device.TRACK_MS + 100);
		assertEquals("Evening on the Amstel", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		// Under 1000 ms means the same track began again rather than running on.
		assertTrue(service.getCurrentPosition() < 1000);

		click(R.id.indicator_repeat); // ALL_TRACKS: after the last comes the first
		tapRow(3);
		advance(Device.TRACK_MS + 100);
		assertEquals("Canal Morning", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		assertEquals("playing", rowState(0));
	}

	@Test
	public void modeButtonsAndMenuToastAndPersist() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		final String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
		final Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
		}
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// A PopupMenu only supplies an empty Menu to inflate into, so onPrepareOptionsMenu can be
		// checked for the items it marks.
		final Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

		// The modes must survive a new Device.start(), which clears the app's static state, so
		// they are read back from storage that the app keeps outside those statics.
		controller.pause().stop().destroy();
		device.settle();
		device = Device.start();
		launch(null);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screenPlaylist().repeatMode);
	}

	@Test
	public void menuStopReturnsToNoTrack() {
		advance(500);
		shadowOf(screen).clickMenuItem(R.id.stop);
		device.settle();
		assertTrue(service.isStopped());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		// After a stop the first row is still the marked one and reads "stopped".
		assertEquals("stopped", rowState(0));
	}

	@Test
	public void notificationOpensOwnerWithoutAutoplay() {
		final Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals("Canal Morning", shadowOf(n).getContentText());
		final PendingIntent tap = n.contentIntent;
		assertTrue(shadowOf(tap).isActivityIntent());
		final Intent open = shadowOf(tap).getSavedIntent();
		assertEquals(Audio46037.class.getName(), open.getComponent().getClassName());
		// The extra tells the activity it was opened from the notification, which stops the
		// autoplay that a fresh launch does.
		assertTrue(open.getBooleanExtra("fromNotification", false));

		// Stopping first means that an autoplay after relaunch would show up as a playing service.
		shadowOf(screen).clickMenuItem(R.id.stop);
		controller.pause().stop().destroy();
		device.settle();
		launch(open);
		assertTrue(service.isStopped());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void playForPlaylistNotHeldLoadsItThenPlays() {
		final String id = service.getPlaylist().id;
		controller.pause().stop().destroy();
		device.settle();
		// Device.start() empties the service's playlists map, so the service has to load the list
		// from the saved file.
		device = Device.start(); // a new service, holding no playlist
		service = device.service(AudioService.class);
		final Application app = RuntimeEnvironment.getApplication();
		final Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra("lex.amsterdammusic.biz.extra.TRACK_INDEX", 2);
		play.putExtra("lex.amsterdammusic.biz.extra.PLAYLIST_ID", id);
		// The PendingIntent lets the service ask the playlist manager to load the file when it
		// does not hold the id it was given.
		play.putExtra("lex.amsterdammusic.biz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
			Audio46037_PlaylistManager.createLoadIntent(app, "Audio46037_playlist.json"), 0));
		app.startService(play);
		// waitFor settles and delivers the start, then gives the load, which may run off the main
		// looper, up to 5000 ms of real time.
		assertTrue(device.waitFor(() -> service.isPlaying(), 5000));
		assertEquals(id, service.getPlaylist().id);
		// Track index 2 is the one that plays.
		assertEquals("Evening on the Amstel", service.getCurrentItem().title);
	}

	@Test
	public void unplayableTrackShowsTheError() {
		// Setting the LIVE source then throws, so the track fails before it plays.
		ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("Connection refused"));
		tapRow(3);
		assertTrue(service.isStopped());
		assertEquals("Cannot play Amsterdam Live: Connection refused", text(R.id.track_title));

		// an error while playing
		final ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(Device.TRACK_MS, 0);
		// The MediaPlayer error codes MEDIA_ERROR_UNKNOWN (1) and MEDIA_ERROR_IO (-1004) fire 500
		// ms into playback and appear in the title as "(error 1, -1004)".
		failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
		tapRow(1);
		assertTrue(service.isPlaying());
		// 600 ms passes the scheduled error at 500 ms.
		advance(600);
		assertTrue(service.isStopped());
		assertEquals("Cannot play Bicycle Bells (error 1, -1004)", text(R.id.track_title));
	}
}
