/*
 * Single-method callback, so a lambda can receive each key and its new status.
 */
package com.renratia.newsongssinhala;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
}
