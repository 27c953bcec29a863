/*
 * Runs RemoteInfoTask and AssetInfoTask under Robolectric and records what they deliver.
 * RemoteInfoTask reports to an AudioSelectionListener, either stream info or an error URL and
 * code, and AssetInfoTask reports tags to a TrackInfoCallback. The run helper waits for the
 * background work, then idles the main looper so the callbacks have fired before any assert. The
 * remote tests answer from local HttpServers, and the asset test feeds Robolectric's metadata
 * shadow, keyed by a file range.
 */
package com.mivorio.dev378700.app439881;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * These four hold the values last delivered and stay null or 0 until a callback sets them.
     */
    private TrackInfo2 info;
    private TrackInfo tags;
    private String errorUrl;
    private int errorCode;

    private final Callbacks.AudioSelectionListener listener = new Callbacks.AudioSelectionListener() {
        @Override
        public void onTrackInfo(TrackInfo2 trackInfo) {
            info = trackInfo;
        }

        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
        }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            tags = trackInfo;
        }
    };

    /** Runs the task as a screen does and delivers its result on the main looper. */
    @SuppressWarnings("unchecked")
    private void run(TrackInfoTask task, Object[] params) throws Exception {
        // get blocks until the background part has finished, with a timeout so a stuck task fails
        // the test; onPostExecute is still queued on the main looper, hence the idle.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteInfoTaskReadsTheStreamServersStatusPage() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = StreamServer.start(0);
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            // Reading one byte keeps one /stream connection open, so the status page counts one
            // current, one unique and one peak listener.
            InputStream listening = new URL(stream).openStream();
            listening.read();
            // The task gets only the stream URL, and the counts reach it through the server's
            // status page.
            run(new RemoteInfoTask(listener), new String[]{stream});
            assertEquals(1, info.online);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(StreamServer.MAX_LISTENERS, info.maxListeners);
            // 64 follows from StreamServer's 8000 samples a second at 8 bits, divided by 1000.
            assertEquals(64, info.bitrate);
            assertEquals("Tone 440 Hz", info.getSongTitle());
            assertNull(errorUrl);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void remoteInfoTaskAnswersAnErrorCodeForAMissingOrUnparseablePage() throws Exception {
        // A server of its own that serves only /7.html, so each answer is set through page[0].
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A one-element array lets the anonymous handler read a page the test changes later.
        final String[] page = {null};
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = page[0] == null ? new byte[0] : page[0].getBytes("UTF-8");
                // A null page gives 404, and a length of -1 tells HttpServer to send no body.
                exchange.sendResponseHeaders(page[0] == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            // A 404 must give error code -3 with the stream URL, and the listener must get the
            // shared TrackInfo2.empty() instance.
            run(new RemoteInfoTask(listener), new String[]{stream});
            assertEquals(stream, errorUrl);
            assertEquals(-3, errorCode);
            assertSame(TrackInfo2.empty(), info);

            // A 200 page without the comma-separated status line must give error code -1.
            page[0] = "<html><body>Stream not found</body></html>";
            run(new RemoteInfoTask(listener), new String[]{stream});
            assertEquals(-1, errorCode);
            assertSame(TrackInfo2.empty(), info);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void assetInfoTaskAnswersTheTagsTheDecoderHoldsOrNull() throws Exception {
        // An asset's descriptor: a range of a file, as getAssets().openFd gives it.
        File apk = File.createTempFile("asset", ".apk");
        // 400 zero bytes stand in for an APK, and the tagged asset covers bytes 100 through 299.
        Files.write(apk.toPath(), new byte[400]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY), 100, 200);
        // A DataSource built from the same descriptor, offset and length is the key the shadow
        // matches, so the tags belong to that range only.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 100, 200);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        run(new AssetInfoTask(callback), new AssetFileDescriptor[]{asset});
        assertEquals("Tone", tags.title);
        assertEquals("Artist", tags.artist);
        assertEquals("Album", tags.album);
        assertEquals("2001", tags.year);
        // A genre that was never added comes back as an empty string, not null.
        assertEquals("", tags.genre);

        AssetFileDescriptor untagged = new AssetFileDescriptor(
                ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        run(new AssetInfoTask(callback), new AssetFileDescriptor[]{untagged});
        // tags still held the earlier result before this run, so null here shows the callback did
        // fire, with null, for the untagged range 0 to 99.
        assertNull(tags);
    }
}
