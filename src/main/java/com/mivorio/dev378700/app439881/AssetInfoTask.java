package com.mivorio.dev378700.app439881;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets, opened by getAssets().openFd(folder + "/" +
 * uri). Answers null when the asset cannot be read or has no tags.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The asset lies inside the APK: only its own range of the file is read.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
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
                fd.close();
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
