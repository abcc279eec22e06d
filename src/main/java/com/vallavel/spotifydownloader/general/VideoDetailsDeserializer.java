/*
 * Reads a video details JSON object into VideoDetails, taking the id plus the duration from
 * contentDetails and viewCount from statistics when those sections exist.
 */
package com.vallavel.spotifydownloader.general;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class VideoDetailsDeserializer implements JsonDeserializer<VideoDetails> {
    @Override
    public VideoDetails deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if(json == null || !json.isJsonObject()) return null;

        JsonObject videoO = json.getAsJsonObject();

        String id = videoO.get("id").getAsString();

        // An absent contentDetails leaves duration empty, which getDurationMillis turns into -1.
        String duration = "";
        JsonElement contentDetailsElement = videoO.get("contentDetails");
        if(contentDetailsElement != null && contentDetailsElement.isJsonObject())
            duration = contentDetailsElement.getAsJsonObject().get("duration").getAsString();

        // -1 marks an unknown count when statistics is absent; getAsLong also parses the count
        // when it arrives as a string such as "1500".
        long viewCount = -1;
        JsonElement statisticsElement = videoO.get("statistics");
        if(statisticsElement != null && statisticsElement.isJsonObject())
            viewCount = statisticsElement.getAsJsonObject().get("viewCount").getAsLong();

        return new VideoDetails(id, duration, viewCount);
    }
}
