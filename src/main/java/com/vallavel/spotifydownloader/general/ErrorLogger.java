package com.vallavel.spotifydownloader.general;

/**
 * Static sink for failure text; YoutubeApi passes Throwable.toString() here.
 */
public class ErrorLogger {
    public static void log(String content){
    }
}
