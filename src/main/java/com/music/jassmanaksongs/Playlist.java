/*
 * Holds a playlist's data and the navigation over it. selectedIndex points into items, and in
 * SHUFFLE mode shuffleOrder maps play positions to item indexes; prepareOrder rebuilds it whenever
 * its size no longer matches items. A playlist comes from Builder on the main thread, from
 * PlaylistBuilder on a worker with a cancellable state, or from a PlaylistStore whose JSON was set
 * by load or save. toJson and the store constructor use the same keys, so a saved playlist reads
 * back with the same fields. createItems is the shared path that turns parallel string arrays into
 * AudioItems.
 */
package com.music.jassmanaksongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a selection, shuffle and repeat modes. Identity is the id.
 */
public class Playlist
{
    public enum Kind { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * folder defaults to an empty string rather than null, also when the key is missing from JSON.
     */
    public String id, name, title, folder = "", description, author, category, artwork, ownerClassName;
    public Kind kind;
    public Builder.Source source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int version;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes giving the play order in SHUFFLE mode; it is null until the
     * first shuffle.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * The raw selection may point past the end once items shrink, which is why readers go through
     * getSelectedIndex, which turns an out-of-range value into -1.
     */
    private int selectedIndex = -1;

    private Playlist()
    {
    }

    // Builds the playlist from a loaded (or saved) store; an empty store gives an empty list
    public Playlist(PlaylistStore store, Context c)
    {
        JSONObject json = store.json;

        // A store whose load failed, was cancelled or never ran has no json, which leaves this
        // playlist with a null id and no items.
        if (json == null)
        {
            return;
        }

        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        folder = json.optString("folder", "");
        description = json.optString("description", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        artwork = json.optString("artwork", null);
        ownerClassName = json.optString("ownerClassName", null);
        kind = parseEnum(Kind.class, json.optString("kind", null), null);
        source = parseEnum(Builder.Source.class, json.optString("source", null), null);
        shuffleMode = parseEnum(ShuffleMode.class, json.optString("shuffleMode", null), ShuffleMode.SEQUENTIAL);
        repeatMode = parseEnum(RepeatMode.class, json.optString("repeatMode", null), RepeatMode.OFF);
        // optInt gives 0 when the key is missing.
        version = json.optInt("version");

        JSONArray array = json.optJSONArray("items");

        // Entries that are not objects are skipped; a missing or unknown item type falls back to
        // FILE through parseEnum.
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject o = array.optJSONObject(i);

            if (o != null)
            {
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null), o.optString("description", null),
                    parseEnum(AudioItem.Type.class, o.optString("type", null), AudioItem.Type.FILE));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
        }
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, E fallback)
    {
        try
        {
            // Enum.valueOf throws IllegalArgumentException on an unknown name, so a stored
            // shuffleMode of "RANDOM" reads back as SEQUENTIAL.
            return value != null ? Enum.valueOf(type, value) : fallback;
        }
        catch (IllegalArgumentException e)
        {
            return fallback;
        }
    }

    // Null values are left out of the JSON, so they read back as null
    private JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("folder", folder);
        json.put("description", description);
        json.put("author", author);
        json.put("category", category);
        json.put("artwork", artwork);
        json.put("ownerClassName", ownerClassName);
        json.put("kind", kind != null ? kind.name() : null);
        json.put("source", source != null ? source.name() : null);
        json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("version", version);

        JSONArray array = new JSONArray();

        for (AudioItem item : items)
        {
            JSONObject o = new JSONObject();
            o.put("uri", item.uri);
            o.put("title", item.title);
            o.put("description", item.description);
            o.put("artist", item.artist);
            o.put("album", item.album);
            o.put("year", item.year);
            o.put("type", item.type.name());
            array.put(o);
        }

