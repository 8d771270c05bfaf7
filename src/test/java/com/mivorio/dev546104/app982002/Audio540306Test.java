/*
 * Exercises the Audio540306 screen through a ScreenHost that is opened before each test. The
 * screen has five rows and no refresh item or playlist manager. Tests act through the host and
 * assert on views, toasts, started activities, the bound audio service and the shared mode
 * preferences. In the set-as-sound test they also check the default sounds the system reports once
 * SetRingtoneService has run against the media store provider registered there.
 */
package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The jobs of the Audio540306 screen, run as the app joins them: its activity, binds and services. */
@RunWith(RobolectricTestRunner.class)
public class Audio540306Test {
	/** Context menu groups (the action) of Audio540306.onCreateTrackContextMenu. */
	private static final int NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
	/**
	 * Row indexes: 3 is the remote track and 4 the live stream.
	 */
	private static final int REMOTE_TRACK = 3, LIVE_TRACK = 4;

	/**
	 * Built for each test instance; open() starts it before every test, so each test gets a new
	 * screen.
	 */
	private final ScreenHost<Audio540306> host = new ScreenHost<>(Audio540306.class);
	private Audio540306 screen;

	@Before
	public void open() {
		screen = host.start();
	}

	@After
	public void tearDown() {
		ScreenHost.finish();
	}

	/** Clicks a control and checks the toast it shows. */
	private void clickAndSee(int id, int toastText) {
		host.click(id);
		assertEquals(screen.getString(toastText), host.toast());
	}

	@Test
	public void opensWithTitleTracksFromTheArraysAndNoTrackControls() {
		assertEquals("Audio 540306", screen.getSupportActionBar().getTitle());
		assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone E", host.rowTitle(0));
		// Row 4 is the live stream, and its row description says so.
		assertEquals("A live stream", ((TextView) host.row(LIVE_TRACK).findViewById(R.id.row_description)).getText());
		// Before any play, the title reads no_track, the total is 0:00, only play is visible and
		// the seek bar is disabled.
		assertEquals(screen.getString(R.string.no_track), host.text(R.id.track_title));
		assertEquals("0:00", host.text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		// not expandable: no refresh item, and the list needs no playlist manager
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		assertEquals(PlaylistStatus.UNKNOWN, Audio540306_PlaylistManager.readStatus(screen));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsActOnTheService() {
		// Row 1 is Tone F; its total reads 0:03 in m:ss form, and pause replaces play.
		host.tapRow(1);
		assertTrue(host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		assertEquals("Tone F", host.text(R.id.track_title));
		assertEquals("0:03", host.text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		host.click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		// Pausing brings play back in place of pause.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		host.click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		// Next goes to Tone G and prev returns to Tone F.
		host.click(R.id.next);
		assertEquals("Tone G", host.audioService.getTrackTitle());
		host.click(R.id.prev);
		assertEquals("Tone F", host.audioService.getTrackTitle());

		// A 1500 ms seek shows as 0:01 because the label counts whole seconds: 1500 / 1000 = 1.
		host.seek(1500);
		assertEquals(1500, host.audioService.getPosition());
		assertEquals("0:01", host.text(R.id.time_current));

		// The stop item leaves the service Stopped.
		host.menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatChangeToastAndPersist() {
		final SharedPreferences prefs = screen.getSharedPreferences(
				"com.mivorio.dev546104.app982002.AudioActivity", Context.MODE_PRIVATE);
		// Shuffle is saved as SHUFFLE and reaches the service as PlaylistOrder.SHUFFLE, then a
		// second click turns it off.
		clickAndSee(R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, host.audioService.getPlaylistOrder());
		clickAndSee(R.id.indicator_shuffle, R.string.audio_shuffle_is_off);

		// the button cycles off -> current song -> all songs -> off
		clickAndSee(R.id.indicator_repeat, R.string.repeating_current_song);
		clickAndSee(R.id.indicator_repeat, R.string.repeating_all_songs);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		// A third repeat click wraps back to off.
		clickAndSee(R.id.indicator_repeat, R.string.repeat_is_off);

		// the menu sets a mode without a toast, and shows the saved modes checked
		host.menu(R.id.shuffle_mode_on);
		host.menu(R.id.repeat_mode_single);
		// The latest toast is still repeat_is_off from the last click, which proves neither menu
		// item showed one.
		assertEquals(screen.getString(R.string.repeat_is_off), host.toast());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		final Menu options = shadowOf(screen).getOptionsMenu();
		// Called by hand so that the menu is refreshed before its checked states are read.
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareSendsTheAppThenThePlayingTrackAndTheContextMenuItsRow() {
		// nothing played yet: the app's name
		host.menu(R.id.share);
		// With nothing played yet, the share text uses the app's name.
		Intent share = host.nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
				share.getStringExtra(Intent.EXTRA_TEXT));

		host.tapRow(0);
		host.menu(R.id.share);
		share = host.nextActivity();
		// After row 0 is tapped, the same item shares Tone E.
		assertEquals(screen.getString(R.string.listening_to, "Tone E"), share.getStringExtra(Intent.EXTRA_TEXT));

		// The context share of the remote row puts its URL in the text.
		host.contextMenu(REMOTE_TRACK, SHARE);
		share = host.nextActivity();
		assertEquals(screen.getString(R.string.listening_to, "Remote track https://audio.example.com/tracks/remote_306.mp3"),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsProgressThenTheTrackTitleAndDescription() throws Exception {
		// Row 2's context item goes straight to onContextItemSelected, and the progress dialog
		// shows at once.
		screen.onContextItemSelected(host.contextItem(2, TRACK_INFO));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// the asset's tags are read in the background; the info dialog then replaces the progress
		final Dialog info = host.awaitDialog();
		assertTrue(info instanceof AlertDialog);
		assertEquals("Tone G", ((TextView) info.findViewById(R.id.title_text)).getText());
		assertEquals("A 587 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText());
		// The artist line is hidden for this asset.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void setAsSoundTakesBothPermissionStepsAndRefusesALiveTrack() {
		// Storage is reported mounted and a media store provider is registered because
		// SetRingtoneService copies into a public external directory and then deletes and inserts
		// the copy's media store row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreDouble.class, MediaStore.AUTHORITY);
		// A refused WRITE_SETTINGS op makes the alarm request show a prompt first.
		host.allowWriteSettings(AppOpsManager.MODE_ERRORED);
		host.contextMenu(0, ALARM);
		// first step: the settings screen that grants WRITE_SETTINGS
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		final Intent settings = host.nextActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// The op is allowed before the settings result comes back, so the screen goes on to ask
		// for storage.
		host.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		// second step: the storage permission, asked with the alarm's request code
		assertEquals(ALARM, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(ALARM, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// After the idle the service has run; it sets the default only for the type it was sent,
		// so the alarm has a URI and the ringtone stays null.
		host.idle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// The live row sent as a notification is refused with a toast naming the notification
		// sound.
		host.contextMenu(LIVE_TRACK, NOTIFICATION);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				host.toast());
	}

	@Test
	public void goToCurrentTrackToastsNoCurrentTrackEvenWhilePlaying() {
		// Even while row 0 plays, this screen toasts no_current_track.
		host.tapRow(0);
		host.menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), host.toast());
	}
}
