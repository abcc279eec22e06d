/*
 * Shows search-result videos as RecyclerView rows, one per list entry, each with title, channel,
 * formatted duration, view count and thumbnail. The adapter keeps the caller's list itself, so
 * thumbnails set on those videos show after notifyDataSetChanged. The dialog and the select
 * listener are set after construction; until then, a click neither calls back nor dismisses
 * anything.
 */
package com.vallavel.spotifydownloader.chooser;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavel.spotifydownloader.R;
import com.vallavel.spotifydownloader.general.Video;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;

/**
 * Rows for the search results. A click hands the row's video to listener and then dismisses dialog.
 */
class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder>
{
    private Context context;
    /**
     * The same list that was passed in, not a copy; its size is the row count.
     */
    private ArrayList<Video> videos;
    /**
     * Null until setDialog is called; clicks check it before dismissing.
     */
    private AlertDialog dialog;
    private VideoChooser.VideoSelectListener listener;

    VideoListAdapter(Context context, ArrayList<Video> videos)
    {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public VideoListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VideoListAdapter.ViewHolder holder, int position)
    {
        bind(holder, position);
    }

    @Override
    public int getItemCount()
    {
        return videos.size();
    }

    void setDialog(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    void setListener(VideoChooser.VideoSelectListener listener)
    {
        this.listener = listener;
    }

    /**
     * Inflates one row with the parent's context and attachToRoot false, since RecyclerView
     * attaches the row itself.
     */
    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_custom_videos, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Fills the row for position i. It runs on every bind, including rebinds after a thumbnail
     * arrives, so every field is set again each time.
     */
    public void bind(ViewHolder holder, int i)
    {
        Resources res = this.context.getResources();

        final Video video = videos.get(i);

        // Set values
        String duration = "N/A";

        // Duration is parsed as an ISO 8601 period, and other text throws from parsePeriod. Hours
        // are shown only when there are any: "PT4M5S" gives "04:05", "PT75M" gives "75:00", and
        // "PT1H2M3S" gives "1:02:03".
        if (!video.getDuration().isEmpty())
        {
            Period period = ISOPeriodFormat.standard().parsePeriod(video.getDuration());
            duration = period.getHours() > 0 ? period.getHours() + ":" : "";
            duration += (period.getMinutes() < 10 ? "0" + period.getMinutes() : "" + period.getMinutes()) + ":";
            duration += period.getSeconds() < 10 ? "0" + period.getSeconds() : "" + period.getSeconds();
        }

        // A view count of -1 is shown as "N/A"; any other value is grouped for the default locale,
        // so 1234567 shows as "1,234,567" in an English locale.
        String views = "N/A";

        if (video.getViewCount() != -1)
        {
            views = "" + NumberFormat.getNumberInstance().format(video.getViewCount());
        }

        // Each text goes through a string resource that takes the value as its format argument.
        holder.titleText.setText(res.getString(R.string.custom_text_title, video.getTitle()));
        holder.channelText.setText(res.getString(R.string.custom_text_channel, video.getChannel()));
        holder.durationText.setText(res.getString(R.string.custom_text_duration, duration));
        holder.viewsText.setText(res.getString(R.string.custom_text_views, views));

        // Without a thumbnail yet, the image is cleared, so a recycled row shows no other video's,
        // until ThumbnailLoader triggers a rebind.
        holder.thumbnail.setImageBitmap(video.getThumbnail());

        // Set click listener
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Send callback
                if (listener != null)
                {
                    listener.onVideoSelected(video);
                }

                // Hide dialog
                if (dialog != null)
                {
                    // The listener runs first, then the dialog is dismissed.
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Holds the five child views found once when a row is inflated, so binding does not search the
     * row again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleText;
        TextView channelText;
        TextView durationText;
        TextView viewsText;
        ImageView thumbnail;

        ViewHolder(View itemView)
        {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.custom_text_title);
            channelText = (TextView) itemView.findViewById(R.id.custom_text_channel);
            durationText = (TextView) itemView.findViewById(R.id.custom_text_duration);
            viewsText = (TextView) itemView.findViewById(R.id.custom_text_views);
            thumbnail = (ImageView) itemView.findViewById(R.id.custom_img_thumb);
        }
    }
}
