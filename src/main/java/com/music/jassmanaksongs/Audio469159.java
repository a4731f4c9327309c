/*
 * Drives one screen that lists audio tracks and carries a strip of playback controls for them. The
 * screen works with a bound playback service (AudioService) and a bound cache service
 * (AudioCacheService). The track list either comes straight from four resource arrays or is loaded
 * or expanded by Audio469159_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the three local receivers,
 * and onStop saves, unbinds and unregisters them again. While bound, the `playlist` field and the
 * service's own playlist are kept in step through setPlaylist, syncServicePlaylist and isSame
 * checks. Autoplay waits until both a list and a connected service exist. A track's context menu
 * can start several background flows: a track-info fetch shown in managed dialogs, ringtone
 * setting behind two permission steps, sharing, and cache downloads handled by the cache service.
 */
package com.music.jassmanaksongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own TrackAdapter listener
 * for taps and context menus. refreshAdapter passes `this` for both when it builds the adapter, so
 * row events come back to onTrackClick and onCreateTrackMenu.
 */
public class Audio469159 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackContextListener
{
    // Activity name used as identifier for this activity / playlist
    private static final String ACTIVITY_NAME = "Audio469159";

    // Context menu groups and permission request codes
    private static final int RINGTONE_REQUEST_CODE = 1;
    /**
     * These three values serve two roles. They are the context menu group ids added in
     * onCreateTrackMenu, and they are the permission request codes passed to requestPermissions.
     * onContextItemSelected and onRequestPermissionsResult both switch on the same numbers, so
     * changing one value changes both meanings at once.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog. Dialog
     * ids are a separate number space from request codes, so sharing the value 2 with
     * NOTIFICATION_REQUEST_CODE causes no clash.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * The request code for the system write-settings screen, started in
     * requestWriteSettingsPermission. onActivityResult matches on it to resume the pending
     * ringtone action.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * One day, the maximum age of the saved playlist file that the manager will load.
     */
    private static final long DAY_IN_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // Stateful tracking of parent reachability
    private static AndromoActivity.ParentResolver parentReachability = new AndromoActivity.ParentResolver();

    // Current color to fill any toolbar behind the music controls
    private int toolbarColor;

    // Current track info to appear on toolbar
    private String statusText;

    // Audio service
    private AudioService audioService;
    /**
     * Non-null exactly while it is registered with broadcastManager. onStart creates and registers
     * it only when it is null, and onStop unregisters it and sets it back to null, so the activity
     * is never registered twice. setRingtoneReceiver and playlistManagerReceiver follow the same
     * pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. onStop clears cacheServiceBound but leaves this reference
     * in place, so isCachedFileAvailable, CacheSyncTask and the cache menu actions test this
     * field, not the bound flag.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * A new task is created each time the cache service connects. onStop cancels the task and
     * clears this field. The task reads this activity's fields from its background thread.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it,
     * onCreate restores it, and onPrepareDialog reapplies it after a post. showTrackInfo resets it
     * to 0 so new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the info dialog, filled by setTrackInfo and read by
     * onPrepareDialog. A null or empty string hides the section's heading, line and text. All six
     * strings are saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means the progress dialog is active.
     * The item is parcelled into the saved state, and onCreate treats it as a dialog in progress
     * when choosing the playlist age limit.
     */
    AudioItem pendingInfoItem;
    /**
     * Holds whichever info task is running: MetadataTask, AssetInfoTask or StreamInfoTask. The
     * progress dialog's cancel listener and onDestroy both cancel it through this field.
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoTask;

    // Last HTML downloaded for SHOUTcast that wasn't successfully parsed
    volatile String lastBadHtml;

    /**
     * True when the list goes through the playlist manager instead of being built from resources
     * in onCreate. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets this to false. When it is true, whichever of onServiceConnected and
     * refreshAdapter first has both a list and a service plays track 0, then clears the flag so
     * playback starts only once.
     */
    private boolean autoPlayFirst;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    // Listing of track titles, download links, files on device
    protected RecyclerView recyclerView;
    /**
     * Shared with saveListPosition and restoreListPosition, which store and reapply the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh progress action options
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before onCreateOptionsMenu has captured refreshMenuItem.
     * onCreateOptionsMenu replays the request once the item exists. The value is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is set from
     * Playlist.isExpandable, so only manager-driven lists get a refresh action.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it.
     * onCreate also uses it to pick a max age of 0 for the saved-playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The list the adapter shows. It is replaced by PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcasts, and by the service's own instance in onServiceConnected when the two lists are
     * isSame. Code should not assume this object stays the same across those events.
     */
    private Playlist playlist;
    private AudioCacheObserver cacheObserver;

    // Music controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index of this activity's class within R.array.activity_000_classes, looked up in onCreate.
     * It stays -1 when the class is not listed. Share text uses it to fetch the activity title
     * when there is nothing better to share.
     */
    int parentIndex = -1;

    // Context menu selection pending a permission grant
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this carries a ringtone request across the asynchronous
     * permission steps. Both values are -1 when nothing is pending, and every path that finishes
     * or gives up on a request resets both together.
     */
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * Created lazily by showToast and then reused. Repeated mode messages set text on this one
     * Toast instead of building a new one each time.
     */
    private Toast toast = null;

    // Colors for the music controls and the shuffle/repeat indicators
    private int controlColor = 0xDFFFFFFF;
    /**
     * Both colors start as a translucent white. applyThemeColors replaces them with colors from
     * the toolbar theme or swatch: controlColor for active controls and indicatorColor for shuffle
     * and repeat when they are off.
     */
    private int indicatorColor = 0xDFFFFFFF;

    // Setup connections between activity and audio service
    private boolean serviceBound = false;
    /**
     * Keeps a second bindService from starting while a bind is already pending. onStart and
     * playTrack set it, and onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Decide which context menu items onCreateTrackMenu adds and whether onContextItemSelected
     * acts on them. Ringtone, notification and alarm start enabled. Sharing from the context menu
     * starts disabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action, and shows it with an icon when
     * kept.
     */
    private boolean shareMenuVisible = false;

    // Toggled by the blink timer to flash the current time while paused
    private boolean timeTextVisible = false;

    /**
     * Constructed while the activity is created, so it posts to the main thread. showTrackInfo and
     * onPrepareDialog use it to run dialog changes after the current call returns.
     */
    private final Handler uiHandler = new Handler();

    // Default screen orientation
    private int displayRotation = -1;

    // Track to start playing once the playlist and service are ready, -1 for none
    private int pendingAutoPlayTrack = -1;

