package com.mivorio.dev378700.app439881;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev378700.app439881.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads through AudioCacheService's intents from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the tests build.
     */
    private static final String P = "com.mivorio.dev378700.app439881.";
    /**
     * The content only has to arrive byte for byte. The server labels it audio/ogg.
     */
    private static final byte[] AUDIO = "OggS not really audio".getBytes();
    /**
     * The receiver fills this on the main looper, and await reads it after idling that looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets a slow reply run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.ogg", ex -> reply(ex, "audio/ogg", AUDIO, 0));
        server.createContext("/page.ogg", ex -> reply(ex, "text/html", "<html></html>".getBytes(), 0));
        // 128 KB in 1 KB chunks with a 20 ms pause is 128 pauses, about 2.6 s, which is time
        // enough to cancel.
        server.createContext("/slow.ogg", ex -> reply(ex, "audio/ogg", new byte[128 * 1024], 20));
        server.createContext("/cut.ogg", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/ogg");
            // A length of 0 makes the reply chunked. The throw below means the last chunk is never
            // sent, so the client sees a cut-off body.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(AUDIO);
            ex.getResponseBody().flush();
            throw new IllegalStateException("the connection drops before the last chunk");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ERROR", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // The filter lists CATEGORY_DEFAULT so broadcasts carrying that category match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The map is registered before the service is built. setCurrentFile then selects it by the
        // same name.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile("audio_cache.dat");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sends the body in 1 KB chunks, pausing pauseMillis after each. */
    private static void reply(HttpExchange exchange, String type, byte[] body, int pauseMillis) throws IOException {
        // Headers must be set before sendResponseHeaders, which sends them.
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length must match the bytes written. For the 21-byte AUDIO the loop writes
        // once, 21 bytes.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < body.length; i += 1024) {
                out.write(body, i, Math.min(1024, body.length - i));
                out.flush();
                // A pause of 0 leaves the fast paths without a delay.
                Thread.sleep(pauseMillis);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    /** The next started service of that class. */
    private Intent started(Class<?> type) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so started services of other
        // classes before the match are dropped. It returns null once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    private Intent await(String action) throws InterruptedException {
        // This polls up to 500 times with 10 ms sleeps, about 5 s. Idling the main looper delivers
        // the local broadcasts. It returns the first match in the list, so a test awaiting the
        // same action twice must clear the list first.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            for (Intent broadcast : broadcasts) {
                if (broadcast.getAction().equals(P + "AudioCache.broadcast." + action)) {
                    return broadcast;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    /** Sends DOWNLOAD as the screens do and returns the request the service gave FileDownloader. */
    private Intent download(String name) {
        // The service gets start id 1 directly, and the FileDownloader start it makes is recorded
        // by the shadow application.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", base + name), 0, 1);
        return started(FileDownloader.class);
    }

    private void runDownloader(Intent request) {
        // handleIntent runs onHandleIntent at once on the test thread.
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
    }

    @Test
    public void downloadWritesTheFileAndTheSavedMapKnowsIt() throws Exception {
        String uri = base + "/tone.ogg";
        runDownloader(download("/tone.ogg"));
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

        // The last download done, the service saves its map; it is loaded again from the file.
        Robolectric.buildIntentService(AudioCacheSaver.class, started(AudioCacheSaver.class)).create().handleIntent();
        // Registering the name again and running AudioCacheLoader on the saved file checks that
        // the entry survives the file round trip.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat")).create().handleIntent();
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(loaded.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, loaded.getState(uri));
        assertEquals(path, loaded.getFile(uri));
    }

    @Test
    public void htmlAndNotFoundAreRefusedWithTheErrorBroadcast() throws Exception {
        // These are three failures: a text/html reply, a path with no context (the server answers
        // 404) and a body cut off mid-stream.
        for (String name : new String[]{"/page.ogg", "/missing.ogg", "/cut.ogg"}) {
            // This is cleared so await does not return the ERROR of the previous name.
            broadcasts.clear();
            runDownloader(download(name));
            assertEquals(base + name, await("ERROR").getStringExtra(P + "extra.FILE"));
            assertEquals(CacheState.ERROR, service.getItem(base + name).state);
            assertFalse(new File(service.getFilePath(base + name)).exists());
        }
    }

    @Test
    public void aRequestWithoutExtrasIsAnsweredWithAnError() {
        List<Intent> errors = new ArrayList<>();
        // This is FileDownloader's own ERROR action, not the AudioCache one.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        runDownloader(new Intent(app, FileDownloader.class));
        shadowOf(getMainLooper()).idle();
        // A request with no extras gives exactly one error broadcast, delivered by the idle above.
        assertEquals(1, errors.size());
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        String uri = base + "/slow.ogg";
        final Intent request = download("/slow.ogg");
        // get() instead of handleIntent leaves onHandleIntent to the worker thread while the test
        // thread cancels.
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File part = new File(service.getFilePath(uri) + ".part");
        // The ".part" file shows the download has begun. The wait is about 5 s at most.
        for (int i = 0; i < 500 && !part.exists(); i++) {
            Thread.sleep(10);
        }

        // Cancelling makes the service start FileDownloader again. That intent goes to the running
        // downloader with start id 2, and the worker must then end within 1 s.
        service.cancelDownload(uri);
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        worker.join(1000);
        assertFalse(worker.isAlive());
        // Idling delivers the broadcasts that leave the item CANCELLED.
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(part.exists());
    }

    @Test
    public void deleteRemovesTheFileAndItsEntry() throws Exception {
        String uri = base + "/tone.ogg";
        runDownloader(download("/tone.ogg"));
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        // DELETE uses start id 2, after the DOWNLOAD sent with id 1.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri), 0, 2);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }
}
