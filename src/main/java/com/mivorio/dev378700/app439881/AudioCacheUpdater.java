package com.mivorio.dev378700.app439881;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev378700.app439881.CacheItem.CacheState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a finished download in a cache file that is not the current one (action SET_DOWNLOADED,
 * extras AUDIO_CACHE_FILENAME, KEY, PATH) and saves that file. It answers
 * AudioCacheUpdater.broadcast.SAVED or ERROR with the request's extras, so AUTOPLAY and
 * AUTOPLAY_INTENT come back too.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev378700.app439881.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.KEY");
        String action = "com.mivorio.dev378700.app439881.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The registered map is the newest; otherwise the file's, or a new one.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            File file = getFileStreamPath(filename);
            if (map == null && file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    map = AudioCacheMap.readFrom(in);
                }
            } else if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setFile(key, intent.getStringExtra("com.mivorio.dev378700.app439881.extra.PATH"));
            map.setKeep(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            action = "com.mivorio.dev378700.app439881.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
