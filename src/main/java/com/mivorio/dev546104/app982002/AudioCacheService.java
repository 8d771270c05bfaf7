/*
 * Keeps the in-memory audio cache map for the selected cache file and drives the helper services
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by starting them with
 * intents. Their results come back as local broadcasts to four inner receivers, which update item
 * states in the active map and re-broadcast them as AudioCache events. Commands arrive either as
 * onStartCommand actions or through the CacheItemHolder methods reached over the binder. The
 * shared state is cacheMap with currentFile, the savingFile and loadingFile guards against
 * duplicate work, and pendingDownloads with the activeDownloads counter that decides when the
 * foreground notification goes away. A static registry of maps keyed by cache file name lets a map
 * be looked up again after a switch or handed to the saver, and onCreate must register the
 * receivers before any helper result can be handled.
 */
package com.mivorio.dev546104.app982002;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheItemHolder query or update is delegated to the active cacheMap, and a neutral default
 * such as false, an empty item or an empty path is returned while no map is set.
 */
public class AudioCacheService extends Service implements CacheItemHolder {
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then changed in place, so enqueueDownload and the
     * PROGRESS branch both edit the same notification content.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate, and every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * URIs this service queued, or saw reported as DOWNLOADING. The set is created on first add
     * and put back to null each time its last URI is removed, which is why every reader checks for
     * null.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file whose save is running, or "" when none is. startSave refuses a second
     * save of the same name, and the saver receiver only accepts results whose FILENAME equals it.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is running, or "" when none is. loadFile drops a repeated
     * request for it, and the CANCELLED, FILE_NOT_FOUND and ERROR branches of the loader receiver
     * only react to this name.
     */
    private String loadingFile;
    /**
     * Number of downloads started by enqueueDownload. Each completion path lowers it, and when it
     * reaches zero the map is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * The selected cache file name, "" until selectFile or setCurrentFile sets one. Downloads are
     * tagged with it so their broadcasts can be matched to the file that was current when they
     * started.
     */
    private String currentFile = "";
    /**
     * When non-empty, a finished, cancelled or failed save starts a load of this name. It is reset
     * to "" whenever that name is loaded.
     */
    private String pendingFile = "";

