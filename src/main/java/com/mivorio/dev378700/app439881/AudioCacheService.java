/*
 * Runs a bound and started Android service that keeps audio download records in a current cache
 * map, one of many maps a static registry holds by cache filename. It starts FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater through intents and handles their local
 * broadcast replies in four inner receivers, which onCreate registers and onDestroy unregisters.
 * Item changes stamp lastChangeTime and successful saves stamp lastSaveTime, so comparing the two
 * shows whether the map needs saving. Each started download raises a foreground notification and a
 * counter. When the counter drops back to zero after a tracked reply, the map is saved if modified
 * and the notification is removed.
 */
package com.mivorio.dev378700.app439881;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev378700.app439881.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public item method delegates to cacheMap and falls back to a neutral value once onDestroy
 * has set it to null; the receivers read and write the same fields on the main thread.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so nothing
     * here works before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When non-null, it receives each item event after the STATUS_CHANGE broadcast for that event
     * has been sent.
     */
    private Listener listener;

    /**
     * Keys whose download this instance started, or saw reported as DOWNLOADING, and whose final
     * reply it has not yet handled; created lazily and set back to null whenever it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Name under which cacheMap is registered; it stays empty until setCurrentFile. It is the
     * default target for SAVE_CACHE and LOAD_CACHE and is stamped on download and cancel intents
     * so replies can be matched back to it.
     */
    private String currentFilename = "";
    /**
     * Name of the save in progress; startSaver refuses to start a second save for the same name,
     * and any saver reply for it resets it to empty.
     */
    private String savingFilename;
    /**
     * Name of the normal (non-merge) load in progress; loadFile refuses a duplicate start, and the
     * loader receiver accepts CANCELLED, FILE_NOT_FOUND and ERROR only for this name.
     */
    private String loadingFilename;
    /**
     * If non-empty when a saver reply for savingFilename arrives, this file is loaded then and the
     * field is cleared.
     */
    private String pendingFilename = "";
    /**
     * Both times come from System.currentTimeMillis: lastChangeTime on every item event or applied
     * load, and lastSaveTime only on a SAVED reply.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Foreground downloads not yet finished; incremented in showForegroundNotification and
     * decremented by tracked replies, then clamped at zero.
     */
    private int activeDownloads;

    /**
     * Static registry shared by every instance, created lazily as a ConcurrentHashMap; startSaver
     * registers a map under its name before starting the saver, and the public accessors let other
     * code look a map up by filename.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;

    /** The running instance, whose current cache file holds the downloads that AudioService plays. */
    private static AudioCacheService running;

    /**
     * The downloaded copy of fromUri in the running service's current cache file, or null when
     * there is none.
     */
    static String getCachedFile(String fromUri) {
        // The static field is read into a local once so that onDestroy clearing it cannot make the
        // later call run on null.
        AudioCacheService service = running;
        return service != null && service.isCached(fromUri) ? service.getFilePath(fromUri) : null;
    }

    /**
     * A null or empty filename is ignored; a null map removes the entry, so registerCacheMap(name,
     * null) unregisters name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration has created the registry, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the private preferences file named AudioCacheService, mode 0 being MODE_PRIVATE;
     * filename "a.cache" is looked up as key "notfound_a.cache", and the default is false.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * apply() writes the flag asynchronously. This class only ever sets it to true, so once a
     * filename is marked, mergeCacheFile skips it from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Passed to every map this service creates or adopts. A successful file operation becomes a
     * DELETED broadcast and a failed one becomes an ERROR broadcast with a localized message; in
     * both the first argument travels as the item key.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onCacheFile(String msg, String file, boolean success) {
            if (success) {
                broadcastDeleted(msg, file);
            } else {
                broadcastErrorMessage(msg, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Built when the service object is constructed, before onCreate. selectCacheFile and merge
     * loads replace it, and onDestroy sets it to null, which is why every accessor checks for
     * null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Installed as cacheListener on the current map. Every item event stamps lastChangeTime, so
     * isModified stays true until the next SAVED reply, and then reports the state name and key in
     * a STATUS_CHANGE broadcast.
     */
    private Listener itemListener = new Listener() {
        @Override
        public void onCacheItemEvent(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev378700.app439881.extra.STATUS", state.name());
            broadcast.putExtra("com.mivorio.dev378700.app439881.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onCacheItemEvent(key, state);
            }
        }
    };

    /**
     * Passed as the first AudioCacheMap constructor argument wherever this class creates a map.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Counts one active download per call. Each call uses the same notification id that PROGRESS
     * updates post to, so later progress replaces this notification instead of adding a new one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance, which lets bound clients call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so getCachedFile can reach this instance as soon as it exists;
        // onDestroy clears it.
        running = this;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        // Sets a static field, so the directory applies to every AudioCacheMap; downloads go under
        // the app's private files directory in audio_cache.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the id audio_cache matches the one
        // getNotificationBuilder uses, and low importance with lights, vibration and badge off
        // keeps progress updates quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY sentinel, so listeners are never attached to
        // the sentinel itself.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        cacheMap.cacheListener = itemListener;

        // Each receiver is built and registered only while its field is null, so a second onCreate
        // on the same object cannot register it twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev378700.app439881.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev378700.app439881.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev378700.app439881.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev378700.app439881.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev378700.app439881.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev378700.app439881.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev378700.app439881.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The in-progress name starts empty, so the first save of any non-empty name is
                // allowed.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev378700.app439881.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev378700.app439881.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev378700.app439881.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev378700.app439881.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev378700.app439881.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev378700.app439881.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * With no map registered under filename, this creates an empty map, registers it and starts a
     * load; on the LOADED reply for the current file this method runs again and takes whatever map
     * is then registered, handing the old current map to merge when they differ.
     * copyItemsFromCurrent is used only when a registered map exists.
     */
    private void selectCacheFile(String filename, boolean copyItemsFromCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.mapListener);
            cacheMap.cacheListener = itemListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // Rewires an adopted map's listeners, so its events reach this instance rather than
            // one that was destroyed.
            map.mapListener = this.mapListener;
            map.cacheListener = itemListener;
            if (copyItemsFromCurrent) {
                if (cacheMap != null && map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        // Set after the map swap, so the download and cancel intents sent from now on carry the
        // new name.
        currentFilename = filename;
    }

    /**
     * Returns START_NOT_STICKY, so the system does not restart the service after killing it unless
     * new start intents are waiting; START only starts the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.mivorio.dev378700.app439881.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev378700.app439881.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FILENAME");
                // An empty FILENAME extra falls back to currentFilename; if that is empty too,
                // startSaver rejects the empty name and nothing is saved.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev378700.app439881.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED, the save runs only when an item changed after the last
                // SAVED reply; without it, the current map is saved under the given name even when
                // it is not the current one.
                if (!onlyIfChanged || isModified()) {
                    saveFile(filename);
                }
            } else if (action.equals("com.mivorio.dev378700.app439881.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // Goes through loadFile, so a load already running for the same name is not
                // started again.
                loadFile(filename);
            } else if (action.equals("com.mivorio.dev378700.app439881.AudioCache.action.SET_ITEM")) {
                // Nothing is done for this action
            } else if (action.equals("com.mivorio.dev378700.app439881.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev378700.app439881.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT");
                // The boolean result of download is dropped here; the outcome reaches callers only
                // through broadcasts.
                download(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.mivorio.dev378700.app439881.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FROM_URI");
                deleteCached(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer instance has replaced this one in the static field.
        if (running == this) {
            running = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone and savingFilename has been reset to empty, so the
        // save can start but its reply is no longer handled by this instance.
        saveIfModified();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into a destroyed service.
            cacheMap.cacheListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Needs a non-empty name and a map, and skips a name whose save is already running; for
        // example, two SAVE_CACHE intents for "a" in a row start the saver once.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The saver receives only the filename, so the map is registered under that name
            // first; savingFilename is set before the start so the reply can be matched.
            registerCacheMap(filename, map);
            serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.FILENAME", filename);
            savingFilename = filename;
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    private void saveCurrentFile() {
        // With an empty currentFilename both registerCacheMap and startSaver do nothing.
        registerCacheMap(currentFilename, cacheMap);
        saveFile(currentFilename);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // ArraySet ignores duplicates, so a key added both in download and on its DOWNLOADING
            // reply is held once.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private boolean isModified() {
        // A strict comparison: a change at 2000 ms after a save at 1500 ms counts as modified, and
        // equal times do not.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfModified() {
        if (isModified()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * These four setters update the current map only and do nothing after onDestroy; the map's
     * item events then reach itemListener.
     */
    public void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public void updateItem(String fromUri, int progress, CacheState state) {
        if (cacheMap != null) {
            cacheMap.updateItem(fromUri, progress, state);
        }
    }

    public void setItemState(String fromUri, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public void setItemKeep(String fromUri, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(fromUri, keep);
        }
    }

    /**
     * Handles every downloader reply. A reply counts when its key is in the current map or it was
     * stamped with currentFilename, and the pending bookkeeping runs only when the key is pending
     * or stamped that way.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.AUDIO_CACHE_FILENAME");
            // True when the download belongs to the cache file currently in use
            boolean forceFilename = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev378700.app439881.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FROM_URI");
                // Marks the item as downloading and adds it to pending, so a download this
                // instance did not start still gets pending bookkeeping on its final reply.
                if (fromUri != null && fromUri.length() > 0 && (forceFilename || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.TO_PATH");

                    cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);

                    Intent fileBroadcast = new Intent();
                    fileBroadcast.setAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADING");
                    fileBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    fileBroadcast.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", fromUri);
                    fileBroadcast.putExtra("com.mivorio.dev378700.app439881.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(fileBroadcast);
                }
            }
            if ("com.mivorio.dev378700.app439881.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forceFilename || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.TO_PATH");

                        // Sets the keep flag before the state change, so the state event is
                        // reported with the flag already set.
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setState(fromUri, CacheState.DOWNLOADED);

                        // A download handed to AudioCacheUpdater below autoplays on its SAVED reply.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                        // With AUDIO_CACHE_FILENAME "a" while the current file is "b", this test
                        // fails and nothing plays here; a reply with no filename does autoplay. A
                        // cancelled PendingIntent throws CanceledException, which is ignored.
                        if (autoplay && (forceFilename || filename == null || filename.isEmpty())) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Unable to autoplay
                                }
                            }
                        }
                        // A tracked reply decrements the counter and removes the key; only when
                        // the counter reaches zero is the map saved if modified and the foreground
                        // notification removed. An untracked reply only broadcasts DOWNLOADED.
                        if (forceFilename || isPending(fromUri)) {
                            activeDownloads--;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(fromUri, toPath);
                            // The clamp stops the counter going below zero when a reply stamped
                            // with the current file arrives for a download this instance did not
                            // count.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(fromUri, toPath);
                        }
                    }
                    // Runs whether or not the current map had the key. If that key was pending and
                    // handled above, it is no longer pending, so the updater's later reply
                    // broadcasts DOWNLOADED again without touching the counter.
                    if (!forceFilename) {
                        String toPath = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.TO_PATH");
                        // Only a download stamped with some other non-empty cache file is handed
                        // on; one with no filename, or with no source or path, stops here.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.mivorio.dev378700.app439881.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The updater gets every extra of the downloader's reply,
                                // including AUTOPLAY and AUTOPLAY_INTENT, plus the cache filename,
                                // KEY and PATH its SAVED reply is read back from.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev378700.app439881.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forceFilename || cacheMap.hasItem(fromUri))) {
                    // Missing byte counts default to 0; both values are cast to int for
                    // setProgress.
                    long progress = intent.getLongExtra("com.mivorio.dev378700.app439881.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.mivorio.dev378700.app439881.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.TO_PATH");
                    if (path != null) {
                        String displayName = path;
                        // Shows only the last path segment; "/x/audio_cache/abc.mp3" shows
                        // "abc.mp3", a path with only backslashes is split on the last backslash,
                        // and a path with neither separator is shown whole.
                        int last = path.lastIndexOf('/');
                        if (last < 0)
                            last = path.lastIndexOf('\\');
                        if (last >= 0)
                            displayName = path.substring(last + 1);
                        Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) totalSize, (int) progress, false).build();
                        // Posting with the foreground notification's id updates that notification
                        // in place, and setOnlyAlertOnce keeps repeated updates silent.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    } else {
                        Notification notification = getNotificationBuilder().setContentText("").setProgress((int) totalSize, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev378700.app439881.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forceFilename || cacheMap.hasItem(fromUri))) {
                    // A cancel records the state and does the same pending and counter bookkeeping
                    // as DOWNLOADED, but sends no broadcast of its own.
                    cacheMap.setState(fromUri, CacheState.CANCELLED);
                    if (forceFilename || isPending(fromUri)) {
                        activeDownloads--;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev378700.app439881.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forceFilename || cacheMap.hasItem(fromUri))) {
                    // The state is recorded before the error broadcast; a reply without a message
                    // falls back to broadcastError, which carries no message and an empty key.
                    cacheMap.setState(fromUri, CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorBroadcast = new Intent();
                        errorBroadcast.setAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.ERROR");
                        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // As in broadcastErrorMessage, the downloader's message travels in
                        // ERROR_MESSAGE and the key in FILE.
                        errorBroadcast.putExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE", message);
                        errorBroadcast.putExtra("com.mivorio.dev378700.app439881.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorBroadcast);
                    } else {
                        broadcastError();
                    }
                    // Error replies finish a download like the others, so a failed last download
                    // still removes the notification.
                    if (forceFilename || isPending(fromUri)) {
                        activeDownloads--;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies only for the name in savingFilename; a reply for any other name is
     * ignored. Only SAVED stamps lastSaveTime, so after CANCELLED or ERROR isModified stays true
     * and the next saveIfModified tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev378700.app439881.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    // Cleared before the deferred load, so a save of the same name can start again
                    // straight away.
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        // loadFile already clears pendingFilename when it starts that load; this
                        // clear also covers the case where loadFile refused because the same name
                        // was already loading.
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev378700.app439881.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev378700.app439881.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A MERGE_AND_DELETE reply folds another cache file into the current
     * map and deletes that file, while a normal LOADED is applied only when it is for the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev378700.app439881.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // A merge reply naming the current file, or with no registered map under
                        // its name, changes nothing and sends no broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.mapListener = mapListener;
                                    map.cacheListener = itemListener;
                                    // The merged file's map takes over as the current map, after
                                    // the old current map has been handed to merge, and is
                                    // registered under the current name; its old registry entry is
                                    // removed below.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCacheMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's files
                                // directory; a file that no longer exists is skipped, and the
                                // delete result is dropped.
                                File file = getFileStreamPath(filename);
                                String fileName = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDelete(boolean success) {
                                            // The result of deleting the merged file is ignored
                                        }
                                    });
                                    task.execute(fileName);
                                }
                                // Marked not found whether or not a file was there to delete, so
                                // mergeCacheFile never asks for this name again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping the change makes isModified true, so the combined map is
                            // saved under the current name at the next saveIfModified.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED for a file that is no longer current is ignored. For the
                        // current one, selectCacheFile adopts the registered map and hands the
                        // pre-load map to merge, and the change stamp marks the result as needing
                        // a save.
                        if (filename.equals(currentFilename)) {
                            selectCacheFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev378700.app439881.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FILENAME");
                // Only a cancel for the load in progress is reported; loadingFilename is then
                // cleared so the same file can be loaded again.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev378700.app439881.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev378700.app439881.extra.MERGE_AND_DELETE", false);
                // A merge of a missing file only marks it, so later mergeCacheFile calls skip it
                // without a broadcast; a missing file on a normal load is reported as a generic
                // error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev378700.app439881.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev378700.app439881.extra.MERGE_AND_DELETE", false);
                // Errors while merging are dropped silently; only an error on the normal load in
                // progress is broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that belonged to another cache file.
     * Only SAVED autoplays and broadcasts DOWNLOADED; all three replies finish the pending
     * bookkeeping when the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app439881.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Unable to autoplay
                            }
                        }
                    }

                    // The key is removed from pending before the counter drops, and DOWNLOADED is
                    // broadcast whether or not the key was pending.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.mivorio.dev378700.app439881.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev378700.app439881.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once and reused, so setContentText on it changes later builds too; download resets the
     * text to empty before each new foreground notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * filename must be non-null, and an empty one is ignored. Switching away from a named file
     * saves it first and then selects the new one without copying items; when no file was named
     * yet, or onDestroy has run, the selection copies items from the current map, so records made
     * before any file was chosen carry over.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap == null || !filename.equals(currentFilename)) {
                if (cacheMap != null && currentFilename != null && currentFilename.length() > 0) {
                    saveCurrentFile();
                    selectCacheFile(filename, false);
                } else {
                    selectCacheFile(filename, true);
                }
            }
        }
    }

    /**
     * Starts a load with MERGE_AND_DELETE for another cache file; names already marked not found
     * and the current file are skipped. Its result arrives in AudioCacheLoaderReceiver.
     */
    public void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename) && !filename.equals(currentFilename)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.FILENAME", filename);
                serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    public boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    /**
     * These accessors read the current map and return empty or false fallbacks once onDestroy has
     * set it to null.
     */
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFile(fromUri);
        }
        return "";
    }

    public String getDisplayName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getDisplayName(fromUri);
        }
        return "";
    }

    /**
     * After onDestroy this returns CacheItem.empty() instead of null.
     */
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * False for a null key or when no download is pending, since the set is null whenever it
     * empties.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true if the item is already pending, already cached with its file present, or a
     * download was started. Returns false without a connection or for a null or empty fromUri. The
     * foreground notification and counter are set up only when a download is started.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending key returns true before the connection check, so a repeated request neither
        // starts a second download nor raises the counter again.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            String path = "";
            // With overwrite false, a cached entry whose file is gone falls through and is
            // downloaded again to a newly created path.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                path = cacheMap.getFile(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setState(fromUri, CacheState.READY);
                    Intent fileBroadcast = new Intent();
                    fileBroadcast.setAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.ALREADY_IN_CACHE");
                    fileBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    fileBroadcast.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", fromUri);
                    fileBroadcast.putExtra("com.mivorio.dev378700.app439881.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(fileBroadcast);
                    return true;
                }
            }

            // The connection is checked only after the cache lookup, so cached items are still
            // reported without a network.
            if (!NetworkUtils.isValidConnection()) {
                return false;
            }

            cacheMap.setState(fromUri, CacheState.QUEUED);

            File cacheDirectory = new File(cacheMap.getDirectory());
            // mkdirs is called every time; it leaves an existing directory as it is and its result
            // is not checked.
            cacheDirectory.mkdirs();
            // The path made by the map is stored on the item and read back for TO_PATH, so the
            // downloader writes to exactly the file the map records.
            path = cacheMap.createFile(fromUri);
            cacheMap.setFile(fromUri, path);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.TO_PATH", cacheMap.getFile(fromUri));
            downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY", autoplay);
            // Stamping currentFilename lets the replies be matched to the file that was current
            // when the download began, even if setCurrentFile switches before they arrive.
            downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloadIntent.putExtra("com.mivorio.dev378700.app439881.extra.OVERWRITE", false);
            ArrayList<String> invalid = new ArrayList<>();
            invalid.add("text/html");
            downloadIntent.putStringArrayListExtra("com.mivorio.dev378700.app439881.extra.UNACCEPTABLE_MIME_TYPES", invalid);
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The counter rises and the foreground notification appears before the download
            // service starts; the key joins pending right after, and the replies are handled later
            // on the main thread.
            showForegroundNotification(notification);
            startService(downloadIntent);
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Same as download with no overwrite and no autoplay.
     */
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false for a null or empty fromUri. Returns true for any
     * cached item, even when its path is empty. Deletion runs asynchronously, and the item is
     * updated only in the callback.
     */
    public boolean deleteCached(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getFile(fromUri);
                // The map is captured so that the asynchronous callback updates the map the item
                // was in, even if cacheMap is swapped before the delete finishes.
                final AudioCacheMap map = cacheMap;
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDelete(boolean success) {
                                if (success) {
                                    map.setKeep(fromUri, false);
                                    map.setState(fromUri, CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // When the file is already gone, the item is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setKeep(fromUri, false);
                        cacheMap.setState(fromUri, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item sends a cancel request; the state itself changes when the
     * downloader's CANCELLED reply arrives, which the stamped currentFilename lets match.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cacheMap.getState(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev378700.app439881.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev378700.app439881.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev378700.app439881.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Carries no message and an empty FILE extra, so receivers learn that something failed but not
     * which item.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev378700.app439881.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev378700.app439881.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for cancelled saves and loads; the extra holds the cache filename, not an item key.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev378700.app439881.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev378700.app439881.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for tracked and untracked downloads alike, from both the downloader and updater
     * receivers.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev378700.app439881.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A normal load only, without MERGE_AND_DELETE; a second request for the name already loading
     * is dropped. loadingFilename is set before the start so the loader's replies match it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.dev378700.app439881.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(serviceIntent);

            // Starting the deferred file directly makes it no longer deferred, so the saver
            // receiver will not load it a second time.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Sent both for a normal load of the current file and after a merge, where it carries the
     * merged file's name rather than the current one.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev378700.app439881.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev378700.app439881.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
