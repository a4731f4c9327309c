/*
 * For each given address, makes a connection with five-second timeouts, asks for its content type
 * so the response is fetched, and then lets it go. Nothing fetched is kept. Once the loop ends,
 * the base class calls onReady unless the task was cancelled.
 */
package com.music.jassmanaksongs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens a track's address and closes the connection again. A failure still lets the dialog open
 * with the item's own info.
 */
public class StreamInfoTask extends TrackInfoTask<String>
{
    private static final int TIMEOUT_MILLIS = 5000;

    public StreamInfoTask(TrackInfoTask.Listener listener)
    {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... uris)
    {
        for (String uri : uris)
        {
            // Continuing rather than breaking means a cancel makes every remaining address a
            // no-op.
            if (uri == null || isCancelled())
            {
                continue;
            }

            URLConnection connection = null;

            try
            {
                connection = new URL(uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.connect();
                // The returned type is discarded; the call only forces the response to be read.
                connection.getContentType();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Only HTTP connections have a disconnect; a connection of any other scheme is
                // just dropped.
                if (connection instanceof HttpURLConnection)
                {
                    ((HttpURLConnection)connection).disconnect();
                }
            }
        }

        return null;
    }
}
