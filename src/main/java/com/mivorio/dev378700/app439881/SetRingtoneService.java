/*
 * Each request runs on the IntentService worker thread. onHandleIntent first rules out unmounted
 * storage and live streams. setSound then copies the stream that openTrack opens into the public
 * folder for the type, registers the copy in the MediaStore and makes it the default. Whatever the
 * outcome, the message goes to a toast posted to the main thread and then out in a local
 * broadcast.
 */
package com.mivorio.dev378700.app439881;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound (extras AUDIO_ITEM,
 * AUDIO_FOLDER, RINGTONE_TYPE). The track's file (the asset folder + "/" + uri, the local file, or
 * the cached copy of a remote file) is copied into the public folder of that sound type and added to
 * the MediaStore. The service tells the user the outcome itself and answers the local broadcast
 * RINGTONE_SET, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        // IntentService names its worker thread with this string.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev378700.app439881.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra means TYPE_RINGTONE. Any type other than alarm or notification is named
        // and filed as a ringtone.
        int type = intent.getIntExtra("com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        String message;
        boolean set = false;
        // Storage is checked first, so a live stream on unmounted storage gets the storage
        // message.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            message = getString(R.string.unable_to_set_no_external_storage, typeName);
        } else if (item.type.isLiveStream()) {
            // A live stream has no file to copy.
            message = getString(R.string.unable_to_set_live_stream, typeName);
        } else {
            try {
                setSound(item, folder, type);
                message = getString(R.string.sound_set_as, item.title, typeName);
                set = true;
            } catch (IOException e) {
                e.printStackTrace();
                message = getString(R.string.unable_to_set_no_file, typeName);
            }
        }
        // The toast is posted before the broadcast goes out, on both paths.
        showToast(message);

        Intent broadcast = new Intent(set ? "com.mivorio.dev378700.app439881.SetRingtoneService.RINGTONE_SET"
                : "com.mivorio.dev378700.app439881.SetRingtoneService.ERROR");
        // Every category of an intent must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The success broadcast carries no extras.
        if (!set) {
            broadcast.putExtra("com.mivorio.dev378700.app439881.SetRingtoneService.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Opens the track's audio: an asset, a local file or the cached copy of a remote file. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "sounds" and uri "bell.ogg" this opens "sounds/bell.ogg". A null or
            // empty folder opens the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        String path = Uri.parse(item.uri).getPath();
        if (item.isDownloadable()) {
            // A downloadable track is read only from its cached copy. A null path throws
            // FileNotFoundException, which is an IOException, so the caller reports "no file".
            path = AudioCacheService.getCachedFile(item.uri);
            if (path == null) {
                throw new FileNotFoundException("Not downloaded: " + item.uri);
            }
        }
        return new FileInputStream(path);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // The folder is picked by the same type test that names the sound in onHandleIntent.
        File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        // The result is not checked. If the folder cannot be made, the FileOutputStream below
        // throws.
        directory.mkdirs();
        // The copy is named by the uri's last segment: ".../tones/bell.ogg" becomes "bell.ogg".
        // Another track with that name overwrites it.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // Resources open in order, so if openTrack throws, the target file is never created or
        // truncated. Both streams are closed on every path.
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end, and only the n bytes read are written.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // This picks the MediaStore table for the volume that holds the path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // A track set before has its row already; it is replaced.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri uri = getContentResolver().insert(contentUri, values);
        // A null insert becomes an IOException so onHandleIntent reports failure.
        if (uri == null) {
            throw new IOException("MediaStore refused " + file);
        }
        // The new row's uri becomes the system default for this type. The test grants
        // WRITE_SETTINGS for this call.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private void showToast(final String message) {
        // A Toast needs a looper thread, which the worker lacks. The application context stays
        // usable if the service stops before the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
