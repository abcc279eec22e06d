/*
 * Exercises the tracks screen end to end under Robolectric. Each test shapes the server's JSON in
 * server.data, opens a playlist through the main screen's list, then drives rows, menu items and
 * dialogs and checks row texts, colors, toasts, notifications and files in the public Music
 * directory. Requests the screen sends to DownloadService are only recorded, so a test must pass
 * them on with deliver, which feeds one service controller kept for the whole test. The fields
 * hold per-test state: setUp fills them, open replaces the screen, and leave stops the service and
 * the screen and then drains the serial AsyncTask executor so no work carries over to the next
 * test.
 */
package com.vallavel.spotifydownloader;

import static com.vallavel.spotifydownloader.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vallavel.spotifydownloader.general.SpotifyApi;
import com.vallavel.spotifydownloader.general.TrackData;
import com.vallavel.spotifydownloader.main.MainActivity;
import com.vallavel.spotifydownloader.service.DownloadService;
import com.vallavel.spotifydownloader.tracks.TracksActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TracksActivityTest {
    /**
     * Labels in the "artists - name" form that rows show before their " (m:ss)" duration. file()
     * also uses them as file names, so a label plus ".mp3" is where a download lands.
     */
    private static final String HIGHWAY = "The Drivers - Open Highway";
    private static final String LIGHTS = "Luna, Sol - Night Lights";
    private static final String SIGNAL = "Static - Lost Signal";
    /**
     * Started anew for each test, so edits to server.data made before a screen loads decide what
     * that screen receives.
     */
    private StandInServer server;
    private Application app;
    private SharedPreferences preferences;
    private File music;
    /**
     * Replaced whenever a test reopens the screen, and activity follows it. The previous
     * controller is paused and stopped first so only one tracks screen stays started.
     */
    private ActivityController<TracksActivity> controller;
    private TracksActivity activity;
    /**
     * Stays null until the first deliver builds it. leave uses that null to skip the stop request
     * when no service was ever started.
     */
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        server = start();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // user_id picks the entry under server.data's "users" that playlists are read from. One
        // test later switches it to "bob", whose first playlist has no tracks.
        preferences.edit().putInt("update_launches", 2).putString("user_id", "alice").commit();
        music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // a device has its public Music directory
        music.mkdirs();
        // Granted here so start downloads without a prompt. The permission test denies it on its
        // own.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The user stops what runs and leaves the screen, so nothing reaches the next test. */
    @After
    public void leave() {
        // The stop request goes through deliver so the same service instance that ran the
        // downloads receives it.
        if (service != null) deliver(new Intent(app, DownloadService.class).setAction("com.vallavel.spotifydownloader.service.stop"));
        if (controller != null) controller.pause().stop();
        // the background work still queued (downloads, reloads, thumbnails) ends in this test
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        waitUntil(drained::isDone);
    }

    /** Opens a playlist of the main screen as a tap on its row does. */
    private void open(int row, int tracks) {
        // A fresh main screen each call. Its playlist list fills in later, so the wait makes sure
        // the requested row exists before it is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.main_rv_playlists);
        waitUntil(() -> Host.rows(list).size() > row);
        Host.rows(list).get(row).performClick();
        if (controller != null) controller.pause().stop();
        // The intent the row click started carries the chosen playlist. Building the screen from
        // it opens the playlist that row stands for.
        controller = Robolectric.buildActivity(TracksActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
        // The wait needs the exact track count the caller passes, e.g. 3 for row 0 of alice's
        // playlists and 250 for the paging test.
        waitUntil(() -> rows().size() == tracks);
    }

    private List<CheckBox> rows() {
        List<CheckBox> rows = new ArrayList<>();
        // Every track row is a CheckBox. Any other view in the list would make the cast throw
        // ClassCastException.
        for (View row : Host.rows(activity.findViewById(R.id.tracks_rv_tracks))) rows.add((CheckBox) row);
        return rows;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        // A checked row gets " [x]" appended, e.g. "Static - Lost Signal (2:30) [x]", so a single
        // string comparison checks text and selection together.
        for (CheckBox row : rows()) texts.add(row.getText() + (row.isChecked() ? " [x]" : ""));
        return texts;
    }

    private int color(int row) {
        return rows().get(row).getCurrentTextColor();
    }

    private int colorOf(int id) {
        // Resolves a color resource to the ARGB int that getCurrentTextColor returns, so the two
        // can be compared directly.
        return app.getResources().getColor(id);
    }

    private File file(String track) {
        return new File(music, track + ".mp3");
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // The condition is already true, so the call is kept only for what waitUntil does apart
        // from testing it.
        waitUntil(() -> true);
    }

    /** Waits for the screen to start the downloads; other requests to the service are left out. */
    private Intent startIntent() {
        // A one-slot array lets the lambda store the intent it finds, because captured locals must
        // be effectively final.
        Intent[] start = new Intent[1];
        waitUntil(() -> (start[0] = startIntentOfAction("com.vallavel.spotifydownloader.service.start")) != null);
        return start[0];
    }

    private Intent startIntentOfAction(String action) {
        // getNextStartedService takes recorded intents off in order. Any intent with another
        // action is dropped on the way and will not be seen by a later call.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /** The host's part for a started service: it hands each intent to the one DownloadService. */
    private void deliver(Intent intent) {
        // The first intent builds and creates the service. Every intent then goes in through
        // startCommand with flags 0 and start id 1.
        if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        waitUntil(() -> true);
    }

    private void deliverAll() {
        // Passes every pending request to the service in the order the screen sent it, stop
        // requests included.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) deliver(intent);
    }

    private void download(int... rows) {
        // Each click toggles a row's check. The indexes are positions in the list as shown when
        // the call runs.
        for (int row : rows) rows().get(row).performClick();
        menu(R.id.tracks_menu_start);
        deliver(startIntent());
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String chosenVideo() {
        // The start intent carries the selected tracks as a parcelable list. The first entry's
        // video id is what the search picked.
        ArrayList<TrackData> list = startIntent().getParcelableArrayListExtra("com.vallavel.spotifydownloader.extras.tracks");
        return list.get(0).video.getId();
    }

    /** The video a new screen picks for the first track. */
    private String videoForTheFirstTrack() {
        // Opens a new screen each call, so changes to preferences or server.data made between
        // calls take effect.
        open(0, 3);
        rows().get(0).performClick();
        menu(R.id.tracks_menu_start);
        return chosenVideo();
    }

    @Test
    public void tappingAPlaylistListsItsTracksWithTheDownloadedOnesMarked() throws Exception {
        // A one-byte file at the track's path is enough for the screen to show it as downloaded.
        Files.write(file(SIGNAL).toPath(), new byte[]{1});
        open(0, 3);
        assertEquals("Road Trip", activity.getTitle());
        assertEquals(List.of(HIGHWAY + " (3:20)", LIGHTS + " (3:05)", SIGNAL + " (2:30) [x]"), texts());
        assertEquals(colorOf(R.color.success), color(2));
        assertEquals(colorOf(R.color.none), color(0));
        // The home item finishes the screen.
        menu(android.R.id.home);
        assertTrue(activity.isFinishing());

        // a playlist gone from the server lists nothing
        server.data.getAsJsonObject("users").getAsJsonObject("alice").getAsJsonArray("playlists").remove(1);
        controller.pause().stop();
        controller = Robolectric.buildActivity(TracksActivity.class, new Intent(activity.getIntent())
                .putExtra("com.vallavel.spotifydownloader.extras.playlist", new com.vallavel.spotifydownloader.general.Playlist("chill", "Chill Evening", "alice", 1))).setup();
        activity = controller.get();
        waitUntil(() -> true);
        assertTrue(rows().isEmpty());

        // opened in a new process (from a notification) with the token refused: a toast, no spinner
        SpotifyApi.initialized = false;
        preferences.edit().remove("access_token").commit();
        server.data.add("musicClients", new JsonObject());
        controller.pause().stop();
        controller = Robolectric.buildActivity(TracksActivity.class, activity.getIntent()).setup();
        activity = controller.get();
        waitUntil(() -> "Couldn't receive an access token for the downloader".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal ends in a toast only. No dialog is left showing.
        assertNull(dialog());
    }

    @Test
    public void tracksArePagedBy100UntilTheTotal() {
        JsonArray tracks = new JsonArray();
        // 250 tracks with no artists, so labels start with " - ". Track i lasts i seconds: Song
        // 249 is 249000 ms, which shows as 4:09.
        for (int i = 0; i < 250; i++) {
            JsonObject track = new JsonObject();
            track.addProperty("name", "Song " + i);
            track.add("artists", new JsonArray());
            track.addProperty("album", "Many");
            track.addProperty("duration_ms", 1000 * i);
            tracks.add(track);
        }
        server.data.getAsJsonObject("users").getAsJsonObject("alice").getAsJsonArray("playlists").get(1).getAsJsonObject().add("tracks", tracks);
        // Waiting for 250 rows means all three pages arrived: 100, then 100, then 50.
        open(1, 250);
        assertEquals(" - Song 249 (4:09)", rows().get(249).getText().toString());

        // the playlist shrinks to 50 tracks once a refresh's first page is out: the next page is empty
        waitUntil(() -> true);
        // Calls the private mListener directly, as a swipe gesture would, to start a refresh.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(activity.findViewById(R.id.tracks_swipeRefreshLayout), "mListener").onRefresh();
        // Yields until the main looper has a message pending or ten seconds pass, then cuts the
        // server's list.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) Thread.yield();
        while (tracks.size() > 50) tracks.remove(50);
        // The first page already gave 100 rows, and the request at offset 100 finds nothing in a
        // 50-track list. Paging therefore stops at 100 instead of 250.
        waitUntil(() -> rows().size() == 100);
    }

    @Test
    public void tracksAreFilteredAndSelected() throws Exception {
        Files.write(file(SIGNAL).toPath(), new byte[]{1});
        open(0, 3);
        activity.findViewById(R.id.tracks_menu_search).performClick();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        // Matching ignores case: "NIGHT" finds "Night Lights". The empty query below brings all
        // three rows back.
        search.setQuery("NIGHT", false);
        assertEquals(List.of(LIGHTS + " (3:05)"), texts());
        search.setQuery("jazz", false);
        assertTrue(texts().isEmpty());
        search.setQuery("", false);

        rows().get(0).performClick();
        assertEquals(HIGHWAY + " (3:20) [x]", texts().get(0));
        rows().get(0).performClick();
        assertEquals(HIGHWAY + " (3:20)", texts().get(0));
        // a downloaded track stays checked
        rows().get(2).performClick();
        // Clicking a downloaded row leaves it checked and shows the toast instead of toggling.
        assertTrue(rows().get(2).isChecked());
        assertEquals("The track is already downloaded. Long click to re-download", ShadowToast.getTextOfLatestToast());

        // select all takes the visible tracks that are not downloaded; again clears the selection
        menu(R.id.tracks_menu_selectAll);
        menu(R.id.tracks_menu_start);
        assertEquals(List.of(HIGHWAY + " (3:20) [x]", LIGHTS + " (3:05) [x]", SIGNAL + " (2:30) [x]"), texts());
        // Select all checked rows 0 and 1. Row 2 shows [x] only because it is downloaded, so the
        // start intent carries 2 tracks.
        assertEquals(2, ((ArrayList<?>) startIntent().getParcelableArrayListExtra("com.vallavel.spotifydownloader.extras.tracks")).size());
    }

    @Test
    public void startDownloadsTheSelectedTracksIntoTheMusicDirectory() throws Exception {
        open(0, 3);
        // without storage access, start asks for it first and keeps the selection, not queued, for the answer
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rows().get(0).performClick();
        rows().get(1).performClick();
        menu(R.id.tracks_menu_start);
        // Request code 100 marks the storage request. The rows stay enabled, which shows the
        // selection was not queued yet.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(rows().get(0).isEnabled() && rows().get(1).isEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The answer to the request is given by calling the callback directly.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        deliver(startIntent());
        waitUntil(() -> notification(2) != null);

        // Notification 2 reports the finished queue with a count of done over total tracks.
        assertEquals("Downloaded 2/2 tracks", shadowOf(notification(2)).getContentText());
        assertEquals("Downloading 2 tracks", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(2, preferences.getLong("downloads_count", 0));
        byte[] mp3 = Files.readAllBytes(file(HIGHWAY).toPath());
        // The file starts with an ID3 tag header. Its first 100 bytes, read as text, must include
        // the title, the artist and "Miles".
        assertEquals("ID3", new String(mp3, 0, 3, StandardCharsets.US_ASCII));
        String tag = new String(mp3, 0, 100, StandardCharsets.UTF_8);
        assertTrue(tag, tag.contains("Open Highway") && tag.contains("The Drivers") && tag.contains("Miles"));
        assertTrue(file(LIGHTS).exists());
        // The third track was never selected, so it has no file.
        assertFalse(file(SIGNAL).exists());
        // the service's status events reach the screen
        waitUntil(() -> color(0) == colorOf(R.color.success) && color(1) == colorOf(R.color.success));

        // nothing selected, then an empty playlist
        menu(R.id.tracks_menu_start);
        assertEquals("No tracks to download", ShadowToast.getTextOfLatestToast());
        // bob's first playlist has no tracks, so open waits for 0 rows.
        preferences.edit().putString("user_id", "bob").commit();
        open(0, 0);
        menu(R.id.tracks_menu_start);
        assertEquals("The playlist is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSearchModeDecidesWhichVideoIsDownloaded() {
        // With the default search mode, vid1 is taken for the 3:20 track.
        assertEquals("vid1", videoForTheFirstTrack());
        // closest in duration: 3:21 beats 3:35 for a 3:20 track
        preferences.edit().putString("pref_search", "1").commit();
        assertEquals("vid2", videoForTheFirstTrack());
        // a tie keeps the earlier result
        server.data.getAsJsonArray("videos").get(0).getAsJsonObject().addProperty("duration", "PT3M19S");
        assertEquals("vid1", videoForTheFirstTrack());
        // videos taken down have no details to compare: the first result is taken
        for (int i = 0; i < 3; i++) server.data.getAsJsonArray("videos").get(i).getAsJsonObject().addProperty("removed", true);
        assertEquals("vid1", videoForTheFirstTrack());
    }

    @Test
    public void theRemoteConfigSwitchesClosestDurationAndTheAlternativeServer() {
        // With allow-closest-duration false, pref_search "1" is overruled and the first result,
        // vid1, is taken.
        server.data.getAsJsonObject("download").getAsJsonObject("config").addProperty("allow-closest-duration", false);
        server.data.getAsJsonObject("download").getAsJsonArray("refusedOnMainServer").add("vid4");
        preferences.edit().putString("pref_search", "1").commit();
        assertEquals("vid1", videoForTheFirstTrack());

        // the main server refuses vid4, the alternative one serves it
        download(1);
        waitUntil(() -> notification(2) != null);
        assertTrue(file(LIGHTS).exists());
    }

    @Test
    public void aRefusedDownloadMarksTheTrackFailedWithoutTheAlternativeServer() {
        // With use-alternative-server false, a refusal on the main server has nowhere else to go.
        server.data.getAsJsonObject("download").getAsJsonObject("config").addProperty("use-alternative-server", false);
        server.data.getAsJsonObject("download").getAsJsonArray("refusedOnMainServer").add("vid4");
        open(0, 3);
        download(1);
        waitUntil(() -> notification(2) != null);
        assertEquals("Downloaded 0/1 tracks", shadowOf(notification(2)).getContentText());
        assertFalse(file(LIGHTS).exists());
        waitUntil(() -> color(1) == colorOf(R.color.failed));
    }

    @Test
    public void aRefusedDownloadTokenFailsTheTracksAndTheQueueGoesOn() {
        // An empty downloadClients gets the download token refused. Both tracks fail, yet the
        // queue still finishes and posts 0/2.
        server.data.add("downloadClients", new JsonObject());
        open(0, 3);
        download(0, 1);
        waitUntil(() -> notification(2) != null);
        assertEquals("Downloaded 0/2 tracks", shadowOf(notification(2)).getContentText());
        waitUntil(() -> color(0) == colorOf(R.color.failed) && color(1) == colorOf(R.color.failed));
    }

    @Test
    public void stopCancelsTheCurrentDownloadAndDeletesItsFile() {
        // A throttled rate keeps the download running long enough for the file to exist partway
        // and for stop to catch it.
        server.data.getAsJsonObject("download").addProperty("bytesPerSecond", 40000);
        open(0, 3);
        // nothing to stop yet
        menu(R.id.tracks_menu_stop);
        // With no download running, stop sends no request to the service.
        assertNull(startIntentOfAction("com.vallavel.spotifydownloader.service.stop"));
        download(0);
        // A "..." in a row's text marks a track that is downloading.
        waitUntil(() -> file(HIGHWAY).exists() && texts().get(0).contains("..."));

        menu(R.id.tracks_menu_stop);
        // Delivers the stop request so the service cancels, deletes the partial file and stops
        // itself.
        deliverAll();
        waitUntil(() -> !file(HIGHWAY).exists() && color(0) == colorOf(R.color.none));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void customDownloadShowsFiveVideosAndDownloadsTheChosenOne() {
        open(0, 3);
        rows().get(0).performLongClick();
        // Item 0 of a not-yet-downloaded row's long-click menu starts the custom search.
        chooseItem(0);
        waitUntil(() -> "Choose video..".equals(dialogTitle()));
        RecyclerView videos = find(dialog().getWindow().getDecorView(), RecyclerView.class);
        List<View> rows = Host.rows(videos);
        assertEquals(3, rows.size());
        assertEquals("Channel: The Drivers", text(rows.get(1), R.id.custom_text_channel));
        assertEquals("Duration: 03:21", text(rows.get(1), R.id.custom_text_duration));
        // View counts are shown with grouping separators, e.g. 45,000.
        assertEquals("Views: 45,000", text(rows.get(1), R.id.custom_text_views));
        // Thumbnails load after the rows, so the wait is for the image to be set.
        waitUntil(() -> ((ImageView) Host.rows(videos).get(1).findViewById(R.id.custom_img_thumb)).getDrawable() != null);

        rows.get(1).performClick();
        assertEquals("vid2", chosenVideo());
        assertEquals(HIGHWAY + " (3:20) [x]", texts().get(0));

        // a search with no result marks the track failed
        rows().get(2).performLongClick();
        chooseItem(0);
        waitUntil(() -> color(2) == colorOf(R.color.failed));
    }

    @Test
    public void aDownloadedTrackCanBePlayedAndDeleted() throws Exception {
        Files.write(file(SIGNAL).toPath(), new byte[]{1});
        // Gives the player 150000 ms of media for the file, which matches the row's 2:30.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(SIGNAL).getPath()), new ShadowMediaPlayer.MediaInfo(150000, 0));
        open(0, 3);
        rows().get(2).performLongClick();
        // For a downloaded row, item 0 plays the file and item 1, used below, deletes it.
        chooseItem(0);
        assertTrue(activity.isPlaying());
        assertEquals(150000, activity.getDuration());

        rows().get(2).performLongClick();
        chooseItem(1);
        assertEquals("Track deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(file(SIGNAL).exists());
        assertEquals(SIGNAL + " (2:30)", texts().get(2));
    }

    @Test
    public void deleteAllAsksFirstThenDeletesEveryTrack() throws Exception {
        Files.write(file(HIGHWAY).toPath(), new byte[]{1});
        Files.write(file(SIGNAL).toPath(), new byte[]{1});
        open(0, 3);
        menu(R.id.tracks_menu_deleteAll);
        assertEquals("Delete All", dialogTitle());
        // The negative button leaves every file in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file(HIGHWAY).exists());
        menu(R.id.tracks_menu_deleteAll);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Deleted all tracks", ShadowToast.getTextOfLatestToast());
        assertFalse(file(HIGHWAY).exists() || file(SIGNAL).exists());
        // After deleting all tracks, no row is shown as downloaded any more.
        assertEquals(List.of(HIGHWAY + " (3:20)", LIGHTS + " (3:05)", SIGNAL + " (2:30)"), texts());
    }

    @Test
    public void refreshKeepsTheSearchFilter() {
        open(0, 3);
        activity.findViewById(R.id.tracks_menu_search).performClick();
        // "lights" matches the third track and, after the refresh, the new "City Lights".
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery("lights", false);
        JsonObject track = new JsonObject();
        track.addProperty("name", "City Lights");
        track.add("artists", new JsonArray());
        track.getAsJsonArray("artists").add("Neon");
        track.addProperty("album", "Town");
        track.addProperty("duration_ms", 60000);
        // Adds a fourth track to alice's first playlist on the server while the screen is open.
        server.data.getAsJsonObject("users").getAsJsonObject("alice").getAsJsonArray("playlists").get(0).getAsJsonObject().getAsJsonArray("tracks").add(track);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.tracks_swipeRefreshLayout);

        shadowOf(activity).clickMenuItem(R.id.tracks_menu_refresh);
        // The refresh menu item shows the spinner at once, before any result comes back.
        assertTrue(swipe.isRefreshing());
        // Only the two matching rows come back, so the filter survives the reload.
        waitUntil(() -> rows().size() == 2 && !swipe.isRefreshing());
        assertEquals(List.of(LIGHTS + " (3:05)", "Neon - City Lights (1:00)"), texts());

        track.addProperty("name", "City Lights II");
        // A swipe refresh must also pick up the renamed track and keep the filter.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil(() -> texts().contains("Neon - City Lights II (1:00)"));
    }

    @Test
    public void comingBackShowsTheQueueAndStatusesTheServiceReports() {
        // Throttled so the first download is still running when the screen is reopened.
        server.data.getAsJsonObject("download").addProperty("bytesPerSecond", 40000);
        open(0, 3);
        download(0, 1);
        waitUntil(() -> texts().get(0).contains("..."));

        // the screen is left and opened again: the new screen asks the service
        Intent back = new Intent(activity.getIntent());
        controller.pause().stop();
        controller = Robolectric.buildActivity(TracksActivity.class, back).setup();
        activity = controller.get();
        waitUntil(() -> rows().size() == 3);
        // Delivers the new screen's requests to the service. The service's reply then marks row 0
        // as downloading and row 1 as queued: checked and disabled.
        deliverAll();
        waitUntil(() -> texts().get(0).contains("...") && texts().get(1).endsWith("[x]") && !rows().get(1).isEnabled());
    }
}
