/*
 * Each load request runs on the IntentService worker thread, and the service stays in the
 * foreground using the saver's notification. The result goes out only as a local broadcast, so
 * callers learn the outcome by listening for the three actions.
 */
package com.mivorio.dev378700.app439881;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map of extra.FILENAME from the app's files folder, registers it with
 * AudioCacheService.registerCacheMap and answers AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND
 * or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_loader_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FILENAME");
        String action = "com.mivorio.dev378700.app439881.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        // A null filename skips the lookup, so the reply is FILE_NOT_FOUND with a null FILENAME
        // extra.
        File file = filename != null ? getFileStreamPath(filename) : null;
        if (file != null && file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                // registerCacheMap is called only after readFrom returns, so a failed read never
                // registers anything for this name.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(in));
                action = "com.mivorio.dev378700.app439881.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                action = "com.mivorio.dev378700.app439881.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev378700.app439881.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back, false when the request lacked it.
        broadcast.putExtra("com.mivorio.dev378700.app439881.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev378700.app439881.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
