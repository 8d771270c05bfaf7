/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader,
 * rejects copies older than the requested age, and keeps the result in a static field. Expand and
 * save requests work on that stored playlist, so they need a successful load first. Each step
 * writes its status to shared preferences, which the static query helpers read. A cancel request
 * is caught in onStartCommand on the main thread and sets volatile flags that the busy worker
 * checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio540462_PlaylistManager extends IntentService {

	// Broadcast Actions
	protected static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev546104.app982002.Audio540462.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist; its status extra says why, for example NOT_FOUND,
	 * STALE or ERROR_LOADING.
	 */
	protected static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app982002.Audio540462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev546104.app982002.Audio540462.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app982002.Audio540462.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries the status name, plus the filename or playlist id when the failing step knows them.
	 */
	protected static final String ACTION_ERROR = "com.mivorio.dev546104.app982002.Audio540462.PlaylistManager.broadcast.ERROR";

	// Intent Actions
	private static final String ACTION_LOAD = "com.mivorio.dev546104.app982002.Audio540462.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app982002.Audio540462.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app982002.Audio540462.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app982002.Audio540462.PlaylistManager.action.CANCEL";

	// Intent Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the age check; when the extra is absent, onHandleIntent falls
	 * back to 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app982002.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS";

	/**
	 * Status is kept here as the enum constant's name, so getStatus can read it from any context
	 * without a running service instance.
	 */
	private static final String PREFERENCES_KEY  = "com.mivorio.dev546104.app982002.Audio540462.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static so it outlives the service instance, which is destroyed whenever its queue empties;
	 * later expand and save requests depend on it still holding the loaded playlist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader, expander and cancelled flag are volatile because the worker thread writes them
	 * while onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, read by the broadcasts and by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio540462_PlaylistManager() {
		super("Audio540462_PlaylistManager");
	}

	/**
	 * Passing 0 as the maximum age means a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String p_filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio540462_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, p_filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The clock is read before loading, and the age is measured against the loader's timestamp.
	 * With a maximum of 86,400,000 ms and a timestamp 100,000,000 ms old, the age exceeds the
	 * limit, the status becomes STALE and null is returned. A future timestamp (negative age) also
	 * counts as stale. A cancelled load returns null and leaves the status unchanged, so the
	 * caller must detect the cancellation itself.
	 */
	private Playlist loadPlaylist(String p_filename, long p_max_age_millisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, p_filename);
                if (! (loader.isCancelled() || loader.hasFailed())) {
                    long age_millisecs = now - loader.timestamp;
                    if ((p_max_age_millisecs > 0) && ((age_millisecs < 0) || (age_millisecs > p_max_age_millisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						// pass the playlist to the AudioService
						AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            String default_status = PlaylistStatus.UNKNOWN.name();
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, default_status));
        }
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = getStatus(wrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

	/**
	 * An expansion also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = getStatus(wrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Every broadcast and intent action constant above starts with this string, so receivers can
	 * match on it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app982002.Audio540462.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left running while saving, so destroying the service
		// does not cut a save short. Loads and expansions in progress are cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Requests arrive here in order on the worker thread. Each branch records its status first, so
	 * getStatus callers can see that work is in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (( filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// load the file into a playlist
				Playlist playlist = loadPlaylist(filename, max_age_millisecs);
				// Any of three signals counts as a cancellation: the flag set by onStartCommand, a
				// cancelled loader, or a cancelled expander kept in the field from an earlier
				// expansion.
				if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					Intent outgoingIntent = new Intent();
					outgoingIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent.putExtra(EXTRA_STATUS, status.name());
					outgoingIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(outgoingIntent);
				} else {
					// save a reference to the playlist
					currentPlaylist = playlist;
					// send the playlist to any listeners
					if (playlist != null) {
						Intent outgoingIntent = new Intent();
						outgoingIntent.setAction(ACTION_PLAYLIST_LOADED);
						outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						outgoingIntent.putExtra(EXTRA_FILENAME, filename);
						outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(outgoingIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpansion = false;
                String playlist_id = null;
				// get the expanded playlist info from the intent
				if (currentPlaylist != null) {
                    playlist_id = currentPlaylist.id;
					// Each id defaults to 0 when absent, and all four are looked up as string
					// arrays below.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving can still be requested;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!("".equals(filename))) {
						saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// expand the playlist
					Playlist playlist = null;
					if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field rather than a local variable, so a cancel
								// request or onDestroy can stop it mid-expansion. Artist, image,
								// album and description are copied from the current playlist.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String[] expanded_files = resources.getStringArray(files_res_id);
									String[] expanded_titles = resources.getStringArray(titles_res_id);
									String[] expanded_descriptions = resources.getStringArray(descriptions_res_id);
									String[] expanded_track_types = resources.getStringArray(track_types_res_id);
									expander.artist = currentPlaylist.artist;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.album = currentPlaylist.album;
									expander.description = currentPlaylist.description;
									playlist = expander.expand(expanded_files, expanded_titles, expanded_descriptions, expanded_track_types).build();
								}
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as cancelled whether or not expand produced a playlist.
					if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);

                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);

                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
						// pass the playlist to the AudioService (only once expanded)
						AudioService.onPlaylistExpanded(currentPlaylist);
						// save a reference to the expanded playlist
						if (playlist != null) {
							Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outgoingIntent);
						}
						if (saveAfterExpansion) {
							// Saves the newly built playlist, not the one that was expanded; the
							// status then moves through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
                    }

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Replaces the loader field with one that wraps the playlist, so onDestroy sees the SAVING
	 * status and leaves it running, while a cancel request still marks it cancelled.
	 */
	private void savePlaylist(Playlist playlistToSave, String p_filename) {
		if ((playlistToSave == null) || (p_filename == null) || ("".equals(p_filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(p_filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (( loader != null)) {
			try {
				loader.save(this, p_filename);
				setStatus(PlaylistStatus.SAVED);
				// tell any listeners that the playlist has been saved
				Intent outgoingIntent = new Intent();
				outgoingIntent.setAction(ACTION_PLAYLIST_SAVED);
				outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outgoingIntent.putExtra(EXTRA_FILENAME, p_filename);
				broadcastManager.sendBroadcast(outgoingIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(p_filename, null);
			}
		}
	}

    /**
     * commit writes synchronously on the worker thread, so getStatus sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // update the status in preferences
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status, so callers must call setStatus before this; every caller in the
     * class does.
     */
    private void broadcastError(String p_filename, String p_playlist_id) {
		// Broadcast an error intent
		Intent outgoingIntent = new Intent();
		outgoingIntent.setAction(ACTION_ERROR);
		outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outgoingIntent.putExtra(EXTRA_STATUS, status.name());
		if (p_filename != null) {
			outgoingIntent.putExtra(EXTRA_FILENAME, p_filename);
		}
		if (p_playlist_id != null) {
			outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, p_playlist_id);
		}
		broadcastManager.sendBroadcast(outgoingIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request; queued normally, it would wait until that
	 * request finished. The cancel intent is still handed to super and reaches onHandleIntent,
	 * which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (( loader != null)) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (( expander != null)) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
