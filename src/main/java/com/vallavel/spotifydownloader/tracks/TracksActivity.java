/*
 * Shows the tracks of a playlist passed in the intent and lets the user search, play, delete and
 * download them. Tracks come from SpotifyApi, after a token is obtained if needed. For a playlist
 * download, YoutubeApi picks a video for each selected track: either the first search result or
 * the result closest in duration. Once every track has answered, the TrackData list is sorted into
 * playlist order and handed to DownloadService through a start intent. Local broadcasts with the
 * event action, handled by TrackEventReceiver, update track statuses, the adapter's queue and the
 * downloading flag. A MediaPlayer created in onResume and released in onPause plays downloaded
 * files, with this activity acting as the MediaPlayerControl for controls that only hide when told
 * to.
 */
package com.vallavel.spotifydownloader.tracks;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.vallavel.spotifydownloader.R;
import com.vallavel.spotifydownloader.chooser.VideoChooser;
import com.vallavel.spotifydownloader.general.ErrorLogger;
import com.vallavel.spotifydownloader.general.Playlist;
import com.vallavel.spotifydownloader.general.RemoteConfig;
import com.vallavel.spotifydownloader.general.SpotifyApi;
import com.vallavel.spotifydownloader.general.Track;
import com.vallavel.spotifydownloader.general.TrackData;
import com.vallavel.spotifydownloader.general.Video;
import com.vallavel.spotifydownloader.general.VideoDetails;
import com.vallavel.spotifydownloader.general.YoutubeApi;
import com.vallavel.spotifydownloader.main.LineItemDecoration;
import com.vallavel.spotifydownloader.service.DownloadService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

public class TracksActivity extends AppCompatActivity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaController.MediaPlayerControl, TrackActionListener {

    /**
     * Besides listing the tracks, this view is the anchor for the playback controls shown in
     * onPrepared.
     */
    private RecyclerView tracksView;
    /**
     * Holds the full track list, the visible (filtered) list, the selection and the queued tracks;
     * every change here is followed by notifyDataSetChanged.
     */
    private TrackListAdapter adapter;
    /**
     * Read from the intent extra in onCreate; when it is null, none of the later setup in onCreate
     * runs.
     */
    private Playlist playlist;
    /**
     * Full list with null entries removed, replaced as a whole on every fetch. Its order is the
     * playlist order that trackDataList is sorted by. Inside downloadPlaylist a local variable of
     * the same name shadows it.
     */
    private ArrayList<Track> tracks;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Reloaded after every close, so an ad can be ready the next time a download starts.
     */
    private InterstitialAd interstitialAd;
    /**
     * Null until onCreateOptionsMenu runs. It starts disabled and is enabled when a download
     * begins, when storage access is granted (code 102), on event 3, and one second after
     * reloadTracks.
     */
    private MenuItem startItem;
    private SearchView searchView;
    private MediaPlayer mediaPlayer;
    /**
     * Created only in onCreate when a playlist is present; onPause uses it as the guard for
     * stopping the player.
     */
    private PlayerControls mediaController;
    /**
     * Track waiting for the storage permission result with request code 101; cleared once that
     * result arrives.
     */
    private Track pendingTrack;

    // tracks with their chosen videos, sent to the download service
    private ArrayList<TrackData> trackDataList = new ArrayList<>();
    /**
     * Set when a download is handed to the service or event 3 reports pending tracks, and cleared
     * by reloadTracks. The stop menu item and event 4 act only while it is true.
     */
    private boolean downloading = false;

    /**
     * Registered in onResume and unregistered in onPause, so events are handled only while the
     * activity is in the foreground.
     */
    private TrackEventReceiver trackEventReceiver = new TrackEventReceiver();

