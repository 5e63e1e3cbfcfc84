/*
 * Schedules a callback on a Handler bound to the constructing thread's Looper and reschedules it
 * every half second while running stays true.
 */
package lex.amsterdammusic.biz;

import android.os.Handler;

/**
 * Runs a runnable every interval milliseconds while running is set. The owner posts tick to start
 * and removes it to stop.
 */
final class BlinkController {
	final Handler handler = new Handler();
	final long interval = 500;
	boolean running;
	final Runnable tick;

	BlinkController(final Runnable runnable) {
		tick = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				// The check comes after the callback, so clearing running lets the current run
				// finish but schedules no further one.
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
