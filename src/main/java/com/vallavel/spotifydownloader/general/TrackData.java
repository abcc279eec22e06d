/*
 * Pairs a Track with its matched Video and carries the pair between Android components as a
 * Parcelable.
 */
package com.vallavel.spotifydownloader.general;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackData implements Parcelable {
    public Track track;
    public Video video;

    public TrackData(Track track, Video video){
        this.track = track;
        this.video = video;
    }

    private TrackData(Parcel in) {
        // Reads must follow writeToParcel's order, track then video, or the two fields are read
        // from each other's data.
        track = in.readParcelable(Track.class.getClassLoader());
        video = in.readParcelable(Video.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(track, flags);
        dest.writeParcelable(video, flags);
    }

    /**
     * Android looks up this static CREATOR to rebuild TrackData objects and arrays from a Parcel.
     */
    public static Creator<TrackData> CREATOR = new Creator<TrackData>() {
        @Override
        public TrackData createFromParcel(Parcel in) {
            return new TrackData(in);
        }

        @Override
        public TrackData[] newArray(int size) {
            return new TrackData[size];
        }
    };
}
