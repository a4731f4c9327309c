/*
 * Runs as a TrackInfoTask given a stream address. doInBackground calls fetch on the worker thread
 * and stores the result in the volatile info field, and onReady passes whatever info then holds to
 * the listener. fetch derives the status page address from the stream's host and port, reads a
 * bounded amount of the page and hands it to ShoutcastInfo.parse.
 */
package com.music.jassmanaksongs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page /7.html from the host of a live stream. An unreachable host or
 * a page that does not parse gives ShoutcastInfo.empty().
 */
public class MetadataTask extends TrackInfoTask<String>
{
    public interface Listener
    {
        void onMetadataReady(ShoutcastInfo info);
    }

    private static final int TIMEOUT_MILLIS = 5000;
    private static final int MAX_PAGE_CHARS = 8192;

    private final Listener metadataListener;
    private volatile ShoutcastInfo info = ShoutcastInfo.empty();

    public MetadataTask(Listener listener)
    {
        super(null);
        metadataListener = listener;
    }

    @Override
    protected Void doInBackground(String... uris)
    {
        // With no address or a null one, info keeps its initial empty value.
        if (uris.length > 0 && uris[0] != null)
        {
            info = fetch(uris[0]);
        }

        return null;
    }

    @Override
    protected void onReady()
    {
        if (metadataListener != null)
        {
            metadataListener.onMetadataReady(info);
        }
    }

    private ShoutcastInfo fetch(String streamUri)
    {
        HttpURLConnection connection = null;

        try
        {
            URL streamUrl = new URL(streamUri);
            int port = streamUrl.getPort() != -1 ? streamUrl.getPort() : streamUrl.getDefaultPort();
            URL statusUrl = new URL("http", streamUrl.getHost(), port, "/7.html");

            connection = (HttpURLConnection)statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return ShoutcastInfo.empty();
            }

            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder body = new StringBuilder();

            try
            {
                char[] buffer = new char[1024];
                int count;

                // The length check runs before each 1024-character read, so the body can reach
                // 9215 characters (8191 + 1024). A cancelled task stops reading, and the partial
                // page is still parsed.
                while (body.length() < MAX_PAGE_CHARS && !isCancelled() && (count = reader.read(buffer)) != -1)
                {
                    body.append(buffer, 0, count);
                }
            }
            finally
            {
                reader.close();
            }

            return ShoutcastInfo.parse(body.toString());
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
