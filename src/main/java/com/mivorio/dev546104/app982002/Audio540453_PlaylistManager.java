/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported as a local broadcast, and a PlaylistStatus is recorded in private
 * SharedPreferences so other components can poll it through the static is... helpers. A successful
 * load or expand stores its result in the static currentPlaylist, which expand and save then use
 * as their source, so both depend on an earlier load. A cancel intent is intercepted in
 * onStartCommand on the main thread and flags the running loader or expander, which the worker
 * checks after each step.
 */
package com.mivorio.dev546104.app982002;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540453_PlaylistManager extends IntentService {

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers in this app's process that
	 * are registered for these actions see them; each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev546104.app982002.Audio540453.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String ACTION_PREFIX = "com.mivorio.dev546104.app982002.Audio540453.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app982002.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Load age limit in milliseconds; when absent it is one day, and 0 or less turns the age check
	 * off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the four string arrays read by the expand action; callers must supply all
	 * four, since each one is passed to Resources.getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * Honoured only when the expand intent's filename is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Exposed through getPrefix; the status itself is stored in the file PREFS_NAME under the key
	 * PREFS_STATUS.
	 */
	public static final String PREFS_PREFIX = "com.mivorio.dev546104.app982002.Audio540453.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev546104.app982002.Audio540453.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
	 * set it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Loader and expander of the request in progress, kept in fields so that a cancel arriving on
	 * the main thread, or onDestroy, can reach them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written by setStatus; it is put into error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives one service instance and is shared with other classes through the
	 * getter and setter below; load and expand replace it before they broadcast.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * 86,400,000 ms, the default age limit for ACTION_LOAD.
	 */
	private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;

	public Audio540453_PlaylistManager() {
		super("Audio540453_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFS_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio540453_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it shows the service's progress to any component with a
	 * context; returns UNKNOWN when no status has been stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio540453_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * commit writes synchronously, so the new status is already stored when the broadcast that
	 * follows is sent.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When status is SAVING the loader is left running, so the file being written is not
		// marked cancelled; otherwise an active load or save, and any running or pending
		// expansion, is cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending() )) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status lets receivers tell which step failed, for example ERROR_SAVING
		// versus CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the filename; success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the loader in the field lets onDestroy and a cancel reach this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// send success intent
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// send fail intent with error status
		broadcastError(filename, null);
	}

	/**
	 * Returns the playlist with status FRESH, or null with status NOT_FOUND, ERROR_LOADING or
	 * STALE; on cancellation it returns null without touching status, and the caller reports the
	 * cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Captured before reading, so age is measured from when the load began.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Also returns null when the loader reports failure, so the caller broadcasts NOT_LOADED.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: with the default limit of 86,400,000 ms, a file stamped 25 hours ago has
			// age 90,000,000 and is stale; a timestamp later than now gives a negative age and is
			// also treated as stale.
			long playlistAge = now - loader.timestamp;
			if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means one day; createLoadIntent passes 0 to turn the limit off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// bad filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					// send fail intent with error status
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked before the null test, so a cancelled load is reported as an error
				// broadcast rather than as NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled())|| (expander != null && expander.isCancelled()) ) {
					// loading cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// send fail intent with error status
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					// Couldn't load the playlist from local file.
					final Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist set: NOT_FOUND, STALE or
					// ERROR_LOADING.
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(newIntent);
				} else {
					if (playlist != null) {
						final Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist left by an earlier load or expand.
				final Playlist playlist = currentPlaylist; // use current playlist as source
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send fail intent with error status
					broadcastError(null, null);
					return;
				}
				final String sourcePlaylistId = playlist.id;
				Playlist playlistToSave = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this test, so with the flag set savePlaylist still runs
				// and then reports ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Only a cancel already received is checked here; one arriving during expansion is
				// caught by the expander check below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// send fail intent with error status
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Metadata of the source playlist is copied onto the expander so the
							// built playlist keeps it.
							expander = new Playlist.PlaylistExpander(sourcePlaylistId, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.description = playlist.description;
								final Playlist expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
								if (expandedPlaylist != null) {
									playlistToSave = expandedPlaylist;
								}
							}
						}
					}
				}
				// A cancelled expansion is reported as cancelled even if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// send fail intent with error status
					broadcastError(null, sourcePlaylistId);
					return;
				} else if (playlistToSave != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlistToSave != null) {
						final Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source as current before the
						// broadcast, so a later ACTION_SAVE writes the expanded one.
						currentPlaylist = playlistToSave;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					// Saving runs after the EXPANDED broadcast, so status then moves on to SAVING
					// and then SAVED or ERROR_SAVING, with its own broadcast.
					if (save) {
						savePlaylist(playlistToSave, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send fail intent with error status
					broadcastError(null, sourcePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls onStartCommand on the main thread before queuing, so a cancel takes
		// effect at once instead of waiting behind the running request; super still queues the
		// cancel intent, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service runs onDestroy, which cancels again whatever is still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
