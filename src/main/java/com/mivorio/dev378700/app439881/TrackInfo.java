package com.mivorio.dev378700.app439881;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an asset or local track. Missing tags are "". The retriever has no key for
 * description, narrator and recorder, so they stay "".
 */
public final class TrackInfo
{
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public String composer = "";
    public String description = "";
    public String narrator = "";
    public String recorder = "";

    /**
     * Reads the tags from a retriever whose data source is set; null when it holds none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        info.composer = tag(retriever, MediaMetadataRetriever.METADATA_KEY_COMPOSER);
        String all = info.title + info.artist + info.album + info.year + info.genre + info.composer;
        return all.length() > 0 ? info : null;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
