/*
 * Exercises AudioCacheService through the intents, broadcasts and direct calls the app uses. Each
 * test starts a local HTTP server and a Device, and registers a receiver that turns every cache
 * broadcast into a string in events. Waits go through device.waitFor with a 5000 ms limit, and
 * assertions compare events, the cache's item state and the files in the cache directory. Several
 * tests replace or destroy the service, or rewrite cache files on disk, to reproduce a new process
 * or a second cache file.
 */
package lex.amsterdammusic.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download cache's jobs, run by the intents and calls the app makes, against files served
 * from 127.0.0.1. "/stall" sends 1000 bytes, then waits for release.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the extra keys the service reads and sends, for example X + "FROM_URI".
	 */
	private static final String X = "lex.amsterdammusic.biz.extra.";
	/**
	 * Prefix of the cache's broadcast actions; the receiver strips it so events start with the
	 * bare action name.
	 */
	private static final String B = "lex.amsterdammusic.biz.AudioCache.broadcast.";
	/**
	 * 50000 bytes that setUp fills with 7, so a downloaded file can be compared byte for byte.
	 */
	private static final byte[] AUDIO = new byte[50000];

	private final Application app = RuntimeEnvironment.getApplication();
	/** "STATUS_CHANGE status key", or "ACTION key/filename". */
	private final List<String> events = new ArrayList<>();
	/**
	 * Counts every request, including 404s, so a test can prove that no second fetch happened.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Holds the "/stall" handler after its first 1000 bytes until a test or tearDown counts it
	 * down, or 10 seconds pass.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Device device;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(AUDIO, (byte) 7);
		// Port 0 takes any free port, and url() reads back the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			requests.incrementAndGet();
			if (path.equals("/missing")) {
				// -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// "/page" serves the audio bytes labelled as HTML, so only the content type can make
			// that download fail.
			exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/wav");
			// The full length is announced up front, which is why the download notification's
			// progress maximum equals AUDIO.length while the body is still stalled.
			exchange.sendResponseHeaders(200, AUDIO.length);
			final OutputStream out = exchange.getResponseBody();
			out.write(AUDIO, 0, 1000);
			out.flush();
			if (path.equals("/stall")) {
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (final InterruptedException e) {
					return;
				}
			}
			out.write(AUDIO, 1000, AUDIO.length - 1000);
			exchange.close();
		});
		// A cached thread pool keeps a stalled "/stall" handler from blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		device = Device.start();
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
			filter.addAction(B + action);
		}
		// Broadcasts carrying CATEGORY_DEFAULT match only if the filter lists it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction().substring(B.length());
				final String status = intent.getStringExtra(X + "STATUS");
				final String id = intent.hasExtra(X + "FILENAME") ? intent.getStringExtra(X + "FILENAME") : intent.getStringExtra(X + "FROM_URI");
				events.add(null != status ? action + " " + status + " " + intent.getStringExtra(X + "FILE") : action + " " + id);
			}
		}, filter);
		service = device.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Releases any stalled handler first, so stop(0) does not leave a server thread waiting on
		// the latch.
		release.countDown();
		server.stop(0);
	}

	private String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The service on "audio_cache.dat", as the screen leaves it; no events yet. */
	private void activate() {
		// The false argument is passed just as the screen passes it; the settle lets the
		// activation's jobs finish before events is cleared.
		service.activateCache("audio_cache.dat", false);
		device.settle();
		events.clear();
	}

	private void send(final String action, final String uri) {
		// An explicit intent whose action is the cache action prefix plus action and whose extra
		// carries the URI, the same form the app starts.
		app.startService(new Intent("lex.amsterdammusic.biz.AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri));
	}

	private void await(final String event) {
		// The event string becomes the failure message, so a timeout names what never arrived.
		assertTrue(event, device.waitFor(() -> events.contains(event), 5000));
	}

	private void awaitStatus(final String uri, final CacheItem.ItemStatus status) {
		assertTrue(status.name(), device.waitFor(() -> service.getItem(uri).status == status, 5000));
	}

	private File directory() {
		return new File(service.currentCache.getDirectory());
	}

	private static AudioCacheMap read(final File file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return AudioCacheMap.read(in);
		}
	}

	@Test
	public void downloadThenAlreadyInCache() throws Exception {
		activate();
		final String uri = url("/a.wav");
		send("DOWNLOAD", uri);
		await("SAVED audio_cache.dat");
		// The full order: three status changes, then the DOWNLOADED broadcast, then the cache
		// save.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED " + uri, "STATUS_CHANGE DOWNLOADING " + uri,
				"STATUS_CHANGE DOWNLOADED " + uri, "DOWNLOADED " + uri, "SAVED audio_cache.dat"), events);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachedPath(uri)).toPath()));
		assertTrue(read(app.getFileStreamPath("audio_cache.dat")).hasFile(uri));
		send("DOWNLOAD", uri);
		// The second request for a file that is already cached is answered without any HTTP
		// request.
		await("ALREADY_IN_CACHE " + uri);
		// flag lost, file still there: the downloader keeps it (OVERWRITE false) without a request
		service.setItemFlag(uri, false);
		events.clear();
		send("DOWNLOAD", uri);
		await("DOWNLOADED " + uri);
		// Still one request in total: the re-download with the flag cleared reused the file on
		// disk.
		assertEquals(1, requests.get());
		assertTrue(service.hasCachedFile(uri));
		// ALREADY_IN_CACHE left no download counted, so this one's end saves the cache
		await("SAVED audio_cache.dat");
	}

	@Test
	public void htmlAnd404EndInErrorWithoutFile() {
		activate();
		for (final String path : new String[] {"/page", "/missing"}) {
			final String uri = url(path);
			send("DOWNLOAD", uri);
			// Both cases must end in ERROR without leaving the URI marked as having a file.
			awaitStatus(uri, CacheItem.ItemStatus.ERROR);
			assertFalse(service.hasCachedFile(uri));
		}
		// An empty directory shows that neither failed download left a partial file behind.
		assertEquals(0, directory().list().length);
	}

	@Test
	public void cancelWhileStalledKeepsNoFile() {
		activate();
		final String uri = url("/stall");
		send("DOWNLOAD", uri);
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(device.waitFor(() -> {
			// A notification whose progress maximum is AUDIO.length means the headers have arrived
			// and the body is stalled, so the cancel hits a running download.
			final Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
			return null != n && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == AUDIO.length;
		}, 5000));
		// The cancel goes to FileDownloader, not to AudioCacheService, keyed by the same FROM_URI
		// extra.
		app.startService(new Intent("lex.amsterdammusic.biz.FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(X + "FROM_URI", uri));
		device.settle();
		// the rest of the body may still come (the JDK's connection cannot drop a waiting read)
		release.countDown();
		awaitStatus(uri, CacheItem.ItemStatus.CANCELLED);
		// Even if the rest of the body arrives after the cancel, the status ends as CANCELLED and
		// no file remains.
		assertEquals(0, directory().list().length);
	}

	@Test
	public void deleteRemovesFile() {
		activate();
		final String uri = url("/a.wav");
		send("DOWNLOAD", uri);
		await("DOWNLOADED " + uri);
		final File file = new File(service.getCachedPath(uri));
		assertTrue(file.exists());
		send("DELETE", uri);
		await("DELETED " + uri);
		assertFalse(file.exists());
		assertFalse(service.hasCachedFile(uri));
		// After a delete the item stays known, with status READY and no file.
		assertEquals(CacheItem.ItemStatus.READY, service.getItem(uri).status);
	}

	@Test
	public void deleteEndingAfterDestroyIsStillReported() {
		activate();
		final String uri = url("/a.wav");
		send("DOWNLOAD", uri);
		await("DOWNLOADED " + uri);
		final File file = new File(service.getCachedPath(uri));
		// true means the delete was accepted; the service is then destroyed before the DELETED
		// broadcast has been seen.
		assertTrue(service.deleteDownloadedFile(uri));
		service.onDestroy();
		// The DELETED broadcast still arrives after onDestroy, and the file is gone.
		await("DELETED " + uri);
		assertFalse(file.exists());
	}

	@Test
	public void changeWhileSavingIsSavedNext() throws Exception {
		activate();
		service.setItemStatus("k1", CacheItem.ItemStatus.QUEUED);
		service.saveCache("audio_cache.dat");
		// A short pause so the save is already running when k2 changes.
		Thread.sleep(5);
		// the saver has not reported yet
		service.setItemStatus("k2", CacheItem.ItemStatus.QUEUED);
		await("SAVED audio_cache.dat");
		events.clear();
		app.startService(new Intent("lex.amsterdammusic.biz.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(X + "ONLY_IF_CHANGED", true));
		// A second SAVED for an ONLY_IF_CHANGED request proves that k2's change still counted as
		// unsaved after the first save.
		await("SAVED audio_cache.dat");
	}

	@Test
	public void loadOfAnotherCacheFileEndsSoItLoadsAgain() throws Exception {
		activate();
		final AudioCacheMap other = new AudioCacheMap(null);
		// Two passes with different statuses; the second pass sees DOWNLOADED only if the first
		// load ended and "other.dat" was read again.
		for (final CacheItem.ItemStatus status : new CacheItem.ItemStatus[] {CacheItem.ItemStatus.QUEUED, CacheItem.ItemStatus.DOWNLOADED}) {
			other.setStatus("k1", status);
			try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("other.dat"))) {
				other.write(out);
			}
			events.clear();
			app.startService(new Intent("lex.amsterdammusic.biz.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "other.dat"));
			await("LOADED other.dat");
			assertEquals(status, AudioCacheService.getCache("other.dat").getStatus("k1"));
		}
		// Loading another file does not change which cache is active.
		assertEquals("audio_cache.dat", service.currentFile);
	}

	@Test
	public void savedCacheLoadsIntoNewService() {
		activate();
		service.setItemFlag("k1", true);
		service.currentCache.setPath("k1", "/music/k1.mp3");
		service.setItemStatus("k1", CacheItem.ItemStatus.DOWNLOADED);
		// k2 carries progress and a status but no download flag, to check that these fields
		// round-trip independently of the flag.
		service.setDownloadProgress("k2", 42);
		service.setItemStatus("k2", CacheItem.ItemStatus.QUEUED);
		app.startService(new Intent("lex.amsterdammusic.biz.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		await("SAVED audio_cache.dat");
		// a new process: the old service and the registry are gone
		service.onDestroy();
		// Clearing the registry entry makes the new service read the file instead of finding the
		// old map in memory.
		AudioCacheService.registerCache("audio_cache.dat", null);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		// onStartCommand is called directly, as the system would deliver the intent to a new
		// process.
		service.onStartCommand(new Intent("lex.amsterdammusic.biz.AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"), 0, 1);
		device.settle();
		service.activateCache("audio_cache.dat", false);
		assertTrue(service.hasCachedFile("k1"));
		assertEquals("/music/k1.mp3", service.getCachedPath("k1"));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem("k1").status);
		assertEquals(42, service.getItem("k2").progress);
		assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem("k2").status);
		// The save kept k2's flag false alongside its progress and QUEUED status.
		assertFalse(service.getItem("k2").downloaded);
	}

	@Test
	public void downloadOfAnotherCacheFileIsWrittenThereByUpdater() throws Exception {
		// Activates "other.dat" first, so the stalled download starts while that cache is active.
		service.activateCache("other.dat", false);
		device.settle();
		final String uri = url("/stall");
		send("DOWNLOAD", uri);
		awaitStatus(uri, CacheItem.ItemStatus.DOWNLOADING);
		// Switching to "audio_cache.dat" while the body is stalled; the release then lets the
		// download finish.
		activate();
		release.countDown();
		await("DOWNLOADED " + uri);
		// The finished download is not recorded in the active cache, but is written to
		// "other.dat", the cache that was active when it started.
		assertFalse(service.isDownloaded(uri));
		final AudioCacheMap other = read(app.getFileStreamPath("other.dat"));
		assertTrue(other.hasFile(uri));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, other.getStatus(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(other.getPath(uri)).toPath()));
	}

	@Test
	public void screenSwitchesCacheMergesOwnFileOnceAndSyncs() throws Exception {
		// External storage is set to mounted so the service can use the external cache directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File kept = new File(app.getFilesDir(), "kept.wav");
		Files.write(kept.toPath(), AUDIO);
		final AudioCacheMap own = new AudioCacheMap(null);
		own.setDownloaded("track1.wav", true);
		own.setPath("track1.wav", kept.getPath());
		own.setDownloaded("track2.wav", true);
		// gone.wav is never created, so track2's flag points at a missing file.
		own.setPath("track2.wav", new File(app.getFilesDir(), "gone.wav").getPath());
		final File ownFile = app.getFileStreamPath("Audio46037_cache.dat");
		try (FileOutputStream out = new FileOutputStream(ownFile)) {
			own.write(out);
		}
		final ActivityController<Audio46037> screen = device.launch();
		// Launching the screen makes "audio_cache.dat" the active cache, merges track1 from the
		// own file, deletes that file and records it as not found.
		assertEquals("audio_cache.dat", service.currentFile);
		assertTrue(service.hasCachedFile("track1.wav"));
		assertFalse(ownFile.exists());
		assertTrue(AudioCacheService.isNotFound(app, "Audio46037_cache.dat"));
		// back on the screen: the own file is not merged again, and the sync clears track2's flag
		try (FileOutputStream out = new FileOutputStream(ownFile)) {
			own.write(out);
		}
		screen.pause().stop();
		// A full stop and restart of the screen, so the activation runs again.
		screen.restart().resume();
		device.settle();
		// The rewritten own file is left in place because it is already recorded as not found.
		assertTrue(ownFile.exists());
		assertTrue(service.hasCachedFile("track1.wav"));
		assertFalse(service.getItem("track2.wav").downloaded);
	}

	@Test
	public void playbackTakesTheDownloadedCopy() {
		final Audio46037 screen = device.launch().get();
		final String uri = url("/song.wav");
		// A direct call rather than an intent; the wait ends once the file is on disk.
		service.downloadFile(uri);
		awaitStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
		((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist.items
				.set(3, new AudioItem(uri, "Song", "", AudioItem.TrackType.AUDIO));
		screen.onItemClick(3);
		device.settle();
		final AudioService player = device.service(AudioService.class);
		assertEquals(uri, player.getCurrentItem().uri);
		assertTrue(player.isPlaying());
		// Not streaming means playback took the cached file rather than the URL.
		assertFalse(player.isStreaming());
	}

	@Test
	public void queuedTrackOfSavedListDownloadsOnOpeningThenPlaysLocally() throws Exception {
		// a new process on Wi-Fi: the saved list has a fifth track, which "audio_cache.dat" holds as QUEUED
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final String uri = url("/song.wav");
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// The expander is given the path, owner class and track resources of the screen's
		// playlist, so the saved list matches what the screen expects.
		expander.path = "Audio46037/playlist_383957_271569_46037";
		expander.ownerClassName = Audio46037.class.getName();
		expander.setTracks(app.getResources().getStringArray(R.array.Audio46037_track_files), app.getResources().getStringArray(R.array.Audio46037_track_titles),
				app.getResources().getStringArray(R.array.Audio46037_track_descriptions), app.getResources().getStringArray(R.array.Audio46037_track_types));
		final Playlist saved = expander.build();
		saved.items.add(new AudioItem(uri, "Song", "", AudioItem.TrackType.AUDIO));
		// The list is written, with the extra item appended, to the file the screen loads on a new
		// start.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio46037_playlist.json", Context.MODE_PRIVATE))) {
			new Playlist.PlaylistLoader(saved).write(out);
		}
		// Only the extra track is in the cache, with status QUEUED and no file.
		final AudioCacheMap cache = new AudioCacheMap(null);
		cache.setStatus(uri, CacheItem.ItemStatus.QUEUED);
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("audio_cache.dat"))) {
			cache.write(out);
		}
		// the manifest lets an app that targets SDK 28 open http URLs
		assertTrue((app.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
		final Audio46037 screen = device.launch().get();
		// Opening the screen alone starts the queued download; no call or intent here asks for it.
		awaitStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
		final File file = new File(service.getCachedPath(uri));
		assertEquals(directory(), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		final RecyclerView list = screen.findViewById(R.id.recycler);
		// Scrolling first makes row 4 attached, because findViewHolderForAdapterPosition returns
		// null for rows that have no view.
		list.scrollToPosition(4);
		device.settle();
		list.findViewHolderForAdapterPosition(4).itemView.performClick();
		device.settle();
		final AudioService player = device.service(AudioService.class);
		assertEquals(uri, player.getCurrentItem().uri);
		// The tapped row plays from the downloaded file, not from the stream.
		assertFalse(player.isStreaming());
	}
}
