/*
 * Pairs an activity with an intent so that starting it can be run at once or handed on as a
 * Runnable. start() builds an explicit intent from a class name that ThemeUtils.resolveClassName
 * maps first, then runs it right away.
 */
package com.renratia.newsongssinhala;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when it is run.
 */
public class ActivityLauncher implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public ActivityLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}

	/**
	 * Starts the activity of a class named relative to the package.
	 */
	public static void start(Activity activity, String className) {
		// setClassName takes the package from the activity, so the resolved name must be a class
		// of this app.
		new ActivityLauncher(activity, new Intent().setClassName(activity,
				ThemeUtils.resolveClassName(activity, className))).run();
	}
}
