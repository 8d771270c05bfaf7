/*
 * Shows a list of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, while a bound AudioCacheService tracks which tracks have downloaded files. onStart
 * binds both services and registers three local broadcast receivers; onStop saves the playlist,
 * cancels the cache sync, unbinds and unregisters, so service events only reach this screen
 * between those two calls. The playlist is either built directly from resource arrays in onCreate
 * or produced asynchronously by Audio540450_PlaylistManager, which hands it over through its
 * shared static playlist plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Shuffle and repeat
 * modes are stored in shared preferences and copied onto both the screen's playlist and the
 * service's playlist. Context menu actions for track info, ringtones and sharing go through
 * permission requests and managed dialogs 2 and 3, keeping their pending state in fields so it
 * survives the round trip.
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

public class Audio540450 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so a single checker is shared by every instance of this screen; isParentReachable
     * asks it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate from Playlist.isExpandable or from saved state; when true the playlist goes
     * through the manager's load, save and expand path in onCreate, onRestart and onStop instead
     * of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Held only while needRefreshAction is set and the options menu exists; start and
     * stopRefreshAnimation fall back to the progressWhenReady flag while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found; it is also saved across
     * configuration changes.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent.
     * onServiceConnected and refreshPlaylistView each consume it and set it back to -1, so a
     * request plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the first track is played once both the service and the playlist are available;
     * onCreate clears it and each consumer resets it after acting.
     */
    private boolean refreshPending;

    // Playlist/current track and track controls
    private Playlist playlist;
    private CacheItemHolder pendingCallback;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Obtained from the binder in onServiceConnected; most methods check it for null because it is
     * unset until the first connection and cleared again in onDestroy.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until a disconnect or onStop; together with serviceBinding it
     * keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStop still unbinds
     * a connection that has been requested but not yet established.
     */
    private boolean serviceBinding = false;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the last one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Flipped by the blinker each time it runs, giving the alternating visible and invisible
     * states of the current time.
     */
    private boolean titleVisible = false;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Broadcast receivers for the audio service, the ringtone service and the playlist manager
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Support for configuration changes
    private boolean retainingInstance;

    // Request code and track index for permission request from a context menu action
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Background color for the music controls, plus a primary and a secondary
    // color for the music controls foreground
    int accentColor = -1;
    /**
     * Background colour last applied to the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Both tint colours are recomputed by applyThemeColors; the shuffle and repeat indicators read
     * them later, so they only show themed colours after applyThemeColors has run, as it does at
     * the end of onCreate.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo
     * uses it so the dialog swap runs there whatever thread the lookup listener calls from.
     */
    private final Handler handler = new Handler();

    // Track info dialog
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo or restored from saved state and read by
     * onPrepareDialog for dialog 2; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be showing; its OK button and cancel listener clear it, and
     * onCreate uses the restored value to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose information is being looked up while progress dialog 3 is up; showTrackInfo, the
     * progress dialog's cancel and onDestroy clear it, and it is parcelled on save so a recreated
     * screen restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared with a live item's uri by isNewHtml; a match skips the HTML metadata task and shows
     * empty info. Being volatile, a write from any thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Lookup task currently running for dialog 3, kept so the progress dialog's cancel and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Display rotation captured in onCreate, -1 if no display was available.
     */
    private int displayRotation = -1;

    /**
     * These flags gate both adding an entry in onCreateTrackContextMenu and acting on it in
     * onContextItemSelected; all start enabled here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; comparisons
     * with the no_track string decide whether later updates overwrite it, and it is saved across
     * recreation.
     */
    String statusText;

    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one run is
     * tracked by this field.
     */
    private Audio540450.CacheSyncTask cacheSyncTask;

    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache connection arrives and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;

    // Handle player service connection
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder and the service taken from its serviceRef; the
            // steps below still check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs after audioService and serviceBound are set, because updatePlaybackUi only
            // enables the seek bar when the service plays this screen's playlist.
            updatePlaybackUi();

            // Flash the time if paused
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Reconciles the two playlists: if the service holds a non-empty playlist matching
            // ours, its instance is adopted so current index and playback state are shared; if the
            // service has none or an empty one, ours is handed over. A non-empty but different
            // service playlist is left playing untouched.
            if (playlist != null && audioService != null)
            {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0)
                {
                    if (playlist.matches(playingPlaylist))
                    {
                        playlist = playingPlaylist;
                        // The same startIndex reset and auto start switch-off follow every
                        // hand-over of a playlist to the service in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playingPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A pending auto play request wins over a pending refresh, and both flags are
                // cleared so neither fires again from refreshPlaylistView. Unlike that method,
                // this path plays without checking what the service is doing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are read back from the saved preferences rather than from the service's
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The shared cache file is selected before this screen's own cache file is merged into
            // it; the sync task then gets its activity before execute, because doInBackground
            // dereferences that field at once.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio540450_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio540450.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Disconnection clears the bound flag and pendingCallback, while audioCacheService
            // keeps its reference.
            cacheBound = false;
            pendingCallback = null;
        }
    };

    // Toggles the current time view's visibility while blinking
    private BlinkRunner blinker = new BlinkRunner(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        // Each run applies the current titleVisible value and then flips it, so
                        // successive runs alternate between visible and invisible; stopBlinking
                        // forces the view back to VISIBLE.
                        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });

    // Update seekbar and current time while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                // A position of -1 means the service has none; the seek bar then receives -1 and
                // the time shows "0:00".
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // Repost delayed update if playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text for an item. With a title, any of album, artist and year are appended in
     * parentheses in that order, and a remote item also gets its uri. Example: title "Song", no
     * album, artist "Band", year "1999", local file gives "Song (Band, 1999)" wrapped in the
     * listening_to string. Without a title the uri alone is used, and when both are empty an empty
     * string is returned unformatted so callers can substitute their own fallback.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            // Without a title the uri alone is used; with neither, the text stays empty and is not
            // put into the listening_to format.
            if (item.title != null && item.title.length() > 0)
            {
                String details = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    details = details + " (";
                    if (hasAlbum)
                    {
                        details = details + album;
                        if (hasArtist)
                        {
                            details = details + ", " + artist;
                        }

                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        details = details + artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    details += ")";
                }

                // Media title (including album, artist and year if filled out)
                nowPlayingText = details;

                // Filename or stream uri
                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                nowPlayingText = item.uri;
            }
        }

        // Listening to
        if (nowPlayingText.length() > 0)
            nowPlayingText = getString(
                    R.string.listening_to,
                    nowPlayingText);

        return nowPlayingText;
    }

    /**
     * The request is stored first because, when the permission is missing, the answer arrives
     * later in onRequestPermissionsResult, which reads pendingTrackIndex rather than the argument.
     * If the permission is already granted the action runs at once: code 1 sets a ringtone, 2 a
     * notification sound, 3 an alarm sound; other codes do nothing.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, the explanation dialog is shown first;
            // its OK requests the permission using the stored code, while its cancel button or
            // dismissal drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio540450.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale needed, so the system permission prompt is shown straight away with
                // the caller's request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, the latter triggering expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.action.LOAD",
                null, this, Audio540450_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", "Audio540450_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for dialog 2. When the lookup has data, the title gets the
     * lookup description after a blank line and the listener statistics become five lines: online
     * state, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * set to empty strings, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, LookupResult lookupResult)
    {
        String shoutcastDetails;
        if (lookupResult != null && lookupResult != LookupResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = lookupResult.getDescription().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + lookupResult.getDescription() :
                    item.title;
            shoutcastDetails =
                    getString(lookupResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, lookupResult.currentListeners, lookupResult.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, lookupResult.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, lookupResult.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, lookupResult.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastDetails = "";
        }

        trackInfoShoutcast = shoutcastDetails;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, so the progress dialog's cancel and
     * onSaveInstanceState no longer see a running lookup, then posts the dialog swap to the main
     * thread.
     */
    void showTrackInfo(final AudioItem item, final LookupResult lookupResult)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            // Replace the progress dialog with the track info dialog
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Order matters: the progress dialog is removed, the fields are filled
                            // and the scroll reset before showDialog(2), because onPrepareDialog
                            // reads those fields when the dialog is shown.
                            removeDialog(3);
                            fillTrackInfo(item, lookupResult);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the primary colour; SEQUENTIAL and
     * any other value restore the shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;
        switch (order)
        {
            case SEQUENTIAL:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist, to the service's playlist, to the
     * indicator and to the PLAYLIST_MODE preference. The menu items pass a null message, so they
     * change the mode without a toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message)
    {
        // If there's a current playlist, set its playlist order to the shuffle mode
        if (playlist != null)
        {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }

        // If there's a playlist being used in a service, set its shuffle mode too
        Playlist playingPlaylist = null;
        if (audioService != null)
            playingPlaylist = audioService.getPlaylist();
        if (playingPlaylist != null)
        {
            playingPlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE)
            {
                // The service's playlist is reshuffled only when it does not match ours; when it
                // matches, only its order field changes here and it keeps its current order.
                boolean shuffleOnLoad = true;
                if (playlist != null)
                    shuffleOnLoad = !playingPlaylist.matches(playlist);
                if (shuffleOnLoad)
                    playingPlaylist.shuffle();
            }
        }

        // Update the indicator to show the new shuffle mode
        updateShuffleIndicator(order);

        // Save the updated shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after.
                editor.commit();
            }
        }

        // Show a confirmation that shuffle was turned on or off
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF and unknown values show the plain repeat icon in the secondary colour; ONE_TRACK
     * switches to the repeat-one icon and ALL_TRACKS keeps the plain icon, both tinted with the
     * primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button == null)
            return;
        switch (repeatMode)
        {
            case OFF:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The local primaryColor shadows the field; the later call with this.primaryColor
                // sets the tint that remains on the button.
                int primaryColor =
                        ThemeUtils.getAttrColor(
                                Audio540450.this, R.attr.colorPrimary);
                button.setColorFilter(primaryColor);
                button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service is told first, then the screen's playlist, the indicator and the REPEAT_MODE
     * preference; a null message, as the menu items pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // If there's a playlist being used in a service, set its repeat mode too
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // If there's a current playlist, set its repeat mode to the same value
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the indicator to show the new repeat mode
        updateRepeatIndicator(repeatMode);

        // Save the updated repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a confirmation that repeat was turned on or off
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same click listener serves OK and Cancel, so each caller's listener tells them apart
     * through the which argument; dismissing by back or outside touch calls the cancel listener
     * instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener handler,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only while the service is playing this
     * screen's playlist, play in every other case. Buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Show the pause button if a track of the current playlist is playing, the play button if not.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * True only while the cache service is bound and the path it resolves for the given name
     * exists on disk; a null or empty name gives false without touching the file system.
     */
    private boolean isCachedFile(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A null url is never new; while lastBadHtml is null, any non-null url counts as new.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Static helpers that take the activity explicitly; this one blanks every track info text so
     * the dialog would show only the no-title fallback.
     */
    static void resetTrackInfo(Audio540450 activity)
    {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    static void updateTrackInfoFields(Audio540450 activity)
    {
        // Removing managed dialog 2 makes the next showDialog(2) rebuild it through
        // onCreateDialog.
        activity.removeDialog(2);
    }

    static void prepareTrackInfoDialog(Audio540450 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone action.
     */
    private static final int ACTION_REQUEST_CHANGE_SETTINGS = 50;

    /**
     * First leg of the ringtone flow on systems that need write-settings access: OK opens the
     * system screen for this package, onActivityResult then calls requestStoragePermission with
     * the stored values, and that finally calls setRingtone. Cancel at this step clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app982002"));
                                startActivityForResult(intent, ACTION_REQUEST_CHANGE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Carries the current track and playback state of the service's playlist over to a newly loaded playlist
    private void mergePlaylistState(Playlist newPlaylist)
    {
        // When the service is playing a different instance that matches the new playlist, the
        // current index is carried over: the service playlist's own index is kept if its item
        // equals the service's current item, otherwise the new playlist is searched by item and
        // then by uri. Example: service index 3, current item elsewhere, found at 5 in the new
        // list, so index 5 is set. An unrelated service playlist causes an early return and keeps
        // playing.
        if (audioService != null && newPlaylist != null)
        {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null)
            {
                Playlist.prepare();
                // isEqualTo compares by reference; it decides whether the
                // service's playlist is the current instance.
                if (!playingPlaylist.isEqualTo(playlist))
                {
                    if (!playingPlaylist.matches(newPlaylist))
                        return;

                    int currentIndex = playingPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            playingPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Use the item if possible or its uri otherwise
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it is already this screen's instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service exists, even without a playing playlist, so the service
            // ends up holding the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 asks for the colour from the toolbar theme; if that attribute does not
     * resolve, primaryColor keeps its previous value. The secondary colour starts equal to the
     * primary and is replaced by the theme's secondary colour when the theme resolves. Called from
     * onCreate with -1 and from onToolbarSwatchReady with the swatch text colour.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeResource = ThemeUtils.resolveThemeAttr(
                    this, R.attr.toolbar_theme);
            if (themeResource != 0)
            {
                textColor = ThemeUtils.getThemeColor(ThemeUtils.loadTheme(this, themeResource));
                primaryColor = textColor;
            }
        }
        else
            primaryColor = textColor;

        // Secondary color derived from the toolbar theme
        secondaryColor = primaryColor;
        int themeResource = ThemeUtils.resolveThemeAttr(
                this, R.attr.toolbar_theme);
        if (themeResource != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadTheme(this, themeResource), primaryColor);

        // Action icons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Title/Time
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);

        // Prev/Next
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Indicators use the secondary color
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        // Seekbar time
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    /**
     * Checks run in this order, each failure showing a long toast and returning: external storage
     * mounted, a playlist exists, the index is valid, the item is not a live stream, and for the
     * ringtone type only, the device has telephony. The work itself is delegated to
     * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int setType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // External storage not available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeName(setType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Check we have a playlist
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSetTypeName(setType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (!hasTelephony() && setType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Start a service to set the ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev546104.app982002.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev546104.app982002.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev546104.app982002.SetRingtoneService.RINGTONE_TYPE", setType);
        startService(intent);
    }

    /**
     * Looks up the total time view on first use and caches it; without the view the text is
     * dropped.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Sets the index on this screen's playlist first, then resolves the item through the adapter,
     * so nothing is sent until the adapter exists. With no service or no item, only the playlist's
     * index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The play action carries the track index, and the same intent is used to bind if the
            // screen is not yet bound, so onServiceConnected refreshes the UI once the binding
            // completes.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio540450.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app982002.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi look it up again and rewrite the
            // title from the service.
            trackTitleView = null; // force update
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSetTypeName(int setType)
    {
        int typeNameId;
        switch (setType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return getString(typeNameId);
    }

    /**
     * statusText is recorded before the view lookup, so saved state and the no_track comparisons
     * stay correct even when the title view is missing.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Builds a seed playlist with the fixed key, automatic trigger, saved modes and this class
     * name, places it in the manager's shared slot and starts the EXPAND action with the resource
     * arrays of files, titles, descriptions and types. The result arrives as PLAYLIST_EXPANDED,
     * which stops the refresh animation started here; an ERROR broadcast with ERROR_EXPANDING
     * stops it too.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio540450_PlaylistManager.class);

        // Expand playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio540450/playlist_982002_546104_540450";
        expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio540450_PlaylistManager.setSharedPlaylist(expander.build());

        // Inflate playlist
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540450_track_files);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540450_track_titles);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540450_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540450_track_types);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", "Audio540450_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
     * listIndex stored by savePlaybackState.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Audio540450.this, Audio540450.this, Audio540450.this, playlist, R.layout.audio_list_row_audio540450));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }

        if (playlist != null && audioService != null)
        {
            // Pending playback starts only when the service is preparing, or paused on a different
            // playlist. Example: service playing another playlist gives no playback, yet the
            // request is still cleared; service paused on another playlist plays autoPlayTrack.
            if (autoPlayTrack >= 0)
            {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean playingCurrentPlaylist = playlist.matches(playingPlaylist);
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !playingCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending)
            {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean playingCurrentPlaylist = playlist.matches(playingPlaylist);
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !playingCurrentPlaylist))
                    playTrack(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; savePlaybackState writes the
     * scroll position and player state to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev546104.app982002.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; Enum.valueOf throws IllegalArgumentException if the
     * stored name matches no constant. The playlist, service and OFF fallbacks apply when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with fallbacks to
     * the playlist order, the service order, then SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        Playlist.PlaylistOrder playlistOrder = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            playlistOrder = Playlist.PlaylistOrder.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlaylistOrder.SEQUENTIAL.name()));
        if (playlistOrder == null)
        {
            if (playlist != null)
                playlistOrder = playlist.order;
            else if (audioService != null)
                playlistOrder = audioService.getPlaylistOrder();
            else
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return playlistOrder;
    }

    /**
     * Stores the first completely visible row as listIndex, plus the playlist's playback state and
     * current index when a playlist exists. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Save the first visible item position to re-scroll to the same place on next resume.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, so 0 is stored instead of
            // a negative index.
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            // Save playback state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Return true if the service plays the current playlist
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Write-settings access only has to be granted from API 23 on; older versions count it as
     * granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing telephony manager counts as having telephony, so only a reported PHONE_TYPE_NONE
     * hides the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation()
    {
        // Start now if the refresh item exists, otherwise once the options menu is created
        if (refreshMenuItem != null)
        {
            // The progress layout replaces the refresh icon; stopRefreshAnimation sets the action
            // view back to null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        // Clearing the flag also stops an animation deferred until the menu exists from starting
        // later.
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the reference; without it
     * nothing is updated.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // Update the seekbar, the current title and time, and the total track length
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when no title view is cached, no status
                // is known or the status still shows no_track, so playTrack clears trackTitleView
                // to force a refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getTrackTitle());
                int millisecs = audioService.getPosition();
                String timeStr;
                if (millisecs != -1)
                {
                    seekBar.setProgress(millisecs);
                    timeStr = TimeFormat.format(millisecs);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTime(timeStr);
                // A duration of -1 shows "0:00" as the total time.
                millisecs = audioService.getDuration();
                timeStr = (millisecs != -1) ? TimeFormat.format(millisecs) : "0:00";
                setTotalTime(timeStr);

                // Keep updating the seekbar if it's playing
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is reinstalled on each call; only user drags react, seeking only while
            // this playlist plays and always updating the shown time.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                // If a track from the current playlist is playing, seek within the track
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);

                                // Update the current time either way
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

            // Play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // When the service is absent or plays another playlist, the controls are reset to
            // their idle defaults and the list is redrawn so no row stays marked as playing.
            seekBar.setEnabled(false);

            // Set defaults
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Update the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the current playlist to the manager's shared slot before asking it to save to the JSON
     * file; the manager confirms with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.action.SAVE",
                null, this, Audio540450_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.FILENAME", "Audio540450_playlist.json");
        Audio540450_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starting and stopping are both null-guarded; stopBlinking also forces the time visible
     * again, but only after the time view has been looked up.
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackClick(int trackIndex)
    {
        // Negative positions from the adapter are ignored.
        if (trackIndex < 0)
            return;

        // Play the selected track
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id encodes the track position, so onContextItemSelected decodes both from the
     * chosen item. Invalid positions produce no menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            // Set the context menu title
            menu.setHeaderTitle(item.title);

            // Track info
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            // Set the context menu title
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        // Notification sound
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        // Alarm sound
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        // Share item
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio540450_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // On return from the write-settings screen, the stored request continues to the storage
        // permission step if access was granted and both pending values are set; otherwise the
        // request is dropped. Other request codes go straight to super.
        if (requestCode == ACTION_REQUEST_CHANGE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id; most actions are sent to the service as
     * intents rather than direct calls.
     */
    @Override
    public void onClick(View v)
    {
        Intent intent;
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.play)
        {
            // Play the current track
            if (audioService != null)
            {
                // Play hands this screen's playlist to the service and starts its current index,
                // or index 0 when there is no playlist; nothing happens before the service is
                // connected.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, Audio540450.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev546104.app982002.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            // Pause
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, Audio540450.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            // Stop
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, Audio540450.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // Skip to previous track
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getPrevAction(), null, Audio540450.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Not playing this playlist: just move the selection
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            // Skip to next track
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, Audio540450.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Not playing this playlist: just move the selection
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The toggle reads the saved mode, not the playlist's order field, so the button
            // follows what the preferences hold.
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
            {
                // Shuffle was off - turn it on.
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycle through repeat modes whenever the repeat button is pressed.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        // The item id is the track index in the playlist
        int trackIndex = aItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(aItem);

        switch (aItem.getGroupId())
        {
            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        item.source.isLive();
                        // Storing the item before showDialog(3) lets onPrepareDialog for the
                        // progress dialog start the lookup for it.
                        pendingTrackInfoItem = item;

                        // The progress dialog gets replaced by the track info dialog
                        showDialog(3);
                    }
                }
                return true;
            }

            case 1:
            {
                // A disabled action breaks out of the switch and still returns true at the end.
                if (!ringtoneMenuEnabled)
                    break;

                // Each ringtone-type action first needs write-settings access, then storage
                // permission; both paths record the request code and index for later callbacks.
                if (canWriteSettings())
                    requestStoragePermission(1, trackIndex);
                else
                    requestWriteSettingsPermission(1, trackIndex);
                return true;
            }

            case 2:
            {
                if (!notificationMenuEnabled)
                    break;

                if (canWriteSettings())
                    requestStoragePermission(2, trackIndex);
                else
                    requestWriteSettingsPermission(2, trackIndex);
                return true;
            }

            case 3:
            {
                if (!alarmMenuEnabled)
                    break;

                if (canWriteSettings())
                    requestStoragePermission(3, trackIndex);
                else
                    requestWriteSettingsPermission(3, trackIndex);
                return true;
            }

            case 4:
            {
                if (!shareMenuEnabled)
                    break;

                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // An empty text from getNowPlayingText is replaced by the listening_to
                        // string around the app name.
                        String nowPlayingText = getNowPlayingText(item);
                        if (nowPlayingText.length() == 0)
                            nowPlayingText = getString(
                                    R.string.listening_to,
                                    AppUtils.getAppName(this, accentColor));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                    startActivity(intent);
                return true;
            }

            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.source.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents equal in intent and request code would share one instance
                        // and extras. The play intent carries index, player type, playlist id,
                        // manager prefix, the title and a nested load PendingIntent so a service
                        // started later can rebuild the playlist.
                        int notificationId = IdGenerator.next();
                        Playlist capturePlaylist = playlist;
                        String trackTitle = item.title;

                        Intent playIntent = new Intent("com.mivorio.dev546104.app982002.audio.action.PLAY", null, Audio540450.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app982002.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
                        if (capturePlaylist != null)
                            playIntent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYLIST_ID", capturePlaylist.id);
                        playIntent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYLIST_MANAGER_PREFIX", Audio540450_PlaylistManager.getActionPrefix());

                        // Title information in case the audio service isn't started
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev546104.app982002.extra.TITLE", trackTitle);

                        // Playlist load intent in case the audio service isn't started
                        Intent loadIntent = Audio540450_PlaylistManager.createLoadIntent(
                                this, "Audio540450_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // With the cache service bound, the download is queued with the play
                            // intent to fire after it completes; otherwise the service is started
                            // with a DOWNLOAD intent carrying the uri and the autoplay
                            // PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            else
                            {
                                // If the cache service isn't started, start it with the desired intent
                                Intent cacheAddIntent = new Intent("com.mivorio.dev546104.app982002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheAddIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", item.uri);
                                cacheAddIntent.putExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY", true);
                                cacheAddIntent.putExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheAddIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            case 12:
            {
                // Download only
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.source.isLive())
                    {
                        // Download without playback: a bound cache service downloads directly,
                        // otherwise it is started with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(item.uri);
                        }
                        else
                        {
                            // If the cache service isn't started, start it with the desired intent
                            Intent cacheDownloadIntent = new Intent("com.mivorio.dev546104.app982002.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheDownloadIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", item.uri);
                            cacheDownloadIntent.putExtra("com.mivorio.dev546104.app982002.extra.AUTOPLAY", false);
                            startService(cacheDownloadIntent);
                        }
                    }
                }
                return true;
            }

            case 13:
            {
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }

            case 14:
            case 15:
            {
                // Play the selected track
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16:
            {
                // Pause, only for the current track of the playing playlist
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio540450.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            case 17:
            {
                // Stop, only for the current track of the playing playlist
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio540450.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            case 18:
            {
                // Reset the track position
                if (audioService != null && playlist != null)
                {
                    // For the current track the player seeks to 0 and the cache's stored progress
                    // is reset; for any other track only the stored progress is reset. The list is
                    // redrawn when either happened.
                    boolean isCurrentTrack =
                            playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrent(trackIndex);
                    boolean needAdapterUpdate = false;
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUrl(trackIndex), 0);
                        needAdapterUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUrl(trackIndex), 0);
                        needAdapterUpdate = true;
                    }

                    // Update the adapter if necessary
                    if (needAdapterUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            case 19:
            {
                // Delete the downloaded file
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Deletion goes straight to a bound cache service or starts it with a
                        // DELETE intent for the uri.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(item.uri);
                        }
                        else
                        {
                            // If the cache service isn't started, start it with the desired intent
                            Intent cacheDeleteIntent = new Intent("com.mivorio.dev546104.app982002.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.mivorio.dev546104.app982002.extra.FROM_URI", item.uri);
                            startService(cacheDeleteIntent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(aItem);
        }

        // Reached only when a disabled action broke out of the switch, reporting the item as
        // handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540450_activity_title);

        // Set up the view and button click listeners
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from their stub; setInflatedId(NO_ID) keeps the stub's
        // id off the inflated view.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Audio540450.this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Audio540450.this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The RecyclerView and its layout manager are set up before any refreshPlaylistView call
        // below, which relies on both.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppUtils.getAppNameResId(this);

        boolean shouldShowTrackInfo = false;
        // Restores the track info state; shouldShowTrackInfo is also true when a lookup was in
        // progress, so the playlist load age below accounts for either case.
        if (savedInstanceState != null)
        {
            // Track info
            shouldShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = shouldShowTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            shouldShowTrackInfo |= pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The auto play index is read on every creation, including recreation after rotation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded through it, with 86400000 ms
        // (24 hours) as maximum age, or 0 when track info was showing or pending. A plain playlist
        // is built synchronously from the resource arrays and shown at once.
        if (!Audio540450_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio540450_track_types,
                    R.array.Audio540450_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !shouldShowTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.key = "Audio540450/playlist_982002_546104_540450";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio540450_track_files,
                        R.array.Audio540450_track_titles,
                        R.array.Audio540450_track_descriptions,
                        R.array.Audio540450_track_types);
                resourceExpander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, its broadcast delivers the playlist later; expandability
            // is only recomputed on a fresh start because saved state already restored it.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio540450_track_types,
                        R.array.Audio540450_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio540450_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Applied last, after the controls are inflated, so every view it tints already exists.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so the content is
     * filled in onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            }

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so its listener can no longer open dialog 2.
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown in the action bar with the share
        // icon; otherwise it is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a deferred animation starts once it
        // exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the lookup keeps its listener from posting dialogs after destruction.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here return true; others, including the shuffle items which leave eventHandled
     * false, return whatever super reports.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean eventHandled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;

            case R.id.refresh:
            {
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // Repeat items need a playlist; without one they fall through to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
            }
            break;

            case R.id.share:
            {
                // Create a user-selectable share intent
                String nowPlayingText = "";
                // Share text prefers the service's track title, skipped when it equals no_track,
                // followed by the uri of a remote current item, even if the service plays another
                // playlist. Without a service track the screen's current item is formatted by
                // getNowPlayingText, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(currentTrack);
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(
                            R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                eventHandled = true;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio540450.this, audioService.getClass());
                    startService(intent);
                }
                eventHandled = true;
                break;
            }
        }

        if (!eventHandled)
        {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (!superHandled)
            {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and playback state are saved on every pause, so an expand or
        // recreation can restore them.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields: the title falls back to
        // track_has_no_title, and each of artist, album, year, statistics and description shows
        // its heading, divider and text only when its text is non-empty.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would have no content height to scroll into.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns here after the description is shown; the other paths end at the
                        // method's end.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the lookup that later replaces it through showTrackInfo: live items
            // use HtmlMetadataTask unless their uri equals lastBadHtml, assets use
            // LocalTrackInfoTask, and other items use RemoteMetadataTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(LookupResult result)
                            {
                                showTrackInfo(item, result);
                            }
                        };
                        HtmlMetadataTask task = new HtmlMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LookupResult.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(LookupResult result)
                    {
                        showTrackInfo(item, result);
                    }
                };
                if (item.isAsset())
                {
                    LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        String uri = item.uri;
                        // A restored screen may still be loading its list; its folder is the
                        // screen's name.
                        String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        showTrackInfo(item, LookupResult.empty());
                        return;
                    }
                }
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to look up, so removal of the progress dialog
            // is posted to run after the current show completes.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle state
        MenuItem menuItem =
                menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Checks the radio item that matches the saved shuffle mode and then the saved
                // repeat mode; values other than ONE_TRACK and ALL_TRACKS check repeat_mode_off.
                int itemIdToCheck = getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemIdToCheck);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Check the current repeat state
        menuItem =
                menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int itemIdToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemIdToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemIdToCheck = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(itemIdToCheck);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Only the first result is checked, since exactly one permission was requested;
                // the stored track index is used.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after any result, including unknown codes passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status re-expands and a
        // SAVED status reloads with a 24-hour maximum age; other statuses change nothing.
        if (playlistExpandable)
        {
            AdManager.refreshAd();

            PlaylistStatus status = Audio540450_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending lookup item is parcelled only when one exists, and onCreate restarts the
        // lookup from it.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        // Track info
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing with its view; otherwise
        // nothing is stored and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Read again on every start so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app982002.audio.action.START", null, Audio540450.this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receiver for player state, time and other events
        if (audioServiceReceiver == null)
        {
            // Each receiver is created and registered only while its field is null; onStop clears
            // the fields so the next start registers fresh ones.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app982002.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app982002.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app982002.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app982002.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receiver for ringtone events
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app982002.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receiver for playlist manager events
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI now
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable &&
                !Audio540450_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling stops the sync loop at its next isCancelled check and keeps onPostExecute
        // from touching the list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service or it will never stop
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Always unbound, pairing with the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister the receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The blinker holds this screen; onServiceConnected starts it again after onStart binds.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int textColor)
    {
        // An accent colour of -1 leaves the controls' background unchanged; the text colour goes
        // to applyThemeColors, where -1 means take it from the toolbar theme.
        if (accentColor != -1)
        {
            toolbarColor = accentColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Broadcast receiver for ringtone setting broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Matches the ringtone service's success and error actions without changing the
            // screen.
            if (!"com.mivorio.dev546104.app982002.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev546104.app982002.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Broadcast receiver for playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playOnLoad is decided before the playlist is replaced: false when there is no
                // service or it plays a playlist not matching the old one, true when it has none
                // or a matching one.
                boolean playOnLoad = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    playOnLoad = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist newPlaylist = Audio540450_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    // The loaded playlist takes the saved modes, inherits the service's position
                    // and state through mergePlaylistState, and is saved again through the
                    // manager.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    mergePlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (playOnLoad)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Flash the time if paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was saved, so the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playOnLoad = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    playOnLoad = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist newPlaylist = Audio540450_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // Same steps as for a loaded playlist except that it is not saved here,
                    // because the expand request asked the manager to save after expanding.
                    mergePlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playOnLoad)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the refresh animation even when the shared playlist was null.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app982002.Audio540450.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatus = intent.getStringExtra("com.mivorio.dev546104.app982002.PlaylistManager.extra.STATUS");
                if (errorStatus != null)
                {
                    switch (PlaylistStatus.valueOf(errorStatus))
                    {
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

    // Broadcast receiver for audio cache broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Broadcast receiver for audio player broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only handle events while playing from this playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev546104.app982002.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app982002.extra.PLAYER_TYPE", 0);

                // Preparing shows the pause button and zeroes the time; Stopped resets the bar and
                // blanks the title unless it already shows no_track; Playing runs a full
                // updatePlaybackUi; Paused starts the blinking time.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev546104.app982002.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are applied only while a seek bar is cached; the extra defaults to 0.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev546104.app982002.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if ("com.mivorio.dev546104.app982002.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a late non-empty text arriving while stopped,
                // with a title other than no_track showing, is replaced by an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // Ignore late updates while stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev546104.app982002.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app982002.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra("com.mivorio.dev546104.app982002.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it.
         */
        Audio540450 activity;

        /**
         * Runs off the main thread and returns true when any cache state was written, so
         * onPostExecute can redraw the list. With a player, playing state is reconciled too;
         * without one, only the pinned and downloaded states are checked.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Storage availability decides whether files are checked at all; a false value
                // treats every file as missing.
                boolean cacheEnabled = CachePreferences.isStorageAvailable();
                boolean queueEnabled = CachePreferences.isConnected();
                if (activity.audioService != null)
                {
                    boolean playingCurrentPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current track.
                    AudioItem currentTrack = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int items = activity.playlist.size();
                    for (int i = 0; i < items && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean currentScheduledTrack =
                                    item.isSameTrack(currentTrack);

                            if (activity.audioCacheService.isKnown(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A flagged item whose file is missing or whose storage is
                                // unavailable has its flag cleared.
                                if (cacheItem.pinned)
                                {
                                    // Unpin the item if its file is gone
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Verify that a downloaded item really is downloaded
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // Resume queued downloads and stop items that are no longer playing
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded again only when a connection is
                                // available and the item is cacheable and not live.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !currentScheduledTrack))
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Take over the player's state for the current track
                            if (playingCurrentPlaylist && currentScheduledTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the downloaded and pinned states are checked
                    int items = activity.playlist.size();
                    // Loop without a player: flagged items keep their flag only while their file
                    // exists, and only DOWNLOADED items are verified; every other state is
                    // skipped.
                    for (int i = 0; i < items && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isKnown(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.pinned)
                                {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Skipped when cancelled, so an onStop cancel leaves the list alone; otherwise the
            // list is redrawn only when something changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
