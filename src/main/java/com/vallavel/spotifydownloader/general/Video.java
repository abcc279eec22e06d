/*
 * Carries one video search result through the app and across Parcels. Duration and view count are
 * filled in later through their setters. The Parcel holds the four constructor strings, then
 * duration and viewCount, and the private Parcel constructor reads them in that order. The Bitmap
 * thumbnail stays in memory only.
 */
package com.vallavel.spotifydownloader.general;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video search result as VideoDeserializer reads it. Duration (ISO 8601) and view count arrive
 * later from the details request: "" and -1 until then. The thumbnail is not parcelled.
 */
public class Video implements Parcelable {
    private String id;
    private String title;
    private String channel;
    private String thumbnailUrl;
    private String duration = "";
    private long viewCount = -1;
    /**
     * Null until setThumbnail, and null again in any Video rebuilt from a Parcel.
     */
    private Bitmap thumbnail;

    public Video(String id, String title, String channel, String thumbnailUrl) {
        this.id = id;
        this.title = title;
        this.channel = channel;
        this.thumbnailUrl = thumbnailUrl;
    }

    private Video(Parcel in) {
        // Read order must match the write order in writeToParcel.
        this(in.readString(), in.readString(), in.readString(), in.readString());
        // These two overwrite the field defaults with what was written, so the "" and -1 markers
        // survive a round trip unchanged.
        duration = in.readString();
        viewCount = in.readLong();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getChannel() {
        return channel;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public long getViewCount() {
        return viewCount;
    }

    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(channel);
        dest.writeString(thumbnailUrl);
        dest.writeString(duration);
        // writeLong pairs with readLong, so view counts beyond the int range keep their value.
        dest.writeLong(viewCount);
    }

    public static Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
