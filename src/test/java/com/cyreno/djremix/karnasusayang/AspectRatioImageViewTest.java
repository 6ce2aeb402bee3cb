/*
 * Measures AspectRatioImageView under Robolectric, with its attributes built in code instead of
 * read from a layout. One case sizes the height from the drawable's intrinsic ratio. The other
 * names a parent id that no ancestor has, and checks that the width still follows its exact spec.
 */
package com.cyreno.djremix.karnasusayang;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	@Test
	public void matchingWidthSizesTheHeightFromTheDrawablesRatio() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width").build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(100);
		image.setIntrinsicHeight(50);
		view.setImageDrawable(image);
		// A 100 by 50 drawable has a 2:1 ratio, so an exact width of 300 gives a height of 300 *
		// 50 / 100 = 150. The height spec is UNSPECIFIED, so nothing caps it.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void anAncestorIdThatNoAncestorHasLeavesTheSizeUnlimited() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.parentId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// Set as the content view so the view has a chain of ancestors to search; none of them has
		// the id recycler.
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		// Only the width is checked, and it must equal the exact spec of 300.
		assertEquals(300, view.getMeasuredWidth());
	}
}
