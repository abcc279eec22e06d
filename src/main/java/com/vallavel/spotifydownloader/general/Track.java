/*
 * Describes one track and maps it to an MP3 file in the shared Music directory. The mere existence
 * of that file answers both isDownloaded and hasPartialFile. toString supplies the file name, so
 * changing its format changes every track's file name. status is parcelled after the constructor
 * fields but left out of equals and hashCode.
 */
package com.vallavel.spotifydownloader.general;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * A playlist track as TrackDeserializer reads it. Status: 0 none, 1 downloading, 2 downloaded, -1
 * failed. The track's file is "artists - name.mp3" in the public Music directory; DownloadApi
 * writes straight into it, so a partial download is that same file.
 */
public class Track implements Parcelable {
    private String name;
    private int durationMillis;
    private ArrayList<String> artists;
    private String album;
    private String imageUrl;
    /**
     * 0 after the public constructor. It changes only through setStatus or a parcel.
     */
    private int status;

    public Track(String name, int durationMillis, ArrayList<String> artists, String album, String imageUrl) {
        this.name = name;
        this.durationMillis = durationMillis;
        this.artists = artists;
        this.album = album;
        this.imageUrl = imageUrl;
    }

    private Track(Parcel in) {
        // Read order must match the write order in writeToParcel.
        this(in.readString(), in.readInt(), in.createStringArrayList(), in.readString(), in.readString());
        status = in.readInt();
    }

    public String getName() {
        return name;
    }

    public int getDurationMillis() {
        return durationMillis;
    }

    public ArrayList<String> getArtists() {
        return artists;
    }

    public String getAlbum() {
        return album;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The length as m:ss, for example 200000 ms gives "3:20".
     */
    public String getDetails() {
        // Integer division drops leftover milliseconds, so 61999 ms counts as 61 s and shows as
        // 1:01.
        int seconds = durationMillis / 1000;
        // Locale.US keeps the digits ASCII in any device locale, and %02d pads seconds: 65 s gives
        // "1:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public String getFileName() {
        // For artists [A, B] and name Song the file is "A, B - Song.mp3".
        return toString() + ".mp3";
    }

    private File getFile() {
        // Resolved afresh on every call, so each check reads the disk as it is at that moment.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), getFileName());
    }

    public boolean isDownloaded() {
        return getFile().exists();
    }

    public void delete() {
        // The boolean result of File.delete is discarded, so a file that could not be deleted, or
        // did not exist, goes unreported.
        getFile().delete();
    }

    public boolean hasPartialFile() {
        // True whenever the file exists, whether the download finished or not.
        return isDownloaded();
    }

    public void deletePartialFile() {
        delete();
    }

    /**
     * The search query, the filter text and the start of each row: "artist1, artist2 - name".
     */
    @Override
    public String toString() {
        // An empty artists list joins to "", so the text then starts with " - ".
        return TextUtils.join(", ", artists) + " - " + name;
    }

    /**
     * Parcelled copies must match the list entries, so the content is compared, not the status.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Track)) return false;
        Track track = (Track) o;
        return durationMillis == track.durationMillis && Objects.equals(name, track.name)
                && Objects.equals(artists, track.artists) && Objects.equals(album, track.album)
                && Objects.equals(imageUrl, track.imageUrl);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal tracks hash alike whatever their status.
        return Objects.hash(name, durationMillis, artists, album, imageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(durationMillis);
        // writeStringList pairs with createStringArrayList in the Parcel constructor.
        dest.writeStringList(artists);
        dest.writeString(album);
        dest.writeString(imageUrl);
        dest.writeInt(status);
    }

    public static Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
