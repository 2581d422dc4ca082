/*
 * Holds a playlist as package-visible fields, with two subclasses that fill them. PlaylistFile
 * reads and writes the playlist as JSON in the app's private files and tracks its progress in a
 * volatile state. PlaylistExpander takes new item arrays and builds a plain Playlist from them.
 * Both poll their state for CANCELLED between steps, and another thread can set it. The copy
 * constructor moves the description and the arrays between these types, so a Playlist built from
 * either shares its arrays with it.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

/**
 * A playlist: its description and its items, each a file with a title, a description and a track
 * type, held in four arrays of one length.
 */
public class Playlist {
    /**
     * Empty strings and zero-length arrays by default, so a fresh playlist saves and reads without
     * nulls.
     */
    String id = "";
    String name = "";
    String title = "";
    String description = "";
    String coverArt = "";
    String category = "";
    String[] files = new String[0];
    String[] titles = new String[0];
    String[] descriptions = new String[0];
    String[] trackTypes = new String[0];

    Playlist() {
    }

    private Playlist(Playlist other) {
        id = other.id;
        name = other.name;
        title = other.title;
        description = other.description;
        coverArt = other.coverArt;
        category = other.category;
        // The arrays are assigned, not cloned, so the copy and the source share them, and a change
        // to an element shows in both.
        files = other.files;
        titles = other.titles;
        descriptions = other.descriptions;
        trackTypes = other.trackTypes;
    }

    /**
     * Create the playlist that a loaded file holds.
     *
     * @param file    Loaded playlist file.
     * @param context Context reference.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Takes over the file's description and items; the timestamp and state stay with the
        // PlaylistFile.
        this(file);
    }

    /**
     * The serialized form of a playlist: a JSON object in the app's private files, with the time it
     * was saved.
     */
    public static class PlaylistFile extends Playlist {
        public enum FileState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        // Time of the save, in milliseconds since the epoch
        long timestamp;
        /**
         * Volatile, so a CANCELLED set from another thread is seen by the load or save loop
         * between items.
         */
        volatile FileState state;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            super(playlist);
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Read the file; FileNotFoundException when there is none. Content that can't be parsed ends
         * in state FAILED, and a cancel in state CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            // Set before the file is opened, so a missing file throws FileNotFoundException and
            // leaves the state LOADING.
            state = FileState.LOADING;
            InputStream in = context.openFileInput(filename);
            try {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                // The timestamp is required: a file without it ends FAILED. The other description
                // fields fall back to empty strings through optString.
                timestamp = json.getLong("timestamp");
                id = json.optString("id");
                name = json.optString("name");
                title = json.optString("title");
                description = json.optString("description");
                coverArt = json.optString("coverArt");
                category = json.optString("category");
                JSONArray items = json.getJSONArray("items");
                // All four arrays get the file's length before the loop. A cancel midway returns
                // with state CANCELLED and the arrays only partly filled.
                files = new String[items.length()];
                titles = new String[items.length()];
                descriptions = new String[items.length()];
                trackTypes = new String[items.length()];
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    files[i] = item.optString("file");
                    titles[i] = item.optString("title");
                    descriptions[i] = item.optString("description");
                    trackTypes[i] = item.optString("trackType");
                }
                state = FileState.LOADED;
            } catch (JSONException e) {
                // Parse errors don't throw, so the caller must read the state. Only I/O errors
                // reach the caller as exceptions.
                state = FileState.FAILED;
            } finally {
                in.close();
            }
        }

        /**
         * Write the file; a cancel stops it with an IOException before anything is written.
         */
        void save(Context context, String filename) throws IOException {
            // Cancellation is checked only while the items are turned into JSON, before the file
            // is opened. A cancelled save therefore leaves the old file as it was.
            state = FileState.SAVING;
            String text;
            try {
                JSONArray items = new JSONArray();
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        throw new IOException("Saving " + filename + " was cancelled");
                    }
                    items.put(new JSONObject().put("file", files[i]).put("title", titles[i])
                            .put("description", descriptions[i]).put("trackType", trackTypes[i]));
                }
                // Wall-clock milliseconds, taken at save time and read back by load.
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp).put("id", id).put("name", name)
                        .put("title", title).put("description", description).put("coverArt", coverArt)
                        .put("category", category).put("items", items).toString();
            } catch (JSONException e) {
                // The state becomes FAILED and the JSON error is passed on as an IOException, so
                // callers handle a single exception type.
                state = FileState.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = FileState.SAVED;
        }
    }

    /**
     * Builds a playlist from item arrays, with the description of the playlist it expands.
     */
    public static class PlaylistExpander extends Playlist {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Starts PENDING. build moves it to RUNNING and then DONE, and cancel can set CANCELLED at
         * any point.
         */
        volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Synchronized with advance, so a cancel lands either before a step, which then fails, or
         * after it.
         */
        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        PlaylistExpander setItems(String[] files, String[] titles, String[] descriptions,
                                  String[] trackTypes) {
            // The arrays are kept as given, with no length check; build does the check.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * @return The expanded playlist, or null when cancelled or when the four arrays differ in
         * length.
         */
        Playlist build() {
            if (!advance(ExpanderState.RUNNING)) {
                return null;
            }
            int count = files.length;
            // All four lengths must match. For example, 3 files, 3 titles and 3 descriptions with
            // 2 track types give null. The built playlist shares the arrays with the expander.
            Playlist playlist = (titles.length == count && descriptions.length == count
                    && trackTypes.length == count) ? new Playlist(this) : null;
            // A cancel between the two steps turns even a built playlist into null, and the state
            // then stays CANCELLED.
            return advance(ExpanderState.DONE) ? playlist : null;
        }

        // Moves to the next state unless cancelled
        private synchronized boolean advance(ExpanderState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }
    }
}
