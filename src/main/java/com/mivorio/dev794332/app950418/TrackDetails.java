/*
 * Copies three text tags out of a MediaMetadataRetriever once, at construction; the fields never
 * change afterwards.
 */
package com.mivorio.dev794332.app950418;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of an audio file; a missing tag is null. Read by LocalFileTask and
 * RemoteTrackTask.
 */
final class TrackDetails {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags through a retriever whose data source is set. */
    TrackDetails(MediaMetadataRetriever retriever) {
        // extractMetadata yields null for an absent key, hence the null fields.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
