/*
 * Starts the activity named by the "screen" property under Robolectric with native graphics, taps
 * its first list row and prints what the screen then shows. Printed are the action bar title, each
 * row's title and description, the now-playing title and times. The decor view is then drawn at
 * 480x800 into a PNG under target. The order matters: ScreenHost starts the activity, the tap goes
 * through the host, and both loopers are idled before any view is read.
 */
package com.mivorio.dev546104.app982002;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs one screen with Robolectric as its host, taps its first track, prints what the
 * screen shows and writes a picture of it to target/SCREEN.png. Run by name (see README):
 * mvn -B test -Dtest=ScreenRun -Dscreen=Audio540304
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRun {
	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		// Falls back to Audio540304 when no property is given; an unknown name makes Class.forName
		// throw ClassNotFoundException before anything starts.
		final String screen = System.getProperty("screen", "Audio540304");
		final ScreenHost<Activity> host = new ScreenHost<>(
				(Class<Activity>) Class.forName(ScreenHost.P + screen));
		final Activity activity = host.start();
		host.tapRow(0);
		// Runs main-looper work scheduled up to one second ahead, so posts made in reply to the
		// tap land before the views are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.idle();

		System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		final RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			final View row = host.row(i);
			// A trailing "  <" marks each row whose row_state view is visible.
			System.out.println("  " + (i + 1) + ". " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description)
					+ (row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE ? "  <" : ""));
		}
		System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
		System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
				+ " / " + text(activity.getWindow().getDecorView(), R.id.time_total));

		final View root = activity.getWindow().getDecorView();
		// The view is measured and laid out by hand to exactly the bitmap's 480x800, so draw fills
		// the whole picture at a known size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if the target
		// folder does not exist.
		final File png = new File("target", screen + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/**
	 * Casts whatever view has the id; a missing id gives a NullPointerException and a view that is
	 * not a TextView gives a ClassCastException.
	 */
	private static CharSequence text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText();
	}
}
