/*
 * Drives one MediaPlayer through Preparing, Playing, Paused and Stopped, copying each state into
 * the current playlist and a STATE_CHANGED broadcast. A PLAY names a playlist id and a track. A
 * registered playlist plays at once; an unknown one is remembered, its load intent is sent, and
 * addPlaylist later posts to the main thread to finish the play. Each track gets a fresh player
 * prepared asynchronously: onPrepared starts it, completion advances the playlist, and errors stop
 * playback and broadcast the message.
 */
package lex.amsterdammusic.biz;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the current playlist with MediaPlayer. Screens bind it (ServiceBinder) and send it the
 * actions below with startService; it reports through local broadcasts. While playing it runs in
 * the foreground with a notification that opens the playlist's owner screen.
 */
public class AudioService extends Service {

	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "lex.amsterdammusic.biz.audio.action.PLAY";
	private static final String ACTION_PAUSE = "lex.amsterdammusic.biz.audio.action.PAUSE";
	private static final String ACTION_STOP = "lex.amsterdammusic.biz.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "lex.amsterdammusic.biz.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "lex.amsterdammusic.biz.audio.action.NEXT";
	private static final String EXTRA_PREFIX = "lex.amsterdammusic.biz.extra.";
	private static final String BROADCAST_PREFIX = "lex.amsterdammusic.biz.broadcast.";
	private static final String CHANNEL_ID = "playback";

	/** Playlists by id that a PLAY intent can name (PlaylistManager adds what it loads). */
	private static final Map<String, Playlist> playlists = Collections.synchronizedMap(new HashMap<String, Playlist>());
	/** The live instance, told when a playlist it waits for is added. */
	private static volatile AudioService running;

