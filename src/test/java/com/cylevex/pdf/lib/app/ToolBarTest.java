/*
 * Builds a ToolBar in a bare activity and checks that it starts gone with its zoom controls
 * created, is visible 600 ms after show(true), and hides itself after a further 4000 ms of
 * main-looper time.
 */
package com.cylevex.pdf.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ToolBarTest {

	@Test
	public void builtFromItsLayoutShownThenHiddenAfterItsDelay() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ToolBar toolBar = new ToolBar(activity, null);
		activity.setContentView(new FrameLayout(activity));
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(toolBar);
		assertNotNull(toolBar.zoomControls);
		assertEquals(View.GONE, toolBar.getVisibility());

		toolBar.show(true);
		// idleMainLooper moves Robolectric's clock forward, so delayed posts due within that time
		// run.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, toolBar.getVisibility());

		ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, toolBar.getVisibility());
	}
}
