/*
 * Builds a Track from a JSON item that wraps the song under a "track" key, pulling its name,
 * duration, artist names, album name and the first album image URL. Returns null instead of
 * throwing when the item or its track is not an object, and leaves the artist list empty or the
 * art URL null when those parts are absent.
 */
package com.vallavel.spotifydownloader.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class TrackDeserializer implements JsonDeserializer<Track> {
    @Override
    public Track deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject trackObject;
        JsonElement trackElement;
        if(json == null || !json.isJsonObject()) return null;
        else trackObject = json.getAsJsonObject();

        // The item itself is only a wrapper; parsing continues on its inner "track" object, and a
        // missing or non-object value such as JSON null yields null.
        if((trackElement = trackObject.get("track")) == null || !trackElement.isJsonObject()) return null;
        else trackObject = trackElement.getAsJsonObject();

        // Name, duration_ms and album are read without checks, unlike artists and images below.
        String name = trackObject.get("name").getAsString();
        int durationMillis = trackObject.get("duration_ms").getAsInt();

        ArrayList<String> artists = new ArrayList<>();
        JsonElement artistsElement = trackObject.get("artists");
        if(artistsElement != null && artistsElement.isJsonArray()){
            for (JsonElement artist: trackObject.get("artists").getAsJsonArray()) {
                String artistName = artist.getAsJsonObject().get("name").getAsString();
                artists.add(artistName);
            }
        }

        JsonObject albumO = trackObject.get("album").getAsJsonObject();
        String albumName = albumO.get("name").getAsString();
        String albumArtUrl = null;

        JsonElement imagesElement = albumO.get("images");
        if(imagesElement != null && imagesElement.isJsonArray()) {
            JsonArray imagesA = albumO.get("images").getAsJsonArray();
            if (imagesA.size() > 0) {
                albumArtUrl = albumO.get("images").getAsJsonArray().get(0).getAsJsonObject().get("url").getAsString();
            }
        }

        return new Track(name, durationMillis, artists, albumName, albumArtUrl);
    }
}
