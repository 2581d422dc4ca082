/*
 * Base of the cache's IntentServices. Each subclass implements work, which runs on the
 * IntentService thread and returns a broadcast built by reply; onHandleIntent then sends it
 * through LocalBroadcastManager. The intent in progress is shared, under the instance lock,
 * between that thread, the isCancelled polls and onDestroy on the main thread. Whichever of
 * onHandleIntent or onDestroy clears it first decides whether the result or CANCELLED is sent.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the audio cache's IntentServices share: each answers AudioCacheService with local broadcasts
 * named after it ("...FileDownloader.broadcast.DOWNLOADED") that carry the start intent's extras, and
 * broadcasts CANCELLED when it is destroyed while still working.
 */
abstract class AudioCacheWorker extends IntentService {

	private static final int NOTIFICATION_ID = 1;

	private final String prefix;
	private final boolean foreground;
	// the intent being worked on; onDestroy takes it, and then no result is sent for it
	private Intent working;

	AudioCacheWorker(final String name, final boolean foreground) {
		super(name);
		// For the name AudioCacheSaver and the result SAVED, the action becomes
		// com.daldavan.lagunostalgia.vannyvabiola.AudioCacheSaver.broadcast.SAVED.
		this.prefix = "com.daldavan.lagunostalgia.vannyvabiola." + name + ".broadcast.";
		this.foreground = foreground;
	}

	/**
	 * Does the work of one start intent and returns the broadcast that reports its result.
	 */
	abstract Intent work(Intent intent);

	public void onCreate() {
		super.onCreate();
		if (foreground) {
			// started with startForegroundService, on the channel that AudioCacheService creates
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		}
	}

	protected final void onHandleIntent(final Intent intent) {
		// Set before work starts, so an onDestroy during work finds it and reports CANCELLED.
		synchronized (this) {
			working = intent;
		}
		final Intent result = work(intent);
		synchronized (this) {
			// If onDestroy already took the intent, it has sent CANCELLED, so the result is
			// dropped. This also covers a null result returned after a cancel.
			if (working == null) {
				return;
			}
			working = null;
		}
		send(result);
	}

	/**
	 * Long work polls this between steps. It also reads true when no intent is being handled.
	 */
	final synchronized boolean isCancelled() {
		return working == null;
	}

	final Intent reply(final Intent intent, final String result) {
		// putExtras copies the start intent's extras, so the receiver gets identifiers such as
		// FILENAME or FROM_URI back with every reply.
		return new Intent(prefix + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
	}

	final void send(final Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	public void onDestroy() {
		final Intent intent;
		// Taking and clearing the intent under the lock means onHandleIntent afterwards sees null
		// and sends nothing.
		synchronized (this) {
			intent = working;
			working = null;
		}
		// Only an intent still in progress is reported; an idle worker is destroyed silently.
		if (intent != null) {
			send(reply(intent, "CANCELLED"));
		}
		super.onDestroy();
	}
}
