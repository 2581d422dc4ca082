/*
 * Declares the callback through which a cache map reports that an item's status changed, keyed by
 * the item's URI.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import com.daldavan.lagunostalgia.vannyvabiola.CacheItem.CacheItemStatus;

/**
 * What the audio cache tells its listeners.
 */
public interface AudioCacheListener {

	interface AudioCacheStatusListener {
		void onStatusChanged(String fromUri, CacheItemStatus newStatus);
	}
}
