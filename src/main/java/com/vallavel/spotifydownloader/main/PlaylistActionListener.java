/*
 * Receives the option a user picked from a playlist row's menu.
 */
package com.vallavel.spotifydownloader.main;

import com.vallavel.spotifydownloader.general.Playlist;

public interface PlaylistActionListener {
    void onPlaylistAction(Playlist playlist, int action);
}
