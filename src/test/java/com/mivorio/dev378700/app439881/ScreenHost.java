package com.mivorio.dev378700.app439881;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the audio screens under Robolectric, as a device does it: AudioService and
 * AudioCacheService to bind, each started service run, a decoder that knows the tracks (a second
 * long each), mounted external storage and a MediaStore.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    final AudioService audio;
    final AudioCacheService cache;

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // An asset is a range of the APK: its offset names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, "media");
        audio = bind(AudioService.class, "com.mivorio.dev378700.app439881.audio.action.START");
        cache = bind(AudioCacheService.class, "com.mivorio.dev378700.app439881.AudioCache.action.START");
    }

    private <T extends Service> T bind(Class<T> type, String action) {
        T service = Robolectric.setupService(type);
        services.put(type.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /** Runs the main looper, background tasks and each service started, until all is quiet. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        for (int quiet = 0; quiet < 10; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(20);
                continue;
            }
            quiet = 0;
            Service service = services.get(intent.getComponent().getClassName());
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            }
        }
    }
}
