/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the status
 * field and in private SharedPreferences, so the static status checks can be answered from any
 * component without a service instance. The current playlist lives in a static field: LOAD fills
 * it, EXPAND reads it and swaps in the expanded copy, and SAVE writes out whatever it holds.
 * Cancellation arrives through onStartCommand on the main thread, which flags the running loader
 * or expander, while onHandleIntent checks those flags after each long step.
 */
package com.mivorio.dev546104.app982002;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app982002.Playlist.PlaylistExpander;
import com.mivorio.dev546104.app982002.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540310_PlaylistManager extends IntentService {

    /**
     * Namespace for actions and broadcasts; with its trailing dot cut off it is also the
     * SharedPreferences file name used by setStatus and readStatus. The extras below use their own
     * literal prefix, not this one.
     */
    private final static String PREFIX	= "com.mivorio.dev546104.app982002.Audio540310.PlaylistManager.";

    private final static String ACTION_LOAD = PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private final static String EXTRA_FILENAME = "com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app982002.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private final static String PREF_STATUS = "STATUS";

    /**
     * Used by LOAD when the intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms, one
     * day. A value of 0 or less turns the freshness check off.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    static Playlist getLoadedPlaylist () {
        return loadedPlaylist;
    }
    /**
     * Shared by every instance in the process and outlives the service; EXPAND and SAVE need a
     * playlist here, put there by a successful LOAD or by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach into the
     * loader or expander that onHandleIntent is using on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the last status, used for broadcasts; the persisted copy is what
     * readStatus returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared within this instance, so any LOAD or EXPAND that
     * runs later in the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcast;

    public Audio540310_PlaylistManager() {
        super("Audio540310_PlaylistManager");
    }

    /**
     * Puts max age 0 in the intent, so the loaded playlist is accepted however old its file
     * timestamp is.
     */
    static Intent buildLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio540310_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing. In those
     * cases status says which one, except when the loader reports cancellation, which leaves
     * status untouched.
     */
    private Playlist loadPlaylist (String filename, long autoExpireAgeMillis) {
        Playlist newlyLoadedPlaylist = null;

        loader = new PlaylistLoader();
        if (loader != null)
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                // Check freshness of contents if required
                long ageMillis = (now - loader.timestamp);
                // Example with the default one-day limit: a timestamp of 1,000 and now at
                // 86,402,000 give an age of 86,401,000 ms, above 86,400,000, so STALE. A negative
                // age, a timestamp ahead of the clock, is also stale.
                if (autoExpireAgeMillis > 0)
                    if (ageMillis < 0 || ageMillis > autoExpireAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                // Only a fresh playlist reaches AudioService; publishing it to the static field
                // and broadcasting it is left to onHandleIntent.
                newlyLoadedPlaylist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(newlyLoadedPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return newlyLoadedPlaylist;
    }

    /**
     * These checks read the persisted status, so a caller needs only a context, not a running
     * service.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding (ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been written yet. The stored string goes to Enum.valueOf,
     * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant;
     * setStatus only stores name() values.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.
                getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1),
                        MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String status = prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(status);
        }
        return value;
    }

    public static String getPrefix () {
        return PREFIX;
    }

    /**
     * Lets other code install a playlist so EXPAND and SAVE can run without a prior LOAD.
     */
    static void setLoadedPlaylist(Playlist newlyLoadedPlaylist) {
        loadedPlaylist = newlyLoadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, whereas onHandleIntent
            // would only see CANCEL after the current job finished, so the running loader and
            // expander are flagged here.
            if (ACTION_CANCEL.equals(action)) {
                // Set the instance's cancelled state
                cancelled = true;
                // Also signal any currently running loader to stop
                if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still handed to super, so it is also queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Don't assume the loader has stopped if a save is currently underway
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving()))
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Resources resources;
            Playlist newlyExpandedPlaylist = null;
            final String action = intent.getAction();
            // Load
            if (ACTION_LOAD.equals(action)) {
                // Set before any check so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(
                        EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist loadedPlaylist = null;

                // A null or empty filename goes straight to ERROR_LOADING and an error broadcast
                // with no load attempt.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {

                    loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);

                    // Checked before the null test because a cancelled load also returns null and
                    // must be reported as CANCELLED_LOADING, not as not loaded.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }

                    // The broadcast carries the status loadPlaylist left, such as NOT_FOUND, STALE
                    // or ERROR_LOADING, so receivers can tell the cases apart.
                    if (loadedPlaylist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        localBroadcast.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before broadcasting so a receiver that calls
                        // getLoadedPlaylist sees the new playlist.
                        Audio540310_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        localBroadcast.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A playlist should already be loaded
                Playlist loadedPlaylist = Audio540310_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {

                    String playlistId = loadedPlaylist.id;
                    // Each id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that is not a string-array resource,
                    // so all four extras are needed.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a missing one (null) passes; if the
                    // save flag is also set, savePlaylist rejects the null and ends in
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename);
                    saveAfterExpanding = saveAfterExpanding &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // Check if playlist was cancelled before we begin
                    // the expansion operation
                    if ( !cancelled) {
                        resources = getResources();
                        if (resources != null) {
                            // Two-step initialisation of PlaylistExpander object
                            expander = new PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descrs = resources.getStringArray(descrsRes);
                                String[] types = resources.getStringArray(typesRes);
                                // Copies the volatile field into a local so the setup and expand
                                // below use one reference even if the field changes.
                                PlaylistExpander expander = this.expander;
                                expander.artist = loadedPlaylist.artist;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.album = loadedPlaylist.album;
                                expander.description = loadedPlaylist.description;

                                // The remaining metadata is copied from the loaded playlist before
                                // expand(), and build() turns the result into the new playlist.
                                newlyExpandedPlaylist = expander.expand(
                                        filenames, titles, descrs, types).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }

                    // Check if we've been cancelled while expanding
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Reaching here with no expanded playlist, for example when getResources
                    // returned null, is reported as ERROR_EXPANDING.
                    if (newlyExpandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the playlist as it was before expanding
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        // Load the newly expanded playlist for use in other
                        // operations
                        if (newlyExpandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Swapped in before the broadcast, so receivers and any later SAVE use
                            // the expanded playlist.
                            Audio540310_PlaylistManager.loadedPlaylist = newlyExpandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newlyExpandedPlaylist.id);
                            localBroadcast.sendBroadcast(broadcast);
                        }

                        // Runs on this same worker thread, so status moves on from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newlyExpandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist to expand, the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // Saves whatever the static field holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            // Cancel
            // Note: cancelling is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED
     * and returns; bad input or an IOException falls through to ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field so a CANCEL during the save reaches this loader; onDestroy
            // leaves it alone while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcast.sendBroadcast(broadcast);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so once this returns readStatus sees the new value from any
     * component.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.
                getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1),
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status; filename and id are added only when non-null, so
     * receivers must treat both as optional.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        localBroadcast.sendBroadcast(broadcast);
    }
}
