/*
 * IntentService queues requests onto a single worker thread, so onHandleIntent downloads one file
 * at a time. onStartCommand runs on the main thread and records cancel times in a concurrent map,
 * which the worker checks before connecting, before writing each chunk and after the copy. Every
 * outcome is sent through LocalBroadcastManager as an Intent built by result. That Intent carries
 * all the request's extras, so a receiver can tell which request it concerns.
 */
package com.music.jassmanaksongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time. Broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each
 * echoing the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT). A response of a type in UNACCEPTABLE_MIME_TYPES is refused. The bytes go to
 * TO_PATH + ".part" first, so TO_PATH only ever holds a whole file.
 * Action CANCEL cancels the downloads of its FROM_URI queued before it (TIMESTAMP), running or not.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.music.jassmanaksongs.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.music.jassmanaksongs.extra.";

    // Address -> time of its latest cancel
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Recorded here, since onHandleIntent is busy with the running download
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
            {
                // Without a TIMESTAMP the cancel time is the moment it arrives; a later cancel for
                // the same address replaces the earlier time.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent still goes to super, so it is queued behind earlier requests and
        // reaches onHandleIntent, which returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(uri);
        // A request is cancelled when its timestamp is at or before the latest cancel time. With a
        // cancel at 1000, requests stamped 900 or 1000 stop, while one stamped 1100, made after
        // the cancel, proceeds.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP is stamped when it is handled, so only a cancel stamped at
        // or after that moment can stop it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
        {
            sendError(intent, getString(R.string.download_error_missing));
            return;
        }
        if (isCancelled(fromUri, timestamp))
        {
            send(result("CANCELLED", intent));
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE an existing file is reported as DOWNLOADED and no connection is made.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
        {
            send(result("DOWNLOADED", intent));
            return;
        }

        send(result("DOWNLOADING", intent));
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an ERROR carrying the code; for example 304 /
            // 100 = 3 and 404 / 100 = 4 both fail the test.
            if (code / 100 != 2)
            {
                sendError(intent, getString(R.string.download_error_http, code));
                return;
            }
            String type = connection.getContentType();
            // Parameters are dropped and the case is folded, so "Text/HTML; charset=utf-8" is
            // compared as "text/html"; a missing header becomes an empty string.
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
            {
                sendError(intent, getString(R.string.download_error_type, type));
                return;
            }

            // 0 when the server gives no length
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Progress is sent about every 1% of the body but at most once per 64 KiB. A
            // 10,000,000-byte body gives a step of 100,000, while a 1,000,000-byte body or an
            // unknown length gives 65,536.
            long step = Math.max(65536, total / 100);
            long reported = 0;
            boolean cancelled = false;
            sendProgress(intent, 0, total);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try
            {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Checked before each write, so a cancel takes effect within one 16 KiB read.
                    if (isCancelled(fromUri, timestamp))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= step)
                    {
                        reported = done;
                        sendProgress(intent, done, total);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }

            // Checked again after the loop, so a cancel that arrives during the last read or after
            // the stream ends still discards the part file instead of renaming it.
            if (cancelled || isCancelled(fromUri, timestamp))
            {
                partFile.delete();
                send(result("CANCELLED", intent));
                return;
            }
            // When the length was unknown, done is reported as the total, so a total of 0 with
            // 42,000 bytes done becomes 42,000 of 42,000.
            sendProgress(intent, done, (total > 0) ? total : done);
            // A failed rename is turned into an IOException, so the catch block deletes the part
            // file and reports ERROR.
            if (!partFile.renameTo(file))
            {
                throw new IOException(toPath);
            }
            send(result("DOWNLOADED", intent));
        }
        catch (IOException e)
        {
            partFile.delete();
            sendError(intent, getString(R.string.download_error, e.toString()));
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private Intent result(String name, Intent request)
    {
        // The action is the broadcast prefix plus the outcome name, for example
        // ...broadcast.CANCELLED; putExtras copies every request extra, including FROM_URI and
        // TIMESTAMP.
        Intent intent = new Intent("com.music.jassmanaksongs.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendProgress(Intent request, long done, long total)
    {
        Intent intent = result("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(intent);
    }

    private void sendError(Intent request, String message)
    {
        Intent intent = result("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
