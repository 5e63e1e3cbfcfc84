/*
 * Holds a track list with a current item index and the modes that steer next and previous. In
 * SHUFFLE mode the play order is shuffleOrder, a permutation of item indexes, and currentStep
 * translates position into a step of that order before moving; in SEQUENTIAL a step is the index
 * itself. PlaylistExpander builds a playlist from parallel arrays; PlaylistLoader round-trips one
 * through JSON, where null strings are left out and come back as null.
 */
package lex.amsterdammusic.biz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current position, repeat and shuffle modes. Built from the resource
 * arrays by PlaylistExpander, saved to and loaded from a JSON file by PlaylistLoader.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/** AUTOMATIC is the advance at the end of a track, where ONE_TRACK repeats it. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * Shared by every playlist and created lazily by ensureInitialized.
	 */
	private static Random random;

	public String id, name, title, subtitle, description, artwork, folder, ownerClassName;
	public PlaylistExpander.Source source = PlaylistExpander.Source.NONE;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public LoadMode orderMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Index into items of the current track, -1 for none. */
	public int position = -1;
	public List<AudioItem> items = new ArrayList<>();
	/** A permutation of the item indexes, the play order while shuffling. */
	public List<Integer> shuffleOrder = new ArrayList<>();
	/** Never null. */
	public AudioService.State playerState = AudioService.State.Stopped;

	public Playlist() {
	}

	/** The playlist that loader read. */
	public Playlist(final PlaylistLoader loader, final Context context) {
		// Requires loader to hold a playlist, i.e. one it was constructed with or one a LOADED
		// load set.
		final Playlist p = loader.playlist;
		id = p.id;
		name = p.name;
		title = p.title;
		subtitle = p.subtitle;
		description = p.description;
		artwork = p.artwork;
		folder = p.folder;
		ownerClassName = p.ownerClassName;
		source = p.source;
		shuffleMode = p.shuffleMode;
		orderMode = p.orderMode;
		repeatMode = p.repeatMode;
		position = p.position;
		// Shares the loader's lists rather than copying them; playerState is not carried over and
		// stays Stopped.
		items = p.items;
		shuffleOrder = p.shuffleOrder;
	}

	public static void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	public static boolean isExpandable(final Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/** Same id. */
	public boolean isSameAs(final Playlist other) {
		// Two playlists whose ids are both null count as the same.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	public int size() {
		// A null item list counts as empty, so every index check fails instead of throwing.
		return (items == null) ? 0 : items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < size();
	}

	public int getCurrentIndex() {
		return position;
	}

	/** index is an item index, in both shuffle modes. */
	public void setCurrentIndex(final int index) {
		position = index;
	}

	public boolean isCurrentIndex(final int index) {
		// Always false while position is -1.
		return isValidIndex(index) && index == position;
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(final int index) {
		final AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(position);
	}

	/** A new random play order of all items. */
	public void shuffle() {
		ensureInitialized();
		final List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		// E.g. three items give [0, 1, 2], shuffled to something like [2, 0, 1].
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/** The item index at step of the play order. */
	private int itemAt(final int step) {
		// E.g. with shuffleOrder [2, 0, 1], step 1 is item 0; in SEQUENTIAL step and item index
		// coincide.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(step) : step;
	}

	/** Where the current item stands in the play order, -1 when there is none. */
	private int currentStep() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A missing order or one whose length no longer matches the items, e.g. after items
			// were replaced, is rebuilt, which also discards the old order.
			if (shuffleOrder == null || shuffleOrder.size() != size()) {
				shuffle();
			}
			// E.g. position 0 in order [2, 0, 1] is step 1.
			return isValidIndex(position) ? shuffleOrder.indexOf(position) : -1;
		}
		return isValidIndex(position) ? position : -1;
	}

	/**
	 * Moves to the next track in play order and returns its index. From no current track that is
	 * the first; after the last it wraps with ALL_TRACKS, else returns -1 and stays. An AUTOMATIC
	 * advance with ONE_TRACK stays on the current track.
	 */
	public int next(final AdvanceMode mode) {
		final int n = size();
		// Computed before the empty check; on an empty list currentStep only builds an empty order
		// and gives -1.
		final int step = currentStep();
		if (n == 0) {
			return -1;
		}
		// Only an automatic advance repeats; a MANUAL next still moves on, and with no current
		// track the first track is chosen.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && step >= 0) {
			return position;
		}
		// From no current track step is -1, so to is 0, the first in play order.
		int to = step + 1;
		// E.g. three items, position 2, SEQUENTIAL: to is 3, which returns -1 with OFF and wraps
		// to 0 with ALL_TRACKS.
		if (to == n) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			to = 0;
		}
		// Translates the step back to an item index, so position always holds an item index.
		position = itemAt(to);
		return position;
	}

	/** The mirror image of next(MANUAL): from no current track, the last in play order. */
	public int previous() {
		final int n = size();
		final int step = currentStep();
		if (n == 0) {
			return -1;
		}
		// E.g. three items, position 0, SEQUENTIAL: to is -1, which returns -1 with OFF and wraps
		// to 2 with ALL_TRACKS; ONE_TRACK never applies here.
		int to = (step < 0) ? n - 1 : step - 1;
		if (to < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			to = n - 1;
		}
		position = itemAt(to);
		return position;
	}

	/** Builds a playlist from track arrays (the resources named by the app). */
	public static class PlaylistExpander {

		public enum Source { NONE, ARRAYS }

		public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		/** The asset folder of the tracks; when set it is also the playlist's id and gives its name. */
		public String path;
		public Source source = Source.ARRAYS;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName, title, subtitle, description, artwork;
		public volatile ExpanderState state = ExpanderState.PENDING;

		private String id, name;
		/**
		 * volatile because cancel may be called from another thread while expand runs.
		 */
		private volatile boolean cancelled;
		/**
		 * Replaced wholesale by setTracks and expand, never appended to across calls.
		 */
		private List<AudioItem> items = new ArrayList<>();

		public PlaylistExpander(final Context context) {
		}

		public PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		/** The tracks for build(), made at once. */
		public void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			// files drives the count; shorter or null companion arrays fill the missing entries
			// with "".
			items = new ArrayList<>(files.length);
			for (int i = 0; i < files.length; i++) {
				items.add(item(files, titles, descriptions, types, i));
			}
		}

		/** Makes the tracks for build(), stopping with state CANCELLED when cancelled. */
		public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			state = ExpanderState.RUNNING;
			items = new ArrayList<>(files.length);
			for (int i = 0; i < files.length; i++) {
				// Checked before each track, so a cancelled expansion keeps the tracks made so
				// far.
				if (isCancelled()) {
					state = ExpanderState.CANCELLED;
					return this;
				}
				items.add(item(files, titles, descriptions, types, i));
			}
			state = ExpanderState.DONE;
			return this;
		}

		private static AudioItem item(final String[] files, final String[] titles, final String[] descriptions, final String[] types, final int i) {
			return new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
				AudioItem.TrackType.parse(entry(types, i)));
		}

		private static String entry(final String[] array, final int i) {
			// E.g. files of length 3 and titles of length 2 give the third track title "".
			return (array != null && i < array.length) ? array[i] : "";
		}

		public Playlist build() {
			final Playlist playlist = new Playlist();
			// path takes precedence over the constructor's id and name.
			if (path != null) {
				playlist.id = path;
				// The last path segment, e.g. music/jazz gives jazz; a path without '/' gives
				// lastIndexOf -1, so the whole path.
				playlist.name = path.substring(path.lastIndexOf('/') + 1);
				playlist.folder = path;
			} else {
				playlist.id = id;
				playlist.name = name;
				playlist.folder = id;
			}
			playlist.title = title;
			playlist.subtitle = subtitle;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.orderMode = loadMode;
			playlist.ownerClassName = ownerClassName;
			// Copies the list so later setTracks or expand calls and edits to the playlist do not
			// affect each other.
			playlist.items = new ArrayList<>(items);
			// Only SHUFFLE gets an order now; otherwise it stays empty and currentStep builds one
			// if shuffling is switched on later.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/** Reads and writes a playlist as a JSON file in the app's files. */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * volatile so another thread can set CANCELLED while load runs; load then leaves state and
		 * playlist as they were.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;

		/**
		 * Null until the constructor supplies one or a load reaches LOADED; toJson and the
		 * Playlist(loader) constructor need it set.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads filename from the app's files. A missing file throws FileNotFoundException; a
		 * file that is no playlist JSON leaves state FAILED.
		 */
		public void load(final Context context, final String filename) throws IOException {
			// Overwrites any earlier state, including a CANCELLED set before this call.
			state = LoaderState.LOADING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// An IOException here, including the missing-file case, propagates with state still
			// LOADING.
			try (InputStream in = context.openFileInput(filename)) {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			}
			try {
				// IllegalArgumentException comes from valueOf on an unknown enum name;
				// JSONException from malformed text or a missing required key.
				final Playlist p = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
				if (!isCancelled()) {
					playlist = p;
					state = LoaderState.LOADED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				if (!isCancelled()) {
					state = LoaderState.FAILED;
				}
			}
		}

		/** Writes the playlist as UTF-8 JSON, stamped with the current time. */
		public void write(final DataOutputStream out) throws IOException {
			// Stamped before toJson so the saved JSON carries this time.
			timestamp = System.currentTimeMillis();
			try {
				out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				// Wrapped so callers handle a single exception type.
				throw new IOException(e);
			}
		}

		private JSONObject toJson() throws JSONException {
			final Playlist p = playlist;
			final JSONArray items = new JSONArray();
			// A null field is dropped from its object by put, and string reads the absent key back
			// as null.
			for (final AudioItem item : p.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("type", item.type.name())
					.put("album", item.album).put("artist", item.artist).put("year", item.year));
			}
			// playerState is not saved, so a loaded playlist starts Stopped.
			return new JSONObject().put("timestamp", timestamp)
				.put("id", p.id).put("name", p.name).put("title", p.title).put("subtitle", p.subtitle)
				.put("description", p.description).put("artwork", p.artwork).put("folder", p.folder)
				.put("ownerClassName", p.ownerClassName).put("source", p.source.name())
				.put("shuffleMode", p.shuffleMode.name()).put("orderMode", p.orderMode.name())
				.put("repeatMode", p.repeatMode.name()).put("position", p.position)
				.put("items", items).put("shuffleOrder", new JSONArray(p.shuffleOrder));
		}

		/** Missing strings stay null; a missing or unknown enum name throws. */
		private Playlist fromJson(final JSONObject json) throws JSONException {
			final Playlist p = new Playlist();
			// Also updates this loader's timestamp; a missing timestamp throws JSONException and
			// fails the load.
			timestamp = json.getLong("timestamp");
			p.id = string(json, "id");
			p.name = string(json, "name");
			p.title = string(json, "title");
			p.subtitle = string(json, "subtitle");
			p.description = string(json, "description");
			p.artwork = string(json, "artwork");
			p.folder = string(json, "folder");
			p.ownerClassName = string(json, "ownerClassName");
			// valueOf throws IllegalArgumentException for an unknown name, which load catches as
			// FAILED.
			p.source = PlaylistExpander.Source.valueOf(json.getString("source"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.orderMode = LoadMode.valueOf(json.getString("orderMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// Taken as saved, without checking it against the item count.
			p.position = json.getInt("position");
			final JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				final JSONObject o = items.getJSONObject(i);
				final AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
					AudioItem.TrackType.valueOf(o.getString("type")));
				item.album = string(o, "album");
				item.artist = string(o, "artist");
				item.year = string(o, "year");
				p.items.add(item);
			}
			// Read as saved; currentStep rebuilds it if its length does not match the items.
			final JSONArray order = json.getJSONArray("shuffleOrder");
			for (int i = 0; i < order.length(); i++) {
				p.shuffleOrder.add(order.getInt(i));
			}
			return p;
		}

		private static String string(final JSONObject json, final String key) {
			// isNull is true for an absent key or JSON null, which optString would turn into "" or
			// "null"; this keeps null distinct.
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
