/*
 * Looks up a screen name for analytics in the activity_000_classes string array.
 */
package com.renratia.newsongssinhala;

import android.app.Activity;

/**
 * Names of screens for analytics.
 */
public class AnalyticsUtils {
	/**
	 * The name of the parent screen at an index of activity_000_classes, "" for -1.
	 */
	public static String getParentClassNameForAnalytics(Activity activity, int parentClassIndex) {
		String[] names = activity.getResources().getStringArray(R.array.activity_000_classes);
		// Any index outside the array gives "", not only -1; for example 7 on a five-entry array
		// gives "".
		return parentClassIndex >= 0 && parentClassIndex < names.length ? names[parentClassIndex] : "";
	}
}