        json.put("items", array);
        return json;
    }

    /**
     * The one place that turns the four parallel track arrays into items; index i of each array
     * describes the same track, and a missing title, description or type is left null (FILE).
     */
    static ArrayList<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        ArrayList<AudioItem> list = new ArrayList<>();
        // Only files sets the count. With 3 files and 2 titles the third item's title is null, and
        // extra titles beyond the files are ignored.
        int count = files != null ? files.length : 0;

        for (int i = 0; i < count; i++)
        {
            list.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), AudioItem.Type.fromTrackType(valueAt(types, i))));
        }

        return list;
    }

    private static String valueAt(String[] values, int i)
    {
        return values != null && i < values.length ? values[i] : null;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int i)
    {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i)
    {
        return isValidIndex(i) ? items.get(i) : null;
    }

    // The item's uri is its key in the download cache
    public String getItemKey(int i)
    {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getSelectedIndex()
    {
        return isValidIndex(selectedIndex) ? selectedIndex : -1;
    }

    public AudioItem getSelectedItem()
    {
        return getItem(getSelectedIndex());
    }

    public boolean isSelected(int i)
    {
        // The range check comes first, so a stale index past the end counts as not selected.
        return isValidIndex(i) && i == selectedIndex;
    }

    public void select(int i)
    {
        // Out-of-range indexes are ignored and the selection stays as it was.
        if (isValidIndex(i))
        {
            selectedIndex = i;
        }
    }

    public void shuffle()
    {
        ArrayList<Integer> order = new ArrayList<>();

        for (int i = 0; i < items.size(); i++)
        {
            order.add(i);
        }

        // Each call produces a fresh random order of 0 to size-1, and any earlier order is
        // discarded.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    // Position of the selection in play order (shuffle order when shuffling), -1 when none
    private int position()
    {
        int selected = getSelectedIndex();

        if (shuffleMode != ShuffleMode.SHUFFLE || selected == -1)
        {
            return selected;
        }

        // In SHUFFLE mode the position is where the selected index sits in shuffleOrder; with
        // order [2,0,1] and item 0 selected it is 1.
        return shuffleOrder.indexOf(selected);
    }

    // Selects the track at a position in play order and returns its index
    private int selectPosition(int pos)
    {
        // This maps back the other way: with order [2,0,1], position 2 selects item 1.
        selectedIndex = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(pos) : pos;
        return selectedIndex;
    }

    private void prepareOrder()
    {
        // Runs before any use of shuffleOrder, so position and selectPosition never read a null
        // order or one built for a different item count. Replacing items with the same number of
        // items keeps the old order.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != items.size()))
        {
            shuffle();
        }
    }

    /**
     * MANUAL always moves on, wrapping to the first. AUTOMATIC follows the repeat mode: ONE_TRACK
     * stays, ALL_TRACKS wraps, OFF gives -1 after the last and leaves the selection as it is.
     */
    public int next(AdvanceType type)
    {
        if (items.isEmpty())
        {
            return -1;
        }

        // For AUTOMATIC with ONE_TRACK, the selected index is returned unchanged and the order is
        // not touched; MANUAL still moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && getSelectedIndex() != -1)
        {
            return selectedIndex;
        }

        prepareOrder();
        // With no selection position() is -1, so pos 0 picks the first track in play order.
        int pos = position() + 1;

        // With 3 items and the last one selected, pos is 3. AUTOMATIC with OFF then returns -1;
        // any other combination wraps to 0.
        if (pos >= items.size())
        {
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF)
            {
                return -1;
            }

            pos = 0;
        }

        return selectPosition(pos);
    }

    // Moves back, wrapping to the last track (no selection also starts at the last)
    public int previous()
    {
        if (items.isEmpty())
        {
            return -1;
        }

        prepareOrder();
        // From the first track pos is -1, and with no selection it is -2; both wrap to the last
        // position in play order.
        int pos = position() - 1;
        return selectPosition(pos < 0 ? items.size() - 1 : pos);
    }

    public boolean isSame(Playlist other)
    {
        // Only ids are compared, so two playlists that both have a null id count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public static void prepareComparison()
    {
        // Nothing to prepare: callers compare the fields and lists with equals
    }

    // A list with any http/https track is built off the main thread by the playlist manager
    public static boolean isExpandable(Context c)
    {
        // Only the track files array is read, since the address alone decides whether a track is
        // remote.
        for (AudioItem item : createItems(c.getResources().getStringArray(R.array.Audio469159_track_files), null, null, null))
        {
            if (item.isRemote())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a playlist on the main thread; the id is the name. Bundled tracks live at the root
     * of assets/, so the folder is "".
     */
    public static class Builder
    {
        public enum Source { RESOURCES }

        public String name;
        public Kind kind;
        public Source source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private String[] files, titles, descriptions, types;

        public Builder(Context c)
        {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.name = name;
            playlist.kind = kind;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = createItems(files, titles, descriptions, types);
            return playlist;
        }
    }

    /**
     * Builds a playlist on the manager's worker thread, keeping the id it is given; cancel() may
     * come from another thread, and build() then gives null.
     */
    public static class PlaylistBuilder
    {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public String description, author, category, artwork;
        public volatile ExpandState state = ExpandState.PENDING;

        private final String id, title;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Tracks are added only while the builder is not cancelled; the first call moves it
            // from PENDING to RUNNING.
            if (moveTo(ExpandState.RUNNING))
            {
                items.addAll(createItems(files, titles, descriptions, types));
            }

            return this;
        }

        public Playlist build()
        {
            // DONE is set under the same lock that cancel takes. A cancel that comes first makes
            // build return null; one that comes after leaves the playlist already returned.
            if (!moveTo(ExpandState.DONE))
            {
                return null;
            }

            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            // A copy, so later changes to the builder's list do not reach the built playlist.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        // A cancelled builder stays cancelled
        private synchronized boolean moveTo(ExpandState next)
        {
            // Being synchronized, the check and the write happen together, so a concurrent cancel
            // cannot land between them and be overwritten.
            if (state == ExpandState.CANCELLED)
            {
                return false;
            }

            state = next;
            return true;
        }

        public synchronized void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON with a "timestamp" (save time) in the app's files. Another thread
     * may set state to CANCELLED to stop a load.
     */
    public static class PlaylistStore
    {
        public enum SyncState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile SyncState state = SyncState.PENDING;
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore()
        {
        }

        public PlaylistStore(Playlist p)
        {
            playlist = p;
        }

        public boolean isCancelled()
        {
            return state == SyncState.CANCELLED;
        }

        // FileNotFoundException when the file is missing; IOException when it cannot be read or parsed
        public void load(Context c, String file) throws IOException
        {
            // An already cancelled store is not read, and its state stays CANCELLED.
            if (isCancelled())
            {
                return;
            }

            state = SyncState.RUNNING;

            try
            {
                String text = read(c, file);

                // Cancellation is checked again after each slow step. Returning here leaves json
                // and timestamp untouched, so a cancelled load never publishes partial data.
                if (isCancelled())
                {
                    return;
                }

                JSONObject loaded = new JSONObject(text);
                // getLong and getJSONArray throw JSONException when the key is missing or has the
                // wrong type, so a file without a timestamp or an items array fails the load. The
                // array is fetched only to check it.
                long loadedTimestamp = loaded.getLong("timestamp");
                loaded.getJSONArray("items");

                if (isCancelled())
                {
                    return;
                }

                // json and timestamp are assigned only after every check has passed.
                json = loaded;
                timestamp = loadedTimestamp;
                state = SyncState.DONE;
            }
            catch (IOException e)
            {
                // includes FileNotFoundException for a missing file
                state = SyncState.FAILED;
                throw e;
            }
            catch (JSONException e)
            {
                state = SyncState.FAILED;
                throw new IOException("Unreadable playlist file " + file, e);
            }
        }

        private static String read(Context c, String file) throws IOException
        {
            InputStream in = c.openFileInput(file);

            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1)
                {
                    bytes.write(buffer, 0, count);
                }

                // All bytes are gathered before decoding, so a multi-byte UTF-8 character split
                // across two 8192-byte reads still decodes correctly.
                return bytes.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }

        public void save(Context c, String file) throws IOException
        {
            // save does not check for cancellation and sets RUNNING even over CANCELLED.
            state = SyncState.RUNNING;

            try
            {
                if (playlist == null)
                {
                    throw new IOException("No playlist to save");
                }

                long now = System.currentTimeMillis();
                JSONObject saved = playlist.toJson();
                // The save time is stored inside the JSON, so a later load reads the same value
                // back into timestamp.
                saved.put("timestamp", now);

                // MODE_PRIVATE replaces any earlier contents of the file and keeps it private to
                // the app.
                OutputStream out = c.openFileOutput(file, Context.MODE_PRIVATE);

                try
                {
                    out.write(saved.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }

                // Keeping the saved JSON lets new Playlist(store, c) rebuild from this store
                // without a separate load.
                json = saved;
                timestamp = now;
                state = SyncState.DONE;
            }
            catch (IOException e)
            {
                state = SyncState.FAILED;
                throw e;
            }
            catch (JSONException e)
            {
                state = SyncState.FAILED;
                throw new IOException("Cannot write playlist " + file, e);
            }
        }
    }
}
