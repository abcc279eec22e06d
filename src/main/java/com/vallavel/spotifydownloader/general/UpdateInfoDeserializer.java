/*
 * Reads code, name and changelog from a JSON object into an UpdateInfo, returning null for a
 * missing or non-object element.
 */
package com.vallavel.spotifydownloader.general;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UpdateInfoDeserializer implements JsonDeserializer<UpdateInfo> {
    @Override
    public UpdateInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject infoO;

        if(json == null || !json.isJsonObject()) return null;
        else infoO = json.getAsJsonObject();

        // All three fields are read unchecked; getAsInt accepts a number or a numeric string such
        // as "42".
        int code = infoO.get("code").getAsInt();
        String name = infoO.get("name").getAsString();
        String changelog = infoO.get("changelog").getAsString();

        return new UpdateInfo(code, name, changelog);
    }
}
