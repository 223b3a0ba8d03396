/*
 * Static helpers that resolve theme attributes, either from a context's own theme or from the
 * theme the manifest gives an activity class. Every call that takes a Context first stores that
 * context's application context in the shared static field. getThemeAttributeResource takes no
 * context and reads only that stored field, so one of the other calls must run before it. Every
 * lookup returns 0 when the attribute is absent.
 */
package com.renratia.newsongssinhala;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme lookups for the screens.
 */
public class ThemeUtils {
	/** The application context, kept from the Context that the other calls receive. */
	private static Context appContext;

	private static void keep(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * The full name of a class named relative to the package.
	 */
	public static String resolveClassName(Context context, String className) {
		keep(context);
		// Names that already hold a dot and do not start with one are returned as they are. Other
		// names get the package prefixed: ".Player" and "Player" both become the package name
		// followed by ".Player".
		return className.contains(".") && !className.startsWith(".") ? className
				: context.getPackageName() + (className.startsWith(".") ? "" : ".") + className;
	}

	/**
	 * The resource that an attribute has in the theme the manifest gives the activity, 0 when it
	 * has none.
	 */
	public static int getThemeAttributeResource(String className, int attribute) {
		try {
			ActivityInfo info = appContext.getPackageManager().getActivityInfo(new ComponentName(appContext, className), 0);
			TypedValue value = new TypedValue();
			// A fresh theme is built from the activity's manifest theme. resolveRefs=true follows
			// attribute references, so resourceId is the final resource rather than an
			// intermediate reference.
			return getTheme(appContext, info.getThemeResource()).resolveAttribute(attribute, value, true) ? value.resourceId : 0;
		} catch (PackageManager.NameNotFoundException e) {
			// An activity the package manager does not know gives 0, the same result as a missing
			// attribute.
			return 0;
		}
	}

	/**
	 * The resource an attribute has in the context's theme, 0 when it has none.
	 */
	public static int resolveAttribute(Context context, int attribute) {
		keep(context);
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attribute, value, true) ? value.resourceId : 0;
	}

	public static Resources.Theme getTheme(Context context, int themeResource) {
		keep(context);
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeResource, true);
		return theme;
	}

	/**
	 * The colour of text in the theme.
	 */
	public static int getColor(Resources.Theme theme) {
		TypedArray attributes = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		// Falls back to white when the theme sets no textColorPrimary. The value is read before
		// recycle(), because the array must not be used after it is returned.
		int color = attributes.getColor(0, Color.WHITE);
		attributes.recycle();
		return color;
	}
}
