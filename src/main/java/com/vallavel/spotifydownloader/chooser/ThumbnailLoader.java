/*
 * Fetches one video's thumbnail off the main thread, stores the bitmap on that video, then has the
 * adapter rebind its rows so the image appears. Any failure is printed and leaves the thumbnail
 * unset, but the refresh still runs.
 */
package com.vallavel.spotifydownloader.chooser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.vallavel.spotifydownloader.general.Video;

import java.io.InputStream;
import java.net.URL;

class ThumbnailLoader extends AsyncTask<Video, Void, Void>
{
    private VideoListAdapter adapter;

    ThumbnailLoader(VideoListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    protected Void doInBackground(Video... params)
    {
        // Only the first argument is used, so each task handles exactly one video.
        Video video = params[0];

        try
        {
            InputStream inputStream = (InputStream) new URL(video.getThumbnailUrl()).getContent();
            Bitmap image = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            video.setThumbnail(image);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);

        adapter.notifyDataSetChanged();
    }
}
