/*
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is picked up in onStartCommand on the main thread, so it can flag work that is already running.
 * Each step records a PlaylistStatus in a volatile field and also commits it to SharedPreferences,
 * so other components can query it through the static readStatus helpers. Results go out as local
 * broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR
 * with the status name. The static currentPlaylist links the steps: LOAD sets it on success, and
 * EXPAND and SAVE work on whatever it holds.
 */
package lex.amsterdammusic.biz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import lex.amsterdammusic.biz.Playlist.PlaylistExpander;
import lex.amsterdammusic.biz.Playlist.PlaylistExpander.ExpanderState;
import lex.amsterdammusic.biz.Playlist.PlaylistLoader;
import lex.amsterdammusic.biz.Playlist.PlaylistLoader.LoaderState;

public class Audio46037_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is set by a successful LOAD or EXPAND and
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it to false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Audio46037_PlaylistManager() {
		super("Audio46037_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a saved file loads however
	 * old it is.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		final Intent intent = new Intent("lex.amsterdammusic.biz.Audio46037.PlaylistManager.action.LOAD", null, ctx, Audio46037_PlaylistManager.class);
		intent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Prefix of the action and broadcast names; extra keys use a different prefix without
	 * Audio46037.
	 */
	public static String getKeyPrefix() { return "lex.amsterdammusic.biz.Audio46037.PlaylistManager."; }

	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. Only the
	 * last three change status, so after a cancel or failure the caller still sees LOADING. On
	 * success it registers the playlist with AudioService and sets FRESH.
	 */
	private Playlist loadPlaylist(final String filename, final long requiredFreshness) {
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so time spent reading does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.state == LoaderState.FAILED) {
					return null;
				}
				// Example: with the 24h default of 86,400,000 ms, a file stamped 25h ago has age
				// 90,000,000 and is STALE. A timestamp in the future gives a negative age, which
				// is also STALE.
				final long age = now - playlistLoader.timestamp;
				if (requiredFreshness > 0 && (age < 0 || age > requiredFreshness)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					final Playlist loadedPlaylist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.addPlaylist(loadedPlaylist);
					return loadedPlaylist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences("lex.amsterdammusic.biz.Audio46037.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Callers set the status first, because the broadcast carries the current status name;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction("lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcastIntent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without touching storage.
	 * Otherwise the file is written to app-private storage with MODE_PRIVATE, which replaces any
	 * existing file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.state = LoaderState.SAVING;
				DataOutputStream dataOut = null;
				try {
					dataOut = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					playlistLoader.write(dataOut);
					playlistLoader.state = LoaderState.SAVED;
				} catch (IOException e) {
					// The loader is marked FAILED, and the exception is rethrown to the outer
					// catch, which sets ERROR_SAVING.
					playlistLoader.state = LoaderState.FAILED;
					throw e;
				} finally {
					// close still runs if flush throws, through the inner finally.
					if (dataOut != null) {
						try {
							dataOut.flush();
						} finally {
							dataOut.close();
						}
					}
				}
				
				// Reached only when write, flush and close all succeeded; the return below skips
				// the error reporting.
				setStatus(PlaylistStatus.SAVED);
				final Intent bcastIntent = new Intent();
				bcastIntent.setAction("lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(bcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();				
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("lex.amsterdammusic.biz.Audio46037.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus currentStatus = readStatus(ctx);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus currentStatus = readStatus(ctx);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is loading, or marked SAVING while status is not SAVING, is flagged CANCELLED.
	 * A pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.state == LoaderState.LOADING || playlistLoader.state == LoaderState.SAVING)) {
			playlistLoader.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.state == ExpanderState.PENDING || playlistExpander.state == ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("lex.amsterdammusic.biz.Audio46037.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILENAME");
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra("lex.amsterdammusic.biz.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					// load playlist when needed
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel flagged during the load takes precedence over any loaded result.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction("lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcastIntent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILENAME", filename);
						bcastIntent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					} else {
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction("lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader reported failure.
						bcastIntent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.STATUS", status.name());
						bcastIntent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("lex.amsterdammusic.biz.Audio46037.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy keeps the same playlist through the step even if setCurrentPlaylist
				// swaps the static field.
				Playlist currentPlaylistDirect = currentPlaylist;
				if (currentPlaylistDirect != null) {
					final String playlistId = currentPlaylistDirect.id;
					// expand playlist file with names and meta data
					final int filesResId = intent.getIntExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("lex.amsterdammusic.biz.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("lex.amsterdammusic.biz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("lex.amsterdammusic.biz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so autosave can be true, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean autosave = !"".equals(filename) && intent.getBooleanExtra("lex.amsterdammusic.biz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						playlist = null;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(currentPlaylistDirect.id, currentPlaylistDirect.name);
							if (playlistExpander != null) {
								final String[] fileArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								playlistExpander.title = currentPlaylistDirect.title;
								playlistExpander.subtitle = currentPlaylistDirect.subtitle;
								playlistExpander.description = currentPlaylistDirect.description;
								playlistExpander.artwork = currentPlaylistDirect.artwork;
								playlistExpander.ownerClassName = currentPlaylistDirect.ownerClassName;
								// The expander carries the current playlist's id, name and
								// metadata, and builds a new playlist from the four resource
								// arrays.
								playlist = playlistExpander.expand(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist takes the old one's place in AudioService.
						AudioService.removePlaylist(currentPlaylistDirect);
						AudioService.addPlaylist(playlist);
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction("lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcastIntent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (autosave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("lex.amsterdammusic.biz.Audio46037.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist holds; null reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILENAME"));
			} else if ("lex.amsterdammusic.biz.Audio46037.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "lex.amsterdammusic.biz.Audio46037.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
