/*
 * Saves, on the worker thread, the map the service has registered under FILENAME. When no map is
 * registered, or the write fails, it replies ERROR and nothing is written.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file: SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {

	public AudioCacheSaver() {
		// True: onCreate posts the worker notification and calls startForeground.
		super("AudioCacheSaver", true);
	}

	Intent work(final Intent intent) {
		final String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map != null) {
			try {
				map.save(this, filename);
				return reply(intent, "SAVED");
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return reply(intent, "ERROR");
	}
}
