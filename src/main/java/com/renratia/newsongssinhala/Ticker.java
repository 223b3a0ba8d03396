/*
 * Repeats a task on the main-thread handler every 500 ms; each run reposts itself, and a second
 * start() while running is ignored.
 */
package com.renratia.newsongssinhala;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread twice a second between start() and stop().
 */
public class Ticker {
	private static final long PERIOD = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public Ticker(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Reposting after the task means each period counts from the end of the previous
				// run.
				handler.postDelayed(this, PERIOD);
			}
		};
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, PERIOD);
		}
	}

	public void stop() {
		// Clearing the flag lets a later start() schedule again.
		running = false;
		handler.removeCallbacks(tick);
	}
}
