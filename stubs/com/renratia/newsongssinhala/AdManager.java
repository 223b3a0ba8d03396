/*
 * Every call returns at once: a null banner layout is skipped, and the last two calls do nothing.
 */
package com.renratia.newsongssinhala;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no banner shows (its layout stays empty and
 * gone), and an interstitial opens its screen at once.
 */
public class AdManager {
	public static void showBanner(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
		launcher.run();
	}

	public static void resetInterstitial() {
	}

	public static void onActivityStopped(Activity activity) {
	}
}
