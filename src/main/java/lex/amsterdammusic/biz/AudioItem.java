/*
 * Describes a track and decides how it is played: from the playlist's asset folder when the URI
 * has no scheme, otherwise from the URI itself. Only non-live http or https items are downloadable
 * and shareable. Items are compared on all seven fields and travel between components as a
 * Parcelable.
 */
package lex.amsterdammusic.biz;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. A URI without a scheme names an asset under the playlist's folder;
 * http/https URIs are streamed, or downloaded when the track is not a live stream.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		AUDIO, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** "audio" or "live_stream", ignoring case; anything else is AUDIO. */
		public static TrackType parse(final String s) {
			// A null string also gives AUDIO.
			return "live_stream".equalsIgnoreCase(s) ? LIVE_STREAM : AUDIO;
		}
	}

	private static final AudioItem NONE = new AudioItem("", "", null, TrackType.AUDIO);

	public String uri, title, description, album, artist, year;
	/** Never null. */
	public TrackType type;

	public AudioItem(final String uri, final String title, final String description, final TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes AUDIO, keeping the field non-null for isRemoteFile and
		// writeToParcel.
		this.type = (type != null) ? type : TrackType.AUDIO;
	}

	/** The one shared empty item (uri "", title ""). */
	public static AudioItem none() {
		return NONE;
	}

	private String scheme() {
		return (uri == null) ? null : Uri.parse(uri).getScheme();
	}

	/** True when the URI has no scheme: an asset under the playlist's folder. */
	public boolean isAsset() {
		return uri != null && !uri.isEmpty() && scheme() == null;
	}

	private boolean isRemoteFile() {
		final String scheme = scheme();
		return !type.isLiveStream() && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
	}

	public boolean isDownloadable() {
		return isRemoteFile();
	}

	public boolean hasShareableUri() {
		return isRemoteFile();
	}

	/** Trimmed, with the scheme in lower case; null gives "". */
	public static String normalizeUri(final String uri) {
		return (uri == null) ? "" : Uri.parse(uri.trim()).normalizeScheme().toString();
	}

	/** Null-safe equals. */
	public static boolean same(final AudioItem a, final AudioItem b) {
		return ObjectUtils.equal(a, b);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		final AudioItem other = (AudioItem) o;
		// Album, artist and year count too, so two entries with the same URI but different tags
		// are different items.
		return type == other.type && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) &&
			ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album) &&
			ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal items hash alike.
		return Objects.hash(uri, title, description, album, artist, year, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// The type is written as its name, and createFromParcel reads the fields back in this same
		// order.
		dest.writeString(type.name());
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// Java evaluates arguments left to right, so these three reads fill uri, title and
			// description in written order.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
				TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
