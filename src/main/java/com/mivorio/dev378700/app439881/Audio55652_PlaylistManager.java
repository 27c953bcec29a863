package com.mivorio.dev378700.app439881;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents in order on one worker thread. It reports
 * results through local broadcasts and a status stored in shared preferences.
 */
public class Audio55652_PlaylistManager extends IntentService {
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and can be read by other classes
     * between intents.
     */
    private static Playlist sharedPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audio55652_PlaylistManager() {
        super("Audio55652_PlaylistManager");
    }
    static Intent buildLoadIntent(Context context, String str) {
        // The explicit component means only this service receives the intent.
        Intent intent = new Intent("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.LOAD", null, context, com.mivorio.dev378700.app439881.Audio55652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", str);
        // Intents built here carry 0, so they skip the staleness check. A LOAD intent without this
        // extra falls back to one day in onHandleIntent.
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }
    private Playlist loadPlaylist(String str, long l) {
        Playlist playlist2;
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(this.loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long l2 = System.currentTimeMillis();
                this.loader.load(this, str);
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // a non-positive maximum age disables the staleness check
                    long l4 = l2 - this.loader.timestamp;
                    // With the one-day default of 86400000, a file written 25 hours earlier gives
                    // l4 = 90000000, which is more than l, so the result is STALE and null is
                    // returned. A timestamp later than now gives a negative l4 and also counts as
                    // stale.
                    if(l > 0 && (l4 < 0 || l4 > l)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist2 = this.loader.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist2);
                    playlist = playlist2;
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2) {
                e2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        Object obj = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager", 0);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws if the stored text is not a constant name. writeStatusPref always
            // stores name(), so the value round-trips.
            obj = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", ((PlaylistStatus)obj).name()));
        }
        return ((PlaylistStatus)obj);
    }
    public static String getKeyPrefix() {
        return "com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.";
    }
    static void setSharedPlaylist(Playlist playlist) {
        Audio55652_PlaylistManager.sharedPlaylist = playlist;
    }
    private void savePlaylist(Playlist playlist, String str) {
        // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
        // with an error broadcast.
        if(playlist != null && str != null) {
            if(!"".equals(str)) {
                this.setStatus(PlaylistStatus.SAVING);
                this.loader = new Playlist.PlaylistLoader(playlist);
                if(this.loader == null) {
                    return;
                }
                else {
                    try {
                        this.loader.save(this, str);
                        this.setStatus(PlaylistStatus.SAVED);
                        this.broadcastPlaylistSaved(str);
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(str, null);
    }
    /**
     * The field feeds the broadcasts and onDestroy. The preference lets other components query the
     * status through the static helpers without a service instance.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.writeStatusPref("STATUS", playlistStatus);
    }
    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }
    private void writeStatusPref(String str, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager", 0);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(str, playlistStatus.name());
                // commit writes synchronously, so the stored status is already visible to
                // readStatus before any broadcast that follows.
                editor.commit();
            }
        }
    }
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status name tells receivers which stage failed.
        intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS", this.status.name());
        if(str != null) {
            intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", str);
        }
        if(str2 != null) {
            intent.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    static Playlist getSharedPlaylist() {
        return Audio55652_PlaylistManager.sharedPlaylist;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = com.mivorio.dev378700.app439881.Audio55652_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = com.mivorio.dev378700.app439881.Audio55652_PlaylistManager.readStatus(contextWrapper);
        // An expansion in progress counts as loading, and in isSaving as saving too.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = com.mivorio.dev378700.app439881.Audio55652_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // While SAVING, a running loader is not cancelled, so a save in progress is not cut short.
        // The expander is cancelled in every status.
        if(this.status != PlaylistStatus.SAVING) {
            if(this.loader != null) {
                if(this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(this.expander != null) {
            if(this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String str = intent.getAction();
            if("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.LOAD".equals(str)) {
                this.setStatus(PlaylistStatus.LOADING);
                str = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME");
                if(str != null && !"".equals(str)) {
                    // default maximum age is one day
                    Playlist playlist = this.loadPlaylist(str, intent.getLongExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                    // Cancellation of the service, the loader or the expander discards any result
                    // and reports CANCELLED_LOADING.
                    if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The shared playlist is set before the broadcast, so receivers
                                // calling getSharedPlaylist get the new one.
                                com.mivorio.dev378700.app439881.Audio55652_PlaylistManager.sharedPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", str);
                                broadcast.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME", str);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(str, null);
                        return;
                    }
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(str, null);
                return;
            }
            else if("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.EXPAND".equals(str)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the shared playlist. With none set, it ends in ERROR_EXPANDING
                // with no id.
                Playlist playlist = Audio55652_PlaylistManager.sharedPlaylist;
                if(playlist != null) {
                    str = playlist.id;
                    Object obj = null;
                    // All four array ids are required. A missing extra leaves 0, which is never a
                    // valid resource id.
                    int filesId = intent.getIntExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if(this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if(playlist != null) {
                            Resources resources = this.getResources();
                            if(resources != null) {
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if(this.expander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    this.expander.author = playlist.author;
                                    this.expander.description = playlist.description;
                                    this.expander.artwork = playlist.artwork;
                                    this.expander.link = playlist.link;
                                    Playlist expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                    obj = expanded;
                                }
                            }
                        }
                    }
                    if(this.expander == null || !this.expander.isCancelled()) {
                        if (obj != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (obj != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                Audio55652_PlaylistManager.sharedPlaylist = ((Playlist) obj);
                                broadcast.putExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.PLAYLIST_ID", ((Playlist)obj).id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, and its SAVED or
                            // ERROR_SAVING status replaces EXPANDED.
                            if (saveAfterExpanding) {
                                this.savePlaylist(((Playlist) obj), filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, str);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, str);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            else if("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.SAVE".equals(str)) {
                this.setStatus(PlaylistStatus.SAVING);
                // This saves whatever the shared playlist holds at this moment, possibly null.
                this.savePlaylist(com.mivorio.dev378700.app439881.Audio55652_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.mivorio.dev378700.app439881.PlaylistManager.extra.FILENAME"));
                return;
            }
            if("com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.CANCEL".equals(str)) {
                return;
            }
            else {
                return;
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // Cancellation is handled here, not in onHandleIntent, because IntentService queues
        // intents and runs them one at a time on a worker thread. A CANCEL handled there would
        // only run after the current job finished, which is why the flags read by the worker are
        // volatile. The cancelled flag is never reset, so it holds for the rest of this service
        // instance. The CANCEL intent is still queued by super and then ignored by onHandleIntent.
        if(intent != null && "com.mivorio.dev378700.app439881.Audio55652.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }
}
