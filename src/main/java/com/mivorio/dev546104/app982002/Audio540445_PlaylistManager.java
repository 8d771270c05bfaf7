/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving queries can read progress without a service instance. The
 * most recent loaded or expanded playlist is kept in a static field, which EXPAND and SAVE read
 * from. Cancellation arrives through onStartCommand on the caller's thread and marks the volatile
 * loader and expander so the worker can see it.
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

public class Audio540445_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Not handled in onHandleIntent: onStartCommand acts on it directly, so it does not wait
     * behind a load or expansion that is already queued.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.action.EXPAND";
    private static final String EXTRA_SAVE = "com.mivorio.dev546104.app982002.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = "com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS";
    /**
     * Shared across service instances; set by a successful LOAD or EXPAND or by setLoadedPlaylist,
     * and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app982002.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status is persisted under this file name so the static status queries work from any
     * ContextWrapper.
     */
    private static final String PREFS_NAME = "com.mivorio.dev546104.app982002.Audio540445.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Mirrors the persisted status; broadcastError sends this field's value, not the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand and read on the worker thread, so it must stay volatile. Nothing
     * shown clears it for the life of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Kept as fields so that onStartCommand and onDestroy can mark the current loader or expander
     * cancelled while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio540445_PlaylistManager() {
        super("Audio540445_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with max age 0. A value of 0 turns off the freshness check in
     * loadPlaylist, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent( Context context, String fileName )
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540445_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when it is stale, not found, failed or cancelled. A cancel
     * that is not a failure sets no status here; onHandleIntent then detects it through the loader
     * and records CANCELLED_LOADING.
     */
    private Playlist loadPlaylist( String fileName, long maxAge )
    {
        Playlist result = null;
        PlaylistStatus failStatus = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try {
                // The time is taken before load runs, so the age is measured from when the request
                // started. The time spent reading the file does not count.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long age = now - playlistLoader.timestamp;

                    // A playlist is accepted when maxAge is 0 or less, or when its age is between
                    // 0 and maxAge. For example, with maxAge 86,400,000 and a timestamp two days
                    // old, the age is 172,800,000, so the result is STALE and null is returned. A
                    // timestamp in the future gives a negative age and is also STALE.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                    {
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before onHandleIntent runs its
                        // cancel check and before loadedPlaylist is set.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistLoader.hasFailed())
                    failStatus = PlaylistStatus.ERROR_LOADING;
            } catch (FileNotFoundException e) {
                // Kept separate from ERROR_LOADING so that receivers of NOT_LOADED can tell a
                // missing file from a read failure.
                failStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }

            // A failure status is written only here, after the try block. This way a caught
            // exception and a failure reported by the loader go through the same path.
            if (failStatus != null) setStatus(failStatus);
        }

        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(PREF_STATUS))
            {
                String statusStr = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    /**
     * Returns the preferences name with a trailing dot appended.
     */
    public static String getPrefix()
    {
        return PREFS_NAME + ".";
    }

    static void setLoadedPlaylist( Playlist playlist )
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null file name or an empty file name leads straight to ERROR_SAVING and
     * an error broadcast, with no write attempted.
     */
    private void savePlaylist( Playlist playlist, String fileName )
    {
        if ((playlist == null) || (fileName == null) || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // The playlist is wrapped in a loader to reuse its save. The loader is stored in the
            // shared field, so a cancel or onDestroy during the save can reach it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, fileName);

                    // SAVED is recorded before the broadcast, so a receiver that queries getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so that the field and the stored preference stay
     * equal.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field with the error. Callers therefore call setStatus first, as
     * every caller shown does.
     */
    private void broadcastError( String fileName, String playlistId )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These queries read only the persisted status, so they reflect the last status written, even
     * by an instance that is no longer running.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, because an expansion can
     * end in a save.
     */
    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving( ContextWrapper context )
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this manager, so they reach only receivers registered in this
        // app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is not marked cancelled, so a save in progress is
        // allowed to finish. The expander below is still cancelled regardless of status.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isLoading() || playlistLoader.isSaving())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default, 86,400,000 ms, applies only when the extra is absent.
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 3600000L);

                if ((fileName != null) && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist( fileName, maxAge );

                    // Cancellation is checked from three sources: the service flag, the loader
                    // state set by onStartCommand, and the expander.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
                          ((playlistExpander == null) || !playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static field is set before the broadcast, so a receiver that
                                // reads getLoadedPlaylist gets this playlist.
                                loadedPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent tells receivers why no playlist came back: STALE,
                            // NOT_FOUND, ERROR_LOADING or the earlier LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Any playlist loaded before the cancel is discarded here and is not
                        // stored in loadedPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else
                {
                    // A null or empty file name fails without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals( action ))
            {
                // EXPAND works on the static loadedPlaylist, so a LOAD or setLoadedPlaylist has to
                // come first or the action reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist;
                if (playlist != null)
                {
                    // the playlist as it was before expanding
                    Playlist original = playlist;
                    // Kept before expansion so error broadcasts still name the playlist after it is
                    // replaced or cleared.
                    String playlistId = playlist.id;

                    // The four resource ids default to 0 when absent, and getStringArray cannot
                    // resolve 0. Callers are expected to pass all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off save-after-expanding. A null file name keeps
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(fileName))) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE, false);

                    // A cancel that arrived before expansion began ends the intent here with
                    // CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // A new expander is built from the loaded playlist's id and title,
                                // and the remaining metadata is copied below. The result therefore
                                // keeps the same id.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null)
                                {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descrResId);
                                    String[] types = res.getStringArray(typesResId);

                                    playlistExpander.artist = playlist.artist;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    playlistExpander.album = playlist.album;
                                    playlistExpander.description = playlist.description;

                                    // The expanded playlist replaces the loaded one. The pre-expansion copy
                                    // stays in original for AudioService.
                                    playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                                }
                                else
                                    playlist = null;
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }

                    // This checks the cancel state after expand returns, so a cancel during
                    // expansion discards the result even though playlist is not null.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        // EXPANDED is set, and AudioService is notified, before loadedPlaylist is
                        // replaced and before any save starts.
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(original);

                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the loaded one before the
                                // broadcast, so receivers and a later SAVE use the expanded
                                // version.
                                loadedPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs on the same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, fileName);
                        }
                        else
                        {
                            // Expansion produced no playlist, and the error broadcast names the id
                            // captured before expanding.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // No playlist is loaded, so the error broadcast carries neither a file name
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals( action ))
            {
                // SAVE writes whatever loadedPlaylist holds at the moment this intent is handled.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the thread that starts the service, not on the worker. The volatile fields
        // make the cancel visible to onHandleIntent while it is still running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf leads to onDestroy, which cancels the loader and expander again if they are
            // still active.
            stopSelf();
        }

        // The cancel intent is still passed on and queued. onHandleIntent has no branch for it, so
        // it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
