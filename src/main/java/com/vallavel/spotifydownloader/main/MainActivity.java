/*
 * Runs the main screen, which shows a filterable list of user and saved playlists and gates
 * startup on an access token and a version check. Startup is a chain of callbacks: a ready token
 * sets up the download service and fetches the minimum version, which leads either to a
 * non-cancelable update dialog or to an update counter step, a remote config load and a playlist
 * fill. Saved playlists are kept in default shared preferences as comma-separated owner/id pairs,
 * next to the user id. Every load adds to the adapter's full list and then reapplies the search
 * query. Update downloads go to a service once storage write permission is held.
 */
package com.vallavel.spotifydownloader.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.vallavel.spotifydownloader.R;
import com.vallavel.spotifydownloader.dialog.InputDialogFragment;
import com.vallavel.spotifydownloader.general.DownloadApi;
import com.vallavel.spotifydownloader.general.ErrorLogger;
import com.vallavel.spotifydownloader.general.Playlist;
import com.vallavel.spotifydownloader.general.RemoteConfig;
import com.vallavel.spotifydownloader.general.SpotifyApi;
import com.vallavel.spotifydownloader.general.UpdateInfo;
import com.vallavel.spotifydownloader.service.UpdateService;
import com.vallavel.spotifydownloader.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the adapter's action listener, so Save and Remove choices from a row's long-press
 * menu arrive in onPlaylistAction.
 */
public class MainActivity extends AppCompatActivity implements PlaylistActionListener {

    // Views
    private RecyclerView recyclerView;
    /**
     * Stopped by every path that ends a refresh; see refreshPlaylists and loadUserPlaylists.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set only in onCreateOptionsMenu, so it is null if a load finishes before the menu exists;
     * the loaders check for that.
     */
    private SearchView searchView;

    // Adapter
    private PlaylistAdapter playlistAdapter;

    // Progress
    private ProgressDialog progressDialog;

