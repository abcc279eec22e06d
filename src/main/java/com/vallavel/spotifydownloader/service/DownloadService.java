/*
 * Runs a foreground service that downloads a queue of tracks one at a time and reports each step
 * through notifications and local broadcasts. A start intent merges new TrackData into the pending
 * queue and the tracks list, then shows the foreground notification, which calls downloadNext.
 * downloadNext takes the head of the queue only while no download is running. Every terminal
 * callback of downloadTrack (token error, error, finished) clears currentTrackData and calls
 * downloadNext again, so the chain runs until the queue is empty; then a summary notification is
 * posted and the service stops. Other intents stop the work or ask for the current state.
 */
package com.vallavel.spotifydownloader.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.vallavel.spotifydownloader.R;
import com.vallavel.spotifydownloader.general.DownloadApi;
import com.vallavel.spotifydownloader.general.ErrorLogger;
import com.vallavel.spotifydownloader.general.Playlist;
import com.vallavel.spotifydownloader.general.RemoteConfig;
import com.vallavel.spotifydownloader.general.Track;
import com.vallavel.spotifydownloader.general.TrackData;
import com.vallavel.spotifydownloader.general.Video;
import com.vallavel.spotifydownloader.tracks.TracksActivity;

import java.util.ArrayList;

public class DownloadService extends Service {

    /**
     * Queue of downloads not yet started. downloadNext removes from index 0, so items run in the
     * order they were added, and entries equal to ones already queued are skipped when merging.
     */
    private ArrayList<TrackData> pendingTrackData;
    /**
     * Every track requested while this service lives, used as the total for progress text and kept
     * in sync with status changes. Entries are never removed, so the list grows across start
     * intents.
     */
    private ArrayList<Track> tracks;
    /**
     * Assigned on each onStartCommand; until then every broadcast helper does nothing because it
     * checks this for null.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Builder for the ongoing notification with id 1. updateForegroundProgress reuses it, so
     * startForegroundNotification must run before any progress update.
     */
    private NotificationCompat.Builder foregroundBuilder;
    /**
     * Builder for the per-track notification with id 3; showFetchingNotification recreates it for
     * each track, and showDownloadingNotification needs it non-null.
     */
    private NotificationCompat.Builder fetchBuilder;

    private Playlist playlist;
    /**
     * Counts only successful downloads, so the summary can read 7/10 when three tracks failed.
     */
    private int completedCount = 0;

