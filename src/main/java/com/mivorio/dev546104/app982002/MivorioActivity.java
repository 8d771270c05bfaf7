/*
 * Base of the app's screens. onCreate runs CachePreferences.init, then the subclass's
 * setContentView, then installs R.id.toolbar as the action bar, with an up arrow when
 * isParentReachable. It then resolves the toolbar colours and posts them to onToolbarSwatchReady.
 * onResume schedules onDelayedAdLoad once per instance, one second later. onDestroy drops any
 * posted work. The remaining methods are hooks with defaults for subclasses to override.
 */
package com.mivorio.dev546104.app982002;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens: sets the layout and the toolbar, hands the toolbar colours to the
 * screen, and asks for the delayed ad load once after the first resume.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private static final long AD_LOAD_DELAY_MILLIS = 1000;
	/**
	 * Bound to the main looper, so both posted runnables run on the UI thread; onDestroy clears
	 * whatever is still queued so nothing reaches a destroyed screen.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Per instance, so a recreated activity schedules the ad load again.
	 */
	private boolean adLoadRequested;

	/** Returns true when one of the activity's parent screens is a class of this app. */
	public static class ParentChecker {
		public ParentChecker() {
		}

		/**
		 * A name without a dot is taken relative to the package, so "MainActivity" becomes the
		 * package name plus ".MainActivity". The first name that loads gives true; an empty array
		 * or a foreign activity gives false.
		 */
		public boolean isReachable(Activity activity, String flavour) {
			if (!(activity instanceof MivorioActivity))
				return false;
			for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
				try {
					Class.forName(name.contains(".") ? name : activity.getPackageName() + "." + name);
					return true;
				} catch (ClassNotFoundException e) {
					// not part of this app
				}
			}
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CachePreferences.init(getApplicationContext());
		setContentView();
		// The toolbar is looked up in the layout that setContentView just set, so that call must
		// come first; a layout without R.id.toolbar is skipped.
		if (isToolbarEnabled()) {
			final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				final ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		final int vibrantColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
		final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		// textColor is -1 when toolbar_theme resolves to 0.
		final int textColor = toolbarTheme != 0
				? ThemeUtils.getThemeColor(ThemeUtils.loadTheme(this, toolbarTheme)) : -1;
		// Posted rather than called, so a subclass's own onCreate finishes before the hook runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				onToolbarSwatchReady(vibrantColor, textColor);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set before posting, so later resumes schedule nothing.
		if (!adLoadRequested) {
			adLoadRequested = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Checked when the runnable fires, because the screen may start finishing
					// during the 1000 ms wait.
					if (!isFinishing())
						onDelayedAdLoad();
				}
			}, AD_LOAD_DELAY_MILLIS);
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/** Sets the screen's layout; called by onCreate before it returns. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		// inflater and addBaseItems are ignored here; only the framework result is returned.
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
	}

	/** The toolbar's colours; -1 means none. */
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTypeForAnalytics() {
		return "Activity";
	}

	protected String getActivityTitleForAnalytics() {
		return getTitle().toString();
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
