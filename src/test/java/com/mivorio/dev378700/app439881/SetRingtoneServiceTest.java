/*
 * Runs SetRingtoneService as an IntentService under Robolectric against a fake MediaStore provider
 * and collects the local broadcasts it answers with. Each test sends one item with a ringtone type
 * through setSound, then checks what the provider was given, the copied file, the default sound
 * RingtoneManager now holds, and the reply actions in order.
 */
package com.mivorio.dev378700.app439881;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix shared by the service's action and extra names.
     */
    private static final String P = "com.mivorio.dev378700.app439881.SetRingtoneService.";
    /**
     * The actions of the received replies, in arrival order.
     */
    private final List<String> replies = new ArrayList<>();
    private Application app;
    private Media media;

    /** The device's MediaStore, as far as the service uses it. */
    public static class Media extends ContentProvider {
        /**
         * The values passed to the last insert; null while nothing has been inserted.
         */
        ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Row id 7 is the value the asset test later reads back from the default notification
            // URI.
            return ContentUris.withAppendedId(uri, 7);
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The provider is registered under "media", the authority of MediaStore's content URIs, so
        // the service's inserts reach it.
        media = Robolectric.setupContentProvider(Media.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter matches only if it holds every category the intent carries, so adding DEFAULT
        // also admits replies sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the work on the test thread, and the looper is idled afterwards
        // because LocalBroadcastManager delivers on the main thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesTheNotificationSound() throws Exception {
        // An asset named tone.ogg with TYPE_NOTIFICATION must be copied byte for byte into a
        // directory named for notifications, inserted as row 7, made the default notification
        // sound and answered with a single RINGTONE_SET.
        setSound(new AudioItem("tone.ogg", "Tone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        File copy = new File(media.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
        assertArrayEquals(app.getAssets().open("tone.ogg").readAllBytes(), Files.readAllBytes(copy.toPath()));
        assertEquals(7, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
        assertEquals(List.of(P + "RINGTONE_SET"), replies);
    }

    @Test
    public void aLiveStreamIsRefused() {
        // A live stream set as the alarm must insert nothing and get a single ERROR reply.
        setSound(new AudioItem("http://127.0.0.1:8000/live", "Live", "", AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_ALARM);

        assertNull(media.inserted);
        assertEquals(List.of(P + "ERROR"), replies);
    }
}
