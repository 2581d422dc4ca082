/*
 * Keeps an in-memory map of cached audio items keyed by source URI, starts and tracks their
 * downloads, and has separate saver, loader, updater and downloader services save, load and fill
 * that map, listening to their local broadcasts. A download request raises a counter and puts the
 * service in the foreground. Downloader replies then update the item's status, re-broadcast
 * AudioCache events, refresh the progress notification and lower the counter. When the counter
 * reaches zero, the map is saved if it changed and the foreground notification is removed. Maps
 * sit in a static registry keyed by cache file name, and switchCache or mergeCache decide which
 * registered map is active; savingFilename and loadingFilename name the save and load in flight
 * and are checked against each reply. onCreate must run before any broadcast or status change,
 * since it sets up the broadcast manager every handler sends through.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.daldavan.lagunostalgia.vannyvabiola.AudioCacheListener.AudioCacheStatusListener;
import com.daldavan.lagunostalgia.vannyvabiola.AudioCacheMap.DeleteCallback;
import com.daldavan.lagunostalgia.vannyvabiola.CacheItem.CacheItemStatus;
import com.daldavan.lagunostalgia.vannyvabiola.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by the actions in onStartCommand, and as a bound service
 * whose binder wraps this instance so callers can use the public methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

	/**
	 * Static registry from cache file name to map, shared by every instance of the service; it
	 * stays null until the first registerCache call with a non-empty name, and getCache returns
	 * null until then.
	 */
	private static Map<String,AudioCacheMap> caches = null;

	/**
	 * Capacity argument given to every AudioCacheMap this service creates, whether at
	 * construction, in onCreate or in switchCache.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Name of the file the saver is writing, or empty when no save is in flight; saver replies for
	 * any other name are ignored, and saveCache will not restart a save for this same name until
	 * it is cleared.
	 */
	private String savingFilename;
	/**
	 * Start time of the last save that reported SAVED; hasChangedSinceSave compares it with
	 * lastChangeTime.
	 */
	private long lastSaveTime;
	/**
	 * Captured when saveCache starts the saver and copied into lastSaveTime only when that save
	 * succeeds.
	 */
	private long savingStartTime;
	private AudioCacheSaverReceiver saverReceiver=null;

	/**
	 * File the loader is reading, or empty; loadFile skips a request for the same name, and for
	 * plain loads only CANCELLED, FILE_NOT_FOUND and ERROR replies carrying this name are
	 * reported.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver=null;

	/**
	 * Each receiver is created and registered once in onCreate, and unregistered and cleared in
	 * onDestroy; the null checks there prevent a second registration.
	 */
	private FileDownloaderReceiver downloaderReceiver=null;
	private AudioCacheUpdaterReceiver updaterReceiver=null;

	/**
	 * Set in onCreate; every broadcast this service sends and every receiver it registers goes
	 * through it, so only receivers in the same process are reached.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * URIs whose download is in flight as far as this service knows; created on first add and set
	 * back to null when emptied, so isPending treats null as empty.
	 */
	private Set<String> pendingUrls;
	/**
	 * Time of the last status change or load; it keeps hasChangedSinceSave true until a save that
	 * began after it completes.
	 */
	private long lastChangeTime;
	/**
	 * Number of download requests not yet finished; raised by startForegroundNotification, lowered
	 * by onDownloadFinished and clamped at zero there.
	 */
	private int activeDownloads;
	/**
	 * Built once on first use and reused, so each progress update edits the same builder before
	 * rebuilding the notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Fetched in onCreate and used to post progress under the same id as the foreground
	 * notification, which updates that notification in place.
	 */
	private NotificationManager notificationManager;

	// optional listener that is notified after every status change
	private AudioCacheStatusListener externalListener;

	/**
	 * Handed to every map this service creates or adopts; a map reports a deletion through it, and
	 * the result becomes a DELETED broadcast on success or an ERROR broadcast carrying the URI and
	 * a message naming the path on failure.
	 */
	private DeleteCallback deleteCallback=new DeleteCallback() {
		public final void onDeleted(final String fromUri, final String destPath, final boolean success) {
			if(success){
				AudioCacheService.this.broadcastDeleted(fromUri, destPath);
			} else {
				AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, destPath));
			}
		}
	};

	/**
	 * Name of the cache file the active map belongs to, empty until switchCache runs; it is the
	 * default file name for SAVE_CACHE and LOAD_CACHE and is sent with each download so the
	 * downloader's replies can be matched to it.
	 */
	String currentFilename = "";
	/**
	 * File to load once the current save ends; the saver receiver loads it after SAVED, CANCELLED
	 * or ERROR, and loadFile clears it when it loads that name.
	 */
	private String pendingFilename = "";
	/**
	 * Active map; replaced by switchCache and mergeCache and set to null only in onDestroy, which
	 * is the only case where the accessor fallbacks below apply.
	 */
	AudioCacheMap cacheMap;
	{
		// Instance initializers run in source order, so deleteCallback is already assigned when
		// this map is built; the status listener is attached only in onCreate.
		cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
	}

	/**
	 * Attached as statusListener to each map this service makes active, and used in onDestroy to
	 * find registered maps still tied to this instance.
	 */
	private AudioCacheStatusListener listener;
	{
		listener = new AudioCacheStatusListener() {
			public final void onStatusChanged(final String fromUri, final CacheItemStatus newStatus) {
				// Recording the time first marks the cache as changed, so the next saveIfChanged
				// writes it; the status then travels in the broadcast as its enum name.
				AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
				AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent()
						.setAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.broadcast.STATUS_CHANGE")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.STATUS", newStatus.name())
						.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILE", fromUri));
				if (AudioCacheService.this.externalListener != null) {
					AudioCacheService.this.externalListener.onStatusChanged(fromUri, newStatus);
				}
			}
		};
	}


	/**
	 * Turns FileDownloader replies into cache status changes, AudioCache broadcasts and
	 * notification updates.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {


		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.AUDIO_CACHE_FILENAME");
			// A reply counts as current when the cache file name it carries, which download took
			// from currentFilename, still equals currentFilename; apart from the hand-off to
			// AudioCacheUpdater below, other replies are acted on only if the active map holds the
			// URI.
			final boolean isCurrent = filename != null && filename.equals(AudioCacheService.this.currentFilename);

			if ("com.daldavan.lagunostalgia.vannyvabiola.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
					final String toPath = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TO_PATH");
					AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
					// Marking the URI pending here means its later DOWNLOADED, CANCELLED or ERROR
					// reply runs onDownloadFinished.
					AudioCacheService.this.addPending(fromUri);
					AudioCacheService.this.broadcastDownloading(fromUri, toPath);
				}

			}

			if ("com.daldavan.lagunostalgia.vannyvabiola.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TO_PATH");
						// The item is locked before it is marked DOWNLOADED; in this class only
						// delete and setItemLocked unlock it again.
						AudioCacheService.this.cacheMap.setLocked(fromUri, true);
						AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADED);

						if(intent.getBooleanExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.AUTOPLAY", false)){
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null){
								// A cancelled PendingIntent is skipped silently; the download
								// still counts as done.
								try { autoplayIntent.send(); } catch (final PendingIntent.CanceledException ignored) {}
							}
						}

						// Read before removePending, which would otherwise make the check false;
						// only current or pending downloads lower the counter.
						final boolean pending = isCurrent || AudioCacheService.this.isPending(fromUri);
						AudioCacheService.this.removePending(fromUri);

						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

						if(pending){
							AudioCacheService.this.onDownloadFinished();
						}
					}


					// A reply for another cache file goes to AudioCacheUpdater with its original
					// extras, so that file's record is updated though its map is not active;
					// sendUpdate drops it when the reply named no file. This runs whether or not
					// the active map held the URI.
					if(!isCurrent){
						final String toPath = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TO_PATH");
						AudioCacheService.this.sendUpdate(filename, fromUri, toPath, intent);
					}
				}
			}

			else if ("com.daldavan.lagunostalgia.vannyvabiola.FileDownloader.broadcast.PROGRESS".equals(action)) {

				// Progress is posted under the foreground notification's id, so it updates that
				// notification; the text is the path after its last slash, so "/data/x/song.mp3"
				// shows as "song.mp3". Both byte counts default to 0 when missing and are narrowed
				// to int for setProgress.
				final String fromUri = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
					final long progress = intent.getLongExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.PROGRESS_BYTES", 0);
					final long max = intent.getLongExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TO_PATH");
					final String displayName = toPath!=null ? stripDirectory(toPath) : "";
					final Notification notification = AudioCacheService.this.getNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int) max, (int) progress, false)
							.build();
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
				}

			}

			else if ("com.daldavan.lagunostalgia.vannyvabiola.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
					// Cancellation only sets the status; this handler sends no AudioCache
					// broadcast of its own.
					AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItemStatus.CANCELLED);
					if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
						AudioCacheService.this.removePending(fromUri);
						AudioCacheService.this.onDownloadFinished();
					}
				}
			}
			else if ("com.daldavan.lagunostalgia.vannyvabiola.FileDownloader.broadcast.ERROR".equals(action)) {

				final String fromUri = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri))) {

					AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItemStatus.ERROR);
					final String errorMessage = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.ERROR_MESSAGE");
					// A non-empty message goes out in the FILE extra through the one-argument
					// broadcastErrorMessage; otherwise an ERROR broadcast with an empty FILE extra
					// is sent.
					if(errorMessage != null && errorMessage.length() > 0){
						AudioCacheService.this.broadcastErrorMessage(errorMessage);
					} else {
						AudioCacheService.this.broadcastError();
					}


					// Same pending check as for cancellation, so the foreground state ends once
					// the last failed or cancelled download is counted off.
					if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
						AudioCacheService.this.removePending(fromUri);
						AudioCacheService.this.onDownloadFinished();
					}
				}
			}
		}
	}

	/**
	 * Finishes the save named by savingFilename; replies for any other name, including a save
	 * replaced by a later saveCache call, are dropped.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			if ("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				final String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {

					// Changes made while the save ran may be missing from the file, so they count
					// as unsaved.
					lastSaveTime = savingStartTime;
					localBroadcastManager.sendBroadcast(new Intent()
							.setAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.broadcast.SAVED")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME", filename)
					);
					// Clearing the name lets saveCache start a new save of the same file.
					savingFilename = "";

					// A file queued for loading starts only now, after the save has ended.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}

				}
			} else if ("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME");
				// A cancelled save leaves lastSaveTime unchanged, so changes still count as
				// unsaved and the next saveIfChanged tries again.
				if (filename != null && filename.equals(savingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}

				}
			} else if ("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME");
				// Like cancellation, a failed save keeps lastSaveTime, and only a generic ERROR
				// broadcast without the file name is sent.
				if (filename != null && filename.equals(savingFilename)) {
					AudioCacheService.this.broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}

			}

		}
	}

	/**
	 * Handles AudioCacheLoader replies, both for plain loads and for loads flagged
	 * MERGE_AND_DELETE, whose map mergeCache folds into the active one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				final String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME");
				if (filename != null && filename.length() > 0) {

					// a merged load only counts when it could be merged into the current cache
					final boolean merge = intent.getBooleanExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.MERGE_AND_DELETE", false);
					if (merge) {
						// mergeCache returns false when the file is the current one or no map was
						// registered for it, and then nothing is broadcast.
						if (AudioCacheService.this.mergeCache(filename)) {
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// With preserve set, switchCache calls mergeFrom on the loaded map with
						// the current map and makes it active. Because loadingFilename is still
						// set here, if no map was registered the loadFile call inside switchCache
						// returns without starting the loader again; the name is cleared only
						// afterwards.
						switchCache(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						// Counting the load as a change makes the next saveIfChanged write the
						// merged map.
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						loadingFilename = "";
					} else if (filename.equals(loadingFilename)) {
						// The loader has registered the map, so switchCache finds it later.
						loadingFilename = "";
					}
				}
			} else if ("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME");
				// Only the load in flight is reported as cancelled.
				if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.MERGE_AND_DELETE", false);
				// For a merge, a missing file is recorded in preferences and nothing is broadcast;
				// for a plain load the error is reported only if it was the load in flight.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastError();
					loadingFilename = "";
				}
			} else if ("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without any broadcast.
				if (!merge && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies to sendUpdate, whose KEY extra is the source URI of the
	 * finished download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				final String key = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.KEY");
				if (key != null && key.length() > 0) {

					final String path = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.PATH");

					if(intent.getBooleanExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.AUTOPLAY", false)){
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null){
							try { autoplayIntent.send(); } catch (final PendingIntent.CanceledException ignored) {}
						}
					}
					// DOWNLOADED is broadcast either way; only a URI still pending, for instance
					// one the downloader handler skipped because the active map lacked it, lowers
					// the counter here.
					if (AudioCacheService.this.isPending(key)) {
						// clean up pending flag
						AudioCacheService.this.removePending(key);
						AudioCacheService.this.broadcastDownloaded(key, path);
						AudioCacheService.this.onDownloadFinished();
					} else {
						AudioCacheService.this.broadcastDownloaded(key, path);
					}

				}
			} else if ("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.KEY");
				if (key != null && key.length() > 0) {
					// Cancelled or failed updates send no broadcast and only release a pending
					// URI.
					if (AudioCacheService.this.isPending(key)) {
						AudioCacheService.this.removePending(key);
						AudioCacheService.this.onDownloadFinished();
					}
				}
			}else if ("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						AudioCacheService.this.removePending(key);
						AudioCacheService.this.onDownloadFinished();
					}
				}
			}


		}
	}

	private void startForegroundNotification(final Notification notification){
		// Raised on every call that gets past the pending check, before the cache and network
		// checks. onDownloadFinished lowers it, at once for a call that starts no download, and the
		// foreground notification is only removed once it reaches zero.
		this.activeDownloads++;
		// Uses the same id as the progress notifications, so progress updates replace this
		// notification instead of adding another.
		startForeground(R.id.audio_download_notification, notification);
	}

	private void sendUpdate(final String filename, final String key, final String path, final Intent orig){
		// All three strings must be non-empty or no update is started.
		if(filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()){
			return;
		}
		final Intent intent = new Intent("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if(orig != null){
			// Copies every extra of the downloader's reply, such as the autoplay flag and intent,
			// then overrides the file name, key and path with the given values.
			intent.putExtras(orig.getExtras());
		}
		intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.AUDIO_CACHE_FILENAME", filename);
		intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.KEY", key);
		intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.PATH", path);
		// ContextCompat starts it as a foreground service on Android O and later and as a plain
		// started service before that.
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}

	public static void registerCache(final String filename, final AudioCacheMap cache) {
		// An empty or null name is ignored; a null map removes the entry, since ConcurrentHashMap
		// rejects null values.
		if (filename != null && filename.length() > 0) {
			if(caches==null){
				caches = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				} else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Records in this service's private preferences, under "notfound_" plus the file name, that a
	 * file could not be found; apply writes it in the background, and nothing in this class reads
	 * the flag.
	 */
	private static void markNotFound(final Context context, final String filename){
		if(filename != null && filename.length() > 0) {
			final SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				final SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves the active map under the given name, which need not be currentFilename.
	 */
	final void saveFile(final String filename) {
		saveCache(filename, cacheMap);
	}

	private void saveCache(final String filename, final AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			// A second request for the file already being saved is dropped; a different name
			// replaces savingFilename, so the saver receiver then ignores replies for the earlier
			// save.
			if(!filename.equals(savingFilename)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				// The map is registered under the name before the saver starts, so getCache finds
				// it under that name.
				registerCache(filename, cacheMap);
				intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME", filename);
				savingFilename = filename;
				// The start time, not the finish time, becomes lastSaveTime on success; see the
				// example at hasChangedSinceSave.
				savingStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	public static AudioCacheMap getCache(final String filename) {
		// Returns null for an empty name, before any registration, or when nothing is registered
		// under the name.
		if (filename != null && filename.length() > 0 && caches != null) {
			return caches.get(filename);
		}
		return null;
	}

	final void switchCache(final String filename, final boolean preserve) {
		AudioCacheMap newCacheMap = getCache(filename);
		// With no registered map, a new empty map becomes active and registered and the loader is
		// started to fill it; the old active map is dropped here even when preserve is set.
		if (newCacheMap == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			cacheMap.statusListener = listener;
			registerCache(filename, cacheMap);
			loadFile(filename);
		} else {
			// Callbacks are rebound so a map registered elsewhere reports to this instance.
			newCacheMap.deleteCallback = deleteCallback;
			newCacheMap.statusListener = listener;
			// The identity check keeps a map from being merged into itself.
			if (preserve && cacheMap != null && newCacheMap != cacheMap) {
				newCacheMap.mergeFrom(cacheMap);
			}

			cacheMap = newCacheMap;
		}
		// Both branches end with currentFilename naming the map now active.
		currentFilename = filename;
	}

	private boolean mergeCache(final String filename) {
		// Folds the map loaded from another file into the active one and takes its place: the
		// loaded map absorbs the current map through mergeFrom, becomes active and is registered
		// under currentFilename, after which the other file is deleted, marked not found and
		// unregistered. The current file is refused because these steps would then delete its file
		// and unregister the map just registered under it.
		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
			final AudioCacheMap mapToMerge = getCache(filename);
			if (mapToMerge != null) {
				mapToMerge.deleteCallback = deleteCallback;
				mapToMerge.statusListener = listener;
				if (mapToMerge != cacheMap && cacheMap != null) {
					mapToMerge.mergeFrom(cacheMap);
				}
				cacheMap = mapToMerge;
				registerCache(this.currentFilename, cacheMap);
				// remove old file
				File file = getFileStreamPath(filename);
				// getFileStreamPath resolves the name inside the app's private files directory,
				// and the deletion runs through FileDeleteTask.
				final String oldFilePath = file.getAbsolutePath();
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteCallback() {

						public final void onResult(boolean success) {
							// the result of deleting the merged file is ignored
						}
					}).execute(oldFilePath);
				}
				// mark old file as not found
				markNotFound(AudioCacheService.this, filename);
				// remove from collection if exists
				if (filename != null && filename.length() > 0 && caches != null) {
					// After this the map is registered only under currentFilename.
					caches.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	public final boolean download(String fromUri) {
		// Downloads with the cache check on and no autoplay.
		return download(fromUri, false, false, null);
	}
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already pending returns true at once and does not raise the counter again.
		if(isPending(fromUri)){
			return true;
		}

		// Every later path either calls onDownloadFinished or adds the URI to pendingUrls, so this
		// raise is matched later, directly or through a reply for the pending URI.
		startForegroundNotification(
				getNotificationBuilder().setContentText("").build());

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// With overwrite false, a cached item whose file still exists is reused: status READY,
			// ALREADY_IN_CACHE broadcast, counter lowered, true returned. A cached item whose file
			// is gone falls through and is downloaded again.
			if (!overwrite && this.cacheMap.isCached(fromUri)) {
				final String existingPath = this.cacheMap.getItemPath(fromUri);

				if(new File(existingPath).exists()){
					this.cacheMap.setStatus(fromUri, CacheItemStatus.READY);
					this.broadcastAlreadyInCache(fromUri, existingPath);
					this.onDownloadFinished();
					return true;
				}
			}
			// Offline, a null map or an empty URI ends at the bottom with the counter lowered and
			// false returned.
			if(NetworkUtils.isOnline()) {
				this.cacheMap.setStatus(fromUri, CacheItemStatus.QUEUED);
				new File(this.cacheMap.getDirectory()).mkdirs();
				// The item's path is set to a fresh temporary path before the intent reads it back
				// as TO_PATH.
				final String tempPath = this.cacheMap.createTempPath(fromUri);
				this.cacheMap.setItemPath(fromUri, tempPath);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI", fromUri);
				intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TO_PATH", this.cacheMap.getItemPath(fromUri));
				intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.AUTOPLAY", autoplay);
				// The active cache file name goes with the request; if it changes before the
				// download ends, the reply no longer counts as current and goes to
				// AudioCacheUpdater instead.
				intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) {
					intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The OVERWRITE extra is always false; the overwrite argument only decides whether
				// the cache check above runs.
				intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.OVERWRITE", false);

				final ArrayList<String> unacceptableTypes = new ArrayList<String>();
				// Asks the downloader to reject HTML responses, alongside the audio Accept header.
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(intent);
				// The URI is marked pending after the downloader is started; its final reply
				// removes it and lowers the counter.
				this.addPending(fromUri);
				return true;
			}
		}
		this.onDownloadFinished();
		return false;
	}

	/**
	 * These accessors fall back to false, an empty item or an empty string when cacheMap is null,
	 * which happens only after onDestroy.
	 */
	public final boolean isItemCached(String fromUri) {
		if (this.cacheMap != null)
			return this.cacheMap.isCached(fromUri);
		return false;
	}

	public final CacheItem getItem(String fromUri) {
		if (this.cacheMap != null)
			return this.cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}

	public final boolean hasItem(String fromUri) {
		if (this.cacheMap != null)
			return this.cacheMap.hasItem(fromUri);
		return false;
	}

	public final String getItemPath(String fromUri) {
		if (this.cacheMap != null)
			return this.cacheMap.getItemPath(fromUri);
		return "";
	}

	public final String getItemFileName(final String fromUri) {
		if (this.cacheMap != null)
			return this.cacheMap.getItemFileName(fromUri);
		return "";
	}

	public final String getCacheDirectory() {
		if (this.cacheMap != null)
			return this.cacheMap.getDirectory();
		return "";
	}

	/**
	 * These setters do nothing once cacheMap is null.
	 */
	public final void setItemStatus(final String fromUri, final CacheItemStatus status) {
		if (this.cacheMap != null)
			this.cacheMap.setStatus(fromUri, status);
	}

	public final void setItemPriority(final String fromUri, final int priority) {
		if (this.cacheMap != null)
			this.cacheMap.setPriority(fromUri, priority);
	}

	public final void setItemPriorityAndStatus(final String fromUri, final int priority, final CacheItemStatus status) {
		if (this.cacheMap != null)
			this.cacheMap.setPriorityAndStatus(fromUri, priority, status);
	}

	/**
	 * The external listener is called after each STATUS_CHANGE broadcast from any map this
	 * instance's listener is attached to; passing null stops the calls.
	 */
	public final void setExternalListener(final AudioCacheStatusListener externalListener) {
		this.externalListener = externalListener;
	}

	public final void setItemLocked(final String fromUri, final boolean locked) {
		if (this.cacheMap != null)
			this.cacheMap.setLocked(fromUri, locked);
	}

	/**
	 * Returns true as soon as the item is found cached, before the file is deleted; the outcome
	 * arrives later as a DELETED or ERROR broadcast. It returns false without acting when offline,
	 * on an empty URI or for an uncached item.
	 */
	public final boolean delete(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline()) {
			if (this.cacheMap.isCached(fromUri)) {
				final String path = this.cacheMap.getItemPath(fromUri);
				if (path != null && path.length() > 0) {
					File downloadFile = new File(path);
					if (downloadFile.exists()) {
						FileDeleteCallback callback = new FileDeleteCallback() {

							public final void onResult(boolean success) {
								// A successful deletion unlocks the item and sets it READY again
								// before broadcasting DELETED.
								if (success) {
									AudioCacheService.this.cacheMap.setLocked(fromUri, false);
									AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItemStatus.READY);
									AudioCacheService.this.broadcastDeleted(fromUri, path);
								} else {
									AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						};
						new FileDeleteTask(callback).execute(path);
					} else {
						// A file that is already gone is treated as deleted but sends no
						// broadcast.
						AudioCacheService.this.cacheMap.setLocked(fromUri, false);
						AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItemStatus.READY);
					}
				}
				return true;
			}

		}
		return false;
	}

	final boolean isPending(final String fromUri) {
		return this.pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
	}

	private void addPending(final String fromUri) {
		if (pendingUrls == null) {
			this.pendingUrls = new ArraySet<String>();
		}
		this.pendingUrls.add(fromUri);
	}

	private void removePending(final String fromUri) {
		if (this.pendingUrls != null) {
			this.pendingUrls.remove(fromUri);
			// Dropping the set when empty makes null the only empty state isPending has to handle.
			if (pendingUrls.isEmpty()) {
				pendingUrls = null;
			}
		}
	}

	private void saveIfChanged(){
		// Saves under currentFilename; saveCache ignores an empty name, so nothing is saved before
		// switchCache has set one.
		if(hasChangedSinceSave()){
			saveCache(currentFilename, cacheMap);
		}
	}

	private boolean hasChangedSinceSave(){
		// Example: a save starts at 100 and reports SAVED, setting lastSaveTime to 100; a status
		// change at 150 during that save gives 150 > 100, so the map still counts as changed.
		// Equal times count as unchanged.
		return this.lastChangeTime > this.lastSaveTime;
	}

	private void onDownloadFinished(){
		// Clamping at zero keeps finishes for downloads that were never counted, such as those
		// only marked pending by a DOWNLOADING reply, from driving the counter negative.
		this.activeDownloads--;
		if(this.activeDownloads <= 0){
			this.activeDownloads=0;
			// This is the only point that saves, after the last download ends. It saves only when
			// a status change or load came after the last completed save began.
			saveIfChanged();
			// Passing true also removes the notification.
			stopForeground(true);
		}
	}

	private NotificationCompat.Builder getNotificationBuilder(){
		if(notificationBuilder == null){
			// The "audio_cache" channel is created in onCreate on Android O and later; the
			// notification is ongoing and alerts only once, so repeated progress updates stay
			// silent.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}


	final void broadcastLoaded(String filename) {
		// Every AudioCache broadcast carries CATEGORY_DEFAULT and goes through the local broadcast
		// manager.
		this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME", filename));
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI", fromUri)
				.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TO_PATH", toPath));
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.broadcast.DELETED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI", fromUri)
				.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TO_PATH", toPath));
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.broadcast.DOWNLOADING")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI", fromUri)
				.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TO_PATH", toPath));
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.broadcast.ALREADY_IN_CACHE")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI", fromUri)
				.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.TO_PATH", toPath));
	}

	/**
	 * Returns the part after the last forward slash, or after the last backslash only when there
	 * is no forward slash: "a/b/c.mp3" gives "c.mp3", "a\b.mp3" gives "b.mp3", and "x/y\z" gives
	 * "y\z". A path with no slash comes back whole.
	 */
	private static String stripDirectory(final String path) {
		if (path == null) {
			return "";
		}
		// keep only the part after the last forward or backward slash
		int lastSlashAt = path.lastIndexOf('/');
		if (lastSlashAt < 0) {
			lastSlashAt = path.lastIndexOf('\\');
		}
		String filename = path;
		if (lastSlashAt >= 0) {
			filename = path.substring(lastSlashAt + 1);
		}
		return filename;
	}

	final void broadcastCancelled(String filename) {
		this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME", filename));
	}

	final void broadcastError() {
		// Sends an ERROR broadcast with an empty FILE extra and no message.
		this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILE", ""));
	}

	// the message is sent in the FILE extra
	final void broadcastErrorMessage(String errorMessage) {
		this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILE", errorMessage));
	}
	final void broadcastErrorMessage(final String fromUri, final String errorMessage){
		// Unlike the one-argument form, the message goes in ERROR_MESSAGE and the URI in FILE.
		this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.ERROR_MESSAGE", errorMessage)
				.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILE", fromUri));
	}

	final void loadFile(final String filename) {
		if (filename != null && filename.length() > 0) {
			// A request for the file already loading is dropped; a different name replaces
			// loadingFilename, so cancellation and error replies for the earlier load are then
			// ignored.
			if(!filename.equals(this.loadingFilename)){
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				// No MERGE_AND_DELETE extra is set on this request.
				intent.putExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME", filename);
				this.loadingFilename=filename;
				startService(intent);
				if(filename.equals(this.pendingFilename)){
					this.pendingFilename="";
				}
			}
		}
	}

	public IBinder onBind(final Intent intent) {
		// Each bind gets a new LocalServiceBinder wrapping this instance.
		return new LocalServiceBinder<AudioCacheService>(this);
	}

	public boolean onUnbind(Intent intent) {
		// Returning true has the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	public void onCreate() {

		super.onCreate();

		// Must be set before any handler or status listener runs, since every broadcast goes
		// through it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android O and later the notification needs this channel; it is low importance,
			// hidden on the lock screen, and shows no badge, light or vibration.
			final NotificationChannel chan = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);
			notificationManager.createNotificationChannel(chan);
		}

		// A missing map, or one that is the shared DEFAULT_CACHE, is replaced by a fresh one
		// before the listener is attached.
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.DEFAULT_CACHE) {
			this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}

		// Only from here on do status changes in the initial map reach the listener and its
		// broadcasts.
		this.cacheMap.statusListener = listener;

		if (this.downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.daldavan.lagunostalgia.vannyvabiola.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.daldavan.lagunostalgia.vannyvabiola.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.daldavan.lagunostalgia.vannyvabiola.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.daldavan.lagunostalgia.vannyvabiola.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.daldavan.lagunostalgia.vannyvabiola.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (this.saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				this.localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				this.savingFilename = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				this.loadingFilename = "";
			}
		}

		if(this.updaterReceiver == null){
			IntentFilter intentFilter = new IntentFilter("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.daldavan.lagunostalgia.vannyvabiola.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if(this.updaterReceiver != null){
				this.localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}

	}

	/**
	 * Dispatches start requests by action, and an unknown action does nothing. START_NOT_STICKY
	 * keeps the system from recreating the service after it is killed, unless new start requests
	 * are pending.
	 */
	public int onStartCommand(final Intent intent, final int startFlags, final int startId) {
		final String action = intent.getAction();

		if (action.equals("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.action.START")) {

		} else if (action.equals("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.action.SAVE_CACHE")) {
			// An empty file name falls back to currentFilename; if that is empty too, saveCache
			// ignores the empty name.
			String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
				filename = this.currentFilename;
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped when no status change or load came
			// after the last completed save began.
			if(!onlyIfChanged || hasChangedSinceSave()) {
				this.saveFile(filename);
			}
		} else if (action.equals("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.action.LOAD_CACHE")) {
			// Same fallback; loadFile ignores an empty name.
			String filename = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
				filename = this.currentFilename;
			}
			this.loadFile(filename);
		}
		else if (action.equals("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.action.SET_ITEM")) {
			// valueOf throws IllegalArgumentException for a status name that is not a
			// CacheItemStatus constant.
			this.setItemStatus(intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI"), CacheItemStatus.valueOf(intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.STATUS")));
		}

		else if (action.equals("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.AUTOPLAY_INTENT");
			// The boolean result is not used here; outcomes are reported by broadcast.
			this.download(fromUri, overwrite, autoplay, autoplayIntent);
		}

		else if (action.equals("com.daldavan.lagunostalgia.vannyvabiola.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.daldavan.lagunostalgia.vannyvabiola.extra.FROM_URI");
			this.delete(fromUri);
		}

		return START_NOT_STICKY;
	}

	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	public void onDestroy() {

		// Receivers are unregistered first, so replies arriving afterwards, including the reply to
		// the save started below, are not handled by this instance.
		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}

		if (this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}

		if (this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(updaterReceiver);
			this.updaterReceiver = null;
		}

		// Saves under currentFilename if anything changed since the last completed save began.
		this.saveIfChanged();

		// This instance is detached from the active map and from every registered map that still
		// holds its listener, so maps kept in the static registry stop calling back into it; maps
		// tied to another instance are left alone.
		if (this.cacheMap != null) {
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteCallback = null;

		}
		if (caches != null) {
			for (final AudioCacheMap map : caches.values()) {
				if (map.statusListener == listener) {
					map.statusListener = null;
					map.deleteCallback = null;
				}
			}
		}
		this.cacheMap = null;

		super.onDestroy();
	}

	public void onLowMemory() {
		super.onLowMemory();
	}
}
