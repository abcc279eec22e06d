/*
 * Drives MainActivity end to end under Robolectric against the StandInServer. Each test may first
 * edit server.data or preferences, then launches the activity and runs the main looper with
 * waitUntil until rows, toasts or dialogs reach the expected state. Rows are read through
 * Host.rows, with " (saved)" appended where the saved marker is visible. The tests cover the
 * access token request, user id and playlist link input, paging, saving and removing, filtering,
 * refresh, the about dialog and update checks, the update download through UpdateService and
 * DownloadManager, and the search-mode setting.
 */
package com.vallavel.spotifydownloader;

import static com.vallavel.spotifydownloader.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vallavel.spotifydownloader.main.MainActivity;
import com.vallavel.spotifydownloader.service.UpdateService;
import com.vallavel.spotifydownloader.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A well-formed playlist link. Adding it is expected to store "bob/gym" in the playlists
     * preference, owner and id joined by a slash.
     */
    private static final String LINK = "https://open.example/user/bob/playlist/gym";
    private StandInServer server;
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // Reloads server.data from the sample file, undoing edits made by an earlier test.
        server = start();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // the next two launches skip the silent update check, unless a test says otherwise
        preferences.edit().putInt("update_launches", 2).commit();
    }

    private MainActivity launch(String userId) {
        // A null userId keeps whatever id is stored, as a relaunch would. commit writes at once,
        // so the activity sees the id on creation.
        if (userId != null) preferences.edit().putString("user_id", userId).commit();
        // setup() runs create, start, resume and visible, so startup requests are sent before this
        // returns. Their answers arrive only while the looper runs.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity.findViewById(R.id.main_rv_playlists))) {
            // A row counts as saved exactly when its saved marker is visible.
            boolean saved = row.findViewById(R.id.main_txt_saved).getVisibility() == View.VISIBLE;
            names.add(text(row, R.id.main_txt_name) + (saved ? " (saved)" : ""));
        }
        return names;
    }

    private JsonObject download() {
        return server.data.getAsJsonObject("download");
    }

    private void menu(MainActivity activity, int id) {
        // Runs the activity's handling of that menu item, then one looper pass so any dialog it
        // opens is showing.
        shadowOf(activity).clickMenuItem(id);
        waitUntil(() -> true);
    }

    @Test
    public void startupRequestsATokenThenListsTheStoredUsersPlaylists() {
        MainActivity activity = launch("alice");
        // The progress dialog is the first one shown, while the token request is still open.
        assertEquals("Obtaining a new access token...", shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        // Two rows: the stored user's playlists in the sample data, in server order.
        waitUntil(() -> names(activity).size() == 2);
        assertEquals(List.of("Road Trip", "Chill Evening"), names(activity));
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());

        // a token younger than an hour is reused: no second request, no progress dialog
        ShadowDialog.reset();
        MainActivity again = launch(null);
        waitUntil(() -> names(again).size() == 2);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aRefusedTokenStopsStartupWithAToast() {
        // An empty musicClients object is the data under which this test expects the token request
        // to be refused. The log line below records code 401.
        server.data.add("musicClients", new JsonObject());
        MainActivity activity = launch("alice");
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Couldn't receive an access token for the downloader", ShadowToast.getTextOfLatestToast());
        // No dialog left and no rows: startup goes no further after the toast.
        assertNull(dialog());
        assertTrue(names(activity).isEmpty());
        assertTrue(ShadowLog.getLogsForTag("SpotifyDownloader").stream().anyMatch(log -> log.msg.startsWith("getAccessToken returned code 401")));
    }

    @Test
    public void aMinimumVersionAboveThisOneForcesTheUpdate() {
        // A minimumVersion of 16 is above this build, so the update becomes mandatory before
        // anything loads.
        download().addProperty("minimumVersion", 16);
        MainActivity activity = launch("alice");
        waitUntil(() -> "Update Required".equals(dialogTitle()));
        press(DialogInterface.BUTTON_POSITIVE);
        // Request code 2 belongs to the forced update; the optional update in a later test uses 1.
        // No service starts until the permission result arrives.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(activity).getNextStartedService());

        // A denial leaves the activity open with a toast and still no service.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You must allow the app to access external storage or otherwise it can't download the update", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // the user allows storage access
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the result for code 2 starts UpdateService with the file name extra and
        // finishes the activity, so no playlists were ever loaded.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent update = shadowOf(activity).getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals("Spotify Downloader v1.5", update.getStringExtra("com.vallavel.spotifydownloader.extras.fileName"));
        assertTrue(activity.isFinishing());
        assertTrue(names(activity).isEmpty());
    }

    @Test
    public void setUserIdStoresItAndListsThatUsersPlaylists() {
        // first run: no id stored, so the dialog opens by itself
        MainActivity activity = launch(null);
        // With no stored id, the user id dialog opens on its own.
        waitUntil(() -> "Spotify User ID".equals(dialogTitle()));
        enter("bob");
        waitUntil(() -> names(activity).size() == 1);
        assertEquals("bob", preferences.getString("user_id", null));
        assertEquals(List.of("Gym Beats"), names(activity));

        menu(activity, R.id.main_menu_setUserId);
        // Empty input is ignored, and the stored id stays as it was.
        enter("");
        assertEquals("bob", preferences.getString("user_id", null));
        menu(activity, R.id.main_menu_setUserId);
        // An id the server has no playlists for ends in the load-failure toast.
        enter("nobody");
        waitUntil(() -> "Failed to load the user's playlists".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void playlistsArePagedUntilAnEmptyPage() {
        // 120 playlists, each with an empty tracks array. The check on the last row shows that
        // every page was fetched and kept in order.
        JsonArray many = new JsonArray();
        for (int i = 0; i < 120; i++) {
            JsonObject playlist = new JsonObject();
            playlist.addProperty("id", "p" + i);
            playlist.addProperty("name", "List " + i);
            playlist.add("tracks", new JsonArray());
            many.add(playlist);
        }
        server.data.getAsJsonObject("users").getAsJsonObject("bob").add("playlists", many);
        MainActivity activity = launch("bob");
        waitUntil(() -> names(activity).size() == 120);
        assertEquals("List 119", names(activity).get(119));
    }

    @Test
    public void addPlaylistByLinkSavesItAndListsItFirst() {
        MainActivity activity = launch("alice");
        waitUntil(() -> names(activity).size() == 2);
        menu(activity, R.id.main_menu_addPlaylist);
        enter(LINK);
        waitUntil(() -> names(activity).size() == 3);
        // Saved playlists are stored as owner/id pairs joined by commas, and are listed before the
        // user's own with the saved marker.
        assertEquals("bob/gym", preferences.getString("playlists", null));
        assertEquals(List.of("Gym Beats (saved)", "Road Trip", "Chill Evening"), names(activity));

        // Each bad input must produce its toast: no scheme, no user segment, then a link already
        // saved.
        String[][] mistakes = {
                {"open.example/user/bob/playlist/gym", "URL is invalid"},
                {"https://open.example/playlist/gym", "Invalid Spotify playlist link"},
                {LINK, "This playlist is already saved"}};
        for (String[] mistake : mistakes) {
            menu(activity, R.id.main_menu_addPlaylist);
            enter(mistake[0]);
            // No waitUntil is needed, because these checks toast within the single looper pass of
            // enter.
            assertEquals(mistake[1], ShadowToast.getTextOfLatestToast());
        }

        // a wrong playlist id is stored, but its failed fetch adds no row
        menu(activity, R.id.main_menu_addPlaylist);
        enter("https://open.example/user/bob/playlist/nope");
        // One pass only: the stored pair is checked right away, and the failed fetch must not add
        // a row.
        waitUntil(() -> true);
        assertEquals("bob/gym,bob/nope", preferences.getString("playlists", null));
        assertEquals(3, names(activity).size());
    }

    @Test
    public void longPressSavesAndRemovesAPlaylist() {
        MainActivity activity = launch("alice");
        waitUntil(() -> names(activity).size() == 2);
        // Item 0 of the long-press list saves an unsaved row and removes a saved one.
        rows(activity.findViewById(R.id.main_rv_playlists)).get(1).performLongClick();
        chooseItem(0);
        assertEquals("Playlist saved", ShadowToast.getTextOfLatestToast());
        // Saving adds the saved copy as a new first row rather than marking the existing row, so
        // the count goes from 2 to 3.
        waitUntil(() -> names(activity).size() == 3);
        assertEquals("alice/chill", preferences.getString("playlists", null));
        assertEquals("Chill Evening (saved)", names(activity).get(0));
        // Row 2 is now the user's own copy of the same playlist, so saving it again is refused as
        // a duplicate.
        rows(activity.findViewById(R.id.main_rv_playlists)).get(2).performLongClick();
        chooseItem(0);
        assertEquals("This playlist is already saved", ShadowToast.getTextOfLatestToast());

        rows(activity.findViewById(R.id.main_rv_playlists)).get(0).performLongClick();
        chooseItem(0);
        assertEquals("Playlist removed from saved playlists", ShadowToast.getTextOfLatestToast());
        // Removing the only entry leaves an empty string, not a missing key, and the saved row
        // disappears.
        assertEquals("", preferences.getString("playlists", null));
        waitUntil(() -> names(activity).equals(List.of("Road Trip", "Chill Evening")));
    }

    @Test
    public void theSearchFieldFiltersByNameIgnoringCase() {
        MainActivity activity = launch("alice");
        waitUntil(() -> names(activity).size() == 2);
        // Clicking the search action expands it, so its SearchView is attached to the window and
        // can be found below.
        activity.findViewById(R.id.main_menu_search).performClick();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        // setQuery with submit false filters the rows at once, with no server round trip. "TRIP"
        // matches "Road Trip" regardless of case.
        search.setQuery("TRIP", false);
        assertEquals(List.of("Road Trip"), names(activity));
        search.setQuery("jazz", false);
        assertTrue(names(activity).isEmpty());
        search.setQuery("", false);
        assertEquals(2, names(activity).size());
    }

    @Test
    public void refreshAndPullToRefreshReloadTheList() {
        MainActivity activity = launch("alice");
        waitUntil(() -> names(activity).size() == 2);
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", "new");
        playlist.addProperty("name", "New Finds");
        playlist.add("tracks", new JsonArray());
        // The new playlist goes into the live server data, so only a reload can show it.
        server.data.getAsJsonObject("users").getAsJsonObject("alice").getAsJsonArray("playlists").add(playlist);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.main_swipeRefreshLahout);

        shadowOf(activity).clickMenuItem(R.id.main_menu_refresh);
        // The refresh menu starts the spinner at once, and it must stop once the answer is in.
        assertTrue(swipe.isRefreshing());
        waitUntil(() -> names(activity).size() == 3 && !swipe.isRefreshing());

        playlist.addProperty("name", "Renamed");
        // Calls the pull-to-refresh listener through SwipeRefreshLayout's private mListener field,
        // as a swipe gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil(() -> names(activity).contains("Renamed"));

        // An unknown id makes the reload fail, and the spinner must still stop.
        preferences.edit().putString("user_id", "nobody").commit();
        shadowOf(activity).clickMenuItem(R.id.main_menu_refresh);
        waitUntil(() -> "Failed to load the user's playlists".equals(ShadowToast.getTextOfLatestToast()) && !swipe.isRefreshing());
    }

    @Test
    public void aboutShowsTheDownloadsCountAndChecksForUpdates() {
        // downloads_count is read as a long and shown in the about dialog's message.
        preferences.edit().putLong("downloads_count", 7).commit();
        MainActivity activity = launch("alice");
        waitUntil(() -> names(activity).size() == 2);
        menu(activity, R.id.main_menu_about);
        assertEquals("Downloaded tracks: 7", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // The about dialog's positive button runs the update check, and the sample update is
        // newer, so its name and changelog are shown.
        waitUntil(() -> "Version 1.5 released!".equals(dialogTitle()));
        assertEquals("Faster downloads\nBug fixes", dialogMessage());

        // the optional update asks for storage access under request code 1, then starts the download
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial for code 1 starts nothing and leaves the activity open.
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(shadowOf(activity).getNextStartedService());
        assertFalse(activity.isFinishing());

        // A code of 15 is not newer than this build, so the check reports that the app is up to
        // date.
        download().getAsJsonObject("update").addProperty("code", 15);
        menu(activity, R.id.main_menu_about);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "Up to date".equals(dialogTitle()));

        // an answer that is no update shows nothing
        download().add("update", new JsonArray());
        menu(activity, R.id.main_menu_about);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> true);
        assertNull(dialog());
    }

    @Test
    public void everyThirdLaunchChecksForUpdatesSilently() {
        // 0 means this launch runs the silent check and resets the counter to 2. Later launches
        // count it down: 2 to 1, then 1 to 0, so every third launch checks.
        preferences.edit().putInt("update_launches", 0).commit();
        MainActivity first = launch("alice");
        waitUntil(() -> names(first).size() == 2);
        assertEquals("Version 1.5 released!", dialogTitle());
        assertEquals(2, preferences.getInt("update_launches", -1));

        ShadowDialog.reset();
        MainActivity second = launch(null);
        waitUntil(() -> names(second).size() == 2);
        assertNull(dialog());
        assertEquals(1, preferences.getInt("update_launches", -1));

        // a silent check that finds nothing new shows nothing
        download().getAsJsonObject("update").addProperty("code", 15);
        preferences.edit().putInt("update_launches", 0).commit();
        MainActivity third = launch(null);
        waitUntil(() -> names(third).size() == 2);
        assertNull(dialog());
    }

    /** The DownloadManager's answer to a query: Robolectric's own cursor can't tell its end. */
    @Implements(DownloadManager.class)
    public static class DownloadManagerHost extends ShadowDownloadManager {
        /**
         * Answers every query with one row per requested id: the request's status, its destination
         * as the local URI, and the package-archive media type.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE});
            // mIds is the private id array the Query was narrowed to.
            for (long id : ReflectionHelpers.<long[]>getField(query, "mIds")) {
                DownloadManager.Request request = getRequest(id);
                cursor.addRow(new Object[]{shadowOf(request).getStatus(), shadowOf(request).getDestination().toString(), "application/vnd.android.package-archive"});
            }
            return cursor;
        }
    }

    @Test
    @Config(shadows = DownloadManagerHost.class)
    public void updateServiceDownloadsTheUpdateAndOffersToInstallIt() throws Exception {
        // one external storage, as on a device: the public directories lie in it
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch("alice");
        menu(activity, R.id.main_menu_about);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "Version 1.5 released!".equals(dialogTitle()));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedService();
        // Creates the service and delivers the intent with flags 0 and start id 1, as the system
        // would on a start request.
        UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
        assertEquals("Downloading update...", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        // the DownloadManager's part: fetch the file, then report it complete
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        // Request 0 is the first enqueued. The shadow only records it, so the test performs the
        // download itself below.
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(server.url() + "api/update/download", shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Spotify Downloader v1.5.apk"), file);
        file.getParentFile().mkdirs();
        // Copies the server's bytes to the request's destination, as DownloadManager would.
        Files.write(file.toPath(), new URL(shadowOf(request).getUri().toString()).openStream().readAllBytes());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // After the completion broadcast, the service reads the status through
        // DownloadManagerHost.query.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        waitUntil(() -> true);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification id 10 carries the success; the failure test reads id 11.
        Notification done = shadowOf(notifications).getNotification(10);
        assertEquals("Update downloaded. Click here to install the update", shadowOf(done).getContentText());
        Intent install = shadowOf(done.contentIntent).getSavedIntent();
        // The install intent reaches the file through the app's content provider, with the space
        // in the file name escaped as %20.
        assertEquals("content://com.vallavel.spotifydownloader.provider/downloads/Spotify%20Downloader%20v1.5.apk", install.getData().toString());
        // The service stops itself once the install notification is posted.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    @Config(shadows = DownloadManagerHost.class)
    public void aFailedUpdateDownloadPostsTheFailureNotification() {
        // Built by hand with only the file name extra, so this test needs no launch or permission.
        Intent intent = new Intent(app, UpdateService.class).putExtra("com.vallavel.spotifydownloader.extras.fileName", "Spotify Downloader v1.5");
        Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        shadowOf(shadowOf(manager).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        waitUntil(() -> true);
        Notification failed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(11);
        assertEquals("Failed to download the update", shadowOf(failed).getContentText());
    }

    @Test
    public void settingsStoreTheVideoSearchMode() {
        MainActivity activity = launch("alice");
        menu(activity, R.id.main_menu_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ListPreference search = (ListPreference) screen.findPreference("pref_search");
        // The default value is "0", and entry 1 is the closest-duration mode.
        assertEquals("0", search.getValue());
        assertEquals("Closest duration", search.getEntries()[1]);
        // setValueIndex persists "1" to the default preferences, where the app reads pref_search.
        search.setValueIndex(1);
        assertEquals("1", preferences.getString("pref_search", null));
    }
}
