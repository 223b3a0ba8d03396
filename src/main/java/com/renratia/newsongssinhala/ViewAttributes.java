package com.renratia.newsongssinhala;

/**
 * Attribute sets that the app's custom views read.
 */
final class ViewAttributes {
	static final class Styleable {
		/** Index 0 is the scrim drawable (insetForeground). */
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
