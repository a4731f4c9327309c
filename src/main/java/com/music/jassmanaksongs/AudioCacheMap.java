package com.music.jassmanaksongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: one CacheItem per track address, oldest first. Past its capacity the eldest
 * entry goes; if it was downloaded, its file is deleted and the result reported to deleteListener.
 * Kept in the app's files as JSON by AudioCacheSaver and read back by AudioCacheLoader.
 */
public class AudioCacheMap
{
    public interface EntryDeleteListener
    {
        void onEntryDeleted(String key, String path, boolean result);
    }

    /**
     * Shared and always empty: with capacity 0 every entry put in goes at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheServiceHolder.StatusListener statusListener;
    public EntryDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>()
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            if (size() <= AudioCacheMap.this.capacity)
            {
                return false;
            }
            CacheItem item = eldest.getValue();
            if (item.saved && item.path.length() > 0)
            {
                File file = new File(item.path);
                boolean result = !file.exists() || file.delete();
                if (deleteListener != null)
                {
                    deleteListener.onEntryDeleted(eldest.getKey(), item.path, result);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, EntryDeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key, boolean create)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        if (item == null && create && key != null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key)
    {
        return key != null && items.containsKey(key);
    }

    /**
     * The entry itself, or null when there is none.
     */
    public synchronized CacheItem getItem(String key)
    {
        return find(key, false);
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = find(key, false);
        return (item != null) ? item.status : CacheItem.CacheState.NONE;
    }

    /**
     * Adds the entry when missing. The status listener hears of every real change.
     */
    public synchronized void setStatus(String key, CacheItem.CacheState status)
    {
        CacheItem item = find(key, true);
        if (item != null && item.status != status)
        {
            item.status = status;
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = find(key, false);
        return item != null && item.saved;
    }

    public synchronized void setDownloaded(String key, boolean value)
    {
        CacheItem item = find(key, true);
        if (item != null)
        {
            item.saved = value;
        }
    }

    public synchronized String getPath(String key)
    {
        CacheItem item = find(key, false);
        return (item != null) ? item.path : "";
    }

    public synchronized void setPath(String key, String path)
    {
        CacheItem item = find(key, true);
        if (item != null)
        {
            item.path = (path != null) ? path : "";
            item.filename = AudioCacheService.fileNameOf(path);
        }
    }

    /**
     * The name of the entry's file inside the cache directory ("" when none).
     */
    public synchronized String getName(String key)
    {
        CacheItem item = find(key, false);
        return (item != null) ? item.filename : "";
    }

    public synchronized void setProgress(String key, int value)
    {
        CacheItem item = find(key, true);
        if (item != null)
        {
            item.progress = value;
        }
    }

    public synchronized void setProgressAndStatus(String key, int value, CacheItem.CacheState status)
    {
        setProgress(key, value);
        setStatus(key, status);
    }

    /**
     * A path in the cache directory for the key's file: the address's last segment, made safe,
     * after the key's hash so two addresses ending alike do not share a file.
     */
    public String createPath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0)
        {
            name = "audio";
        }
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The cache directory on external storage (the callers check that it is mounted).
     */
    public String getDirectory()
    {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "jassmanaksongs_cache").getPath();
    }

    /**
     * Takes every entry of other; an entry of other replaces this map's entry for the same key.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        synchronized (other)
        {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            items.putAll(copy);
        }
    }

    /**
     * Reads a map saved by save() from the app's files. A missing file throws
     * FileNotFoundException; an unreadable one IOException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        StringBuilder text = new StringBuilder();
        InputStream in = context.openFileInput(filename);
        try
        {
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1)
            {
                text.append(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try
        {
            JSONArray array = new JSONObject(text.toString()).getJSONArray("items");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.saved = object.optBoolean("saved");
                item.filename = object.optString("filename");
                item.path = object.optString("path");
                item.progress = object.optInt("progress");
                item.status = CacheItem.CacheState.valueOf(object.optString("status", "NONE"));
                map.items.put(object.getString("key"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        return map;
    }

    void save(Context context, String filename) throws IOException
    {
        byte[] data;
        try
        {
            data = toJson().getBytes("UTF-8");
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
    }

    private synchronized String toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                .put("key", entry.getKey())
                .put("saved", item.saved)
                .put("filename", item.filename)
                .put("path", item.path)
                .put("progress", item.progress)
                .put("status", item.status.name()));
        }
        return new JSONObject().put("items", array).toString();
    }
}
