package com.music.jassmanaksongs;

import android.os.AsyncTask;

/**
 * Base of the tasks behind the track info dialog. The work runs off the main thread; once it is
 * done, and only if the task was not cancelled, onReady() runs on the main thread.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void>
{
    public interface Listener
    {
        void onTrackInfoReady();
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    protected void onReady()
    {
        if (listener != null)
        {
            listener.onTrackInfoReady();
        }
    }

    @Override
    protected final void onPostExecute(Void result)
    {
        if (!isCancelled())
        {
            onReady();
        }
    }
}
