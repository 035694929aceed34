package net.dorrilin.common;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.model.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/**
 * Starts the server stand-in with its data file for each test and points Api at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0, new File("stubs/server/data.json"));
		PLUtil.addSetting("api_server", "http://127.0.0.1:" + server.getPort());
	}

	@After
	public void stopServer() {
		server.stop();
		// The next test gets a database helper of its own, not one a static field kept.
		OpenHelperManager.setHelper(null);
	}

	/** How many organizations are stored. */
	public static long storedOrganizations() throws Exception {
		return OpenHelperManager.getHelper(PLApplication.getContext(), Data.class).getOrganizations().countOf();
	}

	/** All the text that a view and its children show, one line each. */
	public static String screenText(View view) {
		StringBuilder text = new StringBuilder();
		if (view instanceof TextView && view.isShown()) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				text.append(screenText(group.getChildAt(i)));
			}
		}
		return text.toString();
	}

	/** Each row of the list: its header's text, or "text1: text2". */
	public static String rowTexts(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			b.append(v instanceof TextView ? ((TextView) v).getText() : ((TextView) v.findViewById(android.R.id.text1)).getText() + ": "
					+ ((TextView) v.findViewById(android.R.id.text2)).getText()).append('|');
		}
		return b.toString();
	}

	/** The shown view whose text is the given one, or null. */
	public static View viewWithText(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = viewWithText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text of the dialog shown last, or null when none is showing. */
	public static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : screenText(dialog.getWindow().getDecorView());
	}

	/** Runs the main looper until the condition holds (background work posts its results there). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
