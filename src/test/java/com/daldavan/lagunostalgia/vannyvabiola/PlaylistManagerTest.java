/*
 * Robolectric tests of the playlist intent service covering save, load with a maximum age,
 * expansion from resource arrays, and cancellation. Before each test a receiver is registered for
 * the service's local broadcasts, and a two-item playlist is made current. run() drives one fresh
 * service instance through its intents synchronously, then drains the main looper and returns the
 * status the service stored. Tests check that status, the action and extras of the last broadcast,
 * and the static current playlist, which persists across service instances.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built from this prefix plus "action." or "broadcast.", while
     * extras use the separate fixed EXTRA prefix.
     */
    private static final String PREFIX = Audioplayer_1588049162_990c9fc42a_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.daldavan.lagunostalgia.vannyvabiola.PlaylistManager.extra.";
    private static final String[] FILES = {"a.mp3", "b.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives every matching broadcast in arrival order; last() inspects only the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An IntentFilter rejects an intent carrying a category it does not list, so this lets
        // broadcasts that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Each test starts with this playlist current, so a SAVE has something to write without
        // any earlier step.
        Audioplayer_1588049162_990c9fc42a_PlaylistManager.setCurrentPlaylist(built());
    }

    private static Playlist built() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Mix");
        expander.title = "Morning mix";
        expander.category = "Jazz";
        // The four item arrays all have length two so they pair up item by item.
        return expander.setItems(FILES, new String[] {"A", "B"}, new String[] {"a", "b"}, new String[] {"audio", "audio"}).build();
    }

    private Intent action(String name) {
        // An explicit intent addressed to the service class, with no data URI.
        return new Intent(PREFIX + "action." + name, null, app, Audioplayer_1588049162_990c9fc42a_PlaylistManager.class);
    }

    private Intent load(String filename, long maxAge) {
        // The tests show that max age 5 reports STALE after a 20 ms wait, while 0 or 60000 accepts
        // a file that was just saved.
        return action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(int titlesResId) {
        // Only the titles array varies, so one test can pass an array that does not pair with the
        // files array.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** One service instance handles the intents in order, as its worker thread does; a CANCEL goes to onStartCommand first. */
    private PlaylistStatus run(Intent... intents) {
        Audioplayer_1588049162_990c9fc42a_PlaylistManager service =
                Robolectric.buildIntentService(Audioplayer_1588049162_990c9fc42a_PlaylistManager.class).create().get();
        for (Intent intent : intents) {
            // Calling onHandleIntent directly bypasses the IntentService queue, so each intent
            // finishes on the test thread before the next one runs.
            if (intent.getAction().endsWith("CANCEL")) {
                service.onStartCommand(intent, 0, 1);
            } else {
                service.onHandleIntent(intent);
            }
        }
        // LocalBroadcastManager delivers by posting to the main looper, so broadcasts reach the
        // receiver only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return Audioplayer_1588049162_990c9fc42a_PlaylistManager.readStatus(app);
    }

    private Intent last(String broadcast) {
        // Fails with an index error if no broadcast has arrived.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    @Test
    public void savedPlaylistLoadsFresh() {
        assertEquals(PlaylistStatus.SAVED, run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json")));
        assertEquals("list.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Clearing the in-memory playlist forces the next load to rebuild it from the saved file.
        Audioplayer_1588049162_990c9fc42a_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, run(Audioplayer_1588049162_990c9fc42a_PlaylistManager.createLoadIntent(app, "list.json")));
        assertEquals("p1", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1588049162_990c9fc42a_PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning mix", loaded.title);
        assertEquals("Jazz", loaded.category);
        assertArrayEquals(FILES, loaded.files);
        assertArrayEquals(new String[] {"A", "B"}, loaded.titles);
        // A successful load also hands the very same instance to the audio service.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // The 20 ms sleep makes the file older than the 5 ms limit, while 60000 ms still covers
        // it.
        Thread.sleep(20);
        assertEquals(PlaylistStatus.STALE, run(load("old.json", 5)));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.FRESH, run(load("old.json", 60000)));

        assertEquals(PlaylistStatus.NOT_FOUND, run(load("missing.json", 0)));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Unparseable content returns status LOADING with a PLAYLIST_NOT_LOADED broadcast and
        // leaves the loading flag set while the saving and expanding flags stay clear.
        assertEquals(PlaylistStatus.LOADING, run(load("bad.json", 0)));
        assertEquals("LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertTrue(Audioplayer_1588049162_990c9fc42a_PlaylistManager.isLoading(app));
        assertFalse(Audioplayer_1588049162_990c9fc42a_PlaylistManager.isSaving(app));
        assertFalse(Audioplayer_1588049162_990c9fc42a_PlaylistManager.isExpanding(app));

        // An empty filename is an error, so it is broadcast as ERROR rather than
        // PLAYLIST_NOT_LOADED.
        assertEquals(PlaylistStatus.ERROR_LOADING, run(load("", 0)));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandTakesTheArraysAndSavesAfter() {
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // With SAVE_AFTER_EXPANDING, the final status is SAVED, the first broadcast is
        // PLAYLIST_EXPANDED and the last is PLAYLIST_SAVED.
        assertEquals(PlaylistStatus.SAVED, run(expand(R.array.playlist_titles)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json")));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        last("PLAYLIST_SAVED");
        Playlist expanded = Audioplayer_1588049162_990c9fc42a_PlaylistManager.getCurrentPlaylist();
        // Expanding replaces the item arrays but keeps the playlist's own title.
        assertEquals("Morning mix", expanded.title);
        assertArrayEquals(titles, expanded.titles);
        assertSame(expanded, AudioService.playlist);

        Audioplayer_1588049162_990c9fc42a_PlaylistManager.setCurrentPlaylist(null);
        // Reloading proves the saved file holds the expanded titles and track types.
        assertEquals(PlaylistStatus.FRESH, run(load("expanded.json", 0)));
        Playlist loaded = Audioplayer_1588049162_990c9fc42a_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(titles, loaded.titles);
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_track_types), loaded.trackTypes);
    }

    @Test
    public void expandFailsWithoutPlaylistOrWithArraysThatDoNotPair() {
        assertEquals(PlaylistStatus.EXPANDED, run(expand(R.array.playlist_titles)));
        Playlist expanded = Audioplayer_1588049162_990c9fc42a_PlaylistManager.getCurrentPlaylist();
        // A platform array stands in for titles that do not pair; the failure keeps the previously
        // expanded instance current and reports its id.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand(android.R.array.emailAddressTypes)));
        assertEquals("p1", last("ERROR").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(expanded, Audioplayer_1588049162_990c9fc42a_PlaylistManager.getCurrentPlaylist());

        Audioplayer_1588049162_990c9fc42a_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand, so expansion fails.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand(R.array.playlist_titles)));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "c.json"));
        Playlist before = Audioplayer_1588049162_990c9fc42a_PlaylistManager.getCurrentPlaylist();
        // A CANCEL sent before a load or an expand ends that work with a CANCELLED status and an
        // ERROR broadcast, leaving the current playlist instance untouched.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, run(action("CANCEL"), load("c.json", 0)));
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, run(action("CANCEL"), expand(R.array.playlist_titles)));
        assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertSame(before, Audioplayer_1588049162_990c9fc42a_PlaylistManager.getCurrentPlaylist());
    }
}
