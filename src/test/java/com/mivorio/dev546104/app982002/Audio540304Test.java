/*
 * Drives the Audio540304 screen through a ScreenHost and checks what reaches the user and the
 * app's shared state: views, toasts, started activities and services, the bound audio service, the
 * mode preferences and the saved playlist JSON. Each test first starts the screen with open(). It
 * then acts through the host's taps, clicks, menu and context-menu helpers and asserts on the
 * results. tearDown ends the host after every test, including the reload test that starts a second
 * host.
 */
package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio540304Test {
	/**
	 * Context menu actions passed to host.contextMenu; RINGTONE is also the request code handed
	 * back through onRequestPermissionsResult.
	 */
	private static final int TRACK_INFO = 6, RINGTONE = 1, ALARM = 3, SHARE = 4;
	/**
	 * Row index of the live stream, which the set-as-sound test expects to be refused.
	 */
	private static final int LIVE_TRACK = 4;

	/**
	 * A new host for each test instance; the screen is not started until open() runs.
	 */
	private final ScreenHost<Audio540304> host = new ScreenHost<>(Audio540304.class);
	private Audio540304 screen;

	@After
	public void tearDown() {
		ScreenHost.finish();
	}

	/**
	 * Every test calls this first and keeps the started screen for its view lookups and strings.
	 */
	private Audio540304 open() {
		screen = host.start();
		return screen;
	}

	@Test
	public void opensWithTitleTracksAndNoTrackControlsThenExpandsSavesAndReloads() throws Exception {
		open();
		assertEquals("Audio 540304", screen.getSupportActionBar().getTitle());
		final RecyclerView list = screen.findViewById(R.id.recycler);
		// Six rows, with Tone D last at index 5; no track is chosen yet, so the title label reads
		// no_track, play is shown and pause is gone.
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals("Tone D", host.rowTitle(5));
		assertEquals(screen.getString(R.string.no_track), host.text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Opening the screen is enough to write the playlist JSON into the app's files directory.
		final File saved = new File(screen.getFilesDir(), "Audio540304_playlist.json");
		assertTrue(saved.exists());

		// Deleting the file and then choosing refresh shows that refresh writes it again.
		saved.delete();
		host.menu(R.id.refresh);
		assertTrue(saved.exists());

		// The first screen is destroyed and the looper idled before the JSON is edited and a
		// second host opens the screen.
		host.controller.pause().stop().destroy();
		host.idle();
		// the restart reads the saved JSON (marked here), not the arrays
		final String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		java.nio.file.Files.write(saved.toPath(), json.replace("Tone D", "Tone D saved").getBytes("UTF-8"));
		final ScreenHost<Audio540304> again = new ScreenHost<>(Audio540304.class);
		again.start();
		assertEquals("Tone D saved", again.rowTitle(5));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsActOnTheService() {
		open();
		// Tapping row 1 makes the service play index 1, Tone B, and pause replaces play; the total
		// reads 0:03 in m:ss form.
		host.tapRow(1);
		assertTrue(host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Tone B", host.text(R.id.track_title));
		assertEquals("0:03", host.text(R.id.time_total));

		host.click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		host.click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		// Next goes to Tone C, and prev after it goes back to Tone B.
		host.click(R.id.next);
		assertEquals("Tone C", host.audioService.getTrackTitle());
		host.click(R.id.prev);
		assertEquals("Tone B", host.audioService.getTrackTitle());

		// A 2000 ms seek must reach the service as the same position.
		host.seek(2000);
		assertEquals(2000, host.audioService.getPosition());

		// The stop item leaves the service Stopped rather than paused.
		host.menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatChangeToastAndPersist() {
		open();
		// Each indicator click toasts the new mode; two repeat clicks go from off to the current
		// song and then to all songs.
		host.click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), host.toast());
		host.click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), host.toast());
		host.click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), host.toast());
		// The modes are stored as enum names under PLAYLIST_MODE and REPEAT_MODE in the
		// preferences file named after AudioActivity, the same file the other screens' tests read.
		final android.content.SharedPreferences prefs = screen.getSharedPreferences(
				"com.mivorio.dev546104.app982002.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		// The menu items set both modes back, and the service's repeat mode follows the saved one.
		host.menu(R.id.shuffle_mode_off);
		host.menu(R.id.repeat_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
	}

	@Test
	public void shareSendsThePlayingTrackAndTheContextMenuItsRow() {
		open();
		// Row 0 plays Tone A, so the share item sends ACTION_SEND whose text is listening_to
		// filled with that title.
		host.tapRow(0);
		host.menu(R.id.share);
		Intent share = host.nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));

		// Sharing row 3 from its context menu puts that row's remote URL in the text, even though
		// Tone A is still playing.
		host.contextMenu(3, SHARE);
		share = host.nextActivity();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://audio.example.com/tracks/remote.mp3"));
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() throws Exception {
		open();
		// The context item is built and handed to onContextItemSelected directly, and the progress
		// dialog must already be showing when the call returns.
		screen.onContextItemSelected(host.contextItem(0, TRACK_INFO));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// the asset's tags are read in the background; then the info dialog replaces the progress
		final Dialog info = host.awaitDialog();
		assertTrue(info instanceof AlertDialog);
		assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText());
		assertEquals("A 440 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText());
	}

	@Test
	public void aLookupPendingWhenTheScreenIsRestoredEndsInTheInfoDialog() throws Exception {
		open();
		// The host restores the screen while the row 0 lookup is still running; the result must
		// still arrive as the info dialog of the restored screen.
		final Dialog info = host.restoredDuringLookup(0, TRACK_INFO);
		assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText());
	}

	/** True if the view is hidden at one of the next two ticks of the time blinker. */
	private static boolean blinks(View view) {
		boolean hidden = false;
		for (int tick = 0; tick < 2; tick++) {
			// Each tick moves the main looper on by 500 ms; a single hidden sighting in either
			// tick counts as a blink.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			hidden |= view.getVisibility() != View.VISIBLE;
		}
		return hidden;
	}

	@Test
	public void thePausedTimeBlinksOnlyWhileTheScreenIsStarted() {
		open();
		host.tapRow(0);
		// Pausing a playing track makes the current time label blink.
		host.click(R.id.pause);
		final View time = screen.findViewById(R.id.time_current);
		assertTrue(blinks(time));
		// Stopping the activity must end the blinking and leave the label shown, not stuck hidden.
		host.controller.pause().stop();
		assertFalse(blinks(time));
		assertEquals(View.VISIBLE, time.getVisibility());
		// After restart, resume and an idle, the label blinks again.
		host.controller.restart().resume();
		host.idle();
		assertTrue(blinks(time));
	}

	@Test
	public void setAsSoundGoesThroughThePermissionStepsAndRefusesALiveTrack() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		open();
		// The WRITE_SETTINGS app-op is refused, so the first set-as-sound request shows a prompt
		// before anything else happens.
		host.allowWriteSettings(AppOpsManager.MODE_ERRORED);
		host.contextMenu(0, RINGTONE);
		// first step: the settings screen that grants WRITE_SETTINGS
		final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the prompt opens the system screen that grants WRITE_SETTINGS.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent settings = host.nextActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// The op is allowed before the settings screen's result is delivered, so the screen moves
		// on to the storage permission.
		host.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		// second step: the storage permission, asked of the system
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", host.nextActivity().getAction());
		// Granting storage under the RINGTONE code starts SetRingtoneService for the row chosen at
		// first: row 0's asset tone_a.wav as a ringtone, a name the service also gives its copy.
		screen.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		final Intent setSound = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), setSound.getComponent().getClassName());
		assertEquals("tone_a.wav", ((AudioItem) setSound.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
		assertEquals(RingtoneManager.TYPE_RINGTONE, setSound.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));

		// With storage now held, the live row sent as an alarm is refused with a toast that names
		// the alarm sound.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.contextMenu(LIVE_TRACK, ALARM);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				host.toast());
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		open();
		// With nothing played, going to the current track toasts no_current_track.
		host.menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), host.toast());
	}
}
