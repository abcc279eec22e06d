/*
 * Callback for a user action on one track, given an integer action code.
 */
package com.vallavel.spotifydownloader.tracks;

import com.vallavel.spotifydownloader.general.Track;

public interface TrackActionListener {

    void onTrackAction(Track track, int action);
}
