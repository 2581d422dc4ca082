/*
 * Runs on the IntentService thread. It reads the named cache file with AudioCacheMap.load and
 * registers the new map with AudioCacheService under the same name. It returns the reply, which
 * AudioCacheWorker sends only if the worker was not destroyed meanwhile.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name: LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker {

	public AudioCacheLoader() {
		// False: this worker posts no foreground notification in onCreate.
		super("AudioCacheLoader", false);
	}

	Intent work(final Intent intent) {
		final String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME");
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			return reply(intent, "LOADED");
		} catch (final FileNotFoundException e) {
			return reply(intent, "FILE_NOT_FOUND");
		} catch (final IOException e) {
			e.printStackTrace();
			return reply(intent, "ERROR");
		}
	}
}
