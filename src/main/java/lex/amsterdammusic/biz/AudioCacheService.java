/*
 * Runs an Android service, both bound and started, that keeps one active audio cache map,
 * downloads audio files into it and persists it by handing the work to separate saver, loader,
 * updater and downloader services. Requests arrive as onStartCommand actions or as direct calls on
 * a bound instance. Results come back as local broadcasts, and four inner receivers turn them into
 * map updates, pending-download bookkeeping and this service's own AudioCache broadcasts. A static
 * registry maps cache file names to maps; the saver intent carries only a name, so a map is
 * registered under it before saving. Every status change stamps lastUsedTime, and a save starts
 * when the last active download ends, or on destroy, if that stamp is newer than the last
 * successful save.
 */
package lex.amsterdammusic.biz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi for bound clients; currentFile and currentCache name and hold the one
 * active map that every download, status and delete call works on.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Static, so it outlives any service instance; created lazily by registerCache as a
	 * ConcurrentHashMap, which admits no null key or value, hence the key and cache checks there.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry; // audioCacheFilename => AudioCacheMap
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file the saver is writing, or empty; startSaver refuses a second save of that
	 * same name until a SAVED, CANCELLED or ERROR broadcast for it clears this.
	 */
	private String savingFile;
	/**
	 * Start time of the running save; copied into lastSavedTime only on SAVED.
	 */
	private long savingTime;
	private long lastSavedTime;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file the loader is reading, or empty; loadFile skips a repeat request for it,
	 * and non-merge results for that name clear it.
	 */
	private String loadingFile;
	/**
	 * Load to start once the running save ends; the saver receiver starts it after SAVED,
	 * CANCELLED or ERROR.
	 */
	private String queuedLoadFile = "";
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Keys whose downloads this service tracks; stored as null whenever empty, never as an empty
	 * set, so isPending tests for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads started by download() and not yet finished; each finishing path decrements it, and
	 * at zero it saves if needed and leaves the foreground. Clamped at zero so an extra finish
	 * event cannot make it negative.
	 */
	private int activeDownloads;
	/**
	 * Compared with lastSavedTime by hasUnsavedChanges; moved on every item status change and on
	 * each load or merge.
	 */
	private long lastUsedTime;
	/**
	 * Optional client listener that statusListener forwards each change to.
	 */
	private AudioCacheApi.StatusListener statusCallback;
	
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused for the foreground notification and every
	 * progress update.
	 */
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Turns a map's file-delete result into a DELETED broadcast, or into an ERROR broadcast
	 * carrying the localized message with the path; attached to each map this service makes
	 * active.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener( ) {
		@Override
		public final void onFileDeleted(final String key, final String path, final boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Every bind gets a new ServiceBinder holding this instance.
	 */
	@NonNull
	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * Stores cache under key, replacing any earlier map, or removes the entry when cache is null;
	 * a null or empty key does nothing.
	 */
	final public static void registerCache(final @NonNull String key, final @Nullable AudioCacheMap cache) {
		if (null != key && key.length() > 0) {
			if (null == cacheRegistry) {
				cacheRegistry = new ConcurrentHashMap<>( );
			}
			if (null != cacheRegistry) {
				if (null != cache) {
					cacheRegistry.put(key, cache);
				} else {
					cacheRegistry.remove(key);
				}
			}
		}
	}
	/**
	 * Returns null for an empty key, before any registration, or when nothing is stored under key.
	 */
	@Nullable
	final public static AudioCacheMap getCache(final @NonNull String key) {
		if (null != key && key.length() > 0 && null != cacheRegistry) {
			return cacheRegistry.get(key);
		}
		return null;
	}
	
	/**
	 * Reads the flag markNotFound stores in the private preferences file; an empty key, a missing
	 * preferences object or an unset flag all give false.
	 */
	static boolean isNotFound(final @NonNull Context context, final @NonNull String key) {
		final int keyLen = key.length( );
		if (keyLen > 0) {
			final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (null != sharedPreferences) {
				return sharedPreferences.getBoolean("notfound_" + key, false);
			}
		}
		return false;
	}
	/**
	 * Stores a lasting true flag under "notfound_" plus key; apply() writes to disk later but
	 * updates the in-memory preferences at once, so isNotFound reads true right away. Nothing here
	 * ever clears it.
	 */
	final private static void markNotFound(final @NonNull Context context, final @Nullable String key) {
		if (null != key && key.length( ) > 0) {
			final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPreferences != null) {
				final SharedPreferences.Editor editor = sharedPreferences.edit( );
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply( );
				}
			}
		}
	}
	
	/**
	 * True when a status change, load or merge came after the start of the last successful save.
	 * Example: a save starts at 1000, a status changes at 1200, SAVED arrives at 1500;
	 * lastSavedTime becomes 1000, and 1200 > 1000 keeps the change unsaved.
	 */
	final private boolean hasUnsavedChanges( ) { return lastUsedTime > lastSavedTime; }
	
	/**
	 * Set in onCreate; every broadcast helper and receiver registration uses it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Saves the current map under the current file name only when it has unsaved changes; called
	 * when the active-download count reaches zero and in onDestroy.
	 */
	private void saveIfChanged( ) {
		if (hasUnsavedChanges( )) {
			startSaver(currentFile, currentCache);
		}
	}
	
	/**
	 * Starts the saver for filename unless the name is empty, the cache is null or that same name
	 * is already being saved; such a request is dropped, not queued. The intent carries only the
	 * name, so the map is first registered under it, where getCache finds it.
	 */
	private void startSaver(final @Nullable String filename, final @Nullable AudioCacheMap cache) {
		if (null != filename && filename.length( ) > 0) {
			if (null != cache && !filename.equals(savingFile)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cache);
				intent.putExtra(KEY_FILENAME, filename);
				savingFile = filename;
				// Remembered so SAVED can set lastSavedTime to when this save began, not when it
				// ended.
				savingTime = System.currentTimeMillis( );
				// startForegroundService is required on Android 8 and later to start a service
				// that may run in the background; the started service must then call
				// startForeground itself.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	/**
	 * Drops the current map when filename is the current file: the EMPTY placeholder takes its
	 * place until another cache is activated.
	 */
	final void unloadCache(final @NonNull String filename) {
		if (filename.equals(currentFile)) {
			currentCache = AudioCacheMap.EMPTY;
			currentFile = "";
		}
	}
	/**
	 * Always writes currentCache under the given name, so a name other than currentFile writes the
	 * active map to that other file.
	 */
	final void saveCache(final @Nullable String filename) {
		startSaver(filename, currentCache);
	}
	
	/**
	 * Starts the loader for filename with plain startService; an empty name and a repeat of the
	 * load already running are ignored.
	 */
	final void loadFile(final @Nullable String filename) {
		if (null != filename && filename.length( ) > 0) {
			if (!filename.equals(loadingFile)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(KEY_FILENAME, filename);
				loadingFile = filename;
				startService(intent);
				// A queued load for this name is satisfied by starting it now.
				if (filename.equals(queuedLoadFile)) {
					queuedLoadFile = "";
				}
			}
		}
	}
	
	/**
	 * Extra names shared by the intents this service sends and receives.
	 */
	final static public String KEY_FILE = "lex.amsterdammusic.biz.extra.FILE";
	final static public String KEY_ERROR_MESSAGE =  "lex.amsterdammusic.biz.extra.ERROR_MESSAGE";
	final static public String KEY_FROM_URI = "lex.amsterdammusic.biz.extra.FROM_URI";
	final static public String KEY_TO_PATH = "lex.amsterdammusic.biz.extra.TO_PATH";
	final static private String KEY_OVERWRITE = "lex.amsterdammusic.biz.extra.OVERWRITE";
	final static private String KEY_AUTOPLAY = "lex.amsterdammusic.biz.extra.AUTOPLAY";
	final static private String KEY_AUTOPLAY_INTENT = "lex.amsterdammusic.biz.extra.AUTOPLAY_INTENT";
	final static private String KEY_ACCEPT_HEADER = "lex.amsterdammusic.biz.extra.ACCEPT_HEADER";
	final static private String KEY_UNACCEPTABLE_MIME_TYPES = "lex.amsterdammusic.biz.extra.UNACCEPTABLE_MIME_TYPES";
	final static private String KEY_TIMESTAMP = "lex.amsterdammusic.biz.extra.TIMESTAMP";
	final static private String KEY_AUDIO_CACHE_FILENAME = "lex.amsterdammusic.biz.extra.AUDIO_CACHE_FILENAME";
	final static private String KEY_FILENAME = "lex.amsterdammusic.biz.extra.FILENAME";
	final static private String KEY_KEY = "lex.amsterdammusic.biz.extra.KEY";
	final static private String KEY_PATH = "lex.amsterdammusic.biz.extra.PATH";
	final static private String KEY_MERGE_AND_DELETE = "lex.amsterdammusic.biz.extra.MERGE_AND_DELETE";
	
	/**
	 * Handles the saver's results; a result for any name other than savingFile is ignored as
	 * stale. Each outcome clears savingFile, which allows a new save of that name, and then starts
	 * a queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction( );
			if ("lex.amsterdammusic.biz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(KEY_FILENAME);
				if (null != filename && filename.equals(savingFile)) {
					// Only a successful save moves lastSavedTime, so after CANCELLED or ERROR
					// hasUnsavedChanges stays true. It moves to the time the save started, so a
					// change made while the saver wrote stays unsaved.
					lastSavedTime = savingTime;
					
					broadcastSaved(filename);
					
					savingFile = "";
					
					// loadFile clears queuedLoadFile when it starts that name; this reset also
					// covers a name that loadFile skipped because it equals loadingFile.
					if (null != queuedLoadFile && queuedLoadFile.length( ) > 0) {
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("lex.amsterdammusic.biz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(KEY_FILENAME);
				if (null != filename && filename.equals(savingFile)) {
					// A cancelled save leaves lastSavedTime alone, so the changes still count as
					// unsaved.
					broadcastCancelled(filename);
					
					savingFile = "";
					
					if (null != queuedLoadFile && queuedLoadFile.length( ) > 0) {
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("lex.amsterdammusic.biz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(KEY_FILENAME);
				if (null != filename && filename.equals(savingFile)) {
					// The saver's error reaches clients only as a generic ERROR with an empty
					// file.
					broadcastFailure( );
					
					savingFile = "";
					
					if (null != queuedLoadFile && queuedLoadFile.length( ) > 0) {
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles loader results. A normal load activates the map when it is for currentFile; a
	 * merge-and-delete load combines a stored map with the active one and then removes the stored
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction( );
			if ("lex.amsterdammusic.biz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(KEY_FILENAME);
				if (null != filename && filename.length( ) > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra(KEY_MERGE_AND_DELETE, false); // the loaded cache is merged into the current cache and then deleted, rather than replacing the current cache
					if (mergeAndDelete) {
						boolean mergedAndDeleted = false;
						// Merging the current file into itself is skipped.
						if (filename.length( ) > 0 && !filename.equals(currentFile)) {
							// If no map is registered under filename, nothing happens and no
							// LOADED is sent.
							final AudioCacheMap cache = getCache(filename);
							if (null != cache) {
								cache.deleteListener = deleteListener;
								cache.statusListener = statusListener;
								// The loaded map is given the active one through merge, then
								// replaces it and is registered under currentFile, so the next
								// save writes it to the current file's name.
								if (cache != currentCache && null != currentCache) {
									cache.merge(currentCache);
								}
								currentCache = cache;
								registerCache(currentFile, currentCache);
								
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the delete runs as a FileDeleteTask with an
								// empty callback, so its outcome is not reported.
								final File file = getFileStreamPath(filename);
								final String filepath = file.getAbsolutePath( );
								if (file.exists( )) {
									FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback( ) {
										@Override
										public final void onDeleteFinished(final boolean deleted) {
										}
									};
									new FileDeleteTask(callback).execute(filepath);
								}
								
								// Flagged so that isNotFound reports this name from now on, and
								// its registry entry is dropped.
								markNotFound(AudioCacheService.this, filename);
								
								if (filename.length( ) > 0 && null != cacheRegistry) {
									cacheRegistry.remove(filename);
								}
								
								mergedAndDeleted = true;
							}
						}
						// Stamping lastUsedTime makes hasUnsavedChanges true, so the next
						// saveIfChanged writes the merged map.
						if (mergedAndDeleted) {
							lastUsedTime = System.currentTimeMillis( );
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						// With syncItems true, the map active until now is passed to the
						// registered map's merge before the registered one becomes active.
						activateCache(filename, true);
						if (filename.equals(queuedLoadFile)) {
							queuedLoadFile = "";
						}
						
						// A load counts as a change, so a later saveIfChanged rewrites the file.
						lastUsedTime = System.currentTimeMillis( );
						broadcastLoaded(filename);
						
						loadingFile = "";
					} else if (filename.equals(loadingFile)) {
						// Another file's map is now in the registry, where activateCache finds it.
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			} else if ("lex.amsterdammusic.biz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(KEY_FILENAME);
				if (null != filename && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					
					loadingFile = "";
				}
				
			} else if ("lex.amsterdammusic.biz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// For a merge-and-delete request a missing file is only recorded with
				// markNotFound, with no broadcast and loadingFile left as is; otherwise it is
				// reported like an error.
				final String filename = intent.getStringExtra(KEY_FILENAME);
				final boolean mergeAndDelete = intent.getBooleanExtra(KEY_MERGE_AND_DELETE, false); // the loaded cache is merged into the current cache and then deleted, rather than replacing the current cache
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (null != filename && filename.equals(loadingFile)) {
					broadcastFailure( );
					loadingFile = "";
				}
			} else if ("lex.amsterdammusic.biz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(KEY_FILENAME);
				final boolean mergeAndDelete = intent.getBooleanExtra(KEY_MERGE_AND_DELETE, false); // the loaded cache is merged into the current cache and then deleted, rather than replacing the current cache
				// Errors during a merge-and-delete load are dropped without any broadcast.
				if (!mergeAndDelete) {
					if (null != filename && filename.equals(loadingFile)) {
						broadcastFailure( );
						loadingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles results of the updater, which records downloads in cache files other than the active
	 * one. SAVED fires any autoplay PendingIntent and announces the download; CANCELLED and ERROR
	 * only end the tracking, and only for keys still in pendingDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction( );
			if ("lex.amsterdammusic.biz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra(KEY_KEY);
				if (null != key && key.length( ) > 0) {
					final String path = intent.getStringExtra(KEY_PATH);
					final boolean autoplay = intent.getBooleanExtra(KEY_AUTOPLAY, false);
					if (autoplay) {
						final PendingIntent pendingIntent = intent.getParcelableExtra(KEY_AUTOPLAY_INTENT);
						if (null != pendingIntent) {
							// A cancelled PendingIntent throws CanceledException; it is ignored,
							// so autoplay is simply skipped.
							try {
								pendingIntent.send( );
							} catch (final PendingIntent.CanceledException ignored) {
							}
						}
					}
					if (isPending(key)) {
						if (null != pendingDownloads) {
							pendingDownloads.remove(key);
							// Dropped rather than kept empty, so isPending and addPendingDownload
							// read null as no pending keys.
							if (pendingDownloads.isEmpty( )) {
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(key, path);
						
						// When this was the last active download, the map is saved if it changed
						// and the service leaves the foreground; stopForeground(true) also removes
						// the notification.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged( );
							stopForeground(true);
						}
					} else {
						// When the downloader receiver already handled the key against the current
						// map, it is no longer pending and lands here, announced without touching
						// the count.
						broadcastDownloaded(key, path);
					}
				}
			} else if ("lex.amsterdammusic.biz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra(KEY_KEY);
				if (null != key && key.length( ) > 0) {
					if (isPending(key)) {
						if (null != pendingDownloads) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty( )) {
								pendingDownloads = null;
							}
						}
						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged( );
							stopForeground(true);
						}
					}
				}
			} else if ("lex.amsterdammusic.biz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra(KEY_KEY);
				if (null != key && key.length( ) > 0) {
					if (isPending(key)) {
						if (null != pendingDownloads) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty( )) {
								pendingDownloads = null;
							}
						}
						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged( );
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles the downloader's broadcasts. An event is applied to the current map when its cache
	 * file name is currentFile or the current map already holds the key; otherwise it is ignored,
	 * except that DOWNLOADED for another file is forwarded to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction( );
			
			final String cacheFilename = intent.getStringExtra(KEY_AUDIO_CACHE_FILENAME);
			final boolean isCurrentCache = (null != cacheFilename && cacheFilename.equals(currentFile));
			
			if ("lex.amsterdammusic.biz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra(KEY_FROM_URI);
				if (null != key && key.length( ) > 0) {
					if (isCurrentCache || currentCache.hasItem(key)) {
						final String path = intent.getStringExtra(KEY_TO_PATH);
						
						currentCache.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);
						
						// download() has already counted this key in activeDownloads; it stays
						// pending until a DOWNLOADED, CANCELLED or ERROR handled here, or an
						// updater result, removes it.
						addPendingDownload(key);
						broadcastDownloading(key, path);
					}
				}
			}
			// Starts a separate if chain; only one action can match, so at most one branch runs.
			if ("lex.amsterdammusic.biz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra(KEY_FROM_URI);
				if (null != key && key.length( ) > 0) {
					if (isCurrentCache || currentCache.hasItem(key)) {
						final String path = intent.getStringExtra(KEY_TO_PATH);
						
						currentCache.setDownloaded(key, true);
						currentCache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra(KEY_AUTOPLAY, false);
						if (autoplay) {
							final PendingIntent pendingIntent = intent.getParcelableExtra(KEY_AUTOPLAY_INTENT);
							if (null != pendingIntent) {
								try {
									pendingIntent.send( );
								} catch (final PendingIntent.CanceledException ignored) {
								}
							}
						}
						
						// Read before the key is removed from pendingDownloads below; in the other
						// order a key of another file would always give false and skip the
						// decrement.
						boolean wasActive = isCurrentCache || isPending(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty( )) {
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(key, path);
						
						if (wasActive) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged( );
								stopForeground(true);
							}
						}
					}
					
					// Can also run after the block above handled the key through hasItem, so one
					// download may be recorded both in the current map and in its own cache file.
					if (!isCurrentCache) {
						final String path = intent.getStringExtra(KEY_TO_PATH);
						
						// the download belongs to another cache file, so let the updater record it there
						if (null != cacheFilename && !cacheFilename.isEmpty( ) && null != key && !key.isEmpty( ) && null != path && !path.isEmpty( )) {
							final Intent updaterIntent = new Intent("lex.amsterdammusic.biz.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext( ), AudioCacheUpdater.class);
							if (null != intent) {
								updaterIntent.putExtras(intent.getExtras( ));
							}
							updaterIntent.putExtra(KEY_AUDIO_CACHE_FILENAME, cacheFilename);
							updaterIntent.putExtra(KEY_KEY, key);
							updaterIntent.putExtra(KEY_PATH, path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
						
					}
				}
			} else if ("lex.amsterdammusic.biz.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra(KEY_FROM_URI);
				if (null != key && key.length( ) > 0) {
					if (isCurrentCache || currentCache.hasItem(key)) {
						final long progressBytes = intent.getLongExtra("lex.amsterdammusic.biz.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("lex.amsterdammusic.biz.extra.TOTAL_BYTES", 0);
						
						// Takes the last path segment as the notification text, trying '/' and
						// then '\\'. Example: "/data/audio/song.mp3" gives "song.mp3", "song.mp3"
						// stays as is, and a null path gives "".
						final String fileName; {
							final String path = intent.getStringExtra(KEY_TO_PATH);
							String name = "";
							if (null != path) {
								int j = path.lastIndexOf('/');
								if (j < 0) {
									j = path.lastIndexOf('\\');
								}
								if (j >= 0) {
									name = path.substring(j + 1);
								} else {
									name = path;
								}
							}
							fileName = name;
						}
						
						// Uses the same notification id as startForeground in download(), so each
						// progress update replaces the foreground notification in place.
						final Notification notification = getNotificationBuilder( ).setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build( );
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("lex.amsterdammusic.biz.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra(KEY_FROM_URI);
				if (null != key && key.length( ) > 0) {
					if (isCurrentCache || currentCache.hasItem(key)) {
						currentCache.setStatus(key, CacheItem.ItemStatus.CANCELLED);
						
						// Only tracked downloads change the pending set and the count.
						boolean wasActive = isCurrentCache || isPending(key);
						
						if (wasActive) {
							if (null != pendingDownloads) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty( )) {
									pendingDownloads = null;
								}
							}
							
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged( );
								stopForeground(true);
							}
						}
					}
				}
			} else if ("lex.amsterdammusic.biz.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra(KEY_FROM_URI);
				if (null != key && key.length( ) > 0) {
					if (isCurrentCache || currentCache.hasItem(key)) {
						currentCache.setStatus(key, CacheItem.ItemStatus.ERROR);
						
						boolean hadError = false;
						
						final String errorMessage = intent.getStringExtra(KEY_ERROR_MESSAGE);
						// A non-empty message goes out with the key; otherwise a generic ERROR
						// with an empty file is sent, so one error broadcast leaves per event.
						if (null != errorMessage && errorMessage.length( ) > 0) {
							hadError = true;
							broadcastErrorMessage(key, errorMessage);
						}
						
						if (!hadError) {
							broadcastFailure( );
						}
						
						final boolean wasActive = isCurrentCache || isPending(key);
						
						if (wasActive) {
							if (null != pendingDownloads) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty( )) {
									pendingDownloads = null;
								}
							}
							
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged( );
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

    /**
     * "" means no file, and startSaver and loadFile ignore an empty name. The map initializer can
     * use deleteListener because that field is declared, and so initialized, earlier;
     * statusListener is declared later, so onCreate attaches it.
     */
    String currentFile = "";
    AudioCacheMap currentCache = new AudioCacheMap(deleteListener);
    @Override
    public void onCreate( ) {
		// Sets up notifications and receivers; before this runs, the instance can neither
		// broadcast nor receive.
		super.onCreate( );
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels are required on Android 8 and later; the id "audio_cache" matches
			// getNotificationBuilder, and the channel is low importance, hidden on the lock
			// screen, with no badge, lights or vibration.
			final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		
		// A missing map or the shared EMPTY placeholder is replaced by a fresh map.
		if (null == currentCache || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(deleteListener);
		}
		
		currentCache.statusListener = statusListener;
		
		// Each receiver is registered once with LocalBroadcastManager, so only broadcasts sent in
		// this process reach it; onDestroy unregisters them.
		if (null == downloaderReceiver) {
			{
				final IntentFilter intentFilter = new IntentFilter("lex.amsterdammusic.biz.FileDownloader.broadcast.DOWNLOADED");
				intentFilter.addAction("lex.amsterdammusic.biz.FileDownloader.broadcast.DOWNLOADING");
				intentFilter.addAction("lex.amsterdammusic.biz.FileDownloader.broadcast.PROGRESS");
				intentFilter.addAction("lex.amsterdammusic.biz.FileDownloader.broadcast.CANCELLED");
				intentFilter.addAction("lex.amsterdammusic.biz.FileDownloader.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				downloaderReceiver = new FileDownloaderReceiver( );
				if (null != downloaderReceiver) {
					broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
				}
			}
		}
		
		if (null == saverReceiver) {
			{
				final IntentFilter intentFilter = new IntentFilter("lex.amsterdammusic.biz.AudioCacheSaver.broadcast.SAVED");
				intentFilter.addAction("lex.amsterdammusic.biz.AudioCacheSaver.broadcast.CANCELLED");
				intentFilter.addAction("lex.amsterdammusic.biz.AudioCacheSaver.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				saverReceiver = new AudioCacheSaverReceiver( );
				if (null != saverReceiver) {
					broadcastManager.registerReceiver(saverReceiver, intentFilter);
					// Reset at registration so that no stale name blocks the first save.
					savingFile = "";
				}
			}
		}
		
		if (null == loaderReceiver) {
			{
				final IntentFilter intentFilter = new IntentFilter("lex.amsterdammusic.biz.AudioCacheLoader.broadcast.LOADED");
				intentFilter.addAction("lex.amsterdammusic.biz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				intentFilter.addAction("lex.amsterdammusic.biz.AudioCacheLoader.broadcast.CANCELLED");
				intentFilter.addAction("lex.amsterdammusic.biz.AudioCacheLoader.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				loaderReceiver = new AudioCacheLoaderReceiver( );
				if (null != loaderReceiver) {
					broadcastManager.registerReceiver(loaderReceiver, intentFilter);
					loadingFile = "";
				}
			}
		}
		
		if (null == updaterReceiver) {
			{
				final IntentFilter intentFilter = new IntentFilter("lex.amsterdammusic.biz.AudioCacheUpdater.broadcast.SAVED");
				intentFilter.addAction("lex.amsterdammusic.biz.AudioCacheUpdater.broadcast.CANCELLED");
				intentFilter.addAction("lex.amsterdammusic.biz.AudioCacheUpdater.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				updaterReceiver = new AudioCacheUpdaterReceiver( );
				if (null != updaterReceiver) {
					broadcastManager.registerReceiver(updaterReceiver, intentFilter);
				}
			}
		}
    }
    /**
     * Called by the active map on each item status change: marks the cache as changed, broadcasts
     * the change and forwards it to statusCallback when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener( ) {
		@Override
		public final void onStatusChanged(final @NonNull String fileName, final @NonNull CacheItem.ItemStatus status) {
			lastUsedTime = System.currentTimeMillis( );
			
			broadcastStatusChange(fileName, status);
			
			if (null != statusCallback) {
				statusCallback.onStatusChanged(fileName, status);
			}
		}
	};
	/**
	 * Creates the set on demand, matching the rule that an empty set is stored as null; adding a
	 * key twice keeps one entry.
	 */
	private void addPendingDownload(final @NonNull String key) {
		if (null == pendingDownloads) {
			pendingDownloads = new ArraySet<>( );
		}
		pendingDownloads.add(key);
	}
	/**
	 * Built once and reused; setContentText and setProgress change this shared builder, so the
	 * last progress set by a PROGRESS event carries into later builds, including the one
	 * download() makes.
	 */
	private NotificationCompat.Builder getNotificationBuilder( ) {
		if (null == notificationBuilder) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext( ), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}
	
	
	
	
	/**
	 * Unregisters the receivers first, so results still in flight are ignored, then saves if
	 * changed while currentCache is still set, since startSaver needs it. Detaching the listeners
	 * stops the map, which may stay in the registry, from calling back into this instance.
	 */
	@Override
	public void onDestroy( ) {
		if (null != downloaderReceiver) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (null != saverReceiver) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (null != loaderReceiver) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (null != updaterReceiver) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged( );
		if (null != currentCache) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		// From here on every public accessor returns its fallback: an empty item, false or "".
		currentCache = null;
		super.onDestroy( );
	}
	@Override
	public void onLowMemory( ) {
		super.onLowMemory( );
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	/**
	 * Returning true makes the platform call onRebind when a client binds again after all clients
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}
	/**
	 * Dispatches start commands by action; START and SET_ITEM do nothing beyond starting the
	 * service. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name is given, and
	 * nothing happens if both are empty.
	 */
	@Override
	public int onStartCommand(final @NonNull Intent intent, final int flags, final int startId) {
        final String action = intent.getAction( );
		if (action.equals("lex.amsterdammusic.biz.AudioCache.action.START")) {
			;
		} else if (action.equals("lex.amsterdammusic.biz.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra(KEY_FILENAME);
			if (null != filename && filename.length( ) > 0) {
				;
			} else if (null != currentFile && currentFile.length( ) > 0) {
				filename = currentFile;
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("lex.amsterdammusic.biz.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED makes the save depend on hasUnsavedChanges; without it the save runs
			// whenever a name is known.
			if (!onlyIfChanged || hasUnsavedChanges( )) {
				saveCache(filename);
			}
		} else if (action.equals("lex.amsterdammusic.biz.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra(KEY_FILENAME);
			if (null != filename && filename.length( ) > 0) {
				;
			} else if (null != currentFile && currentFile.length( ) > 0) {
				filename = currentFile;
			}
			loadFile(filename);
		} else if (action.equals("lex.amsterdammusic.biz.AudioCache.action.SET_ITEM")) {
			;
		} else if (action.equals("lex.amsterdammusic.biz.AudioCache.action.DOWNLOAD")) {
			final String key = intent.getStringExtra(KEY_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(KEY_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(KEY_AUTOPLAY, false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra(KEY_AUTOPLAY_INTENT);
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("lex.amsterdammusic.biz.AudioCache.action.DELETE")) {
			final String key = intent.getStringExtra(KEY_FROM_URI);
			deleteDownloadedFile(key);
		}
		// START_NOT_STICKY: if the process is killed, the service is not recreated to repeat a
		// command.
		return START_NOT_STICKY;
    }
	/**
	 * Forwards to the active map; does nothing after onDestroy has cleared it.
	 */
	public final void setDownloadProgress(final @NonNull String key, final int downloadProgress) {
		if(null != currentCache) {
			currentCache.setProgress(key,downloadProgress);
		}
	}
	/**
	 * Like every broadcast helper below, this sends through LocalBroadcastManager, so only
	 * receivers in this process get it.
	 */
	final void broadcastDownloaded(final @NonNull String key, final @Nullable String path) {
		final Intent intent = new Intent( );
		intent.setAction("lex.amsterdammusic.biz.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FROM_URI, key);
		intent.putExtra(KEY_TO_PATH, path);
		
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Forwards to the active map; does nothing after onDestroy has cleared it.
	 */
	public final void setItemStatus(final @NonNull String key, final @NonNull CacheItem.ItemStatus status) {
		if(null != currentCache) {
			currentCache.setStatus(key, status);
		}
	}
	/**
	 * Makes cacheFilename the active file. A registered map gets this service's listeners and,
	 * with syncItems, the old active map through merge. Otherwise an empty map is registered and
	 * made active while the loader reads the file; the LOADED that follows finds currentFile equal
	 * to the name and calls this again with syncItems true. The replaced map is not saved here.
	 */
	final void activateCache(final @NonNull String cacheFilename, boolean syncItems) {
		AudioCacheMap newCache = getCache(cacheFilename);
		if (null == newCache) {
			currentCache = new AudioCacheMap(deleteListener);
			currentCache.statusListener = statusListener;
			registerCache(cacheFilename, currentCache);
			loadFile(cacheFilename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if (syncItems && null != currentCache && newCache != currentCache) {
				newCache.merge(currentCache);
			}
			currentCache = newCache;
		}
		currentFile = cacheFilename;
	}
	
	/**
	 * Returns true when the file is already cached, a download for the key is already pending, or
	 * a new download has started; false for an empty key, no active map or no connection.
	 */
	final public boolean download(final @Nullable String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }
		if (null != currentCache && null != fromUri && fromUri.length( ) > 0) {
			// A map entry whose file is gone from disk falls through and is downloaded again.
			if (!overwrite && currentCache.hasFile(fromUri)) {
				final String path = currentCache.getPath(fromUri);
				final File file = new File(path);
				if (file.exists( )) {
					currentCache.setStatus(fromUri,CacheItem.ItemStatus.READY);
					final Intent intent = new Intent(  );
					intent.setAction("lex.amsterdammusic.biz.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(KEY_FROM_URI, fromUri);
					intent.putExtra(KEY_TO_PATH, path);
					
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			
			// Without a connection nothing is queued and the status stays unchanged.
			final boolean connected = ConnectionChecker.isConnected( );
			if (connected) {
				currentCache.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
				final String pathname = currentCache.getDirectory( );
				final File directory = new File(pathname);
				// Creates the map's directory before the downloader writes into it; the result of
				// mkdirs is not checked.
				directory.mkdirs( );
				
				String path = currentCache.createPath(fromUri);
				currentCache.setPath(fromUri,path);
				
				Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
				fileDownloaderIntent.putExtra(KEY_FROM_URI, fromUri);
				fileDownloaderIntent.putExtra(KEY_TO_PATH, currentCache.getPath(fromUri));
				fileDownloaderIntent.putExtra(KEY_ACCEPT_HEADER, "audio/*");
				fileDownloaderIntent.putExtra(KEY_AUTOPLAY, autoplay);
				fileDownloaderIntent.putExtra(KEY_AUDIO_CACHE_FILENAME, currentFile);
				fileDownloaderIntent.putExtra(KEY_TIMESTAMP, System.currentTimeMillis( ));
				if (null != pendingIntent) {
					fileDownloaderIntent.putExtra(KEY_AUTOPLAY_INTENT, pendingIntent);
				}
				// The downloader is always sent overwrite false; the overwrite argument only
				// decides whether the existing-file shortcut above is skipped.
				fileDownloaderIntent.putExtra(KEY_OVERWRITE, false);
				final ArrayList<String> textMimeTypesArrayList = new ArrayList<>( );
				textMimeTypesArrayList.add("text/html");
				fileDownloaderIntent.putStringArrayListExtra(KEY_UNACCEPTABLE_MIME_TYPES, textMimeTypesArrayList);
				// Counted only for a download that starts, so the count falls back to zero when
				// it ends.
				final Notification defaultNotification = getNotificationBuilder( ).setContentText("").build( );
				activeDownloads++;
				// startForeground runs before the downloader starts, so the service is in the
				// foreground for as long as activeDownloads is above zero.
				startForeground(R.id.audio_download_notification, defaultNotification);
				startService(fileDownloaderIntent);
				// Marked pending once started, so an immediate repeat call returns early through
				// isPending.
				addPendingDownload(fromUri);
				
				return true; // the download was started, not (yet) completed
			}
		}
		return false;
	}
	/**
	 * A plain download with no overwrite and no autoplay.
	 */
	public final boolean downloadFile(final @NonNull String fromUri) {
		return download(fromUri, false, false, null);
	}
	
	/**
	 * Same ERROR action as broadcastFailure, but with the message and with the key under KEY_FILE.
	 */
	final void broadcastErrorMessage(final @NonNull String key, final @NonNull String message) {
		final Intent intent = new Intent( );
		intent.setAction("lex.amsterdammusic.biz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_ERROR_MESSAGE, message);
		intent.putExtra(KEY_FILE, key);
		
		broadcastManager.sendBroadcast(intent);
    }
	/**
	 * An ERROR broadcast with an empty file and no message, for failures that carry neither.
	 */
	final void broadcastFailure( ) {
		final Intent intent = new Intent( );
		intent.setAction("lex.amsterdammusic.biz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FILE, "");
		
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastSaved(final @NonNull String filename) {
		final Intent intent = new Intent( );
		intent.setAction("lex.amsterdammusic.biz.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends the status as its enum name, so a receiver can restore it with ItemStatus.valueOf.
	 */
	private void broadcastStatusChange(final @NonNull String fileName, final @NonNull CacheItem.ItemStatus status) {
		final Intent intent = new Intent( );
		intent.setAction("lex.amsterdammusic.biz.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lex.amsterdammusic.biz.extra.STATUS", status.name( ));
		intent.putExtra(KEY_FILE, fileName);
		
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastDownloading(final @NonNull String key, final @Nullable String path) {
		final Intent intent = new Intent( );
		intent.setAction("lex.amsterdammusic.biz.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FROM_URI, key);
		intent.putExtra(KEY_TO_PATH, path);
		
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * False for a null key or when nothing is pending.
	 */
	final boolean isPending(final @Nullable String key) {
        return null != pendingDownloads && null != key && pendingDownloads.contains(key);
    }
	/**
	 * Returns true whenever the active map has a file entry for the key, even when the path is
	 * empty and nothing changes; false otherwise. An existing file is deleted asynchronously and
	 * the callback reports the result; a missing file only resets the entry to not downloaded and
	 * READY.
	 */
	final public boolean deleteDownloadedFile(final @Nullable String key) {
		if (null != currentCache && null != key && key.length( ) > 0) {
			if (currentCache.hasFile(key)) {
				final String path = currentCache.getPath(key);
				if (null != path && path.length( ) > 0) {
					final File file = new File(path);
					if (file.exists( )) {
						FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback( ) {
							@Override
							public final void onDeleteFinished(boolean deleteSuccessful) {
								if (deleteSuccessful) {
									// The service may be destroyed by now: these skip a null cache.
									setItemFlag(key, false);
									setItemStatus(key, CacheItem.ItemStatus.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						};
						new FileDeleteTask(callback).execute(path);
						return true;
					}
					currentCache.setDownloaded(key, false);
					currentCache.setStatus(key, CacheItem.ItemStatus.READY);
				}
				return true;
			}
		}
		return false;
	}
	final void broadcastDeleted(final @NonNull String key, final @NonNull String path) {
		final Intent intent = new Intent( );
		intent.setAction("lex.amsterdammusic.biz.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FROM_URI, key);
		intent.putExtra(KEY_TO_PATH, path);
		
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Returns an empty item once onDestroy has cleared the map.
	 */
	public final CacheItem getItem(final @NonNull String key) {
		if (null != currentCache) {
			return currentCache.getItem(key);
		} else {
			return CacheItem.empty( );
		}
	}
	/**
	 * Reports whether the active map has an entry for the key, through hasItem.
	 */
	public final boolean isDownloaded(final @NonNull String key) {
		if (null != currentCache) {
			return currentCache.hasItem(key);
		} else {
			return false;
		}
	}
	public final boolean hasCachedFile(final @NonNull String key) {
		if (null != currentCache) {
			return currentCache.hasFile(key);
		} else {
			return false;
		}
	}
	public final String getCachedPath(final @NonNull String key) {
		if (null != currentCache) {
			return currentCache.getPath(key);
		} else {
			return "";
		}
	}
	/**
	 * Forwards to the active map; does nothing after onDestroy has cleared it.
	 */
	public final void setItemFlag(final @NonNull String key, final boolean flag) {
		if (null != currentCache) {
			currentCache.setDownloaded(key, flag);
		}
	}
	
	/**
	 * Sent after a normal load of the current or loading file, and after a merge-and-delete load.
	 */
	final void broadcastLoaded(final @NonNull String filename) {
		final Intent intent = new Intent( );
		intent.setAction("lex.amsterdammusic.biz.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Used for cancelled saves and cancelled loads alike, so the action alone does not tell the
	 * two apart.
	 */
	final void broadcastCancelled(final @NonNull String filename) {
		final Intent intent = new Intent( );
		intent.setAction("lex.amsterdammusic.biz.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

}