	/**
	 * Set by PLAY, which keeps the old value when the extra is absent, and echoed in every
	 * STATE_CHANGED broadcast.
	 */
	public int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private MediaPlayer player;
	private boolean streaming;
	private boolean resumePlayback = true;
	/** Paused by a transient loss of audio focus, so a regain may resume. */
	private boolean pausedForFocus;
	/** A PLAY waiting for its playlist to be added: the playlist's id and the track. */
	private String pendingPlaylistId;
	/**
	 * Kept with pendingPlaylistId; it may be -1 or out of range, which play maps to a valid index.
	 */
	private int pendingTrackIndex;
	/**
	 * Main-thread handler, so addPlaylist from any thread hands the playlist over on the thread
	 * where intents and player callbacks are handled.
	 */
	private Handler handler;
	private AudioManager audioManager;
	private LocalBroadcastManager broadcastManager;

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(final MediaPlayer mp) {
			// Starting only here is required, because calling start on an unprepared MediaPlayer
			// is an illegal state.
			start();
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(final MediaPlayer mp) {
			// -1 means there is no next track, so playback stops.
			final int index = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
			if (index == -1) {
				stop();
			} else {
				open(playlist.getItem(index));
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(final MediaPlayer mp, final int what, final int extra) {
			fail(getString(R.string.playback_error_player, getNowPlayingText(), what, extra));
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
	};

	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(final int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Set only when actually playing, so a track the user had paused is not resumed
				// when focus returns.
				pausedForFocus = isPlaying();
				pause();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// A permanent loss never resumes by itself.
				pausedForFocus = false;
				pause();
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				// Resumes only after a transient pause, when resuming is enabled and nothing else
				// has moved the player out of Paused.
				if (pausedForFocus && resumePlayback && isPaused()) {
					start();
				}
				pausedForFocus = false;
				break;
			default:
				break;
			}
		}
	};

	/** Registers p under its id; a PLAY that waits for this id now plays. */
	public static void addPlaylist(final Playlist p) {
		// Stored before the service is told, so a PLAY arriving in between finds it in the map.
		playlists.put(p.id, p);
		// Read once into a local, so onDestroy clearing running cannot null it between the check
		// and the post.
		final AudioService service = running;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.onPlaylistAdded(p);
				}
			});
		}
	}

	public static void removePlaylist(final Playlist p) {
		playlists.remove(p.id);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The new playlist learns the current state at once, before any later setState.
			playlist.playerState = state;
		}
	}

	/** The item last opened, null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current item's title, else its uri; "" without one. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return (currentItem.title != null && !currentItem.title.isEmpty()) ? currentItem.title : currentItem.uri;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPrepared() {
		return state == State.Playing || state == State.Paused;
	}

	/** True when the current item plays from a remote URI rather than an asset or a downloaded copy. */
	public boolean isStreaming() {
		return streaming;
	}

	/** In ms, -1 when not prepared. */
	public int getDuration() {
		// Guarded by state, because player is null when stopped and has no duration while
		// preparing.
		return isPrepared() ? player.getDuration() : -1;
	}

	/** In ms, -1 when not prepared. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(final int ms) {
		if (isPrepared()) {
			player.seekTo(ms);
			final Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, OFF is reported and setRepeatMode does nothing.
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Whether playback resumes when audio focus returns after a transient loss. */
	public void setResumePlayback(final boolean resumePlayback) {
		this.resumePlayback = resumePlayback;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Published last, so addPlaylist never posts through a handler that is not yet set.
		running = this;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			// -1 (no extra) lets play fall back to the playlist's current index, else 0.
			final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			final String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			// The id is looked up only when it differs from the current playlist's; the same id
			// keeps the current object even if a newer one was registered.
			if (id != null && (playlist == null || !id.equals(playlist.id))) {
				final Playlist known = playlists.get(id);
				if (known == null) {
					// wait for the playlist: the load intent makes PlaylistManager add it
					pendingPlaylistId = id;
					pendingTrackIndex = index;
					final PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
					if (load != null) {
						try {
							// Only a cancelled load intent ends the wait; without a load intent
							// the PLAY waits until addPlaylist brings that id.
							load.send();
						} catch (PendingIntent.CanceledException e) {
							pendingPlaylistId = null;
						}
					}
					// A later PLAY for another unknown id replaces this wait, since only one
					// pending id is kept.
					return START_NOT_STICKY;
				}
				setPlaylist(known);
			}
			play(index);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				move(playlist.previous());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				// MANUAL here, versus AUTOMATIC on completion, lets the playlist tell a user's
				// skip from a track ending.
				move(playlist.next(Playlist.AdvanceMode.MANUAL));
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared before stopping, so playlists added from now on are not posted to this instance.
		running = null;
		stop();
		super.onDestroy();
	}

	private void onPlaylistAdded(final Playlist p) {
		// Any other playlist added while waiting is ignored here and only kept in the map.
		if (p.id != null && p.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			setPlaylist(p);
			play(pendingTrackIndex);
		}
	}

	/**
	 * Plays index of the playlist (out of range: its current index, else 0). The item already
	 * open resumes when paused and goes on when playing or preparing.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// Example: index 7 of a 5-track playlist whose current index is 2 plays track 2; with
			// no valid current index it plays track 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playlist.setCurrentIndex(index);
		final AudioItem item = playlist.getItem(index);
		// When stopped, even the same item is reopened from the start, since its player was
		// released.
		if (state != State.Stopped && AudioItem.same(item, currentItem)) {
			if (isPaused()) {
				start();
			}
			return;
		}
		open(item);
	}

	/** Opens the track that previous/next moved to; -1 leaves everything as it is. */
	private void move(final int index) {
		if (index != -1) {
			open(playlist.getItem(index));
		}
	}

	/** Opens item in a new player and prepares it; onPrepared starts it. */
	private void open(final AudioItem item) {
		// The old player is released first, so its callbacks cannot fire while the new item is
		// loading.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try {
			if (item.isAsset()) {
				// Asset URIs are relative to the playlist's folder: folder "music" with uri
				// "a.mp3" opens music/a.mp3.
				final AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer keeps its own reference to the data after setDataSource, so the
				// descriptor can be closed at once.
				afd.close();
				streaming = false;
			} else {
				final AudioCacheMap m = AudioCacheService.getCache("audio_cache.dat");
				// The downloaded copy is used only when the cache map lists it and the file still
				// exists; otherwise the URI is streamed.
				if (m != null && m.hasFile(item.uri) && new File(m.getPath(item.uri)).exists()) {
					player.setDataSource(m.getPath(item.uri));
					streaming = false;
				} else {
					player.setDataSource(item.uri);
					streaming = true;
				}
			}
			// The state and both broadcasts go out before prepareAsync, so screens show the new
			// track while it buffers.
			setState(State.Preparing);
			broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
			final Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
			text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
			broadcastManager.sendBroadcast(text);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			fail(getString(R.string.playback_error_open, getNowPlayingText(), e.getMessage()));
		}
	}

	/** Starts or resumes the prepared player, in the foreground. */
	private void start() {
		// Focus is requested on every start, resumes included, and focusListener handles later
		// losses.
		audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(State.Playing);
		// Called on each start, which also refreshes the notification's now-playing text.
		startForeground(R.id.playback_notification, buildNotification());
	}

	private void pause() {
		// Pausing while not playing, for example during preparation, does nothing and sends no
		// broadcast.
		if (isPlaying()) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		// Works in any state, because releasePlayer skips a null player; Stopped is broadcast
		// every time.
		releasePlayer();
		audioManager.abandonAudioFocus(focusListener);
		stopForeground(true);
		setState(State.Stopped);
	}

	/** Stops, then reports message (after Stopped, so the screen keeps showing it). */
	private void fail(final String message) {
		stop();
		final Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(final State newState) {
		state = newState;
		// Keeps playlist.playerState equal to state, matching what setPlaylist sets for a newly
		// attached playlist.
		if (playlist != null) {
			playlist.playerState = newState;
		}
		final Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(final String name) {
		final Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** Shows the now-playing text; a tap opens the playlist's owner screen. */
	private android.app.Notification buildNotification() {
		// Creating a channel that already exists only updates its name, so this can run on every
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
		// A tap reopens the owner screen by class name; with single-top, an instance already on
		// top receives the intent with fromNotification set.
		final Intent open = new Intent().setClassName(this, playlist.ownerClassName);
		open.putExtra("fromNotification", true);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
		// each time.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getString(R.string.playback_notification_title))
			.setContentText(getNowPlayingText())
			.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
			.build();
	}
}
