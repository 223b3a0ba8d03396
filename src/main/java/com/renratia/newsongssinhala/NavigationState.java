/*
 * A static flag and start time shared across the process by whatever code navigates.
 */
package com.renratia.newsongssinhala;

/**
 * Whether a navigation from the dashboard is under way, and since when.
 */
public class NavigationState {
	public static boolean active;
	public static long startTime;
}
