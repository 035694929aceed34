/*
 * Checks PLInfo's version text and the pages its buttons open, then cycles the market by tapping
 * the page container. Outside developer mode a tap leaves the market at K12. With developer_mode
 * set, each tap moves to the next market, hides the terms button and adds a fourth child that
 * opens the shared terms page. A final tap returns to K12 with three children again.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PLInfoTest extends ServerTestBase {

	/**
	 * getNextStartedActivity also removes the intent it returns, so each call sees only the click
	 * just made.
	 */
	private static String opened(PLInfo info, View button) {
		button.performClick();
		return shadowOf(info).getNextStartedActivity().getDataString();
	}

	@Test
	public void showsTheVersionAndTheMarketsPages() {
		PLInfo info = Robolectric.buildActivity(PLInfo.class).setup().get();
		ViewGroup page = (ViewGroup) info.findViewById(R.id.container);
		assertEquals("Version 1.9.4 (1904000)", ((TextView) info.findViewById(R.id.version)).getText().toString());
		assertEquals("http://www.school-site.example/mobile", opened(info, page.getChildAt(2)));
		assertEquals("http://www.school-site.example/terms", opened(info, info.findViewById(R.id.terms)));
		// The market is still K12 after this tap.
		page.performClick(); // only in developer mode does this change the market
		assertEquals("K12", PLUtil.getMarket());

		PLUtil.addSetting("developer_mode", true);
		String[][] pages = {
				{"GOVERNMENT", "http://government-site.example"},
				{"ASSOCIATION", "http://association-site.example"},
				{"BELRIRIX", "http://vendor-site.example"}};
		// Each tap must move to the next market in this table's order.
		for (String[] market : pages) {
			page.performClick();
			assertEquals(market[0], PLUtil.getMarket());
			assertEquals(View.GONE, info.findViewById(R.id.terms).getVisibility());
			assertEquals(4, page.getChildCount()); // the texts, the visit and terms buttons
			assertEquals(market[1], opened(info, page.getChildAt(2)));
			assertEquals("http://www.vendor-site.example/terms", opened(info, page.getChildAt(3)));
		}
		page.performClick();
		assertEquals("K12", PLUtil.getMarket());
		assertEquals(View.VISIBLE, info.findViewById(R.id.terms).getVisibility());
		assertEquals(3, page.getChildCount());
		// Back in K12, the child at index 2 is the ImageButton visit button.
		assertEquals(ImageButton.class, page.getChildAt(2).getClass());
	}
}
