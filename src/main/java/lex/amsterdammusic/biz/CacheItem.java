/*
 * Holds the mutable cache state of one audio URI; callers read and write its public fields
 * directly rather than through methods.
 */
package lex.amsterdammusic.biz;

/**
 * One entry of an AudioCacheMap: whether the URI's file was downloaded, where it lies, and the
 * item's status and download progress.
 */
public class CacheItem {
	public enum ItemStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean downloaded;
	/**
	 * A new item's path is "", never null.
	 */
	public String path = "";
	public ItemStatus status = ItemStatus.NONE;
	public int progress;

	/**
	 * A new item that is not downloaded, has no path and status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
