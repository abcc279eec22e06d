/*
 * Converts a video search-result JSON object into a Video. The id object is required and null is
 * returned without it; the snippet fields and default thumbnail are optional, so any that are
 * missing stay as empty strings rather than null.
 */
package com.vallavel.spotifydownloader.general;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class VideoDeserializer implements JsonDeserializer<Video> {
    @Override
    public Video deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if(json == null || !json.isJsonObject()) return null;

        JsonObject videoO = json.getAsJsonObject();

        // Empty strings mark absent snippet data so Video still gets text values when the snippet
        // is missing.
        String videoId = "";
        String videoTitle = "";
        String channelTitle = "";
        String thumbnailUrl = "";

        JsonElement idElement = videoO.get("id");
        if(idElement == null || !idElement.isJsonObject()) return null;

        // id is an object here, such as {"videoId":"abc"}, and its videoId becomes the Video id.
        videoId = idElement.getAsJsonObject().get("videoId").getAsString();
        JsonElement snippetElement = videoO.get("snippet");
        if(snippetElement != null && snippetElement.isJsonObject()) {
            JsonObject snippetO = snippetElement.getAsJsonObject();
            videoTitle = snippetO.get("title").getAsString();
            channelTitle = snippetO.get("channelTitle").getAsString();

            JsonElement thumbnailsElement = snippetO.get("thumbnails");
            if(thumbnailsElement != null && thumbnailsElement.isJsonObject()){
                // Only the "default" size is taken; other thumbnail sizes under thumbnails are
                // ignored.
                JsonElement thumbnailElement = thumbnailsElement.getAsJsonObject().get("default");
                if(thumbnailElement != null && thumbnailElement.isJsonObject()){
                    thumbnailUrl = thumbnailElement.getAsJsonObject().get("url").getAsString();
                }
            }
        }
        return new Video(videoId, videoTitle, channelTitle, thumbnailUrl);
    }
}
