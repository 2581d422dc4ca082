package com.daldavan.lagunostalgia.vannyvabiola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for:
 * 1) loading a playlist for playing
 * 2) expanding the loaded playlist
 * 3) saving the loaded playlist
 * 4) reporting with broadcasts
 */
public class Audioplayer_1588049162_990c9fc42a_PlaylistManager extends IntentService {

    // Shared preferences
    private static final String PREFS_NAME = "com.daldavan.lagunostalgia.vannyvabiola.Audioplayer_1588049162_990c9fc42a.PlaylistManager";
    /**
     * The status is written here with commit(), so any component can read it with readStatus, even
     * while this service is not running.
     */
    private static final String KEY_STATUS = "STATUS";

    // Actions this service can perform.
    private static final String ACTION_LOAD =
            "com.daldavan.lagunostalgia.vannyvabiola.Audioplayer_1588049162_990c9fc42a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.daldavan.lagunostalgia.vannyvabiola.Audioplayer_1588049162_990c9fc42a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.daldavan.lagunostalgia.vannyvabiola.Audioplayer_1588049162_990c9fc42a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.daldavan.lagunostalgia.vannyvabiola.Audioplayer_1588049162_990c9fc42a.PlaylistManager.action.CANCEL";

    // Intent broadcasts this service can send.
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.daldavan.lagunostalgia.vannyvabiola.Audioplayer_1588049162_990c9fc42a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.daldavan.lagunostalgia.vannyvabiola.Audioplayer_1588049162_990c9fc42a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.daldavan.lagunostalgia.vannyvabiola.Audioplayer_1588049162_990c9fc42a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.daldavan.lagunostalgia.vannyvabiola.Audioplayer_1588049162_990c9fc42a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.daldavan.lagunostalgia.vannyvabiola.Audioplayer_1588049162_990c9fc42a.PlaylistManager.broadcast.ERROR";

    // Extras used in the intents this service receives and sends:
    //
    // PARAM_STATUS: status result (one of PlaylistStatus') of the last operation of this service
    // PARAM_FILENAME: filename of the playlist to operate on
    // PARAM_PLAYLIST_ID: ID of the loaded playlist
    // PARAM_FILES_RES_ID: resource ID of playlist file names in strings.xml
    // PARAM_TITLES_RES_ID: resource ID of playlist item titles in strings.xml
    // PARAM_DESCRIPTIONS_RES_ID: resource ID of playlist item descriptions in strings.xml
    // PARAM_TRACK_TYPES_RES_ID: resource ID of playlist item track types in strings.xml
    // PARAM_MAX_AGE_MILLISECS: maximum age in milliseconds (for cached playlists)
    // PARAM_SAVE_AFTER_EXPANDING: should we save the playlist after expanding?
    private static final String PARAM_STATUS =
            "com.daldavan.lagunostalgia.vannyvabiola.PlaylistManager.extra.STATUS";
    private static final String PARAM_FILENAME =
            "com.daldavan.lagunostalgia.vannyvabiola.PlaylistManager.extra.FILENAME";
    private static final String PARAM_PLAYLIST_ID =
            "com.daldavan.lagunostalgia.vannyvabiola.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_FILES_RES_ID =
            "com.daldavan.lagunostalgia.vannyvabiola.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID =
            "com.daldavan.lagunostalgia.vannyvabiola.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID =
            "com.daldavan.lagunostalgia.vannyvabiola.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID =
            "com.daldavan.lagunostalgia.vannyvabiola.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_MAX_AGE_MILLISECS =
            "com.daldavan.lagunostalgia.vannyvabiola.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_SAVE_AFTER_EXPANDING =
            "com.daldavan.lagunostalgia.vannyvabiola.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Component references
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread. They
     * flag the loader and expander as cancelled while onHandleIntent is still using them on the
     * worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    // The currently loaded playlist.
    private static Playlist currentPlaylist;

    // Current status (one of PlaylistStatus')
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Was operation cancelled
    private volatile boolean cancelled;

    // Construct the service
    public Audioplayer_1588049162_990c9fc42a_PlaylistManager() {
        // This names the worker thread. IntentService handles intents one at a time on it, so
        // load, expand and save never overlap within one instance.
        super("Audioplayer_1588049162_990c9fc42a_PlaylistManager");
    }

