/*
 * Checks that an AspectRatioImageView set to fit its width takes its measured height from the
 * drawable's shape plus its vertical padding.
 */
package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	@Test
	public void fitWidthTakesItsHeightFromTheDrawableAspectRatio() {
		final Activity activity = Robolectric.buildActivity(Activity.class).get();
		final AspectRatioImageView view = new AspectRatioImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		view.setPadding(0, 5, 0, 5);

		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

		assertEquals(300, view.getMeasuredWidth());
		// The 200 by 100 drawable scaled to the exact 300 width is 150 high, and the 5 px top and
		// bottom padding add 10, giving 160, which fits under the 1000 limit.
		assertEquals(160, view.getMeasuredHeight());
	}
}
