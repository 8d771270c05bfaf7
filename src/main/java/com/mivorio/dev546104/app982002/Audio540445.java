package com.mivorio.dev546104.app982002;

import android.Manifest;
import android.app.Activity;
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
 * The activity is its own click listener for the player buttons, and refreshAdapter passes it to
 * PlaylistAdapter as both the track click listener and the context menu listener, so row taps and
 * row context menus come back to onTrackClick and onCreateTrackContextMenu.
 */
public class Audio540445 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;

    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the station has not been resolved yet; onCreate fills it from
     * AppUtils.getAppNameResId, and it feeds the fallback share text when no track label can be
     * built.
     */
    int stationId = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540445_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share and "listening to" text for one track. With a title, the result is the
     * title followed by a bracketed, comma-separated list of whichever of album, artist and the
     * year field are non-empty. Example: title "Song", album empty, artist "Band", year "1999"
     * gives "Song (Band, 1999)". A remote track then gets its URI appended after a space. Without
     * a title, only the URI is used, whether or not the track is remote. A null track gives an
     * empty builder.
     */
    private String buildTrackLabel(AudioItem track) {
        StringBuilder builder = new StringBuilder();
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                // The local named shoutcast holds the track's year field; it is the third item in
                // the bracket.
                String shoutcast = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                builder.append(title);
                // The bracket is opened only if at least one of the three parts is present, so a
                // track with just a title yields the bare title.
                if (hasAlbum || hasArtist || hasShoutcast) {
                    builder.append(" (");
                    // Album leads when present; otherwise artist leads; each following part is
                    // prefixed with ", ". Example: no album, artist "Band", year "1999" gives
                    // "(Band, 1999)".
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }
                        if (hasShoutcast) {
                            builder.append(", ");
                            builder.append(shoutcast);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasShoutcast) {
                            builder.append(", ");
                            builder.append(shoutcast);
                        }
                    } else if (hasShoutcast) {
                        builder.append(shoutcast);
                    }
                    builder.append(")");
                }
                // The builder always holds the title at this point, so the URI is separated from
                // it by a space.
                if (track.isRemote()) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(track.uri);
                }
            } else {
                // No title: the URI alone stands in for the label, and the remote check above is
                // not applied.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    builder.append(track.uri);
                }
            }
        }
        // A track with no data gives an empty text, so that the callers fall back to the station
        // name; any other text is wrapped in the listening_to format.
        return builder.length() > 0 ? getString(R.string.listening_to, builder.toString()) : "";
    }

    /**
     * These views are looked up lazily by the setters below; onStop sets seekBar and
     * trackTitleView back to null so they are looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Ringtone, notification and alarm requests
    private static final int RINGTONE_REQUEST = 1;
    /**
     * These values, with RINGTONE_REQUEST, serve three roles at once: they are the context menu
     * group ids for the three sound options, the requestCode passed to requestPermissions, and the
     * ringtoneType argument of handleStoragePermission, so onRequestPermissionsResult can tell
     * which sound type was asked for from the request code alone.
     */
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;
    /**
     * Distinct from the three sound codes so that onActivityResult can recognise a return from the
     * system write-settings screen.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    /**
     * A request survives the permission dialogs here; -1 in either field means no request is
     * pending. Every path that finishes, declines or cancels the request resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound, after the write-settings check. The pending fields are
     * stored first because the permission answer arrives later in onRequestPermissionsResult,
     * which reads the track index only from pendingTrackIndex. If storage write is already
     * granted, the sound is set at once and the pending fields are cleared.
     */
    private void handleStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The permission has not been granted so determine if this app should explain to the user the functionality that will be unlocked by this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog is shown only when the platform says the user refused
                // before; the actual request waits for the user's OK.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // The request code is the stored ringtone type, not a fixed value, so
                            // the result handler can map it back to the RingtoneManager type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Go ahead and request the permission
                                ActivityCompat.requestPermissions(Audio540445.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                break;

                            // Declining drops the pending request so a later permission result
                            // cannot act on a stale track index.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User hit No thanks so reset the pending permission request info
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            // Any other button value is treated as a decline.
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without a button also drops the pending request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The permission dialog has not been shown before so just request the permission
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Maps the request code to the RingtoneManager type. An unknown value sets nothing,
            // but the pending fields are still cleared below.
            switch(ringtoneType){
                case RINGTONE_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing here marks the request as done, so a later onActivityResult will not repeat
            // it.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Context menu groups
    private static final int SHARE_CTX_GROUP_ID = 4;
    /**
     * Context menu groups: the group id picks the action and the item id carries the track
     * position, so onContextItemSelected needs no other state to know which row was chosen. These
     * values must stay different from the three sound request codes, which are used as groups in
     * the same menu.
     */
    private static final int TRACK_INFO_CTX_GROUP_ID = 6;
    private static final int CACHE_AND_PLAY_CTX_GROUP_ID = 11;
    private static final int DOWNLOAD_CTX_GROUP_ID = 12;
    private static final int TOGGLE_FAVORITE_CTX_GROUP_ID = 13;
    private static final int PLAY_TRACK_CTX_GROUP_ID = 14;
    private static final int RESUME_TRACK_CTX_GROUP_ID = 15;
    private static final int PAUSE_TRACK_CTX_GROUP_ID = 16;
    private static final int STOP_TRACK_CTX_GROUP_ID = 17;
    private static final int RESTART_TRACK_CTX_GROUP_ID = 18;
    private static final int DELETE_CTX_GROUP_ID = 19;

    // Dialogs
    static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Ids for the managed showDialog/onCreateDialog API: DIALOG_TRACK_INFO_ID shows the fetched
     * details, DIALOG_GETTING_TRACK_INFO_ID is the progress dialog whose preparation starts the
     * fetch.
     */
    static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    // Progress updates
    private static final int PROGRESS_UPDATE_DELAY_TIME = 1000;
    /**
     * Polls the service for the playback position and updates the seek bar and time text. It posts
     * itself again after PROGRESS_UPDATE_DELAY_TIME (1000 ms) only while the service reports
     * playing, so the loop ends by itself on pause or stop; refreshPlaybackUi starts it again. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY_TIME);
                    }
                }
            }
        }
    };

    // Blink timer implementation
    private BlinkRunner blinkHelper = new BlinkRunner(new Runnable() {
        // Each tick flips the current-time text between visible and invisible;
        // blinkCurrentTimeVisible holds the state to apply on the next tick. It runs while
        // playback is paused, and stopBlink forces the text visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkCurrentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                blinkCurrentTimeVisible = !blinkCurrentTimeVisible;
            }
        }
    });

    // Stream types
    private PlayerType streamType = PlayerType.STREAM;

    // Cache synchronization
    private CacheSyncTask cacheSyncTask;
    /**
     * Set back to null when the cache service disconnects.
     */
    private CacheItemHolder cacheItemHolder;

    // Playlist management
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe a playlist that has to be expanded by the playlist
     * manager. Then the list comes from that service, onStop saves it, and onRestart reloads or
     * re-expands it. Kept across recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready; onCreate sets it
     * false, and onServiceConnected or refreshAdapter consume it.
     */
    private boolean autoPlayPending;

    // Track info
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for the track info dialog; read by onPrepareDialog to fill the
     * rows and by onSaveInstanceState to capture the scroll position.
     */
    private View trackInfoView;
    /**
     * The track whose details are being fetched. It is saved in the bundle, so after recreation
     * the progress dialog is shown again and its preparation restarts the fetch for this item.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when its result arrives.
     */
    TrackInfoTask pendingTask;

    // Track info scroll position
    int trackInfoScrollY;

    // Track info
    String trackInfoTitle;
    /**
     * The fields shown in the track info dialog. Both lookup paths fill them, they are written to
     * and read from the bundle, and onPrepareDialog hides a row whose value is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * One toast is reused so that a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;

    // Theme colors
    private int themeColor = 0xdfffffff;

    // Service variables
    private Playlist playlist;
    /**
     * Non-null only between onServiceConnected and onDestroy; most methods check it before use
     * because controls can be pressed before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback; bindRequested is set as soon as bindService
     * is called, so onStart and playTrack do not bind twice while a bind is still pending.
     */
    private boolean serviceBound = false;
    /**
     * The cache service; bound on every onStart and unbound on every onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and nulls the field, so at most one of each is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio Player Broadcast Actions
    private SetRingtoneReceiver setRingtoneReceiver;

    // Setting preferences
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Retain instance info
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found. Saved in the bundle so a
     * rotation during a refresh keeps the spinner.
     */
    private boolean progressStartPending;
    /**
     * The last text shown as the track title; setTrackTitle keeps it so the title can be restored
     * from the bundle.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Refreshing the playlist
    private boolean refreshNeeded;
    /**
     * Maximum playlist age passed to the playlist manager: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final int REFRESH_TIME_LIMIT = 86400000; // A day

    // Blinking state of the current time text
    private boolean blinkCurrentTimeVisible = false;

    // Receives the local broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // Handler for UI thread
    private final Handler uiHandler = new Handler();

    // Display rotation at creation
    private int displayRotation = -1;

    // Auto play value from intent
    private int autoPlayTrack = -1;

    // StreamingServerinfo support
    volatile String lastBadHtml;

    /**
     * Connection to the audio service. On connect it refreshes the player UI, resumes the blink if
     * this playlist is paused, reconciles the service's playlist with the local one, carries out
     * pending auto-play, and updates the shuffle and repeat icons.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service is reached through the reference held by the binder; the code below
            // checks the result for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the blink check so the buttons, seek bar and title reflect the service's
            // current state.
            refreshPlaybackUi();

            // If playlists match and pause was clicked then start blinking the timer
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Fixup the Audio Service playlist as well
            if (playlist != null && audioService != null){
                // Try to get the playlist from the service
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that matches ours replaces the local list, so that the
                // adapter shows the instance the service is playing. A null or empty service list
                // is given our list instead. A non-matching non-empty list is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    // Try to combine the service playlist with our existing one
                    if (playlist.matches(serviceList)){
                        // Use theirs instead of ours
                        playlist = serviceList;
                        // startIndex 0 and autoStart false keep the service from starting playback
                        // by itself after the list is handed over; playback only starts through an
                        // explicit play request.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            // Update the adapter with the new playlist
                            listAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Set the service playlist to be ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track index from the launching intent takes priority over the generic
                // auto-play of track 0. Both are consumed only when a playlist exists; otherwise
                // they stay set for refreshAdapter once the list loads.
                if (autoPlayTrack >= 0){
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are updated even without a playlist, since both modes come from shared
            // preferences.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It selects the shared cache file, merges in this screen's
     * own cache file, and then starts a new CacheSyncTask; the task's activity field is set before
     * execute because doInBackground reads it immediately. onStop cancels the task.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio540445_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio540445.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheItemHolder = null;
        }
    };

    /**
     * Gets the activity namespace for use with event processing
     *
     * @return Activity namespace
     */
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A negative index means the adapter had no valid position for the tap, so nothing is played.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if ( trackIndex < 0 ) {
            return;
        }
        // Play the selected track
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null
            && playlist.isValidIndex(position)){
            AudioItem track = playlist.getItem(position);
            if ( track != null ) {
                menu.setHeaderTitle(track.title);
                menu.add(TRACK_INFO_CTX_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only when hasPhoneService reports a telephony radio;
            // notification and alarm sounds do not depend on it.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                // Set ringtone
                menu.add(RINGTONE_REQUEST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                // Set notification sound
                menu.add(NOTIFICATION_SOUND_REQUEST, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                // Set alarm sound
                menu.add(ALARM_SOUND_REQUEST, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled){
                menu.add(SHARE_CTX_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // See if we can reach the parent
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if ( view != null ) {
            // Get the source view id
            int viewId = view.getId();
            // Check for player click
            if ( viewId == R.id.play ) {
                // Playing needs the bound service. The local playlist is handed to the service
                // first so the requested index refers to this list.
                if ( audioService != null ) {
                    // Start/resume playing
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index defaults to 0; otherwise the list's current
                    // index is sent, e.g. 3 after the user stepped to the fourth track.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev546104.app982002.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( viewId == R.id.pause ) {
                if ( audioService != null ) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if ( viewId == R.id.stop ) {
                if ( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if ( viewId == R.id.prev) {
                // When the service is playing another list, or none, the press only moves this
                // list's current track and redraws the rows; nothing starts playing.
                if ( isPlayingThisPlaylist() ) {
                    // Play the previous item in the list using the audio service
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    // Use the local playlist
                    if ( playlist != null ) {
                        // Set the playlist to the new current track
                        playlist.previous();
                        // Notify any adapters of the change
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // There is no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( viewId == R.id.next ) {
                // Same split as prev: the service advances its own list, otherwise the local list
                // advances with the MANUAL reason and the rows are redrawn.
                if ( isPlayingThisPlaylist() ) {
                    // Play the next item in the list using the audio service
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Use the local playlist
                    if ( playlist != null ) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Notify any adapters of the change
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // There is no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( viewId == R.id.indicator_shuffle ) {
                // Toggle the shuffle state
                Playlist.PlaylistOrder newOrder = getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL ?
                        Playlist.PlaylistOrder.SHUFFLE :
                        Playlist.PlaylistOrder.SEQUENTIAL;
                // The toast text tells the new state; setPlaylistMode stores the choice in
                // preferences and applies it to both lists.
                String message = getString(newOrder == Playlist.PlaylistOrder.SHUFFLE ?
                        R.string.audio_shuffle_is_on :
                        R.string.audio_shuffle_is_off);
                setPlaylistMode(newOrder, message);
            } else if ( viewId == R.id.indicator_repeat ) {
                // Cycle through repeat modes
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                String message;
                Playlist.RepeatMode newMode;
                switch ( mode ) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;

                    // An unexpected mode leaves everything unchanged.
                    default:
                        return;
                }
                // Update the repeat mode
                setRepeatMode(newMode, message);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Check for canceled menu item
        int position = menuItem.getItemId();
        if ( position == -1 ) {
            return super.onContextItemSelected(menuItem);
        }
        // Context menu item selected, see which one
        int group = menuItem.getGroupId();
        // Groups that reach a break end at the final return true, so disabled options and cases
        // with nothing to do still count as handled; only unknown groups go to the base class.
        switch ( group ) {
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case TRACK_INFO_CTX_GROUP_ID:
                // Ask for track info
                if (playlist != null){
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.source.isLive();
                        pendingAudioItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                return true;

            // First step of setting a sound: on API 23 and later the app also needs to write
            // system settings. With it, the storage permission step runs; without it, the user is
            // asked to open the settings screen, and onActivityResult continues from there.
            case RINGTONE_REQUEST:
                if (ringtoneMenuEnabled) {
                    // Check the permissions
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, position);
                    }
                    return true;
                }
                break;

            case NOTIFICATION_SOUND_REQUEST:
                if (notificationMenuEnabled) {
                    // Check the permissions
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION_SOUND_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, position);
                    }
                    return true;
                }
                break;

            case ALARM_SOUND_REQUEST:
                if (alarmMenuEnabled) {
                    // Check the permissions
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM_SOUND_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_REQUEST, position);
                    }
                    return true;
                }
                break;

            // Shares the selected row's label as plain text. An empty label, for example for a
            // track with neither title nor URI, falls back to "listening to" with the app name.
            case SHARE_CTX_GROUP_ID:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String label = buildTrackLabel(track);
                            String shareText = label.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, stationId))
                                    : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Downloads a cacheable, non-live track and plays it when done. The PLAY intent for
            // AudioService carries the index, playlist id, manager prefix, optional title and a
            // pending intent that reloads the saved playlist, and is itself wrapped in a pending
            // intent fired on completion. Each pending intent gets its own request code from
            // IdGenerator.next() so that one does not replace the other.
            case CACHE_AND_PLAY_CTX_GROUP_ID:
                // Start the download of the selected item and play it when done
                if (playlist != null) {
                    // Get the selected item
                    AudioItem track = playlist.getItem(position);
                    // See if we have a selection
                    if ((track != null) && track.isCacheable() && !track.source.isLive()) {
                        int actionId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.mivorio.dev546104.app982002.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev546104.app982002.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYLIST_MANAGER_PREFIX", Audio540445_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev546104.app982002.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio540445_PlaylistManager.createLoadIntent(this, "Audio540445_playlist.json");
                        intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The pending intent to fire when the item has finished downloading
                        PendingIntent action = PendingIntent.getService(this, actionId, intent, 0);
                        // A null pending intent shows an error toast; the selection still counts
                        // as handled.
                        if (action != null) {
                            // With the cache service bound, the download is queued directly;
                            // otherwise a DOWNLOAD intent with the same URI and completion intent
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, action);
                            } else {
                                // Use Android Service API directly
                                Intent serviceIntent = new Intent("com.mivorio.dev546104.app982002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY_INTENT", action);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case DOWNLOAD_CTX_GROUP_ID:
                // Start the download of the selected item
                if (playlist != null) {
                    // Get the selected item
                    AudioItem track = playlist.getItem(position);
                    // See if we have a selection
                    if ((track != null) && track.isCacheable() && !track.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }
                        // Use Android Service API directly
                        Intent serviceIntent = new Intent("com.mivorio.dev546104.app982002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", track.uri);
                        serviceIntent.putExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            case TOGGLE_FAVORITE_CTX_GROUP_ID:
                // Cancels any download of the track's URI. It needs the bound cache service;
                // without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    // Get the selected item
                    AudioItem track = playlist.getItem(position);
                    if ( track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            case PLAY_TRACK_CTX_GROUP_ID:
            // Play and resume share the same path; playTrack both selects and starts the track.
            case RESUME_TRACK_CTX_GROUP_ID:
                // Play the track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case PAUSE_TRACK_CTX_GROUP_ID:
                // Pause the player if this is the track currently playing
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case STOP_TRACK_CTX_GROUP_ID:
                // Stop the player if this is the track currently playing
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case RESTART_TRACK_CTX_GROUP_ID:
                // Reset the playback position of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_CTX_GROUP_ID:
                // Delete the file from the cache
                if (playlist != null) {
                    // Get the selected item
                    AudioItem track = playlist.getItem(position);
                    if ( track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                            return true;
                        }
                        // Use Android Service API directly
                        Intent serviceIntent = new Intent("com.mivorio.dev546104.app982002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", track.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when the activity is recreated while a track info fetch was pending.
        boolean infoMissing = false;
        super.onCreate(savedInstanceState);
        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540445_activity_title);

        // Get references to the controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is put into the stub once; the inflated view gets no id, so the
        // buttons below are found by their own ids.
        if (viewStub != null){
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) viewStub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already set, and the activity receives all player
        // button clicks.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevImageButton = (ImageButton) findViewById(R.id.prev);
        if (prevImageButton != null) prevImageButton.setOnClickListener(this);
        ImageButton nextImageButton = (ImageButton) findViewById(R.id.next);
        if (nextImageButton != null) nextImageButton.setOnClickListener(this);

        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) shuffleImageButton.setOnClickListener(this);

        ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) repeatImageButton.setOnClickListener(this);

        // Create the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set the size before setting the adapter - it will not change for this activity
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // One linear layout manager is kept so that refreshAdapter and savePlaylistState can read
        // and restore the scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // Get the station ID
        if (stationId == -1) {
            // Resolved once per instance; a value set before onCreate is kept.
            stationId = AppUtils.getAppNameResId(this);
        }

        // Check for retained info
        if (savedInstanceState != null) {
            // Restores the track info dialog state, the last problem URL, the pending fetch item
            // and the player texts from the bundle written by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STREAMING_SERVER_INFO);
            pendingAudioItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            infoMissing = pendingAudioItem != null;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // Shows the saved title text right away instead of waiting for the service to connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_ACTION);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        // Check for an intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent asked for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is always off at creation; only the intent's track index can start playback on
        // its own.
        autoPlayPending = false;

        // Check for pending playlist loading
        if (Audio540445_PlaylistManager.isLoading(this)){
            // A load is already running in the manager service. On a fresh start the expandable
            // flag is worked out again; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                // Check to see if there is a remote playlist
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540445_track_types, R.array.Audio540445_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Restores the spinner if the manager is still expanding; the menu item may not exist
            // yet, in which case the animation is marked pending.
            if (Audio540445_PlaylistManager.isExpanding(this)){
                startRefreshAnimation();
            }
        } else {
            // Check to see if there is a remote playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540445_track_types, R.array.Audio540445_track_files);
            // An expandable playlist is loaded from its saved file. When track info is showing or
            // was being fetched, the max age passed is 0 instead of one day. The result comes back
            // through PlaylistManagerReceiver.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || infoMissing ? 0 : REFRESH_TIME_LIMIT);
            } else {
                // Create a new playlist instance
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A static playlist is built from the four resource arrays, with the shuffle and
                // repeat modes saved in preferences.
                expander.key = "Audio540445/playlist_982002_546104_540445";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio540445_track_files,
                        R.array.Audio540445_track_titles,
                        R.array.Audio540445_track_descriptions,
                        R.array.Audio540445_track_types);
                tracks.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                tracks.order = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                // Add the list to the adapter
                refreshAdapter();
            }
        }
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the content ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to resolve the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch ( id ) {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can find its rows.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next request
                // builds a fresh one. With no task running, the cancel changes nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            Audio540445.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu. This adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add share option to action bar
        if (shareActionEnabled) {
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

        // Save the refresh action item if it's there
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Don't let the base class add its menu items.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel the task if it's running
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        // Get rid of the audio service reference
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch ( item.getItemId() ) {
            // The current list position and state are saved before the manager rebuilds the
            // playlist, so refreshAdapter can scroll back to it.
            case R.id.refresh:
                // Save play back state
                savePlaylistState();
                // Refresh playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                // Stop if the player is running
                if ( audioService != null ){
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The shuffle and repeat radio items are applied here without a toast; for the shuffle
            // items handled stays false, so the base class also runs and its result decides the
            // return value.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat options need a playlist; without one the item is passed to the base class.
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    // Turn off repeat
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    // Repeat just this song
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    // Repeat the whole playlist
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // Shares what is playing. With a track in the service, its title (unless it is the
                // "no track" placeholder) plus the URI of a remote track are used; otherwise the
                // label of the playlist's current item; if both are empty, the app name fallback.
                String shareText = "";
                // Check whether the audio service is running
                if ( audioService != null && audioService.hasTrack() ) {
                    // Get the current track info
                    String trackTitle = audioService.getTrackTitle();
                    if ( trackTitle != null && trackTitle.length() > 0 ) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ( currentTrack != null ) {
                        // Add the Url of a remote track
                        if (currentTrack.isRemote()) {
                            if ( shareText.length() > 0 ) {
                                shareText += " ";
                            }
                            shareText += currentTrack.uri;
                        }
                    }
                } else {
                    // Get the information from the current track of the playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                // Make sure we have share text
                if ( shareText.length() == 0 ) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }
                // Start the share activity
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }
        // Unhandled items go to the base class; only when it also declines does this return false.
        if ( !handled ) {
            // If we didn't handle the menu item then let the base class handle it
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save list parameters
        savePlaylistState();
        // Clear retain flag
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if ( id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null){
                    // An empty title shows the "track has no title" text instead of a blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View trackHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoArtist);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                trackHeading = trackInfoView.findViewById(R.id.album_heading);
                trackLine = trackInfoView.findViewById(R.id.album_line);
                trackTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoAlbum);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                trackHeading = trackInfoView.findViewById(R.id.year_heading);
                trackLine = trackInfoView.findViewById(R.id.year_line);
                trackTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoYear);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                trackHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoShoutcast);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                trackHeading = trackInfoView.findViewById(R.id.description_heading);
                trackLine = trackInfoView.findViewById(R.id.description_line);
                trackTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.VISIBLE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoDescription);
                        trackTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Finish after the dialog is drawn
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackLine != null) {
                        trackLine.setVisibility(View.GONE);
                    }
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // Chooses the lookup. A live stream queries the server's HTML metadata, unless its URL
            // equals lastBadHtml, in which case the dialog opens at once with an empty result.
            // Other tracks read their own tags, from assets or from the URI.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // Live stream, get the server metadata
                    if (isNewHtml(audioItem.uri)) {
                        // Remember the pending item
                        pendingAudioItem = audioItem;
                        HtmlMetadataTask task = new HtmlMetadataTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(LookupResult result) {
                                showTrackInfo(audioItem, result);
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, LookupResult.empty());
                    return;
                }
                // Not a live stream, read the track's own metadata
                pendingAudioItem = audioItem;
                InfoCallback callback = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result is treated as an empty one so the dialog still opens, with
                        // the title falling back to the playlist's title for the track.
                        if (info == null) {
                            info = new TrackInfo();
                        }
                        String title = info.title;
                        String album = info.album;
                        String artist = info.artist;
                        String year = info.year;
                        // The pending state and progress dialog are cleared before the info dialog
                        // is shown, so a cancel cannot act on a finished task.
                        pendingTask = null;
                        pendingAudioItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        // Tag lookups have no server data, so the server status row is emptied and
                        // hidden.
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO_ID);
                    }
                };
                if (audioItem.isAsset()) {
                    LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                    pendingTask = task;
                    try {
                        String uri = audioItem.uri;
                        // Asset tracks may live in a sub-folder of the assets. Example: folder
                        // "music" with uri "a.mp3" opens "music/a.mp3". A null or empty folder
                        // uses the uri as it is.
                        // A restored screen may still be loading its list; its folder is the
                        // screen's name.
                        String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                        // An empty folder is treated like null, leaving the URI unchanged.
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, LookupResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-live tracks have their tags read from the URI in the background.
                RemoteMetadataTask task = new RemoteMetadataTask(callback);
                pendingTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to look up, for example after a restore without one: the progress dialog is
            // removed on the next message loop turn, since it is being prepared right now.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    private boolean isNewHtml(String url) {
        // True for any non-null URL other than the last one recorded in lastBadHtml; a null URL
        // gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    static void updateTrackInfoFields(Audio540445 activity) {
        // Removing the cached dialog makes the next showDialog build it again from scratch.
        activity.removeDialog(DIALOG_TRACK_INFO_ID);
    }

    /**
     * Shows a live stream's info dialog. The pending task and item are cleared at once; the dialog
     * work is posted to the UI handler. The status text has one line each for online or offline,
     * current and unique listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        pendingTask = null;
        pendingAudioItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    String trackTitle;
                    String serverStatusText;
                    if (result != null && result != LookupResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Get the data from the result record
                        if (result.getDescription().length() > 0) {
                            trackTitle = item.title + newLine + newLine + result.getDescription();
                        } else {
                            trackTitle = item.title;
                        }
                        serverStatusText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        serverStatusText = "";
                    }
                    // Set the data members and show the dialog
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = serverStatusText;
                    // Tag fields do not apply to live streams, so artist, album and year are
                    // emptied and their rows hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio540445.this.showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Initialize the values for the playlist order and repeat mode
        MenuItem playlistItem = menu.findItem(R.id.shuffle_mode);
        if (playlistItem != null){
            SubMenu playlistMenu = playlistItem.getSubMenu();
            if (playlistMenu != null){
                MenuItem orderItem = getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL ? playlistMenu.findItem(R.id.shuffle_mode_off) : playlistMenu.findItem(R.id.shuffle_mode_on);
                if (orderItem != null){
                    orderItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS marks the
                // "off" item.
                int itemID = R.id.repeat_mode_off;
                switch(mode){
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatOption = repeatMenu.findItem(itemID);
                if (repeatOption != null){
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable){
            AdManager.refreshAd();
            PlaylistStatus status = Audio540445_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED){
                // Expand the playlist again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                // Reload the playlist only if it is older than a day
                loadPlaylist(REFRESH_TIME_LIMIT);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingAudioItem);
        }
        outState.putString(STREAMING_SERVER_INFO, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live dialog here, since that view is gone after
            // recreation.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_ACTION, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player preference
        streamType = PodcastPreferences.getPlayerType(this);
        // Start up the audio player service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app982002.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Listen for Audio Player Broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app982002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app982002.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app982002.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app982002.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create the receiver and register it
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listen for Ringtone Changes
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app982002.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create the receiver and register it
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Listen for Playlist Manager Broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create the receiver and register it
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist when this activity is stopped
        if (playlistExpandable && !Audio540445_PlaylistManager.isSaving(this)){
            savePlaylist();
        }
        // Cancel the sync task if it's running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service
        if (serviceBound || bindRequested) {
            // A bind still pending, or reported disconnected, is unbound too, so that onStart
            // binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Unhook the receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // The blinker holds this screen; onServiceConnected starts it again after onStart binds.
        stopBlink();
    }

    /**
     * The last toolbar colour received, also applied to the controls background.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int color, int themeActionColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Apply the new colors to the action buttons
        applyThemeColors(themeActionColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.action.LOAD", null, this, Audio540445_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", "Audio540445_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Reconciles the cache service's per-track states with the files on disk and with the player,
     * off the UI thread, and redraws the list if anything changed. The activity field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Audio540445 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean needsUpdate = false;
            // Sync the cache states with the playlist and the player
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean downloadCache = CachePreferences.isStorageAvailable();
                boolean downloadQueue = CachePreferences.isConnected();
                if (activity.audioService != null) {
                    // See if the playlist matches the playing one
                    boolean correctList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, every row is compared against an empty
                    // item, so no row counts as current.
                    AudioItem currentItem = correctList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isKnown(fromUri)) {
                                CacheItem currentCacheItem = activity.audioCacheService.getItem(fromUri);
                                // Loop checks isCancelled so onStop's cancel ends a long pass
                                // early.
                                if (currentCacheItem.pinned) {
                                    if (!(downloadCache && isCachedFile(activity, currentCacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        needsUpdate = true;
                                    }
                                } else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadCache && isCachedFile(activity, currentCacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState cacheState = currentCacheItem.state;
                                if (downloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start downloading the queued track
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!correctList || !isCurrent)) {
                                    // This track is no longer playing
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // Update this item if this is the current track
                            if (correctList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state; continue skips the update and the change flag.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fromUri, newState);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the pinned and downloaded states are reconciled
                    // with the files on disk.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.isKnown(fromUri)) {
                                CacheItem currentCacheItem = activity.audioCacheService.getItem(fromUri);
                                if (currentCacheItem.pinned) {
                                    if (downloadCache && isCachedFile(activity, currentCacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (currentCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (downloadCache && isCachedFile(activity, currentCacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // true tells onPostExecute that at least one state was changed and the rows need
            // redrawing.
            return new Boolean(needsUpdate);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The redraw runs on the UI thread and is skipped after cancellation or when nothing
            // changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Get the list adapter and notify it that its data has changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        private boolean isCachedFile(Audio540445 activity, String localUri) {
            // True only when the cache service is bound, the cached file name is non-empty and the
            // file at the service's path exists.
            return activity.audioCacheService != null && localUri != null && localUri.length() > 0
                    && new File(activity.audioCacheService.getFilePath(localUri)).exists();
        }
    }

    /**
     * Builds a fresh base playlist with the key, saved modes and screen id, hands it to the
     * manager through its static holder, and asks it to expand the list from the resource arrays
     * and save it afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR. The spinner starts
     * now or when the menu is ready.
     */
    void expandPlaylist() {
        // Use the expand intent to expand the existing list
        Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540445_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio540445/playlist_982002_546104_540445";
        expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio540445_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540445_track_files);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540445_track_titles);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540445_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540445_track_types);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", "Audio540445_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the progress animation now or when the menu is ready
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        // The adapter is created once with this activity as both listeners; later calls only swap
        // the playlist so the list keeps its scroll state.
        if ( recyclerView == null ) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540445);
            recyclerView.setAdapter(listAdapter);
        } else {
            // Set the data list for the adapter
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                // Update the adapter with the new playlist
                listAdapter.setPlaylist(playlist);
            }
        }
        // Restore the list position
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the index stored by savePlaylistState, or 0 when none is stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing if there is a pending request
        if (playlist != null && audioService != null){
            // Auto-play runs only when the service is preparing, or paused on another list, so a
            // track the user is already listening to is not interrupted. The requested index is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                // Play the selected track if nothing is running
                boolean startingNewList = !playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && startingNewList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Play track 0 if something else is not playing now
                boolean startingNewList = !playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && startingNewList)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SharedPreferences getPrefs(){
        // A named preferences file holding the shuffle and repeat modes, separate from the
        // per-activity preferences used for the list position and playlist state.
        return getSharedPreferences("com.mivorio.dev546104.app982002.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode(){
        // Reads the repeat mode saved by setRepeatMode, defaulting to OFF. The playlist, service
        // and hard-coded fallbacks apply only if no preferences object is returned, since with one
        // the mode is always set. A stored name that is not a RepeatMode constant makes valueOf
        // throw.
        Playlist.RepeatMode mode = null;
        // See if there is a saved setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null){
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null){
            if (playlist != null){
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaylistOrder getPlaylistMode(){
        // Same lookup as getRepeatMode for the shuffle order, defaulting to SEQUENTIAL.
        Playlist.PlaylistOrder mode = null;
        // See if there is a saved setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null){
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            mode = Playlist.PlaylistOrder.valueOf(modeName);
        }
        if (mode == null){
            if (playlist != null){
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistState(){
        // Save the list position, current track and state of the playlist
        if (layoutManager != null) {
            int topmostVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topmostVisiblePosition == RecyclerView.NO_POSITION) {
                topmostVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", topmostVisiblePosition);
                    // Save the playlist state
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist(){
        // See if the service exists
        if (audioService == null ) {
            return false;
        }
        // See if we have a playlist
        if (playlist == null) {
            return false;
        }
        // Check if the playlist matches the playing playlist
        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * Keys for the saved-state bundle, written in onSaveInstanceState and read in onCreate.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String START_PROGRESS_ACTION  = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION  = "NeedRefreshAction";

    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String STREAMING_SERVER_INFO = "LastBad7Html";

    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private boolean canWriteSettings(){
        // Before API 23 there is no separate write-settings grant, so the check passes.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request and asks the user to open the system screen for writing settings;
     * onActivityResult continues with the stored request. Declining or cancelling drops it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position){
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app982002"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean hasPhoneService(){
        // A device without a telephony manager counts as having phone service; otherwise the phone
        // type must be other than NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void applyThemeColors(int themeActionColor) {
        // -1 means resolve the action colour from the toolbar theme; if the theme attribute is 0,
        // themeColor keeps its previous value, starting at 0xdfffffff. tintColor is derived from
        // the same theme as a secondary colour. Play, pause, prev, next and the time and title
        // texts use themeColor; shuffle and repeat use tintColor, the colour of their "off" state.
        if (themeActionColor == -1) {
            // Use the default theme color
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeActionColor = ThemeUtils.getThemeColor(ThemeUtils.loadTheme(this, toolbarTheme));
                themeColor = themeActionColor;
            }
        } else {
            themeColor = themeActionColor;
        }
        // Check for separate tinting for the shuffle and repeat buttons
        tintColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 ) {
            Context toolbarColors = ThemeUtils.loadTheme(this, toolbarTheme);
            tintColor = ThemeUtils.getSecondaryColor(toolbarColors, themeColor);
        }

        // Set all of the colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if ( imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if ( imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if ( imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if ( imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if ( textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Colour for the shuffle and repeat indicators when their mode is off; the "on" modes use
     * themeColor.
     */
    private int tintColor = 0xdfffffff;

    // Actual ringtone manager functionality
    private void setRingtone(int position, int type){
        // Verify that the external storage is accessible
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks in order that external storage is mounted, a playlist exists, the index is
            // valid, the item is not a live stream, and for ringtones that the device has a phone;
            // each failure shows its own toast. Then SetRingtoneService gets the item, the
            // playlist folder and the type, and reports back with RINGTONE_SET or ERROR
            // broadcasts.
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {

                    // See if this item is a live stream
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need a phone
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev546104.app982002.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev546104.app982002.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev546104.app982002.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // There is a problem getting the selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // There is no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The external storage is not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType){
        // Only the three RingtoneManager types used here have names; any other value throws.
        int nameId;
        switch(ringtoneType){
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private void setTrackTitle(String newTitle){
        // Save the new title text so it can be restored after an orientation change
        statusText = newTitle;
        // Show the new title text
        if (trackTitleView == null){
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null){
            trackTitleView.setText(newTitle);
        }
    }

    private void setCurrentTimeText(String timeText){
        // The views are looked up on first use; a missing view makes the setter do nothing.
        if (currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null){
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText){
        if (totalTimeView == null){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null){
            totalTimeView.setText(timeText);
        }
    }

    private void playTrack(int index){
        // The local list's current index is set first. The track is then read from the adapter, so
        // the adapter's list must contain the index. Without the service or track, only the local
        // cursor moves. The same play intent is used to bind if the service is not bound yet, and
        // onServiceConnected then refreshes the UI.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null){
            // Start playing the selected track
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app982002.extra.TRACK_INDEX", index);
            startService(intent);
            // Clear the track title text view as we will assign a new one
            trackTitleView = null;
            // Update the current UI
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void startBlink(){
        if (blinkHelper != null){
            blinkHelper.start();
        }
    }

    void stopBlink(){
        // Needs currentTimeView already found; with it missing, neither the stop nor the
        // visibility reset happens.
        if (blinkHelper != null && currentTimeView != null){
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar(){
        // Puts the seek bar at 0 and the current time at "0:00" for a stopped player.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null){
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description){
        // Update the player if possible
        if (audioService != null){
            audioService.setRepeatMode(repeatMode);
        }
        // Update the local playlist if possible
        if (playlist != null){
            playlist.repeatMode = repeatMode;
        }
        // Update the icon
        updateRepeatIcon(repeatMode);
        // Save the setting in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Show a toast describing the new state if needed
        if (description != null && description.length() > 0){
            showToast(description);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode){
        // ONE_TRACK uses the repeat-one icon; the other modes use the plain repeat icon. OFF is
        // tinted with tintColor, and the two active modes with themeColor.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null){
            switch(repeatMode){
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.PlaylistOrder mode, String description){
        // Update the playlist if possible
        if (playlist != null){
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE){
                playlist.shuffle();
            }
        }
        // Update the player if possible
        if (audioService != null){
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null){
                playingList.order = mode;
                if (mode == Playlist.PlaylistOrder.SHUFFLE){
                    if (playlist == null || !playingList.matches(playlist)) {
                        playingList.shuffle();
                    }
                }
            }
        }
        // Update the icon
        updateShuffleIcon(mode);
        // Save the setting in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Show a toast describing the new state if needed
        if (description != null && description.length() > 0){
            showToast(description);

        }
    }

    private void updateShuffleIcon(Playlist.PlaylistOrder mode){
        // SHUFFLE keeps the current drawable and only switches to themeColor; the other modes
        // reset the drawable and use tintColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null){
            switch(mode){
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text){
        // Empty text is ignored; otherwise the shared toast is created once and its text replaced.
        if (text != null && text.length() > 0){
            if (toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null){
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void savePlaylist(){
        // The current list goes to the manager through its static holder, and the SAVE intent only
        // names the file, so the holder must be set before the service reads it.
        Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.action.SAVE", null, this, Audio540445_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", "Audio540445_playlist.json");
        Audio540445_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void syncServicePlaylist(Playlist loadedPlaylist){
        // Hands a newly loaded list to the service while keeping its playing track. If the
        // service's list differs but matches the loaded one, the index is taken from the service
        // when it still points at the service's current item; otherwise the item, then its URI, is
        // looked up. Example: service plays index 4, loaded list has that item at 6, so 6 becomes
        // current. A non-matching list returns early, leaving the service untouched.
        if (audioService != null && loadedPlaylist != null){
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // At the receiver's call sites playlist has already been replaced by
                // loadedPlaylist, so this compares the service's list with the loaded one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // Keep the track the service is playing as the current one
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            position = loadedPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(position)){
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }
                // The playback state is copied so the list shows the player's state even when no
                // index was carried over.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Update the service playlist
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Only reads the action and compares it with the two ringtone actions; it changes no
         * state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app982002.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app982002.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. LOADED and EXPANDED replace the local list with
         * the manager's, reapply the saved modes, sync the service and refresh the rows.
         * NOT_LOADED triggers an expansion. ERROR stops the spinner only for a failed expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            if ("com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Use the loaded playlist
                updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist loadedPlaylist = Audio540445_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Change the shuffle and repeat mode toggles to match the correct values
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save the loaded playlist
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // If playlists match and pause was clicked then start blinking the timer
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Use the expanded playlist
                updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist loadedPlaylist = Audio540445_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Change the shuffle and repeat mode toggles to match the correct values
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app982002.Audio540445.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant, or valueOf throws.
                String name = intent.getStringExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    void startRefreshAnimation(){
        // Start the progress animation now or when the menu item is ready
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshAnimation(){
        // Remove the item progress
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the player area from AudioService broadcasts, but only while the service plays
         * this list. STATE_CHANGED sets buttons, blink, title and seek bar per state and redraws
         * the rows. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED updates the
         * title. ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Update only if the player is running this list
            if (!isPlayingThisPlaylist()){
                return;
            }
            if ("com.mivorio.dev546104.app982002.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant.
                switch(AudioService.PlaybackState.valueOf(name)){
                    case Preparing:
                        if (audioService != null){
                            // Show the track title being prepared
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A stopped player clears the title unless it is the "no track" placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Update any status indicators based on the players current state
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null){
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app982002.broadcast.POSITION_CHANGED".equals(action)){
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app982002.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev546104.app982002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String text = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0){
                    // While stopped with a real title on screen, an incoming text is blanked
                    // instead of shown.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    // A missing or empty text shows the "no track" placeholder.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev546104.app982002.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app982002.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.ERROR_MESSAGE");
                if (message != null){
                    setTrackTitle(message);
                }
            }
        }
    }

    private void refreshPlaybackUi(){
        // Syncs the whole player area with the service. When it plays this list, the seek bar is
        // enabled, range and position come from the service, the progress poller starts if
        // playing, and user drags seek. Otherwise all controls are reset to the idle state and the
        // rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Check that the audio service is playing this playlist
            if (audioService != null && isPlayingThisPlaylist() ) {
                seekBar.setEnabled(true);
                // Get the current play back state and update the ui
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only update the title if there is no track
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String displayValue;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        displayValue = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        displayValue = "0:00";
                    }
                    setCurrentTimeText(displayValue);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    displayValue = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(displayValue);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY_TIME);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Hook up the seek bar track change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ( fromUser ) {
                            if ( audioService != null ){
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                // Update the player button states based on the players state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Set everything for no running service
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Update any status indicators based on the players current state
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    private void updatePlayPauseButtons(boolean playbackActive){
        // Exactly one of play and pause is visible: pause only when playback is active and the
        // service plays this list, play otherwise.
        boolean isPlaying = playbackActive && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

}
