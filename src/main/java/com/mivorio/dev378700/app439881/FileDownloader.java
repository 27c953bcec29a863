/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's own extras. onHandleIntent reads the extras, and
 * downloadFile resolves the target file, holds a Wi-Fi lock and passes a ProgressListener to
 * Downloader.download. The outcome becomes a DOWNLOADED, CANCELLED or ERROR broadcast. Cancel
 * intents are handled in onStartCommand on the main thread. They set the shared volatile cancelled
 * flag and the current listener's flag, which the worker sees through reportProgress. currentUri
 * and timestamp describe the running download, so a cancel can be matched against it.
 */
package com.mivorio.dev378700.app439881;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread, so
     * it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Set for each handled intent, before downloading starts, so that a cancel can be compared
     * against the running download.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so a cancel can flag the transfer that is in progress right now.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file after a download, or the existing file when overwrite is false.
     * Returns null when an argument is null or an IOException occurs, in which case ERROR has
     * already been sent. Throws IllegalArgumentException when the target is a directory and no
     * name can be guessed.
     */
    private File downloadFile(String uri, String file, String acceptHeader, Collection<String> unacceptableContentTypes,
                              boolean overwrite, Intent originalIntent) {
        if (uri != null && file != null) {
            File theFile = new File(file);

            // For a directory target, the name comes from the URI: a URI whose path ends in
            // report.pdf gives dir/report.pdf.
            if (theFile.isDirectory()) {
                String guessedFileName = URLUtil.guessFileName(uri, null, null);

                if (guessedFileName == null) {
                    throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename)
                    );
                }

                theFile = new File(theFile, guessedFileName);
            }

            // An existing file skips the DOWNLOADING broadcast, but onHandleIntent still reports
            // it as DOWNLOADED.
            if (!overwrite && theFile.exists()) return theFile;

            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // The lock is not reference-counted, so the single release in the finally
                    // block frees it however many acquires happened.
                    wifiLock.setReferenceCounted(false);

                    // If acquiring fails, the failure is only logged and the download goes ahead
                    // without the lock.
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                broadcastDownloading(uri, theFile.getAbsolutePath(), originalIntent);

                try {
                    // The listener gets its own copy of the request intent, so PROGRESS broadcasts
                    // carry the caller's extras.
                    progressListener = new ProgressListener(uri, new Intent(originalIntent));
                    // A cancel that arrives before this listener exists only sets the service
                    // flag, so the flag is copied here.
                    if (cancelled) progressListener.cancelled = true;

                    Downloader.download(uri, theFile, acceptHeader, unacceptableContentTypes, progressListener);

                    return theFile;
                } catch (IOException e) {
                    e.printStackTrace();

                    // After the ERROR broadcast, control falls through to return null, so no
                    // DOWNLOADED is sent.
                    broadcastError(uri, e.getMessage(), originalIntent);
                }
            } finally {
                // Runs on success, on IOException and on any other exception.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app439881.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // This is put after the copied extras, so it replaces any FROM_URI value that came with
        // the request.
        intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toFile, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app439881.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev378700.app439881.extra.TO_PATH", toFile);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toFile, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app439881.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev378700.app439881.extra.TO_PATH", toFile);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev378700.app439881.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev378700.app439881.extra.ERROR_MESSAGE", error);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper and the listener rely on this manager, and it exists before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the listener as well makes a running download stop at its next progress report.
        cancelled = true;

        if (progressListener != null) progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand, and the worker reports CANCELLED when the
        // download stops. Queued, it only lets the service stop when its turn comes.
        if ("com.mivorio.dev378700.app439881.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel of the previous download does not carry over to this one.
        cancelled = false;
        currentUri = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FROM_URI");
        // An absent timestamp gives 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.mivorio.dev378700.app439881.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev378700.app439881.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev378700.app439881.extra.OVERWRITE", true);

        // A missing source or target sends ERROR and never starts a download.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);

            return;
        }

        File result = downloadFile(currentUri, toPath, acceptHeader, unacceptableContentTypes, overwrite, intent);

        // The cancel check comes first, so a download that was cancelled reports CANCELLED even if
        // a file was returned. A null result without a cancel means ERROR was already broadcast.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
        } else if (result != null) {
            broadcastDownloaded(currentUri, result.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is busy.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("com.mivorio.dev378700.app439881.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev378700.app439881.extra.FROM_URI");
                    long ts = intent.getLongExtra("com.mivorio.dev378700.app439881.extra.TIMESTAMP", 0L);
                    boolean valid = true;

                    // A cancel older than the running request is ignored: a cancel timestamp of
                    // 100 against a current one of 200 gives valid = false. If either timestamp is
                    // 0, the check is skipped.
                    if (ts != 0L && timestamp != 0L && ts < timestamp) valid = false;

                    // Because && binds tighter than ||, a null FROM_URI cancels whatever is
                    // running, even a stale one. Otherwise the URI must be non-empty, equal
                    // currentUri and be valid.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri) && valid) {
                        cancelled = true;

                        if (progressListener != null) progressListener.cancelled = true;
                    }
                }
            }
        }

        // Cancel intents are queued too; onHandleIntent discards them when their turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Holds the state of one download: its cancel flag, source URI, a copy of the request intent
     * and the total size.
     */
    final class ProgressListener implements Downloader.DownloadListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressListener(String uri, Intent intent) {
            fromUri = uri;
            originalIntent = intent;
        }

        /**
         * With 100 MB total, 5% is 5242880, which beats the 2097152 floor. Before setTotalBytes is
         * called the total is 0, which gives the floor.
         */
        @Override
        public final int getBufferSize() {
            // 5% of total bytes, but at least 2 MB
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        /**
         * Returns the cancel flag to the caller, and no more PROGRESS broadcasts go out once the
         * flag is set.
         */
        @Override
        public final boolean reportProgress(long bytesRead) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev378700.app439881.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }

                intent.putExtra("com.mivorio.dev378700.app439881.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev378700.app439881.extra.PROGRESS_BYTES", bytesRead);
                // This is 0 until setTotalBytes has been called.
                intent.putExtra("com.mivorio.dev378700.app439881.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
