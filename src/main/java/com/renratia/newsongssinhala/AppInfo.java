/*
 * Reads the label resource id from the application info, and turns that id, or any other string
 * id, into text through the Context.
 */
package com.renratia.newsongssinhala;

import android.content.Context;

/**
 * What the app says of itself when a track is shared.
 */
public class AppInfo {
	/** The string resource of the app's name. */
	public static int getSourceId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getShareName(Context context, int sourceId) {
		return context.getString(sourceId);
	}
}
