/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread so they can reach work
 * already in progress. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which lets the static query methods read it from any context. The working
 * playlist lives in a static field, so an expand or save needs an earlier load or setPlaylist call
 * to have filled it. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status.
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

public class Audio540304_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile, so a cancel sees the loader or expander currently in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so the loaded playlist outlives this service instance, which stops itself once its
	 * queue is empty; LOAD and EXPAND replace it, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;

	public Audio540304_PlaylistManager() {
		super("Audio540304_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded this way
	 * is accepted however old its saved timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.action.LOAD", null, context, Audio540304_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale or unreadable, or when the load was cancelled,
	 * and leaves the reason in status; a cancelled load sets no status here, and onHandleIntent
	 * detects that case itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field rather than a local so a CANCEL or onDestroy can mark this loader
		// cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					// A timestamp in the future (negative age) is also treated as stale. Example:
					// with a one-day limit of 86400000 ms and a file saved 90000000 ms ago, age
					// exceeds the limit and null is returned.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// No saved playlist file exists
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the value setStatus persisted, so it works from another component even when no service
	 * is running; UNKNOWN means no status was ever saved. A stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if(settings.contains("STATUS")){
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.";
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING through the error
	 * broadcast instead of being written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call that follows sees the new value; callers
	 * set the status before broadcastError because the broadcast reads this field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extras carry the status set just before, and the filename or playlist id only when not
	 * null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// When the status is SAVING the loader is left alone, so a save already under way is not
		// marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is one day (86400000 ms); createLoadIntent always
			// supplies 0, which disables the limit.
			long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist;
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked before the result and wins over it, so a playlist that
			// loaded just before a CANCEL is discarded and reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent mIntent = new Intent();
					mIntent.setAction("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.PLAYLIST_LOADED");
					mIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast goes out, so a receiver
					// that calls getPlaylist gets the new one.
					currentPlaylist = playlist;
					mIntent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", filename);
					mIntent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(mIntent);
				}
				return;
			} else {
				Intent mIntent = new Intent();
				mIntent.setAction("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				mIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is the reason loadPlaylist left behind, such as STALE, NOT_FOUND
				// or ERROR_LOADING.
				mIntent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS", status.name());
				mIntent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(mIntent);
				return;
			}
		} else if ("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// A missing resource id extra defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off; a null filename does not, and then savePlaylist
			// ends in ERROR_SAVING after the expansion has already been broadcast.
			boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					// Kept in the field so onStartCommand or onDestroy can cancel the expansion
					// while expand runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typesResId);
						// The new playlist takes its description, album, image and artist from the
						// current one; only its tracks come from the resource arrays.
						expander.description = playlist.description;
						expander.album = playlist.album;
						expander.imageUrl = playlist.imageUrl;
						expander.artist = playlist.artist;
						newPlaylist = expander.expand(
								files,
								titles,
								descriptions,
								types).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (newPlaylist != null) {
					Intent mIntent = new Intent();
					mIntent.setAction("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					mIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					mIntent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcaster.sendBroadcast(mIntent);
				}
				// When saving follows, the status moves on from EXPANDED to SAVING and then to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and later reaches onHandleIntent, where its branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
