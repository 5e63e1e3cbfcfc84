/*
 * Opens track info, listener stats and sharing in the launched Audio46037 through its row context
 * menus and its options menu. setUp starts a local HttpServer on a free loopback port whose
 * /7.html page, counted in hits, plays a SHOUTcast status page: the comma-separated line in page,
 * sent with 200 only to a Mozilla User-Agent. Tests point an item's uri at that server with
 * streamUrl, long-press a row to build its context menu, pick an entry by title and settle, then
 * read the latest dialog's views. ManagedDialogs swaps in the platform's own dialog handling, so
 * the info dialog is also kept across recreation.
 */
package lex.amsterdammusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info, listener stats and sharing, through the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
	/**
	 * The platform's managed dialogs: Robolectric's own showDialog prepares a dialog only when it
	 * creates it, removeDialog does not dismiss, and none are saved with the instance state.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@ForType(Activity.class)
		interface Platform {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected boolean showDialog(final int id, final Bundle args) {
			// realActivity is the activity this shadow stands for.
			return reflector(Platform.class, realActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void showDialog(final int id) {
			// The one-argument form goes through the two-argument one, so both take the same path.
			showDialog(id, null);
		}

		@Implementation
		@Override
		protected void dismissDialog(final int id) {
			reflector(Platform.class, realActivity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(final int id) {
			reflector(Platform.class, realActivity).removeDialog(id);
		}
	}

	/**
	 * Expected dialog texts join their lines with this.
	 */
	private static final String NL = System.lineSeparator();

	private Device device;
	private ActivityController<Audio46037> controller;
	private Audio46037 activity;
	private HttpServer server;
	/**
	 * Counts requests to /7.html, so tests can tell whether opening a dialog fetched stats.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * volatile because the server thread reads it while tests replace it. Fields: current 7,
	 * status 1, peak 9, max 50, unique 5, bitrate 128, then a stream title that itself holds a
	 * comma, as statusLineParsing shows.
	 */
	private volatile String page = "<html><body>7,1,9,50,5,128,Artist - Song, live</body></html>";

	@Before
	public void setUp() throws IOException {
		device = Device.start();
		// Port 0 lets the system pick a free port, which streamUrl reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			// Like SHOUTcast: the page only for a browser.
			final String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			final byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// Any other agent gets the same body with 404.
			exchange.sendResponseHeaders((agent != null && agent.startsWith("Mozilla")) ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		controller = device.launch();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String streamUrl(final String path) {
		// Any path on the server's host and port; the stats request goes to /7.html there whatever
		// the path, as the count in hits shows.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AudioItem item(final int row) {
		// The screen's own AudioItem for a row; tests change its fields before opening its dialog.
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(row);
	}

	/** The row's context menu, as a long press builds it. */
	private Menu longPress(final int row) {
		final RecyclerView list = activity.findViewById(R.id.recycler);
		// Scrolling and settling lay the row out, since findViewHolderForAdapterPosition only
		// finds rows that are laid out.
		list.scrollToPosition(row);
		device.settle();
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// createContextMenu fills the builder through the row's context menu handlers.
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		return menu;
	}

	private void select(final int row, final int title) {
		final Menu menu = longPress(row);
		for (int i = 0; i < menu.size(); i++) {
			// Matched by title text, so the string resource must equal the menu item's title.
			if (menu.getItem(i).getTitle().equals(activity.getString(title))) {
				activity.onContextItemSelected(menu.getItem(i));
			}
		}
		// Lets the selected action's work and dialogs finish.
		device.settle();
	}

	private void trackInfo(final int row) {
		select(row, R.string.audio_context_menu_track_info);
	}

	/** Text of a shown view of the open info dialog, null when hidden. */
	private String shown(final int id) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog is still open.
		assertTrue(dialog.isShowing());
		final TextView view = dialog.findViewById(id);
		// Any visibility other than VISIBLE counts as hidden.
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	private String stats(final int current, final int unique, final int peak, final int max, final int bitrate) {
		// The five localized lines, joined in the order the dialog shows them.
		return String.join(NL, activity.getString(R.string.metadata_status_online),
			activity.getString(R.string.metadata_current_listeners, current, unique),
			activity.getString(R.string.metadata_peak_listeners, peak),
			activity.getString(R.string.metadata_max_listeners, max), activity.getString(R.string.metadata_bitrate, bitrate));
	}

	@Test
	public void longPressOffersTrackInfoAndShare() {
		final Menu menu = longPress(0);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		// Exactly two entries, in this order.
		assertEquals("[Track info, Share]", titles.toString());
	}

	@Test
	public void assetTrackInfoShowsTitleAndDescription() {
		trackInfo(0);
		final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// A progress dialog is shown first and then closed; the info dialog is the one left
		// showing.
		assertEquals("[ProgressDialog false, AlertDialog true]", "[" + dialogs.get(0).getClass().getSimpleName() + " "
			+ dialogs.get(0).isShowing() + ", " + dialogs.get(1).getClass().getSimpleName() + " " + dialogs.get(1).isShowing() + "]");
		assertEquals("Canal Morning", shown(R.id.title_text));
		assertEquals("A calm tone for the start of the day.", shown(R.id.description_text));
		// Asset tracks show no listener stats.
		assertNull(shown(R.id.shoutcast_text));
		// A missing asset still opens the dialog.
		item(1).uri = "missing.wav";
		trackInfo(1);
		assertEquals("Bicycle Bells", shown(R.id.title_text));
	}

	@Test
	public void fileTrackInfoReadsTags() {
		// No tags are registered yet, so the dialog shows the item's own title and description.
		item(2).uri = "file:///music/evening.mp3";
		trackInfo(2);
		assertEquals("Evening on the Amstel", shown(R.id.title_text));
		assertEquals("A low tone for the evening.", shown(R.id.description_text));

		ShadowMediaMetadataRetriever.addMetadata("/music/evening.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata("/music/evening.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening");
		// Reading this path throws, and the task reports it as empty fields.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException());
		final List<String> got = new ArrayList<>();
		final InfoTask.Callback callback = (url, artist, playlist, title, info, stats) -> {
			// File tracks never carry stats: the shared empty instance is passed.
			assertSame(ListenerStats.empty(), stats);
			got.add(String.join("|", url, artist, playlist, title, info));
		};
		new FileInfoTask(callback).execute("file:///music/evening.mp3");
		new FileInfoTask(callback).execute("/music/broken.mp3");
		device.settle();
		// The url is kept as given; playlist and info are empty, and the broken file gives only
		// its url.
		assertEquals("[file:///music/evening.mp3|Band||Evening|, /music/broken.mp3||||]", got.toString());
	}

	@Test
	public void liveStreamInfoShowsListenerStats() {
		final AudioItem live = item(3);
		live.uri = streamUrl("/live");
		trackInfo(3);
		// The item's title, a blank line, then the stream title from the status page.
		assertEquals("Amsterdam Live" + NL + NL + "Artist - Song, live", shown(R.id.title_text));
		// Arguments: current 7, unique 5, peak 9, max 50, bitrate 128, taken from the status
		// fields.
		assertEquals(stats(7, 5, 9, 50, 128), shown(R.id.shoutcast_text));
		// One fetch for one dialog.
		assertEquals(1, hits.get());

		// An answer that is not a status line marks the URL bad; the same URL then opens the dialog
		// without a fetch.
		page = "<html><body>Server busy</body></html>";
		// A loader given a bad page reports through the same callback the dialog uses and replaces
		// its title text.
		new ListenerStatsLoader(new TrackInfoPlaylistCallback(activity, live)).load(live.uri);
		device.settle();
		assertEquals("Amsterdam Live", shown(R.id.title_text));
		trackInfo(3);
		// hits rose only for the direct load above; reopening the dialog fetched nothing.
		assertEquals(2, hits.get());
		// Stats stay hidden for a URL marked bad.
		assertNull(shown(R.id.shoutcast_text));

		// A server that does not answer.
		server.stop(0);
		// A new URL, so the earlier bad mark does not apply: a fetch is tried and fails.
		live.uri = streamUrl("/other");
		trackInfo(3);
		assertEquals("Amsterdam Live", shown(R.id.title_text));
		assertNull(shown(R.id.shoutcast_text));
	}

	@Test
	public void recreationKeepsInfoDialog() {
		trackInfo(0);
		// Read before recreation, to compare with the new activity's header.
		final String trackTitle = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
		// Rebuilds the activity from saved state; through ManagedDialogs the platform restores the
		// open dialog.
		controller.recreate();
		activity = controller.get();
		device.settle();
		assertEquals("Canal Morning", shown(R.id.title_text));
		assertEquals("A calm tone for the start of the day.", shown(R.id.description_text));
		assertEquals(trackTitle, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	private String shared() {
		// getNextStartedActivity takes the intent off the queue, so each call sees the next share.
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsListeningTo() {
		// The options menu share sends the current track.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Canal Morning", shared());
		select(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Bicycle Bells", shared());
	}

	@Test
	public void statusLineParsing() {
		final List<String> got = new ArrayList<>();
		// Records each callback as text: url and code from onStatus, then the stats fields, with "
		// empty" when the shared empty instance comes back.
		final ListenerStatsLoader loader = new ListenerStatsLoader(new ListenerStatsLoader.PlaylistCallback() {
			@Override
			public void onStatus(final String url, final int code) {
				got.add(url + " " + code);
			}

			@Override
			public void onStatsLoaded(final ListenerStats s) {
				got.add(s.currentListeners + "," + s.status + "," + s.peakListeners + "," + s.maxListeners + ","
					+ s.uniqueListeners + "," + s.bitrate + "," + s.getStreamTitle() + (s == ListenerStats.empty() ? " empty" : ""));
			}
		});
		final String url = streamUrl("/live");
		// No settle is needed: every callback has run by the time of the assert below.
		loader.load(url);
		// Upper-case tags and no stream title still parse; the title comes back empty.
		page = "<HTML><head></head><BODY>3,0,4,32,2,64</BODY></HTML>";
		loader.load(url);
		// Not a status line: onStatus gets -3 and the stats are the empty instance.
		page = "<html><body>Server busy</body></html>";
		loader.load(url);
		// No server: -1 and the empty instance.
		server.stop(0);
		loader.load(url);
		// Each load gives one onStatus and then one onStatsLoaded, in order.
		assertEquals("[" + url + " 200, 7,1,9,50,5,128,Artist - Song, live, " + url + " 200, 3,0,4,32,2,64,, "
			+ url + " -3, 0,0,0,0,0,0, empty, " + url + " -1, 0,0,0,0,0,0, empty]", got.toString());
	}
}
