/*
 * Holds a key-value map fetched remotely and serves typed lookups from it, returning the caller's
 * default until load has stored a map.
 */
package com.vallavel.spotifydownloader.general;

import java.util.HashMap;

public class RemoteConfig {
    private static HashMap<String, Object> values;

    public static void load(final ConfigCallback callback){
        DownloadApi.fetchRemoteConfig(new DownloadApi.RemoteConfigCallback() {
            @Override
            public void onRemoteConfig(HashMap<String, Object> config) {
                // Stored before onLoaded fires, so getters called from the callback already see
                // the new values.
                values = config;
                callback.onLoaded();
            }
        });
    }

    public static String getString(String key, String def){
        if(values == null) return def;
        Object obj = values.get(key);
        // Values are cast, not converted: a stored value that is not a String throws
        // ClassCastException.
        return obj != null ? (String) obj : def;
    }

    public static boolean getBoolean(String key, boolean def){
        if(values == null) return def;
        Object obj = values.get(key);
        return obj != null ? (Boolean) obj : def;
    }

    public interface ConfigCallback{
        void onLoaded();
    }
}
