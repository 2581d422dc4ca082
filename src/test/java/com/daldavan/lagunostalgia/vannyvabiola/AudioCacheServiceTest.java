/*
 * Robolectric tests of AudioCacheService, driven the way the host drives it. Each test binds to
 * get the service and calls its methods or onStartCommand directly. It then runs each worker
 * service the service started by hand, one at a time, on the test thread. Broadcasts from the
 * service and its workers are gathered by a local receiver and checked by action and extra.
 * Downloads go to an HttpServer on the loopback address, so the network path through
 * FileDownloader is real.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.daldavan.lagunostalgia.vannyvabiola.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The registry of cache files is static: each test names its own files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.daldavan.lagunostalgia.vannyvabiola.";
    private static final String EXTRA = PACKAGE + "extra.";
    /**
     * serve fills this with varying bytes; tests that never call serve only need a file of some
     * size.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order; received() filters it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * The slow handler waits on this to keep a download open. unbind releases it so the server can
     * stop.
     */
    private final CountDownLatch rest = new CountDownLatch(1);

    @Before
    public void bind() {
        IntentFilter filter = new IntentFilter();
        // A short name becomes an AudioCache.broadcast action. A name with a dot is taken after
        // the package, as with AudioCacheLoader.broadcast.ERROR for a worker's own reply.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED",
                "AudioCacheLoader.broadcast.ERROR", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"}) {
            filter.addAction(PACKAGE + (name.contains(".") ? name : "AudioCache.broadcast." + name));
        }
        // The workers' replies carry CATEGORY_DEFAULT, and a filter matches only if it names every
        // category an intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // the background part of an AsyncTask runs at once; its result still waits for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new service is created and bound for every test; the cast expects the binder to be a
        // LocalServiceBinder.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((LocalServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** LocalBroadcastManager outlives a test: its receivers go with it. */
    @After
    public void unbind() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            rest.countDown();
            // rest is released first, so the slow handler isn't left waiting while the server
            // stops.
            server.stop(0);
        }
    }

    private void start(String action, String extra, String value) {
        // Flags 0 and startId 1 on every call. Idling the looper delivers posted work and
        // broadcasts before the test checks them.
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action." + action).putExtra(EXTRA + extra, value), 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service that was started next, as the host does, and returns its intent. */
    private Intent runStarted() throws Exception {
        // Takes the next intent from the queue of started services, builds that worker and calls
        // onHandleIntent on the test thread. Calls must follow the order in which the service
        // started the workers.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        ((AudioCacheWorker) Robolectric.buildIntentService(type, intent).create().get()).onHandleIntent(intent);
        idle();
        return intent;
    }

    /** The extra of each broadcast received of an action of AudioCache's, or another named in full. */
    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The same short-or-full naming as the filter in bind.
            if (intent.getAction().equals(PACKAGE + (action.contains(".") ? action : "AudioCache.broadcast." + action))) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    private File file(String name, byte[] content) throws Exception {
        // Creates parent folders too, so a name like folder/inside makes the folder.
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private void cacheFile(String uri, File file) {
        // Marks a URI as holding a file without downloading it: the path is set on the map and the
        // lock through the service.
        service.cacheMap.setItemPath(uri, file.getPath());
        service.setItemLocked(uri, true);
    }

    /**
     * Status changes reach both the external listener and a STATUS_CHANGE broadcast. setItemLocked
     * changes no status, so the listener hears exactly two changes.
     */
    @Test
    public void boundCallerSetsItemsAndHearsEveryStatusChange() {
        List<String> told = new ArrayList<>();
        service.setExternalListener((uri, status) -> told.add(uri + " " + status));
        service.setItemPriorityAndStatus("u1", 5, CacheItemStatus.QUEUED);
        service.setItemLocked("u1", true);
        // SET_ITEM through onStartCommand changes the status of the existing item; its priority
        // and lock stay.
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.SET_ITEM")
                .putExtra(EXTRA + "FROM_URI", "u1").putExtra(EXTRA + "STATUS", "ERROR"), 0, 1);
        idle();

        CacheItem item = service.getItem("u1");
        assertEquals(5, item.priority);
        assertEquals(CacheItemStatus.ERROR, item.status);
        assertTrue(service.isItemCached("u1"));
        assertEquals(List.of("u1 QUEUED", "u1 ERROR"), told);
        assertEquals(List.of("QUEUED", "ERROR"), received("STATUS_CHANGE", "STATUS"));
        // An unknown URI gives the empty item, not null, and is not cached.
        assertEquals("", service.getItem("unknown").uri);
        assertFalse(service.isItemCached("unknown"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File song = file("song.mp3", AUDIO);
        cacheFile("u1", song);
        service.setItemStatus("u1", CacheItemStatus.DOWNLOADED);
        assertEquals("song.mp3", service.getItemFileName("u1"));
        start("DELETE", "FROM_URI", "u1");
        assertFalse(song.exists());
        assertEquals(List.of("u1"), received("DELETED", "FROM_URI"));
        assertFalse(service.isItemCached("u1"));
        assertEquals(CacheItemStatus.READY, service.getItem("u1").status);

        // This item's file never existed. delete still returns true and unlocks it, but no DELETED
        // is broadcast, so the count stays 1. An unknown URI gives false.
        cacheFile("u2", new File(service.getCacheDirectory(), "gone.mp3"));
        assertTrue(service.delete("u2"));
        assertFalse(service.isItemCached("u2"));
        assertEquals(1, received("DELETED", "FROM_URI").size());
        assertFalse(service.delete("unknown"));
    }

    /**
     * The map is filled to exactly the default size: locked, low and undeletable, plus item3 up to
     * one below the size, which is size minus 3 more items. Each later new URI pushes it one over.
     */
    @Test
    public void fullMapDropsTheLowestUnlockedItem() throws Exception {
        cacheFile("locked", file("locked.mp3", AUDIO));
        service.cacheMap.setItemPath("low", file("low.mp3", AUDIO).getPath());
        service.setItemPriority("low", 1);
        File folder = file("folder/inside", AUDIO).getParentFile();
        service.cacheMap.setItemPath("undeletable", folder.getPath());
        service.setItemPriority("undeletable", 2);
        for (int i = 3; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemPriority("item" + i, 5);
        }
        assertTrue(service.hasItem("low"));

        // One over: low, at priority 1, is the lowest unlocked item. The locked item has priority
        // 0 but is spared, and its file goes with a DELETED broadcast.
        service.setItemPriority("new", 9);
        idle();
        assertFalse(service.hasItem("low"));
        assertFalse(new File(service.getCacheDirectory(), "low.mp3").exists());
        assertEquals(List.of("low"), received("DELETED", "FROM_URI"));

        // Next over is undeletable, at 2. It leaves the map, but its path is a folder with a file
        // in it, so deletion fails and an ERROR with that message goes out instead of DELETED.
        service.setItemPriority("newer", 9);
        idle();
        assertFalse(service.hasItem("undeletable"));
        assertEquals(List.of("Unable to delete " + folder.getPath()), received("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isItemCached("locked"));
        assertTrue(service.hasItem("new"));
    }

    /**
     * A round trip of cache file a, through the saver and then the loader, including the checks
     * that keep a second load of the same file from starting.
     */
    @Test
    public void cacheFileIsSavedAndLoadedBack() throws Exception {
        // switchCache starts a loader. With no file yet it replies FILE_NOT_FOUND, the service
        // broadcasts an ERROR naming the file, and the current map is kept.
        service.switchCache("a", false);
        AudioCacheMap current = service.cacheMap;
        runStarted();
        assertEquals(List.of("a"), received("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FILENAME"));
        assertEquals(1, received("ERROR", "FILE").size());
        assertSame(current, service.cacheMap);

        service.setItemPriorityAndStatus("u1", 7, CacheItemStatus.DOWNLOADED);
        // SAVE_CACHE starts the saver, which the next runStarted runs.
        start("SAVE_CACHE", "FILENAME", "a");
        runStarted();
        assertEquals(List.of("a"), received("SAVED", "FILENAME"));
        // With ONLY_IF_CHANGED and nothing changed since the save, no worker is started.
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        // Unregistering a makes the next switch read the file instead of reusing the map in
        // memory.
        AudioCacheService.registerCache("a", null);
        service.switchCache("a", false);
        runStarted();
        assertEquals(List.of("a"), received("LOADED", "FILENAME"));
        assertEquals(7, service.getItem("u1").priority);
        // An explicit LOAD_CACHE of the current file reads it again and brings back the saved
        // status.
        start("LOAD_CACHE", "FILENAME", "a");
        runStarted();
        assertEquals(2, received("LOADED", "FILENAME").size());
        assertEquals(CacheItemStatus.DOWNLOADED, service.getItem("u1").status);

        // a load of a file that is not the current one ends too, so the file can be loaded again
        service.switchCache("a2", false);
        runStarted();
        start("LOAD_CACHE", "FILENAME", "a");
        runStarted();
        // After the second load has been run, a third request is accepted and a loader is queued.
        start("LOAD_CACHE", "FILENAME", "a");
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Older file b holds shared at 9 and old at 3, and current map m holds shared at 1. The merge
     * is expected to keep m's value for shared and add old.
     */
    @Test
    public void olderCacheFileIsMergedAndDeleted() throws Exception {
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        older.setPriority("shared", 9);
        older.setPriority("old", 3);
        older.save(app, "b");
        service.switchCache("m", false);
        runStarted();
        service.setItemPriority("shared", 1);

        // The loader is started through the app with MERGE_AND_DELETE, not through the service's
        // actions.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "b").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStarted();
        assertEquals(List.of("b"), received("LOADED", "FILENAME"));
        assertEquals(1, service.getItem("shared").priority);
        assertEquals(3, service.getItem("old").priority);
        // m stays the current map. b is unregistered and its file deleted, and a notfound_b flag
        // is expected in the service's preferences.
        assertSame(service.cacheMap, AudioCacheService.getCache("m"));
        assertNull(AudioCacheService.getCache("b"));
        assertFalse(app.getFileStreamPath("b").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_b", false));
    }

    /**
     * A JSON object instead of an array makes load throw. The loader replies ERROR, and the
     * service broadcasts its own ERROR naming the file.
     */
    @Test
    public void fileThatIsNoCacheRecordGivesError() throws Exception {
        try (OutputStream out = app.openFileOutput("c", Context.MODE_PRIVATE)) {
            out.write("{\"not\": \"a list\"}".getBytes("UTF-8"));
        }
        service.switchCache("c", false);
        runStarted();
        assertEquals(List.of("c"), received("AudioCacheLoader.broadcast.ERROR", "FILENAME"));
        assertEquals(1, received("ERROR", "FILE").size());
    }

    /**
     * Serves AUDIO as audio/mpeg at /song1.mp3 and /song2.mp3, and at /slow.mp3 the rest of it after the
     * latch rest; a page at /page.mp3 and nothing else, on this machine.
     */
    private String serve() throws Exception {
        // Varying content, so a copy that loses or reorders bytes fails assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 picks a free port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean song = path.startsWith("/song") || path.equals("/slow.mp3");
            byte[] body = song ? AUDIO : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html; charset=utf-8");
            // Songs and page.mp3 answer 200, and anything else 404. page.mp3 serves HTML under an
            // audio name, which exercises the content-type check.
            exchange.sendResponseHeaders(song || path.equals("/page.mp3") ? 200 : 404, body.length);
            // slow.mp3 sends 100 bytes and then waits up to ten seconds on rest, keeping the
            // download open until the test lets it go.
            if (path.equals("/slow.mp3")) {
                exchange.getResponseBody().write(body, 0, 100);
                exchange.getResponseBody().flush();
                try {
                    rest.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                exchange.getResponseBody().write(body, 100, body.length - 100);
            } else {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * AUTOPLAY is true only when a PendingIntent is given.
     */
    private void download(String uri, PendingIntent autoplay) {
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", autoplay != null).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
    }

    /**
     * Two downloads are queued, song1 with autoplay and song2 without. Each runStarted runs one
     * worker in the order they were started.
     */
    @Test
    public void downloadsLandInTheCacheAndTheRecordIsSaved() throws Exception {
        String base = serve();
        service.switchCache("d", false);
        runStarted();
        download(base + "song1.mp3", PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        download(base + "song2.mp3", null);
        // This runs song1's downloader. Only song1's DOWNLOADING has arrived, and its autoplay
        // intent is sent once the file is cached.
        runStarted();

        String first = base + "song1.mp3";
        assertTrue(service.isItemCached(first));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getItem(first).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(first)).toPath()));
        assertEquals(List.of(first), received("DOWNLOADING", "FROM_URI"));
        assertEquals(List.of(service.getItemPath(first)), received("DOWNLOADED", "TO_PATH"));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The progress notification ends at the full length of AUDIO, 20000 bytes.
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Audio downloads", notifications.getNotificationChannel("audio_cache").getName());

        // song2's downloader runs. With no download left, the service leaves the foreground and
        // starts a saver for d.
        runStarted();
        assertTrue(service.isItemCached(base + "song2.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioCacheSaver.class.getName(), runStarted().getComponent().getClassName());
        assertEquals(List.of("d"), received("SAVED", "FILENAME"));

        // a download that starts nothing ends at once: the notification goes and the change is saved
        download(first, null);
        idle();
        assertEquals(List.of(first), received("ALREADY_IN_CACHE", "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioCacheSaver.class.getName(), runStarted().getComponent().getClassName());
        // An empty URI is refused with false, and the service stays out of the foreground.
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A 404 and an HTML page both end in ERROR and leave nothing at the item's path.
     */
    @Test
    public void failedDownloadsKeepNoFile() throws Exception {
        String base = serve();
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            download(base + name, null);
            runStarted();
            assertEquals(CacheItemStatus.ERROR, service.getItem(base + name).status);
            assertFalse(new File(service.getItemPath(base + name)).exists());
        }
        // The service's ERROR broadcasts carry the downloader's message in FILE, one per download
        // in order.
        List<String> errors = received("ERROR", "FILE");
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        assertTrue(errors.get(1), errors.get(1).contains("text/html"));
    }

    /**
     * The download starts while tagged is current. The cache then switches to now and tagged is
     * unregistered before the downloader runs.
     */
    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = serve() + "song1.mp3";
        service.switchCache("tagged", false);
        runStarted();
        download(uri, PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        service.switchCache("now", false);
        AudioCacheService.registerCache("tagged", null);
        // The first two runs are the downloader and the loader for now, in the order they were
        // started. The third is the updater the finished download led to.
        runStarted();
        runStarted();
        Intent update = runStarted();
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());

        // Read straight from the file the updater wrote. The current map never gains the item.
        CacheItem recorded = AudioCacheMap.load(app, "tagged").getItem(uri);
        assertEquals(update.getStringExtra(EXTRA + "PATH"), recorded.path);
        assertEquals(CacheItemStatus.DOWNLOADED, recorded.status);
        assertTrue(recorded.locked);
        assertEquals(List.of(recorded.path), received("DOWNLOADED", "TO_PATH"));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(service.hasItem(uri));
    }

    /**
     * The downloader runs on its own thread so the test can destroy it mid-download.
     */
    @Test
    public void downloaderDestroyedWhileDownloadingCancels() throws Exception {
        String uri = serve() + "slow.mp3";
        download(uri, null);
        Intent intent = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        File partial = new File(service.getItemPath(uri));
        // Waits up to 500 times 10 ms, that is five seconds, for the first 100 bytes to reach the
        // file.
        for (int i = 0; i < 500 && partial.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(partial.length() > 0);
        // onDestroy takes the intent and broadcasts CANCELLED. Releasing rest lets the blocked
        // read return; the loop then sees the cancel, deletes the partial file and returns a
        // result that is dropped.
        downloader.onDestroy();
        rest.countDown();
        worker.join(10000);
        idle();
        // The item's status becomes CANCELLED, and no DOWNLOADED is ever heard.
        assertEquals(CacheItemStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(partial.exists());
        assertTrue(received("DOWNLOADED", "FROM_URI").isEmpty());
    }
}
