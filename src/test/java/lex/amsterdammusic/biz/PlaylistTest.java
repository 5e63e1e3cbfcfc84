/*
 * Tests Playlist's stepping rules and its saving and loading, with no screen involved. The
 * playlist helper builds n tracks named t0.wav upward through a PlaylistExpander given only file
 * names, with the repeat and shuffle modes set on the expander first. Stepping tests trace the
 * index that next and previous return, where -1 means no step was taken. The loader test writes a
 * playlist with PlaylistLoader, reads it back with a fresh loader, rebuilds a Playlist from it and
 * compares every field.
 */
package lex.amsterdammusic.biz;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lex.amsterdammusic.biz.Playlist.AdvanceMode;
import lex.amsterdammusic.biz.Playlist.RepeatMode;
import lex.amsterdammusic.biz.Playlist.ShuffleMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Modes must be on the expander before expand, because build follows at once.
	 */
	private static Playlist playlist(final int n, final RepeatMode repeat, final ShuffleMode shuffle) {
		final String[] files = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "t" + i + ".wav";
		}
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("dir/list", "list");
		expander.repeatMode = repeat;
		expander.shuffleMode = shuffle;
		return expander.expand(files, null, null, null).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// OFF does not wrap: on a fresh playlist previous starts from the last item, walks down to
		// 0, then returns -1.
		final Playlist off = playlist(3, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
		assertEquals(2, off.previous());
		assertEquals(1, off.previous());
		assertEquals(0, off.previous());
		// A refused step leaves the current index alone, so next after this -1 goes from 0 to 1.
		assertEquals(-1, off.previous());
		assertEquals(1, off.next(AdvanceMode.AUTOMATIC));
		assertEquals(2, off.next(AdvanceMode.MANUAL));
		// At the end an automatic advance stops with -1, and the index stays at 2.
		assertEquals(-1, off.next(AdvanceMode.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());

		// ONE_TRACK: an automatic advance repeats the current item, while a manual one moves on.
		final Playlist one = playlist(3, RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
		assertEquals(0, one.next(AdvanceMode.AUTOMATIC));
		assertEquals(0, one.next(AdvanceMode.AUTOMATIC));
		assertEquals(1, one.next(AdvanceMode.MANUAL));
		one.setCurrentIndex(2);
		// A manual step past the last item is refused here too, while the automatic one still
		// repeats 2.
		assertEquals(-1, one.next(AdvanceMode.MANUAL));
		assertEquals(2, one.next(AdvanceMode.AUTOMATIC));

		// ALL_TRACKS wraps both ways: 2 -> 0 forward, 0 -> 2 backward.
		final Playlist all = playlist(3, RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
		all.setCurrentIndex(2);
		assertEquals(0, all.next(AdvanceMode.AUTOMATIC));
		assertEquals(2, all.previous());
	}

	@Test
	public void shuffledPlaylistFollowsItsShuffleOrder() {
		final Playlist p = playlist(6, RepeatMode.OFF, ShuffleMode.SHUFFLE);
		// A copy, so the expected order stays fixed whatever later happens to shuffleOrder.
		final List<Integer> order = new ArrayList<>(p.shuffleOrder);
		final List<Integer> sorted = new ArrayList<>(order);
		Collections.sort(sorted);
		// The order is a permutation of the six item indexes.
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);

		// The first manual step plays the first entry of the order, not item 0.
		assertEquals((int) order.get(0), p.next(AdvanceMode.MANUAL));
		// setCurrentIndex takes an item index; next goes on from its place in the order
		p.setCurrentIndex(order.get(3));
		assertEquals((int) order.get(4), p.next(AdvanceMode.MANUAL));
		// previous also walks the order, from order[4] back to order[3].
		assertEquals((int) order.get(3), p.previous());
		p.setCurrentIndex(order.get(5));
		// With OFF, the last place in the order ends playback with -1.
		assertEquals(-1, p.next(AdvanceMode.AUTOMATIC));
		p.setCurrentIndex(order.get(0));
		assertEquals(-1, p.previous());
		p.repeatMode = RepeatMode.ALL_TRACKS;
		// Wrapping backward from the first place lands on the last entry of the order.
		assertEquals((int) order.get(5), p.previous());

		// an order that no longer fits the items is made anew
		p.items.add(new AudioItem("t6.wav", "", "", AudioItem.TrackType.AUDIO));
		// Any step notices the extra item and rebuilds the order over all seven.
		p.next(AdvanceMode.MANUAL);
		assertEquals(7, p.shuffleOrder.size());
		// Seven distinct entries: the rebuilt order still names every item once.
		assertEquals(7, p.shuffleOrder.stream().distinct().count());
	}

	@Test
	public void loaderWritesAndLoadsThePlaylist() throws Exception {
		final Context ctx = RuntimeEnvironment.getApplication();
		// Built from a Context rather than from a path and name; path and the rest are then set as
		// fields.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
		expander.path = "Audio46037/playlist_1";
		expander.shuffleMode = ShuffleMode.SHUFFLE;
		expander.repeatMode = RepeatMode.ALL_TRACKS;
		expander.ownerClassName = "lex.amsterdammusic.biz.Audio46037";
		// The arrays differ in length: two uris, titles and types, but only one description.
		expander.setTracks(new String[] {"a.wav", "http://h/live"}, new String[] {"A", "Live"}, new String[] {"d"},
			new String[] {"audio", "LIVE_STREAM"});
		final Playlist saved = expander.build();
		// Changes made after build, to position and to an item's artist, must still be written.
		saved.setCurrentIndex(1);
		saved.items.get(0).artist = "Ann";

		// The writer's timestamp is the one the loaded timestamp is compared with.
		final Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
		try (DataOutputStream out = new DataOutputStream(ctx.openFileOutput("p.json", Context.MODE_PRIVATE))) {
			writer.write(out);
		}
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(ctx, "p.json");
		assertEquals(Playlist.PlaylistLoader.LoaderState.LOADED, loader.state);
		assertEquals(writer.timestamp, loader.timestamp);
		assertNotEquals(0, loader.timestamp);
		// Rebuilds the playlist from what the loader read.
		final Playlist p = new Playlist(loader, ctx);
		// id and folder both come from the path, name from its last segment, and source is ARRAYS
		// because the tracks came from setTracks.
		assertEquals(Arrays.asList("Audio46037/playlist_1", "playlist_1", "Audio46037/playlist_1",
				"lex.amsterdammusic.biz.Audio46037", Playlist.PlaylistExpander.Source.ARRAYS,
				ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS, 1, saved.items, saved.shuffleOrder),
			Arrays.asList(p.id, p.name, p.folder, p.ownerClassName, p.source, p.shuffleMode, p.repeatMode,
				p.position, p.items, p.shuffleOrder));
		// The second item had no description in the array and comes back with an empty string.
		assertEquals("", p.items.get(1).description);
		assertEquals(true, p.items.get(1).type.isLiveStream());

		try (DataOutputStream out = new DataOutputStream(ctx.openFileOutput("p.json", Context.MODE_PRIVATE))) {
			// Overwrites the file with a cut-off JSON object.
			out.write("{\"id\":".getBytes("UTF-8"));
		}
		// The same loader is reused; a failed parse sets its state to FAILED, and load returns
		// instead of throwing.
		loader.load(ctx, "p.json");
		assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);
	}
}
