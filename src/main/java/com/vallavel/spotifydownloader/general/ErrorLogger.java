/*
 * Writes error text to the Android log at error level.
 */
package com.vallavel.spotifydownloader.general;

import android.util.Log;

public class ErrorLogger {
    public static void log(String content){
        Log.e("SpotifyDownloader", content);
    }
}
