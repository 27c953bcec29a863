package com.mivorio.dev378700.app439881;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its server's status page, /7.html on the stream's
 * host and port. The page's body is one line, wrapped in HTML, of seven values:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo2>
{
    /** The status page was read but its text could not be parsed. */
    public static final int TRACKINFO_BAD_HTML = -1;
    /** The status page could not be reached; it may work later. */
    public static final int TRACKINFO_NO_CONNECTION = -2;
    /** The server answered with an error: it has no status page. */
    public static final int TRACKINFO_NO_PAGE = -3;

    private final Callbacks.AudioSelectionListener listener;
    private String url;
    private int errorCode;

    public RemoteInfoTask(Callbacks.AudioSelectionListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... params)
    {
        url = params[0];
        String html;
        try
        {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    errorCode = TRACKINFO_NO_PAGE;
                    return null;
                }
                html = read(connection.getInputStream());
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            errorCode = TRACKINFO_NO_CONNECTION;
            return null;
        }

        // Example: "<html><body>3,1,5,32,2,128,Artist - Song</body></html>". The title may
        // itself hold commas, so the line is split into at most seven parts.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try
        {
            if (values.length == 7)
                return new TrackInfo2(number(values[0]), number(values[1]), number(values[2]), number(values[3]),
                        number(values[4]), number(values[5]), values[6].trim());
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        errorCode = TRACKINFO_BAD_HTML;
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info)
    {
        if (info == null)
        {
            listener.onError(url, errorCode);
            info = TrackInfo2.empty();
        }
        listener.onTrackInfo(info);
    }

    private static int number(String value)
    {
        return Integer.parseInt(value.trim());
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }
}
