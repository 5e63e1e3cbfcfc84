/*
 * Drives AudioCacheMap directly, with files created under the app's files directory. Each case is
 * set up through setDownloaded, setPath and setStatus and then checked through the getters. The
 * reports list collects whatever the merge or status listener is sent, in order, so a test can
 * assert both what was reported and in what sequence.
 */
package lex.amsterdammusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCacheMap's rules: merge, the status listener, paths and the EMPTY placeholder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	/**
	 * Shared by both listener kinds, each entry formatted as a space-joined string; a new list is
	 * created per test because JUnit builds a new instance for each test.
	 */
	private final List<String> reports = new ArrayList<>();

	private File file(final String name) throws Exception {
		final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		// Fails when the file already exists, so every name is used once per test.
		assertTrue(file.createNewFile());
		return file;
	}

	/**
	 * A cached file needs both the flag and a path; hasFile is false with either one missing, as
	 * paths() shows.
	 */
	private static void downloaded(final AudioCacheMap map, final String key, final File file) {
		map.setDownloaded(key, true);
		map.setPath(key, file.getPath());
	}

	@Test
	public void mergeAddsTakesCopiesAndDeletesDuplicates() throws Exception {
		// Only mine has a merge listener, so reports record what mine deletes during merge.
		final AudioCacheMap mine = new AudioCacheMap((key, path, success) -> reports.add(key + " " + path + " " + success));
		final AudioCacheMap theirs = new AudioCacheMap(null);
		final File kept = file("kept.mp3");
		final File duplicate = file("duplicate.mp3");
		final File same = file("same.mp3");
		final File taken = file("taken.mp3");
		// Different files under "both": mine keeps kept, and theirs' duplicate is deleted and
		// reported as "both <duplicate> true".
		downloaded(mine, "both", kept);
		downloaded(theirs, "both", duplicate);
		// The same file on both sides: nothing is deleted and nothing is reported.
		downloaded(mine, "same", same);
		downloaded(theirs, "same", same);
		// mine has a status for "flagless" but no download flag, so it takes theirs' path and
		// flag.
		mine.setStatus("flagless", CacheItem.ItemStatus.ERROR);
		downloaded(theirs, "flagless", taken);
		// mine's path for "gone" names a file that was never created, so theirs' path to taken
		// replaces it.
		downloaded(mine, "gone", new File(kept.getParent(), "gone.mp3"));
		downloaded(theirs, "gone", taken);
		// A key only theirs has, which merge must add to mine.
		theirs.setStatus("new", CacheItem.ItemStatus.QUEUED);
		mine.merge(theirs);
		// Exactly one report: only the differing files under "both" caused a deletion.
		assertEquals(Arrays.asList("both " + duplicate.getPath() + " true"), reports);
		assertFalse(duplicate.exists());
		// taken backs two keys and survives, so merge only deletes a file that is being replaced
		// by a different one.
		assertTrue(kept.exists() && same.exists() && taken.exists());
		assertEquals(kept.getPath(), mine.getPath("both"));
		assertEquals(taken.getPath(), mine.getPath("flagless"));
		assertTrue(mine.hasFile("flagless"));
		assertEquals(taken.getPath(), mine.getPath("gone"));
		assertEquals(CacheItem.ItemStatus.QUEUED, mine.getStatus("new"));
		// the added item is a copy
		theirs.setStatus("new", CacheItem.ItemStatus.ERROR);
		assertEquals(CacheItem.ItemStatus.QUEUED, mine.getStatus("new"));
	}

	@Test
	public void statusListenerAndEmptyPlaceholder() {
		final AudioCacheMap map = new AudioCacheMap(null);
		map.statusListener = (key, status) -> reports.add(key + " " + status);
		// The listener fires once per setStatus call, in call order.
		map.setStatus("k", CacheItem.ItemStatus.QUEUED);
		map.setStatus("k", CacheItem.ItemStatus.DOWNLOADING);
		assertEquals(Arrays.asList("k QUEUED", "k DOWNLOADING"), reports);
		// EMPTY ignores status changes, flags and merges, and for an unknown key it reports NONE,
		// so it can stand in for a missing cache.
		AudioCacheMap.EMPTY.setStatus("k", CacheItem.ItemStatus.QUEUED);
		AudioCacheMap.EMPTY.setDownloaded("k", true);
		AudioCacheMap.EMPTY.merge(map);
		assertFalse(AudioCacheMap.EMPTY.hasItem("k"));
		assertEquals(CacheItem.ItemStatus.NONE, AudioCacheMap.EMPTY.getStatus("k"));
	}

	@Test
	public void paths() {
		final AudioCacheMap map = new AudioCacheMap(null);
		// For a key with no item, getPath returns the key itself.
		assertEquals("/sdcard/x.mp3", map.getPath("/sdcard/x.mp3"));
		// The query is dropped from the extension, so "?x=1" still ends in ".mp3", and equal file
		// names under different URL paths get different cache paths.
		final String a = map.createPath("http://host/a/song.mp3?x=1");
		final String b = map.createPath("http://host/b/song.mp3");
		assertNotEquals(a, b);
		assertEquals(map.getDirectory(), new File(a).getParent());
		assertTrue(a.endsWith(".mp3") && b.endsWith(".mp3"));
		// The cache directory is the app's external files folder plus "audio_cache".
		assertTrue(map.getDirectory().endsWith("Android/data/lex.amsterdammusic.biz/files/audio_cache"));
		map.setDownloaded("k", true);
		assertFalse(map.hasFile("k"));
		map.setPath("k", a);
		assertTrue(map.hasFile("k"));
		map.setDownloaded("k", false);
		assertFalse(map.hasFile("k"));
	}
}
