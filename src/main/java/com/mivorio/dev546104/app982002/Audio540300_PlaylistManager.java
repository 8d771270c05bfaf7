/*
 * Runs playlist load, expand and save jobs as queued intents and reports each outcome with local
 * broadcasts. Each step writes a PlaylistStatus to the volatile field and to shared preferences,
 * so other components can read progress through the static getStatus helpers. A loaded or expanded
 * playlist is stored in the static sharedPlaylist, which the expand and save jobs later read. A
 * CANCEL intent is handled in onStartCommand rather than in the queue: it sets a flag and cancels
 * the current loader and expander so that the running job ends as cancelled.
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

public class Audio540300_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev546104.app982002.Audio540300.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app982002.PlaylistManager.extra.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * 86,400,000 ms is 24 hours, used only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;
	/**
	 * The action prefix without its trailing dot.
	 */
	private static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a CANCEL intent it stays set for this service instance, so later load and expand
	 * jobs that this instance handles also end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives the service instance; load and expand replace it, and
	 * expand and save read it.
	 */
	private static Playlist sharedPlaylist;

	public Audio540300_PlaylistManager() {
		super("Audio540300_PlaylistManager");
	}

	// Static methods

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent res = new Intent(ACTION_LOAD, null, context, Audio540300_PlaylistManager.class);
		res.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the saved playlist whatever its age.
		res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return res;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			// The stored string is a constant name written by setStatus; valueOf maps it back to
			// the enum.
			res = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand job
		// may save when it ends.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;

	}

	static void setSharedPlaylist(Playlist newSharedPlaylist) {
		sharedPlaylist = newSharedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Only cancel the loading and expanding tasks that are actually still running, so completed playlists are kept.
		 */
		if (this.status != PlaylistStatus.SAVING) {
			// Only reached when the status is not SAVING, so a save still in progress is not
			// cancelled by destroying the service.
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && ((this.expander.isPending()) || (this.expander.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, one intent at a time, so at most one job
		// runs at once.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the 24-hour default applies; createLoadIntent always sets 0.
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
					// Cancellation may come from the flag, the loader's own state or the expander,
					// each set in onStartCommand or onDestroy.
					if (this.cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (newPlaylist != null) {
						if (newPlaylist != null) {
							// Set intent up for registered receivers
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							// Broadcast intent
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Set intent up for registered receivers
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status that loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, tells receivers why no playlist came back.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());		// Reason the playlist wasn't loaded
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						// Broadcast intent
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Apparently nothing to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null filename gives an error broadcast with no filename extra.
					broadcastError(filename, null);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				// Expand the playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				final Playlist oldSharedPlaylist = sharedPlaylist;
				// Expansion needs a playlist that an earlier load or expand left in
				// sharedPlaylist.
				if (oldSharedPlaylist == null) {
					// No loaded playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Register ID of playlist being expanded. We'll need this in BROADCAST_ERROR message
				final String oldSharedPlaylistId = oldSharedPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one passes here, but savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Checked before building the expander, so a cancel that arrives earlier skips the
				// resource reads altogether.
				if (this.cancelled) {
					// No point attempting to expand the loaded playlist, the caller isn't interested
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldSharedPlaylist.id);
					return;
				} else {
					if (oldSharedPlaylist != null) {
						// Expand the playlist
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(oldSharedPlaylist.id, oldSharedPlaylist.title);
							if (this.expander != null) {
								String[] filenamesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								this.expander.description = oldSharedPlaylist.description;
								this.expander.artist = oldSharedPlaylist.artist;
								this.expander.imageUrl = oldSharedPlaylist.imageUrl;
								this.expander.album = oldSharedPlaylist.album;
								newPlaylist = this.expander.expand(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
				}
				// The expander may have been cancelled from the main thread while expand ran; the
				// old shared playlist is then left in place.
				if ((this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldSharedPlaylistId);
					return;
				}

				if (newPlaylist != null) {
					// onPlaylistExpanded gets the old playlist, called before sharedPlaylist is
					// pointed at the new one.
					setStatus(PlaylistStatus.EXPANDED);
					// Store downloaded metadata before the shared playlist is replaced below
					AudioService.onPlaylistExpanded(oldSharedPlaylist);
					// Set intent up for registered receivers
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						// Broadcast intent
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs in this same job, so the status moves from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(newPlaylist, filename);
					}
					return;
				}

				// If we get this far, something went wrong, and the original loaded playlist should stand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldSharedPlaylistId);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// Save the playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds now; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, not in the queue, so it takes effect while an
			// earlier job is still running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// The intent is still passed to super below, and onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Private methods

	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist res = null;
		if (this.loader != null) {
			try {
				// Taken before loading, so the age counts from the start of this request.
				final long nowMillisecs = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Check if cancelled
				if (this.loader.isCancelled()) {
					// Nothing loaded
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Check playlist age
					final long playlistAgeMillisecs = nowMillisecs - this.loader.timestamp;		// Floating-point arithmetic not required here
					// Example: now is 1,000,000, timestamp is 900,000, so the age is 100,000 ms,
					// within the 86,400,000 default, giving FRESH; a negative age, from a
					// timestamp in the future, is STALE unless the max age is 0 or less.
					if (maxPlaylistAgeMillisecs <= 0 || playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxPlaylistAgeMillisecs) {
						res = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(res);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return res;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy and a cancel now act on this saving loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Set intent up for registered receivers
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				// Broadcast intent
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for a null or empty playlist or filename and for an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	private void setStatus(PlaylistStatus newValue) {
		this.status = newValue;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newValue.name());
				// commit writes at once, before returning, so getStatus called from elsewhere sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Set intent up for registered receivers
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before this to report the right
		// reason.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());		// CANCELLED_LOADING,ERROR_LOADING,CANCELLED_EXPANDING,ERROR_EXPANDING,ERROR_SAVING
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
