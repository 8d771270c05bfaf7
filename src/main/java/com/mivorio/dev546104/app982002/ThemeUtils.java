package com.mivorio.dev546104.app982002;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from the current theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource a reference attribute points at, or 0. */
	static int resolveThemeAttr(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// References are followed to the final resource. An attribute missing from the theme gives
		// 0.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	static Context loadTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getThemeColor(Context themed) {
		// A missing attribute gives 0, which is fully transparent.
		return getColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** The shaded colour for "off" indicators, or primary when the theme has none. */
	static int getSecondaryColor(Context themed, int primary) {
		return getColor(themed, android.R.attr.textColorSecondary, primary);
	}

	static int getAttrColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallback) {
		// The TypedArray must be recycled; finally does it even if getColor throws. A colour state
		// list yields its default colour.
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
