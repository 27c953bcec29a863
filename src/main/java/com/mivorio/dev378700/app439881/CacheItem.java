package com.mivorio.dev378700.app439881;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a remote track, whether its downloaded file is kept,
 * the full path of that file and the saved playback position.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean keep;
    public String fileName = "";
    /** The playback position to resume from, in milliseconds. */
    public int progress;

    /** An entry for a key the map does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
