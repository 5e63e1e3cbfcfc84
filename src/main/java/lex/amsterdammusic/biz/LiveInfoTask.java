/*
 * Fills only url and title; artist, playlist and info stay "".
 */
package lex.amsterdammusic.biz;

/**
 * Reads the listener stats of a SHOUTcast stream through ListenerStatsLoader;
 * ListenerStats.empty() when that fails. The song playing becomes the title.
 */
public class LiveInfoTask extends InfoTask<String> {

	private ListenerStats stats = ListenerStats.empty();

	public LiveInfoTask(final Callback callback) {
		super(callback);
	}

	@Override
	protected ListenerStats doInBackground(final String... uris) {
		url = uris[0];
		// load runs synchronously on this background thread, so stats is set by the callback
		// before the next statement; the status code is ignored.
		new ListenerStatsLoader(new ListenerStatsLoader.PlaylistCallback() {
			@Override
			public void onStatus(final String stream, final int code) {
			}

			@Override
			public void onStatsLoaded(final ListenerStats loaded) {
				stats = loaded;
			}
		}).load(url);
		// An empty result gives title "" since the empty instance's stream title is "".
		title = stats.getStreamTitle();
		return stats;
	}
}
