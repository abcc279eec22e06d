/*
 * Checks the app's deserializers through a Gson built the way the API classes build theirs. Each
 * test feeds fromJson small JSON texts that leave out fields, to show which absences give null,
 * which give an empty or -1 marker, and which throw. Gson wraps every registered JsonDeserializer
 * in a TreeTypeAdapter, so these inputs reach the deserializers as parsed trees. They do not cover
 * a JSON null.
 */
package com.vallavel.spotifydownloader;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vallavel.spotifydownloader.general.Playlist;
import com.vallavel.spotifydownloader.general.PlaylistDeserializer;
import com.vallavel.spotifydownloader.general.Track;
import com.vallavel.spotifydownloader.general.TrackDeserializer;
import com.vallavel.spotifydownloader.general.UpdateInfo;
import com.vallavel.spotifydownloader.general.UpdateInfoDeserializer;
import com.vallavel.spotifydownloader.general.Video;
import com.vallavel.spotifydownloader.general.VideoDeserializer;
import com.vallavel.spotifydownloader.general.VideoDetails;
import com.vallavel.spotifydownloader.general.VideoDetailsDeserializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The answers' optional and required fields, read through Gson as the API classes read them. */
@RunWith(RobolectricTestRunner.class)
public class DeserializersTest {
    /**
     * Each deserializer is registered for the class it builds, so fromJson of that class goes
     * through it.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Playlist.class, new PlaylistDeserializer())
            .registerTypeAdapter(Track.class, new TrackDeserializer())
            .registerTypeAdapter(Video.class, new VideoDeserializer())
            .registerTypeAdapter(VideoDetails.class, new VideoDetailsDeserializer())
            .registerTypeAdapter(UpdateInfo.class, new UpdateInfoDeserializer())
            .create();

    @Test
    public void aTrackNeedsItsWrapperNameLengthAndAlbumButNoArtistsOrImages() {
        // Without the "track" wrapper the result is null rather than an exception.
        assertNull(gson.fromJson("{\"name\": \"x\"}", Track.class));
        // A missing artists field gives an empty list, an empty images array a null image URL, and
        // 61000 ms is 61 s, shown as 1:01.
        Track bare = gson.fromJson("{\"track\": {\"name\": \"Song\", \"duration_ms\": 61000, \"album\": {\"name\": \"A\", \"images\": []}}}", Track.class);
        assertTrue(bare.getArtists().isEmpty());
        assertNull(bare.getImageUrl());
        assertEquals("1:01", bare.getDetails());
        // With the album missing, reading must throw.
        assertThrows(RuntimeException.class, () -> gson.fromJson("{\"track\": {\"name\": \"Song\", \"duration_ms\": 1}}", Track.class));
    }

    @Test
    public void aPlaylistWithoutItsOwnerThrows() {
        // Every field except the owner is present, so the owner alone is required here.
        assertThrows(RuntimeException.class, () -> gson.fromJson("{\"id\": \"p\", \"name\": \"P\", \"tracks\": {\"total\": 1}}", Playlist.class));
    }

    @Test
    public void aSearchResultWithoutAnIdObjectIsNullAndOneWithoutASnippetIsBlank() {
        // An id given as a plain string instead of an object yields null.
        assertNull(gson.fromJson("{\"id\": \"plain\"}", Video.class));
        // With no snippet, title and thumbnail URL fall back to empty strings, not null.
        Video bare = gson.fromJson("{\"id\": {\"videoId\": \"v\"}}", Video.class);
        assertEquals("", bare.getTitle());
        assertEquals("", bare.getThumbnailUrl());
    }

    @Test
    public void missingVideoDetailsFallBackToMarkers() {
        // -1 marks both a missing duration and a missing view count.
        VideoDetails bare = gson.fromJson("{\"id\": \"v\"}", VideoDetails.class);
        assertEquals(-1, bare.getDurationMillis());
        assertEquals(-1, bare.getViewCount());
        // PT1H2M3S is 3600 + 120 + 3 = 3723 s, so 3723000 ms. The view count arrives as the string
        // "12" and is read as a number.
        VideoDetails full = gson.fromJson("{\"id\": \"v\", \"contentDetails\": {\"duration\": \"PT1H2M3S\"}, \"statistics\": {\"viewCount\": \"12\"}}", VideoDetails.class);
        assertEquals(3723000, full.getDurationMillis());
        assertEquals(12, full.getViewCount());
    }

    @Test
    public void anUpdateNeedsAnObjectWithAllThreeFields() {
        // A JSON array is not an object: the result is null, not an exception.
        assertNull(gson.fromJson("[1]", UpdateInfo.class));
        // An object with only code, lacking the name and changelog, throws.
        assertThrows(RuntimeException.class, () -> gson.fromJson("{\"code\": 16}", UpdateInfo.class));
    }
}
