/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static query methods can read progress
 * from any component. broadcastError copies the field, so each status change must come before its
 * broadcast. A loaded or expanded playlist is kept in the static currentPlaylist, which expand and
 * save then read; without a prior load or setCurrentPlaylist they report ERROR_EXPANDING or
 * ERROR_SAVING. Cancel intents skip the queue in onStartCommand and flag the running loader or
 * expander.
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

public class Audio540444_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app982002.Audio540444.PlaylistManager.";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * every one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR              = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app982002.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_FILE = "com.mivorio.dev546104.app982002.Audio540444.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Age limit a load uses when its intent lacks EXTRA_MAX_AGE_MILLISECS: 86400000 ms, that is 24
     * hours.
     */
    private static final long ONE_DAY_MILLISECONDS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread write these while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Nothing in this class resets it, so once set, any later load or expand this instance still
     * handles reports as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN for each new instance, while the persisted copy read by getStatus keeps
     * the last value written.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives the service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio540444_PlaylistManager() {
        super("Audio540444_PlaylistManager");
    }

    /**
     * Builds the explicit intent that a startService call queues; the outcome arrives as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio540444_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no need for time stamp check
        return intent;
    }

    /**
     * Attempts to load a playlist from the specified file. The playlist is only built when
     * the following conditions are satisfied:
     *
     * <ul>
     *  <li> the file could be read and loading was neither cancelled nor failed </li>
     *  <li> if the maxAgeMilliseconds parameter is greater than zero then the file's timestamp
     *       must be neither in the future nor older than maxAgeMilliseconds </li>
     * </ul>
     *
     * A successfully built playlist is passed on to the audio service.
     *
     * @param filename the file from which to load the playlist
     * @param maxAgeMilliseconds the maximum age of the applicable playlist file, or zero or less
     *          if there is no age limit
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliseconds) {
        // Kept in a field so onStartCommand or onDestroy can mark the loader cancelled while
        // load() is still running.
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {

            Playlist playlist = null;

            try {
                // Taken before the read, so a slow read does not add to the measured file age.
                final long loadTime = System.currentTimeMillis(); // time in milliseconds
                loadTask.load(this, filename);
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    // A cancelled load leaves the status to the caller, which reports CANCELLED_LOADING.
                    if (loadTask.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist; // don't bother taking time for further loading
                }
                // Example with the default limit 86400000: a file stamped two days earlier gives
                // fileAge 172800000, which is over the limit, so the result is STALE. A stamp in
                // the future gives a negative age and is also STALE.
                final long fileAge = loadTime - loadTask.timestamp;
                if (maxAgeMilliseconds > 0L
                        && (fileAge < 0L || fileAge > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Built only after the freshness check passes, and handed to AudioService before
                // the caller broadcasts the load.
                playlist = loadTask.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException fnf) {
                // FileNotFoundException must be caught before its superclass IOException. It gets
                // its own NOT_FOUND status, which the NOT_LOADED broadcast reports.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        }

        return null;
    }

    /**
     * Reads the persisted status, so it works while the service is not running; it returns UNKNOWN
     * when nothing has been stored yet. The stored string must be a PlaylistStatus name, as
     * setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later expand or save acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
     * an error broadcast. An IOException during the write falls through to the same ending.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader so its save routine can be reused. It is stored in
            // loadTask so a cancel request can reach it.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps a successful save from falling into the error reporting
                // below.
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first for broadcastError. commit() writes synchronously, so a getStatus
     * call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries whichever status was set last; the filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two checks below read the persisted status. A status left by an instance that
     * never finished stays in place until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this manager; the service lifecycle runs onCreate before any
        // onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress runs to
        // completion. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING
                && loadTask != null
                && (loadTask.isLoading() || loadTask.isSaving())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports busy for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which turns off the age check; an intent without the
                // extra uses one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECONDS);
                if (filename != null && ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested first, so it wins even when loadPlaylist returned a
                    // playlist.
                    if (cancelled
                            || (loadTask != null && loadTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed load leaves the
                            // previous playlist for expand and save.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename fails without trying to read anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared static, so the whole expansion works on one playlist even
                // if another thread replaces it.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // The intent must carry all four string-array resource ids. 0 is not a valid
                    // id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. With the flag set, it then reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } // bail immediately if cancelled

                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a cancel request or onDestroy can stop the
                            // expansion.
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expandTask != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carries the source playlist's metadata over, since the expander
                                // is created with only the id and title.
                                expandTask.artist = playlist.artist;
                                expandTask.album = playlist.album;
                                expandTask.description = playlist.description;
                                expandTask.imageUrl = playlist.imageUrl;

                                expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } // cancelled during expansion: don't save or broadcast the result
                    else if (expandedPlaylist != null) {
                        // The EXPANDED broadcast goes out before any save, so receivers see it
                        // before SAVED or the saving error.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist, so the save below and later saves
                            // write the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when the resources were unavailable or the expansion built no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so playlistId is still null and the error
                    // broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at the moment this intent is handled.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a task still in progress. The super call still queues the intent, but
            // onHandleIntent has no branch for CANCEL and ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
