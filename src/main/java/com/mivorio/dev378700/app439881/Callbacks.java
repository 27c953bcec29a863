package com.mivorio.dev378700.app439881;

/**
 * Listener types of the track-info lookups.
 */
public interface Callbacks
{
    /**
     * Listener of {@link RemoteInfoTask}, called on the UI thread. After an error the task still
     * calls onTrackInfo with {@link TrackInfo2#empty()}, so the screen can close its progress
     * dialog.
     */
    interface AudioSelectionListener
    {
        void onTrackInfo(TrackInfo2 info);

        /**
         * @param url  the stream address whose status page failed
         * @param code one of RemoteInfoTask's TRACKINFO_* codes; -1 and -3 mean asking that
         *             address again is of no use
         */
        void onError(String url, int code);
    }
}
