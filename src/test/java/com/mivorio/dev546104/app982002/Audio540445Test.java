/*
 * Checks the Audio540445 screen against its bound audio service, its mode preferences, the default
 * sounds and its saved playlist JSON. The screen has six rows, the last one coming from an m3u
 * list file. It is started while each test instance is built, and tearDown ends it. Set-as-sound
 * goes through both permission steps and then lets SetRingtoneService run against a media store
 * provider registered in the test. The playlist tests delete or edit the saved JSON and check how
 * refresh and a restart handle it.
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
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio540445Test {
	/**
	 * Context menu actions; RINGTONE also comes back as the storage permission's request code.
	 */
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
	/**
	 * Row indexes: 3 is remote, 4 is the live stream, 5 is the track read from the m3u list.
	 */
	private static final int REMOTE_TRACK = 3, LIVE_TRACK = 4, LIST_TRACK = 5;

	private final ScreenHost<Audio540445> host = new ScreenHost<>(Audio540445.class);
	/**
	 * The field initializers start the screen as each test instance is made, before any test
	 * method runs.
	 */
	private final Audio540445 screen = host.start();
	/**
	 * The playlist JSON that the started screen saves into its files directory.
	 */
	private final File saved = new File(screen.getFilesDir(), "Audio540445_playlist.json");

	@After
	public void tearDown() {
		ScreenHost.finish();
	}

	@Test
	public void opensWithItsTitleTracksAndNoTrackControls() {
		assertEquals("Audio 540445", screen.getSupportActionBar().getTitle());
		assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone E", host.rowTitle(0));
		assertEquals("Tone H", host.rowTitle(LIST_TRACK));
		// No track yet: the title reads no_track, the total is 0:00, play is visible, pause is
		// gone and the seek bar is disabled.
		assertEquals(screen.getString(R.string.no_track), host.text(R.id.track_title));
		assertEquals("0:00", host.text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void theControlsAndStopActOnTheService() {
		// Row 1 is Tone F; after pause and play, next goes to Tone G and prev goes back.
		host.tapRow(1);
		host.click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		host.click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		host.click(R.id.next);
		assertEquals("Tone G", host.audioService.getTrackTitle());
		host.click(R.id.prev);
		assertEquals("Tone F", host.audioService.getTrackTitle());

		// The 2000 ms seek reaches the service and shows as 0:02 on the current time label.
		host.seek(2000);
		assertEquals(2000, host.audioService.getPosition());
		assertEquals("0:02", host.text(R.id.time_current));

		// host.menu returns whether the item was handled, and stop must be handled.
		assertTrue(host.menu(R.id.stop));
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatChangeToastAndPersist() {
		final SharedPreferences prefs = screen.getSharedPreferences(
				"com.mivorio.dev546104.app982002.AudioActivity", Context.MODE_PRIVATE);
		// Shuffle and two repeat clicks each show a toast; the modes are saved as SHUFFLE and
		// ALL_TRACKS, and the service follows the repeat mode.
		host.click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), host.toast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		host.click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), host.toast());
		host.click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), host.toast());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

		// The shuffle item goes to onOptionsItemSelected straight from the options menu; with the
		// repeat item, the modes are back to SEQUENTIAL and OFF.
		screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off));
		assertTrue(host.menu(R.id.repeat_mode_off));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
	}

	@Test
	public void shareSendsThePlayingTrackAndTheContextMenuItsRow() {
		// Row 0 plays Tone E, which the share item puts into the listening_to text.
		host.tapRow(0);
		assertTrue(host.menu(R.id.share));
		Intent share = host.nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Tone E"), share.getStringExtra(Intent.EXTRA_TEXT));

		// The context share of the remote row names that row's URL.
		host.contextMenu(REMOTE_TRACK, SHARE);
		share = host.nextActivity();
		assertEquals(screen.getString(R.string.listening_to,
				"Remote track https://audio.example.com/tracks/remote540445.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() throws Exception {
		// The first dialog shown is the progress dialog; the lookup ends in an AlertDialog with
		// Tone F's title and description and no artist line.
		host.contextMenu(1, TRACK_INFO);
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);

		// the asset's tags are read in the background; then the info dialog replaces the progress
		final Dialog info = host.awaitDialog();
		assertTrue(info instanceof AlertDialog);
		assertEquals("Tone F", ((TextView) info.findViewById(R.id.title_text)).getText());
		assertEquals("A 494 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText());
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void aLookupPendingWhenTheScreenIsRestoredEndsInTheInfoDialog() throws Exception {
		// The screen is restored during row 1's lookup, and the info dialog still arrives with its
		// title.
		final Dialog info = host.restoredDuringLookup(1, TRACK_INFO);
		assertEquals("Tone F", ((TextView) info.findViewById(R.id.title_text)).getText());
	}

	@Test
	public void setAsSoundGoesThroughThePermissionStepsAndRefusesALiveTrack() {
		// Storage is reported mounted and a media store provider is registered, since the service
		// copies into a public external directory and then registers the copy in the media store.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreDouble.class, MediaStore.AUTHORITY);
		// MODE_IGNORED also counts as not granted, so the ringtone request shows a prompt first.
		host.allowWriteSettings(AppOpsManager.MODE_IGNORED);
		host.contextMenu(0, RINGTONE);
		// first step: the settings screen that grants WRITE_SETTINGS
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		final Intent settings = host.nextActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the settings result arrives, so the storage request follows.
		host.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		// second step: the storage permission, asked with the sound type as its request code
		assertEquals(RINGTONE, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Once the looper is idled, the service has set the ringtone default.
		host.idle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// with both grants, the other sounds are set at once
		host.contextMenu(1, NOTIFICATION);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		// The live row sent as an alarm is refused with a toast, and the alarm default stays null.
		host.contextMenu(LIVE_TRACK, ALARM);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				host.toast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		// Nothing has played yet, so going to the current track toasts no_current_track.
		assertTrue(host.menu(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), host.toast());
	}

	@Test
	public void refreshExpandsTheListFileAndSavesIt() throws Exception {
		// The started screen has already saved the JSON, so the delete succeeds; refresh then
		// reports SAVED and writes the file again.
		assertTrue(saved.delete());
		assertTrue(host.menu(R.id.refresh));
		assertEquals(PlaylistStatus.SAVED, Audio540445_PlaylistManager.getStatus(screen));
		// the m3u entry is only there once the playlist file has been read
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("tone_h.wav"));
	}

	@Test
	public void aRestartLoadsTheSavedPlaylist() throws Exception {
		// Only a stop and restart of the same activity comes between the edit and the check, yet
		// the edited title shows.
		host.controller.pause().stop();
		host.idle();
		final String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Renaming Tone H marks the saved copy, so a title read from the JSON can be told apart
		// from one read from the list file.
		Files.write(saved.toPath(), json.replace("Tone H", "Saved tone").getBytes(StandardCharsets.UTF_8));

		host.controller.restart().resume();
		host.idle();
		assertEquals("Saved tone", host.rowTitle(LIST_TRACK));
	}
}
