package com.mivorio.dev378700.app439881;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream: a file path (a cached
 * download) or an http address. Answers null when the track cannot be read or has no tags.
 */
public class LocalInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public LocalInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // setDataSource(String) takes only file paths; addresses go with (empty) headers.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e)
        {
            // setDataSource throws when the data cannot be read.
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        callback.onTrackInfo(trackInfo);
    }
}
