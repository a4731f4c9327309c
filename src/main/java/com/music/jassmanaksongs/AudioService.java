/*
 * Owns one MediaPlayer at a time and moves it through the State values. playIndex builds a fresh
 * player for a track and prepares it asynchronously, the prepared listener starts it, and the
 * completion listener asks the playlist for the next index. Commands come as onStartCommand
 * actions or as direct calls from a bound client, and every state, track, title, seek and error
 * change goes out as a local broadcast with the DEFAULT category. Every state change is copied
 * into the held Playlist, and a weak static reference lets the static playlist hooks copy that
 * state into lists loaded elsewhere.
 */
package com.music.jassmanaksongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the items of one Playlist with MediaPlayer: bundled tracks from the assets, remote ones by
 * their address. Bound by the screen for its state, started with the actions below for commands,
 * and reports every change as a local broadcast.
 */
public class AudioService extends Service
{
    /**
     * Preparing lasts from prepareAsync in playIndex until onPrepared starts the player.
     */
    public enum State
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.music.jassmanaksongs.audio.action.";
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * ACTION_PLAY reads the track index, where -1 (missing) means "fall back to the selected
     * track"; EXTRA_STATE carries State.name().
     */
    public static final String EXTRA_TRACK_INDEX = "com.music.jassmanaksongs.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.music.jassmanaksongs.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.music.jassmanaksongs.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.music.jassmanaksongs.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.music.jassmanaksongs.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.music.jassmanaksongs.extra.ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.music.jassmanaksongs.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // The running instance, held weakly, for the playlist manager's static calls
    private static volatile WeakReference<AudioService> liveService;

