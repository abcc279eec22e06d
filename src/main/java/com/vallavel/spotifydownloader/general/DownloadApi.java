/*
 * Talks to a configurable HTTP download server: it obtains and caches a bearer token, asks the
 * server to prepare an audio file, and streams the response body into the public Music directory
 * while reporting progress. initService must run first because every request goes through the
 * single Retrofit service it builds. ensureAccessToken then loads the cached token or fetches a
 * new one into the shared static accessToken that the download calls send. downloadFile and
 * downloadFromAlternativeServer share the static call, cancelled and complete fields, so only one
 * download at a time is tracked and cancelDownload acts on the most recent one. The remaining
 * fetch methods wrap small JSON endpoints and turn every failure into a null or -1 result.
 */
package com.vallavel.spotifydownloader.general;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class DownloadApi {

    /**
     * Bearer token sent by both download calls; filled from preferences in ensureAccessToken or
     * from the auth response in requestAccessToken.
     */
    private static String accessToken;
    /**
     * Built once by initService; every other method dereferences it, so they all depend on
     * initService having run.
     */
    private static Service service;
    /**
     * Assigned only in ensureAccessToken, so requestAccessToken's write to it needs
     * ensureAccessToken to have been called earlier.
     */
    private static SharedPreferences preferences;
    /**
     * Most recently enqueued download, kept so cancelDownload can cancel it.
     */
    private static Call<ResponseBody> downloadCall;
    /**
     * Set by cancelDownload and reported back through onFinished; both download methods reset it
     * to false at their start.
     */
    private static boolean cancelled = false;
    /**
     * Becomes true only when a background copy reaches 100 percent progress; reset at the start of
     * each download.
     */
    private static boolean complete = false;

    /**
     * Idempotent: later calls keep the first service, so a changed base URL property is ignored
     * after the first build.
     */
    public static void initService() {
        if(service == null) {
            // Connect, read and write may each wait up to 360 seconds, which leaves room for a
            // long wait before the download response starts to arrive.
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(360, TimeUnit.SECONDS)
                    .readTimeout(360, TimeUnit.SECONDS)
                    .writeTimeout(360, TimeUnit.SECONDS);

            GsonBuilder builder = new GsonBuilder();
            // getUpdate responses are parsed by this custom deserializer instead of Gson's default
            // reflection mapping.
            builder.registerTypeAdapter(UpdateInfo.class, new UpdateInfoDeserializer());

            Retrofit retrofit = new Retrofit.Builder()
                    .client(okHttpClientBuilder.build())
                    .baseUrl(System.getProperty("download.api.url", "http://203.0.113.10:3000/api/"))
                    .addConverterFactory(GsonConverterFactory.create(builder.create()))
                    .build();

            service = retrofit.create(Service.class);
        }
    }

    public static void ensureAccessToken(Context context, AccessTokenCallback accessTokenCallback) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        accessToken = preferences.getString("dl_access_token", null);
        long accessTokenTime = preferences.getLong("dl_access_token_timestamp", 0);

        long currentTime = System.currentTimeMillis() / 1000;
        // Timestamps are in seconds, so a token is reused for up to an hour: stored at 1000 and
        // checked at 4600 gives 3600, which is still reused, while at 4601 it gives 3601 and a new
        // one is requested.
        if(accessToken != null && (currentTime - accessTokenTime) <= 3600) {
            ErrorLogger.log("An access token for the download api already exists");
            accessTokenCallback.onTokenReady();
        } else {
            // Id and secret are joined with a colon and Base64-encoded without line breaks to form
            // the credential for the auth request.
            byte[] encoded = ("YOUR_DOWNLOAD_API_ID" + ":" + "YOUR_DOWNLOAD_API_SECRET").getBytes();

            requestAccessToken(Base64.encodeToString(encoded, Base64.NO_WRAP), accessTokenCallback);
            ErrorLogger.log("Obtaining new access token for the download api...");
        }
    }

    /**
     * Needs initService and a ready token, since the Authorization header is built from the
     * current accessToken when the call is created.
     */
    public static void downloadFile(final Context context, final String fileName, String videoId, String title, String artist, String album, String thumb, final DownloadListener listener) {
        cancelled = false;
        complete = false;
        downloadCall = service.download("Bearer "+ accessToken, videoId, title, artist, album, thumb);
        downloadCall.enqueue(new Callback<ResponseBody>() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(Call<ResponseBody> call, final retrofit2.Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    // A 400 makes the listener offer the alternative server instead of starting
                    // the copy.
                    if(response.code() == 400) {
                        listener.onError(true);
                    } else {
                        ErrorLogger.log("Server fetched the file " + videoId);
                        listener.onServerReady();

                        // Copies the body on a background thread; publishProgress and the
                        // post-execute step run back on the main thread, where the listener
                        // callbacks fire.
                        new AsyncTask<Void, Integer, Void>() {

                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    // Used only in the success log line; the file actually written
                                    // comes from resolveInMusicDirectory.
                                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + File.separator + fileName;
                                    // Throws IOException when the name escapes the Music
                                    // directory; the outer catch handles it, so nothing is written
                                    // and onFinished reports complete as false.
                                    File mp3File = resolveInMusicDirectory(fileName);

                                    InputStream in = null;
                                    OutputStream out = null;

                                    try {
                                        byte[] buf = new byte[4096];
                                        int read;
                                        double total = 0;
                                        // contentLength is -1 when the server sends no length; the
                                        // division below then yields a negative value that the
                                        // clamp turns into 0.
                                        double length = response.body().contentLength();
                                        int lastProgress = 0;
                                        in = response.body().byteStream();
                                        out = new FileOutputStream(mp3File);
                                        while((read = in.read(buf)) != -1) {
                                            out.write(buf, 0, read);
                                            total += read;

                                            // For an 8192-byte body, the first 4096-byte read
                                            // gives 4096/8192*100 = 50 and the second gives 100.
                                            int progress = (int) ((total / length) * 100);
                                            if(progress < 0) {
                                                progress = 0;
                                            } else if(progress > 100) {
                                                progress = 100;
                                            }
                                            // Only changes are published, so the listener receives
                                            // at most one update per percent instead of one per
                                            // 4096-byte chunk.
                                            if (lastProgress != progress) {
                                                publishProgress(progress);
                                                lastProgress = progress;
                                            }

                                        }
                                        // With an unknown length progress stays at 0, so complete
                                        // remains false even if every byte was written.
                                        if(lastProgress == 100) {
                                            complete = true;
                                        }

                                        out.flush();

                                        // Asks the media scanner to index the new file so it
                                        // appears in music libraries without waiting for a rescan.
                                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mp3File)));

                                        ErrorLogger.log("Downloaded file successfully " + path);
                                    } catch(IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        if(in != null) {
                                            in.close();
                                        }
                                        if(out != null) {
                                            out.close();
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // Runs after every background run, whether it succeeded, failed or
                                // was interrupted, so listeners always receive one onFinished per
                                // started copy.
                                listener.onFinished(complete, cancelled);
                            }

                            @Override
                            protected void onProgressUpdate(Integer... values) {
                                super.onProgressUpdate(values);
                                listener.onProgress(values[0]);
                            }
                        }.execute();

                    }
                } else {
                    listener.onError(true);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure passes false, so the listener is not offered the alternative
                // server.
                listener.onError(false);
                ErrorLogger.log("Error " + t.getMessage());
            }
        });
    }
    
    /**
     * Any non-200 result or failure is reported as null, so callers only need to check for null.
     */
    public static void fetchRemoteConfig(final RemoteConfigCallback callback) {
        service.getRemoteConfig().enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, retrofit2.Response<HashMap<String, Object>> response) {
                if(response.isSuccessful()) {
                    // Only an exact 200 counts; other 2xx codes such as 204 are reported as null.
                    if(response.code() == 200) {
                        callback.onRemoteConfig(response.body());
                    } else {
                        callback.onRemoteConfig(null);
                    }
                } else {
                    callback.onRemoteConfig(null);
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                callback.onRemoteConfig(null);
            }
        });
    }

    /**
     * Same shape as fetchRemoteConfig: the body is parsed by the UpdateInfo deserializer and every
     * other outcome becomes null.
     */
    public static void fetchUpdate(final UpdateCallback callback) {
        service.getUpdate().enqueue(new Callback<UpdateInfo>() {
            @Override
            public void onResponse(Call<UpdateInfo> call, retrofit2.Response<UpdateInfo> response) {
                if(response.isSuccessful()) {
                    if(response.code() == 200) {
                        callback.onUpdate(response.body());
                    } else {
                        callback.onUpdate(null);
                    }
                } else {
                    callback.onUpdate(null);
                }
            }

            @Override
            public void onFailure(Call<UpdateInfo> call, Throwable t) {
                callback.onUpdate(null);
            }
        });
    }

    /**
     * Uses -1 as the "unknown" minimum version for non-200 codes and network failures.
     */
    public static void fetchMinimumVersion(final MinimumVersionCallback callback) {
        service.getMinimumVersion().enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, retrofit2.Response<Integer> response) {
                if(response.code() == 200) {
                    callback.onMinimumVersion(response.body());
                } else {
                    callback.onMinimumVersion(-1);
                }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                callback.onMinimumVersion(-1);
            }
        });
    }

    /**
     * Writes the new token through preferences, so ensureAccessToken must have set that field
     * before this runs.
     */
    public static void requestAccessToken(String key, final AccessTokenCallback callback) {
        service.getAccessToken("Basic: " + key).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                ErrorLogger.log(response.code() + "");
                // 401 and any other non-200 code both reach onTokenError with the HTTP code; a
                // network failure reports -1 instead.
                if(response.code() == 401) {
                    callback.onTokenError(response.code());
                } else if(response.code() == 200) {
                    accessToken = response.body();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("dl_access_token", accessToken);
                    // Saved in seconds so that ensureAccessToken's one-hour age check compares
                    // like units.
                    editor.putLong("dl_access_token_timestamp", System.currentTimeMillis() / 1000);
                    editor.apply();
                    callback.onTokenReady();
                } else {
                    callback.onTokenError(response.code());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callback.onTokenError(-1);
                ErrorLogger.log("Error fetching the mp3 " + t.getMessage());
            }
        });
    }

    /**
     * Marks the download as cancelled and cancels the HTTP call; the flag reaches the listener
     * through onFinished if the background copy has already started.
     */
    public static void cancelDownload() {
        cancelled = true;
        downloadCall.cancel();
    }

    /**
     * Resolves fileName under the public Music directory and rejects any name whose canonical path
     * leaves it, for example one containing ".." or an absolute path.
     */
    private static File resolveInMusicDirectory(String fileName) throws IOException {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File file = new File(base, fileName);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as ".../Music2/a.mp3" from matching the
        // prefix ".../Music".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if(!filePath.startsWith(prefix)) {
            throw new IOException("File name resolves outside the music directory: " + fileName);
        }
        return file;
    }

    /**
     * Same flow as downloadFile, but it posts to a URL read from RemoteConfig, and every error
     * passes false so no further fallback is offered.
     */
    public static void downloadFromAlternativeServer(final Context context, final String fileName, String videoId, String title, String artist, String album, String thumb, final DownloadListener listener) {
        cancelled = false;
        complete = false;
        // Falls back to the built-in URL when the remote config has no value for this key.
        String alternativeServerUrl = RemoteConfig.getString("alternative-server-url", "http://vps.example:3000/api/download");
        // The full URL passed through @Url replaces the base URL for this request only.
        downloadCall = service.downloadAlternative(alternativeServerUrl, "Bearer "+ accessToken, videoId, title, artist, album, thumb);
        downloadCall.enqueue(new Callback<ResponseBody>() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(Call<ResponseBody> call, final retrofit2.Response<ResponseBody> response) {
                if(response.isSuccessful()) {
                    if(response.code() == 400) {
                        listener.onError(false);
                    } else {
                        ErrorLogger.log("Alternative server fetched the file " + videoId);
                        listener.onServerReady();

                        new AsyncTask<Void, Integer, Void>() {

                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + File.separator + fileName;
                                    File mp3File = resolveInMusicDirectory(fileName);

                                    InputStream in = null;
                                    OutputStream out = null;

                                    try {
                                        byte[] buf = new byte[4096];
                                        int read;
                                        double total = 0;
                                        double length = response.body().contentLength();
                                        int lastProgress = 0;
                                        in = response.body().byteStream();
                                        out = new FileOutputStream(mp3File);
                                        while((read = in.read(buf)) != -1) {
                                            out.write(buf, 0, read);
                                            total += read;

                                            int progress = (int) ((total / length) * 100);
                                            if(progress < 0) {
                                                progress = 0;
                                            } else if(progress > 100) {
                                                progress = 100;
                                            }
                                            if (lastProgress != progress) {
                                                publishProgress(progress);
                                                lastProgress = progress;
                                            }

                                        }
                                        if(lastProgress == 100) {
                                            complete = true;
                                        }

                                        out.flush();

                                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mp3File)));

                                        ErrorLogger.log("Downloaded file successfully " + path);
                                    } catch(IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        if(in != null) {
                                            in.close();
                                        }
                                        if(out != null) {
                                            out.close();
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                listener.onFinished(complete, cancelled);
                            }

                            @Override
                            protected void onProgressUpdate(Integer... values) {
                                super.onProgressUpdate(values);
                                listener.onProgress(values[0]);
                            }
                        }.execute();

                    }
                } else {
                    listener.onError(false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onError(false);
                ErrorLogger.log("Error " + t.getMessage());
            }
        });
    }

    /**
     * Retrofit endpoint definitions; paths without a full URL are resolved against the base URL
     * set in initService.
     */
    private interface Service {
        @POST("auth")
        Call<String> getAccessToken(@Header("Authorization") String authorization);

        @FormUrlEncoded
        @Streaming
        @POST("download")
        Call<ResponseBody> download(@Header("Authorization") String apiKey,
                             @Field("v") String videoId,
                             @Field("title") String title,
                             @Field("artist") String artist,
                             @Field("album") String album,
                             @Field("image") String image);

        /**
         * Same form fields as download, but the target URL is supplied by the caller.
         */
        @FormUrlEncoded
        @Streaming
        @POST
        Call<ResponseBody> downloadAlternative(@Url String url,
                                               @Header("Authorization") String apiKey,
                                               @Field("v") String videoId,
                                               @Field("title") String title,
                                               @Field("artist") String artist,
                                               @Field("album") String album,
                                               @Field("image") String image);

        @GET("update")
        Call<UpdateInfo> getUpdate();

        @GET("version")
        Call<Integer> getMinimumVersion();

        @GET("config")
        Call<HashMap<String, Object>> getRemoteConfig();
    }

    public interface AccessTokenCallback {
        void onTokenReady();
        void onTokenError(int code);
    }

    /**
     * Download outcome: either onError, or onServerReady followed by any number of onProgress
     * calls and then onFinished.
     */
    public interface DownloadListener {
        void onServerReady();
        void onProgress(int progress);
        /**
         * true only when the main server answered with an error, signalling that the alternative
         * server may be tried.
         */
        void onError(boolean useAlternativeServer);
        /**
         * complete is true only if progress reached 100; cancelled reflects cancelDownload.
         */
        void onFinished(boolean complete, boolean cancelled);
    }

    public interface UpdateCallback {
        void onUpdate(UpdateInfo updateInfo);
    }

    public interface MinimumVersionCallback {
        void onMinimumVersion(int minimumVersion);
    }

    public interface RemoteConfigCallback {
        void onRemoteConfig(HashMap<String, Object> config);
    }

}
