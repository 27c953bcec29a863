package com.mivorio.dev378700.app439881;

/**
 * Status of a live stream as its server's status page reports it. {@link #empty()} is one
 * shared instance, compared by identity, for "no status".
 */
public final class TrackInfo2
{
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream is online. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    TrackInfo2(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackInfo2 empty()
    {
        return EMPTY;
    }

    /** What the stream is playing now; never null. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
