/*
 * Wraps two YouTube Data API calls, a video search and a details lookup, behind static methods
 * that report results through a SearchCallback. initService must run first: it builds the Retrofit
 * client with Gson adapters for Video and VideoDetails and stores it in the shared service field
 * that both calls use. Each call runs asynchronously and ends in exactly one callback, with
 * onEmpty covering empty bodies, empty item lists and network failures alike.
 */
package com.vallavel.spotifydownloader.general;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class YoutubeApi {
    private static Service service;

    public static void initService(){
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(VideoDetails.class, new VideoDetailsDeserializer());
        gsonBuilder.registerTypeAdapter(Video.class, new VideoDeserializer());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("youtube.api.url", "https://www.googleapis.com"))
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .build();
        service = retrofit.create(Service.class);
    }

    public static void searchVideos(String query, int maxResults, final SearchCallback callback){
        String apiKey = "YOUR_YOUTUBE_API_KEY";
        Call<SearchResponse> call = service.search(apiKey, query, maxResults);
        call.enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                // body() is null for non-2xx responses, so HTTP errors also end in onEmpty.
                SearchResponse data = response.body();
                if (data == null || data.items == null || data.items.size() == 0) {
                    callback.onEmpty();
                }else {
                    callback.onVideos(data.items);
                }
            }

            // Failures are reported through onEmpty, so they look the same as a search with no
            // hits; the cause goes only to the log.
            @Override
            public void onFailure(Call<SearchResponse> call, Throwable t) {
                callback.onEmpty();
                ErrorLogger.log(t.toString());
            }
        });
    }

    public static void fetchVideoDetails(String id, final SearchCallback callback){
        String apiKey = "YOUR_YOUTUBE_API_KEY";
        Call<VideoDetailsResponse> call = service.getData(apiKey, id);
        call.enqueue(new Callback<VideoDetailsResponse>() {
            @Override
            public void onResponse(Call<VideoDetailsResponse> call, Response<VideoDetailsResponse> response) {
                VideoDetailsResponse dataResponse = response.body();
                if (dataResponse == null || dataResponse.items == null || dataResponse.items.size() == 0) {
                    callback.onEmpty();
                }else {
                    callback.onDetails(dataResponse.items);
                }
            }

            @Override
            public void onFailure(Call<VideoDetailsResponse> call, Throwable t) {
                callback.onEmpty();
                ErrorLogger.log(t.toString());
            }
        });
    }

    /**
     * Both methods share this callback type and each reports through one method, so callers
     * override only what their call can produce and the rest stay no-ops.
     */
    public abstract static class SearchCallback{
        public void onVideos(ArrayList<Video> videos){}
        public void onDetails(ArrayList<VideoDetails> details){}
        public void onEmpty(){}
    }

    private interface Service{
        /**
         * type=video limits results to videos, whose id objects VideoDeserializer requires.
         */
        @GET("youtube/v3/search?part=snippet&type=video")
        Call<SearchResponse> search(@Query("key") String key, @Query("q") String query, @Query("maxResults") int max);

        @GET("youtube/v3/videos?part=contentDetails,statistics")
        Call<VideoDetailsResponse> getData(@Query("key") String key, @Query("id") String id);
    }

    private static class SearchResponse{
        @SerializedName("items")
        ArrayList<Video> items;
    }

    private static class VideoDetailsResponse{
        @SerializedName("items")
        ArrayList<VideoDetails> items;
    }
}
