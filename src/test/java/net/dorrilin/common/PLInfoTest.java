package net.dorrilin.common;

import static org.robolectric.Shadows.shadowOf;

import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PLInfoTest extends ServerTestBase {

	@Test
	public void explore() throws Exception {
		PLUtil.addSetting("developer_mode", true);
		PLInfo info = Robolectric.buildActivity(PLInfo.class).setup().get();
		RelativeLayout c = (RelativeLayout) info.findViewById(R.id.container);
		System.out.println("version " + ((TextView) info.findViewById(R.id.version)).getText() + " children " + c.getChildCount());
		c.getChildAt(2).performClick();
		System.out.println("next " + shadowOf(info).getNextStartedActivity());
		for (int i = 0; i < 4; i++) {
			c.performClick();
			System.out.println("market " + PLUtil.getMarket() + " children " + c.getChildCount() + " terms " + info.findViewById(R.id.terms).getVisibility());
			c.getChildAt(2).performClick();
			System.out.println("next " + shadowOf(info).getNextStartedActivity());
			if (c.getChildCount() > 3) { c.getChildAt(3).performClick(); System.out.println("next " + shadowOf(info).getNextStartedActivity()); }
		}
	}
}
