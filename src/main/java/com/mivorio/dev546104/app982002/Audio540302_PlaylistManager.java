/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL actions that onHandleIntent dispatches. Each step records its outcome through
 * setStatus, which keeps the status in a volatile field and also commits it to SharedPreferences,
 * where the static readStatus and the is… helpers read it without talking to the service. Results
 * go out as local broadcasts, and error broadcasts carry the current status name, so status is
 * always set before broadcastError. The playlist is held in a static field that LOAD and EXPAND
 * replace on success and that EXPAND and SAVE read, so EXPAND and SAVE need a playlist already
 * loaded or set. CANCEL is acted on in onStartCommand, on the main thread, by flagging the loader
 * and expander that the worker checks after loading or expanding.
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

public class Audio540302_PlaylistManager
    extends IntentService
{

    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read it, and a successful load
     * or expansion replaces it before its broadcast is sent.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set to true only by a CANCEL intent; onHandleIntent checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it.
     */
    private volatile PlaylistStatus status;

    public Audio540302_PlaylistManager()
    {
        super("Audio540302_PlaylistManager");
        // Only the field starts as UNKNOWN; the persisted status is left as it was until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist, whereas an intent without this
     * extra gets one day (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540302.PlaylistManager.action.LOAD", null, context, Audio540302_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, a stale file, a missing file or an IO error, and sets the
     * matching status first, except on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The time is taken before loading, so the age runs from the file's timestamp to
                // the start of this call.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns null with the status unchanged; onHandleIntent then
                // sees loader.isCancelled() and reports CANCELLED_LOADING.
                if(loader.isCancelled() || loader.hasFailed())
                    return playlist;
                // Example with the one-day default: a file stamped 90000000 ms before now gives
                // age 90000000, which exceeds 86400000, so the status becomes STALE.
                long age = now - loader.timestamp;
                // a positive maximum age rejects files that are too old or dated in the future
                if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.toPlaylist(this);
                // FRESH is stored and AudioService is notified here, before onHandleIntent sends
                // the PLAYLIST_LOADED broadcast.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException notFound)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev546104.app982002.Audio540302.PlaylistManager", MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Every action and broadcast action string in this class begins with this prefix; the extra
     * keys use a different one.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev546104.app982002.Audio540302.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. Success
     * gives SAVED and a PLAYLIST_SAVED broadcast, and an IOException falls through to the
     * ERROR_SAVING lines at the end.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets a CANCEL reach this save loader, although onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
            return;
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev546104.app982002.Audio540302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
            return;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes to the same preferences file and key that readStatus reads; commit() writes
     * synchronously, so the value is stored before the caller goes on to broadcast.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev546104.app982002.Audio540302.PlaylistManager", MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field's name, so callers must call setStatus first; the filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app982002.Audio540302.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean expanding = false;
        if(readStatus(context) == PlaylistStatus.EXPANDING)
            expanding = true;
        return expanding;
    }

    /**
     * EXPANDING counts as loading here as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        boolean loading = false;
        if(status == PlaylistStatus.LOADING)
            loading = true;
        else
        if(status == PlaylistStatus.EXPANDING)
            loading = true;
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        boolean savingOrExpanding = false;
        if(status == PlaylistStatus.SAVING)
            savingOrExpanding = true;
        else
        if(status == PlaylistStatus.EXPANDING)
            savingOrExpanding = true;
        return savingOrExpanding;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is not touched; otherwise a loader still loading
        // or saving is marked CANCELLED, and a pending or running expander is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.mivorio.dev546104.app982002.Audio540302.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME");
                // One day when the extra is missing; createLoadIntent sends 0, which turns the age
                // check off.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked before the null result, so a cancelled load is reported
                // as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if(loadedPlaylist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev546104.app982002.Audio540302.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is updated before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                    return;
                }
                // A null result without cancellation leaves the status loadPlaylist set (STALE,
                // NOT_FOUND or ERROR_LOADING), and that status goes out in the STATUS extra.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev546104.app982002.Audio540302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
            if("com.mivorio.dev546104.app982002.Audio540302.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist already held, so a load or setCurrentPlaylist must
                // come first.
                Playlist playlist = currentPlaylist;
                if(playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                boolean saveAfterExpanding = false;
                // All four resource ids must be supplied: the default 0 names no resource, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME");
                // A null name also passes this test, because "".equals(null) is false; with the
                // flag set, savePlaylist then reports ERROR_SAVING.
                if(!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                Playlist expandedPlaylist = null;
                Resources resources;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if(playlist != null && (resources = getResources()) != null)
                {
                    // The expander is stored in the field before expand runs, so a CANCEL arriving
                    // meanwhile can reach it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if(expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.album = playlist.album;
                        expander.artist = playlist.artist;
                        expander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checked after expanding, so a cancel during expand is reported as
                // CANCELLED_EXPANDING even if a playlist was built.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if(expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev546104.app982002.Audio540302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the PLAYLIST_EXPANDED broadcast, so the stored status
                    // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, fileName);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if("com.mivorio.dev546104.app982002.Audio540302.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist; if none is held, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME"));
            } else
            if("com.mivorio.dev546104.app982002.Audio540302.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread and can act while onHandleIntent is busy on the worker,
        // which is why the cancel flags are set here rather than in the queued handler.
        if(intent != null && "com.mivorio.dev546104.app982002.Audio540302.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The intent is still queued by the superclass, where the CANCEL branch of onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
