package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.google.analytics.tracking.android.EasyTracker;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The application sets up crash reports, and a screen reports its view and events to analytics.
 */
public class CrashReportsAndAnalyticsTest extends ServerTestBase {

	@Test
	public void crashesAreReportedAndAScreenReportsItsViewAndEvents() throws Exception {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
		assertEquals("https://crash-reports.example/acra", ACRA.getConfig().formUri());
		// The district and login as they were when the app started.
		assertEquals(Arrays.asList("", ""), Arrays.asList(ACRA.getErrorReporter().getCustomData("vh"),
				ACRA.getErrorReporter().getCustomData("loginID")));

		List<String> hits = EasyTracker.getInstance(RuntimeEnvironment.getApplication()).hits;
		// Only hits added after this count are compared, so hits recorded during app startup
		// cannot change the result.
		int before = hits.size();
		ActivityController<PLInfo> screen = Robolectric.buildActivity(PLInfo.class).setup();
		screen.get().visitButton.performClick();
		// The lifecycle is run to the end so the closing stop hit is recorded before the list is
		// compared.
		screen.pause().stop().destroy();
		assertEquals(Arrays.asList("start:PLInfo", "view:Powered by", "event:Powered by/View website/null", "stop:PLInfo"),
				hits.subList(before, hits.size()));
	}
}