    /**
     * Bound in onStart, or in playTrack if the binding was lost, and unbound in onStop. On connect
     * it reconciles the two lists. If the service already holds the same list, the activity adopts
     * the service's instance. If the service holds no list, it takes the activity's list. Any
     * other list in the service is left alone. Then any pending autoplay starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to LocalBinder and the service is taken from serviceRef. The code
            // below checks audioService for null before each use instead of assuming the cast gave
            // a service.
            audioService = (AudioService)((LocalBinder)binder).serviceRef.get();

            serviceBound = true;

            // Refresh music controls
            refreshPlaybackUi();

            // Restores the blinking time after a rebind. The Paused broadcast that normally starts
            // the blink is not received while the receivers are unregistered between onStop and
            // onStart.
            if (audioService != null && isPlaylistInService() && audioService.getState() == AudioService.State.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, takes the activity's list. A service
                // holding a different non-empty list keeps it, and the activity keeps its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's instance means selection and play-state changes made
                    // by the service appear in the adapter without copying. The error state is
                    // cleared so the list starts clean.
                    if (playlist.isSame(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.errorCode = 0;
                        audioService.setError(false);

                        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The activity's list becomes the service's list, with its error code and flag
                    // reset, so a later PLAY intent acts on this list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCode = 0;
                    audioService.setError(false);
                }

                // Autoplay needs both the playlist and the service. Whichever of
                // onServiceConnected and refreshAdapter sees both first starts it. An explicit
                // track from the "AutoPlayTrack" extra wins over autoPlayFirst. Both flags are
                // cleared so playback starts only once. As in refreshAdapter, a track already
                // playing from this list, as after a rotation, is not restarted.
                if (pendingAutoPlayTrack >= 0)
                {
                    // `&&` binds tighter than `||`, so this reads as "stopped, or paused on
                    // another list". A service that is playing is never interrupted, and paused
                    // playback of this same list is left paused.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))
                    {
                        playTrack(pendingAutoPlayTrack);
                    }
                    // Cleared even when playback was not started, so an AutoPlayTrack request from
                    // the intent is attempted only once.
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Run after the connect in any case, because the effective modes can fall back to the
            // service's values when neither a saved preference nor a playlist supplies them.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart when not already bound, and unbound in onStop. On connect it points the
     * cache service at the shared cache file, asks the loader to merge this activity's own cache
     * file into it, and then starts a CacheSyncTask to bring item states in line.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();

            cacheServiceBound = true;

            // Switch the service over to the shared cache file
            String sharedCacheFilename = "audio_cache.dat";

            if (sharedCacheFilename.length() > 0)
            {
                // If a cache map is already loaded and the current file differs from the shared
                // one, the current file is saved and closed before switching, so its entries are
                // written first. A current file with no name is switched without saving. The
                // second switchCache argument differs between these branches.
                if (audioCacheService.cacheMap != null)
                {
                    if (!sharedCacheFilename.equals(audioCacheService.currentFileName))
                    {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0)
                        {
                            audioCacheService.switchCache(sharedCacheFilename, true);
                        }
                        else
                        {
                            // Save comes before close, and both come before the switch. Reordering
                            // them would switch away from the file before its entries are written.
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.closeCache(audioCacheService.currentFileName);
                            audioCacheService.switchCache(sharedCacheFilename, false);
                        }
                    }
                }
                else
                {
                    // No map is loaded yet, so the service switches straight to the shared file.
                    audioCacheService.switchCache(sharedCacheFilename, false);
                }
            }

            // Merge any cache file specific to this activity into the shared one
            String activityCacheFilename = "Audio469159_cache.dat";

            // The merge runs only when the activity-specific file exists according to isNotFound
            // and is not the file currently in use.
            if (activityCacheFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, activityCacheFilename)
                && !activityCacheFilename.equals(audioCacheService.currentFileName))
            {
                // The merge is started as a service through AudioCacheLoader with MERGE_AND_DELETE
                // set, using the cache service's context.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.music.jassmanaksongs.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.music.jassmanaksongs.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The activity reference is assigned before execute, because doInBackground reads the
            // playlist and both service fields through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio469159.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick toggles currentTimeView between visible and invisible. startTimeBlink schedules
     * the first run, and resetTimeBlink stops the timer and makes the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);

                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Polls the playback position while playing. Each run copies getCurrentPosition into the seek
     * bar and the time label, then posts itself again after 1000 ms only if the service is still
     * playing, so the loop ends by itself on pause or stop. refreshPlaybackUi posts the first run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Obtain current position
                    int progress = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position. The label then
                    // shows 0:00 instead of formatting -1. Example: a position of 75000 ms is
                    // formatted by TimeFormat for the label.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);

                        // Update current time label
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);

                        // Update current time label
                        setCurrentTimeText("0:00");
                    }

                    // Only a playing service keeps the loop alive. A paused or stopped service
                    // lets the chain end after this run.
                    if (audioService.isPlaying())
                    {
                        // Schedule an update
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. The title comes first, followed by any of artist, album
     * and year in parentheses separated by commas, then the item's URI after a space when
     * hasShareableUri is true. The result is wrapped in R.string.listening_to. With no title the
     * URI alone is used, and with neither the resource is formatted with an empty string. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append any of artist, album and year in parentheses
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    // With an artist present, album and year follow it after commas. Example:
                    // artist "A", album "B" and year "1999" give "Song (A, B, 1999)".
                    if (hasArtist)
                    {
                        details = details + artist;

                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        // This branch has neither artist nor album, so only the year can be
                        // present. Example: "Song (1999)".
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        // Album without artist: the album comes first, then the year. Example:
                        // "Song (B, 1999)".
                        details = details + album;

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is non-empty here, since it was checked above and has only grown
                // since, so the inner test always picks the version with a trailing space before
                // the URI.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else
            {
                // Without a title, a non-empty URI stands in for the text. Otherwise the text
                // stays empty.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                {
                    text = audioItem.uri;
                }
            }
        }

        // Even an empty text goes through the format string, so the returned string contains at
        // least the resource's own wording.
        return getString(R.string.listening_to, text);
    }

    /**
     * The storage-permission step of the ringtone, notification and alarm actions. It records the
     * request so later callbacks know the track and the type. When the permission is already
     * granted, it starts the ringtone service at once. Otherwise it requests the permission, first
     * showing a rationale dialog if the platform asks for one. onRequestPermissionsResult
     * completes the asynchronous path.
     */
    private void ensureStoragePermission(int requestCode, int trackPosition)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog explains the request. OK then asks for the
            // permission with the stored code. Cancel, back, or any other outcome clears the
            // pending pair, so nothing runs later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // showConfirmDialog sends both buttons to this one listener, so the
                            // `which` argument tells OK (BUTTON_POSITIVE) apart from Cancel.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio469159.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                        }
                    });
                return;
            }

            // The request code is the menu group (1, 2 or 3), which onRequestPermissionsResult
            // maps back to a RingtoneManager type. The pending pair stays set for that callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission is already held: the code maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and
        // 3 to TYPE_ALARM and acts at once. Any other code does nothing.
        switch (requestCode)
        {
            case RINGTONE_REQUEST_CODE:
                startSetRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                startSetRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_CODE:
                startSetRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The pair is cleared only on this synchronous path. Both asynchronous branches above
        // return early, so their later callbacks can still read it.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file. The answer arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist. maxAgeMillis is sent as the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.music.jassmanaksongs.Audio469159.PlaylistManager.action.LOAD", null, this, Audio469159_PlaylistManager.class);
        intent.putExtra("com.music.jassmanaksongs.PlaylistManager.extra.FILENAME", "Audio469159_playlist.json");
        intent.putExtra("com.music.jassmanaksongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields that onPrepareDialog reads. Artist, album and year are always reset
     * to empty here, so those sections are hidden. Only the title, the stream block and the
     * description can show.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        // Any non-null info other than ShoutcastInfo.empty() adds a stream section. A null or
        // empty() info leaves only the item's title and an empty stream block, which hides that
        // section.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title from the stream goes under the item title after two line
            // separators. Example: item "Radio X" and song "Tune" give "Radio X", a blank line,
            // then "Tune".
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : audioItem.title;

            // Five lines, each from a string resource: online or offline (serverStatus non-zero
            // counts as online), current and unique listeners, peak listeners, max listeners, and
            // bitrate.
            trackInfoShoutcast = new StringBuilder()
                .append(getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                .toString();
        }
        else
        {
            // No stream data: only the item's own title, and an empty stream string so
            // onPrepareDialog hides that section.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared on every call. Values saved from an earlier dialog do
        // not carry over to a new one.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The common end of every info fetch. It clears the task and the pending item at once, then
     * posts to the main thread to swap the progress dialog for the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        // Clearing these first means onSaveInstanceState no longer parcels the item, so a
        // recreation after this point does not restart the fetch.
        infoTask = null;
        pendingInfoItem = null;

        if (uiHandler != null)
        {
            // Posted because the task listeners may call in before the dialog work can safely run.
            // removeDialog discards the progress dialog, so the next showDialog of that id builds
            // and prepares a fresh one.
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    setTrackInfo(audioItem, shoutcastInfo);
                    // Each new info display starts at the top. Only recreation restores a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * The shuffle indicator uses the same icon for both modes. Shuffle on is tinted with the full
     * controlColor, and sequential with the dimmer indicatorColor. Any other mode value also gets
     * indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;

            // The switch assigns `color` for the two known modes, and the shared setColorFilter
            // after it applies that color. The default branch applies its tint itself and returns.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, which may be
     * different objects. It then updates the indicator, saves the preference and shows an optional
     * toast. Options-menu callers pass a null message to skip the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Switching to SEQUENTIAL only changes shuffleMode and leaves any earlier shuffleOrder
            // on the list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean orderCopied = false;

                // Share the activity's shuffle order with the service when the track counts match
                if (playlist != null && playlist.shuffleOrder != null
                    && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                {
                    // The service gets its own copy of the order, so later reshuffles of one list
                    // do not change the other. Example: the activity's 10-entry order and a
                    // service list of 10 items are copied. A service list of 12 items is
                    // reshuffled on its own instead.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }

                // No usable activity order, or a size mismatch: the service list shuffles
                // independently, so the two lists may then disagree on the next track.
                if (!orderCopied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved under PLAYLIST_MODE in the named preference file. getSavedShuffleMode reads it
        // first, so the choice outlives this activity and overrides the mode stored with a loaded
        // list.
        SharedPreferences preferences = getModePreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously before returning, so an immediate
                // getEffectiveShuffleMode sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor. ONE_TRACK shows the repeat-one icon in
     * controlColor. ALL_TRACKS shows the plain icon in controlColor. The colour filter from the
     * switch is applied after it, so each mode ends up with one of these two tints.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            int color;

            // Unknown values fall to the default branch, which draws the plain icon tinted like
            // OFF and returns before the shared filter.
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's list, the indicator, the REPEAT_MODE
     * preference and an optional toast. Unlike shuffle, the service side is set through
     * setRepeatMode on the service, not on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service call comes first so playback picks up the new mode even if the activity has
        // no list yet.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getModePreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by its `which` argument.
     * cancelListener handles back presses and other cancels that press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Keeps the play and pause buttons opposite to each other. Each view is looked up on first use
     * and then cached in its field.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when the service is playing this activity's list. Playback of another
        // list leaves the play button visible on this screen.
        boolean showPause = playing && isPlaylistInService();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or without a file name. Otherwise it checks that a file exists
     * at the path the service gives for that name. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True for any non-null value that is not equal to lastBadHtml. While lastBadHtml is null,
     * every non-null value counts as different. Callers pass item URIs.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The write-settings step of the ringtone actions, used when canWriteSettings is false. It
     * stores the pending pair and shows a confirm dialog. OK opens the system write-settings
     * screen for this package, and onActivityResult then continues to ensureStoragePermission if
     * access was granted. Cancel or back clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" URI selects this app's entry on the system screen,
                            // and startActivityForResult brings the user back to onActivityResult
                            // with MANAGE_WRITE_SETTINGS_REQUEST_CODE.
                            intent.setData(Uri.parse("package:com.music.jassmanaksongs"));
                            startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
            });
    }

    // Hands a playlist to the audio service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list there is nothing to sync. If the service has no list at
        // all, it simply receives the new one below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepareComparison();

                // isEqual asks whether the activity's current list matches the service's list.
                // Identical objects count as equal without comparison. Otherwise every listed
                // field and the selected index must match, and a null activity list counts as
                // different.
                boolean isEqual = true;

                // The field-by-field test uses ObjectUtils.equal, so two null values on the same
                // field count as equal.
                if (playlist != servicePlaylist)
                {
                    if (playlist != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.kind, playlist.kind)
                            || !ObjectUtils.equal(servicePlaylist.id, playlist.id)
                            || !ObjectUtils.equal(servicePlaylist.name, playlist.name)
                            || !ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.source, playlist.source)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.version, playlist.version)
                            || !ObjectUtils.equal(servicePlaylist.items, playlist.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)
                            || servicePlaylist.getSelectedIndex() != playlist.getSelectedIndex())
                        {
                            isEqual = false;
                        }
                    }
                    else
                    {
                        isEqual = false;
                    }
                }

                // The selection is only adjusted when the lists differ. A service holding an
                // unrelated list (not isSame as the new one) makes the method return before
                // setPlaylist, so the service keeps its own list.
                if (!isEqual)
                {
                    // This early return also skips the state copy and the setPlaylist call below.
                    if (!servicePlaylist.isSame(newPlaylist))
                    {
                        return;
                    }

                    int trackIndex = servicePlaylist.getSelectedIndex();

                    // The service list's selection is kept when it points at the item the service
                    // is actually on. Otherwise the new list is searched for that item, first with
                    // equals and then by URI ignoring case.
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        trackIndex = -1;

                        if (serviceItem != null)
                        {
                            // Look for the service's item itself
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();

                                for (int index = 0; index < size; index++)
                                {
                                    if (serviceItem.equals(newPlaylist.items.get(index)))
                                    {
                                        trackIndex = index;
                                        break;
                                    }
                                }
                            }

                            // Otherwise look for an item with the same uri
                            if (trackIndex == -1)
                            {
                                String uri = serviceItem.uri;

                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();

                                    for (int index = 0; index < size; index++)
                                    {
                                        // Second pass by URI. Example: the service is on an item
                                        // with URI u, and the new list holds a different object
                                        // with the same u at index 4. The equals search finds
                                        // nothing, and this loop selects index 4.
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri))
                                        {
                                            trackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.select(trackIndex);
                    }
                }

                // Reset state in new playlist based on service
                newPlaylist.state = audioService.getState();
            }

            // Reached when the service had no list, or when its list matched or was isSame as the
            // new one. In each case the service ends up holding newPlaylist with its error code
            // reset.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCode = 0;
        }
    }

    /**
     * Ignores null or empty text. Reusing a single Toast means a new message replaces the text of
     * the one already created instead of building a second toast.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // Created with empty text and then filled, so the same object can carry every later
            // message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the control and indicator colors and applies them to every view in the control strip. A
     * color of -1 asks for the toolbar theme's primary text color, and if the theme attribute is
     * missing, controlColor keeps its previous value. onCreate calls this with -1, and
     * onToolbarSwatchReady calls it with the swatch's contrast color.
     */
    private void applyThemeColors(int color)
    {
        // -1 is also the bit pattern of opaque white (0xFFFFFFFF), so a swatch contrast color of
        // pure white takes this theme path as well.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                controlColor = color;
            }
        }
        else
        {
            controlColor = color;
        }

        // By default the indicators use the same color as the controls. A toolbar theme replaces
        // that with a secondary color computed from the theme and controlColor.
        indicatorColor = controlColor;

        // The theme attribute is read again here, so the indicator color depends on the theme even
        // when an explicit color was passed in.
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), controlColor);
        }

        ImageView playView = findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(controlColor);
        }

        TextView currentView = findViewById(R.id.time_current);

        if (currentView != null)
        {
            currentView.setTextColor(controlColor);
        }

        ImageView prevView = findViewById(R.id.prev);

        if (prevView != null)
        {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);

        if (nextView != null)
        {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = findViewById(R.id.time_total);

        if (totalView != null)
        {
            totalView.setTextColor(controlColor);
        }
    }

    /**
     * Checks, in order: storage is mounted, a list exists, the index is valid, the item is not a
     * live stream, and, for ringtones only, the device has a phone radio. Each failure shows a
     * long toast and stops. On success, SetRingtoneService receives the item, the list's folder
     * and the RingtoneManager type.
     */
    private void startSetRingtone(int trackPosition, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem;

                if (playlist.isValidIndex(trackPosition))
                {
                    audioItem = playlist.getItem(trackPosition);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {
                    // Live streams have no fixed file to use, so every sound type refuses them.
                    // The toast names the type through getRingtoneTypeName.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only TYPE_RINGTONE needs telephony. Notification and alarm sounds can still
                    // be set on a device without a phone radio.
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The outcome is broadcast by the service under its RINGTONE_SET and ERROR
                    // actions, which SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.music.jassmanaksongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.music.jassmanaksongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.music.jassmanaksongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * @param trackIndex Index of track in selected playlist
     */
    private void playTrack(int trackIndex)
    {
        // Selecting first means the list the service receives below already has trackIndex as its
        // selection, matching the TRACK_INDEX extra.
        if (playlist != null)
        {
            playlist.select(trackIndex);
        }

        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();

        // Playback starts only when the adapter has an item at that index and a service is
        // connected. Otherwise only the list's selection changes.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            // The service receives this list with its error state cleared before the start intent,
            // so the PLAY action runs against this list and index.
            audioService.setPlaylist(playlist);
            audioService.errorCode = 0;
            audioService.setError(false);

            // Start playback service
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.music.jassmanaksongs.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Force reset of state to reset UI/seekbar
            trackTitleView = null;

            // If the binding was lost, the service is rebound with the same intent.
            // onServiceConnected refreshes the UI, so the direct refresh below is skipped.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Refresh anything affected by audio state
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event" (the lower-cased word plus the suffix).
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. TYPE_ALARM is handled before the switch.
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException, so
     * callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameResId;

        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            nameResId = R.string.alarm_sound;
        }

        return getString(nameResId);
    }

    /**
     * statusText is stored even when no view exists yet. onSaveInstanceState saves it, and
     * refreshPlaybackUi and the receivers compare it with the no_track placeholder.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * it to the JSON file afterwards. The template list, with its name, kind, modes and owner, is
     * handed over through the static setCurrentPlaylist before the start intent. The result
     * arrives as PLAYLIST_EXPANDED. The refresh action shows progress until that broadcast or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.music.jassmanaksongs.Audio469159.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469159_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        // This is the same name onCreate gives the list it builds from resources.
        builder.name = ACTIVITY_NAME + "/playlist_0";
        builder.kind = Playlist.Kind.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager reads this static slot when it handles EXPAND, so it must be set before
        // startService.
        Audio469159_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.music.jassmanaksongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469159_track_files);
        intent.putExtra("com.music.jassmanaksongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469159_track_titles);
        intent.putExtra("com.music.jassmanaksongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469159_track_descriptions);
        intent.putExtra("com.music.jassmanaksongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469159_track_types);
        intent.putExtra("com.music.jassmanaksongs.PlaylistManager.extra.FILENAME", "Audio469159_playlist.json");
        intent.putExtra("com.music.jassmanaksongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING asks the manager to write the file itself. This is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        startService(intent);

        // If the options menu does not exist yet, this only sets progressWhenReady, and
        // onCreateOptionsMenu starts the spinner later.
        startRefreshProgress();
    }

    /**
     * Points the list view at the current playlist, builds the adapter on first use, and restores
     * the saved scroll row. If a service is connected, it then runs any pending autoplay. With a
     * null playlist the adapter still gets null, and autoplay waits.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is built once, with this activity as context, click listener and menu
        // listener. Later calls only swap the list.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
        }
        else
        {
            TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // This runs after each adapter change, so a reloaded or expanded list scrolls back to the
        // row saved by saveListPosition.
        restoreListPosition();

        // Without both a list and a service, the autoplay flags stay set for onServiceConnected to
        // pick up.
        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSame(audioService.getPlaylist());

                // Parsed as "stopped, or paused on a different list". A service that is playing is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrack(pendingAutoPlayTrack);
                }

                // Cleared whether or not playback started, so the intent's track is tried once.
                pendingAutoPlayTrack = -1;
            }
            else
            {
                // Nothing is pending and autoPlayFirst is false, so there is nothing to clear.
                if (!autoPlayFirst)
                {
                    return;
                }

                boolean isSame = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * A named file instead of getPreferences, so the saved repeat and shuffle modes are read from
     * the same file by any activity that uses this name. The list position, by contrast, goes to
     * this activity's own preferences.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.music.jassmanaksongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first, then the playlist, then the service, then OFF. Because
     * getSavedRepeatMode defaults a missing key to OFF, a never-saved preference already yields
     * OFF at the first step.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as for repeat: the saved preference (SEQUENTIAL when never saved), then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant. setRepeatMode only stores name() values.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getModePreferences();

        // Preference key REPEAT_MODE, written by setRepeatMode.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getModePreferences();

        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads listIndex from this activity's own preferences, or 0 when it was never saved, and
     * scrolls there. Called after each adapter refresh.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and for an existing list also its state name and
     * selected index. Called from onPause and before a manual refresh, so refreshAdapter can
     * return to this row.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list. The position then falls back to the top.
            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        // playlist.state is read without a null check, so the list's state must be
                        // set whenever a list exists here.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getSelectedIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the seek bar to 0 and the label to 0:00, looking the bar up first if onStop cleared
     * it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The central test behind most controls and the service receiver. It is true only when the
     * service holds a list that isSame as this activity's list.
     */
    private boolean isPlaylistInService()
    {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Before Android M there was no runtime write-settings permission, so older versions count as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE marks a device
     * without one.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // This result also hides the ringtone item in onCreateTrackMenu.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Flash the current time while playback is paused
    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            // The running flag stops a second call from posting another first run while the blink
            // is already on. Only the first delayed run is posted here.
            if (!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts here. CacheSyncTask, by contrast, also accepts read-only storage.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Without the item it records
     * the request in progressWhenReady instead.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // The menu isn't ready yet so start once it is created
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always cancels any deferred start.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Rebuilds the control strip from the service's state. It does nothing when the layout has no
     * seek bar. With this list in the service, it fills in the duration, title, position and
     * buttons, and starts polling if playing. Otherwise it resets the strip to placeholder values
     * and redraws the list.
     */
    private void refreshPlaybackUi()
    {
        // Looked up again on every call, because onStop sets seekBar to null.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistInService())
            {
                seekBar.setEnabled(true);

                if (audioService.isActive())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only replaced when none is shown or the no_track placeholder is
                    // up, so text set by a NOW_PLAYING_TEXT_CHANGED broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;

                    // -1 means the service has no position. Example: a duration of 180000 ms and a
                    // position of 60000 ms put the thumb at one third, with the label formatted by
                    // TimeFormat.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Starts the progress loop. progressUpdater keeps re-posting itself only while
                    // the service stays playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh. Only user drags seek, and only
                // while this list is in the service, but the label follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistInService())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // The service does not hold this list, so the strip shows the disabled placeholder
            // state, with no_track as the title and the blink stopped.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();

            // Redraws the rows so their display matches the reset state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the list to the manager through the static slot, then sends a SAVE request naming the
     * file. The resulting PLAYLIST_SAVED broadcast needs no handling in the receiver.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.music.jassmanaksongs.Audio469159.PlaylistManager.action.SAVE", null, this, Audio469159_PlaylistManager.class);
        intent.putExtra("com.music.jassmanaksongs.PlaylistManager.extra.FILENAME", "Audio469159_playlist.json");
        // The static slot must hold the list before the intent is processed, or the manager would
        // save whatever was there before.
        Audio469159_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Draws both indicators from the effective modes, so the saved preferences take priority over
     * the list's own values.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Stops the blink and makes the time visible. If currentTimeView has not been looked up yet,
     * nothing is stopped.
     */
    private void resetTimeBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            // Stop any blinking and reset current time text to visible
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored. Any other tap plays that track through playTrack, which also
     * selects it.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id carries the track position, and its group carries the action, so
     * onContextItemSelected needs no stored state. Group 6 is track info and is added only when
     * the item exists. Groups 1 to 3 are the sound types, and the ringtone item also needs a phone
     * radio. Group 4 is share.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 must stay distinct from the request codes 1 to 3 and from the other
                // groups handled in onContextItemSelected.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Menu items are added only for enabled actions. onContextItemSelected checks the same
            // flags again before acting.
            if (ringtoneAllowed && hasPhoneRadio())
            {
                menu.add(RINGTONE_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(NOTIFICATION_REQUEST_CODE, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(ALARM_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio469159_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * This is the same array onCreate searches to find parentIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called on return from the system write-settings screen. The result code is ignored, and
     * canWriteSettings is checked again instead. If access was granted, the pending action goes on
     * to the storage step. Otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                // Both values must still be set. A pair cleared by another path means there is
                // nothing to resume.
                if (pendingRequestCode != -1 && pendingTrackPosition != -1)
                {
                    ensureStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        // Every request code, including this one, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the control strip. Play, pause and stop send start intents to the
     * service's class using its action strings. Prev and next go through the service only when it
     * holds this list. Otherwise they move this list's selection and redraw without playing.
     * Shuffle toggles between its two modes, and repeat cycles through its three.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        int viewId = view.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands over the current list with its error code cleared and resumes at its
                // selected index, or 0 without a list. Unlike playTrack, it does not clear the
                // error flag or rebind.
                audioService.setPlaylist(playlist);
                audioService.errorCode = 0;

                // Start playback service
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.music.jassmanaksongs.extra.TRACK_INDEX", playlist != null ? playlist.getSelectedIndex() : 0);
                playIntent.putExtra("com.music.jassmanaksongs.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            // Prev and next act on the service only while it holds this list. Otherwise they move
            // the list's own selection, or show a toast when there is no list.
            if (isPlaylistInService())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // The list moves its selection without starting playback. The redraw shows the new
                // selected row.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlaylistInService())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceType.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles based on the effective mode: sequential becomes shuffle, and anything else
            // becomes sequential. Each change shows a toast.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: starting from OFF,
            // three taps pass through repeat-one and repeat-all and land on OFF again.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the item's group, with the item id holding the track position. Every handled
     * group returns true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // -1 is not a track position, so such items belong to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Only stores the item and shows the progress dialog. onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        pendingInfoItem = audioItem;

                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }

                break;
            }
            // Each sound type runs the same two steps: write-settings access first when missing,
            // then the storage permission, then SetRingtoneService.
            case RINGTONE_REQUEST_CODE:
            {
                if (ringtoneAllowed)
                {
                    // Both routes record the request code and item id, which serve as the sound
                    // type and track position for the later callbacks.
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(RINGTONE_REQUEST_CODE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
                    }
                }

                break;
            }
            case NOTIFICATION_REQUEST_CODE:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(NOTIFICATION_REQUEST_CODE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemId);
                    }
                }

                break;
            }
            case ALARM_REQUEST_CODE:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(ALARM_REQUEST_CODE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemId);
                    }
                }

                break;
            }
            // The share text is built from the chosen item. A toast reports a missing list or
            // item, and nothing is started then.
            case 4:
            {
                if (shareAllowed)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            // buildNowPlayingText wraps its text in the listening_to format. The
                            // empty check below switches to the activity title only if that result
                            // has no characters at all.
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0)
                            {
                                // Use activity title as default
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getActivityTitle(this, parentIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;
            }
            // Downloads the track into the cache and plays it when the download is done. The PLAY
            // intent carries the track index, playlist id, manager prefix, optional title and a
            // pending reload of the saved list, and it is wrapped in a PendingIntent for the cache
            // service to fire. Downloadable items only, and never live streams.
            case 11:
            {
                // Download the track and play it once it is available
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // PendingIntents that differ only in extras count as the same one, so each
                        // PendingIntent here takes a fresh request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();

                        String itemTitle = audioItem.title;

                        Intent playIntent = new Intent("com.music.jassmanaksongs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.music.jassmanaksongs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.music.jassmanaksongs.extra.PLAYER_TYPE", 0);

                        playIntent.putExtra("com.music.jassmanaksongs.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.music.jassmanaksongs.extra.PLAYLIST_MANAGER_PREFIX", Audio469159_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            playIntent.putExtra("com.music.jassmanaksongs.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Audio469159_PlaylistManager.createLoadIntent(this, "Audio469159_playlist.json");
                        // Lets the PLAY intent reload the saved playlist through the manager's
                        // load intent when it fires.
                        playIntent.putExtra("com.music.jassmanaksongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            // With the cache service bound, download is called directly. Otherwise
                            // a DOWNLOAD start intent carries the URI, the autoplay flag and the
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.music.jassmanaksongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.music.jassmanaksongs.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.music.jassmanaksongs.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.music.jassmanaksongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            // Downloads without autoplay, either through the bound service's defaults or through a
            // DOWNLOAD start intent with AUTOPLAY false.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // The start-intent path works even before cacheConnection has connected.
                        if (audioCacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.music.jassmanaksongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.music.jassmanaksongs.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.music.jassmanaksongs.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            audioCacheService.downloadWithDefaults(audioItem.uri);
                        }
                    }
                }

                break;
            }
            case 13:
            {
                // Cancel a queued or running download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        String uri = audioItem.uri;

                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.CacheState status = audioCacheService.cacheMap.getStatus(uri);

                            // Only queued or running downloads are cancelled. Any other status, or
                            // a missing cache map, does nothing.
                            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.music.jassmanaksongs.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.music.jassmanaksongs.extra.FROM_URI", uri);
                                // The cancel request carries the current time and the cache file
                                // in use, along with the URI.
                                cancelIntent.putExtra("com.music.jassmanaksongs.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.music.jassmanaksongs.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }

                break;
            }
            // Groups 14 and 15 both play the track, exactly as a row tap does.
            case 14:
            case 15:
            {
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case 16:
            {
                // Pause only if the selected track of this playlist is in the service
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isSelected(itemId))
                {
                    audioService.errorCode = 0;
                    audioService.setError(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }
            case 17:
            {
                // Stop only if the selected track of this playlist is in the service
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isSelected(itemId))
                {
                    audioService.errorCode = 0;
                    audioService.setError(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }
            case 18:
            {
                // Reset the playback position of the track
                if (audioService != null && playlist != null)
                {
                    boolean positionChanged = false;

                    // For the track the service is on, playback seeks to 0 and the stored progress
                    // is zeroed. For any other track, only the stored progress under getItemKey is
                    // zeroed, which needs the cache service.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isSelected(itemId))
                    {
                        audioService.errorCode = 0;
                        audioService.setError(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                        }

                        positionChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemKey(itemId), 0);

                        positionChanged = true;
                    }

                    if (positionChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Deletes the cached file for the item, through the bound service or through a DELETE
            // start intent when it is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        // A null cache service only means the connection is not ready yet. The
                        // start intent reaches the same service.
                        if (audioCacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.music.jassmanaksongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.music.jassmanaksongs.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }

                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Reached by every handled group, so the event counts as consumed even when a group's
        // conditions meant nothing happened.
        return true;
    }

    /**
     * The order of steps matters. The control strip is inflated and wired first, then the list
     * gets its layout manager, then saved state is restored, and only then is the list built or
     * requested. refreshAdapter and restoreListPosition need recyclerView and layoutManager to
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469159_activity_title);

        // The music controls are inflated from a stub. With View.NO_ID as the inflated id, the
        // inflated root keeps whatever id its layout gives it.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // Inflation happens once per creation. If it returns null, the stub is hidden.
            musicControlsStub.setInflatedId(View.NO_ID);

            // Buttons found below are null-checked, so a layout without some of them still works.
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The lookup results are cached in playButton and pauseButton for updatePlayPauseButtons.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The view is used without a null check, so the audio_main layout must contain the
        // recycler id.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use the linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Each array entry is a class name relative to the package. Example: if entry 2 names this
        // class, then the package name plus "." plus that entry equals getClass().getName(), and
        // parentIndex becomes 2. With no match it stays -1.
        if (parentIndex == -1)
        {
            // Find this activity in the list of activity classes
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;

            // The loop stops at the first match.
            for (int classIndex = 0; classIndex < activityClasses.length; classIndex++)
            {
                if (className.equals(packagePrefix + activityClasses[classIndex]))
                {
                    index = classIndex;
                    break;
                }
            }

            parentIndex = index;
        }

        boolean savedTrackInfo;

        // Restores the dialog fields, the title and the refresh flags under the same keys
        // onSaveInstanceState writes. Any key change must be made in both places.
        if (savedInstanceState != null)
        {
            savedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedTrackInfo;
            // The key must match the one used in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was running at recreation counts as showing info, which changes the age
            // limit chosen below.
            if (pendingInfoItem != null)
            {
                savedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // A saved title is put back at once, before any service connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags let a recreated activity keep its refresh item and spinner without
            // asking the manager again.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            savedTrackInfo = false;
        }

        Intent intent = getIntent();

        // -1 indicates no item to autoplay, 0+ is a valid track
        if (intent != null)
        {
            // AutoPlayTrack of -1 means no autoplay. A value of 0 or more is consumed once, by
            // whichever of refreshAdapter and onServiceConnected first sees both a list and a
            // service.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always reset here, so autoplay of track 0 only follows if this flag is set again later.
        autoPlayFirst = false;

        // If the manager is still loading or expanding, no new request is sent. Only the
        // expandable flags and the progress indicator are restored.
        if (!Audio469159_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The list must go through the manager: the saved file is loaded first, and expansion
            // follows if that load fails.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                // Example for the age passed to loadPlaylist: a fresh start passes
                // DAY_IN_MILLISECS (86,400,000 ms). A recreation with the info dialog open, or
                // with a fetch pending, passes 0.
                refreshNeeded = true;

                // Only load a cached playlist younger than a day unless restoring state
                loadPlaylist(!showingTrackInfo && !savedTrackInfo ? DAY_IN_MILLISECS : 0L);
            }
            else
            {
                // Construct playlist from the track resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = ACTIVITY_NAME + "/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;

                Resources res = getResources();

                // These are the same four resource arrays expandPlaylist sends to the manager.
                builder.setTracks(res.getStringArray(R.array.Audio469159_track_files),
                                  res.getStringArray(R.array.Audio469159_track_titles),
                                  res.getStringArray(R.array.Audio469159_track_descriptions),
                                  res.getStringArray(R.array.Audio469159_track_types));

                builder.kind = Playlist.Kind.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = getClass().getName();

                // Built with the effective modes, so a saved shuffle or repeat choice applies from
                // the start.
                playlist = builder.build();

                // Gives the adapter the list at once. Autoplay waits for the service if it is not
                // connected yet.
                refreshAdapter();
            }
        }
        else
        {
            // Without saved state, expandability is worked out again. With saved state, the
            // restored flags are kept.
            if (savedInstanceState == null)
            {
                // A chained assignment: both flags get the same isExpandable result.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }

            // If we are still expanding show the refresh progress
            if (Audio469159_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Associate the volume control buttons with the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passes the contentAdLayout view to AdLoader. onDelayedAdLoad calls the same method
        // again.
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs. A created dialog is reused on later showDialog calls, and
     * onPrepareDialog refreshes its content each time. The progress dialog is removed after each
     * fetch, so every request builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                // The inflated view is kept so that onPrepareDialog can fill its sections and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not restore the dialog's state.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancelling the wait interrupts the running task and drops the
                            // pending item, so onSaveInstanceState no longer parcels it.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;

                                pendingInfoItem = null;

                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share action is kept, and pinned with an icon, only when shareMenuVisible is true. The
     * refresh item is kept only for expandable lists, and a progress request made before the menu
     * existed is replayed once the item is captured.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The item is removed instead of hidden when share is off.
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here, and startRefreshProgress and stopRefreshProgress use
        // it.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a progress request made before the menu existed, such as from onCreate while
            // the manager was expanding.
            if (progressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            // Set refresh item to null since we won't be using it
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info task and clears the pending item and the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        // Only the field is cleared. The binding itself is released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for items handled here. Anything else, including the two shuffle items after
     * they act, also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            // Always answers with a toast saying there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The position is saved first, so the refreshAdapter that follows
                // PLAYLIST_EXPANDED scrolls back to the same row.
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // The repeat items act only when a list exists. Without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            // Shares the service's now-playing text and URI when the service is active, even if it
            // is playing another list. Otherwise it shares the selected item of this list. With
            // neither, it shares the activity title wrapped in listening_to.
            case R.id.share:
            {
                String nowPlayingText = "";

                // Get details for currently playing or paused audio track if there is one
                if (audioService != null && audioService.isActive())
                {
                    String nowPlayingTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is not treated as a title.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }

                    AudioItem nowAudioItem = audioService.getCurrentItem();

                    // A shareable URI is appended after a space, or stands alone when there is no
                    // title text.
                    if (nowAudioItem != null && nowAudioItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + nowAudioItem.uri;
                    }
                }
                // Otherwise share the selected item
                else if (playlist != null && playlist.getSelectedIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getSelectedItem());
                }

                // This fallback applies when no text was gathered from the service or the list.
                String shareText = nowPlayingText.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getActivityTitle(this, parentIndex)) : nowPlayingText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;
            }
            // The shuffle items apply their mode without a toast, and handled stays false, so the
            // superclass also sees them.
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;
            }
            // Stop is always reported as handled, even without a service.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        // `||` short-circuits, so the superclass is not called for items already handled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so leaving and returning keeps the same row.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        // The flag is set only between onRetainCustomNonConfigurationInstance and the following
        // onPause.
        configChanging = false;
    }

    /**
     * For the info dialog, it fills the title and shows each of artist, album, year, stream and
     * description only when its string is non-empty. For the progress dialog, this is where the
     * fetch starts. Live streams use MetadataTask unless their URI matches lastBadHtml. Assets use
     * AssetInfoTask. Anything else uses StreamInfoTask. Every path ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Content is only filled while the flag is set and the view exists. A dialog prepared
            // without the flag keeps its earlier text.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView layoutTitleText = trackInfoView.findViewById(R.id.title_text);

                if (layoutTitleText != null)
                {
                    // An empty or missing title shows the track_has_no_title string instead.
                    layoutTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider line and text are shown or hidden together.
                // Artist, album and year are always empty after setTrackInfo, so these three
                // sections end up hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View streamShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View streamShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView streamShoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (streamShoutcastHeadingView != null)
                    {
                        streamShoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (streamShoutcastLineView != null)
                    {
                        streamShoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (streamShoutcastTextView != null)
                    {
                        streamShoutcastTextView.setText(trackInfoShoutcast);
                        streamShoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (streamShoutcastHeadingView != null)
                    {
                        streamShoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (streamShoutcastLineView != null)
                    {
                        streamShoutcastLineView.setVisibility(View.GONE);
                    }

                    if (streamShoutcastTextView != null)
                    {
                        streamShoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new description is laid out.
                            // Scrolling earlier could be limited by the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG_ID)
        {
            // The item stored by the group 6 menu action or restored in onCreate. Without an item,
            // the progress dialog is simply removed.
            final AudioItem audioItem = pendingInfoItem;

            if (audioItem != null)
            {
                // Live streams ask the stream server for ShoutcastInfo. Stored files go through an
                // asset or stream task that reads track details.
                if (audioItem.type.isLiveStream())
                {
                    // Skip the SHOUTcast request for a page already known to be unparseable
                    if (isDifferentFromLastBad(audioItem.uri))
                    {
                        // The item stays pending while the task runs, so a recreation in between
                        // parcels it again.
                        pendingInfoItem = audioItem;

                        MetadataTask task = new MetadataTask(new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataReady(ShoutcastInfo info)
                            {
                                showTrackInfo(audioItem, info);
                            }
                        });

                        // Stored in infoTask before execute, so the progress dialog's cancel
                        // listener can stop it.
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // A URI equal to lastBadHtml skips the request and shows the dialog with
                    // ShoutcastInfo.empty(), which means no stream section.
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                // Non-stream items share one listener. It passes null info, so only the title and
                // description appear.
                pendingInfoItem = audioItem;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfoReady()
                    {
                        showTrackInfo(audioItem, null);
                    }
                };

                // Assets are opened from the APK by path. Everything else is handed to
                // StreamInfoTask by URI.
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;

                    try
                    {
                        String fileUri = audioItem.uri;
                        // After a rotation the playlist may not be loaded again yet
                        String folderUri = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and file "a.mp3" give "audio/a.mp3". A null or
                        // empty folder uses "a.mp3" alone.
                        String assetPath = folderUri != null && !"".equals(folderUri) ? folderUri + "/" + fileUri : fileUri;

                        // openFd throws IOException when the asset is missing or stored
                        // compressed. The catch then shows the dialog without extra info.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // The task state is cleared before posting, matching what showTrackInfo
                        // itself does.
                        infoTask = null;
                        pendingInfoItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }

                        return;
                    }
                }

                // URIs that are neither live streams nor assets are read by StreamInfoTask.
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                infoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            // No pending item, for example after a cancel. The progress dialog is removed on the
            // next pass of the message loop instead of during preparation.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);

        if (playlistModeItem != null)
        {
            SubMenu playlistSubMenu = playlistModeItem.getSubMenu();

            if (playlistSubMenu != null)
            {
                // Sequential checks the "off" item, and any other mode checks the "on" item.
                MenuItem currentPlaylistModeItem = playlistSubMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (currentPlaylistModeItem != null)
                {
                    currentPlaylistModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Starts from the OFF item, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // "off".
                int currentRepeatModeResId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        currentRepeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentRepeatModeResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem currentRepeatModeItem = repeatSubMenu.findItem(currentRepeatModeResId);

                if (currentRepeatModeItem != null)
                {
                    currentRepeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant starts the ringtone service for pendingTrackPosition with the type that matches the
     * request code. A denial does nothing visible. An empty result array counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_REQUEST_CODE:
            {
                // The type comes from the request code, and the track comes from the stored
                // position, since the callback carries no track.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case NOTIFICATION_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case ALARM_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, including ones handed to the superclass.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Applies only to expandable lists. A manager status of EXPANDED runs the expansion again, and
     * SAVED reloads with a one-day limit. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();

            // The manager's stored status decides between expanding and loading.
            PlaylistStatus status = Audio469159_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Records that a configuration change is under way, before the superclass call.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, title and refresh state that onCreate reads back. The keys must match
     * those in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch that is actually pending is parcelled. Its presence makes onCreate treat
        // the info dialog as open.
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        // The key must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Obtain the current scroll position
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is captured only while the dialog is showing. Otherwise nothing is
            // written, and onCreate falls back to 0.
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers each time the activity becomes
     * visible, paired with onStop. refreshPlaybackUi then shows the reset strip until the audio
     * service connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The stream mode is read again on each start, so a preference change made elsewhere
        // applies on return.
        streamMode = PodcastPreferences.getStreamMode(this);

        // Bind to AudioService, starting it if necessary
        if (!serviceBound && !bindRequested)
        {
            // bindRequested is set before the bind so a second onStart before the connection does
            // not bind twice.
            bindRequested = true;

            Intent intent = new Intent("com.music.jassmanaksongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.music.jassmanaksongs.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound without a matching flag for a pending request.
        // cacheServiceBound turns true only in onServiceConnected.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening to audio service events
        if (audioServiceReceiver == null)
        {
            // Only these five actions reach AudioServiceReceiver. Receivers on
            // LocalBroadcastManager receive broadcasts from this process only.
            IntentFilter filter = new IntentFilter("com.music.jassmanaksongs.broadcast.STATE_CHANGED");
            filter.addAction("com.music.jassmanaksongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.music.jassmanaksongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.music.jassmanaksongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.music.jassmanaksongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Registration happens only when the field is null, which onStop restores.
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Start listening to ringtone, notification and alarm sound events
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.music.jassmanaksongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.music.jassmanaksongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Start listening to playlist load/save
        if (playlistManagerReceiver == null)
        {
            // Only these manager actions reach PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.music.jassmanaksongs.Audio469159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.music.jassmanaksongs.Audio469159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.music.jassmanaksongs.Audio469159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.music.jassmanaksongs.Audio469159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.music.jassmanaksongs.Audio469159.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Draws the strip right away from whatever service reference is present.
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves the list when needed, cancels the cache sync, unbinds both
     * services and unregisters all receivers. The cached seek bar and title views are dropped so
     * the next refresh looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save a remotely loaded playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Audio469159_PlaylistManager.isSavingOrExpanding(this))
        {
            // An expandable list is saved unless the manager is already saving or expanding it.
            savePlaylist();
        }

        // The sync task reads activity fields from the background, so it is stopped before the
        // services are released.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing bindRequested lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // Only the flag is cleared. audioCacheService keeps its reference after the unbind.
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);

            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes refreshPlaybackUi treat the title as missing next time and
        // fetch the service's now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is collapsed while the activity is not visible.
        stopRefreshProgress();
    }

    /**
     * Paints the control strip with the toolbar swatch color and retints the controls with the
     * contrast color.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int contrastColor)
    {
        // A main color of -1 leaves the strip's background as it is.
        if (mainColor != -1)
        {
            toolbarColor = mainColor;

            LinearLayout musicControlsView = findViewById(R.id.music_controls);

            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        // The contrast color goes through applyThemeColors, where -1 again means the theme's
        // colors.
        applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio_main layout to the base class.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Receiver to get notifications from setting ringtone, notification and alarm sound
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.music.jassmanaksongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.music.jassmanaksongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receiver to get notifications from playlist manager load/expand/save
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's results. LOADED and EXPANDED adopt the manager's current list
         * while keeping the effective repeat and shuffle modes instead of the file's. NOT_LOADED
         * falls back to expansion. ERROR with status ERROR_EXPANDING stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.music.jassmanaksongs.Audio469159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: true when the service has no list, or
                // holds a list that isSame as the old activity list. In that case the service
                // follows the new list below.
                boolean playlistInService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                // The modes are read before the swap. Otherwise getEffectiveRepeatMode could fall
                // back to the new list's own values.
                Playlist.RepeatMode originalRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio469159_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The activity takes the manager's instance, with the effective modes written
                    // into it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    // syncServicePlaylist adjusts the new list's selection and state to the
                    // service before the adapter sees it.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // A loaded list is saved again right away. The expanded branch below does not
                    // need this, because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    // This repeats the hand-over with the flag computed earlier, for a service
                    // whose list matched the old activity list.
                    if (playlistInService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCode = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistInService() && audioService.getState() == AudioService.State.Paused)
                    {
                        startTimeBlink();
                    }
                }

                return;
            }

            if ("com.music.jassmanaksongs.Audio469159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from resources through the manager.
                expandPlaylist();
                return;
            }

            if ("com.music.jassmanaksongs.Audio469159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistInService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode originalRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getEffectiveShuffleMode();

                Playlist expandedPlaylist = Audio469159_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    // The same adoption as for a loaded list, without the save and without the UI
                    // refresh and blink steps.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (playlistInService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCode = 0;
                    }
                }

                // Expansion is finished, whether or not a list was available, so the spinner
                // stops.
                stopRefreshProgress();
                return;
            }

            // Only ERROR reaches the status check. PLAYLIST_SAVED needs no handling.
            if (!"com.music.jassmanaksongs.Audio469159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.music.jassmanaksongs.Audio469159.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.music.jassmanaksongs.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException if the status name is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING affects the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receiver for audio cache service events
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receiver for audio service playback state, position, now playing text and errors
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles playback broadcasts from the service, but only while the service holds this
         * activity's list. STATE_CHANGED updates the buttons, seek bar, blink and rows.
         * POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR
         * shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another list are dropped before any action is read, so this screen
            // never shows another list's progress.
            if (!isPlaylistInService()) return;

            if ("com.music.jassmanaksongs.broadcast.STATE_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("com.music.jassmanaksongs.extra.STATE");

                intent.getIntExtra("com.music.jassmanaksongs.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a State name. valueOf throws NullPointerException for
                // a missing extra and IllegalArgumentException for an unknown name.
                switch (AudioService.State.valueOf(value))
                {
                    // Preparing already shows the pause button and resets the position, before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar, shows play and stops the blink.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // A real title is cleared to empty on stop. The no_track placeholder is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the whole strip, which also sets the duration and starts
                    // the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused keeps the position shown and starts blinking it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so their display follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Moves the seek bar and the label to SEEK_POSITION, which defaults to 0 when the
            // extra is missing.
            if ("com.music.jassmanaksongs.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.music.jassmanaksongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    // Update current time
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

                return;
            }

            if ("com.music.jassmanaksongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.music.jassmanaksongs.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // While the service is stopped and a real title is showing, the new text is
                    // replaced by an empty title, matching the Stopped handling above.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    // Missing or empty text shows the no_track placeholder.
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Only ERROR with a message changes anything here. The message replaces the title
            // until the next title update.
            if (!"com.music.jassmanaksongs.broadcast.TRACK_CHANGED".equals(action)
                && "com.music.jassmanaksongs.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.music.jassmanaksongs.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache status of each playlist track in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Set by cacheConnection before execute. The task works only on this activity's fields.
         */
        Audio469159 activity;

        /**
         * Runs off the main thread over the activity's list and compares each item's cache entry
         * with the files and the player. Saved entries whose file is gone become not downloaded.
         * Unsaved DOWNLOADED entries are marked downloaded if the file exists, or NONE if not.
         * With a service, queued items may auto-download, stale PLAYING or STREAMING entries
         * become STOPPED, and the current item gets its live state. Returns whether any entry
         * changed.
         */
        @Override
        protected final Boolean doInBackground(Void... unused)
        {
            Playlist playlist = activity.playlist;
            boolean syncMap = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // Read-only storage counts as available here, unlike in isExternalStorageMounted,
                // because the files only need to exist.
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Queued items are downloaded during this pass only when auto-download is enabled.
                boolean autoDownload = AutoDownloadSettings.isEnabled();

                if (activity.audioService != null)
                {
                    // Later checks combine this flag with isNowPlaying, so an item only counts as
                    // playing when the service holds this list.
                    boolean playingOrPausedInPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem;

                    // Without this list in the service, nowPlayingItem only fills the slot. Every
                    // use below also requires playingOrPausedInPlaylist.
                    if (playingOrPausedInPlaylist)
                    {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        nowPlayingItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    syncMap = false;

                    // isCancelled is checked on each step, so onStop's cancel stops the pass
                    // between items.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String audioKey = audioItem.uri;

                            boolean isNowPlaying;

                            // Both URIs are normalized and compared ignoring case, so spellings
                            // that differ in case still match.
                            if (nowPlayingItem != null && audioItem.uri != null && nowPlayingItem.uri != null)
                            {
                                isNowPlaying = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(nowPlayingItem.uri));
                            }
                            else
                            {
                                isNowPlaying = false;
                            }

                            // Items without a cache entry skip the file checks but can still get a
                            // play state below.
                            if (activity.audioCacheService.hasItem(audioKey))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioKey);

                                // A saved entry whose file is missing, or whose storage is
                                // unavailable, is marked not downloaded.
                                if (cacheItem.saved)
                                {
                                    if (!(mediaMounted && activity.isCachedFileAvailable(cacheItem.filename)))
                                    {
                                        activity.audioCacheService.setDownloaded(audioKey, false);
                                        syncMap = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry not yet marked as saved is confirmed if
                                    // its file exists. Otherwise its status drops to NONE.
                                    if (mediaMounted && activity.isCachedFileAvailable(cacheItem.filename))
                                    {
                                        activity.audioCacheService.setDownloaded(audioKey, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioKey, CacheItem.CacheState.NONE);
                                    }

                                    syncMap = true;
                                }

                                // The status is read from the same cacheItem object after the
                                // updates above.
                                CacheItem.CacheState cacheState = cacheItem.status;

                                // Only queued items that can be downloaded and are not live
                                // streams are started, using the service's defaults.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadWithDefaults(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingOrPausedInPlaylist || !isNowPlaying))
                                {
                                    // A PLAYING or STREAMING entry for an item the service is not
                                    // on is reset to STOPPED.
                                    activity.audioCacheService.setStatus(audioKey, CacheItem.CacheState.STOPPED);
                                    syncMap = true;
                                }
                            }

                            // The item the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (playingOrPausedInPlaylist && isNowPlaying)
                            {
                                CacheItem.CacheState playState;

                                // isStreaming decides between the STREAMING and PLAYING states for
                                // a playing item.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused, for example stopped or
                                    // preparing: the entry is left as the checks above set it.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(audioKey, playState);
                                syncMap = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run. Play states are left untouched.
                    int count = activity.playlist.size();
                    syncMap = false;

                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String audioKey = audioItem.uri;

                            if (activity.audioCacheService.hasItem(audioKey))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioKey);

                                // A saved entry with its file present needs no change, so the loop
                                // moves on without setting syncMap.
                                if (cacheItem.saved)
                                {
                                    if (mediaMounted && activity.isCachedFileAvailable(cacheItem.filename))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(audioKey, false);
                                }
                                else
                                {
                                    // Unsaved entries in any status other than DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (mediaMounted && activity.isCachedFileAvailable(cacheItem.filename))
                                    {
                                        activity.audioCacheService.setDownloaded(audioKey, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioKey, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Every entry that reaches this line was changed, so the adapter
                                // must redraw.
                                syncMap = true;
                            }
                        }
                    }
                }
            }

            // false means no entry changed, so onPostExecute skips the redraw.
            return syncMap;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground. A cancelled task never redraws, even if it
         * changed entries before stopping.
         */
        @Override
        protected final void onPostExecute(Boolean syncedCache)
        {
            // Only refresh the adapter if the cache changed
            if (!isCancelled() && syncedCache && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
