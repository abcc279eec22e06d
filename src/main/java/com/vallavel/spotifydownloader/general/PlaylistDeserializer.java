/*
 * Turns a playlist JSON object into a Playlist, flattening the nested owner id and track total
 * into plain fields.
 */
package com.vallavel.spotifydownloader.general;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class PlaylistDeserializer implements JsonDeserializer<Playlist> {
    @Override
    public Playlist deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject playlistO = json.getAsJsonObject();

        String id = playlistO.get("id").getAsString();
        String name = playlistO.get("name").getAsString();
        // Only the nested owner id and track count are kept:
        // {"owner":{"id":"x"},"tracks":{"total":12}} yields ownerId x and tracksTotal 12.
        String ownerId = playlistO.get("owner").getAsJsonObject().get("id").getAsString();
        int tracksTotal = playlistO.get("tracks").getAsJsonObject().get("total").getAsInt();
        return new Playlist(id, name, ownerId, tracksTotal);
    }
}
