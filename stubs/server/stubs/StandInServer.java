// Stand-in for the three servers the app talks to and that can't be had here: the music catalogue
// API (token, users' playlists, playlist tracks) under /music/, the video API (search, video
// details, thumbnails) under /video/, and the app's download server (auth, track download, version,
// update, remote config, update file) under /api/, with the alternative download path at
// /alt/download. One loopback HTTP server doing the work from a data file (stubs/data.json).
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    private final HttpServer server;
    private final Path dataFile;
    private final Set<String> musicTokens = new HashSet<>();
    private final Set<String> downloadTokens = new HashSet<>();
    /** The loaded data; a caller may change it while the server runs. */
    public JsonObject data;

    public StandInServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points the app's server settings at this server. */
    public void pointSettings() {
        System.setProperty("spotify.api.url", url() + "music/");
        System.setProperty("spotify.token.url", url() + "music/token");
        System.setProperty("youtube.api.url", url() + "video/");
        System.setProperty("download.api.url", url() + "api/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (path.equals("/music/token")) musicToken(ex);
            else if (path.startsWith("/music/v1/users/")) music(ex, path.substring(16).split("/"), query);
            else if (path.startsWith("/video/youtube/v3/")) video(ex, path.substring(18), query);
            else if (path.startsWith("/video/thumbnails/")) send(ex, 200, "image/png", thumbnail());
            else if (path.equals("/api/auth")) downloadAuth(ex);
            else if (path.equals("/api/download")) download(ex, true);
            else if (path.equals("/alt/download")) download(ex, false);
            else if (path.equals("/api/version")) json(ex, 200, data("download").get("minimumVersion"));
            else if (path.equals("/api/update")) json(ex, 200, data("download").get("update"));
            else if (path.equals("/api/config")) config(ex);
            else if (path.equals("/api/update/download")) send(ex, 200, "application/vnd.android.package-archive", updateFile());
            else error(ex, 404, "no such endpoint");
        } catch (RuntimeException e) {
            error(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    // Music API

    private void musicToken(HttpExchange ex) throws IOException {
        Map<String, String> body = form(readBody(ex));
        String[] client = basic(ex.getRequestHeaders().getFirst("Authorization"), "Basic ");
        if (!"client_credentials".equals(body.get("grant_type"))) {
            // Token errors come back in the nested error object that error() builds, while the
            // accounts service answers in OAuth form, with error and error_description as plain
            // strings.
            error(ex, 400, "unsupported_grant_type");
        } else if (client == null || !registered("musicClients", client)) {
            error(ex, 401, "invalid_client");
        } else {
            // Tokens stay valid until the server stops: expires_in says 3600 seconds, but nothing
            // here ever expires a token, while the real token service stops accepting one after
            // that time.
            String token = issue(musicTokens);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "Bearer");
            answer.addProperty("expires_in", 3600);
            json(ex, 200, answer);
        }
    }

    private void music(HttpExchange ex, String[] parts, Map<String, String> query) throws IOException {
        if (!bearer(ex, musicTokens)) {
            error(ex, 401, "invalid access token");
            return;
        }
        JsonObject user = data("users").getAsJsonObject(parts[0]);
        if (user == null || parts.length < 2 || !parts[1].equals("playlists")) {
            error(ex, 404, "no such user");
            return;
        }
        JsonArray playlists = user.getAsJsonArray("playlists");
        if (parts.length == 2) {
            JsonArray items = new JsonArray();
            for (JsonElement p : page(playlists, query)) items.add(playlistObject(parts[0], p.getAsJsonObject()));
            json(ex, 200, pageObject(items, playlists.size()));
            return;
        }
        JsonObject playlist = null;
        for (JsonElement p : playlists) {
            if (p.getAsJsonObject().get("id").getAsString().equals(parts[2])) playlist = p.getAsJsonObject();
        }
        if (playlist == null) {
            error(ex, 404, "no such playlist");
        } else if (parts.length == 3) {
            json(ex, 200, playlistObject(parts[0], playlist));
        } else {
            JsonArray tracks = playlist.getAsJsonArray("tracks");
            JsonArray items = new JsonArray();
            for (JsonElement t : page(tracks, query)) {
                JsonObject item = new JsonObject();
                item.add("track", trackObject(t.getAsJsonObject()));
                items.add(item);
            }
            json(ex, 200, pageObject(items, tracks.size()));
        }
    }

    /**
     * Offset and limit are used as given, with no upper bound on limit. The Web API caps it at 50
     * for playlists and 100 for playlist tracks, and answers 400 to a value out of range. Here a
     * non-number makes parseInt throw, and handle turns that into a 500.
     */
    private static List<JsonElement> page(JsonArray all, Map<String, String> query) {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        List<JsonElement> list = new ArrayList<>();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) list.add(all.get(i));
        return list;
    }

    /**
     * A page holds only items and total. The Web API's paging object also carries href, limit,
     * offset, next and previous, so a client that follows next finds nothing to follow here.
     */
    private static JsonObject pageObject(JsonArray items, int total) {
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("total", total);
        return page;
    }

    private static JsonObject playlistObject(String ownerId, JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.get("id").getAsString());
        o.addProperty("name", p.get("name").getAsString());
        JsonObject owner = new JsonObject();
        owner.addProperty("id", ownerId);
        o.add("owner", owner);
        JsonObject tracks = new JsonObject();
        tracks.addProperty("total", p.getAsJsonArray("tracks").size());
        o.add("tracks", tracks);
        return o;
    }

    private JsonObject trackObject(JsonObject t) {
        JsonObject o = new JsonObject();
        o.addProperty("name", t.get("name").getAsString());
        o.addProperty("duration_ms", t.get("duration_ms").getAsInt());
        JsonArray artists = new JsonArray();
        for (JsonElement a : t.getAsJsonArray("artists")) {
            JsonObject artist = new JsonObject();
            artist.addProperty("name", a.getAsString());
            artists.add(artist);
        }
        o.add("artists", artists);
        JsonObject album = new JsonObject();
        album.addProperty("name", t.get("album").getAsString());
        JsonObject image = new JsonObject();
        image.addProperty("url", url() + "video/thumbnails/" + t.get("album").getAsString() + ".png");
        JsonArray images = new JsonArray();
        images.add(image);
        album.add("images", images);
        o.add("album", album);
        return o;
    }

    // Video API

    private void video(HttpExchange ex, String endpoint, Map<String, String> query) throws IOException {
        boolean keyKnown = false;
        for (JsonElement key : data.getAsJsonArray("videoApiKeys")) keyKnown |= key.getAsString().equals(query.get("key"));
        if (!keyKnown) {
            error(ex, 400, "API key not valid");
            return;
        }
        JsonArray items = new JsonArray();
        // Only videos come back, as if type=video were set, and part, type and pageToken are never
        // read. The Data API's search also returns channels and playlists unless type restricts
        // it, and adds nextPageToken.
        if (endpoint.equals("search")) {
            for (JsonObject v : search(query.getOrDefault("q", ""), Integer.parseInt(query.getOrDefault("maxResults", "5")))) {
                JsonObject item = new JsonObject();
                JsonObject id = new JsonObject();
                id.addProperty("kind", "youtube#video");
                id.addProperty("videoId", v.get("id").getAsString());
                item.add("id", id);
                JsonObject snippet = new JsonObject();
                snippet.addProperty("title", v.get("title").getAsString());
                snippet.addProperty("channelTitle", v.get("channel").getAsString());
                JsonObject thumb = new JsonObject();
                thumb.addProperty("url", url() + "video/thumbnails/" + v.get("id").getAsString() + ".png");
                JsonObject thumbnails = new JsonObject();
                thumbnails.add("default", thumb);
                snippet.add("thumbnails", thumbnails);
                item.add("snippet", snippet);
                items.add(item);
            }
        } else if (endpoint.equals("videos")) {
            // Every item gets both contentDetails and statistics whatever part asks for, while the
            // Data API returns only the parts named in part.
            for (String id : query.getOrDefault("id", "").split(",")) {
                JsonObject v = findVideo(id);
                // a video taken down ("removed") is still in the search index, but has no details
                if (v == null || v.has("removed")) continue;
                JsonObject item = new JsonObject();
                item.addProperty("id", id);
                JsonObject details = new JsonObject();
                details.addProperty("duration", v.get("duration").getAsString());
                item.add("contentDetails", details);
                JsonObject statistics = new JsonObject();
                statistics.addProperty("viewCount", v.get("views").getAsString());
                item.add("statistics", statistics);
                items.add(item);
            }
        } else {
            error(ex, 404, "no such endpoint");
            return;
        }
        // The answer holds only items, while the Data API's list responses also carry kind, etag
        // and pageInfo.
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        json(ex, 200, answer);
    }

    /** Videos whose titles hold words of the query, the most words first, at most max. */
    private List<JsonObject> search(String q, int max) {
        Set<String> words = new HashSet<>(words(q));
        List<JsonObject> hits = new ArrayList<>();
        Map<JsonObject, Integer> scores = new HashMap<>();
        for (JsonElement e : data.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            Set<String> title = new HashSet<>(words(v.get("title").getAsString()));
            title.retainAll(words);
            if (!title.isEmpty()) {
                hits.add(v);
                scores.put(v, title.size());
            }
        }
        hits.sort((a, b) -> scores.get(b) - scores.get(a));
        return hits.subList(0, Math.min(max, hits.size()));
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private JsonObject findVideo(String id) {
        for (JsonElement e : data.getAsJsonArray("videos")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * Every thumbnail URL, whatever video or album ID it names, gets the same single image named
     * by thumbnail in the data. The image is read from the data file's folder on each request.
     */
    private byte[] thumbnail() throws IOException {
        return Files.readAllBytes(dataFile.resolveSibling(data.get("thumbnail").getAsString()));
    }

    // Download server

    private void downloadAuth(HttpExchange ex) throws IOException {
        String[] client = basic(ex.getRequestHeaders().getFirst("Authorization"), "Basic: ");
        if (client == null || !registered("downloadClients", client)) {
            error(ex, 401, "unknown client");
        } else {
            json(ex, 200, new Gson().toJsonTree(issue(downloadTokens)));
        }
    }

    private void download(HttpExchange ex, boolean mainServer) throws IOException {
        Map<String, String> fields = form(readBody(ex));
        JsonObject video = findVideo(fields.getOrDefault("v", ""));
        boolean refused = false;
        for (JsonElement id : data("download").getAsJsonArray("refusedOnMainServer")) {
            refused |= mainServer && id.getAsString().equals(fields.get("v"));
        }
        if (!bearer(ex, downloadTokens)) {
            error(ex, 401, "invalid token");
        } else if (video == null) {
            error(ex, 404, "unknown video");
        } else if (refused) {
            error(ex, 503, "the video can't be fetched here");
        } else {
            byte[] body = mp3(fields, java.time.Duration.parse(video.get("duration").getAsString()).toMillis());
            // a server's bandwidth: 0 sends at once
            int bytesPerSecond = data("download").has("bytesPerSecond") ? data("download").get("bytesPerSecond").getAsInt() : 0;
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int at = 0; at < body.length; at += 4096) {
                    out.write(body, at, Math.min(4096, body.length - at));
                    out.flush();
                    if (bytesPerSecond > 0) sleep(4096 * 1000L / bytesPerSecond);
                }
            }
        }
    }

    /** An ID3v2.4 tag with title, artist and album, then silent MPEG-1 Layer III frames. */
    static byte[] mp3(Map<String, String> fields, long durationMillis) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", "title"}, {"TPE1", "artist"}, {"TALB", "album"}};
        for (String[] tag : tags) {
            byte[] text = fields.getOrDefault(tag[1], "").getBytes(StandardCharsets.UTF_8);
            frames.write(tag[0].getBytes(StandardCharsets.US_ASCII));
            frames.write(syncsafe(text.length + 1));
            frames.write(new byte[]{0, 0, 3});
            frames.write(text);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'I', 'D', '3', 4, 0, 0});
        out.write(syncsafe(frames.size()));
        frames.writeTo(out);
        // 32 kbit/s, 44.1 kHz, mono: 104 bytes and 1152 samples a frame; zero side info is silence
        byte[] frame = new byte[104];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x10;
        frame[3] = (byte) 0xC0;
        long count = (durationMillis * 44100 / 1000 + 1151) / 1152;
        for (long i = 0; i < count; i++) out.write(frame);
        return out.toByteArray();
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static byte[] syncsafe(int n) {
        return new byte[]{(byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F)};
    }

    private void config(HttpExchange ex) throws IOException {
        JsonObject config = data("download").getAsJsonObject("config").deepCopy();
        config.addProperty("alternative-server-url", url() + "alt/download");
        json(ex, 200, config);
    }

    private byte[] updateFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("update.json"));
            zip.write(data("download").get("update").toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    // Helpers

    private JsonObject data(String key) {
        return data.getAsJsonObject(key);
    }

    private boolean registered(String clients, String[] client) {
        JsonElement secret = data(clients).get(client[0]);
        return secret != null && secret.getAsString().equals(client[1]);
    }

    private static String[] basic(String header, String scheme) {
        if (header == null || !header.startsWith(scheme)) return null;
        String[] pair = new String(Base64.getDecoder().decode(header.substring(scheme.length()).trim()), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 ? pair : null;
    }

    private static String issue(Set<String> tokens) {
        String token = UUID.randomUUID().toString();
        synchronized (tokens) {
            tokens.add(token);
        }
        return token;
    }

    private static boolean bearer(HttpExchange ex, Set<String> tokens) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        synchronized (tokens) {
            return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        json(ex, code, body);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
