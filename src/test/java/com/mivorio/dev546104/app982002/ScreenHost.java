package com.mivorio.dev546104.app982002;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs a screen with Robolectric as its host, as Android would: its binds reach live AudioService
 * and AudioCacheService instances, and every service it starts (the playlist manager, the cache
 * services, SetRingtoneService, ...) is run until all is quiet.
 */
final class ScreenHost<A extends Activity> {
	static final String P = "com.mivorio.dev546104.app982002.";
	/** Every track plays this long once prepared. */
	static final int TRACK_MILLIS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	final ActivityController<A> controller;
	private final List<Intent> binds = new ArrayList<>();
	private int startId;

	ScreenHost(Class<A> screen) {
		// Every media source lasts TRACK_MILLIS and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// These single instances serve both the screen's binds and every start command aimed at
		// them, so their state is shared.
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// The intent registered here must equal the screen's own bind intent, action included, or
		// the bind gets no binder.
		connect(new Intent(P + "audio.action.START", null, app, AudioService.class), audioService);
		connect(new Intent(app, AudioCacheService.class), cacheService);
		controller = Robolectric.buildActivity(screen);
	}

	private void connect(Intent bind, Service service) {
		binds.add(bind);
		// onBind is called once, and that same binder answers every bind that uses this intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, service.getClass()), service.onBind(bind));
	}

	/** Creates, starts and resumes the screen and lets it settle. */
	A start() {
		controller.setup();
		idle();
		return controller.get();
	}

	/** Runs the main looper and every started service until nothing more happens. */
	void idle() {
		Intent intent;
		do {
			// Services started from the main looper may post more work there, so both are drained
			// until no started service is left.
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			// A bind shows up in the started-service list but starts nothing, so it is skipped.
			if (intent != null && !isBind(intent))
				run(intent);
		} while (intent != null);
	}

	/** Robolectric lists a bind among the started services too; a bind starts nothing. */
	private boolean isBind(Intent intent) {
		for (Intent bind : binds)
			if (bind.filterEquals(intent))
				return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	private void run(Intent intent) {
		final String name = intent.getComponent().getClassName();
		if (name.equals(AudioService.class.getName())) {
			// Start commands go to the same bound instance with increasing start ids instead of to
			// a new service.
			audioService.onStartCommand(intent, 0, ++startId);
		} else if (name.equals(AudioCacheService.class.getName())) {
			cacheService.onStartCommand(intent, 0, ++startId);
		} else {
			// Any other service is built fresh for each intent.
			final Service service = Robolectric.buildService(
					(Class<? extends Service>) ReflectionHelpers.loadClass(getClass().getClassLoader(), name), intent)
					.create().startCommand(0, ++startId).get();
			// An IntentService does its work on its own looper, which has to be drained before the
			// service's replies exist.
			if (service instanceof IntentService)
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		}
	}

	/**
	 * Drops every receiver the screen and its services registered: LocalBroadcastManager is a
	 * process-wide instance that outlives a test. Call it after each test.
	 */
	static void finish() {
		// With the static instance cleared, the next getInstance builds an empty manager.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** The row view of a track, laid out so that it can be clicked. */
	View row(int position) {
		final RecyclerView list = controller.get().findViewById(R.id.recycler);
		// RecyclerView makes view holders only after measure and layout. Rows that do not fit in
		// 1920 px get none, and the lookup below returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Taps a track's row. */
	void tapRow(int position) {
		row(position).performClick();
		idle();
	}

	CharSequence rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText();
	}

	/** The text of one of the screen's TextViews. */
	CharSequence text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText();
	}

	/** Clicks one of the screen's views. */
	void click(int id) {
		controller.get().findViewById(id).performClick();
		idle();
	}

	/** Drags the seek bar to a position, as the user does. */
	void seek(int millis) {
		final SeekBar seekBar = controller.get().findViewById(R.id.seekbar);
		// fromUser is true, so the screen treats this as a drag by the user.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
		idle();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The next activity the screen started, or null. */
	Intent nextActivity() {
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	/** Settings.System.canWrite follows the app-op of WRITE_SETTINGS. */
	void allowWriteSettings(int mode) {
		((ShadowAppOpsManager) shadowOf(controller.get().getSystemService(AppOpsManager.class))).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** Runs the screen (up to 5 s) until the latest dialog is no longer a progress dialog; returns it. */
	Dialog awaitDialog() throws InterruptedException {
		// At most 500 waits of 10 ms, which is 5 s.
		for (int wait = 0; wait < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; wait++) {
			Thread.sleep(10);
			idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Asks for a track's info from its context menu (group) and saves the screen's state while the
	 * lookup is still pending; restores the screen from that state in a new host, before its list is
	 * loaded, as Android does in a new process, and returns the dialog the lookup then ends in.
	 */
	@SuppressWarnings("unchecked")
	Dialog restoredDuringLookup(int position, int group) throws InterruptedException {
		final List<Runnable> waiting = new ArrayList<>();
		// AsyncTasks are queued instead of run, so the lookup is still pending when the state is
		// saved.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		contextMenu(position, group);
		final Bundle state = new Bundle();
		// Same order as Android: pause, stop, save state, then destroy.
		controller.pause().stop().saveInstanceState(state).destroy();
		// A new host means new service instances and new binds, as in a new process.
		final ScreenHost<A> again = new ScreenHost<>((Class<A>) controller.get().getClass());
		again.controller.setup(state);
		// Android restores the progress dialog (id 3) from the state; Robolectric leaves it to us
		again.controller.get().showDialog(3);
		// The queued lookups run only once the restored screen exists, so their results reach it.
		// The list is copied in case running a task queues another.
		new ArrayList<>(waiting).forEach(Runnable::run);
		return again.awaitDialog();
	}

	/** An item of the screen's options menu as its toolbar holds it, or null when the screen removed it. */
	MenuItem menuItem(int id) {
		return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Hands an options menu item to the screen, as a tap on it does; true if the screen took it. */
	boolean menu(int id) {
		final boolean taken = controller.get().onOptionsItemSelected(menuItem(id));
		idle();
		return taken;
	}

	/** Selects the item of a group in the context menu that a long press on a track's row opens. */
	void contextMenu(int position, int group) {
		controller.get().onContextItemSelected(contextItem(position, group));
		idle();
	}

	/** The item of a group in a track row's context menu, built as a long press builds it; null if absent. */
	MenuItem contextItem(int position, int group) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		row(position).createContextMenu(menu);
		// Returns the first item in the group, or null if none.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}
}
