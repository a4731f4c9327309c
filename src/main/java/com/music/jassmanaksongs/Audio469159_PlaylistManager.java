/*
 * Loads, expands and saves a playlist as background requests, handled one at a time by the
 * IntentService worker thread, and reports each outcome through local broadcasts. Every step sets
 * a PlaylistStatus that is kept both in a field and in private SharedPreferences, so the static
 * helpers can read the latest status from any context. Loading builds a Playlist from a
 * PlaylistStore unless the stored copy is older than the requested age. Expanding rebuilds the
 * current playlist with tracks from string-array resources and can then save it. The result is
 * kept in a static field shared with callers, and cancel requests are caught in onStartCommand
 * while earlier work is still running.
 */
package com.music.jassmanaksongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.music.jassmanaksongs.Playlist.PlaylistBuilder;
import com.music.jassmanaksongs.Playlist.PlaylistStore;
import com.music.jassmanaksongs.Playlist.PlaylistStore.SyncState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469159_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.music.jassmanaksongs";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio469159.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String STATUS = "STATUS";
	private static final String EXTRA_PREFIX = "com.music.jassmanaksongs." + "PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Audio469159.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Shared by all instances and callers; set only after a successful load or expansion, and read
	 * by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These four are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy use them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile PlaylistStore store;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The age limit of 0 makes loadPlaylist accept a stored playlist of any age; without this
	 * extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context c, String file) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audio469159_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, file);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private Playlist loadPlaylist(String file, long ageLimit) {
		Playlist playlist = null;
		// A new store is made for each load so that onStartCommand and onDestroy cancel the one
		// that is in progress.
		store = new PlaylistStore();
		try {
			// The time is taken before reading, so the time spent reading does not count toward
			// the age.
			final long now = System.currentTimeMillis();
			store.load(this, file);
			// On a cancelled store the status is left as the caller set it, a failed one is
			// marked ERROR_LOADING, and null is returned.
			if (!(store.isCancelled() || store.state == SyncState.FAILED)) {
				// With a one-day limit (86,400,000 ms) and a timestamp 90,000,000 ms before now,
				// age exceeds the limit, so the status is STALE and null is returned; a timestamp
				// in the future gives a negative age and is also stale.
				long age = now - store.timestamp;
				// a non-positive limit accepts a stored playlist of any age
				if (ageLimit > 0 && (age < 0 || age > ageLimit)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(store, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (store.state == SyncState.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file that saveStatus writes and returns UNKNOWN when no status
	 * has been stored; a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			c.getSharedPreferences(PACKAGE_NAME + ".Audio469159.PlaylistManager",
								   MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
															PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING at once; otherwise the
	 * status goes SAVING, then SAVED or ERROR_SAVING, and onDestroy reads that status to leave the
	 * store alone during a save.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		if ((playlist == null) || (file == null) || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			try {
				store.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(file);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(file, null);
			}
		}
	}

	/**
	 * The field supplies the status name for this instance's broadcasts, and the preference serves
	 * the static readers; commit writes synchronously, so they see the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String file) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + ".Audio469159.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status must be set before this is called, because its name is sent in EXTRA_STATUS; a
	 * null file or id is left out of the intent.
	 */
	private void broadcastError(String file, String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (file != null)
			i.putExtra(EXTRA_FILENAME, file);
		if (id != null)
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last step written by any
	 * instance, even one that has since stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	public Audio469159_PlaylistManager() {
		super("Audio469159_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is still pending or running is marked CANCELLED, except while saving.
		if ((status != PlaylistStatus.SAVING) && (store != null) &&
			((store.state == SyncState.PENDING) ||
				(store.state == SyncState.RUNNING)))
			store.state = SyncState.CANCELLED;
		if ((expander != null) &&
			((expander.state == PlaylistBuilder.ExpandState.PENDING) ||
				(expander.state == PlaylistBuilder.ExpandState.RUNNING)))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the work starts, so isLoadingOrExpanding reports true
				// while the load runs.
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														  DateUtils.DAY_IN_MILLIS);
				if ((file == null) || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					Playlist playlist = loadPlaylist(file, ageLimit);
					// Cancellation overrides the result: even a loaded playlist is then neither
					// broadcast nor kept in currentPlaylist.
					if (cancelled || (store != null && store.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else {
						if (playlist == null) {
							// The status set by loadPlaylist goes out with this broadcast, so
							// receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, file);
							broadcastManager.sendBroadcast(i);
						} else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, file);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Expanding needs a playlist from an earlier load or expansion; without one,
					// it reports ERROR_EXPANDING.
					Playlist oldPlaylist = currentPlaylist;
					if (oldPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						String id = oldPlaylist.id;
						Playlist playlist = null;
						// An absent extra gives 0, which getStringArray rejects with
						// Resources.NotFoundException.
						final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String file = intent.getStringExtra(EXTRA_FILENAME);
						// Saving afterwards requires a file name; an empty name turns it off,
						// while a null name with the flag set reaches savePlaylist and ends as
						// ERROR_SAVING.
						final boolean saveAfterExpanding = (("".equals(file)) ?
							false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
														   false));
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, oldPlaylist.id);
							// One error is enough; the checks below would send a second.
							return;
						} else {
							Resources res = getResources();
							if (res != null) {
								// The builder copies the old id, title and metadata, so the
								// expanded playlist keeps the same identity, and that id is used
								// in the broadcasts.
								expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
								final String[] files =
									res.getStringArray(filesResId);
								final String[] titles =
									res.getStringArray(titlesResId);
								final String[] descriptions =
									res.getStringArray(descriptionsResId);
								final String[] trackTypes =
									res.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								expander.artwork = oldPlaylist.artwork;
								playlist = expander.addTracks(files, titles,
													  descriptions,
													  trackTypes).build();
							}
						}
						// onStartCommand may have cancelled the builder while addTracks or build
						// was running.
						if ((expander != null) && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
						} else {
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService is passed the playlist that was current before the
								// expansion.
								AudioService.onPlaylistExpanded(oldPlaylist);
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
								// The saved or error broadcast from savePlaylist comes after the
								// expanded broadcast.
								if (saveAfterExpanding) {
									savePlaylist(playlist, file);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, id);
							}
						}
					}
				} else {
					if (ACTION_SAVE.equals(action)) {
						// savePlaylist repeats this status when its input is valid, or replaces it
						// with ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);
						savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					} else
						if (ACTION_CANCEL.equals(action)) {
						}
				}
			}
		}
	}

	// Cancellation is handled here, since onHandleIntent only runs once earlier work is done.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The flag is never cleared, so it stays set for the rest of this service instance and
			// affects every later request.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null)
					store.state = SyncState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent still reaches super, which queues it, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
