/*
 * Lets item views read the status and saved position of a source URI without changing the cache.
 */
package com.renratia.newsongssinhala;

/**
 * Read access to the cache state of source URIs, as the item views show it.
 */
public interface CacheSnapshot {
	/** Saved playback position of the key in milliseconds, negative when none is saved. */
	int getItemProgress(String key);

	CacheItem.CacheStatus getStatus(String key);
}
