/*
 * Keeps the application context in a static field and queries its ConnectivityManager on each
 * call; until init runs every check returns false.
 */
package lex.amsterdammusic.biz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network. The application hands over its context at start.
 */
final class ConnectionChecker {
	private static Context appContext;

	private ConnectionChecker() {
	}

	static void init(final Context context) {
		// Stores the application context, not the one passed in, so an activity handed over is not
		// held by the static field.
		appContext = context.getApplicationContext();
	}

	private static ConnectivityManager getManager() {
		return (appContext != null) ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
	}

	static boolean isConnected() {
		final ConnectivityManager manager = getManager();
		final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Downloads need a connection that is not metered.
	 */
	static boolean isDownloadAllowed() {
		// A false isConnected short-circuits first, so getManager is only dereferenced when it
		// already gave a manager.
		return isConnected() && !getManager().isActiveNetworkMetered();
	}
}
