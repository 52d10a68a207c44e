package com.fentalio.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
	@Test
	public void firstRunHandsOverToTheTermsScreen() {
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
	}
}
