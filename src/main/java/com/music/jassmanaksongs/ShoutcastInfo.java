package com.music.jassmanaksongs;

/**
 * A SHOUTcast station's status, as its /7.html page gives it:
 * current listeners, status, peak, max, unique, bitrate, song title.
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "no metadata" instance; callers compare it by identity.
     */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Parses the /7.html body, with or without its html and body tags. The song title may hold
     * commas. Anything else than six numbers and a title gives empty().
     */
    public static ShoutcastInfo parse(String page)
    {
        if (page == null)
        {
            return EMPTY;
        }

        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length != 7)
        {
            return EMPTY;
        }

        int[] numbers = new int[6];

        try
        {
            for (int i = 0; i < numbers.length; i++)
            {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return EMPTY;
        }

        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }
}
