package lex.amsterdammusic.biz;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the click listener for the transport and indicator buttons, and the playlist
 * adapter's item-click and context-menu callbacks, so the adapter built in refreshAdapter reports
 * taps and long presses back to this activity.
 */
public class Audio46037
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener
{
    /**
     * Static, so one ThemeChecker is shared by every instance of this screen; it is consulted only
     * in isParentReachable.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered with the local broadcast manager in onStart for the five actions the audio
     * service broadcasts and unregistered in onStop, so it only touches the screen while the
     * activity is started.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every action, errors included, is ignored while the service is unbound or holds a
            // playlist that is not the same as this screen's, so another screen's playback never
            // changes these controls.
            if (!Audio46037.this.isPlayingCurrentPlaylist()) return;
            // respond to audio service broadcasts
            if ("lex.amsterdammusic.biz.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("lex.amsterdammusic.biz.extra.STATE");
                // The extra must carry the exact name of an AudioService.State constant;
                // Enum.valueOf throws for an unknown name and for null.
                switch (AudioService.State.valueOf(stateString))
                {
                    // A new track is loading: the title is taken from the service, the pause
                    // button is shown already, and the position display restarts at 0:00 with any
                    // blinking stopped.
                    case Preparing:
                        if (Audio46037.this.audioService != null)
                        {
                            Audio46037.this.setTrackTitle(Audio46037.this.audioService.getNowPlayingText());
                        }
                        Audio46037.this.updatePlayPauseButtons(true);
                        Audio46037.this.stopProgressBlink();
                        if (Audio46037.this.seekBar != null) Audio46037.this.seekBar.setProgress(0);
                        Audio46037.this.setCurrentTime("0:00");
                        break;

                    case Playing:
                        Audio46037.this.updateServiceState();
                        Audio46037.this.updatePlayPauseButtons(true);
                        Audio46037.this.stopProgressBlink();
                        break;

                    // A paused player keeps its last position on screen, and the elapsed time
                    // blinks until the player plays or stops again.
                    case Paused:
                        Audio46037.this.updatePlayPauseButtons(false);
                        Audio46037.this.startProgressBlink();
                        break;

                    // A stopped player resets the seek bar and elapsed time; the title is blanked
                    // only when it currently shows something other than the no-track text, so that
                    // text stays visible.
                    case Stopped:
                        Audio46037.resetProgress(Audio46037.this);
                        Audio46037.this.updatePlayPauseButtons(false);
                        Audio46037.this.stopProgressBlink();
                        if ((Audio46037.this.statusText != null) &&
                                !Audio46037.this.statusText.equals(Audio46037.this.getString(R.string.no_track)))
                        {
                            Audio46037.this.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // update the list
                RecyclerView.Adapter adapter = Audio46037.this.recyclerView.getAdapter();
                // Every state change redraws the whole list so the per-track play indicators
                // follow, then a cache pass brings each entry's status in line with the new player
                // state; startCacheSync skips it if a pass is still running.
                if (adapter != null) adapter.notifyDataSetChanged();
                Audio46037.this.startCacheSync();
            }
            else if ("lex.amsterdammusic.biz.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio46037.this.seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // updateServiceState sets from getDuration, and TimeFormatter turns it into
                    // the elapsed time text.
                    int seekPosition = intent.getIntExtra("lex.amsterdammusic.biz.extra.SEEK_POSITION", 0);
                    Audio46037.this.seekBar.setProgress(seekPosition);
                    Audio46037.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("lex.amsterdammusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("lex.amsterdammusic.biz.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. A non-empty text
                // that arrives while the service is stopped blanks the title instead, unless the
                // title already reads no-track, in which case the new text is shown.
                if (null == nowPlayingText || 0 == nowPlayingText.length())
                {
                    nowPlayingText = Audio46037.this.getString(R.string.no_track);
                }
                else if (Audio46037.this.audioService != null &&
                        Audio46037.this.audioService.getState() == AudioService.State.Stopped)
                {
                    if ((Audio46037.this.statusText != null) &&
                            !Audio46037.this.statusText.equals(Audio46037.this.getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                Audio46037.this.setTrackTitle(nowPlayingText);
            }
            else if ("lex.amsterdammusic.biz.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("lex.amsterdammusic.biz.broadcast.ERROR".equals(action))
            {
                // An error replaces the title with the service's message; without a message the
                // title stays as it was.
                String message = intent.getStringExtra("lex.amsterdammusic.biz.extra.ERROR_MESSAGE");
                if (null != message) Audio46037.this.setTrackTitle(message);
            }
        }
    }

    /**
     * Registered in onStart and removed in onStop for the set and error results of
     * SetRingtoneService, which setRingtone starts.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("lex.amsterdammusic.biz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("lex.amsterdammusic.biz.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the results of the load, expand and save requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to Audio46037_PlaylistManager. The playlist itself is read from the
     * manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // service has been playing? if so, need to sync playlist in service with one just loaded
                boolean updateService = (Audio46037.this.audioService != null) &&
                        (Audio46037.this.audioService.getPlaylist() == null ||
                        Audio46037.this.audioService.getPlaylist().isSameAs(Audio46037.this.playlist));

                // updateService is computed above against the old playlist, before the field is
                // replaced: it is true when the service has no playlist yet or holds this same
                // playlist, and only then is the loaded copy pushed to the service. Repeat and
                // shuffle come from saved preferences so they override whatever the loaded file
                // holds.
                Playlist.RepeatMode repeatMode = Audio46037.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46037.this.getShuffleMode();
                // A null result means nothing usable was loaded; the screen keeps its current
                // playlist and the service is left alone.
                Playlist loadedPlaylist = Audio46037_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist)
                {
                    Audio46037.this.playlist = loadedPlaylist;
                    Audio46037.this.playlist.repeatMode = repeatMode;
                    Audio46037.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylist moves the current index to the track the service is playing,
                    // copies the player state and hands the list to the service when it is the
                    // same playlist; refreshAdapter then shows it and may start a pending
                    // auto-play.
                    Audio46037.this.syncPlaylist(Audio46037.this.playlist);
                    Audio46037.this.refreshAdapter();
                    Audio46037.this.updateShuffleIndicator(Audio46037.this.getShuffleMode());
                    Audio46037.this.updateRepeatIndicator(Audio46037.this.getRepeatMode());
                    // The merged playlist, carrying the preference modes and any synced index, is
                    // written back to the playlist file.
                    Audio46037.this.savePlaylist();

                    if (updateService)
                    {
                        Audio46037.this.audioService.setPlaylist(Audio46037.this.playlist);
                        Audio46037.this.audioService.playerType = 0;
                    }
                    // The controls are rebound to the new playlist object, and a service paused on
                    // this playlist starts the blinking time display, as the Paused broadcast
                    // would.
                    Audio46037.this.updateServiceState();
                    if ((Audio46037.this.audioService != null) &&
                            Audio46037.this.isPlayingCurrentPlaylist() &&
                            (Audio46037.this.audioService.getState() == AudioService.State.Paused))
                    {
                        Audio46037.this.startProgressBlink();
                    }
                }
            }
            else if ("lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Without a usable saved file the source is expanded again, which ends in a
                // PLAYLIST_EXPANDED or an ERROR broadcast.
                Audio46037.this.expandPlaylist();
            }
            else if ("lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same merge as for a loaded playlist, but without a save, since expandPlaylist
                // already asks the manager to save after expanding. The refresh spinner is hidden
                // whether or not a playlist came back.
                boolean updateService = (Audio46037.this.audioService != null) &&
                        (Audio46037.this.audioService.getPlaylist() == null ||
                        Audio46037.this.audioService.getPlaylist().isSameAs(Audio46037.this.playlist));

                Playlist.RepeatMode repeatMode = Audio46037.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46037.this.getShuffleMode();
                Playlist loadedPlaylist = Audio46037_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist)
                {
                    Audio46037.this.playlist = loadedPlaylist;
                    Audio46037.this.playlist.repeatMode = repeatMode;
                    Audio46037.this.playlist.shuffleMode = shuffleMode;
                    Audio46037.this.syncPlaylist(Audio46037.this.playlist);
                    Audio46037.this.refreshAdapter();
                    Audio46037.this.updateShuffleIndicator(Audio46037.this.getShuffleMode());
                    Audio46037.this.updateRepeatIndicator(Audio46037.this.getRepeatMode());

                    if (updateService)
                    {
                        Audio46037.this.audioService.setPlaylist(Audio46037.this.playlist);
                        Audio46037.this.audioService.playerType = 0;
                    }
                }
                Audio46037.this.hideRefreshProgress();
            }
            else if ("lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra uses the PlaylistManager key without the screen name, unlike
                // the action names. Only an expansion error needs handling here, to stop the
                // spinner started by expandPlaylist.
                String statusString = intent.getStringExtra("lex.amsterdammusic.biz.PlaylistManager.extra.STATUS");
                if (null != statusString)
                {
                    switch (PlaylistStatus.valueOf(statusString))
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio46037.this.hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs one reconciliation pass over the playlist on a background thread, reading the
     * activity's playlist, cacheService and audioService through the activity field that
     * startCacheSync sets before execute. The returned flag tells onPostExecute whether any cache
     * entry changed and the list must be redrawn. Being static it holds no implicit outer
     * reference; the explicit field keeps the activity until onStop cancels and drops the task.
     */
    static final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio46037 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean changes = false;
            {
                // Without a playlist or a bound cache service there is nothing to reconcile and
                // the pass reports no change; the startCacheSync at the end of the cache service
                // connection runs it again once the service is there.
                if ((activity.playlist == null) || (activity.cacheService == null))
                {
                    return changes;
                }

                // Cached files count as present only while external storage is mounted, read-only
                // included; with storage unavailable every downloaded flag checked below is
                // cleared.
                boolean mediaAvailable = false;
                String storageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
                {
                    mediaAvailable = true;
                }

                // Queued downloads are started in this pass only when ConnectionChecker allows
                // downloads.
                boolean allowDownloads = ConnectionChecker.isDownloadAllowed();

                // With the audio service bound the pass also maintains play-state statuses; the
                // else branch further down repeats only the file checks.
                if (activity.audioService != null)
                {
                    // When the service plays some other playlist, currentItem comes from
                    // AudioItem.none and playingCurrent stays false, so no item here is treated as
                    // the playing track.
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingCurrent)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.none();
                    }

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i)
                    {
                        // Cancellation from onStop is checked once per item, so a cancelled pass
                        // stops before its next item.
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem)
                        {
                            String fromUri = audioItem.uri;
                            // Both addresses go through normalizeUri and are compared ignoring
                            // case, so addresses differing only in letter case match; a null
                            // address on either side means no match.
                            boolean currentTrack = (null != currentItem) &&
                                    (null != audioItem.uri) &&
                                    (null != currentItem.uri) &&
                                    AudioItem.normalizeUri(audioItem.uri)
                                            .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

                            // does the item say it's downloaded?
                            if (activity.cacheService.isDownloaded(fromUri))
                            {
                                // getItem is reached only after isDownloaded reported the address,
                                // and its result is used without a null check.
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded)
                                {
                                    // item has been flagged as cached
                                    boolean fileExists = mediaAvailable && Audio46037.isFileCached(activity, cacheItem.path);
                                    // Flagged as downloaded but the file is missing or storage is
                                    // unmounted, so the flag is cleared and the list no longer
                                    // shows the track as cached.
                                    if (!fileExists)
                                    {
                                        // file not found, reset downloaded flag
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changes = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED)
                                {
                                    // The status says DOWNLOADED while the flag is off: the flag
                                    // is set when the file really exists, otherwise the status
                                    // falls back to NONE. Either way the entry changed.
                                    boolean fileExists = mediaAvailable && Audio46037.isFileCached(activity, cacheItem.path);
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.ItemStatus.NONE);
                                    }
                                    changes = true;
                                }

                                // The status is read from the same cacheItem fetched above.
                                CacheItem.ItemStatus status = cacheItem.status;
                                // start queued downloads, except for local files or assets
                                if (allowDownloads && (status == CacheItem.ItemStatus.QUEUED))
                                {
                                    // Starting a download here does not set changes, so this pass
                                    // does not redraw the list for it.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                // reset temp states for items not currently playing
                                else if ((status == CacheItem.ItemStatus.PLAYING) ||
                                         (status == CacheItem.ItemStatus.STREAMING))
                                {
                                    // PLAYING or STREAMING left on any track other than the one
                                    // the service plays from this playlist becomes STOPPED; after
                                    // the player moves from track 2 to track 3, track 2 is reset
                                    // on the next pass.
                                    if (!playingCurrent || !currentTrack)
                                    {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.ItemStatus.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // update playing status of current item
                            if (playingCurrent && currentTrack)
                            {
                                CacheItem.ItemStatus status;
                                // This block runs for every item, not only those isDownloaded
                                // reported, so the playing track gets a status even when nothing
                                // is cached. Streaming chooses STREAMING over PLAYING; a player
                                // that is neither playing nor paused leaves the status untouched
                                // through continue.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        status = CacheItem.ItemStatus.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.ItemStatus.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    status = CacheItem.ItemStatus.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.cacheService.setItemStatus(fromUri, status);
                                changes = true;
                            }
                        }
                    }
                }
                else
                {
                    // service not bound - make sure there is not a download flag set without a valid file
                    int playlistSize = activity.playlist.size();
                    // Without the audio service no item can be known to be playing, so only the
                    // file and flag checks of the bound branch are repeated.
                    for (int i = 0; i < playlistSize; ++i)
                    {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded)
                                {
                                    // item has been flagged as cached
                                    boolean fileExists = mediaAvailable && Audio46037.isFileCached(activity, cacheItem.path);
                                    if (!fileExists)
                                    {
                                        // file not found, reset downloaded flag
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changes = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED)
                                {
                                    boolean fileExists = mediaAvailable && Audio46037.isFileCached(activity, cacheItem.path);
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.ItemStatus.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }

            }
            return changes;
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A cancelled task, such as one cancelled in onStop, never touches the views;
            // otherwise the list redraws only when some entry changed.
            if (!isCancelled())
            {
                if (changed && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Obtained in onCreate and used to register the three receivers in onStart and unregister them
     * in onStop; local broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioCacheService cacheService;
    /**
     * Holds the return of bindService from onStart, so onStop unbinds even before the connection
     * arrives; the connection callbacks set and clear it too.
     */
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheApi cacheApi;

    /**
     * True when the playlist comes from an expandable source handled by
     * Audio46037_PlaylistManager; it gates file loading in onCreate, saving in onStop and the
     * refresh in onRestart, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    // ring tone, notification sound, alarm sound
    private boolean ringtoneEnabled, notificationEnabled, alarmEnabled, shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a spinner requested before the refresh menu item existed; onCreateOptionsMenu
     * starts it once the item is found. Saved across recreation.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    /**
     * Position of this class in the activity_000_classes array, -1 until onCreate finds it;
     * ClassNames.getName uses it for the share fallback text.
     */
    int classIndex;
    /**
     * One-shot request to start track 0 once both playlist and service are ready, set only for a
     * fresh launch not flagged fromNotification.
     */
    private boolean autoLoadPlaylist;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none; it takes precedence over
     * autoLoadPlaylist and is reset to -1 once used.
     */
    private int autoPlayTrack;
    /**
     * The running or last cache pass; startCacheSync starts a new one only once this one has
     * finished, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean configChanging;
    private int displayRotation;

    /**
     * Request code (1 ringtone, 2 notification sound, 3 alarm sound) and track index of a pending
     * set-as-sound request, both -1 when none; they carry the request across the write-settings
     * screen and the storage permission prompt.
     */
    private int permissionRequestCode, permissionTrackIndex;

    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;     // Text information view

    private SeekBar seekBar;

    /**
     * Next visibility for the elapsed time text: the blink runnable shows the text when this is
     * true and hides it when false, then flips it.
     */
    private boolean blinkOn;
    private BlinkController blinker;
    private static boolean enabled = true;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton, pauseButton;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is compared with
     * the no_track string to tell whether a track title is on screen, and saved across recreation.
     */
    private String statusText;
    /**
     * serviceBound is true between the audio service's connect and disconnect callbacks;
     * bindRequested marks a bind that was started and not yet undone, so onStart never binds twice
     * and onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound, bindRequested;
    /**
     * The screen's playlist. After the service connects it may be the very object the service
     * holds, so changes through one reference show in the other.
     */
    private Playlist playlist;
    private StreamMode streamMode;
    /**
     * activeColor is used for buttons, times, title and indicators that are on; inactiveColor for
     * indicators that are off. applyToolbarColors computes both.
     */
    private int activeColor, inactiveColor;
    private int toolbarColor;
    /**
     * Created in the constructor, so posted work runs on the thread that built the activity; track
     * info results are posted through it.
     */
    private final Handler handler;

    // track info dialog
    private View infoView;
    /**
     * True while the track info dialog (id 2) should be visible; updateTrackInfoViews does nothing
     * otherwise, and the flag plus the trackInfo strings are saved so the dialog content survives
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
           trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the track info text; reapplied after the description is shown and captured
     * in onSaveInstanceState.
     */
    int infoScrollY;
    /**
     * pendingTrack is the item whose info the progress dialog (id 3) is fetching and pendingTask
     * the task fetching it; both are cleared when the result arrives, the dialog is cancelled or
     * the activity is destroyed.
     */
    AudioItem pendingTrack;
    InfoTask pendingTask;
    /**
     * Compared by hasChangedUrl before a live stream is queried; volatile, so a write from another
     * thread is seen here. It is saved and restored through the instance state bundle.
     */
    volatile String lastUrl;
    /**
     * One Toast reused by showToast, so a new mode message replaces the one still on screen.
     */
    private Toast toast;

    /**
     * Defaults are set in the constructor, so they hold before any lifecycle callback runs.
     */
    public Audio46037()
    {
        super();
        // -1 marks that no permission-driven request and no class index are known yet.
        permissionRequestCode = permissionTrackIndex = -1;
        classIndex = -1;
        streamMode = StreamMode.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;

        serviceBound = bindRequested = false;
        ringtoneEnabled = notificationEnabled = alarmEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkOn = false;
        // Each blink tick flips the elapsed time text between visible and invisible;
        // startProgressBlink schedules it, stopProgressBlink removes it and makes the text visible
        // again.
        blinker = new BlinkController(new Runnable() {
            public void run() {
                if (null != currentTimeView)
                {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
        handler = new Handler();
        // -1 means no auto-play track and no display rotation read yet; onCreate fills both.
        autoPlayTrack = -1;
        displayRotation = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio46037_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds share text for one item: title, then a parenthesised list of the non-empty album,
     * artist and year, then the address when hasShareableUri allows, all inserted into the
     * listening_to string. Example: title Song, album Live, artist Band and empty year give Song
     * (Live, Band); with only year 1999 it gives Song (1999). An item without a title uses just
     * its address, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
        {
            nowPlayingText = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean haveAlbum = ((album != null) && (album.length() > 0));
            boolean haveArtist = ((artist != null) && (artist.length() > 0));
            boolean haveYear = ((year != null) && (year.length() > 0));
            if (haveAlbum || haveArtist || haveYear)
            {
                // add album, artist, and/ or year
                nowPlayingText += " (";
                if (haveAlbum)
                {
                    nowPlayingText += album;
                    if (haveArtist)
                    {
                        nowPlayingText += (", " + artist);
                    }
                    if (haveYear)
                    {
                        nowPlayingText += (", " + year);
                    }
                }
                else if (haveArtist)
                {
                    nowPlayingText += artist;
                    if (haveYear)
                    {
                        nowPlayingText += (", " + year);
                    }
                }
                else if (haveYear)
                {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }

            // The address follows the details after a single space, for example Song (Band)
            // followed by the track's address.
            if (audioItem.hasShareableUri())
            {
                if (nowPlayingText.length() > 0) nowPlayingText += " ";
                nowPlayingText += audioItem.uri;
            }
        }
        else if ((audioItem != null) &&
                (audioItem.uri != null) && (audioItem.uri.length() > 0))
        {
            nowPlayingText = audioItem.uri;
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * A path counts as cached only with a bound cache service and a non-empty path whose location,
     * mapped through getCachedPath, exists now. Static so CacheSyncTask can call it with its
     * activity reference.
     */
    private static boolean isFileCached(Audio46037 audioActivity, String path)
    {
        return ((audioActivity.cacheService != null) && (path != null) && (path.length() > 0) &&
                (new File(audioActivity.cacheService.getCachedPath(path)).exists()));
    }

    /**
     * Null and empty messages show nothing. The Toast is created once with empty text and then
     * given each new message, so repeated taps on the shuffle or repeat button update one message.
     */
    private void showToast(String message)
    {
        if (null != message && message.length() > 0)
        {
            if (null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the refusal toasts; any
     * other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, so a device
     * where the service cannot be obtained is treated as having a phone.
     */
    private boolean hasPhone()
    {
        boolean rc = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (null != tm)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                rc = false;
            }
        }
        return rc;
    }

    /**
     * Continues a set-as-sound request once write-settings access is settled, by making sure
     * external storage may be written. Code and index are stored first so the dialog listener and
     * onRequestPermissionsResult can finish the same request. A missing permission leads to a
     * rationale dialog or the system prompt and the work resumes in onRequestPermissionsResult; a
     * granted one runs setRingtone at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, the explanation dialog comes first: OK
            // requests the permission with the stored code, while Cancel or dismissing drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio46037.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio46037.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // permission is granted, set the ringtone
            switch (requestCode)
            {
                // Request codes match the context menu group ids: 1 ringtone, 2 notification
                // sound, 3 alarm sound; any other code does nothing.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request is finished either way, so the pending code and index go back to -1.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Reconciles a newly obtained playlist with the one the audio service holds, then gives it to
     * the service. When the two differ, the new playlist's current index moves to the track the
     * service plays, found by index, then item equality, then address ignoring case; a service
     * holding an unrelated playlist is left untouched. Nothing happens without a service or a
     * playlist.
     */
    private void syncPlaylist(Playlist playlist)
    {
        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                Playlist current = this.playlist;
                boolean playlistsAreEqual = true;
                // Equality is checked field by field against the field this.playlist when it is
                // not the very object the service holds, while isSameAs and the index search use
                // the parameter; the callers shown pass the field itself.
                if (current != servicePlaylist)
                {
                    playlistsAreEqual = (current != null) &&
                            ObjectUtils.equal(servicePlaylist.name, current.name) &&
                            ObjectUtils.equal(servicePlaylist.id, current.id) &&
                            ObjectUtils.equal(servicePlaylist.source, current.source) &&
                            ObjectUtils.equal(servicePlaylist.folder, current.folder) &&
                            ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) &&
                            ObjectUtils.equal(servicePlaylist.orderMode, current.orderMode) &&
                            ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) &&
                            ObjectUtils.equal(servicePlaylist.position, current.position) &&
                            ObjectUtils.equal(servicePlaylist.items, current.items) &&
                            ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                }
                if (!playlistsAreEqual)
                {
                    // playlists not equal, only update a service playlist that is the same playlist
                    if (!servicePlaylist.isSameAs(playlist))
                    {
                        // Returning here also skips setPlaylist below, so the service keeps its
                        // own list.
                        return;
                    }

                    // try to move track index to currently playing track if possible
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when the item at that index is the one the
                    // service plays, as judged by AudioItem.same; otherwise the track is searched
                    // for in the new list.
                    if ((serviceTrackIndex == -1) ||
                            !AudioItem.same(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                    {
                        // see if current track exists on new playlist
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        serviceTrackIndex = -1;
                        if (currentAudioItem != null)
                        {
                            if (playlist.items != null)
                            {
                                int playlistSize = playlist.items.size();
                                for (int i = 0; i < playlistSize; ++i)
                                {
                                    AudioItem audioItem = playlist.items.get(i);
                                    // The first search compares whole items with equals.
                                    if (currentAudioItem.equals(audioItem))
                                    {
                                        serviceTrackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (serviceTrackIndex == -1)
                            {
                                // same track not found - check against url as a last resort
                                String serviceTrackUrl = currentAudioItem.uri;
                                if ((playlist.items != null) &&
                                        (serviceTrackUrl != null))
                                {
                                    int playlistSize = playlist.items.size();
                                    for (int i = 0; i < playlistSize; ++i)
                                    {
                                        AudioItem audioItem = playlist.items.get(i);
                                        if (serviceTrackUrl.equalsIgnoreCase(audioItem.uri))
                                        {
                                            serviceTrackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still -1 or out of range leaves the new playlist's index unchanged.
                    // Example: the service plays the item at index 4 of its old list and the
                    // reloaded list has it at index 2, so index 2 becomes current.
                    if (playlist.isValidIndex(serviceTrackIndex))
                    {
                        playlist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The new playlist takes over the service's player state, which savePlaylistState
                // later stores.
                playlist.playerState = audioService.getState();
            }

            // propagate playlist to service
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * True only when ThemeChecker matches this activity to the material theme; the base class
     * decides what that enables.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.matchesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A null url counts as unchanged; any other url that differs from lastUrl, including when
     * lastUrl is null, counts as changed.
     */
    private boolean hasChangedUrl(String url)
    {
        return ((url != null) && !url.equals(lastUrl));
    }

    /**
     * Colors the playback controls from one active color: -1 derives it as the contrast color of
     * the toolbar theme color, any other value is used as given. The inactive color is a muted
     * color from the toolbar color and the active color, or equals the active color when the theme
     * attribute is missing. Shuffle and repeat indicators start inactive until their update
     * methods recolor them.
     */
    private void applyToolbarColors(int newActiveColor)
    {
        // set active and inactive colors
        if (newActiveColor == -1)
        {
            // When the toolbar theme attribute resolves to 0, activeColor keeps its current value,
            // on the first call the constructor default.
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                int swatchColor = ThemeUtils.getThemeColor(this, resId);
                activeColor = ThemeUtils.getContrastColor(swatchColor);
            }
        }
        else activeColor = newActiveColor;
        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            int swatchColor = ThemeUtils.getThemeColor(this, resId);
            inactiveColor = ThemeUtils.getMutedColor(swatchColor, activeColor);
        }

        // apply to controls
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        playIcon = findViewById(R.id.pause);
        if (playIcon != null) playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        playIcon = findViewById(R.id.prev);
        if (playIcon != null) playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        playIcon = findViewById(R.id.next);
        if (playIcon != null) playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Creates the managed dialogs opened with showDialog: id 2 shows track info through infoView,
     * id 3 is the spinner shown while that info is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // infoView is kept because updateTrackInfoViews and onSaveInstanceState read its
                // children long after creation.
                infoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // brought back after the next recreation.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running info task and removes the dialog, so
                // the next request gets a freshly built one; with no task running the cancel only
                // closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            Audio46037.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info view from the trackInfo fields.
     */
    void updateTrackInfoViews()
    {
        // Does nothing unless the info dialog should be visible and onCreateDialog has already
        // inflated infoView.
        if (!showingTrackInfo || (infoView == null))
        {
            return;
        }
        TextView textView;
        textView = infoView.findViewById(R.id.title_text);
        if (null != textView)
        {
            // A missing or empty title shows the track_has_no_title text.
            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
            textView.setText(title);
        }
        // Each optional field has a heading, a separator line and a text; all three are shown
        // together for a non-empty value and set to GONE otherwise, so an empty field leaves no
        // gap.
        View header = infoView.findViewById(R.id.artist_heading);
        View line = infoView.findViewById(R.id.artist_line);
        textView = infoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
            if (header != null) header.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (header != null) header.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }
        header = infoView.findViewById(R.id.album_heading);
        line = infoView.findViewById(R.id.album_line);
        textView = infoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
            if (header != null) header.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (header != null) header.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }
        header = infoView.findViewById(R.id.year_heading);
        line = infoView.findViewById(R.id.year_line);
        textView = infoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
            if (header != null) header.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (header != null) header.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }
        header = infoView.findViewById(R.id.shoutcast_heading);
        line = infoView.findViewById(R.id.shoutcast_line);
        textView = infoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
            if (header != null) header.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (header != null) header.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        header = infoView.findViewById(R.id.description_heading);
        line = infoView.findViewById(R.id.description_line);
        textView = infoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
            if (header != null) header.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                final ScrollView scrollView =
                        infoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    // The scroll is posted so the saved offset is applied after the new
                    // description has been laid out.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, infoScrollY);
                        }
                    });
                }
            }
        }
        else
        {
            if (header != null) header.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }
    }

    /**
     * Scrolls the track info back to the top, as showTrackInfo does for a new track.
     */
    void refreshTrackInfoDisplay()
    {
        infoScrollY = 0;
    }

    /**
     * Runs every time a managed dialog is shown. For id 2 it refills the views from the track info
     * fields; for id 3 it starts fetching info for pendingTrack, whose result reaches
     * showTrackInfo through the task callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            updateTrackInfoViews();
        }
        else if (id == 3)
        {
            if (pendingTrack != null)
            {
                final AudioItem audioItem = pendingTrack;
                // Live streams are queried through LiveInfoTask, which returns listener
                // statistics, only when the address differs from lastUrl; an unchanged address
                // shows the dialog at once with empty statistics.
                if (audioItem.type.isLiveStream())
                {
                    // make sure we're not hitting the same url for any reason
                    if (hasChangedUrl(audioItem.uri))
                    {
                        pendingTrack = audioItem;
                        InfoTask.Callback callback = new InfoTask.Callback()
                        {
                            @Override
                            public void onEndInfo(String url, String strArtist, String strPlaylist,
                                                  String strTitle, String strInfo, final ListenerStats stats)
                            {
                                showTrackInfo(audioItem, stats);
                            }
                        };

                        LiveInfoTask liveTask = new LiveInfoTask(callback);
                        pendingTask = liveTask;
                        liveTask.execute(audioItem.uri);
                    }
                    else
                    {
                        // stream info unchanged
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                }
                else
                {
                    // not a live stream
                    pendingTrack = audioItem;
                    InfoTask.Callback callback = new InfoTask.Callback()
                    {
                        @Override
                        public void onEndInfo(String url, String strArtist, String strPlaylist,
                                              String strTitle, String strInfo, final ListenerStats stats)
                        {
                            showTrackInfo(audioItem, stats);
                        }
                    };

                    // Assets are opened from the app's assets: the path is the item's uri inside
                    // the playlist folder, so folder tracks and uri intro.mp3 give
                    // tracks/intro.mp3. An unreadable asset still ends in the info dialog, with
                    // empty statistics, after the spinner is removed.
                    if (audioItem.isAsset())
                    {
                        // asset file
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try
                        {
                            String path = audioItem.uri;
                            String dir = playlist.folder;
                            if ((dir != null) && !"".equals(dir))
                            {
                                path = dir + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                // Posted so the spinner is removed after this prepare call has
                                // returned rather than while the dialog is being prepared.
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Every other item goes to FileInfoTask with its uri.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        pendingTask = fileTask;
                        fileTask.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                // keeps dialog from hanging
                if (handler != null)
                {
                    // With no pending track there is nothing to fetch, so the spinner is removed
                    // on the next pass of the message loop instead of staying open.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            Audio46037.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the track info fields for dialog 2. Statistics other than the ListenerStats.empty
     * instance, compared by reference, add lines for online status, current and unique listeners,
     * peak, maximum and bitrate, and append the stream title after a blank line. Artist, album and
     * year are always blanked; the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, ListenerStats stats)
    {
        String shoutcastInfo;
        if (stats != null && stats != ListenerStats.empty())
        {
            // shoutcast stream
            String nl = System.getProperty("line.separator");
            // Example: item title Radio One and stream title Morning Show give Radio One, two line
            // separators, then Morning Show; an empty stream title leaves just Radio One.
            trackInfoTitle = (stats.getStreamTitle().length() > 0) ? (audioItem.title + nl + nl + stats.getStreamTitle()) : audioItem.title;
            // A status of 0 reads as offline, any other value as online.
            shoutcastInfo = (getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl);
            shoutcastInfo += (getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl);
            shoutcastInfo += (getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl);
            shoutcastInfo += (getString(R.string.metadata_max_listeners, stats.maxListeners) + nl);
            shoutcastInfo += (getString(R.string.metadata_bitrate, stats.bitrate));
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the info task callbacks and the fallback paths. The pending fields are cleared
     * at once so a later cancel no longer targets a finished task; the dialog work is posted to
     * handler and runs in order: remove the spinner, fill the fields, reset the scroll, show
     * dialog 2.
     */
    void showTrackInfo(AudioItem track, ListenerStats stats)
    {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    setTrackInfo(track, stats);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing without a button calls the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Hands one playlist item to SetRingtoneService with the playlist folder and the
     * RingtoneManager type. It refuses with a long toast when storage is not mounted, when there
     * is no playlist or no item at the index, and for live streams; a phone ringtone also needs
     * telephony, notification and alarm sounds do not. The outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        // Only fully mounted storage passes; read-only storage is refused here, unlike the cache
        // check in CacheSyncTask.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String alertMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, alertMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    String alertMessage = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, alertMessage, Toast.LENGTH_LONG).show();
                }
                else if (hasPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                {
                    Intent setRingtoneIntent = new Intent(this,
                            SetRingtoneService.class);
                    setRingtoneIntent.putExtra("lex.amsterdammusic.biz.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("lex.amsterdammusic.biz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("lex.amsterdammusic.biz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * showWriteSettingsDialog. With access granted and a request still pending, the storage
     * permission step follows; without access the pending request is dropped. Every result also
     * reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                    {
                        setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 this returns true without any check; from API 23 on it reflects
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this));
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this screen's
     * playlist; most reactions to the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * The saved REPEAT_MODE preference wins, defaulting to OFF when absent; the playlist and
     * service fallbacks only run if getPrefs returns null. A stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shuffle counterpart of getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as default;
     * the same fallbacks and valueOf rule apply.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Starts a cache pass unless one is still running.
     */
    private void startCacheSync()
    {
        // A task that is still PENDING or RUNNING blocks a new one.
        if ((cacheSyncTask != null) && (cacheSyncTask.getStatus() != AsyncTask.Status.FINISHED)) return;
        cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute, since doInBackground reads it on the worker
        // thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and then handles
     * at most one pending auto-play request. The adapter is created on first use with this
     * activity as click and context menu listener; later calls hand it the playlist.
     */
    private void refreshAdapter()
    {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist));
        }
        else
        {
            final PlaylistAdapter adapter
                    = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // restore list view position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaylistState in onPause and defaults to the top of the
            // list.
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(position);
        }

        // start playback if auto-play requested and current track is not playing
        if ((null != playlist) && (null != audioService))
        {
            // Auto-play acts only when the service is stopped, or paused on another playlist; a
            // service already playing or paused on this list keeps going. Example: launched with
            // AutoPlayTrack 3 and a stopped service, track 3 starts and autoPlayTrack returns to
            // -1.
            if (autoPlayTrack >= 0)
            {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!autoLoadPlaylist) return;
            else
            {
                // With autoLoadPlaylist set, track 0 starts under the same condition; the flag is
                // cleared after either branch, so auto-play happens at most once.
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrent))
                {
                    playTrack(0);
                }
            }
            autoLoadPlaylist = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from getPreferences,
     * which holds this activity's list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("lex.amsterdammusic.biz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Collapses the refresh action view, ending the spinner, and drops any spinner still waiting
     * for the menu.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Static helper used from the receiver; it looks the seek bar up again after onStop cleared
     * it.
     */
    private static void resetProgress(Audio46037 audioActivity)
    {
        if (null == audioActivity.seekBar)
        {
            audioActivity.seekBar = audioActivity.findViewById(R.id.seekbar);
        }
        if (audioActivity.seekBar != null) audioActivity.seekBar.setProgress(0);
        audioActivity.setCurrentTime("0:00");
    }

    /**
     * The view is looked up on first use and then kept.
     */
    private void setCurrentTime(String t)
    {
        if (null == currentTimeView)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(t);
    }

    private void setTotalTime(String t)
    {
        if (null == totalTimeView)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(t);
    }

    /**
     * statusText is updated before the view lookup, so comparisons against it work even while the
     * view is missing. trackTitleView is cleared in onStop and playTrack, so it is looked up again
     * here.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (null == trackTitleView)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Expands the refresh action view as a progress indicator; before onCreateOptionsMenu has
     * found the item, the request is recorded in progressPending instead.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else progressPending = true;
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service plays
     * this screen's playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (null == playButton)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes draw the shuffle icon in the inactive color; SHUFFLE only
     * recolors the current drawable with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode)
    {
        ImageButton indicatorView = findViewById(R.id.indicator_shuffle);
        if (null != indicatorView)
        {
            switch (newShuffleMode)
            {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local and the service playlist, redraws the indicator, saves
     * it as PLAYLIST_MODE and shows the message if one is given. Turning shuffle on reshuffles the
     * local list first so its order can be reused by the service.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // reuse the local shuffle order when it fits the service playlist
                boolean orderCopied = false;
                // The local order is copied when the service list has no items or as many items as
                // the order has entries, say 10 and 10; with 12 service items the service shuffles
                // on its own. The copy is a new ArrayList, so later local reshuffles leave the
                // service's order alone.
                if ((playlist != null) && (playlist.shuffleOrder != null) &&
                        ((servicePlaylist.items == null) ||
                         (servicePlaylist.items.size() == 0) ||
                         (playlist.shuffleOrder.size() == servicePlaylist.items.size())))
                {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference file before returning.
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the repeat icon inactive, ONE_TRACK shows the repeat-one icon
     * active and ALL_TRACKS the repeat icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode)
    {
        ImageView indicatorView = findViewById(R.id.indicator_repeat);
        if (null != indicatorView)
        {
            switch (newRepeatMode)
            {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the indicator, stores it as
     * REPEAT_MODE and shows the message if any. Unlike shuffle, the service gets the mode through
     * setRepeatMode rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Asks Audio46037_PlaylistManager to rebuild the playlist from its source. A new playlist
     * built by PlaylistExpander with the current modes is set as the manager's current playlist
     * before the service starts; the track resource arrays and file name travel in the intent, and
     * SAVE_AFTER_EXPANDING asks the manager to save the result. The answer is PLAYLIST_EXPANDED or
     * ERROR, and the refresh spinner runs meanwhile.
     */
    private void expandPlaylist()
    {
        String fileName = "Audio46037_playlist.json";
        Intent intent = new Intent("lex.amsterdammusic.biz.Audio46037.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio46037_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio46037/playlist_383957_271569_46037";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist current = expander.build();
        Audio46037_PlaylistManager.setCurrentPlaylist(current);

        intent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio46037_track_files);
        intent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio46037_track_titles);
        intent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio46037_track_descriptions);
        intent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio46037_track_types);
        intent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Requests the saved playlist file with maxAge as MAX_AGE_MILLISECS; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        String fileName = "Audio46037_playlist.json";
        Intent intent = new Intent("lex.amsterdammusic.biz.Audio46037.PlaylistManager.action.LOAD", null,
                this, Audio46037_PlaylistManager.class);
        intent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        String fileName = "Audio46037_playlist.json";
        Intent intent = new Intent("lex.amsterdammusic.biz.Audio46037.PlaylistManager.action.SAVE", null,
                this, Audio46037_PlaylistManager.class);
        intent.putExtra("lex.amsterdammusic.biz.PlaylistManager.extra.FILENAME", fileName);
        // The playlist to save travels through the manager's static current playlist, not the
        // intent, so it is set just before the service starts.
        Audio46037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible position, with -1 for none becoming 0, plus the player state
     * name and current index, in this activity's preferences. Nothing is stored before the layout
     * manager exists.
     */
    private void savePlaylistState()
    {
        // save list view position
        if (null != this.layoutManager)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Schedules the first blink tick one interval from now; the running flag keeps a second call
     * from scheduling a parallel chain.
     */
    private void startProgressBlink()
    {
        if (null != blinker)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.tick, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it removes the pending tick
     * and leaves the time visible, whatever phase the blink was in.
     */
    void stopProgressBlink()
    {
        if ((null != blinker) && (null != currentTimeView))
        {
            blinker.handler.removeCallbacks(blinker.tick);
            blinker.running = false;
            // ensure text is not hidden
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the controls, finds this class's index, restores saved dialog and status fields,
     * reads auto-play requests from the intent and starts getting the playlist. Services and
     * receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio46037_activity_title);

        // The controls layout is inflated into the stub; NO_ID keeps whatever id the inflated
        // layout declares.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (null != viewStub)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // Get a handle to the RecyclerView.
        this.recyclerView = findViewById(R.id.recycler);

        this.recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // The index is the position of this class in activity_000_classes, whose entries are names
        // relative to the package; an entry Audio46037 matches lex.amsterdammusic.biz.Audio46037.
        // No match leaves -1.
        if (this.classIndex == -1)
        {
            // find index of class
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            this.classIndex = -1;
            String className = this.getClass().getName();

            String prefix = getPackageName() + ".";

            int classCount = classNames.length;
            for (int i = 0; i < classCount; ++i)
            {
                if (className.equals(prefix + classNames[i]))
                {
                    this.classIndex = i;
                    break;
                }
            }
        }

        // Restore state from bundle
        boolean needRefresh = false;
        // Fields come back from onSaveInstanceState. A track whose info was still being fetched
        // sets needRefresh, which forces a load with maximum age 0 below.
        if (null != savedInstanceState)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            needRefresh = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for intent, for auto-play
        boolean intentHandled = false;
        final Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack names a track to start once playlist and service are ready;
            // fromNotification marks a launch that must not auto-load.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intentHandled = intent.getBooleanExtra("fromNotification", false);
        }

        // if launched from a notification, don't automatically load playlist
        autoLoadPlaylist = ((savedInstanceState == null) && !intentHandled);

        // playlist setup
        if (!Audio46037_PlaylistManager.isLoading(this))
        {
            // Only when no load is running: an expandable source is loaded from the saved file,
            // with maximum age 0 when track info is involved and otherwise 24 hours, which is
            // 86,400,000 ms. A fixed source is built at once from the four track resource arrays,
            // so the list fills without waiting for a broadcast.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || needRefresh ? 0 :
                    24 * 3600 * 1000L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio46037/playlist_383957_271569_46037";
                expander.source = Playlist.PlaylistExpander.Source.ARRAYS;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio46037_track_files);
                String[] titles = resources.getStringArray(R.array.Audio46037_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio46037_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio46037_track_types);
                expander.setTracks(files, titles, descriptions, trackTypes);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // A load already in progress will broadcast its result to the receiver registered in
            // onStart; only the menu flags are set here, and the spinner shows while the manager
            // is expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            if (Audio46037_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // map volume controls to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Side-load ads
        AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != d) this.displayRotation = d.getRotation();

        // set controls to default colors
        // -1 makes applyToolbarColors derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Share becomes an always-visible action with a share icon, or is removed when
     * shareMenuEnabled is false. The refresh item is kept only when refreshNeeded, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else menu.removeItem(R.id.share);
        if (refreshNeeded)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Before each display, the submenu item matching each saved mode is checked: any shuffle mode
     * other than SEQUENTIAL checks shuffle on, and OFF or unknown repeat modes check repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // check or uncheck shuffle mode menu items
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(resId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // check or uncheck repeat mode menu items
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items apply only when a playlist exists. Refresh stores the list position and then
     * re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                {
                    savePlaylistState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";
                // The share text prefers the service's now-playing text when it has a prepared
                // track and that text is not the no-track string, with the track address appended
                // when shareable. Without a prepared service the local current item is formatted
                // by buildNowPlayingText; if all that yields nothing, the text names this screen
                // through ClassNames.
                if (audioService != null && audioService.isPrepared())
                {
                    String status = audioService.getNowPlayingText();
                    if ((status != null) &&
                            (status.length() > 0) &&
                            !status.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, status);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) &&
                            audioItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                            ClassNames.getName(this, classIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                consumed = true;
                break;
        }
        if (!consumed)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Results of the storage prompt started by setRingtoneWithPermission. Codes 1 to 3 set the
     * track in permissionTrackIndex as ringtone, notification or alarm sound when the first result
     * is granted; an empty result array means the prompt was cancelled. The pending request is
     * cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A tap on a row plays that track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index >= 0)
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position, so onContextItemSelected reads the track index
     * from getItemId, and its group id names the action. Nothing is added without a playlist or
     * for an invalid position. A null item gets a generic header and no info entry; the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        boolean loaded = (playlist != null);
        if (loaded && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // ringtone requires phone
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Context menu group ids:
    //  Ringtone               1
    //  Notification sound     2
    //  Alarm sound            3
    //  Share                  4
    //  Track info             6
    //  Download and play      11
    //  Download               12
    //  Stop download          13
    //  Play                   14, 15
    //  Pause                  16
    //  Stop                   17
    //  Reset                  18
    //  Delete                 19
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no track index, so the base class handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupID = item.getGroupId();
        boolean eventNeeded = false;
        boolean playingCurrent;
        switch (groupID)
        {
            // Ringtone, notification and alarm entries first need write-settings access; without
            // it a dialog leads to the system settings screen, and the request resumes in
            // onActivityResult.
            case 1:
                // check if app has access
                if (!ringtoneEnabled) break;
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(1, trackIndex);
                }
                else
                {
                    showWriteSettingsDialog(1, trackIndex);
                }
                break;

            case 2:
                // check if app has access
                if (!notificationEnabled) break;
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(2, trackIndex);
                }
                else
                {
                    showWriteSettingsDialog(2, trackIndex);
                }
                break;

            case 3:
                // check if app has access
                if (!alarmEnabled) break;
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(3, trackIndex);
                }
                else
                {
                    showWriteSettingsDialog(3, trackIndex);
                }
                break;

            case 4:
                if (!shareEnabled) break;
                String nowPlayingText = "";
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        nowPlayingText = buildNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0)
                        {
                            nowPlayingText = getString(R.string.listening_to,
                                    ClassNames.getName(this, this.classIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
                break;

            // Download and play: a play intent for AudioService carries the track index, player
            // type, playlist id, manager key prefix, title and a PendingIntent that reloads the
            // playlist file; wrapped in a PendingIntent, it is handed over as the autoplay intent
            // of the download.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        // start download, then play
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = null;

                        String title = audioItem.title;
                        Intent intent = new Intent("lex.amsterdammusic.biz.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("lex.amsterdammusic.biz.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("lex.amsterdammusic.biz.extra.PLAYER_TYPE", 0);
                        if (playlist != null) intent.putExtra("lex.amsterdammusic.biz.extra.PLAYLIST_ID",
                                playlist.id);
                        String prefix = Audio46037_PlaylistManager.getKeyPrefix();
                        intent.putExtra("lex.amsterdammusic.biz.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if ((null != title) && !title.isEmpty())
                            intent.putExtra("lex.amsterdammusic.biz.extra.TITLE", title);
                        String fileName = "Audio46037_playlist.json";
                        Intent loadPlaylistIntent = Audio46037_PlaylistManager.createLoadIntent(this, fileName);
                        // Each PendingIntent gets its own RequestCodes.next code, so the system
                        // does not match it with an earlier PendingIntent for an equal intent and
                        // hand that one back.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadPlaylistIntent, 0);
                        intent.putExtra("lex.amsterdammusic.biz.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (null != playPendingIntent)
                        {
                            // A bound cache service downloads directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent intentDL = new Intent("lex.amsterdammusic.biz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentDL.putExtra("lex.amsterdammusic.biz.extra.FROM_URI", audioItem.uri);
                                intentDL.putExtra("lex.amsterdammusic.biz.extra.AUTOPLAY", true);
                                intentDL.putExtra("lex.amsterdammusic.biz.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intentDL);
                            }
                        }
                        else
                        {
                            // If no PendingIntent could be made, the toast is the only outcome and
                            // no event is flagged.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        eventNeeded = true;
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intentDL = new Intent("lex.amsterdammusic.biz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intentDL.putExtra("lex.amsterdammusic.biz.extra.FROM_URI", audioItem.uri);
                            intentDL.putExtra("lex.amsterdammusic.biz.extra.AUTOPLAY", false);
                            startService(intentDL);
                        }
                    }
                }
                break;

            // Stop download needs a bound cache service and cancels only an item that is QUEUED or
            // DOWNLOADING in the current cache, through a CANCEL intent to FileDownloader carrying
            // the address, the request time and the cache file name.
            case 13:
                if ((playlist != null) &&
                        (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String fromUrl = audioItem.uri;
                        if ((cacheService.currentCache != null) &&
                                (fromUrl != null) &&
                                (fromUrl.length() > 0))
                        {
                            CacheItem.ItemStatus status = cacheService.currentCache.getStatus(fromUrl);
                            if ((status == CacheItem.ItemStatus.QUEUED) ||
                                (status == CacheItem.ItemStatus.DOWNLOADING))
                            {
                                Intent intentStop = new Intent("lex.amsterdammusic.biz.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intentStop.putExtra("lex.amsterdammusic.biz.extra.FROM_URI", fromUrl);
                                intentStop.putExtra("lex.amsterdammusic.biz.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intentStop.putExtra("lex.amsterdammusic.biz.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(intentStop);
                            }
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // play selected track
                playTrack(trackIndex);
                eventNeeded = true;
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service plays; other rows are ignored. setResumePlayback(false) is called before the
            // intent is sent.
            case 16:
                // pause selected track
                playingCurrent = ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(trackIndex));
                if (playingCurrent)
                {
                    audioService.playerType = 0;
                    audioService.setResumePlayback(false);
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                break;

            case 17:
                playingCurrent = ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(trackIndex));
                if (playingCurrent)
                {
                    audioService.playerType = 0;
                    audioService.setResumePlayback(false);
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(svcIntent);
                }
                break;

            // Reset seeks the playing track back to 0 and clears its download progress; any other
            // track only has its download progress cleared, which needs the cache service. The
            // list redraws only after a change.
            case 18:
                // reset track
                if ((audioService != null) && (playlist != null))
                {
                    boolean changes = false;
                    playingCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex));
                    if (playingCurrent)
                    {
                        // stop current track and reset cache
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setDownloadProgress(
                                playlist.getItemUri(trackIndex), 0);
                        changes = true;
                    }
                    else
                    {
                        // not current track, just reset download progress
                        if (cacheService != null)
                        {
                            cacheService.setDownloadProgress(playlist.getItemUri(trackIndex), 0);
                            changes = true;
                        }
                    }

                    if (changes)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteDownloadedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intentDelete = new Intent("lex.amsterdammusic.biz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intentDelete.putExtra("lex.amsterdammusic.biz.extra.FROM_URI", audioItem.uri);
                            startService(intentDelete);
                        }
                    }
                }
                break;

            // Track info stores the item as pendingTrack and opens the spinner; onPrepareDialog
            // then starts the fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        if (eventNeeded)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Starts a track on the audio service. The local index moves even without a service, so the
     * list shows the choice. Playback needs a bound service and an item at that index in the
     * adapter's playlist; the service first receives this playlist, then a play intent with the
     * index.
     */
    private void playTrack(int index)
    {
        if (null != playlist)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                ((adapter.playlist != null) ? adapter.playlist.getItem(index) : null) : null;

        if ((null != item) && (null != audioService))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("lex.amsterdammusic.biz.extra.TRACK_INDEX", index);
            startService(intent);

            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the connection is not up yet a bind is requested with the play intent and
            // onServiceConnected refreshes the controls later; otherwise they are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateServiceState();
            }
        }
    }

    /**
     * Builds the event name from the lowercased base, so Audio becomes audio_event.
     */
    private static String getEventName()
    {
        String baseName = "Audio";
        String uiEventName = baseName.toLowerCase() + "_event";
        return uiEventName;
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each only if not
     * already done, then syncs the controls with whatever service state is known; onStop undoes
     * each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The stream mode is read again from preferences on every start.
        this.streamMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;   // in case onStart() is called twice before binding takes place
            Intent svcIntent = new Intent("lex.amsterdammusic.biz.audio.action.START", null, this,
                    AudioService.class);
            svcIntent.putExtra("lex.amsterdammusic.biz.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // Set at once, so onStop unbinds a bind that has not connected yet.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // listen for Audio Service notifications
        if (audioServiceReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter("lex.amsterdammusic.biz.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("lex.amsterdammusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("lex.amsterdammusic.biz.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("lex.amsterdammusic.biz.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("lex.amsterdammusic.biz.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        // listen for RingtoneService notifications
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("lex.amsterdammusic.biz.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("lex.amsterdammusic.biz.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // listen for PlaylistManager notifications
        if (playlistReceiver == null)
        {
            IntentFilter managerIntentFilter = new IntentFilter(
                    "lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerIntentFilter.addAction(
                    "lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerIntentFilter.addAction(
                    "lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerIntentFilter.addAction(
                    "lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerIntentFilter.addAction(
                    "lex.amsterdammusic.biz.Audio46037.PlaylistManager.broadcast.ERROR");
            managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, managerIntentFilter);
            }
        }

        // On a first start the audio service has not connected yet, so the controls show the idle
        // state until onServiceConnected calls this again.
        updateServiceState();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * When the activity comes back from being stopped, an expandable playlist is refreshed by the
     * manager's last status: EXPANDED triggers a new expansion, SAVED a reload with a 24-hour
     * maximum age. Ads are refreshed as well.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio46037_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 3600 * 1000L); // 24 hours in milliseconds
            }
        }
    }

    @Override
    protected void onPause()
    {
        // The list position and player state are stored on every pause so refreshAdapter can
        // restore the position later.
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Binds the seek bar, times, title and buttons to the service. While it plays this screen's
     * playlist the seek bar is enabled and, once the player is prepared, shows duration and
     * position, the title is filled in if none is shown, and per-second updates start while
     * playing. Otherwise everything returns to the idle, no-track display.
     */
    private void updateServiceState()
    {
        // bind controls to service
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces only a missing view, a missing title or the
                    // no-track text, so an error message already shown stays.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int curPos = audioService.getCurrentPosition();
                    String curPosString;
                    // A position or duration of -1 is shown as 0:00.
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        curPosString = TimeFormatter.format(curPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        curPosString = "0:00";
                    }
                    setCurrentTime(curPosString);

                    int totalTime = audioService.getDuration();
                    setTotalTime((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");
                    // progressUpdater then reposts itself every second while the service keeps
                    // playing.
                    if (audioService.isPlaying())
                    {
                        // start progress updates
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this playlist, and the time
                // text follows the thumb either way; setProgress calls from code have fromUser
                // false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();

                // update list in case indicator needs to be removed
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding. The cache pass is cancelled, both services unbound, the
     * receivers unregistered, and the view handles cleared so progressUpdater stops at its next
     * null check and the views are looked up again after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable &&
                !Audio46037_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // cancel cache sync task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // release audio service, also a bind that has not connected yet
        if (serviceBound || bindRequested)
        {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // remove interest in audio events
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // remove interest in ringtone set events
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // remove interest in playlist manager events
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear component handles
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A running track info task is cancelled so it cannot report to a destroyed activity, and the
     * service reference is dropped.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog and status fields that onCreate reads back. The info scroll offset is taken
     * from the live scroll view only while the info dialog is showing; otherwise the key is absent
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null))
        {
            View v = infoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                infoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending request, then explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50, whose result reaches onActivityResult;
     * Cancel or dismissing drops the request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:lex.amsterdammusic.biz"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; titleColor becomes the active
     * control color, and -1 derives it from the theme as in onCreate.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleColor)
    {
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) controlLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(titleColor);
    }

    /**
     * Dispatches the control buttons. Play gives this playlist to the service and starts its
     * current track, or track 0 without a playlist. Previous and next go to the service while it
     * plays this playlist; otherwise they only move the local current index and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (null == v)
        {
            return;
        }
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                svcIntent.putExtra("lex.amsterdammusic.biz.extra.TRACK_INDEX", currentTrack);
                svcIntent.putExtra("lex.amsterdammusic.biz.extra.PLAYER_TYPE", 0);
                startService(svcIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent svcIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(svcIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent svcIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(svcIntent);
            }
        }
        else if (id == R.id.prev)
        {
            boolean playingCurrent = isPlayingCurrentPlaylist();
            if (playingCurrent)
            {
                Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(svcIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            boolean playingCurrent = isPlayingCurrentPlaylist();
            if (playingCurrent)
            {
                Intent svcIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(svcIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved mode
            // and toasts the new state.
            Playlist.ShuffleMode oldMode = getShuffleMode();
            Playlist.ShuffleMode newMode;
            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode oldMode = getRepeatMode();
            Playlist.RepeatMode newMode;
            String message = null;

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
            // new mode; an unknown mode changes nothing.
            switch (oldMode)
            {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
            }

            setRepeatMode(newMode, message);
        }
    }

    /**
     * Refreshes the seek bar and elapsed time once per second. It reschedules itself only while
     * the service reports playing, and stops when the service or the seek bar is gone, as after
     * onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // update the seek bar position
            if (null == audioService) return;

            if (null == seekBar)
            {
                return;
            }
            int curPos = audioService.getCurrentPosition();

            if (curPos != -1)
            {
                seekBar.setProgress(curPos);
                setCurrentTime(TimeFormatter.format(curPos));
            }
            else
            {
                // -1 means no known position, so the text shows 0:00.
                seekBar.setProgress(curPos);
                setCurrentTime("0:00");
            }

            // update the timer again in 1 second
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Receives the audio service once bound. It initializes the controls, then reconciles
     * playlists: a non-empty service playlist that isSameAs this one is adopted, so screen and
     * service share one object; otherwise this screen's playlist is given to the service. Finally
     * a pending auto-play runs, autoPlayTrack before autoLoadPlaylist.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceBound is set even though the checks below still allow audioService to be
            // null.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // init controls
            updateServiceState();
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.State.Paused))
            {
                startProgressBlink();
            }

            // With the playlist still loading, these steps and the auto-play are left to
            // PlaylistManagerReceiver and refreshAdapter once the playlist arrives.
            if ((null != playlist) && (null != audioService))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null != servicePlaylist) &&
                        servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        // reset player type
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (null != adapter) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    // reset player type
                    audioService.playerType = 0;
                    audioService.setResumePlayback(false);
                }

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoLoadPlaylist = false;
                }
                else if (autoLoadPlaylist)
                {
                    playTrack(0);
                    autoLoadPlaylist = false;
                }
            }

            // sync UI controls with playlist
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file, queues the merge of this
     * screen's own cache file and then starts a cache pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            // switch the service to the shared cache file
            // Switches the service to the shared "audio_cache.dat". A cache loaded from another
            // non-empty file is saved and unloaded first. A cache with no file name is replaced
            // through activateCache with true as its second argument.
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0)
            {
                if (cacheService.currentCache != null)
                {
                    if (!cacheFile.equals(cacheService.currentFile))
                    {
                        if ((cacheService.currentFile == null) || (cacheService.currentFile.length() <= 0))
                        {
                            cacheService.activateCache(cacheFile, true);
                        }
                        else
                        {
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.unloadCache(cacheService.currentFile);
                            cacheService.activateCache(cacheFile, false);
                        }
                    }
                }
                else
                {
                    cacheService.activateCache(cacheFile, false);
                }
            }

            // merge this activity's own cache file into the shared one
            // This screen's own cache file is merged into the shared one by AudioCacheLoader with
            // MERGE_AND_DELETE. The merge is skipped when it was already done or when that file is
            // the one currently loaded.
            String mergeFile = "Audio46037_cache.dat";
            if ((mergeFile.length() > 0) &&
                    !AudioCacheService.isNotFound(cacheService, mergeFile) &&
                    !mergeFile.equals(cacheService.currentFile))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("lex.amsterdammusic.biz.extra.FILENAME", mergeFile);
                intent.putExtra("lex.amsterdammusic.biz.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // The first pass can only do work now, since CacheSyncTask returns at once without a
            // cache service.
            startCacheSync();
        }

        // cacheApi is cleared along with the flag, while cacheService keeps its reference.
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };
}
