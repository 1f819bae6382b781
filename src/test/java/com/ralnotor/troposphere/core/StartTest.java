package com.ralnotor.troposphere.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.R;

import org.junit.Test;


public class StartTest extends AppTestBase {
	@Test
	public void firstStartExtractsTheBundleOnceAndShowsTheFirstPage() {
		start(null);
		// The progress layout is shown only while the bundle is being extracted.
		assertNotNull("extraction screen", activity.findViewById(R.id.progress_layout));
		waitFor(() -> nav() != null && !webViews().isEmpty(), 60000);
		settle();
		assertTrue(shownHtml(), shownHtml().contains("Welcome to Troposphere"));
		assertFalse("no config error", com.ralnotor.troposphere.utils.Config.isError());
		finish();

		// The second start follows a finish, and the bundle is already extracted, so no progress
		// screen appears.
		start(null);
		assertNull("no second extraction", activity.findViewById(R.id.progress_layout));
	}
}