    // Update info
    private UpdateInfo updateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Ads
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // The banner ad loads on its own and does not depend on the token chain below.
        AdView mAdView = (AdView) findViewById(R.id.main_adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Playlists
        recyclerView = (RecyclerView) findViewById(R.id.main_rv_playlists);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The adapter holds both the full and the filtered lists; this activity receives its row
        // actions.
        playlistAdapter = new PlaylistAdapter(this);
        playlistAdapter.setActionListener(this);

        recyclerView.addItemDecoration(new LineItemDecoration(this));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(playlistAdapter);

        // Swipe layout
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.main_swipeRefreshLahout);
        // Pull-to-refresh rebuilds the whole list. The spinner is stopped by the user-playlist
        // load, whether it succeeds or fails, or by the prompt for a missing user id.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPlaylists();
            }
        });

        // Startup
        SpotifyApi.init(this, new SpotifyApi.TokenCallback() {
            // All later network steps are nested in this callback, so nothing below runs unless a
            // token is obtained.
            @Override
            public void onTokenReady() {
                // The dialog is left alone while the activity is finishing, since onDestroy hides
                // it in that case.
                if (!isFinishing())
                    hideTokenProgress();

                // Log
                ErrorLogger.log("Access token obtained");

                // Download API
                DownloadApi.initService();

                // Fetch minimum supported version
                DownloadApi.fetchMinimumVersion(new DownloadApi.MinimumVersionCallback() {
                    @Override
                    public void onMinimumVersion(int min) {
                        // A result of -1 ends the chain here, so neither the update check nor the
                        // playlist load runs.
                        if (min == -1)
                            return;

                        // Any minimum above 15 leads to the forced update dialog, and playlists
                        // are never loaded on this path.
                        if (min > 15) {
                            // We don't support the minimum version, we have to force the user to update
                            DownloadApi.fetchUpdate(new DownloadApi.UpdateCallback() {
                                @Override
                                public void onUpdate(UpdateInfo info) {
                                    // Kept in the field so startUpdateDownload can read the
                                    // version name, including after a permission result arrives.
                                    updateInfo = info;

                                    // Not cancelable, so the Update button is the only way out of
                                    // the dialog.
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("Update Required")
                                            .setMessage("You must install the latest update to be able to use the app")
                                            .setCancelable(false)
                                            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Request code 2 marks the forced update, so
                                                    // onRequestPermissionsResult also closes the app
                                                    // when permission is granted.
                                                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                        // Permission doesn't exist, ask it
                                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                                    } else {
                                                        // Permission exists, start the download
                                                        startUpdateDownload();

                                                        // Quit the app
                                                        finishAffinity();
                                                    }
                                                    // Runs in both branches, including right after the
                                                    // permission request, whose outcome is handled in
                                                    // onRequestPermissionsResult.
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            });
                        } else {
                            // We support the minimum version
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();

                            // Trace: 0 on the first run triggers a silent check and stores 2, the
                            // next two launches count down to 1 and then 0, and the fourth launch
                            // checks again, so a silent check happens every third launch.
                            int launches = preferences.getInt("update_launches", 0);
                            if (launches <= 0) {
                                checkForUpdates(true);
                                editor.putInt("update_launches", 2);
                            } else {
                                launches--;
                                editor.putInt("update_launches", launches);
                            }
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background.
                            editor.apply();

                            // Playlists are filled only after remote config has loaded, and only
                            // on this supported-version path.
                            RemoteConfig.load(new RemoteConfig.ConfigCallback() {
                                @Override
                                public void onLoaded() {
                                    refreshPlaylists();
                                }
                            });
                        }
                    }
                });
            }

            // Shows the blocking progress dialog while a token is fetched; onTokenReady or
            // onTokenError hides it.
            @Override
            public void onTokenRequested() {
                showTokenProgress();
            }

            // Only hides the dialog and reports the failure; none of the startup steps in
            // onTokenReady run from here.
            @Override
            public void onTokenError() {
                hideTokenProgress();
                Toast.makeText(MainActivity.this, "Couldn't receive an access token for the downloader", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Both submitting and typing reapply the filter to the full list, using the query text
        // currently in the view.
        searchView = (SearchView) menu.findItem(R.id.main_menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterPlaylists(searchView.getQuery().toString());
                // Returning false lets the SearchView go on with its default submit action after
                // filtering.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filterPlaylists(searchView.getQuery().toString());
                // Returning true marks the text change as handled.
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super keeps the progress dialog from outliving the activity's window.
        hideTokenProgress();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_menu_setUserId:
                promptUserId();
                break;
            case R.id.main_menu_addPlaylist:
                promptAddPlaylist();
                break;
            case R.id.main_menu_refresh:
                // The spinner is shown by hand because this path does not go through the swipe
                // gesture. loadUserPlaylists or the user id prompt stops it.
                refreshLayout.setRefreshing(true);
                reloadPlaylists();
                break;
            case R.id.main_menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.main_menu_about:
                // Print stats
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Defaults to 0 when the count has never been written.
                long downloads = preferences.getLong("downloads_count", 0);

                new AlertDialog.Builder(this)
                        .setTitle("Spotify Downloader v1.4")
                        .setMessage("Downloaded tracks: " + downloads)
                        .setPositiveButton("Check For Updates", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Not silent, so the user is also told when no newer version
                                // exists.
                                checkForUpdates(false);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        }).show();
                break;
        }

        // Every branch falls through to here, so the return value always comes from the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 comes from the optional update dialog; the app stays open after the download
        // starts.
        if (requestCode == 1) {
            // An empty result array means the request was interrupted, and it is handled like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, start the download
                startUpdateDownload();
            } else {
                // Permission was not granted
                Toast.makeText(MainActivity.this, "You must allow the app to access external storage or otherwise it can't download the update", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 2) {
            // Mirrors the code 1 branch, but after starting the download it also closes every
            // activity of the task, as the forced update requires.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, start the download
                startUpdateDownload();

                // Close the app
                finishAffinity();
            } else {
                // Permission was not granted
                Toast.makeText(MainActivity.this, "You must allow the app to access external storage or otherwise it can't download the update", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The action index is not read; the saved flag alone picks the operation, which fits the
     * single option the adapter's menu offers for each state.
     */
    @Override
    public void onPlaylistAction(Playlist playlist, int action) {
        if (playlist.isSaved()) {
            // Unsave
            removePlaylist(playlist.getOwner(), playlist.getId());
            // removePlaylist above starts an asynchronous full reload; this drops the row from the
            // adapter's lists right away.
            playlistAdapter.removePlaylist(playlist);
            Toast.makeText(MainActivity.this, "Playlist removed from saved playlists", Toast.LENGTH_SHORT).show();
        } else {
            // Save
            boolean saved = savePlaylist(playlist.getOwner(), playlist.getId());
            if (saved) {
                // Fetches the playlist again so it is added as a saved entry; the result callback
                // sets its flag and reapplies the filter.
                loadPlaylist(playlist.getOwner(), playlist.getId());
                Toast.makeText(MainActivity.this, "Playlist saved", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this, "This playlist is already saved", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only the adapter's full list is cleared; the shown list is replaced when a load below calls
     * filterPlaylists. User and saved playlists load in parallel and can arrive in any order.
     */
    private void refreshPlaylists() {
        // Clear playlist adapter and refill it
        playlistAdapter.clearPlaylists();

        // Load playlist of the logged user
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Null means no id has been stored yet; promptUserId never stores an empty answer.
        String  userId = preferences.getString("user_id", null);

        if (userId == null) {
            // No load runs until an id is entered, so the spinner stops here.
            refreshLayout.setRefreshing(false);
            promptUserId();
        } else
            loadUserPlaylists(userId);

        // Load saved playlists
        loadSavedPlaylists();
    }

    /**
     * Shared by the swipe gesture, the refresh menu item and playlist removal; it rebuilds
     * everything through refreshPlaylists.
     */
    private void reloadPlaylists() {
        refreshPlaylists();
    }

    /**
     * Appends the user's playlists to the full list and rebuilds the shown list from the current
     * query; both success and failure stop the refresh spinner.
     */
    private void loadUserPlaylists(final String userId) {
        // Try to obtain the playlist of the user
        SpotifyApi.getUserPlaylists(userId, new SpotifyApi.ResultCallback<ArrayList<Playlist>>() {
            @Override
            public void onError(Throwable t) {
                super.onError(t);

                Toast.makeText(MainActivity.this, "Failed to load the user's playlists", Toast.LENGTH_LONG).show();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onResult(ArrayList<Playlist> result) {
                super.onResult(result);

                playlistAdapter.addPlaylists(result);

                // Update the list with the search query
                String query = searchView != null ? searchView.getQuery().toString() : "";
                // With no search view yet the query is empty, so every playlist is shown.
                filterPlaylists(query);

                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Parses the stored string, e.g. "u1/p1,u2/p2", into owner and id pairs and starts one fetch
     * per pair.
     */
    private void loadSavedPlaylists() {
        // Try to obtain the list of saved playlists
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String savedPlaylists = preferences.getString("playlists", "");

        if (savedPlaylists.isEmpty())
            return;

        for (String savedPlaylist: savedPlaylists.split(",")) {
            // Skips empty pieces, such as the one between two adjacent commas.
            if (savedPlaylist.isEmpty())
                continue;

            String[] playlist = savedPlaylist.split("/");
            // Part 0 is the owner and part 1 the playlist id, the order in which savePlaylist
            // writes them.
            loadPlaylist(playlist[0], playlist[1]);
        }
    }

    /**
     * Every caller loads a saved playlist, so each result is flagged saved before it joins the
     * full list, and the filter is reapplied so it shows under the current query.
     */
    private void loadPlaylist(String userId, String playlistId) {
        SpotifyApi.getPlaylist(userId, playlistId, new SpotifyApi.ResultCallback<Playlist>() {
            @Override
            public void onResult(Playlist result) {
                result.setSaved(true);
                playlistAdapter.addPlaylist(result);

                // Update the list with the search query
                String query = searchView != null ? searchView.getQuery().toString() : "";
                filterPlaylists(query);
            }

            @Override
            public void onError(Throwable t) {
                // A failed fetch goes only to the base callback, so that playlist simply does not
                // appear.
                super.onError(t);
            }
        });
    }

    /**
     * A non-empty answer is stored under user_id and that user's playlists load at once; an empty
     * answer is dropped without saving.
     */
    private void promptUserId() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle args = new Bundle();
        args.putString("title", "Spotify User ID");
        args.putString("msg", "Please enter the Spotify user id");
        args.putBoolean("cancelable", true);

        InputDialogFragment inputDialogFragment = new InputDialogFragment();
        inputDialogFragment.setArguments(args);
        inputDialogFragment.setCallback(new InputDialogFragment.InputCallback() {
            @Override
            public void onInput(String input) {
                if (input.isEmpty())
                    return;

                // Save the user id
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user_id", input);
                editor.apply();

                // Load the user's playlists
                loadUserPlaylists(input);
            }
        });

        try {
            // If showInput throws IllegalStateException, the same fragment is shown through
            // showDialog instead.
            inputDialogFragment.showInput(getFragmentManager());
        } catch (IllegalStateException e) {
            inputDialogFragment.showDialog(getFragmentManager());
        }
    }

    private void promptAddPlaylist() {
        Bundle args = new Bundle();
        args.putString("title", "Add Playlist");
        args.putString("msg", "Please enter the Spotify playlist link");
        args.putBoolean("cancelable", true);

        InputDialogFragment inputDialogFragment = new InputDialogFragment();
        inputDialogFragment.setArguments(args);
        inputDialogFragment.setCallback(new InputDialogFragment.InputCallback() {
            @Override
            public void onInput(String input) {
                if (input.isEmpty())
                    return;

                if (!URLUtil.isValidUrl(input)) {
                    Toast.makeText(MainActivity.this, "URL is invalid", Toast.LENGTH_SHORT).show();
                    return;
                }

                Uri uri = Uri.parse(input);
                List<String> pathSegments = uri.getPathSegments();

                // Expects four path segments, e.g. /user/u1/playlist/p1 gives owner u1 from
                // segment 1 and playlist id p1 from the last one; only the count is checked, not
                // the segment names.
                if (pathSegments.size() != 4) {
                    Toast.makeText(MainActivity.this, "Invalid Spotify playlist link", Toast.LENGTH_SHORT).show();
                    return;
                }

                String userId = pathSegments.get(1);
                String playlistId = uri.getLastPathSegment();

                if (userId.isEmpty() || playlistId.isEmpty()) {
                    Toast.makeText(MainActivity.this, "Invalid Spotify playlist link", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same duplicate rule as saving from a row: a pair already stored is neither
                // written nor loaded again.
                boolean saved = savePlaylist(userId, playlistId);
                if (saved) {
                    loadPlaylist(userId, playlistId);
                    Toast.makeText(MainActivity.this, "Saved playlist", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "This playlist is already saved", Toast.LENGTH_SHORT).show();
                }
            }
        });

        try {
            inputDialogFragment.showInput(getFragmentManager());
        } catch (IllegalStateException e) {
            inputDialogFragment.showDialog(getFragmentManager());
        }
    }

    /**
     * Appends owner/id to the comma-separated list and returns true, or returns false without
     * writing when the pair is already present; e.g. "u1/p1" plus u2 and p2 becomes "u1/p1,u2/p2".
     */
    private boolean savePlaylist(String userId, String playlistId) {
        // Try to obtain the list of saved playlists
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String savedPlaylists = preferences.getString("playlists", "");
        SharedPreferences.Editor editor = preferences.edit();

        // Save the playlist
        String playlist = userId + "/" + playlistId;
        ErrorLogger.log("Saved playlist " + playlist);

        String[] lists = savedPlaylists.split(",");

        for (String list: lists) {
            String[] arr = list.split("/");
            // Both parts must match, so the same playlist id under another owner counts as new.
            if (userId.equals(arr[0])
                    && playlistId.equals(arr[1])) {
                // Already saved
                return false;
            }
        }

        // When the store is empty the pair is written alone, so the string never starts with a
        // comma.
        if (!savedPlaylists.isEmpty())
            playlist = savedPlaylists + "," + playlist;

        editor.putString("playlists", playlist);
        editor.apply();

        return true;
    }

    /**
     * Rewrites the stored list without any entry equal to this owner/id pair and keeps the rest in
     * order, e.g. removing u1/p1 from "u1/p1,u2/p2" leaves "u2/p2". It then reloads all playlists.
     */
    private void removePlaylist(String userId, String playlistId) {
        // Try to obtain the list of saved playlists
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String savedPlaylists = preferences.getString("playlists", "");

        // With no stored list there is nothing to remove, and no reload happens.
        if (savedPlaylists.isEmpty())
            return;

        String playlist = "";
        for (String savedPlaylist: savedPlaylists.split(",")) {
            if (savedPlaylist.isEmpty())
                continue;

            String[] arr = savedPlaylist.split("/");

            if (!userId.equals(arr[0])
                    || !playlistId.equals(arr[1])) {
                // Save
                if (playlist.isEmpty()) {
                    playlist = savedPlaylist;
                } else {
                    playlist = playlist + "," + savedPlaylist;
                }
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        // Removing the last entry stores an empty string, which loadSavedPlaylists treats as
        // having no saved playlists.
        editor.putString("playlists", playlist);
        editor.apply();

        // The reload rebuilds the adapter from scratch, so the removed playlist is not fetched
        // again.
        reloadPlaylists();
    }

    /**
     * Rebuilds the shown list from the full list by case-insensitive substring match on the name,
     * e.g. "rock" matches "Classic Rock"; the adapter then sorts saved playlists first.
     */
    private void filterPlaylists(String query) {
        ArrayList<Playlist> allPlaylists = playlistAdapter.getAllPlaylists();
        // An empty query shows a shallow copy of the full list, because setVisiblePlaylists sorts
        // in place and would otherwise reorder the full list too.
        if (query.isEmpty()) {
            // Show all playlists
            playlistAdapter.setVisiblePlaylists((ArrayList<Playlist>) allPlaylists.clone());
        } else {
            // Filter results
            ArrayList<Playlist> newPlaylists = new ArrayList<>();
            for (Playlist playlist: allPlaylists) {
                if (playlist.getName().toLowerCase().contains(query.toLowerCase()))
                    newPlaylists.add(playlist);
            }
            playlistAdapter.setVisiblePlaylists(newPlaylists);
        }
        // A full refresh is needed because the shown list is a new object every time.
        playlistAdapter.notifyDataSetChanged();
    }

    /**
     * Offers the download when the fetched version code is above 15. In silent mode nothing is
     * shown when there is no newer version, and a null info shows nothing in either mode.
     */
    private void checkForUpdates(final boolean silent) {
        DownloadApi.fetchUpdate(new DownloadApi.UpdateCallback() {
            @Override
            public void onUpdate(UpdateInfo info) {
                if (info == null)
                    return;

                if (info.getVersionCode() > 15) {
                    // New update!
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    String  version = info.getVersionName();
                    String changelog = info.getChangelog();

                    // Configure alert dialog
                    updateInfo = info;

                    // Literal backslash-n pairs in the changelog become real line breaks.
                    builder.setTitle("Version " + version + " released!")
                           .setMessage(changelog.replace("\\n", "\n"))
                           .setPositiveButton("Download APK (Update)", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Request code 1 marks the optional update; on grant the
                                   // download starts and the app stays open.
                                   if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                       // Permission doesn't exist, ask it
                                       ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                   } else {
                                       // Permission exists, start the download
                                       startUpdateDownload();
                                   }
                               }
                           })
                           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Do nothing
                               }
                           });

                    // Show the dialog
                    builder.show();
                } else if (!silent) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle("Up to date")
                            .setMessage("Your version is the latest version released")
                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            });

                    // Show the dialog
                    builder.show();
                }

            }
        });
    }

    /**
     * Builds the dialog on first use and reuses it afterwards; it cannot be cancelled, so the
     * screen stays blocked until hideTokenProgress runs.
     */
    private void showTokenProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Access Token");
            progressDialog.setMessage("Obtaining a new access token...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    private void hideTokenProgress() {
        // Does nothing when the dialog was never created or is already hidden, so onDestroy and
        // both token outcomes can call it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Needs updateInfo from a fetched update, and only shows an error toast without it. The file
     * name includes the version name when there is one, and a fixed name is used otherwise.
     */
    private void startUpdateDownload() {
        if (updateInfo == null) {
            Toast.makeText(MainActivity.this, "Failed to download the update, please try again later", Toast.LENGTH_LONG).show();
            return;
        }

        String version = updateInfo.getVersionName();
        String fileName;

        if (version == null || version.isEmpty()) {
            fileName = "Spotify Downloader Update";
        } else {
            fileName = "Spotify Downloader v" + version;
        }

        downloadUpdate(fileName);
        Toast.makeText(MainActivity.this, "Downloading the update...", Toast.LENGTH_LONG).show();
    }

    /**
     * Puts the file name into the intent as an extra and starts UpdateService with it.
     */
    private void downloadUpdate(String fileName) {
        Intent updateServiceIntent = new Intent(MainActivity.this, UpdateService.class);
        updateServiceIntent.putExtra("com.vallavel.spotifydownloader.extras.fileName", fileName);

        this.startService(updateServiceIntent);
    }
}