    /**
     * Builds the ads and the list, then loads the playlist's tracks. Fetching waits for an access
     * token when SpotifyApi is not yet initialized.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracks);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        AdView adView = (AdView) findViewById(R.id.tracks_adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Banner ad at the bottom of the screen; it is loaded once and never reloaded here.
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.tracks_startDownloading_interstitial_id));
        // Loading a new request once an ad is closed keeps the next download start from showing
        // the same, already used ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadAdRequest();
            }
        });
        loadAdRequest();

        tracksView = (RecyclerView) findViewById(R.id.tracks_rv_tracks);
        adapter = new TrackListAdapter(this);
        adapter.setListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        tracksView.setLayoutManager(linearLayoutManager);
        tracksView.addItemDecoration(new LineItemDecoration(this));
        tracksView.setAdapter(adapter);

        // Obtain playlist
        playlist = getIntent().getParcelableExtra("com.vallavel.spotifydownloader.extras.playlist");
        // Without a playlist, refreshLayout and mediaController stay null and no tracks are
        // fetched.
        if (playlist != null) {

            // Used both for the first fetch after a token and for the direct fetch, so both paths
            // fill the list the same way.
            final SpotifyApi.ResultCallback<ArrayList<Track>> callback = new SpotifyApi.ResultCallback<ArrayList<Track>>() {
                @Override
                public void onResult(ArrayList<Track> result) {
                    super.onResult(result);
                    // Null entries are dropped, and any track whose isDownloaded() is true gets
                    // status 2, the status the delete paths reset to 0.
                    tracks = new ArrayList<>();
                    for (Track t : result) {
                        if (t != null) {
                            if (t.isDownloaded()) {
                                t.setStatus(2);
                            }
                            tracks.add(t);
                        }
                    }
                    // At first the visible list is the full list; filterTracks later narrows it.
                    adapter.setTracks(tracks);
                    adapter.setVisibleTracks(tracks);
                    adapter.notifyDataSetChanged();

                    // if there are tracks then send init message
                    if (tracks.size() > 0) {
                        // An empty playlist sends no initial-data request to the service.
                        requestInitialData();
                    }
                }
            };

            // The tracks request needs a token, so when the API is not initialized the fetch is
            // deferred to onTokenReady.
            if (!SpotifyApi.initialized) {

                // The dialog cannot be cancelled and is shown only if a token request actually
                // starts; each token callback dismisses it.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setTitle("Access Token");
                dialog.setMessage("Obtaining a new access token...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                SpotifyApi.init(this, new SpotifyApi.TokenCallback() {
                    @Override
                    public void onTokenReady() {
                        dialog.dismiss();
                        ErrorLogger.log("Access token obtained from TracksActivity");
                        // Fetching from here guarantees the request is made only after the token
                        // exists.
                        SpotifyApi.getPlaylistTracks(playlist, callback);
                    }

                    @Override
                    public void onTokenRequested() {
                        dialog.show();
                    }

                    @Override
                    public void onTokenError() {
                        dialog.dismiss();
                        // On a token error the list stays empty and tracks stays null, so
                        // downloadPlaylist later reports an empty playlist.
                        Toast.makeText(TracksActivity.this, "Couldn't receive an access token for the downloader", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                SpotifyApi.getPlaylistTracks(playlist, callback);
            }

            setTitle(playlist.getName());

            // Pull-to-refresh and the refresh menu item both end in fetchTracks, which stops the
            // spinner when the result arrives.
            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.tracks_swipeRefreshLayout);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    fetchTracks();
                }
            });

            // The video service must be set up before any search in downloadPlaylist or
            // VideoChooser.
            YoutubeApi.initService();

            mediaController = new PlayerControls(this);

            // Request code 102 only re-enables the start item when granted; it does not start a
            // download.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
            }
        }
    }

    /**
     * Inflates the menu, disables the start item, and wires the search view to filter the list as
     * the user types.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tracks, menu);

        startItem = menu.findItem(R.id.tracks_menu_start);
        startItem.setEnabled(false);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.tracks_menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The filter reads the query from the view instead of the argument; both hold the same
        // text here.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                filterTracks(searchView.getQuery().toString());
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterTracks(searchView.getQuery().toString());
                // Returning false lets SearchView run its default submit handling after filtering.
                return false;
            }
        });

        return true;
    }

    /**
     * Handles the action bar items. It always falls through to the superclass, so unhandled items
     * keep their default behaviour.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.tracks_menu_start:
                // Without storage access, the download waits for the permission result under code
                // 100.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The result for request code 100 calls downloadPlaylist if access is granted.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            100);
                } else {
                    downloadPlaylist();
                }
                break;
            case R.id.tracks_menu_stop:
                // The stop intent is sent only while a download is marked as running.
                if (downloading)
                    stopDownloadService();
                break;
            case R.id.tracks_menu_selectAll:
                // Selection state lives in the adapter; the redraw shows the new checkboxes.
                adapter.toggleSelectAll();
                adapter.notifyDataSetChanged();
                break;
            case R.id.tracks_menu_deleteAll:
                // Deletion asks for confirmation first; Cancel does nothing.
                new AlertDialog.Builder(this)
                        .setTitle("Delete All")
                        .setMessage("Are you sure you want to delete all tracks in the playlist?")
                        .setPositiveButton("Delete All", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Loops over the full list, not only the tracks visible under the
                                // current search filter.
                                for (Track t : tracks) {
                                    t.delete();
                                    // Only status 2 is reset to 0, so tracks with another status
                                    // keep it after their file is deleted.
                                    if (t.getStatus() == 2)
                                        t.setStatus(0);
                                }
                                adapter.notifyDataSetChanged();
                                Toast.makeText(TracksActivity.this, "Deleted all tracks", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
                break;
            case R.id.tracks_menu_refresh:
                // The spinner is turned on by hand here because the menu item does not trigger the
                // swipe gesture.
                refreshLayout.setRefreshing(true);
                fetchTracks();
                break;
        }
        // Returns the superclass result for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks for adapter.selectedTracks and starts the download or a queue
     */
    private void downloadPlaylist() {
        // A missing or empty track list ends the call with a message before the selection is
        // touched.
        if (tracks == null || tracks.size() == 0) {
            Toast.makeText(this, "The playlist is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Track> selectedTracks = adapter.getSelectedTracks();
        final int selectedTrackCount = selectedTracks.size();
        // The selection is cleared before the zero check, so even an empty selection leaves no
        // tracks selected.
        adapter.setSelectedTracks(null);
        if (selectedTrackCount == 0) {
            Toast.makeText(this, "No tracks to download", Toast.LENGTH_SHORT).show();
            return;
        }

        // queue the tracks before making any requests
        adapter.addQueuedTracks(selectedTracks);
        // Queued tracks show as queued right away, before any search has answered.
        adapter.notifyDataSetChanged();

        // The interstitial is shown only if one has finished loading; otherwise the download goes
        // ahead without it.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

        // Counts the tracks that have reached a final answer: video chosen or search failed.
        // Callbacks may arrive in any order, and the one that brings the count to the selection
        // size starts the service.
        final AtomicInteger selectedTracksDone = new AtomicInteger(0);
        // Shadows the field, which is why the comparators below name TracksActivity.this.tracks to
        // get playlist order.
        final ArrayList<Track> tracks = selectedTracks;

        // Entries from an earlier playlist download are dropped, so the service gets only this
        // batch.
        trackDataList.clear();

        // search more videos when the one closest in duration should be picked
        boolean closestDuration = false;
        final int maxResults;
        // The preference must hold an integer string. Closest-duration mode needs both the value 1
        // and the remote flag; otherwise only one result is requested per track.
        if (Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(this).getString("pref_search", "0")
        ) == 1 && RemoteConfig.getBoolean("allow-closest-duration", false)) {
            closestDuration = true;
            maxResults = 5;
        } else {
            closestDuration = false;
            maxResults = 1;
        }

        // One search is sent per selected track, and all of them run before any answer comes back.
        for (final Track track : tracks) {
            final boolean finalClosestDuration = closestDuration;
            // The search query is the track's toString() text.
            YoutubeApi.searchVideos(track.toString(), maxResults, new YoutubeApi.SearchCallback() {
                @Override
                public void onVideos(final ArrayList<Video> videos) {
                    super.onVideos(videos);

                    // choose one
                    if (finalClosestDuration) {
                        ErrorLogger.log("Selecting video with closest duration to the track");
                        // Builds the id list with a trailing comma; three results a, b, c give
                        // "a,b,c,".
                        String videoIds = "";
                        for (Video video : videos) {
                            videoIds += video.getId() + ",";
                        }
                        ErrorLogger.log("Ids to get the data of " + videoIds);
                        // A second request fetches durations for the search results so they can be
                        // compared with the track.
                        YoutubeApi.fetchVideoDetails(videoIds, new YoutubeApi.SearchCallback() {
                            @Override
                            public void onEmpty() {
                                super.onEmpty();
                                // Without details the durations can't be compared, so the first
                                // search result is used, as in first-result mode.
                                trackDataList.add(new TrackData(track, videos.get(0)));
                                // The same completion check appears in every branch that adds a
                                // TrackData, so whichever track finishes last starts the service.
                                if (tracks.size() == selectedTracksDone.incrementAndGet()) {
                                    // sort the track data list with the main track list
                                    Collections.sort(trackDataList, new Comparator<TrackData>() {
                                        @Override
                                        public int compare(TrackData td1, TrackData td2) {
                                            // Orders entries by position in the full list. With
                                            // playlist A, B, C and answers arriving as C then A,
                                            // the result is A, C.
                                            return TracksActivity.this.tracks.indexOf(td1.track) - TracksActivity.this.tracks.indexOf(td2.track);
                                        }
                                    });

                                    // The start item is enabled at the moment the service is
                                    // started.
                                    downloading = true;
                                    startItem.setEnabled(true);
                                    startDownloadService();
                                }
                            }

                            @Override
                            public void onDetails(ArrayList<VideoDetails> detailsList) {
                                super.onDetails(detailsList);
                                // Starts from the first result and keeps the smallest gap. A track
                                // of 200000 ms with videos of 180000, 205000 and 260000 ms gives
                                // gaps of 20000, 5000 and 60000, so the second video is chosen.
                                VideoDetails selected = detailsList.get(0);
                                int minDistance = Math.abs(detailsList.get(0).getDurationMillis() - track.getDurationMillis());
                                int currentDistance = 0;

                                for (VideoDetails video: detailsList) {
                                    currentDistance = Math.abs(video.getDurationMillis() - track.getDurationMillis());

                                    ErrorLogger.log(video.getId() + " - " + video.getDurationMillis() + " - " + currentDistance);

                                    // The strict comparison keeps the earlier result when two gaps
                                    // are equal.
                                    if (currentDistance < minDistance) {
                                        selected = video;
                                        minDistance = currentDistance;
                                    }
                                }

                                // Defaults to the first search result if no details id matches a
                                // video.
                                Video toUse = videos.get(0);

                                // The chosen details are mapped back to the matching search result
                                // by id, because TrackData takes a Video.
                                for (Video video : videos) {
                                    if (video.getId().equals(selected.getId())) {
                                        toUse = video;
                                        break;
                                    }
                                }
                                ErrorLogger.log("Selected: " + toUse.getId());

                                trackDataList.add(new TrackData(track, toUse));
                                // Same completion step as the other branches: sort into playlist
                                // order, mark downloading and start the service.
                                if (tracks.size() == selectedTracksDone.incrementAndGet()) {
                                    // sort the track data list with the main track list
                                    Collections.sort(trackDataList, new Comparator<TrackData>() {
                                        @Override
                                        public int compare(TrackData td1, TrackData td2) {
                                            return TracksActivity.this.tracks.indexOf(td1.track) - TracksActivity.this.tracks.indexOf(td2.track);
                                        }
                                    });

                                    downloading = true;
                                    startItem.setEnabled(true);
                                    startDownloadService();
                                }
                            }
                        });
                    } else {
                        // take the first video found
                        trackDataList.add(new TrackData(track, videos.get(0)));
                        // In first-result mode one search answer finishes the track, so the
                        // counter moves right away.
                        if (tracks.size() == selectedTracksDone.incrementAndGet()) {
                            // sort the track data list with the main track list
                            Collections.sort(trackDataList, new Comparator<TrackData>() {
                                @Override
                                public int compare(TrackData td1, TrackData td2) {
                                    return TracksActivity.this.tracks.indexOf(td1.track) - TracksActivity.this.tracks.indexOf(td2.track);
                                }
                            });

                            downloading = true;
                            startItem.setEnabled(true);
                            startDownloadService();
                        }
                    }
                }

                @Override
                public void onEmpty() {
                    super.onEmpty();
                    // A track whose search found nothing gets status -1 and leaves the queue, but
                    // it still counts toward completion.
                    track.setStatus(-1);
                    adapter.unqueueTrack(track);
                    adapter.notifyDataSetChanged();
                    ErrorLogger.log("Failed to search for video");

                    // If this failure is the last answer and no track found a video, the service
                    // is not started and the downloading flag is left as it was.
                    if (tracks.size() == selectedTracksDone.incrementAndGet() && !trackDataList.isEmpty()) {
                        // sort the track data list with the main track list
                        Collections.sort(trackDataList, new Comparator<TrackData>() {
                            @Override
                            public int compare(TrackData td1, TrackData td2) {
                                return TracksActivity.this.tracks.indexOf(td1.track) - TracksActivity.this.tracks.indexOf(td2.track);
                            }
                        });

                        downloading = true;
                        startItem.setEnabled(true);
                        startDownloadService();
                    }
                }
            });
        }
    }

    /**
     * Stopping is a command sent as an intent to the same service, not a stopService call.
     */
    private void stopDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("com.vallavel.spotifydownloader.service.stop");
        startService(intent);
    }

