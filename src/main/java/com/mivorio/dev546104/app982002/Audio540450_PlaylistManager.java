/*
 * Loads, expands and saves a playlist on a worker thread, one intent at a time, and reports each
 * outcome through in-process broadcasts. A LOAD reads a file and keeps the result only if it is
 * not older than the allowed age. An EXPAND builds a new playlist from the shared one plus
 * string-array resources and may then save it, while a SAVE writes the shared playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static status queries can read it without a service instance. The loaded or expanded playlist is
 * kept in a static field, so EXPAND and SAVE need an earlier successful LOAD or EXPAND in the same
 * process, and CANCEL is handled in onStartCommand on the main thread before the service stops
 * itself.
 */
package com.mivorio.dev546104.app982002;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540450_PlaylistManager extends IntentService {
    /**
     * Intent actions matched in onHandleIntent and onStartCommand; callers must build intents with
     * exactly these strings.
     */
    private static final String LOAD_ACTION = "com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.action.CANCEL";

    /**
     * Broadcast action suffixes; they are always sent appended to getActionPrefix(), never on
     * their own.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app982002.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String MANAGER_PREFS = "com.mivorio.dev546104.app982002.Audio540450.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 86400000 ms is 24 hours; it applies only when a LOAD intent has no EXTRA_MAX_AGE_MS, since
     * createLoadIntent always sets 0.
     */
    private static final long DEFAULT_MAX_AGE_MS = 86400000L;

    /**
     * Static, so it outlives one service instance; it is replaced after each successful load or
     * expand and read by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast helper below relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio540450_PlaylistManager() {
        super("Audio540450_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, final String fileName) {
        Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio540450_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MS, 0L); // zero means never too old!
        return loadIntent;
    }

    /**
     * Returns the playlist only when loading succeeds and the age test passes; otherwise it
     * returns null and leaves the reason in the status (STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeAllowed) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before loading, so the age is measured against when the load
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long playlistAge = now - loader.timestamp;
                    // With the default 86400000 ms and a file stamped 2 days ago, the age is
                    // 172800000, which is larger, so the result is STALE; a stamp in the future
                    // gives a negative age and is also STALE, and a max age of 0 skips the test.
                    if ((maxAgeAllowed > 0) && ((playlistAge < 0) || (playlistAge > maxAgeAllowed))) {
                        // don't return a playlist that's too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader that has not failed sets no status here; onHandleIntent
                    // detects the cancellation afterwards.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; the
                // reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance;
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(MANAGER_PREFS, MODE_PRIVATE);
        if ((null != prefs) && (prefs.contains(PREF_STATUS))) {
            final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }
        return playlistStatus;
    }

    /**
     * Gets a prefix to use for the processes custom actions and the
     * shared preferences used by this class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.";
    }

    /**
     * Stores a reference to a loaded playlist.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING; otherwise it wraps
     * the playlist in a loader and writes it, broadcasting SAVED with the file name or an error on
     * IOException.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((null != playlist) && (null != fileName) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent notifyIntent = new Intent();
                notifyIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notifyIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(notifyIntent);
            } catch (IOException e) {
                e.printStackTrace();
                // The status must be set before broadcastError, because the error intent carries
                // the current status field.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Writes the field and the preferences together; commit() writes synchronously, so other
     * components reading getStatus right after see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Fills EXTRA_STATUS from the status field, so callers set the status first; null file names
     * and playlist ids are simply left out.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These queries read the persisted value, so a status such as LOADING or EXPANDING stays until
     * a later setStatus replaces it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running while the status is SAVING; otherwise any
        // loading or saving loader is marked cancelled before the service goes away.
        if ((status != PlaylistStatus.SAVING) && (null != loader)) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
            }
        }
        if (null != expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for each queued intent in turn, so a long
        // load delays later EXPAND or SAVE intents.
        if (null != intent) {
            Playlist playlistToBroadcast = null;
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // EXTRA_MAX_AGE_MS falls back to DEFAULT_MAX_AGE_MS only when the extra is absent.
                final long maxAgeAllowed = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
                if ((null != fileName) && (!"".equals(fileName))) {
                    playlistToBroadcast = loadPlaylist(fileName, maxAgeAllowed);
                    // Cancellation can come from the CANCEL flag, the loader's own state or a
                    // leftover expander; any of them wins over a loaded result.
                    if (cancelled || ((null != loader) && (loader.isCancelled())) || ((null != expander) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (null != playlistToBroadcast) {
                        Intent notifyIntent = new Intent();
                        if (null != playlistToBroadcast) {
                            notifyIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before broadcasting, so a receiver that
                            // calls getSharedPlaylist sees the new one.
                            setSharedPlaylist(playlistToBroadcast);
                            notifyIntent.putExtra(EXTRA_FILENAME, fileName);
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToBroadcast.id);
                            broadcaster.sendBroadcast(notifyIntent);
                        }
                    } else {
                        // Reached when nothing was loaded without cancellation; EXTRA_STATUS lets
                        // receivers tell STALE from NOT_FOUND or ERROR_LOADING.
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra(EXTRA_STATUS, status.name());
                        notifyIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(notifyIntent);
                    }
                } else {
                    // A null or empty file name is treated as a loading error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist origPlaylist = getSharedPlaylist();
                if (null != origPlaylist) {
                    final String origPlaylistId = origPlaylist.id;
                    // Resource ids default to 0 when an extra is missing; they name string arrays
                    // read below.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand = false;
                    // A null file name also passes this test, in which case savePlaylist later
                    // reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpand);
                    }
                    // Checked before any work starts; the early return sends only the error
                    // broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else {
                        if (null != origPlaylist) {
                            Resources res = getResources();
                            if (null != res) {
                                // The expander takes the original id and title, and the lines
                                // below copy the remaining descriptive fields so the expanded
                                // playlist keeps them.
                                expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                                if (null != expander) {
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descriptions = res.getStringArray(descriptionsId);
                                    String[] trackTypes = res.getStringArray(typesId);
                                    // send some of the original values to the expander
                                    expander.description = origPlaylist.description;
                                    expander.imageUrl = origPlaylist.imageUrl;
                                    expander.artist = origPlaylist.artist;
                                    expander.album = origPlaylist.album;
                                    // The four arrays are passed in matching order; expand fills
                                    // the expander and build returns the new playlist.
                                    playlistToBroadcast = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked again after expanding, because a CANCEL can arrive on the main
                    // thread while expand runs.
                    if ((null != expander) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (null != playlistToBroadcast) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the original playlist, not the expanded one built
                        // above.
                        AudioService.onPlaylistExpanded(origPlaylist);
                        // notify receivers of the expanded playlist
                        if (null != playlistToBroadcast) {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist with the expanded one, so a later SAVE
                            // writes the expanded version.
                            setSharedPlaylist(playlistToBroadcast);
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToBroadcast.id);
                            broadcaster.sendBroadcast(notifyIntent);
                        }
                        // Saving moves the status on from EXPANDED to SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlistToBroadcast, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // No shared playlist means no earlier load or expand succeeded in this
                    // process.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again for valid input, or ERROR_SAVING otherwise.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getSharedPlaylist();
                savePlaylist(playlist, fileName);
            } else if (CANCEL_ACTION.equals(action)) {
                // Stop service (already done in onStartCommand)
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while
        // onHandleIntent is still busy with an earlier intent.
        if (null != intent) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // expander still active.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
