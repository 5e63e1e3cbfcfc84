/*
 * The counter starts at 1000, so the first next() returns 1001; incrementAndGet keeps codes
 * distinct across threads.
 */
package lex.amsterdammusic.biz;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so equal intents do not share one.
 */
final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
