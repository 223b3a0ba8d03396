/*
 * Hands out increasing int codes from a process-wide atomic counter, so concurrent callers never
 * get the same one.
 */
package com.renratia.newsongssinhala;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one for each call, so that PendingIntents whose intents
 * differ only in their extras do not replace each other.
 */
public class RequestCodes {
	/**
	 * The first code handed out is 1001.
	 */
	private static final AtomicInteger last = new AtomicInteger(1000);

	public static int next() {
		return last.incrementAndGet();
	}
}
