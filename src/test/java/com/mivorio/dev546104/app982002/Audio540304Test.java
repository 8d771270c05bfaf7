package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;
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
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio540304Test {
	private static final int TRACK_INFO = 6, RINGTONE = 1, ALARM = 3, SHARE = 4;
	private static final int LIVE_TRACK = 4;

	private final ScreenHost<Audio540304> host = new ScreenHost<>(Audio540304.class);
	private Audio540304 screen;

	@After
	public void tearDown() {
		ScreenHost.finish();
	}

	private Audio540304 open() {
		screen = host.start();
		return screen;
	}

	private CharSequence text(int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.idle();
	}

	private void menu(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.idle();
	}

	private void contextItem(int group, int position) {
		screen.onContextItemSelected(host.contextItem(position, group));
		host.idle();
	}

	private Intent nextActivity() {
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void opensWithTitleTracksAndNoTrackControlsThenExpandsSavesAndReloads() throws Exception {
		open();
		assertEquals("Audio 540304", screen.getSupportActionBar().getTitle());
		final RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals("Tone D", ((TextView) host.row(5).findViewById(R.id.row_title)).getText());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		final File saved = new File(screen.getFilesDir(), "Audio540304_playlist.json");
		assertTrue(saved.exists());

		saved.delete();
		menu(R.id.refresh);
		assertTrue(saved.exists());

		host.controller.pause().stop().destroy();
		host.idle();
		// the restart reads the saved JSON (marked here), not the arrays
		final String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		java.nio.file.Files.write(saved.toPath(), json.replace("Tone D", "Tone D saved").getBytes("UTF-8"));
		final ScreenHost<Audio540304> again = new ScreenHost<>(Audio540304.class);
		final Audio540304 restarted = again.start();
		assertEquals("Tone D saved", ((TextView) again.row(5).findViewById(R.id.row_title)).getText());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsActOnTheService() {
		open();
		host.row(1).performClick();
		host.idle();
		assertTrue(host.audioService.isPlaying());
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		click(R.id.next);
		assertEquals("Tone C", host.audioService.getTrackTitle());
		click(R.id.prev);
		assertEquals("Tone B", host.audioService.getTrackTitle());

		final SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.idle();
		assertEquals(2000, host.audioService.getPosition());

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatChangeToastAndPersist() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		final android.content.SharedPreferences prefs = screen.getSharedPreferences(
				"com.mivorio.dev546104.app982002.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
	}

	@Test
	public void shareSendsThePlayingTrackAndTheContextMenuItsRow() {
		open();
		host.row(0).performClick();
		host.idle();
		menu(R.id.share);
		Intent share = nextActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));

		contextItem(SHARE, 3);
		share = nextActivity();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://audio.example.com/tracks/remote.mp3"));
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() throws Exception {
		open();
		screen.onContextItemSelected(host.contextItem(0, TRACK_INFO));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// the asset's tags are read in the background; then the info dialog replaces the progress
		for (int wait = 0; wait < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; wait++) {
			Thread.sleep(10);
			host.idle();
		}
		final Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog);
		assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText());
		assertEquals("A 440 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText());
	}

	@Test
	public void setAsSoundGoesThroughThePermissionStepsAndRefusesALiveTrack() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		open();
		final ShadowAppOpsManager appOps = org.robolectric.shadow.api.Shadow.extract(
				screen.getSystemService(AppOpsManager.class));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		contextItem(RINGTONE, 0);
		// first step: the settings screen that grants WRITE_SETTINGS
		final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent settings = nextActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		// second step: the storage permission, asked of the system
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextActivity().getAction());
		screen.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		final Intent setSound = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), setSound.getComponent().getClassName());
		assertEquals("tone_a.wav", ((AudioItem) setSound.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
		assertEquals(RingtoneManager.TYPE_RINGTONE, setSound.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));

		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextItem(ALARM, LIVE_TRACK);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		open();
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
