/*
 * Tests the playlist manager by calling onHandleIntent directly on the test thread, with intents
 * built from its action and extra name prefixes. A local receiver registered in setUp records
 * every broadcast as "ACTION STATUS". handle() joins that record with the status the manager
 * stores, so each step compares as one string. setUp also installs an expanded four-track playlist
 * as the current one, which gives SAVE something to write.
 */
package lex.amsterdammusic.biz;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String ACTION = "lex.amsterdammusic.biz.Audio46037.PlaylistManager.action.";
	private static final String BROADCAST = "lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.";
	/**
	 * Extras use a shorter prefix than actions and broadcasts, without the Audio46037 part.
	 */
	private static final String EXTRA = "lex.amsterdammusic.biz.PlaylistManager.extra.";
	private static final String FILE = "Audio46037_playlist.json";

	private final Application ctx = RuntimeEnvironment.getApplication();
	/** Broadcasts received, as "ACTION STATUS". */
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Example: a PLAYLIST_LOADED broadcast without a STATUS extra is recorded as
			// "PLAYLIST_LOADED null".
			received.add(intent.getAction().substring(BROADCAST.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
		}
	};
	private Audio46037_PlaylistManager manager;

	@Before
	public void setUp() {
		final IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(BROADCAST + action);
		}
		LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
		// Only create() runs; intents reach the manager through handle(), not through its worker
		// thread.
		manager = Robolectric.buildService(Audio46037_PlaylistManager.class).create().get();
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
		expander.path = "Audio46037/playlist_383957_271569_46037";
		// The current playlist is static, so each test sets it anew before using it.
		Audio46037_PlaylistManager.setCurrentPlaylist(expander.build());
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
	}

	private static Intent intent(final String action, final String filename) {
		return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
	}

	private static Intent expandIntent() {
		return intent("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio46037_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio46037_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio46037_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio46037_track_types);
	}

	/** Runs intent on the manager and returns the status it ends with and what it broadcast. */
	private String handle(final Intent intent) {
		received.clear();
		// A direct call runs the whole request synchronously before the broadcasts are read.
		manager.onHandleIntent(intent);
		// LocalBroadcastManager hands broadcasts to receivers through the main looper, so the
		// looper must idle before received is complete.
		shadowOf(Looper.getMainLooper()).idle();
		return Audio46037_PlaylistManager.readStatus(ctx) + ": " + received;
	}

	@Test
	public void loadWithoutFileIsNotFound() {
		// The files directory starts empty, so the load finds no file.
		assertEquals("NOT_FOUND: [PLAYLIST_NOT_LOADED NOT_FOUND]", handle(intent("LOAD", FILE)));
	}

	@Test
	public void expandedPlaylistIsSavedThenLoadedUntilStale() throws Exception {
		// SAVE_AFTER_EXPANDING makes one EXPAND request broadcast both expanded and saved, each
		// with no status.
		assertEquals("SAVED: [PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", handle(expandIntent()));
		final Playlist expanded = Audio46037_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());
		assertEquals("Audio46037/playlist_383957_271569_46037", expanded.folder);
		// the player takes the expanded list by its id, without waiting for a load
		final AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.onStartCommand(new Intent("lex.amsterdammusic.biz.audio.action.PLAY").putExtra("lex.amsterdammusic.biz.extra.PLAYLIST_ID", expanded.id), 0, 1);
		assertSame(expanded, player.getPlaylist());

		// A file saved moments ago loads as FRESH and keeps the same items and id.
		assertEquals("FRESH: [PLAYLIST_LOADED null]", handle(intent("LOAD", FILE)));
		final Playlist loaded = Audio46037_PlaylistManager.getCurrentPlaylist();
		assertEquals(expanded.items, loaded.items);
		assertEquals(expanded.id, loaded.id);

		final File file = new File(ctx.getFilesDir(), FILE);
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The timestamp is moved 25 × 3600 × 1000 = 90,000,000 ms back, which is old enough for
		// the load to report STALE, so the freshness limit lies below 25 hours.
		json.put("timestamp", System.currentTimeMillis() - 25L * 3600L * 1000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		assertEquals("STALE: [PLAYLIST_NOT_LOADED STALE]", handle(intent("LOAD", FILE)));
	}

	@Test
	public void cancelEndsQueuedLoadAndExpand() {
		// CANCEL goes through onStartCommand, so it takes effect before the later requests are
		// handled, and both end cancelled with an ERROR broadcast.
		manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		assertEquals("CANCELLED_LOADING: [ERROR CANCELLED_LOADING]", handle(intent("LOAD", FILE)));
		assertEquals("CANCELLED_EXPANDING: [ERROR CANCELLED_EXPANDING]", handle(expandIntent()));
	}

	@Test
	public void saveThatCannotWriteIsErrorSaving() {
		// a folder in the way of the file makes openFileOutput fail
		assertTrue(new File(ctx.getFilesDir(), FILE).mkdirs());
		// A failed write is reported both as the stored status and as an ERROR broadcast that
		// carries it.
		assertEquals("ERROR_SAVING: [ERROR ERROR_SAVING]", handle(intent("SAVE", FILE)));
	}
}