    /**
     * Hands the sorted track/video pairs and the playlist to the service in one start intent.
     */
    private void startDownloadService() {

        // start download service
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("com.vallavel.spotifydownloader.service.start");
        intent.putParcelableArrayListExtra("com.vallavel.spotifydownloader.extras.tracks", trackDataList);
        intent.putExtra("com.vallavel.spotifydownloader.extras.playlist", playlist);
        startService(intent);
    }

    /**
     * Sent on every resume so the service can report the current download state.
     */
    private void requestUpdate() {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("com.vallavel.spotifydownloader.action.ask_for_update");
        startService(intent);
    }

    /**
     * Sent after each non-empty fetch of the playlist's tracks.
     */
    private void requestInitialData() {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("com.vallavel.spotifydownloader.action.ask_for_initial_data");
        startService(intent);
    }

    /**
     * Resets the screen after a download ends or is stopped. The start item stays disabled for one
     * second, then selection and queue are cleared and the adapter is enabled again.
     */
    private void reloadTracks() {
        // re enable start button after 1 second
        downloading = false;
        startItem.setEnabled(false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The pause runs on a background thread so the UI thread is not blocked.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the UI thread, so the menu item and adapter can be changed
                // here.
                super.onPostExecute(aVoid);
                startItem.setEnabled(true);
                if (adapter != null) {
                    // Passing null clears both the selection and the queue in the adapter.
                    adapter.setSelectedTracks(null);
                    adapter.setQueuedTracks(null);
                    adapter.setEnabled(true);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Reloads the tracks for refresh. It works like the onCreate callback, but keeps the current
     * search filter and stops the refresh spinner.
     */
    private void fetchTracks() {
        // Fetch tracks
        SpotifyApi.ResultCallback<ArrayList<Track>> callback = new SpotifyApi.ResultCallback<ArrayList<Track>>() {
            @Override
            public void onResult(ArrayList<Track> result) {
                super.onResult(result);
                tracks = new ArrayList<>();
                for (Track t : result) {
                    if (t != null) {
                        if (t.isDownloaded()) {
                            t.setStatus(2);
                        }
                        tracks.add(t);
                    }
                }
                adapter.setTracks(tracks);
                // searchView is null until the menu has been created; in that case every track is
                // shown.
                if (searchView != null) {
                    filterTracks(searchView.getQuery().toString());
                } else {
                    adapter.setVisibleTracks(tracks);
                    adapter.notifyDataSetChanged();
                }

                // The spinner is stopped only in the result callback, so it keeps spinning if no
                // result arrives.
                refreshLayout.setRefreshing(false);
                if (tracks.size() > 0) {
                    requestInitialData();
                }
            }
        };
        SpotifyApi.getPlaylistTracks(playlist, callback);
    }

    /**
     * Case-insensitive substring match on each track's toString(). Query "love" matches a track
     * whose text contains "LOVE", and an empty query shows every track.
     */
    private void filterTracks(String query) {
        ArrayList<Track> allTracks = adapter.getTracks();
        if (query.isEmpty()) {
            adapter.setVisibleTracks(allTracks);
        } else {
            ArrayList<Track> trackList = new ArrayList<>();
            for (Track t : allTracks) {
                if (t.toString().toLowerCase().contains(query.toLowerCase())) {
                    trackList.add(t);
                }
            }
            adapter.setVisibleTracks(trackList);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Action codes apply only to downloaded tracks: 0 plays, 1 deletes and 2 downloads again. For
     * a track not yet downloaded, any action starts a download.
     */
    @Override
    public void onTrackAction(Track track, int action) {
        if (track.isDownloaded()) {
            if (action == 0) {
                try {
                    // reset() may throw if the player is in a bad state; the error is ignored so
                    // playback can still be set up.
                    mediaPlayer.reset();
                } catch (IllegalStateException e) {
                }
                try {
                    // Downloaded files are looked for by file name in the public Music directory
                    // of external storage.
                    mediaPlayer.setDataSource(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath() + "/" + track.getFileName());
                    // prepare() is synchronous; it fires onPrepared, which shows the controls
                    // before start().
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    Log.e("SpotifyDownloader", "Could not play file " + track.getFileName(), e);
                }
            } else if (action == 1) {
                track.delete();
                // The status goes straight to 0 after deleting, whatever it was before.
                track.setStatus(0);
                adapter.notifyDataSetChanged();
                Toast.makeText(this, "Track deleted", Toast.LENGTH_SHORT).show();
            } else if (action == 2) {
                downloadTrack(track);
            }
        } else {
            // Downloading needs storage access; code 101 resumes with the stored track once it is
            // granted.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // store the track first
                pendingTrack = track;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        101);
            } else {
                downloadTrack(track);
            }
        }
    }

    /**
     * Starts downloading the single track
     */
    private void downloadTrack(final Track track) {
        // Unselecting keeps the track out of a later playlist download while it is handled on its
        // own.
        adapter.unselectTrack(track);

        // VideoChooser handles the search and the choice of video; the track is queued here only
        // once it reports completion.
        new VideoChooser(this, track, playlist, new VideoChooser.CompletionListener() {
            @Override
            public void onComplete() {
                // queue the track
                downloading = true;
                // A single-track download also enables the start item and marks the download as
                // running.
                startItem.setEnabled(true);
                ArrayList<Track> single = new ArrayList<>();
                single.add(track);
                adapter.addQueuedTracks(single);
                adapter.notifyDataSetChanged();

                // Same interstitial rule as for playlist downloads: shown only if already loaded.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        }).findVideos();
    }

    /**
     * Registers for events, re-marks downloaded tracks, asks the service for an update and creates
     * a new player.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(trackEventReceiver, new IntentFilter("com.vallavel.spotifydownloader.action.event"));
        // Files may have finished downloading while the activity was paused, so status 2 is set
        // again for every track now on disk.
        if (tracks != null && tracks.size() > 0) {
            for (Track track : tracks) {
                if (track.isDownloaded())
                    track.setStatus(2);
            }
        }
        adapter.notifyDataSetChanged();
        // Sent after the receiver is registered, so the service's reply can be handled.
        requestUpdate();

        // A new player is created on each resume because onPause releases the previous one.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Unregisters the receiver, hides the controls and stops and releases the player created in
     * onResume.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(trackEventReceiver);
        if (mediaController != null) {
            mediaController.hideImmediately();
            try {
                // stop() throws in some player states; the error is logged so that release still
                // runs.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e("SpotifyDownloader", e.toString(), e);
            }
            mediaPlayer.release();
        }
        super.onPause();
    }

    /**
     * Runs after prepare(); the controls are bound to this activity and anchored to the list.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(tracksView);
        mediaController.setEnabled(true);
        // A timeout of 0 keeps the controls visible until they are hidden on purpose.
        mediaController.show(0);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Three seconds after playback ends, the controls are hidden unless playback has started
        // again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mediaPlayer.isPlaying()) {
                        mediaController.hideImmediately();
                    }
                } catch (IllegalStateException e) {
                    Log.e("SpotifyDownloader", e.toString(), e);
                }
            }
        }, 3000);
    }

    @Override
    public void start() {
        mediaPlayer.start();

    }

    /**
     * Pausing also schedules the three-second check, because hide() on the controls does nothing.
     */
    @Override
    public void pause() {
        mediaPlayer.pause();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mediaPlayer.isPlaying()) {
                        mediaController.hideImmediately();
                    }
                } catch (IllegalStateException e) {
                    Log.e("SpotifyDownloader", e.toString(), e);
                }
            }
        }, 3000);
    }

    /**
     * The controls poll these getters while the player may be reset or released, so state errors
     * are logged and 0 or false is returned.
     */
    @Override
    public int getDuration() {
        int duration = 0;
        try {
            duration = mediaPlayer.getDuration();
        } catch (IllegalStateException e) {
            Log.e("SpotifyDownloader", e.toString(), e);
        }
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        int position = 0;
        try {
            position = mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            Log.e("SpotifyDownloader", e.toString(), e);
        }
        return position;
    }

    @Override
    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        try {
            playing = mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            Log.e("SpotifyDownloader", e.toString(), e);
        }
        return playing;
    }

