package com.mivorio.dev378700.app439881;

import android.net.Uri;

import com.mivorio.dev378700.app439881.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the track's uri. Every change of an item is told to
 * cacheListener. When more items than the capacity are held, the oldest is dropped, its kept file
 * deleted and the deletion told to mapListener. The saver, loader and updater services write and
 * read the items with writeTo and readFrom, so the methods are synchronized.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder of the downloaded files; AudioCacheService sets it when it starts. */
    static String directory = "";

    CacheListener.Listener cacheListener;
    MapListener mapListener;
    private final int capacity;
    private LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public interface MapListener {
        void onCacheFile(String key, String file, boolean success);
    }

    public AudioCacheMap(int capacity, MapListener listener) {
        this.capacity = capacity;
        mapListener = listener;
    }

    /** The item of key, made when missing. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    private void add(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() > capacity) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            File file = new File(entry.getValue().fileName);
            if (entry.getValue().keep && file.exists() && mapListener != null) {
                mapListener.onCacheFile(entry.getKey(), file.getPath(), file.delete());
            }
        }
    }

    private void changed(String key, CacheItem item) {
        if (cacheListener != null) {
            cacheListener.onCacheItemEvent(key, item.state);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setState(String key, CacheState state) {
        CacheItem item = item(key);
        item.state = state;
        changed(key, item);
    }

    public synchronized void setKeep(String key, boolean keep) {
        CacheItem item = item(key);
        item.keep = keep;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = item(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void updateItem(String key, int progress, CacheState state) {
        CacheItem item = item(key);
        item.progress = progress;
        item.state = state;
        changed(key, item);
    }

    /** True while the item's downloaded file is kept, whatever its state. */
    public synchronized boolean isCached(String key) {
        return getItem(key).keep;
    }

    /** The full path of the item's file, or "". */
    public synchronized String getFile(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFile(String key, String path) {
        CacheItem item = item(key);
        item.fileName = path;
        changed(key, item);
    }

    /** A path in the directory for the key's file, named after the uri's last segment. */
    public String createFile(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized String getDisplayName(String key) {
        String file = getFile(key);
        return file.length() > 0 ? new File(file).getName() : key;
    }

    /** Takes over all items of other; on a clash other's item wins. */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.copyItems().entrySet()) {
            items.remove(entry.getKey());
            add(entry.getKey(), entry.getValue());
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> copyItems() {
        return new LinkedHashMap<>(items);
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(items);
        objects.flush();
    }

    @SuppressWarnings("unchecked")
    public static AudioCacheMap readFrom(InputStream in) throws IOException, ClassNotFoundException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.items = (LinkedHashMap<String, CacheItem>) new ObjectInputStream(in).readObject();
        return map;
    }
}
