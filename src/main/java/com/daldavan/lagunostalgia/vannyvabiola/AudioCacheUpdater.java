/*
 * Handles SET_DOWNLOADED. It uses the map registered under AUDIO_CACHE_FILENAME if there is one,
 * reads that file otherwise, and starts an empty map when no file exists. It then sets the item
 * KEY's path, lock and status, and writes the whole map back to that same file.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import android.content.Intent;

import com.daldavan.lagunostalgia.vannyvabiola.CacheItem.CacheItemStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was tagged with (AUDIO_CACHE_FILENAME), which is
 * not the current one: the item KEY gets PATH, DOWNLOADED and a lock. SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	Intent work(final Intent intent) {
		// Any other action replies ERROR without reading or writing a file.
		if ("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			final String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.AUDIO_CACHE_FILENAME");
			final String key = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.KEY");
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					} catch (final FileNotFoundException e) {
						// A missing file starts an empty map, so the record is still created. A
						// file that can't be parsed throws to the outer catch and replies ERROR.
						map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				// Setting the path first creates the item, and the trim that runs then spares KEY.
				// Once locked, later trims can't drop it either.
				map.setItemPath(key, intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.PATH"));
				map.setLocked(key, true);
				map.setStatus(key, CacheItemStatus.DOWNLOADED);
				// The map is saved even when it is the registered one, so the file matches memory
				// before SAVED goes out.
				map.save(this, filename);
				return reply(intent, "SAVED");
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return reply(intent, "ERROR");
	}
}
