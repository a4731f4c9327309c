/*
 * Runs on the IntentService worker thread, one intent at a time. setRingtone maps the ringtone
 * type to a public folder, opens the track either from the app's assets or over HTTP, and copies
 * it into that folder under a ".part" name. Only once the copy is renamed onto the final name does
 * it make that file the default sound. onHandleIntent turns every outcome into one local
 * broadcast: a false return, an IOException or a SecurityException gives ERROR.
 */
package com.music.jassmanaksongs;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track's audio to the public ringtone, notification or alarm folder and makes it the
 * default sound of that type. Broadcasts RINGTONE_SET, or ERROR with no default changed.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Callers must put the AudioItem as a Parcelable, the asset folder as a String and a
     * RingtoneManager type as an int. A missing type reads as -1, which getDirectoryType turns
     * into null, so the request fails.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.music.jassmanaksongs.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.music.jassmanaksongs.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.music.jassmanaksongs.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.music.jassmanaksongs.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.music.jassmanaksongs.SetRingtoneService.ERROR";

    /**
     * Used for both the connect and the read of a remote track, ten seconds each.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Stays false for a null intent, for input that setRingtone refuses, and for a caught
        // IOException or SecurityException, so each of these sends ERROR.
        boolean done = false;

        try
        {
            // The && short-circuits, so a null intent never reaches the extras.
            done = intent != null && setRingtone(intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
        }
        catch (IOException | SecurityException e)
        {
            e.printStackTrace();
        }

        // Exactly one broadcast is sent per handled intent. A receiver's filter must list
        // CATEGORY_DEFAULT to match it.
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false for unusable input before anything is written, and throws when storage or the
     * network fails.
     */
    private boolean setRingtone(AudioItem audioItem, String folder, int ringtoneType) throws IOException
    {
        // Checked before the item, so an unknown type fails without opening any audio.
        String directoryType = getDirectoryType(ringtoneType);

        if (audioItem == null || audioItem.uri == null || directoryType == null)
        {
            return false;
        }

        String fileName = Uri.parse(audioItem.uri).getLastPathSegment();

        if (fileName == null || fileName.length() == 0)
        {
            return false;
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryType);

        // isDirectory comes first because mkdirs returns false for a folder that already exists.
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            throw new IOException("Unable to create " + directory);
        }

        // Null means the item is neither an asset nor remote; nothing has been created yet at this
        // point.
        InputStream in = openAudio(audioItem, folder);

        if (in == null)
        {
            return false;
        }

        // Copied beside the target first, so a failed copy leaves an earlier file as it was
        File file = new File(directory, fileName);
        // For "a.mp3" the copy goes to "a.mp3.part" in the same folder.
        File partFile = new File(directory, fileName + ".part");

        try
        {
            copy(in, partFile);
        }
        catch (IOException e)
        {
            // Drops the partial copy and rethrows, so the caller broadcasts ERROR.
            partFile.delete();
            throw e;
        }
        finally
        {
            // Runs after a successful copy and after the rethrow alike, so the source is closed in
            // both cases.
            in.close();
        }

        // If the rename fails, the copy is removed and any earlier file of the final name stays as
        // it was.
        if (!partFile.renameTo(file))
        {
            partFile.delete();
            throw new IOException("Unable to write " + file);
        }

        // The default is set only after the file exists under its final name, as a file: uri.
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, Uri.fromFile(file));
        return true;
    }

    // Assets are found under the playlist's folder: folder "music" and uri "a.mp3" give "music/a.mp3"
    private InputStream openAudio(AudioItem audioItem, String folder) throws IOException
    {
        if (audioItem.isAsset())
        {
            // With folder "music" the asset path is "music/a.mp3"; a null or empty folder leaves
            // the uri as the path.
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + audioItem.uri : audioItem.uri;
            return getAssets().open(assetPath);
        }

        if (audioItem.isRemote())
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(audioItem.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            // This call sends the request and waits for the status line, within the timeouts set
            // above.
            int responseCode = connection.getResponseCode();

            // Any status other than 200, including other 2xx codes, is a failure and ends as
            // ERROR.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                connection.disconnect();
                throw new IOException("HTTP " + responseCode + " for " + audioItem.uri);
            }

            // The caller owns this stream and closes it after the copy.
            return connection.getInputStream();
        }

        return null;
    }

    /**
     * Copies in 8 KB chunks until read returns -1. The output is closed even when a read or write
     * throws, and the caller deletes what was written.
     */
    private static void copy(InputStream in, File file) throws IOException
    {
        OutputStream out = new FileOutputStream(file);

        try
        {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Any other value, such as -1 for a missing extra, gives null and makes setRingtone return
     * false.
     */
    private static String getDirectoryType(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }
}
