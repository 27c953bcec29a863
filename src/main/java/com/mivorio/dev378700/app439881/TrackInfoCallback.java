package com.mivorio.dev378700.app439881;

/**
 * Listener of {@link AssetInfoTask} and {@link LocalInfoTask}, called on the UI thread.
 */
public interface TrackInfoCallback
{
    /**
     * @param trackInfo the tags read, or null if track info load failed or the track has no tags
     */
    void onTrackInfo(TrackInfo trackInfo);
}