    /**
     * Times in milliseconds from System.currentTimeMillis. hasChanges compares the first two, and
     * saveStartTime is copied into lastSaveTime only when a save succeeds.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Optional outer listener told of each status change after the STATUS_CHANGE broadcast has
     * gone out; it is skipped while null.
     */
    private CacheItemHolder.StatusListener statusListener;
    /**
     * Turns the outcome of a deletion done inside AudioCacheMap into a DELETED broadcast on
     * success, or an ERROR broadcast carrying the localized unable-to-delete message with the path
     * on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
            }
        }
    };
    /**
     * A map exists from construction on. onCreate replaces it when it is null or the shared EMPTY
     * instance, and onDestroy sets it to null, so each later use checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
    /**
     * Registry of cache maps keyed by cache file name, created lazily in putCacheMap. Being
     * static, it outlives any single service instance, and ConcurrentHashMap lets it be read and
     * written from different threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Attached as the status listener of every map this service makes active, so each item state
     * change refreshes lastChangeTime and goes out as a STATUS_CHANGE broadcast carrying the state
     * name and the item key.
     */
    private CacheItemHolder.StatusListener serviceListener = new CacheItemHolder.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState cacheState) {
            // Every status change moves lastChangeTime forward, which makes hasChanges true until
            // a save started after it completes.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev546104.app982002.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.mivorio.dev546104.app982002.extra.STATUS", cacheState.name());
            localIntent.putExtra("com.mivorio.dev546104.app982002.extra.FILE", key);
            AudioCacheService.this.localBroadcast.sendBroadcast(localIntent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, cacheState);
            }
        }
    };

    /**
     * Null or empty names are ignored. A null map removes the entry for the name, so
     * putCacheMap("a", null) unregisters "a", while any other map replaces what was stored under
     * it.
     */
    public static void putCacheMap(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(file, cacheMap);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before the first putCacheMap call, so callers must
     * handle a missing map.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one used in getNotificationBuilder, and low importance with no lights, vibration, badge
        // or lock-screen display keeps the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY instance is replaced with a fresh map so that the status listener attached
        // next belongs to this service's own map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = serviceListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev546104.app982002.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev546104.app982002.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev546104.app982002.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app982002.FileDownloader.broadcast.ERROR");
            // The intent's categories must all appear in the filter, so adding CATEGORY_DEFAULT
            // lets broadcasts that carry that category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev546104.app982002.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app982002.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first save request is not taken for a
                // duplicate.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev546104.app982002.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev546104.app982002.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app982002.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first load request is not dropped by the
                // guard in loadFile.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev546104.app982002.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev546104.app982002.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // This has to run before cacheMap is cleared because startSave does nothing without a map.
        // savingFile was reset just above, so the duplicate-save guard does not block this final
        // save.
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.listener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev546104.app982002.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev546104.app982002.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FILENAME");
            if ((file == null || file.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                file = this.currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status changed after the start
            // of the last completed save.
            if (!intent.getBooleanExtra("com.mivorio.dev546104.app982002.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveFile(file);
            }
        } else if (action.equals("com.mivorio.dev546104.app982002.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FILENAME");
            if ((file == null || file.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                file = this.currentFile;
            }
            loadFile(file);
        } else if (!action.equals("com.mivorio.dev546104.app982002.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.mivorio.dev546104.app982002.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app982002.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY_INTENT");
                enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.mivorio.dev546104.app982002.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FROM_URI");
                deleteCached(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Makes file the current file. A name with no registered map gets a new empty map, or keeps the
     * active map when merge is set, which is registered and loaded from disk. A registered map is
     * reused and, when merge is set, first absorbs the entries of the map that was active.
     */
    private void setCurrentFile(String file, boolean merge) {
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            // With merge set and a map present, the active map and its entries are kept and simply
            // registered under the new name; in every other case a fresh empty map is used.
            if (!merge || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(this.mapListener);
            }
            this.cacheMap.statusListener = this.serviceListener;
            putCacheMap(file, this.cacheMap);
            // The loader reads the file from disk. Its LOADED result for the current file calls
            // this method again with merge set, and that call takes the registered-map branch.
            loadFile(file);
        } else {
            map.listener = this.mapListener;
            map.statusListener = this.serviceListener;
            // The maps are merged only when they are distinct, so a map is never merged into
            // itself, and the active map's entries end up in the registered one.
            if (merge && this.cacheMap != null && map != this.cacheMap) {
                map.merge(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.currentFile = file;
    }

    /**
     * The name must not be null, since its length is read at once; an empty name does nothing. If
     * there is no current file yet, the active map's entries are carried over to the new name.
     * Otherwise the outgoing map is registered and saved under the old name before the switch,
     * which happens without merging. For example, with current "a", selecting "b" stores the map
     * as "a", starts a save of "a", then looks up or loads "b".
     */
    public void selectFile(String file) {
        if (file.length() > 0) {
            if (this.cacheMap != null) {
                if (file.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    setCurrentFile(file, true);
                    return;
                } else {
                    putCacheMap(this.currentFile, this.cacheMap);
                    saveFile(this.currentFile);
                }
            }
            setCurrentFile(file, false);
        }
    }

    /**
     * Starts a loader run flagged MERGE_AND_DELETE, whose LOADED result folds that file's entries
     * into the active map and then deletes the file. Files marked not found and the current file
     * are skipped. This path does not set loadingFile, so it neither blocks nor is blocked by a
     * normal load.
     */
    public void loadAndMerge(String file) {
        if (file.length() > 0 && !isFileNotFound(file) && !file.equals(this.currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev546104.app982002.extra.FILENAME", file);
            intent.putExtra("com.mivorio.dev546104.app982002.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Reads the "notfound_"-prefixed flag from this service's private preferences, defaulting to
     * false. In this class the flag is only ever set to true, by markNotFound, and never cleared.
     */
    private boolean isFileNotFound(String file) {
        boolean fileNotFound = false;
        if (file != null && file.length() > 0) {
            SharedPreferences sp = getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sp != null) {
                fileNotFound = sp.getBoolean("notfound_" + file, false);
            }
        }
        return fileNotFound;
    }

    /**
     * Static and given a Context so that receivers can call it. apply() stores the flag in memory
     * at once and writes it to disk in the background.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Null, empty or already-loading names are ignored. loadingFile is set before the loader is
     * started, so a second request for the same name during the load is dropped, and pendingFile
     * is cleared when it named this file.
     */
    void loadFile(String file) {
        if (file != null && file.length() > 0 && !file.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev546104.app982002.extra.FILENAME", file);
            this.loadingFile = file;
            startService(intent);
            if (file.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    /**
     * Always saves the active map under the given name, whether or not anything changed.
     */
    private void saveFile(String file) {
        startSave(file, this.cacheMap);
    }

    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(this.currentFile, cacheMap);
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name whose save is already running.
     * The map is registered under the name, and saveStartTime is taken before the saver starts so
     * that changes made during the save still count as unsaved. ContextCompat uses
     * startForegroundService from Android O on, and a service started that way must call
     * startForeground itself.
     */
    private void startSave(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0 && cacheMap != null) {
            if (!file.equals(this.savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(file, cacheMap);
                intent.putExtra("com.mivorio.dev546104.app982002.extra.FILENAME", file);
                this.savingFile = file;
                this.saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Example: a save starts at 1000 and a status changes at 1500. When SAVED arrives,
     * lastSaveTime becomes 1000, which is still below 1500, so the change is still reported.
     */
    private boolean hasChanges() {
        // True only when a status changed after the start of the last completed save. Both values
        // start at 0, so a new instance has no changes.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The builder is created once with the "audio_cache" channel and marked ongoing and
     * alert-once, so repeated progress updates do not sound again. Callers then change its content
     * text and progress before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so adding a URI twice leaves a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles a null set and a null URI by returning false.
     */
    boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true when the URI is already pending, when the cached copy still exists (it is
     * marked READY and ALREADY_IN_CACHE is broadcast), or when a download was started. Returns
     * false when there is no map, the URI is null or empty, or storage is unavailable.
     */
    public boolean enqueueDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A set downloaded flag whose file has since gone from disk falls through, and the file is
        // downloaded again.
        if (!overwrite && this.cacheMap.isDownloaded(fromUri)) {
            String localPath = cacheMap.getPath(fromUri);
            if (new File(localPath).exists()) {
                this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev546104.app982002.AudioCache.broadcast.ALREADY_IN_CACHE");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", fromUri);
                localIntent.putExtra("com.mivorio.dev546104.app982002.extra.TO_PATH", localPath);
                localBroadcast.sendBroadcast(localIntent);
                return true;
            }
        }
        if (!CachePreferences.isStorageAvailable()) {
            return false;
        } else {
            // The counter is raised and the notification shown only for a download that starts.
            // Every DOWNLOADED, CANCELLED or ERROR path lowers it again, and it is clamped at zero
            // there.
            activeDownloads++;
            // The notification id is the same one the PROGRESS branch notifies with, so progress
            // updates replace this foreground notification rather than adding a second one.
            startForeground(R.id.audio_download_notification, notification);
            this.cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // The cache directory is created in case it does not exist yet. The new path is stored
            // in the map before the downloader is told where to write, and the downloader is given
            // the path read back from the map.
            new File(this.cacheMap.getDirectory()).mkdirs();
            String dest = this.cacheMap.createPath(fromUri);
            this.cacheMap.setPath(fromUri, dest);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev546104.app982002.extra.TO_PATH", cacheMap.getPath(fromUri));
            intent.putExtra("com.mivorio.dev546104.app982002.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache file that is current now, so its broadcasts can be
            // told apart after another file has been selected.
            intent.putExtra("com.mivorio.dev546104.app982002.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            intent.putExtra("com.mivorio.dev546104.app982002.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The overwrite argument only decides whether a cached copy is reused above; the
            // downloader is always sent false.
            intent.putExtra("com.mivorio.dev546104.app982002.extra.OVERWRITE", false);
            ArrayList<String> badMimeTypes = new ArrayList<>();
            badMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev546104.app982002.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
            startService(intent);
            addPendingDownload(fromUri);
            return true;
        }
    }

    /**
     * Handles the five FileDownloader results. The action checks are separate ifs, but each
     * compares against a different action string, so only one branch runs for a given broadcast.
     * The active map is used without a null check, which relies on the receiver being registered
     * only between onCreate and onDestroy.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.AUDIO_CACHE_FILENAME");
            // A broadcast counts as current only when it names the cache file now selected.
            // Otherwise it is still handled when the active map already knows the URI, and a
            // CANCELLED or ERROR also when this service queued the URI, to lower the counter.
            boolean current = cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFile);
            if ("com.mivorio.dev546104.app982002.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (current || AudioCacheService.this.cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // A download reported as started is also added to the pending set, so its
                    // later result is matched as this service's own.
                    addPendingDownload(fromUri);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev546104.app982002.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.mivorio.dev546104.app982002.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcast.sendBroadcast(localIntent);
                }
            }
            if ("com.mivorio.dev546104.app982002.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.TO_PATH");
                    // The item is marked downloaded before its status changes, so a listener
                    // reacting to DOWNLOADED already sees the flag set.
                    AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored and the download is still
                                // recorded.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // This is read before the URI leaves the pending set, since after removal
                    // isPendingDownload would return false. For example, a URI queued for an
                    // earlier file is counted here, while a URI that is only known to the map is
                    // not.
                    boolean presentInPending = current || AudioCacheService.this.isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    if (presentInPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Once the last download ends, changes are saved, and
                            // stopForeground(true) also removes the notification.
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!current) {
                    // Downloads for another cache file are recorded by the updater service
                    String toPath = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.TO_PATH");
                    // The update is forwarded only when the cache file, the URI and the path are
                    // all non-empty. The original extras are copied first and then the three named
                    // extras are set. When the active map also knows the URI, both the active map
                    // and the updater record it.
                    if (cacheFile != null && !cacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent serviceIntent = new Intent("com.mivorio.dev546104.app982002.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            serviceIntent.putExtras(intent.getExtras());
                        }
                        serviceIntent.putExtra("com.mivorio.dev546104.app982002.extra.AUDIO_CACHE_FILENAME", cacheFile);
                        serviceIntent.putExtra("com.mivorio.dev546104.app982002.extra.KEY", fromUri);
                        serviceIntent.putExtra("com.mivorio.dev546104.app982002.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }
            // Only refreshes the notification and changes no item state.
            if ("com.mivorio.dev546104.app982002.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev546104.app982002.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev546104.app982002.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        // The file name is what follows the last '/', or the last '\\' if there is
                        // no '/', so "/music/a/song.mp3" shows "song.mp3". A path with neither
                        // separator is shown whole.
                        int i = filename.lastIndexOf('/');
                        if (i < 0) {
                            i = filename.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filename = filename.substring(i + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The status is set only for a URI the map knows, while the counter moves only for the
            // current file or a URI this service queued.
            if ("com.mivorio.dev546104.app982002.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cacheMap.contains(fromUri) || AudioCacheService.this.isPendingDownload(fromUri))) {
                    if (current || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    if (current || AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A non-empty ERROR_MESSAGE is re-broadcast in the FILE extra of the ERROR broadcast.
            // Otherwise broadcastError sends an ERROR broadcast with an empty FILE.
            if ("com.mivorio.dev546104.app982002.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.cacheMap.contains(fromUri) || AudioCacheService.this.isPendingDownload(fromUri))) {
                    if (current || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    }
                    String message = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev546104.app982002.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev546104.app982002.extra.FILE", message);
                        AudioCacheService.this.localBroadcast.sendBroadcast(localIntent);
                    } else {
                        broadcastError();
                    }
                    // The error status is set for a known URI and the broadcast sent for it or a
                    // queued one, but the counter only moves for the current file or a URI this
                    // service queued.
                    if (!current && !AudioCacheService.this.isPendingDownload(fromUri)) {
                        return;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Accepts a saver result only when its FILENAME equals savingFile, so results for other or
     * stale saves are ignored. Each accepted result clears savingFile and starts a load of
     * pendingFile if one is set. Only SAVED moves lastSaveTime, so a cancelled or failed save
     * leaves hasChanges as it was.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app982002.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingFile)) {
                    // Setting lastSaveTime here, to the time the save started, is what makes
                    // hasChanges false again, unless a status changed while it ran.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(file);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app982002.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app982002.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result either merges another file into the active map, when MERGE_AND_DELETE is
     * set, or completes the load of the current file. Failure results for a normal load are
     * reported only when they match loadingFile, and merge requests fail silently except for being
     * marked not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app982002.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app982002.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // The merge needs a map registered under the loaded name. That map takes
                        // the listeners, absorbs the active entries and becomes the active map
                        // under the current name. Example: with current "main", merging "old" puts
                        // main's entries into old's map, stores it as "main", and unregisters
                        // "old".
                        if (file != null && file.length() > 0 && !file.equals(AudioCacheService.this.currentFile)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(file);
                            if (map != null) {
                                if (map != null) {
                                    map.listener = AudioCacheService.this.mapListener;
                                    map.statusListener = AudioCacheService.this.serviceListener;
                                    if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        map.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = map;
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                }
                                // The merged file in the app's private files directory is deleted
                                // in the background, and the outcome is not checked.
                                File f = AudioCacheService.this.getFileStreamPath(file);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onDeleteFinished(boolean succeeded) {
                                                }
                                            }).execute(path);
                                }
                                // Marked not found so that loadAndMerge will not request this name
                                // again, and removed from the registry so the merged map stays
                                // reachable only under the current name.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(file);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merge changes the active map without any item status change, so
                            // lastChangeTime is refreshed here so that the next saveIfChanged
                            // writes the merged result.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(file);
                        }
                    } else if (file.equals(AudioCacheService.this.currentFile)) {
                        setCurrentFile(file, true);
                        if (file.equals(AudioCacheService.this.pendingFile)) {
                            AudioCacheService.this.pendingFile = "";
                        }
                        // Counted as a change so the result merged into the active map is written
                        // by the next saveIfChanged.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(file);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app982002.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev546104.app982002.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app982002.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only remembered, so later loadAndMerge calls skip it.
                // A missing file on a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev546104.app982002.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app982002.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && file != null && file.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads that belong to another cache file.
     * DOWNLOADED is broadcast for any saved key, but the pending set and the counter change only
     * for keys this service queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app982002.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Keys this service did not queue get only the broadcast and leave the counter
                    // alone.
                    boolean isInPending = AudioCacheService.this.isPendingDownload(key);
                    if (isInPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        return;
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev546104.app982002.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.KEY");
                // Only keys this service queued lower the counter; for any other key this result
                // is ignored.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev546104.app982002.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT, so the receiver filters
     * above and any listener in the app match it the same way.
     */
    void broadcastSaved(String file) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev546104.app982002.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev546104.app982002.extra.FILENAME", file);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    void broadcastLoaded(String file) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev546104.app982002.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev546104.app982002.extra.FILENAME", file);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    void broadcastCancelled(String file) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev546104.app982002.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev546104.app982002.extra.FILENAME", file);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so listeners cannot tell which file or item
     * failed.
     */
    void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev546104.app982002.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev546104.app982002.extra.FILE", "");
        this.localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Carries both the item key in FILE and the readable message, and is used for failed
     * deletions.
     */
    void broadcastErrorMessage(String file, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev546104.app982002.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev546104.app982002.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.mivorio.dev546104.app982002.extra.FILE", file);
        localBroadcast.sendBroadcast(localIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev546104.app982002.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev546104.app982002.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev546104.app982002.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev546104.app982002.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(localIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean downloadFile(String key) {
        return enqueueDownload(key, false, false, null);
    }

    @Override
    public void cancelDownload(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getStatus(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev546104.app982002.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev546104.app982002.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev546104.app982002.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCached(final String key) {
        if (this.cacheMap == null || key == null || key.length() <= 0 || !CachePreferences.isStorageAvailable() || !this.cacheMap.isDownloaded(key)) {
            return false;
        }
        final String filePath = this.cacheMap.getPath(key);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        if (!new File(filePath).exists()) {
            this.cacheMap.setDownloaded(key, false);
            this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
            return true;
        }
        FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteFinished(boolean succeeded) {
                // On success the item is reset and DELETED is broadcast with the old path. On
                // failure the item is left as it was and an error naming the path is broadcast.
                if (succeeded) {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    broadcastDeleted(key, filePath);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, new Object[] {filePath}));
                }
            }
        });
        deleter.execute(filePath);
        return true;
    }

    @Override
    public void updateProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheState newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, newStatus);
        }
    }

    @Override
    public void setItemFlag(String key, boolean newFlag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, newFlag);
        }
    }

    @Override
    public CacheItem getItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        // Falls back to CacheItem.empty() rather than null, so callers can use the result without
        // a null check.
        return CacheItem.empty();
    }

    @Override
    public boolean isKnown(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public boolean hasItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(key);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(key);
        }
        // Returns "" when no map is active, matching the empty-path case that deleteCached treats
        // as nothing to delete.
        return "";
    }
}
