/*
 * Lets the user pick which YouTube search result to download for a track. findVideos searches with
 * the track's text for up to five results, fetches duration and view count for all of them in one
 * request, and shows them in a dialog list. Choosing a row resets the track, broadcasts the
 * change, starts DownloadService with the track and chosen video, then calls the optional
 * completion listener. An empty search instead sets the track's status to -1 and broadcasts that.
 */
package com.vallavel.spotifydownloader.chooser;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.vallavel.spotifydownloader.R;
import com.vallavel.spotifydownloader.general.ErrorLogger;
import com.vallavel.spotifydownloader.general.Playlist;
import com.vallavel.spotifydownloader.general.Track;
import com.vallavel.spotifydownloader.general.TrackData;
import com.vallavel.spotifydownloader.general.Video;
import com.vallavel.spotifydownloader.general.VideoDetails;
import com.vallavel.spotifydownloader.general.YoutubeApi;
import com.vallavel.spotifydownloader.service.DownloadService;

import java.util.ArrayList;

public class VideoChooser
{
    /**
     * Used to inflate and build the dialog, send broadcasts and start the service, so it must be
     * able to show a dialog, such as an activity.
     */
    private Context context;
    private Track track;
    private Playlist playlist;
    /**
     * May be null; it is checked before onComplete is called.
     */
    private CompletionListener callback;

    public VideoChooser(Context context, Track track, Playlist playlist, CompletionListener callback)
    {
        this.context = context;
        this.track = track;
        this.playlist = playlist;
        this.callback = callback;
    }

    public void findVideos()
    {
        // The track's toString result is the search query.
        String search = track.toString();
        YoutubeApi.searchVideos(search, 5, new YoutubeApi.SearchCallback()
        {
            @Override
            public void onEmpty()
            {
                super.onEmpty();

                // Set when the search finds nothing, and the broadcast reports it; no dialog is
                // shown in this case.
                track.setStatus(-1);
                broadcastTrackUpdate();
            }

            @Override
            public void onVideos(final ArrayList<Video> videos)
            {
                super.onVideos(videos);

                // Build list of video id's
                String videoIds = "";
                for (Video vid : videos)
                {
                    // Each id gets a leading comma, so ids a and b give ",a,b".
                    videoIds += "," + vid.getId();
                }

                // Fetch video details for all at once
                YoutubeApi.fetchVideoDetails(videoIds, new YoutubeApi.SearchCallback()
                {
                    @Override
                    public void onEmpty()
                    {
                        super.onEmpty();

                        // When no details come back, only a log entry is written: no dialog
                        // appears and the track's status is left unchanged.
                        ErrorLogger.log("Failed to get download");
                    }

                    @Override
                    public void onDetails(ArrayList<VideoDetails> videoDetails)
                    {
                        super.onDetails(videoDetails);

                        // Details are matched to videos by id, not by position; a video with no
                        // matching entry keeps whatever duration and view count it already had.
                        for (Video vid : videos)
                        {
                            for (VideoDetails extra : videoDetails)
                            {
                                if (vid.getId().equals(extra.getId()))
                                {
                                    vid.setDuration(extra.getDuration());
                                    vid.setViewCount(extra.getViewCount());
                                    break;
                                }
                            }
                        }

                        showVideoDialog(videos);
                    }
                });
            }
        });
    }

    private void showVideoDialog(ArrayList<Video> videos)
    {
        // Create recycler view
        final LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.dialog_custom_downloads, null, false);

        // Create & initialize adapter
        VideoListAdapter adapter = new VideoListAdapter(context, videos);
        // One loader per video runs concurrently; each completion refreshes the whole list, so
        // thumbnails appear in whatever order they finish.
        for (Video vid : videos)
        {
            ThumbnailLoader loader = new ThumbnailLoader(adapter);
            loader.execute(vid);
        }

        // Layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        view.setLayoutManager(layoutManager);
        view.setAdapter(adapter);

        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose video..");
        builder.setView(view);

        // show() displays the dialog and returns it, so it can be handed to the adapter below.
        final AlertDialog dialog = builder.show();

        // The adapter needs the dialog so it can dismiss it after a row is clicked.
        adapter.setDialog(dialog);
        adapter.setListener(new VideoSelectListener()
        {
            @Override
            public void onVideoSelected(Video video)
            {
                // Delete the old file and set status 0 before the broadcast, so listeners see the track as
                // restarted before the service receives it.
                track.delete();

                track.setStatus(0);
                broadcastTrackUpdate();

                // Start download
                ArrayList<TrackData> list = new ArrayList<>();
                // A one-element list, since the service takes a list of TrackData.
                list.add(new TrackData(track, video));

                startDownloadService(list);

                // Trigger completion listener
                if (callback != null)
                {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Sends a local broadcast of event type 1 carrying the track in its current state; only
     * receivers registered within this app get it.
     */
    private void broadcastTrackUpdate()
    {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        if (manager != null)
        {
            Intent intent = new Intent("com.vallavel.spotifydownloader.action.event");
            intent.putExtra("com.vallavel.spotifydownloader.extras.eventType", 1);
            intent.putExtra("com.vallavel.spotifydownloader.extras.updated_track", track);

            manager.sendBroadcast(intent);
        }
    }

    /**
     * Starts DownloadService with the start action, the tracks to download and the playlist they
     * belong to.
     */
    private void startDownloadService(ArrayList<TrackData> list)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.vallavel.spotifydownloader.service.start");
        intent.putParcelableArrayListExtra("com.vallavel.spotifydownloader.extras.tracks", list);
        intent.putExtra("com.vallavel.spotifydownloader.extras.playlist", playlist);

        context.startService(intent);
    }

    /**
     * Receives the video of the row the user clicked; VideoListAdapter calls it.
     */
    interface VideoSelectListener
    {
        void onVideoSelected(Video video);
    }

    /**
     * Called once after a video is chosen and the download service has been started; not called on
     * an empty search or when details fail.
     */
    public interface CompletionListener
    {
        void onComplete();
    }
}