    /**
     * Playback is from local files, so no buffering is reported.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Returning false reports every touch as not consumed by the activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Loads a new interstitial; called once at creation and after each close.
     */
    private void loadAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        interstitialAd.loadAd(builder.build());
    }

    /**
     * Request codes: 100 resumes the playlist download, 101 downloads pendingTrack and 102 enables
     * the start item. Each refusal only shows a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadPlaylist();
            } else {
                Toast.makeText(this, "You must allow the app to access external storage or otherwise it can't download tracks", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 102) {
            // Enabling the download playlist menu item
            if (grantResults.length >= 1 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                // startItem may still be null if the result arrives before the menu exists.
                startItem.setEnabled(true);
            } else {
                Toast.makeText(this, "You must allow the app to access external storageor otherwise it can't download tracks", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadTrack(pendingTrack);
            } else {
                Toast.makeText(this, "You must allow the app to access external storage or otherwise it can't download tracks", Toast.LENGTH_LONG).show();
            }
            // Cleared after either result, so a later grant cannot download a stale track.
            pendingTrack = null;
        }
    }

    /**
     * Controls that ignore the automatic hide, so they stay on screen during playback.
     */
    private class PlayerControls extends MediaController {

        public PlayerControls(Context context) {
            super(context);
        }

        /**
         * The only path that really hides the controls.
         */
        public void hideImmediately() {
            super.hide();
        }

        /**
         * Empty on purpose: the timeouts and other calls that would hide the controls have no
         * effect.
         */
        @Override
        public void hide() {
            // automatic hiding is ignored; hideImmediately() hides the controls
        }
    }

    /**
     * Handles event broadcasts by type: 1 updates one track, 2 and 4 reset the screen, and 3
     * restores the queue.
     */
    private class TrackEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing type defaults to 0, which matches no case and is ignored.
            int eventType = intent.getIntExtra("com.vallavel.spotifydownloader.extras.eventType", 0);
            switch (eventType) {
                case 1:
                    Track updatedTrack = intent.getParcelableExtra("com.vallavel.spotifydownloader.extras.updated_track");
                    if (tracks != null && updatedTrack != null && adapter != null) {
                        for (Track t : tracks) {
                            // Matched through Track.equals; only the first match gets the new
                            // status.
                            if (updatedTrack.equals(t)) {
                                t.setStatus(updatedTrack.getStatus());
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    // Resets the screen even if no download was marked as running.
                    reloadTracks();
                    break;
                // Restores the state of downloads still pending, e.g. after the activity was
                // recreated: statuses are copied and the tracks are queued again.
                case 3:
                    if (startItem != null) {
                        startItem.setEnabled(true);
                    }
                    ArrayList<Track> pendingTracks = intent.getParcelableArrayListExtra("com.vallavel.spotifydownloader.extras.pending_tracks");
                    if (pendingTracks == null || pendingTracks.size() == 0) {
                        break;
                    }
                    if (tracks != null && adapter != null) {
                        for (Track track : tracks) {
                            // Matching uses indexOf and so Track.equals; tracks not among the
                            // pending ones keep their status.
                            int index = pendingTracks.indexOf(track);
                            if (index > -1) {
                                track.setStatus(pendingTracks.get(index).getStatus());
                            }
                        }
                        downloading = true;
                        adapter.setQueuedTracks(pendingTracks);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 4:
                    // Unlike event 2, this reset happens only while a download is marked as
                    // running.
                    if (TracksActivity.this.downloading) {
                        reloadTracks();
                    }
                    break;
            }
        }
    }
}
