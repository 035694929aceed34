/*
 * Builds a MessageAttachmentView in a plain activity from an attribute set holding a size, a name
 * and two show flags. It then checks that the getters return the size as a float and the flags as
 * booleans.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageAttachmentViewTest {

	@Test
	public void readsItsAttributesByPosition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MessageAttachmentView view = new MessageAttachmentView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fileSize, "2.5").addAttribute(R.attr.name, "snow-procedures.pdf")
				.addAttribute(R.attr.showFileSize, "true").addAttribute(R.attr.showName, "false").build());
		// A zero delta demands exact equality, which holds here because 2.5 is exact in binary.
		assertEquals(2.5f, view.getSize(), 0f);
		assertEquals("snow-procedures.pdf", view.getName());
		assertTrue(view.getShowSize());
		assertFalse(view.getShowName());
	}
}
