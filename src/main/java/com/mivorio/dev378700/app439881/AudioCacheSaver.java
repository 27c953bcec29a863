/*
 * Writes the cache file that AudioCacheLoader reads back, and its notification builder is shared
 * by the loader and updater for their own foreground notices. Requests are handled one at a time
 * on the IntentService worker thread, and the outcome goes out only as a local broadcast.
 */
package com.mivorio.dev378700.app439881;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under extra.FILENAME (AudioCacheService.registerCacheMap) to that
 * file in the app's files folder, and answers AudioCacheSaver.broadcast.SAVED or ERROR with the
 * filename. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the saver, loader and updater show while they work. */
    static Notification notification(Context context) {
        // setOngoing keeps the user from dismissing the notice while the work runs, and the
        // "audio_cache" channel id is the same for all three services.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_updating))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The saver uses its own notification id, so its notice does not replace the loader's or
        // updater's.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FILENAME");
        // A name with no registered map leaves map null, so the reply is ERROR and no file is
        // opened or truncated.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.mivorio.dev378700.app439881.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the file's earlier content, and try-with-resources closes the
            // stream even when writeTo throws.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                action = "com.mivorio.dev378700.app439881.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // An I/O failure keeps the ERROR action; the exception is only printed.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev378700.app439881.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
