/*
 * Robolectric tests that start the Audio540450 screen through ScreenHost and check its playback
 * controls, options menu, track context menu and the AudioService state behind them. Each test
 * uses the host and screen built with the test instance, and the static ScreenHost.finish is
 * called after every test. Share checks read the next started activity as an ACTION_SEND intent.
 * The ringtone helper walks a request through the WRITE_SETTINGS settings screen before the
 * storage permission is asked. Expected texts come from the screen's string resources, and modes
 * are checked against the service and the saved preferences.
 */
package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio540450Test {
	// context menu groups of Audio540450.onCreateTrackContextMenu
	private static final int RINGTONE = 1, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
	/**
	 * Row positions in the five-row list: index 3 holds the remote track and index 4, the last
	 * row, holds the live track.
	 */
	private static final int REMOTE_TRACK = 3, LIVE_TRACK = 4;

	/**
	 * JUnit makes a new instance for each test method, so every test gets its own host and freshly
	 * started screen.
	 */
	private final ScreenHost<Audio540450> host = new ScreenHost<>(Audio540450.class);
	private final Audio540450 screen = host.start();

	@After
	public void close() {
		ScreenHost.finish();
	}

	/**
	 * Reads the next started activity through the host, checks that it is a send intent and
	 * returns its text extra, so each share in a test needs one call.
	 */
	private String sharedText() {
		final Intent share = host.nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithTitleTracksFromItsArraysAndNoTrackControls() {
		assertEquals("Audio 540450", screen.getSupportActionBar().getTitle());
		// Five rows come from the screen's arrays, which places LIVE_TRACK at the last index.
		assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Live chimes", host.rowTitle(LIVE_TRACK));
		assertEquals(screen.getString(R.string.no_track), host.text(R.id.track_title));
		// With no track loaded the total time shows 0:00, only the play button is visible and
		// seeking is disabled.
		assertEquals("0:00", host.text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());

		// not expandable: no refresh item, and the list is never saved through the manager
		assertNull(host.menuItem(R.id.refresh));
		// Drives the activity through pause and stop and then idles, so any save made on those
		// callbacks would have run before the file is looked for.
		host.controller.pause().stop();
		host.idle();
		assertFalse(new File(screen.getFilesDir(), "Audio540450_playlist.json").exists());
	}

	@Test
	public void theControlsActOnTheService() {
		// Tapping row 0 loads the low chime, so next moves to row 1 and prev comes back to row 0.
		host.tapRow(0);
		host.click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		host.click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		host.click(R.id.next);
		assertEquals("Middle chime", host.audioService.getTrackTitle());
		host.click(R.id.prev);
		assertEquals("Low chime", host.audioService.getTrackTitle());

		// A seek of 2000 ms shows as 0:02, minutes then two-digit seconds.
		host.seek(2000);
		assertEquals(2000, host.audioService.getPosition());
		assertEquals("0:02", host.text(R.id.time_current));

		// Stop is an options menu item, not a button; afterwards the play button shows again.
		host.menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatChangeToastAndPersist() {
		// Each indicator click shows a toast and changes the service's playlist order or repeat
		// mode.
		host.click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), host.toast());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, host.audioService.getPlaylistOrder());
		// Two repeat clicks go first to the current song and then to all songs, so the order of
		// the cycle is checked as well.
		host.click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), host.toast());
		host.click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), host.toast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		// The modes are stored under the AudioActivity preferences name, not this screen's name,
		// as enum names.
		final SharedPreferences prefs = screen.getSharedPreferences(
				"com.mivorio.dev546104.app982002.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		host.menu(R.id.repeat_mode_single);
		// The first activity is destroyed and a second host is started; it must read shuffle and
		// single repeat back, and show the single repeat menu item as checked.
		host.controller.pause().stop().destroy();
		final ScreenHost<Audio540450> again = new ScreenHost<>(Audio540450.class);
		again.start();
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, again.audioService.getPlaylistOrder());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, again.audioService.getRepeatMode());
		assertTrue(again.menuItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareSendsTheAppThenThePlayingTrackAndTheContextMenuItsRow() {
		// With nothing playing, the share text names the app; after row 1 is tapped it names that
		// track.
		host.menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Mivorio Audio"), sharedText());
		host.tapRow(1);
		host.menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Middle chime"), sharedText());

		// The context menu shares its own row, and for the remote track the text is the title
		// followed by the track's address.
		host.contextMenu(REMOTE_TRACK, SHARE);
		assertEquals(screen.getString(R.string.listening_to, "Remote chime https://audio.example.com/tracks/chime.mp3"),
				sharedText());
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() throws Exception {
		// Track info on row 1 first shows a progress dialog while the tags are read.
		host.contextMenu(1, TRACK_INFO);
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);

		// the asset's tags are read in the background; then the info dialog replaces the progress
		final Dialog info = host.awaitDialog();
		assertTrue(info instanceof AlertDialog);
		assertEquals("Middle chime", ((TextView) info.findViewById(R.id.title_text)).getText());
		assertEquals("A 523 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText());
		// Title and description come from the asset's tags, and the artist view is expected to be
		// hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	/** Asks to set track 0 as ringtone and confirms the WRITE_SETTINGS dialog; returns the settings screen's intent. */
	private Intent askRingtoneThroughSettings() {
		// RINGTONE serves as the context menu group here and as the permission request code in the
		// test below.
		host.contextMenu(0, RINGTONE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles before the started settings activity is read.
		host.idle();
		final Intent settings = host.nextActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		return settings;
	}

	@Test
	public void setAsSoundGoesThroughThePermissionStepsAndRefusesALiveTrack() {
		// Mounts external storage for the ringtone path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// first step: the settings screen that grants WRITE_SETTINGS; coming back without it drops the request
		host.allowWriteSettings(AppOpsManager.MODE_ERRORED);
		// Result code 0 is RESULT_CANCELED; with write settings still refused, no runtime
		// permission is requested.
		shadowOf(screen).receiveResult(askRingtoneThroughSettings(), 0, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		// The second round grants WRITE_SETTINGS before the result comes back, so the storage
		// permission is asked next, with request code RINGTONE.
		final Intent settings = askRingtoneThroughSettings();
		host.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		// second step: the storage permission, then SetRingtoneService is asked to set the track's asset
		assertEquals(RINGTONE, shadowOf(screen).getLastRequestedPermission().requestCode);
		// The permission is granted on the shadow application and the result is then delivered by
		// hand.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// SetRingtoneService must receive the row 0 item, the screen's folder name and the
		// ringtone type.
		final Intent set = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Low chime", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
		assertEquals("Audio540450", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));

		// A live track can't be set as a sound, and the ALARM entry on it toasts a message naming
		// the alarm sound.
		host.contextMenu(LIVE_TRACK, ALARM);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				host.toast());
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		host.tapRow(0);
		// Even after row 0 is tapped, going to the current track is expected to toast that there
		// is none.
		host.menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), host.toast());
	}
}