    /**
     * Get the prefix of this service's actions and broadcasts.
     *
     * @return The prefix of this service's actions and broadcasts.
     */
    public static String getPrefix() {
        // This prefix matches the action and broadcast names but not the PARAM_ extra keys, which
        // use a shorter package path.
        return "com.daldavan.lagunostalgia.vannyvabiola.Audioplayer_1588049162_990c9fc42a.PlaylistManager.";
    }

    /**
     * Create an intent to load a playlist, without a maximum age.
     *
     * @param context Context reference.
     * @param filename Filename of playlist.
     * @return Intent that starts loading the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588049162_990c9fc42a_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // A value of 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent
        // would fall back to a one-day limit.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist with the specified filename.
     *
     * @param filename Playlist filename.
     * @param maxAgeMillis Maximum age of a cached playlist in milliseconds, 0 or less for no limit.
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the read is cancelled, fails, throws, or finds a file older than
        // maxAgeMillis. On cancel or a FAILED state no status is set here, so it stays as the
        // caller left it: LOADING when called from onHandleIntent.
        Playlist playlist = null;
        // Load the serialized playlist file
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            // The time is taken before load() runs, so the time spent reading the file does not
            // add to the playlist's age.
            try {
                // Get the current time
                long currentTime = System.currentTimeMillis();

                // Load the selected playlist file
                loader.load(this, filename);

                // Make sure the playlist was successfully loaded
                if (!loader.isCancelled() && (loader.state != Playlist.PlaylistFile.FileState.FAILED)) {
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // currentTime, the age exceeds the limit and the status becomes STALE. A
                    // timestamp later than currentTime gives a negative age, which also counts as
                    // stale unless maxAgeMillis is 0 or less.
                    long age = currentTime - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        // Create a playlist
                        playlist = new Playlist(loader, this);

                        // Update status
                        setStatus(PlaylistStatus.FRESH);

                        // Let the audio service know
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the current playlist status from storage, using the specified application context.
     *
     * @param contextWrapper Context wrapper.
     * @return Current playlist status (one of PlaylistStatus').
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Check for valid preferences and key
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant. Renaming a constant therefore breaks reading a status saved under the old
            // name.
            status = PlaylistStatus.valueOf(
                    settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Set the current loaded playlist.
     *
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // currentPlaylist is static, so it is shared by every instance of this service and by all
        // callers of these accessors. It also stays set after the service is destroyed, as long as
        // the process runs.
        currentPlaylist = playlist;
    }

    /**
     * Get the current loaded playlist.
     *
     * @return The current loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Save the specified playlist to the specified filename
     *
     * @param playlist Playlist.
     * @param filename Filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
        // an error broadcast. The filename extra is left off when the filename is null.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Update status
            setStatus(PlaylistStatus.SAVING);

            // Create the playlist file
            loader = new Playlist.PlaylistFile(playlist);
            // Save the playlist
            try {
                loader.save(this, filename);
                // The status must be SAVED before the broadcast, so receivers that call readStatus
                // see the final state.
                setStatus(PlaylistStatus.SAVED);

                // Notify listeners
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            // Update status
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Broadcast error
            broadcastError(filename, null);
        }
    }

    /**
     * Determine whether or not the current playlist is loading.
     *
     * @param contextWrapper Context wrapper.
     * @return true if the current playlist is loading, false otherwise.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving. An expand with
        // saveAfterExpanding also writes the file.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determine whether or not the current playlist is saving.
     *
     * @param contextWrapper Context wrapper.
     * @return true if the current playlist is saving, false otherwise.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determine whether or not the current playlist is expanding.
     *
     * @param contextWrapper Context wrapper.
     * @return true if the current playlist is expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading unless the playlist is being saved
        boolean saving = (status == PlaylistStatus.SAVING);
        // While the status is SAVING, the loader is left alone so the file write can complete.
        // Otherwise an active load or save is stopped by setting its state to CANCELLED.
        if (!saving && (loader != null) &&
                ((loader.state == Playlist.PlaylistFile.FileState.LOADING) ||
                        (loader.state == Playlist.PlaylistFile.FileState.SAVING))) {
            // Cancel any loading or saving of the playlist
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            // Cancel any expanding of the playlist
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a status before broadcasting, because broadcastError and the NOT_LOADED
        // broadcast copy the current status into PARAM_STATUS.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // A missing extra means a one-day limit: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                // createLoadIntent always passes 0, which means no limit.
                long maxAgeMillis =
                        intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if ((filename != null) && !"".equals(filename)) {
                    // Load the playlist file
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Check for cancel
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Broadcast error
                        broadcastError(filename, null);
                        // A cancel can arrive from onStartCommand at any point during the load.
                        // Returning here leaves currentPlaylist untouched, even if loading had
                        // finished.
                        return;
                    }

                    if (playlist != null) {
                        // Track if the operation was successful
                        boolean loaded = (playlist != null);

                        // Notify listeners
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (loaded) {
                            // Store the playlist
                            currentPlaylist = playlist;

                            // Add extras
                            localIntent.putExtra(PARAM_FILENAME, filename);
                            localIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            // currentPlaylist is assigned before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get this playlist.
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // Send a broadcast
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING after a read that failed without throwing.
                        localIntent.putExtra(PARAM_STATUS, status.name());
                        localIntent.putExtra(PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Update status
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast error
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // savePlaylist sets SAVING again itself and then replaces it with SAVED or
                // ERROR_SAVING. A missing filename extra ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the specified playlist
                setStatus(PlaylistStatus.EXPANDING);

                // currentPlaylist is read once, so the whole expand works on one reference even if
                // setCurrentPlaylist is called meanwhile. playlistId keeps the pre-expansion ID
                // for error broadcasts.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    // Get the playlist ID
                    final String playlistId = loadedPlaylist.id;

                    // Get the resource IDs
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    // Each resource ID defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so all four extras are required.
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PARAM_FILENAME);
                    // A null filename passes the empty-string test, so a save is attempted and
                    // savePlaylist then reports ERROR_SAVING. Only an empty filename skips the
                    // save.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            PARAM_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist
                    Playlist playlist = null;
                    // The flag set by a cancel in onStartCommand stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast error
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        // Get the resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create the expander
                            expander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id,
                                    loadedPlaylist.name);
                            if (expander != null) {
                                // Get the playlist file names, titles, descriptions
                                // and track types arrays
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Initialize the expander
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The metadata comes from the loaded playlist; only the item
                                // arrays come from resources.
                                playlistExpander.title = loadedPlaylist.title;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.coverArt = loadedPlaylist.coverArt;
                                playlistExpander.category = loadedPlaylist.category;

                                // Expand the playlist
                                playlist = playlistExpander.setItems(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Check for cancelation
                    if ((expander != null) && expander.isCancelled()) {
                        // Update status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast error
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // Update status
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know
                        AudioService.onPlaylistExpanded(playlist);

                        // Notify listeners
                        Intent intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the playlist
                        currentPlaylist = playlist;

                        // Add extras
                        intentPlaylistExpanded.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                        // currentPlaylist is replaced before this broadcast, so receivers see the
                        // expanded playlist, which the audio service was handed earlier.
                        broadcastManager.sendBroadcast(intentPlaylistExpanded);

                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so listeners get
                            // EXPANDED first and then SAVED or an error.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Update status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Broadcast error
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Update status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast error
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle a cancel request right away instead of queueing it
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a running load or expand instead of waiting behind it. The cancel intent is
            // still queued, and onHandleIntent does nothing with it.
            cancelled = true;
            if (loader != null) {
                // Cancel any loading or saving of the playlist
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                // Cancel any expanding of the playlist
                expander.cancel();
            }
            // After stopSelf, onDestroy repeats the cancellation checks. A later instance starts
            // with cancelled false.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set the playlist status to the given value.
     *
     * @param pStatus Value to set.
     */
    private void setStatus(PlaylistStatus pStatus) {
        this.status = pStatus;
        // Every status change is written through with commit(), which blocks until the value is
        // stored, so readStatus elsewhere sees it at once.
        saveStatus(KEY_STATUS, pStatus);
    }

    private void broadcastPlaylistSaved(String pFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(PARAM_FILENAME, pFilename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Save the specified playlist status string value to storage.
     * @param pKey Key for value.
     * @param pStatus Status value.
     */
    private void saveStatus(String pKey, PlaylistStatus pStatus) {
        // Save the status to storage
        SharedPreferences storage = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(pKey, pStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message for the current IntentService operation.
     *
     * @param pFilename Optional filename accompanying the error.
     * @param pPlaylistId Optional playlist ID.
     */
    private void broadcastError(String pFilename, String pPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must call setStatus before calling this.
        localIntent.putExtra(PARAM_STATUS, status.name());
        if (pFilename != null) {
            localIntent.putExtra(PARAM_FILENAME, pFilename);
        }
        if (pPlaylistId != null) {
            localIntent.putExtra(PARAM_PLAYLIST_ID, pPlaylistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
