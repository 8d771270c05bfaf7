/*
 * Shows a list of audio tracks with a player bar, and drives playback through a bound AudioService
 * while a bound AudioCacheService tracks downloaded copies of the tracks. onCreate builds the
 * playlist directly from string-array resources, or asks Audio540304_PlaylistManager to load or
 * expand it. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of that. State comes back by broadcast: AudioServiceReceiver mirrors playback into
 * the bar, and PlaylistManagerReceiver swaps in a loaded playlist, hands it to the service and
 * redraws the list. Shuffle and repeat modes live in a SharedPreferences file and are applied both
 * to the screen's playlist and to the service's copy, while row context menus set sounds, share,
 * fetch track info or manage downloads.
 */
package com.mivorio.dev546104.app982002;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player bar buttons, and the PlaylistAdapter calls
 * back into it for row taps (onTrackClick) and row context menus (onCreateTrackContextMenu). Most
 * of its mutable fields, such as playlist and audioService, are read from lifecycle callbacks,
 * service connections and broadcast receivers on the main thread, while
 * CacheSyncTask.doInBackground reads the same fields from a worker thread.
 */
public class Audio540304 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares the same flag and the same parent checker;
     * isParentReachable uses parentChecker.
     */
    private static boolean analyticsEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Context menu group ids. onCreateTrackContextMenu adds each entry with one of these as its
     * group and the track position as its item id, and onContextItemSelected switches on the group
     * and treats the item id as the playlist index. The values must stay distinct from each other
     * and from the literal 14 in that switch, since duplicate case labels do not compile.
     */
    private static final int CONTEXT_MENU_RINGTONE          = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND= 2;
    private static final int CONTEXT_MENU_ALARM_SOUND       = 3;
    private static final int CONTEXT_MENU_SHARE             = 4;
    private static final int CONTEXT_MENU_GET_TRACK_INFO    = 6;
    private static final int CONTEXT_MENU_PLAY              = 15;
    private static final int CONTEXT_MENU_PAUSE             = 16;
    private static final int CONTEXT_MENU_STOP              = 17;
    private static final int CONTEXT_MENU_PLAY_FROM_THE_BEGINNING = 18;
    private static final int CONTEXT_MENU_DOWNLOAD          = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY     = 12;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD   = 19;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD   = 13;

    /**
     * Ids for the activity-managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * the static helpers below use the first two. DIALOG_ASK_PERMISSION is not a dialog id but the
     * request code given to startActivityForResult for the write-settings screen, matched again in
     * onActivityResult.
     */
    static final int DIALOG_TRACK_INFO      = 2;
    static final int DIALOG_GET_TRACK_INFO  = 3;
    private static final int DIALOG_ASK_PERMISSION = 50;

    /**
     * Each value is used three ways: it is stored in pendingRequestType, passed as the request
     * code to ActivityCompat.requestPermissions, and switched on in onRequestPermissionsResult to
     * pick the RingtoneManager type. Request codes outside 1 to 3 go to the superclass there.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Background color for the player controls, taken from the palette swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it once, and the share actions use it for the
     * fallback message that names the app.
     */
    int appNameResId = -1;

    /**
     * Carry the sound type and track position across the asynchronous permission flow: confirm
     * dialog, system write-settings screen, runtime permission prompt. -1 in either means nothing
     * is pending, and onActivityResult only continues when both are set.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds the analytics event name; "Audio".toLowerCase() plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist this screen shows. PlaylistManagerReceiver replaces it with each loaded or
     * expanded list, and playbackConnection replaces it with the service's own object when the two
     * match, so screen and service then share one instance.
     */
    private Playlist playlist;
    /**
     * Null until playbackConnection connects and set back to null in onDestroy; callers test it
     * before use. It keeps its value after onServiceDisconnected, which only clears serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects; CacheSyncTask and the context menu download actions use
     * it directly, and fall back to intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private CacheItemHolder cacheHolder;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager obtained in onCreate; onStart registers the three receivers with it
     * and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects, and cancelled and dropped in onStop so it
     * stops touching the activity after the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * activeColor tints the controls and the enabled state of the shuffle and repeat indicators,
     * inactiveColor their disabled state; applyThemeColors replaces both defaults.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Tracks whether the cache service connection is up; set in onServiceConnected and cleared on
     * disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChanging;
    private boolean serviceBound = false;
    /**
     * serviceBindRequested turns true as soon as bindService is called, before the connection
     * arrives, so onStart does not bind twice and onStop still unbinds a connection that never
     * completed.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track resources need expanding by the playlist manager. The playlist then
     * arrives by broadcast and is saved in onStop, and onRestart reloads or re-expands it; the
     * flag survives recreation through saved state.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 once playlist and service are both ready; it is cleared in
     * onCreate and by whichever of playbackConnection or updateList consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is reset to
     * -1 once consumed so the track starts only one time.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * The refresh menu item, or null before the options menu exists or when needRefreshAction is
     * false.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it; also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * showingTrackInfo and the trackInfo fields hold the track info dialog's content, so
     * onPrepareDialog can fill the dialog and onSaveInstanceState can carry it across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is non-null from the context menu choice until
     * infoTaskCallback, a failure or a cancel, and is saved as "GettingTrackInfo" so a recreated
     * screen can pick up the request.
     */
    AudioItem pendingItem;
    /**
     * Url compared by isNewBadHtml; a live stream whose url equals it skips the HTML lookup and
     * shows a title-only dialog. Restored from "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Phase of the blinking current-time view while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Each run of this runnable flips the current-time view between visible and invisible.
     * blinker.start is called on Paused states, and stopTimeBlink stops it and forces the view
     * back to visible.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the thread that constructs the activity; infoTaskCallback and the asset error
     * path post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while playing. Each run sets the seek bar and the
     * time text, then reposts itself after 1000 ms only if isPlaying is still true, so the loop
     * ends by itself on pause or stop. refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00 instead of being
                    // formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Posting on the seek bar runs the next poll on the UI thread through the
                    // view's own message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * On connect, selects the "audio_cache.dat" file, merges "Audio540304_cache.dat" into it, then
     * runs CacheSyncTask to reconcile list entries with files on disk. The sync reads cache
     * entries, so it starts only after both files are loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef is unwrapped, so this
            // connection must only be used for AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio540304_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio540304.this;
            cacheSyncTask.execute();
        }

        // Android calls this when the service's process is lost, not on unbindService; onStop
        // clears cacheBound itself.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * On connect: refreshes the bar, resumes blinking if this playlist is paused, reconciles the
     * screen's playlist with the service's, and finally consumes any pending auto-play. The
     * auto-play runs last so that it starts on the reconciled playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs first because the service reference was null until now, so the bar was still
            // showing the idle state set in onStart.
            refreshPlaybackUi();
            if (audioService != null) {
                // Blinking resumes only when the service is paused on this screen's playlist,
                // matching the Paused case in AudioServiceReceiver.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // If the service has no playlist, or an empty one, the screen's list is handed to it
            // with autostart off, so the play button has something to start. If the service
            // already plays a matching playlist, the screen adopts the service's object and points
            // the adapter at it, so row state comes from the service. Otherwise the service keeps
            // its own list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launch intent takes priority over autoPlayPending, which
                // plays track 0; both are reset here so updateList will not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed here since getShuffleMode and getRepeatMode read the stored
            // preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and playTrack rebinds
            // when it sees serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * Every metadata listener and the bad-HTML path end here. infoTask and pendingItem are cleared
     * at once so a later cancel or recreation does not restart the fetch; the dialog work is then
     * posted to the handler: remove the progress dialog, fill the fields, show the info dialog.
     */
    void infoTaskCallback(final AudioItem item, final LookupResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // The empty result is compared by reference, so null or the shared
                    // LookupResult.empty() instance falls to the title-only branch.
                    if (result != null && result != LookupResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: title "Radio" with description "Jazz" gives "Radio", two line
                        // separators, then "Jazz"; an empty description leaves just "Radio".
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep
                                    + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines joined by the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, max
                        // listeners and bitrate, each from a formatted string resource.
                        trackInfoShoutcast = getString(result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // The lookup supplies no artist, album or year, so those sections are blanked
                    // and onPrepareDialog hides them; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset so the new content starts at the top instead of the scroll offset of
                    // an earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once through onCreateDialog and calls
                    // onPrepareDialog on every show, which copies these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. Example: lastBadHtml null and
     * url "x" gives true; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Sets every text field to "" rather than null, so onPrepareDialog hides each optional section
     * and shows the no-title text.
     */
    static void resetTrackInfo(Audio540304 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    /**
     * Removing the dialog discards the cached instance, so the next showDialog builds it again
     * through onCreateDialog.
     */
    static void updateTrackInfoFields(Audio540304 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Resets the saved scroll offset that onPrepareDialog applies to the description.
     */
    static void prepareTrackInfoDialog(Audio540304 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Mirrors service broadcasts into the player bar. Registered in onStart and unregistered in
     * onStop, so it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            final String action = data.getAction();
            // Every broadcast is ignored unless the service's playlist matches the screen's, so
            // playback started from another playlist does not change this bar.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app982002.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                        data.getStringExtra("com.mivorio.dev546104.app982002.extra.STATE");
                data.getIntExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs an exact PlaybackState name in the STATE extra; a null or
                // unknown name throws instead of falling to default.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, blinking stops and the bar and time restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving afterwards
                        // looks the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // The title is cleared only when it is not already the no_track text.
                        // Example: statusText "Song A" becomes ""; a "no track" message stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi sets the bar's max, times and title and restarts the
                    // once-a-second progress poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts the time blinking, which Preparing,
                    // Stopped and Playing stop again.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Any state change redraws all rows so rows bound to the playlist pick up the new
                // state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app982002.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = data.getIntExtra("com.mivorio.dev546104.app982002.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev546104.app982002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = data.getStringExtra(
                        "com.mivorio.dev546104.app982002.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no_track string. When the service is stopped and
                // the bar shows something other than no_track, the new text is replaced by "",
                // keeping a stopped bar's title blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev546104.app982002.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app982002.broadcast.ERROR".equals(action)) {
                String errorMessage = data.getStringExtra(
                        "com.mivorio.dev546104.app982002.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (!"com.mivorio.dev546104.app982002.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app982002.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from Audio540304_PlaylistManager. LOADED and EXPANDED swap in the manager's
     * playlist, NOT_LOADED falls back to expanding from resources, and an ERROR whose status is
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoStart is decided before the playlist field is replaced, because matches
                // compares against the old playlist. It is true only when the service has no
                // playlist or already plays this one.
                boolean autoStart = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // The user's stored repeat and order settings override whatever the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                // The manager hands over its result through a static getter, not through the
                // intent; a null result leaves the screen's playlist unchanged.
                Playlist loaded = Audio540304_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // The service gets the new list with its current track and state carried over,
                    // then the adapter is pointed at it and the indicators redrawn.
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back through the manager, with the repeat and order
                    // values just applied.
                    savePlaylist();
                    // When the service had no playlist or was already playing this one, it is
                    // handed the new object and restarted from index 0 of its start setting.
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the swap the bar is refreshed and blinking resumes if the service is
                    // paused on the new list.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoStart = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist loaded = Audio540304_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs after the null check too, so a failed expansion that still reports EXPANDED
                // does not leave the spinner running.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = data.getStringExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf needs an exact enum name in the STATUS extra. Only
                    // ERROR_EXPANDING stops the spinner, since only expansion starts it.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch(ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a reloaded playlist to the service, keeping the service's current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service has no
        // playlist, the index and state steps are skipped and the new list is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is equal to the screen's current one, the index
                // search is skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that matches neither the old nor the new list belongs to
                    // other playback, so the method returns without touching the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it points at the item the
                    // service is actually playing; otherwise the playing item is searched in the
                    // new list, first by item, then by uri. Example: service at index 3 but
                    // playing another item that sits at index 5 of the new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item =
                                audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from no playing item or no match, fails isValidIndex, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets rows drawn from the new list show the real
                // playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 after every hand-over, as in the other places that call
            // setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons and saved state
     * still see the text. The view is looked up lazily because onStop and playTrack set
     * trackTitleView to null.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle; when the view cannot be found the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * False when the service is not bound or the screen has no playlist; otherwise
     * Playlist.matches against the service's playlist, which may be null. This test decides
     * whether broadcasts, seek drags and prev/next buttons act on the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The pause button shows only while playing this screen's playlist. Example: playing is true
     * but another playlist is playing, so play stays visible and pause is gone.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops the blinker and forces the time view visible, so a blink that stops in its invisible
     * phase does not leave the time hidden. Skipped when the view was never looked up.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads "REPEAT_MODE" from getPrefs, defaulting to OFF's name. A stored name outside the enum
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode settingsValue = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            settingsValue = Playlist.RepeatMode.valueOf(
                    sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        // valueOf never returns null, so the playlist, service and OFF fallbacks are reached only
        // when getPrefs returns null.
        if (settingsValue == null) {
            if (playlist != null) {
                settingsValue = playlist.repeatMode;
            } else if (audioService != null) {
                settingsValue = audioService.getRepeatMode();
            } else {
                settingsValue = Playlist.RepeatMode.OFF;
            }
        }
        return settingsValue;
    }

    /**
     * Same lookup for "PLAYLIST_MODE", defaulting to SEQUENTIAL; the fallbacks again apply only
     * when getPrefs returns null.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder settingsValue = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            settingsValue = Playlist.PlaylistOrder.valueOf(
                    sp.getString("PLAYLIST_MODE",
                            Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (settingsValue == null) {
            if (playlist != null) {
                settingsValue = playlist.order;
            } else if (audioService != null) {
                settingsValue = audioService.getPlaylistOrder();
            } else {
                settingsValue = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return settingsValue;
    }

    /**
     * Stores the first fully visible row under "listIndex", plus the playlist's state name and
     * current index, in this activity's private preferences, which differ from the getPrefs file.
     * Called from onPause and before a refresh; updateList reads "listIndex" back to restore the
     * scroll.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example an empty list, and is stored
            // as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service to load "Audio540304_playlist.json", passing maxAge as
     * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
     * playlistReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.action.LOAD", null,
                this, Audio540304_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", "Audio540304_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * From API 23 writing system settings needs the special access the user grants on the
     * MANAGE_WRITE_SETTINGS screen, checked with Settings.System.canWrite; below that the result
     * is true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Before the options menu exists refreshItem is null, so the request is only remembered and
     * onCreateOptionsMenu starts it; otherwise the item shows the refresh_progress layout at once.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = refreshItem == null;
        if (!startProgressWhenReady) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Clears the remembered request too, so a menu created later does not restart a finished
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and telephony for ringtones. Each failure shows a long toast naming the sound type
     * and returns. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!hasExternalStorage) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // With a playlist but an invalid index, item stays null and the "could not get selected
        // item" toast is shown further down.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item != null) {
            // Live streams have no file that could be set as a sound, so they are refused with a
            // message naming the requested type.
            if (item.source.isLive()) {
                String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Only ringtones need telephony; notification and alarm sounds are allowed on devices that
        // report no phone.
        boolean capable = isPhoneCapable();
        if (!capable && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service's outcome is broadcast as RINGTONE_SET or ERROR, the actions
        // SetRingtoneReceiver is registered for.
        Intent intent = new Intent(Audio540304.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev546104.app982002.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev546104.app982002.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev546104.app982002.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps RingtoneManager's ringtone, notification and alarm types to their display names; any
     * other type throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    /**
     * Two outcomes: when this screen's playlist is what the service plays, seeking is enabled and
     * max, position, times, title and buttons follow the service, with the poll loop restarted
     * while playing. Otherwise the whole bar is reset to idle with the no_track title.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current text only when none is known or it is
                    // the no_track text, so a now-playing text from a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 from the service shows as 0:00.
                    time = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. Calls to setProgress from code pass
                // fromUser false, so the poller and broadcasts never trigger a seek.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                // A drag seeks the service only while this playlist is playing;
                                // the time label follows the drag in any case.
                                if (!fromUser || audioService == null) {
                                    return;
                                }
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        });
                // Buttons follow the service's real playing state rather than the last broadcast.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Disabled so the user cannot drag a bar that no track backs; the list is redrawn
                // so rows drop any playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Marks the index current on the screen's playlist first, so rows show the choice even when
     * nothing is sent to the service. The service is only told to play when the adapter has an
     * item at that index and the service reference exists.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is set by updateList; before that item stays null and nothing plays.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        // The service gets this playlist before the play intent, so TRACK_INDEX is resolved
        // against the screen's list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio540304.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app982002.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;

            // serviceBound is false after onServiceDisconnected even though audioService is still
            // set, so the connection is rebuilt with the play intent; onServiceConnected then
            // refreshes the bar.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * One Toast is reused, so quick mode toggles replace the shown message instead of queueing
     * several; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds a playlist from PlaylistExpander without resources (key, automatic trigger, stored
     * modes, class name as id) and puts it in the manager's static slot, then sends the four
     * resource array ids for the manager to fill it. The reply arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.action.EXPAND", null,
                Audio540304.this.getApplicationContext(), Audio540304_PlaylistManager.class);
        // The manager reads this prepared playlist from its static slot, so it must be set before
        // startService.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio540304/playlist_982002_546104_540304";
        builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio540304_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540304_track_files);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540304_track_titles);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540304_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540304_track_types);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", "Audio540304_playlist.json");
        // Asks the manager to write the expanded list to the json file, which is why the EXPANDED
        // handler does not save it again.
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * On the first call creates the adapter with this screen as row click and context menu
     * listener; later calls only swap the playlist. It then restores the saved scroll and consumes
     * any pending auto-play.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created with the playlist as it is now; later swaps go through
        // setPlaylist so the RecyclerView keeps one adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new
                    PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540304));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the row saved by savePosition; 0 when nothing was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both a playlist and a service, pending auto-play values are kept for
        // playbackConnection to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(
                        audioService.getPlaylist());
                // && binds tighter than ||, so this reads isPreparing() || (isPaused() &&
                // !playlistsMatch). Example: the service paused on this same playlist does not
                // start the track, but autoPlayTrack is still cleared below.
                if (audioService.isPreparing() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.matches(
                        audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
            } else {
                // With no auto-play pending there is nothing to consume and autoPlayPending is
                // left as is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat settings; a different file from the per-activity preferences
     * used by savePosition and updateList.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app982002.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A color of -1 means derive it from the toolbar theme; if no toolbar theme is set,
     * activeColor keeps its previous value. The colors are then applied to the play, pause, prev
     * and next buttons, the title and both time labels.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            activeColor = color;
        } else {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getThemeColor(
                        ThemeUtils.loadTheme(this, toolbarTheme));
                activeColor = color;
            }
        }
        // inactiveColor defaults to activeColor and becomes the theme's secondary color when a
        // toolbar theme exists; the shuffle and repeat indicators start with it and are recolored
        // by state later.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.loadTheme(this, toolbarTheme),
                    activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * True when no TelephonyManager is available or the phone type is not PHONE_TYPE_NONE, so only
     * devices reporting no phone are treated as unable to ring. Used by the ringtone menu entry
     * and by setAsSound.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(
                TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Saves the list scroll and current track before the screen leaves the foreground, so
     * updateList can restore the row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * Runs each time the menu is shown and checks the submenu entries that match the stored modes,
     * so the check marks follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffle = shuffleItem.getSubMenu();
            if (shuffle != null) {
                // Any order other than SEQUENTIAL checks the "on" item.
                MenuItem item = shuffle.findItem(getShuffleMode()
                        == Playlist.PlaylistOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeat = repeatItem.getSubMenu();
            if (repeat != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeat.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item as an action when shareMenuEnabled, otherwise removes it. The refresh
     * item stays only when needRefreshAction is set, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is stored here so startRefreshAnimation and stopRefreshAnimation can swap
        // its action view later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads a new ad into the content ad layout after the superclass handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Menu items this screen handles return true; others go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String message = "";
                // With a track in the service, the message is "listening to" its title, skipping
                // the no_track text, and a remote item's uri is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to "listening to" plus the app name, so the shared text is never
                // empty.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            // Sends the service's stop action; with no bound service the item is still treated as
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio540304.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Saves the scroll first, since the expanded playlist replaces the adapter's list and
            // updateList restores the saved row.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            // Repeat entries act only once a playlist exists; before that they are left unhandled
            // and go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // An unhandled item returns the superclass's result, and a handled one returns true.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * SEQUENTIAL and any other value show the shuffle icon in inactiveColor; SHUFFLE keeps the
     * current drawable and tints it with activeColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * repeat icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch(mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot before starting the SAVE action,
     * because the manager reads the list from there; the reply arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.action.SAVE", null,
                this, Audio540304_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", "Audio540304_playlist.json");
        Audio540304_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the screen's playlist, reshuffling it when SHUFFLE is chosen, then the service's
     * copy, redraws the indicator, stores "PLAYLIST_MODE" and shows the optional toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String msg) {
        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's own list gets the new order even when the screen has none.
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
            // The service list is reshuffled only when there is no screen playlist or it does not
            // match the screen's, so a matching list is shuffled once.
            if (mode == Playlist.PlaylistOrder.SHUFFLE && (playlist != null ?
                    !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored so getShuffleMode, the menu check marks and future playlists all use the new
        // mode.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the mode to the service and the screen's playlist, redraws the indicator, stores
     * "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both OK and Cancel report to onOkListener, which tells them apart by the which argument;
     * back or tapping outside goes to onCancelListener.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener onOkListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(title)
                .setPositiveButton(android.R.string.ok, onOkListener)
                .setNegativeButton(android.R.string.cancel, onOkListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * First step of setting a sound when write-settings access is missing. OK opens the system
     * MANAGE_WRITE_SETTINGS screen for this package with DIALOG_ASK_PERMISSION as request code,
     * and onActivityResult continues with the storage step; any other button or a cancel clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        pendingRequestType = type;
        pendingTrackIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri makes the system screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app982002"));
                                startActivityForResult(intent, DIALOG_ASK_PERMISSION);
                                break;
                            // Reached by the Cancel button too, since showConfirmDialog wires it
                            // to this listener.
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step: needs WRITE_EXTERNAL_STORAGE. When missing, a rationale dialog comes first if
     * the system asks for one, otherwise the request goes straight out; the request code is the
     * sound type, so onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermissionForSound(final int type, final int pos) {
        pendingRequestType = type;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the
            // explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio540304.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio540304.this,
                                            new String[]
                                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestType);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Audio540304.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
            }
        } else {
            // Already granted: the sound is set at once. Example: ringtone for track 4 calls
            // setAsSound(4, TYPE_RINGTONE).
            switch(pendingRequestType) {
                case PERMISSION_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because this branch finishes the flow without waiting for a callback.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Supplies the audio_main layout whose views onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Codes 1 to 3 carry the sound type; the first result being granted sets the sound for the
     * stored track. An empty result array, which the system gives when the prompt is interrupted,
     * or a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after any result so a later grant cannot reuse an old track
        // index.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
                this, "material");
    }

    /**
     * Possible parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540304_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A vibrant color of -1 leaves the controls background unchanged; a text color of -1 makes
     * applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
   }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Worked example: title "Song", album "A", year "2000", no artist gives "Song (A, 2000)". A
     * url is appended when the item has a link. Without a title, only the url is used. A non-empty
     * result is wrapped in the listening_to string; without title and url it stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            StringBuilder infoBuilder = new StringBuilder();
            StringBuilder titleBuilder = new StringBuilder();
            String album = item.album;
            boolean hasAlbum = album != null && album.length() > 0;
            String artist = item.artist;
            boolean hasArtist = artist != null && artist.length() > 0;
            String year = item.year;
            boolean hasYear = year != null && year.length() > 0;
            // Album, artist and year go inside one pair of parentheses joined by ", ", in that
            // order, and only when at least one is present. Example: artist "B", year "1999", no
            // album gives "(B, 1999)".
            if (hasAlbum || hasArtist || hasYear) {
                infoBuilder.append("(");
                if (hasAlbum) {
                    infoBuilder.append(album);
                    if (hasArtist) {
                        infoBuilder.append(", ").append(artist);
                    }
                    if (hasYear) {
                        infoBuilder.append(", ").append(year);
                    }
                } else if (hasArtist) {
                    infoBuilder.append(artist);
                    if (hasYear) {
                        infoBuilder.append(", ").append(year);
                    }
                } else {
                    if (hasYear) {
                        infoBuilder.append(year);
                    }
                }
                infoBuilder.append(")");
            }
            titleBuilder.append(item.title);
            // The group is appended after a single space, and only when one was built.
            if (infoBuilder.length() > 0) {
                titleBuilder.append(" ").append(infoBuilder.toString());
                infoBuilder.setLength(0);
            }
            // Remote items add their uri after a space, so the shared text links to the stream or
            // file.
            if (item.isRemote()) {
                if (titleBuilder.length() > 0) {
                    titleBuilder.append(" ");
                }
                titleBuilder.append(item.uri);
            }
            nowPlaying = titleBuilder.toString();
            titleBuilder.setLength(0);
            titleBuilder = null;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
        }
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return nowPlaying;
    }

    /**
     * Builds the screen: player bar and buttons, list and layout manager, restored state, then the
     * playlist either from the manager or directly from resources. Services are not bound here;
     * onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart, which registers the receivers right after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540304_activity_title);
        // The player controls come from a ViewStub inflated with music_controls; when inflation
        // gives no view the stub is hidden.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of the stub's
            // id.
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The player buttons all report to onClick, which switches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // The list is required by later code such as updateList, playTrack and the receivers,
        // which call recyclerView.getAdapter without a null check.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip some
        // layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Keys here must match those written in onSaveInstanceState, "LastBad7Html" included.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch counts as restoring track info, which changes the max age
            // passed to loadPlaylist below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once so the bar does not flash empty until the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack defaults to -1, meaning no track to start.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Only when the manager is not already loading or expanding. An expandable playlist is
        // loaded from the json file and arrives by broadcast; otherwise it is built from the four
        // resource arrays and shown at once.
        if (!Audio540304_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio540304_track_types,
                    R.array.Audio540304_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes 86400000 ms, which is 24 hours; while the track info dialog
                // is showing or being restored it passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Same builder as expandPlaylist, but withResources fills the tracks here, so no
                // manager round trip is needed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio540304/playlist_982002_546104_540304";
                builder = builder.withResources(this,
                        R.array.Audio540304_track_files,
                        R.array.Audio540304_track_titles,
                        R.array.Audio540304_track_descriptions,
                        R.array.Audio540304_track_types);
                builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                updateList();
            }
        } else {
            // While the manager is busy, its broadcast will bring the playlist. Expandability is
            // recomputed only on a fresh start, since a restored screen already read it from saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio540304_track_types,
                        R.array.Audio540304_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress gets its spinner back after recreation.
            if (Audio540304_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Cancels an info fetch so its callback does not show dialogs on a destroyed screen; unbinding
     * and receiver removal already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For DIALOG_TRACK_INFO copies the trackInfo fields into the dialog; for DIALOG_GET_TRACK_INFO
     * starts the metadata fetch for pendingItem each time the progress dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is null until onCreateDialog has run, and showingTrackInfo is
                // false once the dialog was dismissed.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        textView.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each optional section (artist, album, year, status, description) shows its
                    // heading, divider and text only when its field is non-empty, and hides all
                    // three otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View bar = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    bar = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    bar = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    bar = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    bar = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after layout has measured the
                                // new description; it restores the offset saved in
                                // onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO: {
                // The fetch picks a task by item type. Live streams use HtmlMetadataTask unless
                // the url equals lastBadHtml, in which case an empty result is shown. Assets are
                // read through their AssetFileDescriptor, and everything else uses
                // RemoteMetadataTask. Each path ends in infoTaskCallback.
                final AudioItem item = pendingItem;
                // The item is held in a final local so each listener reports the item it was
                // started for, even if pendingItem changes later.
                if (item != null) {
                    // Live streams skip the local and remote lookups described below and go
                    // through the HTML task or the title-only result.
                    if (item.source.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener liveListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(LookupResult result) {
                                    infoTaskCallback(item, result);
                                }
                            };
                            HtmlMetadataTask task = new HtmlMetadataTask(liveListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        infoTaskCallback(item, LookupResult.empty());
                        return;
                    }
                    // Set again so onSaveInstanceState keeps the request while the task runs.
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(LookupResult result) {
                            infoTaskCallback(item, result);
                        }
                    };
                    // Asset tracks are read through an AssetFileDescriptor opened below.
                    if (item.isAsset()) {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            // A restored screen may still be loading its list; its folder is the
                            // screen's name.
                            String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                            // Example: folder "Audio540304" and uri "a.mp3" give
                            // "Audio540304/a.mp3"; a null or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Audio540304.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Non-asset tracks are looked up by uri with RemoteMetadataTask.
                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Builds each dialog once; later shows reuse it until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int id) {
                        // OK and cancel both clear showingTrackInfo, so a recreated screen does
                        // not reopen a dismissed dialog.
                        showingTrackInfo = false;
                      }
                    })
                    .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog so the next request builds a
                // fresh one; without a task nothing is reset.
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist, cancels the cache sync,
     * unbinds both services, unregisters the receivers, drops cached views and stops the spinner
     * and blinking.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, since that work ends with its own
        // save.
        if (playlistExpandable && !Audio540304_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a bind was requested, since bindService was already called.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache connection is unbound without a check because onStart binds it on every start.
        unbindService(cacheConnection);
        cacheBound = false;
        // Each receiver is unregistered and set to null so onStart registers a new one next time.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on the next use, for example by the Stopped broadcast
        // case.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // The blinker holds this screen; onServiceConnected starts it again after onStart binds.
        stopTimeBlink();
    }

    /**
     * Binds the playback service with the START action unless a bind is already up or requested,
     * binds the cache service, registers the three receivers, then shows the current state of the
     * bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The guard keeps repeated starts from binding playbackConnection twice.
        if ((!serviceBound && !serviceBindRequested)) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev546104.app982002.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start; onStop unbinds it every time, keeping the pair balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when null, so a start without a prior stop does not
        // register twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev546104.app982002.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app982002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app982002.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app982002.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app982002.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev546104.app982002.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app982002.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app982002.Audio540304.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Until the service connects this shows the idle bar; onServiceConnected refreshes it
        // again.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only for expandable playlists: after refreshing the ad, an EXPANDED status expands again and
     * a SAVED status reloads with a 24-hour max age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAd();

            final PlaylistStatus status =
                    Audio540304_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Writes every key onCreate reads back, including the track info fields and the spinner and
     * refresh flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the previous value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is recreating the screen; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Background reconciliation of cache entries with files on disk and with playback.
     * doInBackground reads the activity's playlist and services, returns a Boolean telling whether
     * any entry changed, and onPostExecute redraws the list then. Each loop checks isCancelled, so
     * the cancel in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; the task reads the activity's fields through it.
         */
        Audio540304 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean fileChanged = false;
            // Nothing is done without both a playlist and a cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean fileExists;
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean connected = CachePreferences.isConnected();
                // With a service, entries also get playback states; the branch further down
                // without a service only checks files.
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in so no
                    // item counts as the current track.
                    AudioItem currentItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // Items are read one by one; null items and unknown urls are skipped.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean itemIsCurrentTrack = item.isSameTrack(currentItem);

                            // Only urls the cache already knows are checked against the disk.
                            if (activity.cacheService.isKnown(url)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getItem(url);
                                // A file counts as present only when storage is available, the
                                // file name is non-empty and the file exists at getFilePath. A
                                // pinned entry whose file is gone loses its flag.
                                if (cacheItem.pinned) {
                                    fileExists = storageAvailable &&
                                            (activity.cacheService != null && cacheItem
                                                    .fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(
                                                            activity.cacheService.getFilePath(
                                                            cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url,
                                                false);
                                        fileChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = storageAvailable &&
                                            (activity.cacheService != null && cacheItem
                                                    .fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(
                                                            activity.cacheService.getFilePath(
                                                            cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url,
                                                true);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    fileChanged = true;
                                }
                                // Queued entries are downloaded when connected, cacheable and not
                                // live. Entries marked PLAYING or STREAMING become STOPPED unless
                                // they are the current track of this playlist.
                                CacheItem.CacheState state = cacheItem.state;
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() &&
                                            !item.source.isLive()) {
                                        activity.cacheService.downloadFile(
                                                item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !itemIsCurrentTrack) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        fileChanged = true;
                                    }
                                }
                            }
                            // The current track's entry is set to STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused; other states leave it
                            // as is.
                            if (isSamePlaylist) {
                                if ( itemIsCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(
                                                    url,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(
                                                    url,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        fileChanged = true;
                                    } else if (activity.audioService.isPaused())  {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.PAUSED);
                                        fileChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; playback states are left
                    // untouched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.cacheService.isKnown(url)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    fileExists = storageAvailable &&
                                            (activity.cacheService != null && cacheItem
                                                    .fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(
                                                            activity.cacheService.getFilePath(
                                                                    cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url,
                                                false);
                                        fileChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = storageAvailable &&
                                            (activity.cacheService != null && cacheItem
                                                    .fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(
                                                            activity.cacheService.getFilePath(
                                                                    cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url,
                                                true);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    fileChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The raw AsyncTask returns Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(fileChanged);
        }

        /**
         * Runs on the main thread; a cancelled run or one without changes leaves the list alone.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean fileChanged = (Boolean) result;
            if (!isCancelled() && fileChanged.booleanValue()) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter listAdapter =
                            activity.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each entry uses its action as group and the row position as item id. An invalid position
     * leaves the menu empty, and a null item gets a generic header and no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist index set by onCreateTrackContextMenu, and the group picks the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items with id -1 did not come from the row menu and go to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
            // fetch.
            case CONTEXT_MENU_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        pendingItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                // Write-settings access comes first; the storage permission step follows, directly
                // or after the system settings screen.
                if (ringtoneEnabled) {
                    final boolean hasSystemPermission = canWriteSettings();
                    if (hasSystemPermission) {
                        requestStoragePermissionForSound(PERMISSION_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, id);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    final boolean hasSystemPermission = canWriteSettings();
                    if (hasSystemPermission) {
                        requestStoragePermissionForSound(PERMISSION_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, id);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    final boolean hasSystemPermission = canWriteSettings();
                    if (hasSystemPermission) {
                        requestStoragePermissionForSound(PERMISSION_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM, id);
                    }
                }
                break;
            // Shares the chosen row's description, or "listening to" plus the app name when the
            // item has no title or uri.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            String message = buildNowPlayingText(trackItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Both group 14 and CONTEXT_MENU_PLAY start the chosen track through playTrack, which
            // also marks it current on the screen's playlist.
            case 14:
            case CONTEXT_MENU_PLAY:
                playTrack(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, Audio540304.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, Audio540304.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track of a playing list, the service seeks to 0 and the cached
            // progress is reset; for other rows only the cached progress is reset. Either way the
            // list is redrawn.
            case CONTEXT_MENU_PLAY_FROM_THE_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist
                            .isCurrent(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUrl(id), 0);
                        }
                        doRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUrl(id), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, or through a
            // DELETE intent to AudioCacheService otherwise.
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(trackItem.uri);
                            return true;
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.mivorio.dev546104.app982002.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // Queues a download that starts playback when done. The PendingIntent targets
            // AudioService's PLAY action with index, playlist id, manager prefix, optional title,
            // and a nested PendingIntent that reloads the json playlist.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isCacheable() &&
                            !trackItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so a new
                        // one does not match and reuse an earlier one with a different track.
                        final int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        final String title = trackItem.title;
                        Intent intent =
                                new Intent(
                                        "com.mivorio.dev546104.app982002.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        intent.putExtra("com.mivorio.dev546104.app982002.extra.TRACK_INDEX", id);
                        intent.putExtra(
                                "com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYLIST_ID", current.id);
                        }
                        intent.putExtra(
                                "com.mivorio.dev546104.app982002.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540304_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev546104.app982002.extra.TITLE", title);
                        }
                        // Lets the player reload this playlist from the json file when the
                        // download finishes.
                        Intent loadIntent = Audio540304_PlaylistManager
                                .createLoadIntent(this,
                                "Audio540304_playlist.json");
                        PendingIntent loadPi = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYLIST_LOAD_INTENT", loadPi);
                        // With flags 0 an existing PendingIntent with the same request code and
                        // intent would be returned with its old extras, which the fresh request
                        // code avoids.
                        PendingIntent pi = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pi != null) {
                            // The bound cache service enqueues directly; otherwise a DOWNLOAD
                            // intent carries the uri, AUTOPLAY true and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.uri, false, true,
                                        pi);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.mivorio.dev546104.app982002.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev546104.app982002.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev546104.app982002.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            // Downloads without autoplay; live streams are skipped and fall through to the final
            // return.
            case CONTEXT_MENU_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isCacheable()) {
                        if (!trackItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(trackItem.uri);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.mivorio.dev546104.app982002.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev546104.app982002.extra.FROM_URI", trackItem.uri
                                );
                                downloadIntent.putExtra(
                                        "com.mivorio.dev546104.app982002.extra.AUTOPLAY", false
                                );
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing is sent.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row without position, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the player bar buttons; each play, pause and stop intent goes to the bound service's
     * own class.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // The service gets the screen's playlist and starts at its current index, or 0 when
            // there is no playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev546104.app982002.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // While this playlist plays, the service moves to the previous track; otherwise only
            // the screen's current index moves and the rows are redrawn.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Same split as prev: the service advances when it plays this list, otherwise the
            // screen's playlist advances with reason MANUAL.
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
            // mode.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the stored
            // preference.
            case R.id.indicator_shuffle: {
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
        }
    }

    /**
     * Returning from the system write-settings screen: if access was granted and a request is
     * pending, the storage permission step continues; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch(requestCode) {
            case DIALOG_ASK_PERMISSION:
                if (canWriteSettings()) {
                    // Both values must be set, since a request cancelled in the meantime leaves
                    // them at -1.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionForSound(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
