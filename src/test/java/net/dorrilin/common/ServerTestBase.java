package net.dorrilin.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.model.Data;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		startServer(new File("stubs/server/data.json"));
	}

	/** Starts the stand-in with that data file and points Api at it. */
	protected void startServer(File data) throws Exception {
		server = StandInServer.start(0, data);
		PLUtil.addSetting("api_server", url(""));
	}

	/** Starts the stand-in again on a copy of the data file with that text replaced. */
	protected void restartServerWith(String text, String replacement) throws Exception {
		server.stop();
		File data = File.createTempFile("data", ".json");
		Files.write(data.toPath(), new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8")
				.replace(text, replacement).getBytes("UTF-8"));
		startServer(data);
	}

	@After
	public void stopServer() {
		server.stop();
		// The next test gets a database helper of its own, not one a static field kept.
		OpenHelperManager.setHelper(null);
	}

	/** The address of the path on the stand-in. */
	protected String url(String path) {
		return "http://127.0.0.1:" + server.getPort() + path;
	}

	/** The app's database helper, as OpenHelperManager hands it out (stopServer drops it after each test). */
	protected static Data db() {
		return OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
	}

	/** How many organizations are stored. */
	public static long storedOrganizations() throws Exception {
		return db().getOrganizations().countOf();
	}

	/** Signed in to sample.portal.example as parent1: the settings a login leaves. */
	protected static void signInAsParent1() {
		PLUtil.setVirtualHost("sample.portal.example");
		PLUtil.setAuthToken("tok-sv-parent1");
		PLUtil.setMyAccountID(5001);
	}

	/** Logs in to sample.portal.example as parent1 through the server, keeping the token and account it gives. */
	protected static void logInAsParent1() throws Exception {
		PLUtil.setVirtualHost("sample.portal.example");
		JSONObject user = Api.UserGet("parent1", "secret1");
		PLUtil.setAuthToken(user.getString("token"));
		PLUtil.setMyAccountID(user.getInt("accountID"));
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

	/** The next intent that a started, which there must be. */
	protected static Intent nextStarted(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i;
	}

	/** Clicks the row (or view) showing text; returns the intent it started. */
	protected static Intent click(Activity a, String text) {
		View v = viewWithText(a.getWindow().getDecorView(), text);
		assertNotNull("no row " + text, v);
		(v.isClickable() ? v : (View) v.getParent()).performClick();
		return nextStarted(a);
	}

	/** Runs the main looper until the condition holds (background work posts its results there). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits until a dialog shows and gives its text. */
	protected static String waitForDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialogText() != null;
			}
		});
		return dialogText();
	}

	/** Waits until the view's screen text contains text. */
	protected static void waitForText(final View root, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screenText(root).contains(text);
			}
		});
	}

	/** Waits until the activity starts another and gives the intent. */
	protected static Intent waitForNext(final Activity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		return nextStarted(a);
	}
}
