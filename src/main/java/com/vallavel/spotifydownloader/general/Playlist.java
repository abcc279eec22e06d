/*
 * Holds one playlist's id, name, owner and track count, and lets it pass between Android
 * components as a Parcel. writeToParcel writes the four constructor fields and then saved as an
 * int, 1 or 0. The private Parcel constructor reads them back in the same order through the public
 * constructor.
 */
package com.vallavel.spotifydownloader.general;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A playlist as PlaylistDeserializer reads it. Only the track count is kept, not the tracks. The
 * saved flag marks entries of the "playlists" preference and travels with the parcel.
 */
public class Playlist implements Parcelable {
    private String id;
    private String name;
    private String owner;
    private int totalTracks;
    /**
     * False after the public constructor. Only setSaved or a parcel carrying 1 makes it true.
     */
    private boolean saved;

    public Playlist(String id, String name, String owner, int totalTracks) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.totalTracks = totalTracks;
    }

    private Playlist(Parcel in) {
        // Read order must match the write order in writeToParcel.
        this(in.readString(), in.readString(), in.readString(), in.readInt());
        // Any int other than 1 reads back as false.
        saved = in.readInt() == 1;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public int getTotalTracks() {
        return totalTracks;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    @Override
    public int describeContents() {
        // No file descriptors among the fields, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(owner);
        dest.writeInt(totalTracks);
        dest.writeInt(saved ? 1 : 0);
    }

    /**
     * Android finds this field by the name CREATOR to rebuild Playlists and Playlist arrays from a
     * Parcel.
     */
    public static Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
