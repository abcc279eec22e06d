/*
 * Downloads an app update through the system DownloadManager while showing a foreground
 * notification, then offers the file for installation. onStartCommand posts the foreground
 * notification and enqueues the request, storing its id. A receiver registered in onCreate hears
 * download completion and looks up that id. It then posts either an install notification built
 * from the local file or a failure notice. Both outcomes stop the service, and onDestroy
 * unregisters the receiver.
 */
package com.vallavel.spotifydownloader.service;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.vallavel.spotifydownloader.R;
import com.vallavel.spotifydownloader.general.ErrorLogger;
import com.vallavel.spotifydownloader.main.MainActivity;

import java.io.File;
import java.util.List;

public class UpdateService extends Service {

    /**
     * Id returned by enqueue. The receiver filters its query by it, so only the latest enqueued
     * request is examined.
     */
    private long downloadId;
    /**
     * Inner, non-static receiver so it can read downloadId; it stays registered for the whole
     * service lifetime.
     */
    private DownloadCompleteReceiver downloadCompleteReceiver = new DownloadCompleteReceiver();

    private void showUpdateProgressNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Spotify Downloader")
                .setContentText("Downloading update...")
                .setAutoCancel(false)
                .setTicker("Downloading update...");

        // Id 12 keeps this notification apart from the result notifications 10 and 11.
        startForeground(12, builder.build());
    }

    /**
     * The base URL comes from the download.api.url system property, with a built-in default, and
     * update/download is appended. The file is saved in the public Downloads folder as the given
     * name plus .apk, so a name of app-2 becomes app-2.apk.
     */
    private void enqueueUpdateDownload(String fileName) {
        Uri uri = Uri.parse(System.getProperty("download.api.url", "http://203.0.113.10:3000/api/") + "update/download");
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(fileName)
                .setDescription("Spotify Downloader Update")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + ".apk");
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = downloadManager.enqueue(request);
    }

    /**
     * Builds an install notification whose tap opens the downloaded file with a view intent of the
     * given MIME type, then stops the service.
     */
    private void openDownloadedUpdate(String uriString, String mimetype) {
        Uri data = Uri.parse(uriString);

        if(data != null) {
            // file:// URIs cannot be shared on Android N and later, so go through the FileProvider
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "file".equals(data.getScheme())) {
                String pathPrefix = "file://";
                if (uriString.substring(0, pathPrefix.length()).matches(pathPrefix)) {
                    uriString = uriString.substring(pathPrefix.length());
                }
                ErrorLogger.log(uriString);
                data = FileProvider.getUriForFile(this, "com.vallavel.spotifydownloader.provider", new File(uriString));
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(data, mimetype);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            // Grants read and write access on the URI to every package with an activity able to
            // handle the intent, so whichever one the notification opens can read the file.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                ErrorLogger.log(packageName);
                grantUriPermission(packageName, data, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            NotificationCompat.Builder builderFin = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Spotify Downloader")
                    .setContentText("Update downloaded. Click here to install the update")
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(10, builderFin.build());
        }

        // Runs even when no URI was parsed, in which case no notification is shown.
        stopSelf();
    }

    /**
     * Posts the id 11 notification leading back to MainActivity, then stops the service.
     */
    private void showFailureNotification() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        NotificationCompat.Builder builderFin = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Spotify Downloader")
                .setContentText("Failed to download the update")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(11, builderFin.build());
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered at creation so the receiver exists before any download is enqueued; onDestroy
        // must unregister this same instance.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadCompleteReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing. The file name extra serves as both the request title and
        // the saved file name.
        if(intent != null) {
            String fileName = intent.getStringExtra("com.vallavel.spotifydownloader.extras.fileName");
            showUpdateProgressNotification();
            enqueueUpdateDownload(fileName);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Looks up the stored id. An empty cursor means no record, so it returns without
            // stopping the service; statuses other than successful or failed are ignored.
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = manager.query(query);
            c.moveToFirst();

            if(c.isAfterLast()) {
                c.close();
                return;
            }
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = c.getInt(columnIndex);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // The local URI and media type are passed on to build the install intent.
                String downloadLocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String downloadMimeType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

                openDownloadedUpdate(downloadLocalUri, downloadMimeType);
                ErrorLogger.log("Successfully downloaded the update");
            } else if(status == DownloadManager.STATUS_FAILED) {
                showFailureNotification();
                ErrorLogger.log("Failed to download the update");
            }

            c.close();
        }
    }
}