    // Last error: a MediaPlayer error code (what), reset by the screen
    public int errorCode;
    /**
     * Set by failPlayback, cleared when a new track starts, and also settable from outside through
     * setError.
     */
    private boolean error;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * This is true only between onPrepared and releasePlayer. Resuming, seeking, and reading the
     * position or duration all check it first.
     */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Stays -1 until the first track is started.
     */
    private int currentIndex = -1;
    /**
     * Volatile because adoptServiceState reads it from the playlist manager's worker thread.
     */
    private volatile State state = State.Stopped;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public final void onPrepared(MediaPlayer mp)
        {
            // Events from a player that is no longer the current one are ignored.
            if (mp == player)
            {
                prepared = true;
                mp.start();
                setState(State.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public final void onCompletion(MediaPlayer mp)
        {
            if (mp != player)
            {
                return;
            }

            // The playlist's repeat mode decides: the same index again, the next one, or -1 to stop
            int nextIndex = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;

            // When the list returns -1 playback stops; any other index starts that track with a
            // fresh player.
            if (nextIndex == -1)
            {
                stopPlayback();
            }
            else
            {
                playIndex(nextIndex);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra)
        {
            if (mp == player)
            {
                failPlayback(what);
            }

            // Handled: no completion call follows
            return true;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Each new instance replaces the reference. onDestroy clears it only if it still points at
        // that instance.
        liveService = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A start can arrive with a null intent. Its action is then null, matches no branch, and
        // the call does nothing.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action))
        {
            // A missing index arrives as -1, which play() replaces with the selected or the first
            // track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stopPlayback();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            // Without a playlist or with an empty one, the command is ignored.
            if (playlist != null && playlist.size() != 0)
            {
                playIndex(playlist.previous());
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null && playlist.size() != 0)
            {
                playIndex(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        }

        // START only brings the service up; there is nothing to play yet
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        state = State.Stopped;

        // This check keeps a newer instance's registration from being cleared by an older one
        // being destroyed.
        if (liveService != null && liveService.get() == this)
        {
            liveService = null;
        }

        super.onDestroy();
    }

    /**
     * Plays the track at index: an invalid index falls back to the selected track, then to the
     * first. Paused on that same track, playback resumes where it was; already playing it, it
     * goes on.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
        {
            return;
        }

        if (!playlist.isValidIndex(index))
        {
            // Example: with index -1 and selected index 3 valid, track 3 plays; if the selected
            // index is also invalid, track 0 plays.
            index = playlist.isValidIndex(playlist.getSelectedIndex()) ? playlist.getSelectedIndex() : 0;
        }

        // The same track needs a live player, the same index, and an item at that index with the
        // same normalized uri. So if a replaced playlist holds a different track at that index,
        // that track starts.
        boolean sameTrack = player != null && index == currentIndex && AudioItem.isSame(currentItem, playlist.getItem(index));

        // Resuming needs a prepared player, so the paused track goes on from its current position.
        if (sameTrack && state == State.Paused && prepared)
        {
            playlist.select(index);
            player.start();
            setState(State.Playing);
        }
        else if (!(sameTrack && (state == State.Playing || state == State.Preparing)))
        {
            // This is reached unless the same track is already playing or preparing. For example,
            // a stopped track starts over from the beginning.
            playIndex(index);
        }
    }

    private void playIndex(int index)
    {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        if (item == null)
        {
            return;
        }

        // The old player is released before the new one is created, so its late callbacks fail the
        // mp == player checks.
        playlist.select(index);
        releasePlayer();

        currentIndex = index;
        currentItem = item;
        error = false;

        // Track and title broadcasts go out before preparing starts, so the screen updates even if
        // the source then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" give the asset path "music/a.mp3"; with
                // no folder, the uri is used on its own.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);

                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // The descriptor can be closed once setDataSource has returned.
                    afd.close();
                }
            }
            else
            {
                player.setDataSource(item.uri);
            }

            // Setting Preparing before prepareAsync means listeners always see Preparing ahead of
            // the Playing that onPrepared sends.
            setState(State.Preparing);
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException e)
        {
            // A missing asset or an unusable address is reported as an I/O media error, which
            // stops playback and broadcasts the message.
            failPlayback(MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void pause()
    {
        // Pausing only acts while playing. Calls made while preparing, paused or stopped change
        // nothing.
        if (state == State.Playing && player != null)
        {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stopPlayback()
    {
        releasePlayer();
        setState(State.Stopped);
    }

    // Reports the failure of the current track and stops
    private void failPlayback(int what)
    {
        errorCode = what;
        error = true;

        // The message names the track by its title, or by its uri when the title is empty, or uses
        // "" when there is no current track.
        String title = currentItem == null ? "" : currentItem.title != null && currentItem.title.length() != 0 ? currentItem.title : currentItem.uri;

        // Stopped goes first: the screen blanks the title on Stopped, then shows the message
        stopPlayback();

        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.player_error_cannot_play, title));
        broadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            // The field is cleared before release, so checks of player and prepared already see no
            // player while release runs.
            MediaPlayer mp = player;

            player = null;
            prepared = false;

            mp.release();
        }
    }

    private void setState(State newState)
    {
        state = newState;

        // The playlist mirrors the state so that code holding only the list can read it.
        if (playlist != null)
        {
            playlist.state = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void setError(boolean error)
    {
        this.error = error;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The given list replaces the held one; the current track plays on until the next command.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;

        if (playlist != null)
        {
            playlist.state = state;
        }
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public State getState()
    {
        return state;
    }

    public boolean isActive()
    {
        return state != State.Stopped;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    // Playing a remote file or a live stream
    public boolean isStreaming()
    {
        return state == State.Playing && currentItem != null && currentItem.isRemote();
    }

    /**
     * Returns -1 when there is no prepared player, and getDuration does the same.
     */
    public int getCurrentPosition()
    {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms)
    {
        if (player != null && prepared)
        {
            // The broadcast carries the requested position, sent as soon as the seek is asked for.
            player.seekTo(ms);

            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    public String getNowPlayingText()
    {
        // When the title is null or empty, the no_track string is shown instead of the uri.
        if (currentItem != null && currentItem.title != null && currentItem.title.length() != 0)
        {
            return currentItem.title;
        }

        return getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist this reports OFF, and getShuffleMode reports SEQUENTIAL, while
        // setRepeatMode is ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Called on the manager's worker thread: a list read from the file takes the state of the
    // running service when it is the list the service plays.
    public static void onPlaylistLoaded(Playlist loaded)
    {
        adoptServiceState(loaded);
    }

    // Called on the manager's worker thread with the list being replaced: the same step.
    public static void onPlaylistExpanded(Playlist old)
    {
        adoptServiceState(old);
    }

    private static void adoptServiceState(Playlist p)
    {
        // The reference is read once into a local, so an onDestroy clearing it at the same moment
        // cannot change it in the middle of the check.
        WeakReference<AudioService> ref = liveService;
        AudioService service = ref != null ? ref.get() : null;

        // Only a list that matches the service's own playlist by Playlist.isSame takes over the
        // service's current state.
        if (p != null && service != null && p.isSame(service.playlist))
        {
            p.state = service.state;
        }
    }
}
