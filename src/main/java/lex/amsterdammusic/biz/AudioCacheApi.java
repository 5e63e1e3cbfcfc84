/*
 * Defines the callback by which a cache map reports item status changes to its single listener.
 */
package lex.amsterdammusic.biz;

/**
 * What the download cache tells its users.
 */
public interface AudioCacheApi {
	/**
	 * Told each time an item's status is set; fileName is the item's key (its URI).
	 */
	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.ItemStatus status);
	}
}
