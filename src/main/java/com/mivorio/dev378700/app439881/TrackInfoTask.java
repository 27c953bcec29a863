package com.mivorio.dev378700.app439881;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups the screens keep in one field: {@link RemoteInfoTask}
 * (String url), {@link AssetInfoTask} (AssetFileDescriptor) and {@link LocalInfoTask} (String
 * uri). The screens only call execute(...) and cancel(true); results arrive on the UI thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
