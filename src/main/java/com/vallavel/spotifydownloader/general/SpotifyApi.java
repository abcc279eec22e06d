/*
 * Reads playlists and their tracks from a web API using a client-credentials token, parsing the
 * JSON into Playlist and Track objects with custom Gson deserializers. init must run first: it
 * builds the Retrofit service, stores the preferences and either reuses a cached token less than
 * an hour old or requests a new one. The shared static accessToken is then sent as a Bearer header
 * on every data call. The list methods keep enqueuing the same callback with an offset equal to
 * the number of items collected so far, and report the whole list once paging stops.
 */
package com.vallavel.spotifydownloader.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public class SpotifyApi {

    /**
     * Static, so every request uses the most recently loaded or fetched token.
     */
    private static String accessToken;
    private static Service service;
    private static SharedPreferences preferences;

    /**
     * Set true once init returns, even while a token request is still pending.
     */
    public static boolean initialized = false;

    /**
     * Rebuilds the service on every call, so calling it again picks up changed URL properties.
     */
    public static void init(Context context, final TokenCallback callback) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Playlist.class, new PlaylistDeserializer());
        builder.registerTypeAdapter(Track.class, new TrackDeserializer());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("spotify.api.url", "https://api.spotify.com"))
                .addConverterFactory(GsonConverterFactory.create(builder.create()))
                .build();

        service = retrofit.create(Service.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        accessToken = preferences.getString("access_token", null);
        long accessTokenTime = preferences.getLong("access_token_timestamp", 0);

        long currentTime = System.currentTimeMillis() / 1000;
        // A token saved at second 1000 is reused through second 4600 and refreshed from 4601 on.
        if(accessToken != null && (currentTime - accessTokenTime) <= 3600) {
            ErrorLogger.log("An access token already exists");
            callback.onTokenReady();
        } else {
            // Callers hear that a request has started before the asynchronous result arrives
            // through onTokenReady or onTokenError.
            callback.onTokenRequested();
            String clientId = "YOUR_SPOTIFY_CLIENT_ID";
            String clientSecret = "YOUR_SPOTIFY_CLIENT_SECRET";

            requestAccessToken(Base64.encodeToString((clientId+ ":"+ clientSecret).getBytes(), Base64.NO_WRAP), callback);
            ErrorLogger.log("Obtaining new access token...");
        }

        initialized = true;
    }

    public static void requestAccessToken(String key, final TokenCallback callback) {
        // The token URL can be overridden by a system property; the client_credentials grant needs
        // no user sign-in.
        service.getAccessToken(System.getProperty("spotify.token.url", "https://accounts.spotify.com/api/token"), "client_credentials", "Basic " + key).enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, retrofit2.Response<Map<String, String>> response) {
                ErrorLogger.log("getAccessToken returned code " + response.code() + " - " + (response.message() == null ? "null" : response.message()));

                Map<String, String> body = response.body();
                // Retrofit gives a null body for non-2xx responses, so any HTTP error ends up
                // here.
                if(body == null) {
                    callback.onTokenError();
                    return;
                }

                // A 2xx body without this key stores a null token, which is still reported as
                // ready.
                accessToken = body.get("access_token");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("access_token", accessToken);
                editor.putLong("access_token_timestamp", System.currentTimeMillis() / 1000);
                editor.apply();
                callback.onTokenReady();
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                callback.onTokenError();
                ErrorLogger.log("getAccessToken failed with " + t.toString());
            }
        });
    }

    public static void getPlaylist(String userId, String playlistId, final ResultCallback<Playlist> callback) {
        service.getPlaylist("Bearer "+ accessToken, userId, playlistId).enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, retrofit2.Response<Playlist> response) {
                ErrorLogger.log("getPlaylist for '" + userId + "/" + playlistId + "' returned code " + response.code() + " - " + (response.message() == null ? "null" : response.message()));

                Playlist p = response.body();
                if(p == null) {
                    // Wraps the response so callers can read its status code through the
                    // HttpException.
                    callback.onError(new HttpException(response));
                    return;
                }
                callback.onResult(p);
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                callback.onError(t);
                ErrorLogger.log("getPlaylist for '" + userId + "/" + playlistId + "' failed with " + (t == null ? "null" : t.toString()));
            }
        });
    }

    /**
     * Example with 120 playlists: requests use offsets 0, 50 and 100, then 120 returns an empty
     * page and the collected 120 are delivered.
     */
    public static void getUserPlaylists(final String userId, final ResultCallback<ArrayList<Playlist>> callback) {
        final ArrayList<Playlist> playlists = new ArrayList<>();

        // Pages through the playlists until an empty page comes back
        Callback<PlaylistPage> c = new Callback<PlaylistPage>() {
            @Override
            public void onResponse(Call<PlaylistPage> call, retrofit2.Response<PlaylistPage> response) {
                ErrorLogger.log("getUserPlaylists for '" + userId + "' returned code " + response.code() + " - " + (response.message() == null ? "null" : response.message()));

                PlaylistPage body = response.body();
                if(body == null) {
                    callback.onError(new HttpException(response));
                    return;
                }
                ArrayList<Playlist> items = body.items;

                if(items.isEmpty()) {
                    callback.onResult(playlists);
                    return;
                }

                playlists.addAll(items);
                // The offset is the count collected so far, and the same callback is re-enqueued
                // for the next page.
                service.getUserPlaylists("Bearer " + accessToken, userId, playlists.size()).enqueue(this);
            }

            @Override
            public void onFailure(Call<PlaylistPage> call, Throwable t) {
                callback.onError(t);
                ErrorLogger.log("getUserPlaylists for '" + userId + "' failed with " + (t == null ? "null" : t.toString()));
            }
        };

        service.getUserPlaylists("Bearer " + accessToken, userId, playlists.size()).enqueue(c);
    }

    public static void getPlaylistTracks(final Playlist playlist, final ResultCallback<ArrayList<Track>> callback) {
        final ArrayList<Track> tracks = new ArrayList<>();

        // A missing or empty playlist is answered at once with an empty list and no request.
        if(playlist == null || playlist.getTotalTracks() == 0) {
            callback.onResult(tracks);
            return;
        }

        // Pages through the tracks until the reported total is reached or a page comes back empty
        Callback<TrackPage> c = new Callback<TrackPage>() {
            @Override
            public void onResponse(Call<TrackPage> call, retrofit2.Response<TrackPage> response) {
                ErrorLogger.log("getPlaylistTracks for '" + playlist.getName() + "' returned code " + response.code() + " - " + (response.message() == null ? "null" : response.message()));

                TrackPage body = response.body();
                if(body == null) {
                    callback.onError(new HttpException(response));
                    return;
                }
                // The server's total decides when to stop, so no extra request for an empty page
                // is needed.
                int total = body.total;
                ArrayList<Track> items = body.items;

                if(items == null) {
                    callback.onError(new HttpException(response));
                    return;
                }

                tracks.addAll(items);
                // Example with total 230: pages at offsets 0, 100 and 200 bring the size to 230,
                // which meets total and ends paging. An empty page also stops early if the total
                // overstates the items.
                if(items.isEmpty() || tracks.size() >= total) {
                    callback.onResult(tracks);
                    return;
                }

                // The playlist owner fills the user_id path segment.
                service.getPlaylistTracks("Bearer " + accessToken, playlist.getOwner(), playlist.getId(),tracks.size()).enqueue(this);
            }

            @Override
            public void onFailure(Call<TrackPage> call, Throwable t) {
                callback.onError(t);
                ErrorLogger.log("getPlaylistTracks for '" + playlist.getName() + "' failed with " + (t == null ? "null" : t.toString()));
            }
        };

        service.getPlaylistTracks("Bearer " + accessToken, playlist.getOwner(), playlist.getId(),tracks.size()).enqueue(c);
    }

    private interface Service {
        @FormUrlEncoded
        @POST
        Call<Map<String, String>> getAccessToken(@Url String url,
                                                 @Field("grant_type") String grantType,
                                                 @Header("Authorization") String authorization);

        @GET("v1/users/{user_id}/playlists/{playlist_id}")
        Call<Playlist> getPlaylist(@Header("Authorization") String authorization,
                                   @Path(value = "user_id") String userId,
                                   @Path(value = "playlist_id") String playlistId);

        /**
         * Pages hold at most 50 playlists; getUserPlaylists stops only on an empty page.
         */
        @GET("v1/users/{user_id}/playlists?limit=50")
        Call<PlaylistPage> getUserPlaylists(@Header("Authorization") String authorization,
                                            @Path(value = "user_id") String userId,
                                            @Query("offset") int offset);

        /**
         * The fields filter limits each item to the artists, name, album images, album name and
         * duration the deserializer reads, plus the total; pages hold up to 100 tracks.
         */
        @GET("v1/users/{user_id}/playlists/{playlist_id}/tracks?fields=items.track(artists(id,name),name,album(images,name),duration_ms),total&limit=100")
        Call<TrackPage> getPlaylistTracks(@Header("Authorization") String authorization,
                                          @Path(value = "user_id") String userId,
                                          @Path(value = "playlist_id") String playlistId,
                                          @Query("offset") int offset);
    }

    public interface TokenCallback {
        void onTokenReady();
        void onTokenRequested();
        void onTokenError();
    }

    /**
     * Both methods default to doing nothing, so callers override only the outcome they care about.
     */
    public static abstract class ResultCallback<T> {
        public void onResult(T t) {}
        public void onError(Throwable t) {}
    }

    /**
     * Only the items array of a page is mapped; the other response fields are ignored.
     */
    private static class PlaylistPage {
        @SerializedName("items")
        public ArrayList<Playlist> items;
    }

    /**
     * total is the playlist's full track count, used by getPlaylistTracks to know when to stop
     * paging.
     */
    private static class TrackPage {
        @SerializedName("total")
        public int total;
        @SerializedName("items")
        public ArrayList<Track> items;
    }
}
