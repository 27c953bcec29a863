package com.mivorio.dev378700.app439881;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HttpURLConnection. The body goes to a ".part" file first, which
 * becomes the file only when complete, so an existing file is always a whole download.
 */
public final class Downloader {
    public interface DownloadListener {
        int getBufferSize();

        /** Called after each chunk; returns true to stop the download. */
        boolean reportProgress(long bytesRead);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Throws IOException on an HTTP error or when the answer's content type is one of
     * unacceptableContentTypes. A stopped download returns normally and leaves no file.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableContentTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableContentTypes != null
                    && unacceptableContentTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type: " + contentType);
            }
            listener.setTotalBytes(connection.getContentLengthLong());

            File part = new File(file.getPath() + ".part");
            boolean stopped = false;
            boolean failed = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long bytesRead = 0;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    stopped = listener.reportProgress(bytesRead);
                }
            } catch (Throwable t) {
                failed = true;
                throw t;
            } finally {
                if (stopped || failed || !part.renameTo(file)) {
                    part.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
