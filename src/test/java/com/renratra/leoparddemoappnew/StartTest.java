package com.renratra.leoparddemoappnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void starts() {
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, main.getSupportActionBar().getTabCount());
	}
}
