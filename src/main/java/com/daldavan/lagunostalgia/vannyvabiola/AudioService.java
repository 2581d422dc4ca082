/*
 * Holds the playlist most recently handed over, whether it was loaded or expanded. Both callbacks
 * simply replace it, and the field is volatile, so a playlist set on one thread is seen on others.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

/**
 * The audio service's side of the playlist service: it keeps the playlist that the playlist service
 * hands it. Stand-in: the player that would play it is not part of this code.
 */
public final class AudioService {

    // The playlist to play
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
