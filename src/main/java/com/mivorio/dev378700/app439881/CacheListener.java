package com.mivorio.dev378700.app439881;

/**
 * Implemented by the cache service. Its Listener hears of each change of a cache item.
 */
public interface CacheListener {
    interface Listener {
        void onCacheItemEvent(String key, CacheItem.CacheState state);
    }
}