    /**
     * Builds the ongoing notification, whose tap reopens TracksActivity for the current playlist
     * with its parent stack. It then promotes the service to the foreground and tries to start the
     * next download.
     */
    private void startForegroundNotification() {
        foregroundBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Downloading " + tracks.size() + " tracks")
                .setContentText("(0/" + tracks.size() + ") 0%")
                .setAutoCancel(false)
                .setTicker("Starting download...");

        Intent resultIntent = new Intent(this, TracksActivity.class);
        resultIntent.putExtra("com.vallavel.spotifydownloader.extras.playlist", playlist);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(TracksActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT lets a later start replace the playlist extra in
        // the same pending intent.
        PendingIntent resultPending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        foregroundBuilder.setContentIntent(resultPending);

        startForeground(1, foregroundBuilder.build());

        // If a download is already running this only refreshes progress, since downloadNext starts
        // nothing while currentTrackData is set.
        downloadNext();
    }

    /**
     * Does nothing until showFetchingNotification has created fetchBuilder; progress is a
     * percentage from 0 to 100.
     */
    private void updateProgressNotification(int progress) {
        if(fetchBuilder != null) {
            fetchBuilder.setProgress(100, progress, false).setContentText(progress + "%");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(3, fetchBuilder.build());
        }
    }

    /**
     * Sends event type 1 to local listeners, carrying the track with its new status.
     */
    private void broadcastTrackUpdate(Track track) {
        if(broadcaster != null) {
            Intent intent = new Intent("com.vallavel.spotifydownloader.action.event");
            intent.putExtra("com.vallavel.spotifydownloader.extras.eventType", 1);
            intent.putExtra("com.vallavel.spotifydownloader.extras.updated_track", track);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The passed track may be a different object from the equal entry in tracks, for example one
     * parcelled through a later start intent. Both the argument and every equal list entry
     * therefore get the status.
     */
    private void setTrackStatus(Track track, int status) {
        track.setStatus(status);
        for (Track t1 : tracks) {
            if (track.equals(t1)) {
                t1.setStatus(status);
            }
        }
    }

    /**
     * Non-null exactly while a track is in flight. downloadNext uses it to keep downloads one at a
     * time, and every terminal callback must reset it before calling downloadNext.
     */
    private TrackData currentTrackData;

    /**
     * Marks the track with status 1, then obtains an access token before asking DownloadApi for
     * the file. Completion, failure and token errors all come back through the callbacks below,
     * which decide whether the queue continues.
     */
    private void downloadTrack(final Track track, final Video video) {
        setTrackStatus(track, 1);
        broadcastTrackUpdate(track);

        currentTrackData = new TrackData(track, video);

        ErrorLogger.log("Downloading " + track.toString() + " - " + video.getId() + "...");

        DownloadApi.ensureAccessToken(this, new DownloadApi.AccessTokenCallback() {
            @Override
            public void onTokenReady() {
                ErrorLogger.log("Granted now downloading");
                // The fetching notification appears only once the token is ready. It becomes a
                // progress bar when the server reports ready.
                DownloadService.this.showFetchingNotification(track.getName());

                // Only the first artist is sent, so getArtists must not be empty.
                DownloadApi.downloadFile(DownloadService.this, track.getFileName(), video.getId(), track.getName(), track.getArtists().get(0), track.getAlbum(), track.getImageUrl(), new DownloadApi.DownloadListener() {

                    @Override
                    public void onServerReady() {
                        DownloadService.this.showDownloadingNotification(track.getName());
                    }

                    @Override
                    public void onProgress(int progress) {
                        DownloadService.this.updateProgressNotification(progress);
                    }

                    @Override
                    public void onError(boolean startedDownload) {
                        // Partial output is removed before either retrying or giving up, so a
                        // retry starts without leftover data.
                        if(track.hasPartialFile()) {
                            track.deletePartialFile();
                        }

                        ErrorLogger.log("Error downloading track..." + startedDownload);

                        // A download is retried on the other server only if it had already started
                        // and the remote flag is on. The same listener is passed, so results
                        // arrive in these same callbacks with currentTrackData still set.
                        if(startedDownload && RemoteConfig.getBoolean("use-alternative-server", false)) {
                            DownloadApi.downloadFromAlternativeServer(DownloadService.this, track.getFileName(), video.getId(), track.getName(), track.getArtists().get(0), track.getAlbum(), track.getImageUrl(), this);
                        } else {
                            // Status -1 records the failure, and the queue moves on to the next
                            // track rather than stopping.
                            setTrackStatus(track, -1);
                            broadcastTrackUpdate(track);
                            DownloadService.this.cancelFetchNotification();

                            currentTrackData = null;

                            ErrorLogger.log("Non started download " + track.getName());
                            DownloadService.this.downloadNext();
                        }
                    }

                    @Override
                    public void onFinished(boolean success, boolean cancelled) {
                        DownloadService.this.cancelFetchNotification();
                        currentTrackData = null;

                        // There are three outcomes. Success counts the track and raises the stored
                        // downloads_count. Failure without cancellation cleans up and shows a
                        // toast. Cancellation does nothing more, because stopDownloads has already
                        // reset the track and stopped the service.
                        if(!cancelled && success) {
                            setTrackStatus(track, 2);
                            broadcastTrackUpdate(track);
                            DownloadService.this.completedCount++;

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DownloadService.this.getApplicationContext());
                            // Read-then-write of the stored total: a stored 41 becomes 42. apply
                            // writes asynchronously.
                            long totalDownloads = sharedPreferences.getLong("downloads_count", 0);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putLong("downloads_count", totalDownloads + 1);
                            editor.apply();

                            ErrorLogger.log("Called onFinished");

                            DownloadService.this.downloadNext();
                        } else if(!success && !cancelled) {
                            if(track.hasPartialFile()) {
                                track.deletePartialFile();
                            }

                            setTrackStatus(track, -1);
                            broadcastTrackUpdate(track);

                            Toast.makeText(DownloadService.this, "Failed to download " + track.getName() + ". Check your internet connection", Toast.LENGTH_SHORT).show();
                            ErrorLogger.log("Non finished download " + track.getName());
                            DownloadService.this.downloadNext();

                        } else {
                            ErrorLogger.log("Cancelled download " + track.getName());
                        }
                    }
                });
            }

            @Override
            public void onTokenError(int code) {
                ErrorLogger.log("Error " + code);
                setTrackStatus(track, -1);
                broadcastTrackUpdate(track);
                currentTrackData = null;
                DownloadService.this.downloadNext();
            }
        });
    }


    /**
     * Replaces fetchBuilder with an ongoing notification titled with the track name. Id 3 is
     * shared with the progress updates and with cancelFetchNotification.
     */
    private void showFetchingNotification(String trackName) {
        fetchBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Fetching " + trackName)
                .setAutoCancel(false)
                .setOngoing(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(3, fetchBuilder.build());
    }

    /**
     * Cancels the running download, deletes its partial file and sets its status back to 0. It
     * then sends the finished event and stops the service; pending items stay in the list but are
     * not started.
     */
    private void stopDownloads() {
        if(currentTrackData != null) {
            DownloadApi.cancelDownload();

            if(currentTrackData.track.hasPartialFile()) {
                currentTrackData.track.deletePartialFile();
            }

            setTrackStatus(currentTrackData.track, 0);
            broadcastTrackUpdate(currentTrackData.track);
        }
        broadcastFinished();
        stopSelf();
    }

    /**
     * Turns the id 3 notification into a determinate progress bar at 0%. It must follow
     * showFetchingNotification because it reuses fetchBuilder.
     */
    private void showDownloadingNotification(String trackName) {
        fetchBuilder.setContentTitle("Downloading " + trackName).setContentText("0%").setProgress(100, 0, false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(3, fetchBuilder.build());
    }

    /**
     * Continues the queue or wraps it up. With items left, it refreshes the foreground progress
     * and, if nothing is running, removes and starts the head item. With an empty or absent queue,
     * it posts the summary, sends the finished event and stops the service.
     */
    private void downloadNext() {
        if(pendingTrackData != null && pendingTrackData.size() > 0) {
            updateForegroundProgress();

            // While a track is running nothing is started here; that track's callback will call
            // downloadNext again.
            if(currentTrackData == null) {
                TrackData data = pendingTrackData.get(0);
                pendingTrackData.remove(0);

                downloadTrack(data.track, data.video);
            }
        } else {
            ErrorLogger.log("Finished downloading tracks");
            String contentText = "Finished downloading tracks";

            if (tracks != null) {
                // For example, 8 successes out of 10 requested tracks gives "Downloaded 8/10
                // tracks".
                contentText = "Downloaded " + completedCount + "/" + tracks.size() + " tracks";
            }

            NotificationCompat.Builder builderFin = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Spotify Downloader")
                    .setContentText(contentText)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true);

            Intent resultIntent = new Intent(this, TracksActivity.class);
            resultIntent.putExtra("com.vallavel.spotifydownloader.extras.playlist", playlist);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(TracksActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builderFin.setContentIntent(resultPending);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 2 keeps the summary separate from the foreground notification id 1 and the
            // per-track id 3.
            notificationManager.notify(2, builderFin.build());

            broadcastFinished();

            stopSelf();
        }
    }

    /**
     * Event type 4 answers an update request when nothing is downloading.
     */
    private void broadcastIdle() {
        if(broadcaster != null) {
            Intent intent = new Intent("com.vallavel.spotifydownloader.action.event");
            intent.putExtra("com.vallavel.spotifydownloader.extras.eventType", 4);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Event type 2 tells listeners the queue has ended, either by running out or through
     * stopDownloads.
     */
    private void broadcastFinished() {
        if(broadcaster != null) {
            Intent intent = new Intent("com.vallavel.spotifydownloader.action.event");
            intent.putExtra("com.vallavel.spotifydownloader.extras.eventType", 2);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Event type 3 sends the whole tracks list, with the current status of each entry.
     */
    private void broadcastPendingTracks() {
        if(broadcaster != null) {
            Intent intent = new Intent("com.vallavel.spotifydownloader.action.event");
            intent.putExtra("com.vallavel.spotifydownloader.extras.eventType", 3);
            intent.putParcelableArrayListExtra("com.vallavel.spotifydownloader.extras.pending_tracks", tracks);
            broadcaster.sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Counts finished tracks as requested minus still queued, minus one more if a download is
     * running. It then shows that count and its percentage.
     */
    private void updateForegroundProgress() {
        // Tracks already processed; the one currently downloading does not count yet
        int successCount = tracks.size() - pendingTrackData.size();

        if(currentTrackData != null) {
            successCount--;
        }
        // Example: 10 tracks, 7 pending and none running gives 3, so 3/10 rounds to 30 and the
        // text reads (3/10) 30%. tracks is never empty here, because every queued item's track was
        // added to it.
        int progress = Math.round(((float) successCount / (float) tracks.size()) * 100f);
        foregroundBuilder.setProgress(100, progress, false);
        foregroundBuilder.setContentText("(" + successCount + "/" + tracks.size() + ") " + progress + "%");
        // Calling startForeground again with the same id 1 re-posts the updated notification.
        startForeground(1, foregroundBuilder.build());
    }

    private void cancelFetchNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(3);
    }

    /**
     * Every command first captures the broadcaster so the helpers can send events; the action then
     * picks the work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        broadcaster = LocalBroadcastManager.getInstance(this);

        if(intent != null) {
            switch (intent.getAction()) {
                case "com.vallavel.spotifydownloader.service.start":
                    ArrayList<TrackData> trackData = intent.getParcelableArrayListExtra("com.vallavel.spotifydownloader.extras.tracks");
                    playlist = intent.getParcelableExtra("com.vallavel.spotifydownloader.extras.playlist");

                    // Both lists are created once and kept, so a second start during a download
                    // appends to the running queue instead of replacing it.
                    if(pendingTrackData == null) {
                        pendingTrackData = new ArrayList<>();
                    }
                    for(TrackData data : trackData) {
                        if(!pendingTrackData.contains(data)) {
                            pendingTrackData.add(data);
                        }
                    }

                    if(tracks == null) {
                        tracks = new ArrayList<>();
                    }
                    for(TrackData data : trackData) {
                        if(!tracks.contains(data.track)) {
                            tracks.add(data.track);
                        }
                    }

                    // Rebuilds the foreground notification with the new total, then calls
                    // downloadNext.
                    startForegroundNotification();
                    break;
                case "com.vallavel.spotifydownloader.service.stop":
                    stopDownloads();
                    break;
                case "com.vallavel.spotifydownloader.action.ask_for_update":
                    if(currentTrackData != null) {
                        broadcastTrackUpdate(currentTrackData.track);
                    } else {
                        broadcastIdle();
                    }
                    break;
                // Replies with the full track list so a newly opened screen can show every status.
                case "com.vallavel.spotifydownloader.action.ask_for_initial_data":
                    broadcastPendingTracks();
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
