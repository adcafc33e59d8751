package com.midevik.likechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void appStartsFromItsManifest() {
		assertEquals(LC.class, RuntimeEnvironment.getApplication().getClass());
		IdActivity activity = Robolectric.buildActivity(IdActivity.class).setup().get();
		assertNotNull(activity.textedit_ID);
		assertEquals(View.GONE, activity.findViewById(R.id.image_friends).getVisibility());
	}
}
